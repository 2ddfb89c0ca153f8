/*
 * Drives the app through its settings menu and checks that each chosen option changes what the
 * clocks, the forecast and the converter show. One run of Formats starts the app for the first
 * time, then uses set to choose, in turn, 12 hour time, a month-first date, Celsius and a comma
 * decimal point, and checks the affected screen after each. The options add up, so each later
 * check runs with the earlier choices still in force.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The settings menu and how its choices show on the clocks, forecast and converter. */
public class SettingsTest {

    /** From the screen's menu item, sets option of the settings entry, then leaves the menu. */
    static void set(int menuItem, int entry, int option) {
        // The list titles checked between choices follow the entry: entry 2 leads to the option
        // list titled by string 108 (106 + 2), and choosing an option comes back to the list
        // titled by string 17.
        Drive.menu(menuItem);
        Drive.list(AppSettings.getString(17));
        Drive.choose(entry);
        Drive.list(AppSettings.getString(106 + entry));
        Drive.choose(option);
        Drive.list(AppSettings.getString(17));
        Drive.command(AppSettings.getString(36));
        Drive.showing(MenuCanvas.class);
    }

    @Test
    public void theChosenFormatsShowOnTheClocksForecastAndConverter() throws Exception {
        ContentStub stub = ContentStub.published();
        // The stub is stopped in finally, so a failed assertion inside the run does not skip its
        // stop.
        try {
            MidletRun.once(Formats.class);
        } finally {
            stub.stop();
        }
    }

    public static final class Formats implements Runnable {
        public void run() {
            CitySelectScreen clocks = Drive.startFirstRun();
            final MainScreen home = ((MapView[]) Drive.get(clocks, "clocks"))[0].digitalClock;
            // 12 hour time: the hour runs 1 to 12 and the am/pm marker (strings 1 and 2) shows.
            set(1, 0, 0);
            assertTrue(AppSettings.INSTANCE.isTwelveHour());
            // The seconds value is taken after set returns, and the wait ends when it changes, so
            // the texts below come from an update made with 12 hour time on.
            final int second = home.showMinuteSecond;
            Drive.waitFor("a tick", new Drive.Condition() {
                public boolean holds() {
                    return home.showMinuteSecond != second;
                }
            });
            // For example, hourValue 0 or 12 shows as 12 and 13 shows as 1; hours below 12 are am.
            int hour = home.hourValue % 12 == 0 ? 12 : home.hourValue % 12;
            assertTrue(Drive.text(home.timeText), Drive.text(home.timeText).startsWith(hour + ":"));
            assertEquals(home.hourValue < 12 ? "am" : "pm", Drive.text(home.ampmText));
            // Month first, with dashes.
            set(1, 1, 4);
            // Leaving screen 0, coming back, and taking the clock from the returned screen rather
            // than from home reads the date as screen 0 shows it after the change; on 5 March it
            // must start with 03-05 and a space.
            Drive.key(Drive.RIGHT);
            Drive.screen(1);
            Drive.key(Drive.LEFT);
            clocks = (CitySelectScreen) Drive.screen(0);
            Calendar now = Calendar.getInstance();
            String date = Drive.text(((MapView[]) Drive.get(clocks, "clocks"))[0].digitalClock.dateText);
            assertTrue(date, date.startsWith(pad(now.get(Calendar.MONTH) + 1) + "-" + pad(now.get(Calendar.DATE)) + " "));
            // Celsius on the forecast.
            WeatherScreen weather = WeatherTest.download();
            set(2, 2, 1);
            assertTrue(AppSettings.INSTANCE.celsius);
            Object row = WeatherTest.rows(weather).elementAt(0);
            ((StatusLabel) row).paint(Image.createImage(176, 30).getGraphics());
            int day = WeatherTest.firstRow();
            String label = Drive.text((TextBuffer) Drive.get(row, "labelText"));
            assertTrue(label, label.endsWith(" " + celsius(WeatherTest.HIGHS[day]) + "\u00b0 : "
                    + celsius(WeatherTest.LOWS[day]) + "\u00b0"));
            // A comma for the decimal point in the converter.
            ConverterScreen converter = (ConverterScreen) Drive.go(3);
            set(4, 3, 1);
            Drive.key(Drive.LEFT);
            Drive.screen(2);
            Drive.key(Drive.RIGHT);
            converter = (ConverterScreen) Drive.screen(3);
            assertEquals("= 0,858 EUR", ConverterTest.line(converter, "summaryLine2"));
            assertEquals(',', NumericField.decimalSeparator);
        }
    }

    static String pad(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** Fahrenheit to whole Celsius degrees, rounded half away from zero. */
    static int celsius(int fahrenheit) {
        // Java division truncates toward zero, so 5 is added or subtracted before the last
        // division: 48 F gives 800 / 9 = 88 tenths and so 9, while 20 F gives -66 tenths and so
        // -7.
        int tenths = (fahrenheit - 32) * 50 / 9;
        return tenths < 0 ? (tenths - 5) / 10 : (tenths + 5) / 10;
    }
}
