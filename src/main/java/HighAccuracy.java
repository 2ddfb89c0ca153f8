/**
 * Fixed-point decimal number with nine decimals, kept in one long: value 1500000000 is 1.5. It
 * holds currency rates and amounts and the day/night map's solar math, with no floating point.
 * The result of each operation goes into a result argument, which may be this number or another
 * argument. The trailing scratch arguments are lent by callers so that no objects are made per
 * call; the long arithmetic here needs none of them. A result that does not fit saturates at
 * the largest value of its sign.
 */
public final class HighAccuracy {

    private static final long ONE = 1000000000L;
    private static final long MAX = Long.MAX_VALUE;
    private static final long PI_VALUE = 3141592654L;
    private static final long HALF_PI_VALUE = 1570796327L;
    /** 2 pi as ONE times 6.283185307, and the next nine decimals, for reducing large angles. */
    private static final long TWO_PI_VALUE = 6283185307L;
    private static final long TWO_PI_FRACTION = 179586477L;

    public static final HighAccuracy PI = new HighAccuracy(PI_VALUE);
    public static final HighAccuracy DEGREES_PER_RADIAN = new HighAccuracy(57295779513L);
    public static final HighAccuracy WRAP_ANGLE = new HighAccuracy(TWO_PI_VALUE);
    /** The largest amount the converter shows; at or above it a field shows this value. */
    public static final HighAccuracy LIMIT = new HighAccuracy(1000000000L * ONE);

    /** The number times ONE. */
    public long value;
    /** Decimals toString writes; -1 writes all that are not trailing zeros. */
    private int scale = -1;

    public HighAccuracy() {
    }

    private HighAccuracy(long value) {
        this.value = value;
    }

    public final void set(long n) {
        value = multiplyLong(n, ONE);
    }

    public final void set(HighAccuracy y) {
        copyFrom(y);
    }

    public final void copyFrom(HighAccuracy y) {
        value = y.value;
        scale = y.scale;
    }

    /** Sets m times ten to the power e. */
    public final void setScaled(long m, long e) {
        long v = m;
        for (long i = 9 + e; i > 0; i--) {
            v = multiplyLong(v, 10L);
        }
        for (long i = 9 + e; i < 0; i++) {
            v /= 10L;
        }
        value = v;
    }

    public final void setScale(int n) {
        scale = n;
    }

    /** The whole part, truncated toward zero. */
    public final long longValue() {
        return value / ONE;
    }

    /** The nearest whole number, halves away from zero. */
    public final long round(HighAccuracy t1, HighAccuracy t2) {
        long v = (value < 0) ? -value : value;
        v = (v > MAX - ONE / 2) ? v / ONE : (v + ONE / 2) / ONE;
        return (value < 0) ? -v : v;
    }

    public final void add(HighAccuracy y, HighAccuracy r) {
        r.value = addLong(value, y.value);
    }

    public final void subtract(HighAccuracy y, HighAccuracy r, HighAccuracy t) {
        r.value = addLong(value, -y.value);
    }

    public final void multiply(HighAccuracy y, HighAccuracy r, HighAccuracy t1, HighAccuracy t2) {
        r.value = multiplyValues(value, y.value);
    }

    public final void multiplyBy(long n, HighAccuracy r, HighAccuracy t1, HighAccuracy t2, HighAccuracy t3) {
        r.value = multiplyLong(value, n);
    }

    public final void divide(HighAccuracy y, HighAccuracy r) {
        r.value = divideValues(value, y.value);
    }

    public final void divideBy(long n, HighAccuracy r, HighAccuracy t) {
        r.value = (n == 0) ? saturate(value >= 0) : value / n;
    }

    public final void negate(HighAccuracy r) {
        r.value = -value;
    }

    public final boolean greaterThan(HighAccuracy y, HighAccuracy t1, HighAccuracy t2) {
        return value > y.value;
    }

    public final boolean exceeds(HighAccuracy y, HighAccuracy t1, HighAccuracy t2) {
        return value > y.value;
    }

    public final boolean atLeast(HighAccuracy y, HighAccuracy t1, HighAccuracy t2) {
        return value >= y.value;
    }

