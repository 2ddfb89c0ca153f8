import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The world clocks, the cities behind them, and changing a city. */
public class ClocksTest {

    @Test
    public void clocksShowTheCitiesShiftedFromTheHomeCityAndTick() throws Exception {
        MidletRun.once(Clocks.class);
    }

    /** The cell's clock, in minutes of the day. */
    static int shown(MapView cell) {
        return cell.digitalClock.hourValue * 60 + cell.digitalClock.minuteValue;
    }

    /** The device time shifted by the difference of two real zones now, in minutes of the day. */
    static int expected(String zone, String home) {
        long now = System.currentTimeMillis();
        Calendar device = Calendar.getInstance();
        int shift = (TimeZone.getTimeZone(zone).getOffset(now) - TimeZone.getTimeZone(home).getOffset(now)) / 60000;
        return (device.get(Calendar.HOUR_OF_DAY) * 60 + device.get(Calendar.MINUTE) + shift + 1440) % 1440;
    }

    static void assertClock(int expected, MapView cell) {
        int difference = (shown(cell) - expected + 1440) % 1440;
        assertTrue(Drive.text(cell.nameLabel) + " shows " + shown(cell) + ", not " + expected,
                difference <= 1 || difference == 1439);
    }

    public static final class Clocks implements Runnable {
        public void run() {
            CitySelectScreen screen = Drive.startFirstRun();
            MapView[] cells = (MapView[]) Drive.get(screen, "clocks");
            assertEquals(3, cells.length);
            assertEquals("London", Drive.text(cells[0].nameLabel));
            assertEquals("New York NY", Drive.text(cells[1].nameLabel));
            assertEquals("Los Angeles CA", Drive.text(cells[2].nameLabel));
            // The home cell shows the device's time; the others are shifted by their zones.
            assertClock(expected("Europe/London", "Europe/London"), cells[0]);
            assertClock(expected("America/New_York", "Europe/London"), cells[1]);
            assertClock(expected("America/Los_Angeles", "Europe/London"), cells[2]);
            // The analog clock shows the same time as the digital one.
            assertEquals(cells[1].digitalClock.hourValue, cells[1].analogClock.hourValue);
            assertEquals(cells[1].digitalClock.minuteValue, cells[1].analogClock.minuteValue);
            // The date and weekday under the home clock.
            Calendar now = Calendar.getInstance();
            TextBuffer date = new TextBuffer(20);
            AppSettings.INSTANCE.writeDate(date, now.get(Calendar.DATE), now.get(Calendar.MONTH), -1, false);
            date.appendChar(' ');
            AppSettings.INSTANCE.writeDayName(date, now.get(Calendar.DAY_OF_WEEK), false);
            assertEquals(Drive.text(date), Drive.text(cells[0].digitalClock.dateText));
            // The home clock shows seconds and the ticker moves them.
            final MainScreen home = cells[0].digitalClock;
            final int second = home.showMinuteSecond;
            Drive.waitFor("a tick", new Drive.Condition() {
                public boolean holds() {
                    return home.showMinuteSecond != second;
                }
            });
            assertTrue(Drive.text(home.timeText).endsWith(String.valueOf(home.showMinuteSecond % 10)));
        }
    }

    @Test
    public void theCityListIsSortedWholeAndItsZonesFollowDaylightSaving() throws Exception {
        MidletRun.once(CityList.class);
    }

    static ZoneInfo city(String name) {
        SortedVector cities = AppSettings.INSTANCE.getCities();
        int i = cities.findFirst(name.getBytes(), ZoneInfo.EMPTY);
        assertTrue(name, i >= 0);
        ZoneInfo zone = (ZoneInfo) cities.elementAt(i);
        assertEquals(name, zone.toString());
        return zone;
    }

    /** The zone's offset from the home zone (London) at noon of the date, in hours. */
    static int hours(ZoneInfo zone, int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(year, month, day);
        int[] length = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        return zone.fillZone(null).getOffsetAt(1, year, month, day, c.get(Calendar.DAY_OF_WEEK), 43200000,
                length[month]) / 3600000;
    }

