import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Time display that adds a title line, a value line and a short count line, laid out per mode from
 * AppSettings.
 */
public final class MainScreen extends TimeDisplay
{
    public final TextBuffer titleText = new TextBuffer(20);
    public final TextBuffer valueText = new TextBuffer(20);
    public TextBuffer countText = new TextBuffer(3);
    public final TextBuffer labelText = new TextBuffer(20);
    public Font countFont;
    public Font valueFont;
    public final Rect titleBounds = new Rect();
    public final Rect mainBounds = new Rect();
    public final Rect altBounds = new Rect();
    public final Rect extraBounds = new Rect();
    public boolean needsLayout;
    public int mode;

    public MainScreen(boolean show24, int mode)
    {
        super(show24);
        this.mode = mode;

        valueFont = this.font;
        needsLayout = true;
    }

    // loads position, size, bounds and fonts for the current mode
    public final void layoutForMode()
    {
        // Each mode reads its own block of packed values, so the indices differ per case and are
        // not interchangeable.
        int[]       p = AppSettings.INSTANCE.packedValues;
        AppSettings s = AppSettings.INSTANCE;
        
        switch ( mode )
        {
        case 2:
            setPosition( p[10], p[11] );
            setSize( p[12], p[13] );
            s.readRect( titleBounds, 14 );
            s.readRect( mainBounds, 27 );
            s.readRect( altBounds, 23 );
            
            font       = s.fontAt( 18 );
            valueFont  = s.fontAt( 31 );
            // In modes 2 and 3 the count line uses the title font. In the default mode it uses the
            // value font instead.
            countFont  = font;
            
            s.readRect( extraBounds, 19 );
            break;
        case 3:
            setPosition( p[98], p[99] );
            setSize( p[100], p[101] );
            s.readRect( titleBounds, 102 );
            s.readRect( mainBounds, 115 );
            s.readRect( altBounds, 111 );
            
            font       = s.fontAt( 106 );
            countFont  = font;
            valueFont  = s.fontAt( 119 );
            
            s.readRect( extraBounds, 107 );
            break;
        default:
            setPosition( p[59], p[60] );
            setSize( p[61], p[62] );
            s.readRect( titleBounds, 63 );
            s.readRect( mainBounds, 76 );
            s.readRect( altBounds, 72 );
            
            font       = s.fontAt( 67 );
            valueFont  = s.fontAt( 80 );
            countFont  = valueFont;
            
            s.readRect( extraBounds, 68 );
            break;
        }
    }

    public final void showTime( int w, int h, int state )
    {
        super.showTime( w, h, state );

        // Text is rebuilt only when dirty is set after the base call.
        if ( dirty )
        {
            titleText.clear();
            AppSettings.INSTANCE.writeTime( titleText, hourValue, minuteValue, showMinuteSecond, use24Hour, -1 );
            countText.clear();
            AppSettings.writeAmPm( countText, hourValue );
        }
    }

    public final synchronized void updateMinuteOffset( long millis )
    {
        super.updateMinuteOffset(millis);
        
        valueText.clear();
        // Mode 1 leaves out the date and the space after it. Every mode then appends the name
        // written from DAY_OF_WEEK.
        if ( mode != 1 )
        {
            AppSettings.INSTANCE.writeDate( valueText, 
                                            displayCalendar.get( Calendar.DATE ), 
                                            displayCalendar.get( Calendar.MONTH ),
                                            -1, false );                            
            valueText.appendChar( ' ' );
        }
        AppSettings.INSTANCE.writeDayName( valueText, displayCalendar.get( Calendar.DAY_OF_WEEK ), false );
        // The value text can change length, so the next updateContent repaints the whole widget
        // instead of just the title area.
        needsLayout = true;
    }

    public final void paint( Graphics g )
    {
        // Cleared first, so updateContent does nothing until something marks the widget dirty
        // again.
        dirty = false;
        g.setColor( 0 );
        AppSettings.drawText( g, labelText, titleText, font, titleBounds.width, titleBounds.x, titleBounds.y, Graphics.TOP|Graphics.LEFT );
        Rect bounds = mainBounds;
        if ( extraBounds != null )
        {
            // In twelve-hour mode the count is drawn in extraBounds and the value stays in
            // mainBounds. Otherwise the count is not drawn and the value moves to altBounds.
            if ( AppSettings.INSTANCE.isTwelveHour() )
                AppSettings.drawText( g, labelText, countText, countFont, extraBounds.width, 
                                      extraBounds.x, extraBounds.y, Graphics.TOP|Graphics.LEFT );
            else
                bounds = altBounds;
        }
        AppSettings.drawText( g, labelText, valueText, valueFont, bounds.width, bounds.x, bounds.y, Graphics.TOP|Graphics.LEFT );
    }
    
    public final void updateContent()
    {
        if ( !dirty ) return;
        
        // A pending layout change forces one full repaint. Otherwise only titleBounds is
        // repainted, relative to the widget's own position.
        if ( needsLayout )
        {
            requestRepaint();
            needsLayout = false;
        }
        else
            repaintRegion( titleBounds.x, titleBounds.y,
                           titleBounds.width, titleBounds.height );
    }
}
