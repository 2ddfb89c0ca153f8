/*
 * Draws a clock face with up to three hands using integer arithmetic and a 16-entry quarter table.
 * paint reads the time from inherited fields and turns the hour into a 0 to 59 dial position. It
 * hands each hand to drawHand, which maps a position to an end point through offsetX and offsetY.
 * The centre from layoutCenter or setCenter, and the lengths and thicknesses from applyHandWidths
 * and setThickness, are shared by every paint call, so they should be set before painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The AnalogClock class represents a clock with hour, minute and second hands.
 */
public final class AnalogClock extends TimeDisplay {
    //[private]
    private int       centerX;
    private int       centerY;
    /**
     * Covers one quarter turn, positions 0 to 15, and the other three quarters reuse it mirrored.
     * Entries are scaled by 100000000, the divisor in offsetX and offsetY, and the last entry
     * equals that divisor, so position 15 reaches the full hand length.
     */
    private static final long[] SIN_TABLE;
    //[public]
    public Image        background;
    //[private]
    private int hourWidth;
    private int minuteWidth;
    private int secondWidth;
    private int hourThickness;

    private int minuteThickness;
    private int secondThickness;

    static {
        SIN_TABLE    = new long[]{
            0L,
            10452846L, 20791169L, 30901699L,
            40673664L, 50000000L, 58778525L,
            66913060L, 74314482L, 80901699L,
            86602540L, 91354545L, 95105651L,
            97814760L, 99452189L, 100000000L
        };
    }

    //-----------------------------------------------------------------------------
    public AnalogClock(boolean pMode) {
        super(pMode);

        // Each hand starts 10 pixels long and one line thick.
        this.hourWidth    = 10;
        this.minuteWidth  = 10;
        this.secondWidth  = 10;
        this.hourThickness   = 1;
        this.minuteThickness   = 1;
        this.secondThickness   = 1;
    }

    //-----------------------------------------------------------------------------
    public final void layoutCenter() {
        Image back;
        int  width;
        int  height;

        // With a background the widget takes the image size and the centre is half of it, so a 41
        // by 41 image gives (20, 20). Without one the centre is half the bounds plus one, so 40 by
        // 40 bounds give (21, 21).
        if ((back = this.background) != null) {
            width  = back.getWidth();
            height  = back.getHeight();
            this.setSize(width, height);
            this.setCenter(width >> 1, height >> 1);
        }
        else {
            this.setCenter((this.bounds.width >> 1) + 1, (this.bounds.height >> 1) + 1);
        }
    }

    public final void applyHandWidths(int pIndex) {
        AppSettings settings;

        settings    = AppSettings.INSTANCE;
        // Reads three consecutive entries, the second, minute and hour hand lengths, so pIndex + 2
        // must be inside packedValues.
        this.secondWidth  = settings.packedValues[pIndex];
        this.minuteWidth  = settings.packedValues[pIndex + 1];
        this.hourWidth    = settings.packedValues[pIndex + 2];
    }

    public final void setThickness(int pHand, int pWidth) {//Set the hand's thickness.
        // A hand is picked by bit value 1 (second), 2 (minute) or 4 (hour). Widths of zero or below
        // are ignored, so thickness stays at least 1.
        switch ((pHand & 7)) {
            case 1:
                if (pWidth > 0) {
                    this.secondThickness   = pWidth;
                }
                break;
            case 2:
                if (pWidth > 0) {
                    this.minuteThickness   = pWidth;
                }
                break;
            case 4:
                if (pWidth > 0) {
                    this.hourThickness   = pWidth;
                }
                break;
            default:
                break;
        }
    }

    public final void setCenter(int pX, int pY) {//Relative to the top-left corner (0, 0).
        this.centerX  = pX;
        this.centerY  = pY;
    }

