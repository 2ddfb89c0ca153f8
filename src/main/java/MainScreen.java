import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Time display that adds a time line, a date line and a short am/pm line, laid out per mode from
 * AppSettings.
 */
public final class MainScreen extends TimeDisplay
{
    public final TextBuffer timeText = new TextBuffer(20);
    public final TextBuffer dateText = new TextBuffer(20);
    public TextBuffer ampmText = new TextBuffer(3);
    public final TextBuffer labelText = new TextBuffer(20);
    public Font ampmFont;
    public Font dateFont;
    public final Rect timeBounds = new Rect();
    public final Rect date12hBounds = new Rect();
    public final Rect date24hBounds = new Rect();
    public final Rect ampmBounds = new Rect();
    public boolean needsLayout;
    public int mode;

    public MainScreen(boolean show24, int mode)
    {
        super(show24);
        this.mode = mode;

        dateFont = this.font;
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
            s.readRect( timeBounds, 14 );
            s.readRect( date12hBounds, 27 );
            s.readRect( date24hBounds, 23 );
            
            font       = s.fontAt( 18 );
            dateFont  = s.fontAt( 31 );
            // In modes 2 and 3 the am/pm line uses the time font. In the default mode it uses the
            // date font instead.
            ampmFont  = font;
            
            s.readRect( ampmBounds, 19 );
            break;
        case 3:
            setPosition( p[98], p[99] );
            setSize( p[100], p[101] );
            s.readRect( timeBounds, 102 );
            s.readRect( date12hBounds, 115 );
            s.readRect( date24hBounds, 111 );
            
            font       = s.fontAt( 106 );
            ampmFont  = font;
            dateFont  = s.fontAt( 119 );
            
            s.readRect( ampmBounds, 107 );
            break;
        default:
            setPosition( p[59], p[60] );
            setSize( p[61], p[62] );
            s.readRect( timeBounds, 63 );
            s.readRect( date12hBounds, 76 );
            s.readRect( date24hBounds, 72 );
            
            font       = s.fontAt( 67 );
            dateFont  = s.fontAt( 80 );
            ampmFont  = dateFont;
            
            s.readRect( ampmBounds, 68 );
            break;
        }
    }

    public final void showTime( int w, int h, int state )
    {
        super.showTime( w, h, state );

        // Text is rebuilt only when dirty is set after the base call.
        if ( dirty )
        {
            timeText.clear();
            AppSettings.INSTANCE.writeTime( timeText, hourValue, minuteValue, showMinuteSecond, use24Hour, -1 );
            ampmText.clear();
            AppSettings.writeAmPm( ampmText, hourValue );
        }
    }

    public final synchronized void updateMinuteOffset( long millis )
    {
        super.updateMinuteOffset(millis);
        
        dateText.clear();
        // Mode 1 leaves out the date and the space after it. Every mode then appends the name
        // written from DAY_OF_WEEK.
        if ( mode != 1 )
        {
            AppSettings.INSTANCE.writeDate( dateText, 
                                            displayCalendar.get( Calendar.DATE ), 
                                            displayCalendar.get( Calendar.MONTH ),
                                            -1, false );                            
            dateText.appendChar( ' ' );
        }
        AppSettings.INSTANCE.writeDayName( dateText, displayCalendar.get( Calendar.DAY_OF_WEEK ), false );
        // The date text can change length, so the next updateContent repaints the whole widget
        // instead of just the time area.
        needsLayout = true;
    }

    public final void paint( Graphics g )
    {
        // Cleared first, so updateContent does nothing until something marks the widget dirty
        // again.
        dirty = false;
        g.setColor( 0 );
        AppSettings.drawText( g, labelText, timeText, font, timeBounds.width, timeBounds.x, timeBounds.y, Graphics.TOP|Graphics.LEFT );
        Rect bounds = date12hBounds;
        if ( ampmBounds != null )
        {
            // In twelve-hour mode am/pm is drawn in ampmBounds and the date stays in
            // date12hBounds. Otherwise am/pm is not drawn and the date moves to date24hBounds.
            if ( AppSettings.INSTANCE.isTwelveHour() )
                AppSettings.drawText( g, labelText, ampmText, ampmFont, ampmBounds.width, 
                                      ampmBounds.x, ampmBounds.y, Graphics.TOP|Graphics.LEFT );
            else
                bounds = date24hBounds;
        }
        AppSettings.drawText( g, labelText, dateText, dateFont, bounds.width, bounds.x, bounds.y, Graphics.TOP|Graphics.LEFT );
    }
    
    public final void updateContent()
    {
        if ( !dirty ) return;
        
        // A pending layout change forces one full repaint. Otherwise only timeBounds is
        // repainted, relative to the widget's own position.
        if ( needsLayout )
        {
            requestRepaint();
            needsLayout = false;
        }
        else
            repaintRegion( timeBounds.x, timeBounds.y,
                           timeBounds.width, timeBounds.height );
    }
}
