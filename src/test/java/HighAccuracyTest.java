/*
 * Checks HighAccuracy's fixed-point arithmetic directly, without starting the MIDlet: reading
 * numbers from bytes, writing them as text, scaling and rounding, trigonometry, division and
 * saturation at LIMIT. Helpers build values from text or from scaled longs and read results back
 * as rounded millionths. Several methods take extra trailing arguments, which these tests pass as
 * null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fixed-point rules the map's solar math and the converter rest on. */
public class HighAccuracyTest {

    static HighAccuracy number(String text) {
        return HighAccuracy.parse(text.getBytes());
    }

    static HighAccuracy radians(long microRadians) {
        HighAccuracy x = new HighAccuracy();
        // setScaled(m, -6) gives m × 10^-6, so 1570796 becomes 1.570796, near π/2.
        x.setScaled(microRadians, -6);
        return x;
    }

    /** The value in millionths, rounded. */
    static long micros(HighAccuracy x) {
        HighAccuracy r = new HighAccuracy();
        // Multiplies by one million, then rounds to a long: 0.5 gives 500000.
        x.multiplyBy(1000000, r, null, null, null);
        return r.round(null, null);
    }

    @Test
    public void trigonometryAtKnownAnglesAndLargeArguments() {
        HighAccuracy r = new HighAccuracy();
        HighAccuracy.sin(radians(0), r, null, null);
        assertEquals(0, micros(r));
        // 1.570796 is π/2, -0.523599 is -π/6 and 0.785398 is π/4, each to six places.
        HighAccuracy.sin(radians(1570796), r, null, null);
        assertEquals(1000000, micros(r));
        HighAccuracy.cos(radians(3141593), r, null, null);
        assertEquals(-1000000, micros(r));
        HighAccuracy.sin(radians(-523599), r, null, null);
        assertEquals(-500000, micros(r));
        HighAccuracy.tan(radians(785398), r, null, null, null, null);
        assertEquals(1000000, micros(r));
        // Hundreds to thousands of radians, as the solar math passes: sin(1842.3) = 0.970357.
        HighAccuracy.sin(radians(1842300000L), r, null, null);
        assertEquals(970357, micros(r));
        // -6283.185307 is -1000 × 2π, so the cosine is 1.
        HighAccuracy.cos(radians(-6283185307L), r, null, null);
        assertEquals(1000000, micros(r));
        // atan answers in degrees.
        HighAccuracy.atan(number("1"), r, null, null, null, null, null, null);
        assertEquals(45000000, micros(r));
        HighAccuracy.atan(number("-1000"), r, null, null, null, null, null, null);
        assertEquals(-89942704, micros(r));
        HighAccuracy.sqrt(number("2"), r, null, null, null, null, null);
        assertEquals(1414214, micros(r));
    }

    @Test
    public void textReadsBackAndSetScaleRounds() {
        assertEquals("123.4567", number("123.4567").toString());
        assertEquals("-0.000001", number("-0.000001").toString());
        assertEquals("20", number("20.000").toString());
        HighAccuracy third = new HighAccuracy();
        number("1").divide(number("3"), third);
        // Writing a value as text and reading that text back gives the same value.
        assertEquals(third.value, HighAccuracy.fromBytes(third.toString().getBytes()).value);
        third.setScale(3);
        assertEquals("0.333", third.toString());
        // 2.0005 at three places rounds up to 2.001; at zero places it gives 2.
        HighAccuracy twoThirds = number("2.0005");
        twoThirds.setScale(3);
        assertEquals("2.001", twoThirds.toString());
        twoThirds.setScale(0);
        assertEquals("2", twoThirds.toString());
        // Reading stops at the first byte that is no part of a number, as a line's end.
        assertEquals("0.9", number("0.9\r").toString());
        assertEquals("0", HighAccuracy.parse(null).toString());
        // round takes -2.5 away from zero to -3, while longValue drops the fraction to -2.
        assertEquals(-3, number("-2.5").round(null, null));
        assertEquals(-2, number("-2.5").longValue());
    }

    @Test
    public void divisionAndMultiplicationConvertAndSaturateAtLimit() {
        // 10 at a selected rate of 2 is 20 at a rate of 4.
        HighAccuracy amount = number("10");
        // The same object serves as operand and result: 10 × 4 = 40, then 40 / 2 = 20.
        amount.multiply(number("4"), amount, null, null);
        amount.divide(number("2"), amount);
        assertEquals("20", amount.toString());
        HighAccuracy r = new HighAccuracy();
        number("361.7715").divide(number("0.858"), r);
        assertEquals("421.645104895", r.toString());
        number("7").divideBy(2, r, null);
        assertEquals("3.5", r.toString());
        // Products past the long range saturate, so they still reach LIMIT.
        HighAccuracy big = number("999999999");
        big.multiply(number("26000"), big, null, null);
        assertTrue(big.atLeast(HighAccuracy.LIMIT, null, null));
        // LIMIT is 1000000000: one thousandth below it is not at least LIMIT, and LIMIT itself is.
        assertFalse(number("999999999.999").atLeast(HighAccuracy.LIMIT, null, null));
        assertTrue(number("1000000000").atLeast(HighAccuracy.LIMIT, null, null));
        // Dividing by a fresh HighAccuracy gives a result past LIMIT.
        number("1").divide(new HighAccuracy(), r);
        assertTrue(r.exceeds(HighAccuracy.LIMIT, null, null));
        assertTrue(number("-0.5").lessThan(0, null, null, null));
    }
}
