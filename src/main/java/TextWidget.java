/*
 * Paints a label's text from textBuffer, fitted to the width inside the horizontal padding through
 * AppSettings.drawFittedText, which also takes measureBuffer and textChars. setText and
 * setTextFrom replace the buffer's contents. paint fills the background, draws the border, and
 * picks an anchor point from the alignment bits. A key press with code 8 is reported to the parent
 * as event 3 and consumed.
 */
import javax.microedition.lcdui.Graphics;

// Label control: displays a text string held in a TextBuffer.
public class TextWidget
        extends Widget
{
    public boolean hasBorder = false;
    /**
     * The default 20 sets bits 4 and 16. paint tests neither and passes them unchanged to
     * drawFittedText.
     */
    public int     alignment = 20;
    public int     paddingX, paddingY;
    public TextBuffer textBuffer, measureBuffer;
    public char[] textChars;

    public TextWidget()
    {
        textBuffer = new TextBuffer( 40 );
        measureBuffer = new TextBuffer( 40 );
        textChars = AppSettings.INSTANCE.getCharArray(0);
        setPadding( 0, 0 );
    }

    public final void setPadding( int px, int py )
    {
        paddingX = px; paddingY = py;
    }

    public final void setText( String s )
    {
        textBuffer.clear();
        textBuffer.appendText( s );
    }

    public final void setTextFrom( TextBuffer buffP )
    {
        textBuffer.clear();
        textBuffer.appendChars( buffP.chars, buffP.length );
    }
    
    public void paint( Graphics g )
    {
        int w = getWidth(), h = getHeight(),
            x, y, align = alignment;

        if (!isTouchable())
        {
            // draw background
            if (isBordered())
                g.setColor(focusColor);
            else
                g.setColor(backColor);
            g.fillRect(0,0,w,h);
        }
        
        // paint border
        if ( hasBorder )
        {
            g.setColor( borderColor );
            g.drawRect( 0, 0, w - 1, h - 1 );
        }

        // Bit 1 anchors the text at the widget's middle instead of at paddingX.
        if ( ( alignment & 1 ) == 1 )
            x = w >> 1;
        else
            x = paddingX;

        if ( ( alignment & 2 ) == 2 )
        {
            // Centring uses the height of the widget's font, which the text is drawn with.
            y = (h - font.getHeight()) >> 1;
            // the centring is already applied to y, pass bit 0x10 instead
            align &= ~2;
            align |= 0x10;
        }
        else            
            y = paddingY;

        g.setColor( foreColor );
        AppSettings.drawFittedText( g, measureBuffer, textBuffer, font, 
                         bounds.width - (paddingX << 1), x, y, align, textChars );
    }

    public final boolean onKeyPressed(int key,int code)
    {
        if (code == 8)
        {
            // Returning true marks the key as consumed.
            notifyParent(3);
            return true;
        }
        return false;
    }

}