    public final boolean lessThan(long n, HighAccuracy t1, HighAccuracy t2, HighAccuracy t3) {
        return value < multiplyLong(n, ONE);
    }

    public static final void loadPi(HighAccuracy r) {
        r.value = PI_VALUE;
    }

    /** x in radians, any size. */
    public static final void sin(HighAccuracy x, HighAccuracy r, HighAccuracy t1, HighAccuracy t2) {
        r.value = sinValue(x.value);
    }

    public static final void cos(HighAccuracy x, HighAccuracy r, HighAccuracy t1, HighAccuracy t2) {
        r.value = sinValue(addLong(reduce(x.value), HALF_PI_VALUE));
    }

    public static final void tan(HighAccuracy x, HighAccuracy r, HighAccuracy t1, HighAccuracy t2,
            HighAccuracy t3, HighAccuracy t4) {
        long reduced = reduce(x.value);
        r.value = divideValues(sinValue(reduced), sinValue(reduced + HALF_PI_VALUE));
    }

    /** The angle in degrees, from -90 to 90. */
    public static final void atan(HighAccuracy x, HighAccuracy r, HighAccuracy t1, HighAccuracy t2,
            HighAccuracy t3, HighAccuracy t4, HighAccuracy t5, HighAccuracy t6) {
        long v = x.value;
        boolean negative = v < 0;
        if (negative) {
            v = -v;
        }
        boolean inverted = v > ONE;
        if (inverted) {
            v = divideValues(ONE, v);
        }
        // atan(v) = 2 atan(v / (1 + sqrt(1 + v * v))) brings v under 0.42 for the series.
        v = divideValues(v, ONE + sqrtValue(ONE + multiplyValues(v, v)));
        long square = multiplyValues(v, v);
        long power = v;
        long sum = v;
        for (long n = 3; ; n += 2) {
            power = multiplyValues(power, square);
            long term = power / n;
            if (term == 0) {
                break;
            }
            sum += ((n & 2) != 0) ? -term : term;
        }
        sum <<= 1;
        if (inverted) {
            sum = HALF_PI_VALUE - sum;
        }
        r.value = multiplyValues(negative ? -sum : sum, DEGREES_PER_RADIAN.value);
    }

    public static final void sqrt(HighAccuracy x, HighAccuracy r, HighAccuracy t1, HighAccuracy t2,
            HighAccuracy t3, HighAccuracy t4, HighAccuracy t5) {
        r.value = sqrtValue(x.value);
    }

    public static final HighAccuracy fromBytes(byte[] text) {
        return parse(text);
    }

    /**
     * Reads text such as "-123.4567": an optional minus, digits and one point. Reading stops at
     * any other byte; decimals past the ninth are dropped. Null or empty text gives 0.
     */
    public static final HighAccuracy parse(byte[] text) {
        HighAccuracy result = new HighAccuracy();
        if (text == null) {
            return result;
        }
        int i = 0;
        boolean negative = text.length > 0 && text[0] == '-';
        if (negative) {
            i++;
        }
        long whole = 0;
        long fraction = 0;
        long unit = ONE;
        boolean point = false;
        for (; i < text.length; i++) {
            int b = text[i];
            if (b == '.' && !point) {
                point = true;
            } else if (b >= '0' && b <= '9') {
                if (!point) {
                    whole = addLong(multiplyLong(whole, 10L), b - '0');
                } else if (unit > 1) {
                    unit /= 10;
                    fraction += (b - '0') * unit;
                }
            } else {
                break;
            }
        }
        long v = addLong(multiplyLong(whole, ONE), fraction);
        result.value = negative ? -v : v;
        return result;
    }

    public final String toString() {
        int decimals = (scale < 0 || scale > 9) ? 9 : scale;
        long unit = 1;
        for (int i = decimals; i < 9; i++) {
            unit *= 10;
        }
        long v = (value < 0) ? -value : value;
        v = (v > MAX - unit / 2) ? v / unit : (v + unit / 2) / unit;
        long divisor = ONE / unit;
        StringBuffer sb = new StringBuffer(24);
        if (value < 0 && v != 0) {
            sb.append('-');
        }
        sb.append(v / divisor);
        String digits = String.valueOf(divisor + v % divisor).substring(1);
        if (scale < 0) {
            int end = digits.length();
            while (end > 0 && digits.charAt(end - 1) == '0') {
                end--;
            }
            digits = digits.substring(0, end);
        }
        if (digits.length() > 0) {
            sb.append('.').append(digits);
        }
        return sb.toString();
    }

