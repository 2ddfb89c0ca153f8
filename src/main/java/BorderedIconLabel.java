import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * IconLabel with a second icon for the non-bordered state and an
 * extra two-sided edge line drawn when it has a border.
 */
public final class BorderedIconLabel extends IconLabel
{
    public Image selectedIcon;
    public int edgeColor = 0xFFFFFF;

    public final void setIcons( Image icon, Image selectedIcon, int iconGap )
    {
        super.setIcon( icon, iconGap );
        // A null selectedIcon falls back to the main icon.
        this.selectedIcon = (selectedIcon == null) ? icon : selectedIcon;
    }

    public final void paintIcon( final Graphics g, int labelX, final int labelY )
    {
        // The bordered state draws icon and the other state draws selectedIcon.
        paintImage( g, (isBordered()) ? icon : selectedIcon, labelX, labelY );
    }

    public final void setBorderColor( int rgb )
    {
        this.edgeColor = rgb & 0xFFFFFF;
    }

    public final void paint( Graphics g )
    {
        super.paint( g );
        
        // paint additional edge lines
        if ( hasBorder )
        {
            int w = bounds.width, h = bounds.height;
       
            g.setColor( edgeColor );
            // Lines in edgeColor are drawn over the border from super.paint. Bordered uses left
            // and bottom, otherwise top and right.
            if (isBordered())
            {
                g.drawLine( 0, 0, 0, h-1 );
                g.drawLine( 0, h - 1, w - 1, h - 1 );
            }
            else
            {
                g.drawLine( 0, 0, w - 1, 0 );                                
                g.drawLine( w - 1, 0, w - 1, h - 1 );                                
            }
        }
    }
}
