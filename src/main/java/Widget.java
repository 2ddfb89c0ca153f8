/*
 * Base for drawable controls. It holds bounds, four colours, a font, a dirty flag, a parent link,
 * the container that repaints it, and a bit set of state flags. Subclasses paint in their own
 * coordinates. requestRepaint and repaintRegion forward to the container, and repaintRegion shifts
 * the region by the widget's origin. Key, traversal and child-event hooks return false unless
 * overridden, and notifyParent passes an event up one level. onEnter borders the widget when
 * entered with key code 1, reports the entry, and asks for a repaint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for widgets. Holds bounds, colours, font, state flags
 * and the links to the parent widget and the container.
 */
public abstract class Widget
{
    public int      backColor    = 0xFFFFFF,
                    foreColor    = 0x000000,
                    borderColor  = 0x000000,
                    focusColor   = 0x000000;
    public Font            font;
    public int             tag = 0;
    public boolean         dirty;
    public Widget          parent;
    // bits: 1 visible, 2 focusable, 4 bordered, 8 touchable
    public int             stateFlags;
    public WidgetContainer listener;
    
    public Rect bounds = new Rect();

    public Widget()
    {
        // setFont later ignores null, so this default stays until a real font is given.
        font = AppSettings.INSTANCE.font;
        stateFlags = 0;
        // After construction stateFlags is 2|8 = 10: focusable and touchable, but neither visible
        // nor bordered. The white default colour has no alpha bits, so setBackColor does not
        // change the flags.
        setFocusable( true );
        setBackColor( 0xFFFFFF );
        setTouchable( true );
        dirty = true;
    }

    public abstract void paint( Graphics g );

    // slot: 0 text, 1 background, 2 border, 3 focus
    public final void setColor( int rgb, int slot )
    {
        // Any nonzero top byte counts as alpha, and it is stripped before the colour is stored.
        // For example 0x80FF0000 stores 0xFF0000.
        boolean alpha = ((rgb & 0xFF000000) != 0);
        rgb = rgb & 0xFFFFFF;
        switch ( slot )
        {
            case 0:
                foreColor = rgb;
                break;
            case 1:
                // a colour with alpha bits set also turns off the
                // background fill
                if (alpha) setTouchable(true);
                // A colour without alpha does not clear the touchable flag, so a fill that was
                // turned off stays off.
                backColor = rgb;
                break;
            case 2:
                borderColor = rgb;
                break;
            case 3:
                focusColor = rgb;
                break;
            default:
                break;
        }
    }

    private final void setFlag(int flag, boolean set)
    {
        if (set)
            stateFlags |= flag;
        else
            stateFlags &= ~flag;
    }

    private final int getFlag(int flag)
    {
        return stateFlags & flag;
    }

    public final int getWidth()
    {
        return bounds.width;
    }

    public final int getHeight()
    {
        return bounds.height;
    }

    public final boolean isVisible()
    {
        return getFlag(1)!=0;
    }

    public final void setFocusable( boolean set )
    {
        setFlag(2,set);
    }

    public final void setBordered( boolean set )
    {
        setFlag(4,set);
    }

    public final boolean isBordered()
    {
        return getFlag(4)!=0;
    }

    public final void setBackColor( int rgb )
    {
        setColor(rgb,1);
    }

    public final void setTouchable( boolean set )
    {
        // when set, paint() skips the background fill
        setFlag(8,set);
    }

    public final boolean isTouchable()
    {
        return getFlag(8)!=0;
    }

    public final void setFont( Font fnt )
    {
        if (fnt != null)
            font = fnt;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        bounds.set(x,y,width,height);
    }

    public final void setPosition(int x, int y)
    {
        bounds.x = x; bounds.y = y;
    }

    public final void setSize(int width, int height)
    {
        // Unlike setBounds, this writes the fields directly. It skips Rect.set's clamping of
        // negative sizes and subclass overrides such as IconLabel's relayout.
        bounds.width = width; bounds.height = height;
    }

    public void onEnter( WidgetContainer container, int keyCode, Widget prev )
    {
        // Key code 1 sets the border and sends event 1. Any other code clears the border and sends
        // event 2.
        boolean up = keyCode == 1;
        setBordered( up );
        notifyParent( up ? 1 : 2 );
        dirty = true;
        requestRepaint();
    }
    
    public final void requestRepaint()
    {
        if (listener != null)
            listener.repaintChild(this);
    }

    public void repaintRegion( int x, int y, int width, int height )
    {
        // The region is given in widget-local coordinates and translated into the container's
        // coordinates.
        if ( listener != null )
            listener.repaintRegion( bounds.x + x, bounds.y + y, width, height );
    }

    public boolean onKeyRepeated(int key, int action)
    {
        return false;
    }

    public boolean onKeyPressed(int key,int code)
    {
        return false;
    }

    public boolean onTraverse( WidgetContainer container, boolean down )
    {
        return false;
    }

    public boolean onChildEvent( Widget child, int id )
    {
        return false;
    }

    public final void notifyParent( int event )
    {
        // Without a parent the event is dropped.
        if ( parent != null )
            parent.onChildEvent( this, event );
    }
}
