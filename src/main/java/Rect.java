/**
 * Mutable rectangle with integer origin and size. Negative sizes
 * are clamped to zero by set().
 */
public final class Rect
{
    public int x = 0, y = 0, width = 0, height = 0;

    public Rect()
    {
        this(0,0,0,0);
    }

    public Rect( int x, int y, int w, int h )
    {        
        set(x, y, w, h);
    }

    public final void set(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        // Negative sizes are stored as 0.
        this.width = (w>0) ? w : 0;
        this.height = (h>0) ? h : 0;
    }

    public final Rect copyTo(Rect copy)
    {
        // A new copy goes through set, so negative sizes written directly into the fields become 0
        // in it. Copying into an existing Rect keeps them unchanged.
        if (copy == null)
            copy = new Rect(x,y,width,height);
        else
        {
            copy.x = x;
            copy.y = y;
            copy.width = width;
            copy.height = height;
        }
        return copy;
    }

    public final boolean touches( Rect r )
    {
        // Edges are inclusive, so rectangles that only share an edge count. For example
        // (0,0,10,10) touches (10,0,5,5).
        return (r.x + r.width >= x) && (r.y + r.height >= y) &&
                (r.x <= (x + width)) && (r.y <= (y + height));
    }

    public final boolean intersects( Rect r )
    {
        // This test is strict on this rectangle's far edges and inclusive on r's. So (0,0,10,10)
        // does not intersect (10,0,5,5), but (10,0,5,5) does intersect (0,0,10,10).
        return (x + width > r.x) && (y + height > r.y) &&
                (x <= (r.x + r.width)) && (y <= (r.y + r.height));
    }
}
