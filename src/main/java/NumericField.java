/*
 * An editable decimal number field that keeps its value as text of at most maxLength characters
 * and draws it right-aligned. Digit keys append, star or pound add one decimal point, the clear
 * key removes the last character and holding it empties the field; changes are reported to the
 * parent as event 101 and an unconsumed FIRE as event 3. setDecimalValue formats a HighAccuracy
 * into the text and textToValue parses it back. clearKey, precision, decimalSeparator and
 * displayText are static and shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NumericField
extends Widget {
    /**
     * Passed as y with a TOP anchor, so it sets the top edge of the text.
     */
    public int baselineY = 1;
    public String text;
    private static String displayText;
    public static int clearKey = -8;
    private static int precision = 2;
    /**
     * While true, the next digit or point key first empties the text, so typing replaces the value
     * instead of extending it.
     */
    private boolean replaceOnInput = true;
    public static char decimalSeparator = '.';
    private int maxLength;
    private HighAccuracy workValue = new HighAccuracy();

    public NumericField(int x, int y, int width, int height, int maxDigits) {
        this.setBounds(x, y, width, height);
        this.text = "";
        // Lengths under 3 are raised to 3: a maxDigits of 1 allows 3 characters.
        this.maxLength = maxDigits < 3 ? 3 : maxDigits;
    }

    /**
     * Formats at the shared precision; if that is too long, the scale is cut to maxLength - point
     * - 1. With maxLength 9, "123456.789" (point at 6) becomes scale 2, "123456.79". When the
     * integer part alone is too long the scale is negative, the text stays long and paintText
     * shows the overflow marker.
     */
    public final void setDecimalValue(HighAccuracy value) {
        this.workValue.set(value);
        this.workValue.setScale(precision);
        this.text = this.workValue.toString();
        if (this.text.length() > this.maxLength) {
            int point = this.text.indexOf('.');
            int scale;
            if (point >= 0 && (scale = this.maxLength - point - 1) >= 0) {
                this.workValue.setScale(scale);
                this.text = this.workValue.toString();
            }
        }
    }

    public final void clear() {
        this.text = "";
    }

    public final void setPrecision(int scale) {
        precision = scale;
    }

    public final void appendDigit(int digit) {
        this.text = new StringBuffer(String.valueOf(this.text)).append(digit).toString();
    }

    public final void deleteLast() {
        // Requires non-empty text; onKeyPressed checks the length first.
        this.text = this.text.substring(0, this.text.length() - 1);
    }

    public final boolean canAppend(int digit) {
        // Only the length is checked, and the digit value plays no part; the point key does not
        // consult this.
        if (this.text.length() + 1 > this.maxLength) {
            return false;
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        int gray = graphics.getGrayScale();
        int width = this.getWidth();
        int height = this.getHeight();
        // Bordered fields are filled with the current colour and drawn with the inverted gray
        // level; others get backColor, an outline and foreColor.
        boolean bordered = this.isBordered();
        if (bordered) {
            graphics.fillRect(0, 0, width, height);
            graphics.setGrayScale(255 - gray);
        }
        if (!bordered) {
            graphics.setGrayScale(this.backColor);
            graphics.fillRect(0, 0, width, height);
            graphics.setGrayScale(gray);
            graphics.drawRect(0, 0, width - 1, height - 1);
            graphics.setColor(this.foreColor);
        }
        this.paintText(graphics);
        if (bordered) {
            graphics.setGrayScale(gray);
        }
    }

    public final void paintText(Graphics graphics) {
        int width = this.getWidth();
        // Text longer than maxLength is never drawn; the fixed marker stands in for it.
        if (this.text.length() > this.maxLength) {
            // Text is right-aligned two pixels inside the right edge.
            graphics.drawString("#########", width - 2, this.baselineY, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        if (this.text.indexOf('.') >= 0) {
            // Text keeps '.' internally; only the drawn copy uses the configured separator.
            displayText = this.text.replace('.', decimalSeparator);
            graphics.drawString(displayText, width - 2, this.baselineY, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        graphics.drawString(this.text, width - 2, this.baselineY, Graphics.TOP | Graphics.RIGHT);
    }

    public final HighAccuracy textToValue() {
        return HighAccuracy.parse(this.text == null ? null : this.text.getBytes());
    }

    public final void onEnter(WidgetContainer container, int keyCode, Widget prev) {
        // Only entry with keyCode 1 makes the next key replace the text.
        this.replaceOnInput = keyCode == 1;
        super.onEnter(container, keyCode, prev);
    }

    public final int decimalPointIndex() {
        return this.text.indexOf('.');
    }

    public final void appendPoint() {
        if (this.text.equals("")) {
            this.text = "0";
        }
        this.text = new StringBuffer(String.valueOf(this.text)).append('.').toString();
    }

    public final boolean onKeyPressed(int key, int action) {
        boolean changed;
        boolean handled;
        if (key == clearKey) {
            handled = true;
            changed = false;
            if (this.text.length() > 0) {
                this.deleteLast();
                this.requestRepaint();
                this.replaceOnInput = false;
                changed = true;
            }
        } else {
            // -2 stands for the decimal point keys, -100 for an unhandled key
            int digit = -100;
            switch (key) {
                case Canvas.KEY_NUM0: 
                case Canvas.KEY_NUM1: 
                case Canvas.KEY_NUM2: 
                case Canvas.KEY_NUM3: 
                case Canvas.KEY_NUM4: 
                case Canvas.KEY_NUM5: 
                case Canvas.KEY_NUM6: 
                case Canvas.KEY_NUM7: 
                case Canvas.KEY_NUM8: 
                case Canvas.KEY_NUM9: {
                    digit = key - Canvas.KEY_NUM0;
                    break;
                }
                case Canvas.KEY_STAR: 
                case Canvas.KEY_POUND: {
                    digit = -2;
                }
            }
            if (digit == -100) {
                handled = false;
                changed = false;
            } else {
                handled = true;
                // Replacing counts as a change even if the key then adds nothing.
                if (this.replaceOnInput) {
                    this.replaceOnInput = false;
                    this.text = "";
                    changed = true;
                } else {
                    changed = false;
                }
                if (digit == -2) {
                    // A second point key is ignored.
                    if (this.decimalPointIndex() < 0) {
                        this.appendPoint();
                        changed = true;
                    }
                } else if (this.canAppend(digit)) {
                    // Zero typed into empty text gives "0." at once, so keys 0 then 5 give "0.5".
                    if (digit == 0 && this.text.equals("")) {
                        this.text = "0";
                        this.text = new StringBuffer(String.valueOf(this.text)).append('.').toString();
                    } else {
                        this.appendDigit(digit);
                    }
                    changed = true;
                }
            }
        }
        // A key nobody consumed, with game action FIRE, goes to the parent as event 3. Event 101
        // reports a text change.
        if (!handled && action == Canvas.FIRE) {
            this.notifyParent(3);
        }
        if (changed) {
            this.notifyParent(101);
            this.requestRepaint();
        }
        return handled;
    }

    public final boolean onKeyRepeated(int key, int action) {
        // Holding the clear key empties the field; every other repeated key is consumed without
        // effect.
        if (key == clearKey) {
            String before = this.text;
            this.clear();
            if (!before.equals(this.text)) {
                this.notifyParent(101);
                this.requestRepaint();
            }
            return true;
        }
        return true;
    }
}
