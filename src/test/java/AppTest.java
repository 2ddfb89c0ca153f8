/*
 * Runs the MIDlet through its menus and keys in two runs per test. A Runnable phase acts on a
 * first run, MidletRun.restart starts the next run, and a second phase checks what the first left
 * in the settings and on screen. Drive does the key presses and checks which screen is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Help, version, exit, pause and resume, and what a restart brings back. */
public class AppTest {

    @Test
    public void helpVersionPauseResumeAndExit() throws Exception {
        MidletRun run = MidletRun.start();
        run.run(HelpAndVersion.class);
        // The exit command at the end of HelpAndVersion must have ended the MIDlet before the
        // restart.
        assertFalse(run.isRunning());
        run = run.restart();
        run.run(Restarted.class);
        run.quit();
    }

    /**
     * The engine's ticker is read by field name; pause and resume are checked through its thread
     * field.
     */
    static TickTimer ticker() {
        return (TickTimer) Drive.get(Main.getEngine(), "ticker");
    }

    public static final class HelpAndVersion implements Runnable {
        public void run() {
            Drive.startFirstRun();
            // Help (strings 124 and 125) with its OK back to the clocks.
            Drive.menu(3);
            Form help = (Form) Drive.showing(Form.class);
            assertEquals(AppSettings.getString(124), help.getTitle());
            assertEquals(AppSettings.getString(125), ((StringItem) help.get(0)).getText());
            // String 36 is the OK command that leads back to the clocks canvas.
            Drive.command(AppSettings.getString(36));
            Drive.showing(MenuCanvas.class);
            // The version alert reads MIDlet-Version from the JAD.
            Drive.menu(2);
            Alert version = (Alert) Drive.showing(Alert.class);
            assertEquals(AppSettings.getString(38), version.getTitle());
            assertEquals("World Clock\nversion 1.5", version.getString());
            // The alert has no command pressed here; showing the engine again replaces it.
            Main.showScreen(Main.getEngine());
            Drive.showing(MenuCanvas.class);
            // Pause stops the ticker; resume brings back the screen and the ticks.
            Main.instance.pauseApp();
            // A paused ticker has no thread.
            assertNull(Drive.get(ticker(), "thread"));
            // startApp declares the MIDP checked exception, which run cannot throw, so it is
            // wrapped.
            try {
                Main.instance.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Drive.showing(MenuCanvas.class);
            // The ticker thread is polled for instead of being asserted at once.
            Drive.waitFor("the ticker", new Drive.Condition() {
                public boolean holds() {
                    return Drive.get(ticker(), "thread") != null;
                }
            });
            // Exit saves the preferences.
            Drive.key(Drive.RIGHT);
            Drive.screen(1);
            Drive.command(AppSettings.getString(37));
        }
    }

    public static final class Restarted implements Runnable {
        public void run() {
            assertFalse(AppSettings.INSTANCE.firstRun);
            // The restart opens on slot 1, the screen that RIGHT moved to before exit.
            assertEquals(1, Drive.startLaterRun().slotIndex);
        }
    }

    @Test
    public void citiesFormatsCurrenciesTheAmountAndTheScreenComeBackAfterARestart() throws Exception {
        MidletRun run = MidletRun.start();
        run.run(Choose.class);
        run = run.restart();
        run.run(Kept.class);
        run.quit();
    }

    public static final class Choose implements Runnable {
        public void run() {
            CitySelectScreen screen = Drive.startFirstRun();
            Drive.menu(0);
            Drive.list("Select city");
            // Clock 2's popup: key 8 jumps to Taipei, the first city under T, and fire picks it;
            // Kept checks Taipei at city slot 2.
            Drive.choose(2);
            Drive.showing(MenuCanvas.class);
            Drive.key('8');
            Drive.key(Drive.FIRE);
            // These values come back after the restart as time format 3, date format 1, Celsius
            // and number format 2.
            SettingsTest.set(1, 0, 3);
            SettingsTest.set(1, 1, 1);
            SettingsTest.set(1, 2, 1);
            SettingsTest.set(1, 3, 2);
            ConverterScreen converter = (ConverterScreen) Drive.go(3);
            Drive.menu(2);
            Drive.showing(MenuCanvas.class);
            // Picks the currency that Kept reads back as GMD on the second label.
            Drive.key('4');
            Drive.key(Drive.FIRE);
            // The amount 42 goes into field 0, which Kept reads back.
            Drive.keys("42");
            // Leaving and coming back makes the converter, slot 3, the last screen shown; Kept
            // expects it.
            Drive.key(Drive.LEFT);
            Drive.screen(2);
            Drive.key(Drive.RIGHT);
            Drive.screen(3);
            Main.quit();
        }
    }

    public static final class Kept implements Runnable {
        public void run() {
            ConverterScreen converter = (ConverterScreen) Drive.startLaterRun();
            assertEquals(3, converter.slotIndex);
            assertEquals("42", ConverterTest.field(converter, 0));
            assertEquals("GMD:", Drive.text(((TextWidget[]) Drive.get(converter, "currencyLabels"))[1]));
            AppSettings s = AppSettings.INSTANCE;
            assertEquals(3, s.timeFormat);
            assertEquals(1, s.dateFormat);
            assertTrue(s.celsius);
            assertEquals(2, s.numberFormat);
            assertEquals("Taipei", s.getCities().elementAt(s.getCityId(2)).toString());
            // RIGHT from slot 3 is expected to reach the clocks screen, slot 0, whose third cell
            // must name Taipei.
            Drive.key(Drive.RIGHT);
            MapView[] cells = (MapView[]) Drive.get(Drive.screen(0), "clocks");
            assertEquals("Taipei", Drive.text(cells[2].nameLabel));
        }
    }
}