    //-----------------------------------------------------------------------------
    public final void paint(Graphics pAnalog) {
        Image back;
        int hour;
        int x;

        // Clearing dirty here means refreshIfDirty requests nothing until the flag is set again.
        this.dirty = false;
        back    = this.background;
        if (back != null) {
            pAnalog.drawImage(back, 0, 0, (Graphics.TOP | Graphics.LEFT));
        }
        // The hour hand position is minutes since twelve divided by 12. At 3:30 that is (3 * 60 +
        // 30) / 12 = 17, just past the quarter mark at 15.
        hour  = hourValue % 12;
        pAnalog.setColor(0);
        hour = hour * 60 + minuteValue;
        if (this.use24Hour) {
            // The second hand is drawn only when use24Hour is set, at the position in
            // showMinuteSecond. The hour hand is drawn last, so it lies on top.
            drawHand(pAnalog, this.showMinuteSecond, this.centerX, this.centerY, this.secondWidth, this.secondThickness);
        }
        drawHand(pAnalog, this.minuteValue, this.centerX, this.centerY, this.minuteWidth, this.minuteThickness);
        x   = hour / 12;
        drawHand(pAnalog, x, this.centerX, this.centerY, this.hourWidth, this.hourThickness);
    }

    public final void refreshIfDirty() {
        if (this.dirty) {
            this.requestRepaint();
        }
    }

    //-----------------------------------------------------------------------------
    public final static int offsetX(int pCenter, int pWidth, int pAngle) {
        long value;

        // Positions run clockwise: 0 points up, 15 right, 30 down, 45 left. pAngle must be 0 to 59
        // or an index falls outside the table; drawHand keeps it in range. The products are long,
        // so they cannot overflow for any int width.
        if (pAngle < 15) {
            value  = SIN_TABLE[pAngle] * (long)pWidth;
        }
        else if (pAngle < 30) {
            value  = SIN_TABLE[30 - pAngle] * (long)pWidth;
        }
        else if (pAngle < 45) {
            value  = -SIN_TABLE[pAngle-30] * (long)pWidth;
        }
        else {
            value  = -SIN_TABLE[60-pAngle] * (long)pWidth;
        }

        // Half the divisor is added away from zero before the truncating division, so results
        // round half away from zero. Width 10 at position 15 gives 1050000000 / 100000000 = 10, so
        // with centre 50 the end x is 60.
        value  = value<0 ? (long)(value - 50000000L) : (long)(value + 50000000L);
        return ((int)(value / 100000000L)) + pCenter;
    }

    public final static int offsetY(int pCenter, int pWidth, int pAngle) {
        long value;

        // Screen y grows downwards, so positions near 0 give negative offsets. Width 10 at
        // position 0 gives -1050000000 / 100000000 = -10, ten pixels above the centre.
        if (pAngle < 15) {
            value  = -SIN_TABLE[15-pAngle] * (long)pWidth;
        }
        else if (pAngle < 30) {
            value  =     SIN_TABLE[pAngle-15] * (long)pWidth;
        }
        else if (pAngle < 45) {
            value  =     SIN_TABLE[45-pAngle] * (long)pWidth;
        }
        else {
            value  = -SIN_TABLE[pAngle-45] * (long)pWidth;
        }

        value  = value < 0 ? (long)(value - 50000000L) : (long)(value + 50000000L);
        return ((int)(value / 100000000L)) + pCenter;
    }

    public final static void drawHand(Graphics pGraphics, int pHand, int pCenterX, int pCenterY, int pWidth, int pThickness) {
        int x;
        int y;
        int i;
        int j;

        // The absolute value and the modulo map any position into 0 to 59, so -5 and 65 both
        // become 5.
        if (pHand < 0) {
            pHand *= -1;
        }
        pHand %= 60;
        x = offsetX(pCenterX, pWidth, pHand);
        y = offsetY(pCenterY, pWidth, pHand);
        pGraphics.drawLine(pCenterX, pCenterY, x, y);
        if (pWidth < 4) {
            return;
        }

        // Any thickness above 1 adds exactly one parallel line. It is shifted one pixel down for
        // mostly horizontal hands and one pixel right for mostly vertical ones, so it sits beside
        // the first line rather than on it.
        if (pThickness > 1) {
            i  = x - pCenterX;
            j  = y - pCenterY;
            if (i < 0) {
                i *= -1;
            }
            if (j < 0) {
                j *= -1;
            }

            if (i > j) {
                pGraphics.drawLine(pCenterX, pCenterY + 1, offsetX(pCenterX, pWidth, pHand), offsetY(pCenterY + 1, pWidth, pHand));
            }
            else {
                pGraphics.drawLine(pCenterX + 1, pCenterY, offsetX(pCenterX + 1, pWidth, pHand), offsetY(pCenterY, pWidth, pHand));
            }
        }
    }
}
