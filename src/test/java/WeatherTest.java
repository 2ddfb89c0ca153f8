import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 5 and 6: the forecast view and the forecast download through the content stand-in. */
public class WeatherTest {

    /** London in stubs/published/content/app/weather/forecast.fcs, from Thursday on. */
    static final int[] HIGHS = {48, 46, 45, 44, 47, 49, 46};
    static final int[] LOWS = {39, 37, 36, 35, 40, 42, 38};
    static final int[] CODES = {1100, 1000, 600, 300, 1100, 1200, 600};

    /** The file's first day, Thursday, counted from today: the row shown first. */
    static int firstRow() {
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.THURSDAY + 7) % 7;
    }

    static Vector rows(WeatherScreen screen) {
        Vector rows = new Vector();
        for (int i = 0; i < screen.children.size(); i++) {
            if (screen.children.elementAt(i) instanceof StatusLabel) {
                rows.addElement(screen.children.elementAt(i));
            }
        }
        return rows;
    }

    static void assertRow(int day, Object row) {
        assertEquals(HIGHS[day], ((Integer) Drive.get(row, "primaryValue")).intValue());
        assertEquals(LOWS[day], ((Integer) Drive.get(row, "secondaryValue")).intValue());
        AppSettings s = AppSettings.INSTANCE;
        assertEquals(s.getWeatherText(s.getWeatherIndex(CODES[day])), Drive.text((TextBuffer) Drive.get(row, "valueText")));
    }

    /** Downloads the forecast from the weather screen, accepting the terms. */
    static WeatherScreen download() {
        final WeatherScreen screen = (WeatherScreen) Drive.download(2);
        Drive.waitFor("the forecast", new Drive.Condition() {
            public boolean holds() {
                return screen.activeItem == null && rows(screen).size() > 0;
            }
        });
        return screen;
    }

    @Test
    public void theForecastDownloadsAfterTheTermsAndShowsItsDays() throws Exception {
        ContentStub stub = ContentStub.published();
        try {
            MidletRun.once(Download.class);
        } finally {
            stub.stop();
        }
    }

    public static final class Download implements Runnable {
        public void run() {
            Drive.startFirstRun();
            WeatherScreen screen = (WeatherScreen) Drive.go(2);
            assertEquals(1, ((Integer) Drive.get(screen, "viewState")).intValue());
            // The terms come first; Decline goes back and keeps asking.
            Drive.menu(0);
            Form terms = (Form) Drive.showing(Form.class);
            assertEquals(AppSettings.getString(58), terms.getTitle());
            assertEquals(AppSettings.readEula(), ((StringItem) terms.get(0)).getText());
            Drive.command(AppSettings.getString(60));
            Drive.showing(MenuCanvas.class);
            assertTrue(AppSettings.autoUpdate);
            download();
            assertFalse(AppSettings.autoUpdate);
            Vector rows = rows(screen);
            assertEquals(Math.min(4, 7 - firstRow()), rows.size());
            assertRow(firstRow(), rows.elementAt(0));
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), ((Integer) Drive.get(rows.elementAt(0),
                    "index")).intValue());
            assertTrue(Drive.hasCommand(AppSettings.getString(37)));
        }
    }

    @Test
    public void theStoredForecastComesBackAfterARestartAndPagesThroughDaysAndCities() throws Exception {
        ContentStub stub = ContentStub.published();
        MidletRun run = MidletRun.start();
        try {
            run.run(DownloadOnly.class);
        } finally {
            stub.stop();
        }
        run = run.restart();
        run.run(StoredView.class);
        run.quit();
    }

    public static final class DownloadOnly implements Runnable {
        public void run() {
            Drive.startFirstRun();
            download();
        }
    }

    public static final class StoredView implements Runnable {
        public void run() {
            final WeatherScreen screen = (WeatherScreen) Drive.startLaterRun();
            assertEquals(2, screen.slotIndex);
            Drive.waitFor("stored rows", new Drive.Condition() {
                public boolean holds() {
                    return rows(screen).size() > 0;
                }
            });
            assertRow(firstRow(), rows(screen).elementAt(0));
            assertEquals("London forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
            if (7 - firstRow() > 4) {
                // Down shows the next page of days, up the first again.
                Drive.key(Drive.DOWN);
                assertRow(firstRow() + 4, rows(screen).elementAt(0));
                Drive.key(Drive.UP);
                assertRow(firstRow(), rows(screen).elementAt(0));
                Drive.key(Drive.DOWN);
            }
            // Past the last page down goes to the next city, which has no forecast.
            Drive.key(Drive.DOWN);
            assertEquals("Los Angeles CA forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
            assertTrue(rows(screen).size() > 0);
            Drive.key('9');
            assertEquals("Warsaw forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
            assertEquals(0, rows(screen).size());
            assertEquals(1, ((Integer) Drive.get(screen, "viewState")).intValue());
            // The weather info form and its OK.
            Drive.menu(3);
            Form info = (Form) Drive.showing(Form.class);
            assertEquals(AppSettings.getString(55), info.getTitle());
            assertEquals(AppSettings.getString(56), ((StringItem) info.get(1)).getText());
            Drive.command(AppSettings.getString(36));
            Drive.showing(MenuCanvas.class);
        }
    }

    @Test
    public void aFailedDownloadShowsTheAlertAndACancelStopsTheTask() throws Exception {
        ContentStub stub = ContentStub.empty();
        MidletRun run = MidletRun.start();
        try {
            run.run(Failed.class);
        } finally {
            stub.stop();
        }
        stub = ContentStub.slow();
        try {
            run.run(Cancelled.class);
        } finally {
            stub.stop();
        }
        run.quit();
    }

    public static final class Failed implements Runnable {
        public void run() {
            Drive.startFirstRun();
            final WeatherScreen screen = (WeatherScreen) Drive.download(2);
            Alert alert = (Alert) Drive.showing(Alert.class);
            assertEquals("Download failed", alert.getTitle());
            assertTrue(alert.getString(), alert.getString().indexOf("Not Found") > 0);
            Drive.waitFor("the task's end", new Drive.Condition() {
                public boolean holds() {
                    return screen.activeItem == null;
                }
            });
            assertEquals(0, rows(screen).size());
        }
    }

    public static final class Cancelled implements Runnable {
        public void run() {
            final WeatherScreen screen = (WeatherScreen) Drive.currentScreen();
            Main.showScreen(Main.getEngine());
            Drive.showing(MenuCanvas.class);
            Drive.menu(0);
            Drive.showing(MenuCanvas.class);
            assertNotNull(screen.activeItem);
            // While the download goes on, the progress dialog offers only Cancel.
            assertFalse(Drive.hasCommand(AppSettings.getString(37)));
            Drive.command(AppSettings.getString(34));
            assertTrue(((Boolean) Drive.get(screen, "cancelled")).booleanValue());
            Drive.waitFor("the task's end", new Drive.Condition() {
                public boolean holds() {
                    return screen.activeItem == null;
                }
            });
            Main.showScreen(Main.getEngine());
            Drive.showing(MenuCanvas.class);
            assertTrue(Drive.hasCommand(AppSettings.getString(37)));
            assertNull(screen.active);
        }
    }
}
