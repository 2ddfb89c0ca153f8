/*
 * Paints one weather entry as an icon, a line with an optional day name and two temperatures, and
 * a line of weather text. When no entry is set it paints a single placeholder text instead.
 * setEntry fills the fields from AppSettings lookups and a packed int in the ScheduleTable layout,
 * then switches to value mode; setHasValue(false, text) switches back. paint rebuilds labelText on
 * each call and draws through the buffer field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The StatusLabel class represents a label.
 */
public final class StatusLabel extends Widget {
    //[private]
    private final TextBuffer  valueText;
    private final TextBuffer  labelText;
    private final TextBuffer  buffer;
    private final TextBuffer  emptyText;
    private Image   icon;
    private int     primaryValue;
    private int     secondaryValue;
    private int     index;
    private boolean  hasValue;
    private boolean  alignRight;
    //[public]
    public  int     width;
    public int      padding;

    //-----------------------------------------------------------------------------
    public StatusLabel(boolean pFlag) {
        this.valueText  = new TextBuffer(40);
        this.labelText = new TextBuffer(40);
        this.buffer     = new TextBuffer(40);
        this.emptyText  = new TextBuffer(20);

        this.alignRight = pFlag;
        this.setHasValue(false, null);
    }

    //-----------------------------------------------------------------------------
    public final void setHasValue(boolean pFlag, String pText) {
        this.hasValue = pFlag;
        this.emptyText.setText(pText);
    }

    //-----------------------------------------------------------------------------
    public final void setEntry(int pData, int pIndex, int pMonth) {
        AppSettings settings;
        int         stamp;

        settings    = AppSettings.INSTANCE;
        stamp     = settings.getWeatherIndex(pIndex);
        this.icon   = settings.getWeatherIcon(stamp);
        String text = settings.getWeatherText(stamp);
        this.valueText.setText(text);
        // Both numbers are unpacked as ScheduleTable.parseEntries packed them, so a '*' or an
        // error entry shows as -200.
        this.primaryValue    = ScheduleTable.unpackFirst(pData);
        this.secondaryValue  = ScheduleTable.unpackSecond(pData);
        this.width  = (this.icon != null ? (this.icon.getWidth()) : 0);
        this.index  = pMonth;

        this.setHasValue(true, null);
    }

    //-----------------------------------------------------------------------------
    public final void paint(Graphics pGraphics) {
        AppSettings settings = AppSettings.INSTANCE;

        pGraphics.setColor(0);
        if (this.hasValue) {
            int x = 1;
            int y = 1;
            int leftX;
            int rightX;

            if (this.icon != null) {
                // With alignRight set the icon sits at x 1 and the text follows it; otherwise the
                // icon goes to the right edge and the text starts at 1.
                x = (this.alignRight ? x : (this.bounds.width - this.width - 1));
                pGraphics.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);
            }

            this.labelText.clear();
            // A negative index leaves out the day name and its trailing space.
            if (this.index >= 0) {
                settings.writeDayName(this.labelText, this.index, false);
                this.labelText.appendChar(32);
            }
            settings.writeTemperature(this.primaryValue, this.labelText);
            this.labelText.appendText(" : ");
            settings.writeTemperature(this.secondaryValue, this.labelText);

            // With width 100, a 20-pixel icon and alignRight, leftX is 24 and rightX is 75 minus
            // padding. Without alignRight, leftX is 1 and rightX is 76.
            if (this.alignRight) {
                leftX  = x + this.width + 3;
                rightX = this.bounds.width - leftX - 1 - this.padding;
            }
            else {
                leftX  = 1;
                rightX = this.bounds.width - (1 + this.width + 3);
            }

            AppSettings.drawText(pGraphics, this.buffer, this.labelText, this.font, 0, leftX, y, Graphics.TOP | Graphics.LEFT);
            y += (this.font.getHeight() - 1);
            AppSettings.drawText(pGraphics, this.buffer, this.valueText, this.font, rightX, leftX, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            AppSettings.drawText(pGraphics, this.buffer, this.emptyText, this.font, this.bounds.width - 1, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