    private static long saturate(boolean positive) {
        return positive ? MAX : -MAX;
    }

    private static long addLong(long a, long b) {
        long sum = a + b;
        // Overflow happened when both operands share a sign that the sum lost.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            return saturate(a >= 0);
        }
        return sum;
    }

    private static long multiplyLong(long a, long b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        boolean positive = (a < 0) == (b < 0);
        long x = (a < 0) ? -a : a;
        long y = (b < 0) ? -b : b;
        if (x > MAX / y) {
            return saturate(positive);
        }
        return positive ? x * y : -(x * y);
    }

    /** a times b, both and the result scaled by ONE. */
    private static long multiplyValues(long a, long b) {
        boolean positive = (a < 0) == (b < 0);
        long x = (a < 0) ? -a : a;
        long y = (b < 0) ? -b : b;
        long xHigh = x / ONE;
        long xLow = x % ONE;
        long yHigh = y / ONE;
        long yLow = y % ONE;
        long r = multiplyLong(multiplyLong(xHigh, yHigh), ONE);
        r = addLong(r, multiplyLong(xHigh, yLow));
        r = addLong(r, multiplyLong(xLow, yHigh));
        r = addLong(r, xLow * yLow / ONE);
        return positive ? r : -r;
    }

    /** a divided by b, both and the result scaled by ONE, truncated toward zero. */
    private static long divideValues(long a, long b) {
        boolean positive = (a < 0) == (b < 0);
        if (b == 0) {
            return saturate(a >= 0);
        }
        long x = (a < 0) ? -a : a;
        long y = (b < 0) ? -b : b;
        long r = multiplyLong(x / y, ONE);
        long rest = x % y;
        if (rest <= MAX / ONE) {
            r = addLong(r, rest * ONE / y);
        } else {
            // One decimal at a time, keeping rest * 10 inside a long.
            while (y > MAX / 10) {
                y /= 10;
                rest /= 10;
            }
            long fraction = 0;
            for (int i = 0; i < 9; i++) {
                rest *= 10;
                fraction = fraction * 10 + rest / y;
                rest %= y;
            }
            r = addLong(r, fraction);
        }
        return positive ? r : -r;
    }

    /** Newton's method from above, which stops when the estimate no longer falls. */
    private static long sqrtValue(long x) {
        if (x <= 0) {
            return 0;
        }
        long y = (x > ONE) ? x : ONE;
        while (true) {
            long next = (y + divideValues(x, y)) / 2;
            if (next >= y) {
                return y;
            }
            y = next;
        }
    }

    /** The angle brought into 0 up to 2 pi. */
    private static long reduce(long v) {
        long turns = v / TWO_PI_VALUE;
        v = v - turns * TWO_PI_VALUE - turns * TWO_PI_FRACTION / ONE;
        while (v < 0) {
            v += TWO_PI_VALUE;
        }
        while (v >= TWO_PI_VALUE) {
            v -= TWO_PI_VALUE;
        }
        return v;
    }

    private static long sinValue(long v) {
        v = reduce(v);
        boolean negative = v >= PI_VALUE;
        if (negative) {
            v -= PI_VALUE;
        }
        if (v > HALF_PI_VALUE) {
            v = PI_VALUE - v;
        }
        // Below a quarter turn the sine series is used, above it the cosine series of the rest.
        boolean cosine = v > HALF_PI_VALUE / 2;
        if (cosine) {
            v = HALF_PI_VALUE - v;
        }
        long square = multiplyValues(v, v);
        long term = cosine ? ONE : v;
        long sum = term;
        for (long n = cosine ? 0 : 1; term != 0; n += 2) {
            term = -multiplyValues(term, square) / ((n + 1) * (n + 2));
            sum += term;
        }
        return negative ? -sum : sum;
    }
}
