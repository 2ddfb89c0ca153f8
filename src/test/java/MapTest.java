import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The day/night map, its solar math, the marked city and its clock. */
public class MapTest {

    @Test
    public void theMapLightsTheHalfOfTheWorldUnderTheSunAndMarksTheCity() throws Exception {
        MidletRun.once(Map.class);
    }

    static boolean lit(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return ((rgb[0] >> 8) & 0xFF) > 0x80;
    }

    public static final class Map implements Runnable {
        public void run() {
            Drive.startFirstRun();
            final WeatherScreen2 screen = (WeatherScreen2) Drive.go(1);
            final DayNightMap map = (DayNightMap) Drive.get(screen, "map");
            // The sun stands over the longitude where it is noon, give or take the equation of
            // time (at most about 4 degrees); the opposite longitude has midnight.
            long now = System.currentTimeMillis();
            final int sunLongitude = (int) (180 - (now % 86400000L) * 360 / 86400000L);
            Drive.waitFor("the day/night boundary", new Drive.Condition() {
                public boolean holds() {
                    return map.worker == null && lit(map.buffer, map.xFromLongitude(sunLongitude * 60), map.height / 2)
                            && !lit(map.buffer, map.xFromLongitude((sunLongitude + 180) * 60) % map.width, map.height / 2);
                }
            });
            // The cross marks the selected city, London.
            MapView clock = (MapView) Drive.get(screen, "clock");
            assertEquals("London", Drive.text(clock.nameLabel));
            Image shown = Image.createImage(176, 176);
            screen.paint(shown.getGraphics());
            int[] rgb = new int[1];
            shown.getRGB(rgb, 0, 1, map.offsetX + map.xFromLongitude(-7) + 3, map.offsetY + map.yFromLatitude(3090), 1, 1);
            assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
            ClocksTest.assertClock(ClocksTest.expected("Europe/London", "Europe/London"), clock);
            // Down steps to the next city, a letter key jumps, the menu's popup chooses.
            Drive.key(Drive.DOWN);
            assertEquals("Los Angeles CA", Drive.text(clock.nameLabel));
            ClocksTest.assertClock(ClocksTest.expected("America/Los_Angeles", "Europe/London"), clock);
            Drive.key('7');
            assertEquals("Panama City", Drive.text(clock.nameLabel));
            Drive.menu(0);
            Drive.showing(MenuCanvas.class);
            assertTrue(screen.active instanceof ListPanel);
            Drive.key('7');
            Drive.key('7');
            Drive.key(Drive.FIRE);
            assertEquals("Quito", Drive.text(clock.nameLabel));
        }
    }

    @Test
    public void theSolarMathFindsTheSeasonsAndTheDaylightLimit() throws Exception {
        MidletRun.once(SolarMath.class);
    }

    static long declination(DayNightMap map, int day, int month, int year, int hour) {
        HighAccuracy hours = new HighAccuracy();
        hours.set(hour);
        HighAccuracy result = new HighAccuracy();
        map.computeSunRise(day, month, year, hours, result, new HighAccuracy(), new HighAccuracy(),
                new HighAccuracy(), new HighAccuracy(), new HighAccuracy(), new HighAccuracy());
        result.multiplyBy(10, result, null, null, null);
        return result.round(null, null);
    }

    static long sunAngle(DayNightMap map, int hourAngle, long declinationTenths) {
        HighAccuracy d = new HighAccuracy();
        d.setScaled(declinationTenths, -1);
        return map.computeSunAngle(hourAngle, d, new HighAccuracy(), new HighAccuracy(), new HighAccuracy(),
                new HighAccuracy(), new HighAccuracy(), new HighAccuracy(), new HighAccuracy(), new HighAccuracy());
    }

    public static final class SolarMath implements Runnable {
        public void run() {
            Drive.startFirstRun();
            DayNightMap map = new DayNightMap();
            // A request made while a pass draws is left for that pass to see, not taken.
            map.worker = Thread.currentThread();
            map.requestUpdate();
            assertFalse(map.requestRefresh(null, System.currentTimeMillis(), 9));
            assertTrue(map.isBusy());
            map.worker = null;
            // The sun's declination in tenths of a degree.
            assertEquals(-234, declination(map, 21, 12, 2026, 12), 2);
            assertEquals(234, declination(map, 21, 6, 2026, 12), 2);
            assertEquals(0, declination(map, 20, 3, 2026, 15), 2);
            // The day/night line: at noon in December it reaches 67 degrees north, so the north
            // polar region is dark and the south lit; six hours off noon it crosses the equator.
            assertEquals(67, sunAngle(map, 0, -234));
            assertEquals(-67, sunAngle(map, 180, -234));
            assertEquals(0, sunAngle(map, 90, -234));
            assertEquals(-67, sunAngle(map, 0, 234));
            // Noon at Greenwich comes near 12:00 UTC.
            HighAccuracy hours = new HighAccuracy();
            hours.set(12);
            HighAccuracy hourAngle = new HighAccuracy();
            map.computeSunSet(17, 12, 2026, hours, hourAngle, new HighAccuracy(), new HighAccuracy(),
                    new HighAccuracy(), new HighAccuracy(), new HighAccuracy(), new HighAccuracy());
            long degrees = (hourAngle.round(null, null) + 180) % 360 - 180;
            assertTrue(String.valueOf(degrees), Math.abs(degrees) <= 4);
        }
    }
}