    public static final class CityList implements Runnable {
        public void run() {
            Drive.startFirstRun();
            SortedVector cities = AppSettings.INSTANCE.getCities();
            assertEquals(257, cities.size());
            for (int i = 1; i < cities.size(); i++) {
                assertTrue(cities.elementAt(i).toString(), AppSettings.compareIgnoreCase(
                        ((ZoneInfo) cities.elementAt(i - 1)).name, ((ZoneInfo) cities.elementAt(i)).name, false) < 0);
            }
            assertEquals(0, hours(city("London"), 2026, Calendar.JANUARY, 15));
            assertEquals(1, hours(city("London"), 2026, Calendar.JULY, 15));
            assertEquals(11, hours(city("Sydney"), 2026, Calendar.JANUARY, 15));
            assertEquals(10, hours(city("Sydney"), 2026, Calendar.JULY, 15));
            // New York changes on the second Sunday of March (the 8th in 2026) and the first
            // Sunday of November (the 1st).
            assertEquals(-5, hours(city("New York NY"), 2026, Calendar.MARCH, 7));
            assertEquals(-4, hours(city("New York NY"), 2026, Calendar.MARCH, 9));
            assertEquals(-4, hours(city("New York NY"), 2026, Calendar.OCTOBER, 31));
            assertEquals(-5, hours(city("New York NY"), 2026, Calendar.NOVEMBER, 2));
            assertEquals(9, hours(city("Tokyo"), 2026, Calendar.JULY, 15));
            assertNotEquals(city("Paris").weatherKey, city("Tokyo").weatherKey);
            // A rule 'first Sunday on or after March 8' to 'last Sunday on or before November 7'
            // means the same in a copy.
            CustomTimeZone rule = new CustomTimeZone(0, "R", 2, 8, -1, 0, 10, -7, -1, 0, 3600000);
            CustomTimeZone copy = new CustomTimeZone();
            copy.copyFrom(rule);
            assertEquals(3600000, copy.getOffsetAt(1, 2026, Calendar.MARCH, 9, Calendar.MONDAY, 43200000, 31)
                    - copy.getOffsetAt(1, 2026, Calendar.MARCH, 7, Calendar.SATURDAY, 43200000, 31));
            assertEquals(0, copy.getOffsetAt(1, 2026, Calendar.NOVEMBER, 2, Calendar.MONDAY, 43200000, 30)
                    - copy.getOffsetAt(1, 2026, Calendar.MARCH, 7, Calendar.SATURDAY, 43200000, 31));
            // Latitude and longitude in arc minutes, as the map plots them.
            assertEquals(51 * 60 + 30, city("London").latitude);
            assertEquals(-(151 * 60 + 13), -city("Sydney").longitude);
        }
    }

    @Test
    public void changingACityFromThePopupShowsItAndANewHomeCityShiftsTheOthers() throws Exception {
        MidletRun.once(ChangeCity.class);
    }

    public static final class ChangeCity implements Runnable {
        public void run() {
            CitySelectScreen screen = Drive.startFirstRun();
            MapView[] cells = (MapView[]) Drive.get(screen, "clocks");
            Drive.menu(0);
            Drive.list("Select city");
            Drive.choose(1);
            Drive.showing(MenuCanvas.class);
            ListPanel popup = (ListPanel) screen.active;
            // Key 8 jumps to the first city under T, down steps to the next, fire picks it.
            Drive.key('8');
            assertEquals("Taipei", AppSettings.INSTANCE.getCities().elementAt(popup.selectedIndex).toString());
            Drive.key(Drive.DOWN);
            Drive.key(Drive.FIRE);
            assertEquals(null, screen.active);
            assertEquals("Tallinn", Drive.text(cells[1].nameLabel));
            assertEquals("Tallinn", AppSettings.INSTANCE.getCities().elementAt(AppSettings.INSTANCE.getCityId(1))
                    .toString());
            assertClock(expected("Europe/Tallinn", "Europe/London"), cells[1]);
            // A new home city: the home cell keeps the device's time and the others move.
            Drive.menu(0);
            Drive.list("Select city");
            Drive.choose(0);
            Drive.showing(MenuCanvas.class);
            Drive.key('6');
            Drive.command(AppSettings.getString(33));
            assertEquals("Madrid", Drive.text(cells[0].nameLabel));
            assertClock(expected("Europe/Madrid", "Europe/Madrid"), cells[0]);
            assertClock(expected("America/Los_Angeles", "Europe/Madrid"), cells[2]);
        }
    }
}
