import javax.microedition.lcdui.Graphics;

public final class NumericField
extends Widget {
    public int baselineY = 1;
    public String text;
    private static String displayText;
    public static int clearKey = -8;
    /**
     * This is static, so setPrecision on any field changes the scale used by every field.
     */
    private static int precision = 2;
    private boolean replaceOnInput = true;
    public static char decimalSeparator = '.';
    private int maxLength;
    private HighAccuracy workValue = new HighAccuracy();

    public NumericField(int x, int y, int width, int height, int maxDigits) {
        this.setBounds(x, y, width, height);
        this.text = "";
        // Lengths below 3 are raised to 3.
        this.maxLength = maxDigits < 3 ? 3 : maxDigits;
    }

    public final void setDecimalValue(HighAccuracy checksum) {
        this.workValue.set(checksum);
        this.workValue.setScale(precision);
        this.text = this.workValue.toString();
        if (this.text.length() > this.maxLength) {
            int n = this.text.indexOf(46);
            int n2;
            // Shrinks the decimals to what fits after the point. With maxLength 9, "123456.789"
            // has its point at index 6, so the scale becomes 9 - 6 - 1 = 2. Without a point, or
            // with too long an integer part, the text stays too long and paintText draws hashes.
            if (n >= 0 && (n2 = this.maxLength - n - 1) >= 0) {
                this.workValue.setScale(n2);
                this.text = this.workValue.toString();
            }
        }
    }

    public final void clear() {
        this.text = "";
    }

    public final void setPrecision(int n) {
        precision = n;
    }

    public final void appendDigit(int n) {
        this.text = new StringBuffer(String.valueOf(this.text)).append(n).toString();
    }

    public final void deleteLast() {
        // Throws on empty text, so callers check the length first.
        this.text = this.text.substring(0, this.text.length() - 1);
    }

    public final boolean canAppend(int n) {
        if (this.text.length() + 1 > this.maxLength) {
            return false;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        int n = graphics.getGrayScale();
        int n2 = this.getWidth();
        int n3 = this.getHeight3();
        boolean bl = this.isBordered();
        if (bl) {
            // When bordered, the box is filled in the current gray and the text drawn in the
            // inverse shade, which is restored afterwards.
            int n4 = 255 - n;
            graphics.fillRect(0, 0, n2, n3);
            graphics.setGrayScale(n4);
        }
        if (!bl) {
            graphics.setGrayScale(this.backColor);
            graphics.fillRect(0, 0, n2, n3);
            graphics.setGrayScale(n);
            graphics.drawRect(0, 0, n2 - 1, n3 - 1);
            graphics.setColor(this.foreColor);
        }
        this.paintText(graphics);
        if (bl) {
            graphics.setGrayScale(n);
        }
    }

    public final void paintText(Graphics graphics) {
        int n = this.getWidth();
        if (this.text.length() > this.maxLength) {
            // Anchor 24 is TOP | RIGHT, so text is right-aligned two pixels inside the right edge.
            graphics.drawString("#########", n - 2, this.baselineY, 24);
            return;
        }
        int n2 = this.text.indexOf(46);
        if (n2 >= 0) {
            // Stored text always keeps '.', which textToValue parses. The separator is swapped
            // only for drawing.
            displayText = this.text.replace('.', decimalSeparator);
            graphics.drawString(displayText, n - 2, this.baselineY, 24);
            return;
        }
        graphics.drawString(this.text, n - 2, this.baselineY, 24);
    }

    public final HighAccuracy textToValue() {
        return HighAccuracy.parse(this.text == null ? null : this.text.getBytes());
    }

    public final void onEnter(WidgetContainer widgetContainer, int n, Widget widget) {
        // Only entry with direction 1 arms replace mode, in which the first accepted key wipes the
        // shown value.
        this.replaceOnInput = n == 1;
        super.onEnter(widgetContainer, n, widget);
    }

    public final int decimalPointIndex() {
        return this.text.indexOf(46);
    }

    public final void appendPoint() {
        if (this.text.equals("")) {
            this.text = "0";
        }
        this.text = new StringBuffer(String.valueOf(this.text)).append('.').toString();
    }

    public final boolean onKeyPressed(int n, int n2) {
        boolean bl;
        boolean bl2;
        if (n == clearKey) {
            bl2 = true;
            bl = false;
            if (this.text.length() > 0) {
                this.deleteLast();
                this.requestRepaint();
                this.replaceOnInput = false;
                bl = true;
            }
        } else {
            // -2 stands for the decimal point keys, -100 for an unhandled key
            int n4 = -100;
            switch (n) {
                case 48: 
                case 49: 
                case 50: 
                case 51: 
                case 52: 
                case 53: 
                case 54: 
                case 55: 
                case 56: 
                case 57: {
                    n4 = n - 48;
                    break;
                }
                case 42: 
                case 35: {
                    // Both '*' and '#' enter the decimal point, and a second point is ignored.
                    n4 = -2;
                }
            }
            if (n4 == -100) {
                bl2 = false;
                bl = false;
            } else {
                bl2 = true;
                if (this.replaceOnInput) {
                    this.replaceOnInput = false;
                    this.text = "";
                    bl = true;
                } else {
                    bl = false;
                }
                if (n4 == -2) {
                    if (this.decimalPointIndex() < 0) {
                        this.appendPoint();
                        bl = true;
                    }
                } else if (this.canAppend(n4)) {
                    // A zero typed into an empty field becomes "0.", so leading zeros never build
                    // up. Both chars fit, since maxLength is at least 3.
                    if (n4 == 0 && this.text.equals("")) {
                        this.text = "0";
                        this.text = new StringBuffer(String.valueOf(this.text)).append('.').toString();
                    } else {
                        this.appendDigit(n4);
                    }
                    bl = true;
                }
            }
        }
        // A key nobody consumed, with second argument 8, goes to the parent as event 3. Event 101
        // reports a text change.
        if (!bl2 && n2 == 8) {
            this.notifyParent(3);
        }
        if (bl) {
            this.notifyParent(101);
            this.requestRepaint();
        }
        return bl2;
    }

    public final boolean onKeyRepeated(int n, int n2) {
        if (n == clearKey) {
            String string = this.text;
            this.clear();
            // Notifies only if the text changed, so clearing an empty field triggers no
            // recalculation.
            if (!string.equals(this.text)) {
                this.notifyParent(101);
                this.requestRepaint();
            }
            return true;
        }
        return true;
    }
}
