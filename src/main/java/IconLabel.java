/*
 * Lays out an optional icon beside a text widget's text and paints both. setBounds calls
 * layoutContents, which splits the padded area into contentBounds for the text and iconBounds for
 * the icon. paint aligns and draws the text inside contentBounds, then calls paintIcon, which
 * subclasses may override to choose another image. measure computes the size needed for the full
 * text, the icon and the padding, and updateBounds applies it through setBounds. The layout
 * depends on the icon and the gap, so setIcon needs a later setBounds or updateBounds to take
 * effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text label with an optional icon placed to its left or right.
 */
public class IconLabel extends TextWidget
{
    /**
     * alignFlags places the icon: bit 4 puts it left of the text, 2 centres it vertically, 0x20
     * aligns it to the bottom and 0x40 aligns it to the text baseline. The default 20 sets bit 4
     * and bit 16, which this class does not test.
     */
    public int     alignFlags = 20,
            iconGap;
    public Rect    contentBounds = new Rect(),
            iconBounds    = new Rect();
    public Image icon;

    public final void setIcon( Image img, int gap )
    {
        icon = img;
        iconGap = gap;
    }

    public final void setBounds( int x, int y, int w, int h )
    {
        super.setBounds( x, y, w, h );
        layoutContents();
    }

    public void paint( Graphics g )
    {
        int     w = getWidth(), h = getHeight(), x, y,
                off = 0;
        // When fitText returns true the text comes from measureBuffer, otherwise straight from
        // textBuffer. The width is measured from whichever buffer is drawn.
        TextBuffer b = (AppSettings.fitText( measureBuffer, textBuffer, font, contentBounds.width, textChars )) ?
                        measureBuffer : textBuffer;
        int width = font.charsWidth( b.chars, 0, b.length );

        // The background is filled only while the touchable flag is clear.
        if ( !isTouchable() )
        {
            // draw background
            if (isBordered())
                g.setColor(focusColor);
            else
                g.setColor(backColor);
            g.fillRect(0,0,w,h);
        }

        // draw border
        if ( hasBorder )
        {
            g.setColor( borderColor );
            g.drawRect( 0, 0, w-1, h-1 );
        }

        if ( ( alignment & 1 ) == 1 )
        {
            // The x position is relative to contentBounds. With a content width of 100 and a text
            // width of 60, centring (bit 1) gives 20 and right alignment (bit 8) gives 40. Text
            // wider than the area gives a negative x.
            x = (contentBounds.width - width) >> 1;
        }
        else if ( ( alignment & 8 ) == 8 )
        {
            x = contentBounds.width - width;
        }
        else
            x = 0;
        
        if ( ( alignment & 2 ) == 2 )
            y = (contentBounds.height - font.getHeight()) >> 1;
        else if ( ( alignment & 0x20 ) == 0x20 )
            y = contentBounds.height - font.getHeight();
        else
            y = 0;

        // render text
        g.setColor( foreColor );
        // Shifts the text position from content-relative to widget coordinates.
        x += contentBounds.x; y += contentBounds.y;
        g.setFont( font );
        g.drawChars( b.chars, 0, b.length, x, y, Graphics.TOP | Graphics.LEFT  );
        paintIcon( g, x, y );
    }

    public void paintIcon( Graphics g, int labelX, int labelY )
    {
        paintImage( g, icon, labelX, labelY );
    }

    public final void paintImage( Graphics g, Image icon, int labelX, int labelY )
    {
        if ( icon != null )
        {
            int iconY;
            // The icon's y position is relative to iconBounds. With a height of 30 and a 10-pixel
            // icon, centring gives 10 and bottom alignment gives 20. Only the baseline mode uses
            // labelY.
            if ( ( alignFlags & 2 ) == 2 )
                iconY = (iconBounds.height - icon.getHeight()) >> 1;
            else if ( ( alignFlags & 0x20 ) == 0x20 )
                iconY = iconBounds.height - icon.getHeight();
            else if ( ( alignFlags & 0x40 ) == 0x40 )
                // labelY already holds the content offset that iconBounds.y adds below.
                iconY = labelY - iconBounds.y + font.getBaselinePosition() - icon.getHeight();
            else
                iconY = 0;                
            g.drawImage( icon, 0 + iconBounds.x, iconY + iconBounds.y,
                        Graphics.TOP | Graphics.LEFT );                        
        }
    }

    public final void layoutContents()
    {
        int fullWidth = bounds.width - (paddingX << 1),
                fullHeight = bounds.height - (paddingY << 1),
                labelX, labelY, iconX, iconY, iconWidth = 0, iconHeight;

        if ( icon != null )
        {
            iconWidth = icon.getWidth();
            // Example: width 120, paddingX 4, icon 16, gap 2 gives fullWidth 112−18 = 94. With the
            // icon on the left, iconX is 4 and labelX is 22. With it on the right, labelX is 4 and
            // iconX is 4+94+2 = 100, so the icon ends at 116, which is 120 minus the padding.
            fullWidth -= iconWidth + iconGap;
            // bit 4 puts the icon on the left of the text
            if ( (alignFlags & 4) != 0 )
            {                        
                iconX = paddingX;
                labelX = iconX + iconWidth + iconGap;
            }
            else
            {                        
                labelX = paddingX;
                iconX = labelX + fullWidth + iconGap;
            }
        }
        else
            labelX = iconX = paddingX;                                    
        // The icon area spans the full padded height, and both areas start at paddingY.
        iconHeight = fullHeight;
        labelY = iconY = paddingY;
        contentBounds.x = labelX; contentBounds.y = labelY;
        contentBounds.width = fullWidth; contentBounds.height = fullHeight;
        iconBounds.x = iconX; iconBounds.y = iconY;
        iconBounds.width = iconWidth; iconBounds.height = iconHeight;
    }

    public final void updateBounds()
    {
        Rect m = measure();
        setBounds( m.x, m.y, m.width, m.height );
    }

    public final Rect measure()
    {    
        // The copy keeps the current x and y; only the size is replaced.
        Rect b = bounds.copyTo( null );
        // Measures the whole textBuffer, not the fitted text.
        int width = 0, height = font.getHeight(), iconHeight = 0,
                w = font.charsWidth( textBuffer.chars, 0, textBuffer.length );

        w += paddingX << 1;
        if ( icon != null )
        {
            w += icon.getWidth() + iconGap;
            iconHeight = icon.getHeight();
        }
        // The height is the larger of the font and icon heights, plus the top and bottom padding.
        if ( iconHeight > height )
            height = iconHeight;
        height += paddingY << 1;
        b.width = w;
        b.height = height;
        return b;
    }
}
