/*
 * Checks the forecast screen against the known content of the published forecast file. It covers
 * the download behind the terms prompt, the rows shown for each day, the stored forecast after a
 * restart, paging through days and cities, table storage and line reading, and a failed or
 * cancelled download. HIGHS, LOWS and CODES hold that file's days in order and firstRow maps today
 * onto them, so row checks go through assertRow with an index counted from the file's Thursday.
 * SettingsTest reuses download, rows, firstRow, HIGHS and LOWS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The forecast view and the forecast download through the content stand-in. */
public class WeatherTest {

    /** London in stubs/published/content/app/weather/forecast.fcs, ten days from Thursday on. */
    static final int[] HIGHS = {48, 46, 45, 44, 47, 49, 46, 50, 47, 45};
    static final int[] LOWS = {39, 37, 36, 35, 40, 42, 38, 41, 39, 36};
    /**
     * Weather codes for each day, turned into text through getWeatherIndex in assertRow; 6200 is
     * also the code used in the check on shared text entry 28.
     */
    static final int[] CODES = {1100, 1000, 600, 300, 1100, 1200, 600, 6200, 1000, 300};

    /** The file's first day, Thursday, counted from today: the row shown first. */
    static int firstRow() {
        // Days since the last Thursday, which is today's index in the file: Thursday (5) gives 0,
        // Saturday (7) gives 2, and Wednesday (4) gives (4 - 5 + 7) % 7 = 6; the + 7 keeps the
        // remainder from going negative.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.THURSDAY + 7) % 7;
    }

    static Vector rows(WeatherScreen screen) {
        // Keeps only the StatusLabel children, in their order on screen, so index 0 is the top
        // forecast row.
        Vector rows = new Vector();
        for (int i = 0; i < screen.children.size(); i++) {
            if (screen.children.elementAt(i) instanceof StatusLabel) {
                rows.addElement(screen.children.elementAt(i));
            }
        }
        return rows;
    }

    static void assertRow(int day, Object row) {
        // Checks one row's high, low and weather text against the file's day.
        assertEquals(HIGHS[day], ((Integer) Drive.get(row, "primaryValue")).intValue());
        assertEquals(LOWS[day], ((Integer) Drive.get(row, "secondaryValue")).intValue());
        AppSettings s = AppSettings.INSTANCE;
        assertEquals(s.getWeatherText(s.getWeatherIndex(CODES[day])), Drive.text((TextBuffer) Drive.get(row, "valueText")));
    }

