// Fixed capacity string builder
public final class TextBuffer {

    /**
     * Capacity is fixed when the buffer is built; text beyond it is dropped without error.
     */
    public final char[] chars;
    public int length;

    public TextBuffer(int capacity) {
        // The capacity is at least 1, so chars[0] always exists.
        this.chars = new char[capacity > 0 ? capacity : 1];
        clear();
    }

    public final void clear() {
        setLength(0);
    }

    /**
     * A terminating '\0' is written only when at least two slots lie past the text; for example,
     * with capacity 40, a length of 39 or 40 leaves no terminator.
     */
    private  void setLength(int newLength) {
        this.length = newLength;
        if (newLength < chars.length - 1)
            chars[newLength] = '\0';
    }

    public final void appendChar(int ch) {
        int offset = this.length;
        if (offset < this.chars.length) {
            chars[offset] = (char)ch;
            setLength(offset + 1);
        }
    }

    public final void setText(String text) {
        this.clear();
        appendText(text);
    }

    /**
     * Copies only what fits; for example, with capacity 40 and length 35, a 10-character text adds
     * 5 characters. Null text is ignored.
     */
    public final void appendText(String text) {
        int offset = this.length;
        if (text == null || offset >= this.chars.length)
            return;

        int total = text.length();
        if (total > this.chars.length - offset)
            total = this.chars.length - offset;

        text.getChars(0, total, this.chars, offset);

        setLength(offset + total);
    }

    public final void appendChars(char[] buffer, int length) {
        int offset = this.length;
        if (buffer == null || offset >= this.chars.length)
            return;

        // A negative or too-large length means the whole source array is copied.
        if (length > buffer.length || length < 0)
            length = buffer.length;

        if (length > this.chars.length - offset)
            length = this.chars.length - offset;

        System.arraycopy(buffer, 0, this.chars, offset, length);
        setLength(offset + length);
    }

    /**
     * Writes only the last two decimal digits of the absolute value. The tens digit appears when
     * it is non-zero or padTens is set, so 7 with padTens gives "07" and 123 gives "23". The units
     * digit needs two free slots.
     */
    public final void appendNumber(int number, boolean padTens) {
        int offset = this.length;

        if (number < 0)
            number = -number;

        int units = number % 10;
        int tens = (number / 10) % 10;

        if (offset < this.chars.length) {
            if (tens > 0)
                this.chars[offset++] = (char)(tens + 48);
            else if (padTens)
                this.chars[offset++] = (char)48;

            if (offset < this.chars.length - 1) {
                this.chars[offset++] = (char)(units + 48);
            }
            setLength(offset);
        }
    }



    /**
     * Writes at least width digits, padded with zeros, and a '-' goes before the padding: 42 with
     * width 4 gives "0042", and -5 with width 3 gives "-005". Zero gives width zeros, but at least
     * one.
     */
    public final void appendPadded(int number, int width) {
        int offset = this.length;
        int n = number;
        if (width > this.chars.length)
            width = this.chars.length;

        if (n == 0) {
            this.appendChar(48);

            while (--width > 0) {
                this.appendChar(48);
            }
            return;
        }

        if (n < 0) {
            n = -n;
            if (offset < this.chars.length) {
                this.chars[offset++] = '-';
            }
        }

        // count digits, at least width of them
        int digits = 0;
        int rest = n;
        while (rest > 0 || width > digits) {
            digits++;
            rest /= 10;
        }

        // write digits from the last one backwards
        rest = n;
        // Digits past the capacity are skipped, so the high-order digits are kept and the
        // low-order ones are lost.
        for (int pos = offset + digits - 1; pos >= offset; pos--) {
            if (pos < this.chars.length) {
                this.chars[pos] = (char)(rest % 10 + 48);
            }

            rest /= 10;
        }

        int end;
        if ((end = offset + digits) > this.chars.length) {
            end = this.chars.length;
        }

        setLength(end);
    }
}