    /** Downloads the forecast from the weather screen, accepting the terms. */
    static WeatherScreen download() {
        final WeatherScreen screen = (WeatherScreen) Drive.download(2);
        // Waits for both the task's end and at least one row, since a failed download also ends
        // the task but leaves no rows.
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
            // viewState 1 goes with no forecast rows, as for Warsaw in StoredView.
            assertEquals(1, ((Integer) Drive.get(screen, "viewState")).intValue());
            // The terms come first; Decline goes back and keeps asking.
            Drive.menu(0);
            Form terms = (Form) Drive.showing(Form.class);
            assertEquals(AppSettings.getString(58), terms.getTitle());
            assertEquals(AppSettings.readEula(), ((StringItem) terms.get(0)).getText());
            // Declining returns to the menu without a download, so autoUpdate stays true;
            // accepting inside download clears it.
            Drive.command(AppSettings.getString(60));
            Drive.showing(MenuCanvas.class);
            assertTrue(AppSettings.autoUpdate);
            download();
            assertFalse(AppSettings.autoUpdate);
            Vector rows = rows(screen);
            // At most four rows, fewer near the file's end: with firstRow 8, only days 8 and 9
            // remain, giving 2.
            assertEquals(Math.min(4, HIGHS.length - firstRow()), rows.size());
            assertRow(firstRow(), rows.elementAt(0));
            // The top row's index is today's day of the week as Calendar numbers it.
            assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), ((Integer) Drive.get(rows.elementAt(0),
                    "index")).intValue());
            assertTrue(Drive.hasCommand(AppSettings.getString(37)));
            // Text entry 28, which several weather codes share, is a text of its own.
            AppSettings s = AppSettings.INSTANCE;
            assertEquals(AppSettings.getString(96), s.getWeatherText(s.getWeatherIndex(6200)));
            // A field that is no number fails its own entry only.
            ScheduleTable line = new ScheduleTable("LON|Th|48|39|N/A|80|46|37|1000|40".getBytes());
            assertFalse(ScheduleTable.isEvenFlag(line.packed[0]));
            assertEquals(46, ScheduleTable.unpackFirst(line.packed[1]));
            assertEquals(37, ScheduleTable.unpackSecond(line.packed[1]));
            assertEquals(1000, line.values[1]);
        }
    }

    @Test
    public void storedTablesOfAnyLengthReadBackAndALastLineNeedsNoNewline() throws Exception {
        MidletRun.once(Tables.class);
    }

    public static final class Tables implements Runnable {
        public void run() {
            Drive.startFirstRun();
            try {
                // Thirty days are written and read back whole, and what follows stays in place.
                StringBuffer text = new StringBuffer("LON|Th");
                // Each day takes four fields (high, low, code and one more), so thirty days make a
                // line far longer than the forecast's ten days.
                for (int i = 0; i < 30; i++) {
                    text.append("|40|30|1000|0");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                new ScheduleTable(text.toString().getBytes()).writeTo(out);
                // The short written after the table must read back as 7, which holds only if
                // readFrom takes exactly the bytes that writeTo wrote.
                out.writeShort(7);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                ScheduleTable read = new ScheduleTable();
                read.readFrom(in);
                assertEquals(30, read.packed.length);
                assertEquals(5, read.count);
                assertEquals(7, in.readShort());
                // The last line of a download needs no newline.
                ChunkReader lines = new ChunkReader(new ByteArrayInputStream("USD,1\nEUR,0.861".getBytes()), 4);
                assertEquals("USD,1", new String(lines.readLine()));
                assertEquals("EUR,0.861", new String(lines.readLine()));
                // null marks the end of input once the last line, which has no newline, has been
                // returned.
                assertNull(lines.readLine());
            } catch (Exception e) {
                // run cannot throw checked exceptions, so any exception from the streams is
                // wrapped.
                throw new RuntimeException(e);
            }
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
            // Slot 2 is the weather screen that the first start left showing after its download.
            assertEquals(2, screen.slotIndex);
            Drive.waitFor("stored rows", new Drive.Condition() {
                public boolean holds() {
                    return rows(screen).size() > 0;
                }
            });
            assertRow(firstRow(), rows(screen).elementAt(0));
            assertEquals("London forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
            // The paging check needs more than four days left from today; from Thursday, Down
            // moves the top row from day 0 to day 4.
            if (HIGHS.length - firstRow() > 4) {
                // Down shows the next page of days, up the first again.
                Drive.key(Drive.DOWN);
                assertRow(firstRow() + 4, rows(screen).elementAt(0));
                Drive.key(Drive.UP);
                assertRow(firstRow(), rows(screen).elementAt(0));
            }
            // Down pages through every day up to the last, then goes to the next city.
            int day = firstRow();
            // Each page's rows must continue from the last page's rows; once day passes the file's
            // last day, the final Down must move on to the next city.
            while (day < HIGHS.length) {
                assertEquals("London forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
                Vector rows = rows(screen);
                for (int i = 0; i < rows.size(); i++) {
                    assertRow(day++, rows.elementAt(i));
                }
                Drive.key(Drive.DOWN);
            }
            assertEquals("Los Angeles CA forecast", Drive.text((TextWidget) Drive.get(screen, "titleField")));
            assertTrue(rows(screen).size() > 0);
            // Key 9 goes to a city with no stored forecast, which shows no rows and viewState 1.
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
        // One MidletRun serves both parts: Failed starts the app and leaves the weather screen
        // current, and Cancelled continues from it with a slow stub.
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
            // indexOf > 0 requires Not Found to appear after other text in the message, not at its
            // start.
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
            // Showing the engine's screen brings the menu back over the alert that Failed left;
            // menu item 0 then starts a download from the slow stub, which is still going when the
            // checks below run.
            Main.showScreen(Main.getEngine());
            Drive.showing(MenuCanvas.class);
            Drive.menu(0);
            Drive.showing(MenuCanvas.class);
            assertNotNull(screen.activeItem);
            // While the download goes on, the progress dialog offers only Cancel.
            assertFalse(Drive.hasCommand(AppSettings.getString(37)));
            Drive.command(AppSettings.getString(34));
            // Cancel sets the screen's cancelled flag at once, while activeItem clears only when
            // the task ends, hence the wait.
            assertTrue(((Boolean) Drive.get(screen, "cancelled")).booleanValue());
            Drive.waitFor("the task's end", new Drive.Condition() {
                public boolean holds() {
                    return screen.activeItem == null;
                }
            });
            Main.showScreen(Main.getEngine());
            Drive.showing(MenuCanvas.class);
            assertTrue(Drive.hasCommand(AppSettings.getString(37)));
            // Once the task has ended, the exit command is back and active holds no task.
            assertNull(screen.active);
        }
    }
}
