/*
 * Runs the app across several starts through MidletRun, where each restart keeps what the previous
 * start stored: the first-run flag, the screen in use and the count of starts. Each nested
 * Runnable holds the checks for one start. The tests run them in a fixed order because each start
 * depends on the state the one before it left. The trial tests cover a start that the version
 * argument refuses, leaving only the exit command, and a notice whose count of remaining starts
 * falls until the limit is passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the Start prompt, the last screen used, and the trial gate and notice. */
public class StartupTest {

    @Test
    public void firstRunPromptsStartThenALaterRunOpensTheLastScreen() throws Exception {
        MidletRun run = MidletRun.start();
        run.run(FirstRun.class);
        run = run.restart();
        run.run(SecondRun.class);
        run.quit();
    }

    public static final class FirstRun implements Runnable {
        public void run() {
            Main.SplashCanvas splash = Drive.splashMode(1);
            assertTrue(AppSettings.INSTANCE.firstRun);
            // /locale.d loaded whole: the character strings, the byte strings up to 140, the
            // trial settings, all 212 layout values and the separator lines after them.
            assertEquals("Sunday", new String(AppSettings.INSTANCE.getCharArray(3)));
            assertEquals("The trial period has ended.", AppSettings.getString(140));
            assertTrue(AppSettings.INSTANCE.enabled);
            assertEquals(30, AppSettings.INSTANCE.rangeHigh);
            assertEquals(-8, AppSettings.INSTANCE.packedValues[211]);
            assertEquals(8, AppSettings.INSTANCE.lookup.length);
            // Command 33 on the splash leads to screen 0; moving right then shows screen 1, which
            // SecondRun expects to be reopened as slot 1.
            Drive.command(AppSettings.getString(33));
            Drive.screen(0);
            Drive.showing(MenuCanvas.class);
            Drive.key(Drive.RIGHT);
            Drive.screen(1);
            assertFalse(splash.isShown());
        }
    }

    public static final class SecondRun implements Runnable {
        public void run() {
            assertFalse(AppSettings.INSTANCE.firstRun);
            assertEquals(1, Drive.startLaterRun().slotIndex);
        }
    }

    @Test
    public void theTrialGateOffersOnlyExitWhenTheVersionKeyRefuses() throws Exception {
        MidletRun run = MidletRun.start();
        run.run(StartOnly.class);
        // The restart passes a version argument that the app refuses; ExitPrompt's command 37 then
        // ends the app, so the run is no longer running afterwards.
        run = run.restart("XVersion: 12345");
        run.run(ExitPrompt.class);
        assertFalse(run.isRunning());
    }

    public static final class StartOnly implements Runnable {
        public void run() {
            Drive.startFirstRun();
        }
    }

    public static final class ExitPrompt implements Runnable {
        public void run() {
            Drive.splashMode(2);
            // When refused, splash mode 2 has no engine and offers no command 33, so the app
            // cannot go past the splash.
            assertNull(Main.instance.engine);
            assertFalse(Drive.hasCommand(AppSettings.getString(33)));
            Drive.command(AppSettings.getString(37));
        }
    }

    @Test
    public void theTrialNoticeCountsDownAndItsCommandsReturnOrQuit() throws Exception {
        MidletRun run = MidletRun.start();
        run.run(StartOnly.class);
        // StartOnly is the first start, which shows no notice; each later start counts one more,
        // giving 29 left on the second start and 28 on the third.
        run = run.restart();
        run.run(NoticeOk.class);
        run = run.restart();
        run.run(NoticeExit.class);
        assertFalse(run.isRunning());
        run = run.restart();
        run.run(NoticePastLimit.class);
    }

    public static final class NoticeOk implements Runnable {
        public void run() {
            AboutForm notice = (AboutForm) Drive.showing(AboutForm.class);
            // The second start: one start counted of the limit of 30 (strings 129 and 130).
            assertEquals("\n29 starts left in this trial.", notice.infoItem.getText());
            Drive.command(AppSettings.getString(132));
            Drive.showing(MenuCanvas.class);
        }
    }

    public static final class NoticeExit implements Runnable {
        public void run() {
            AboutForm notice = (AboutForm) Drive.showing(AboutForm.class);
            assertEquals("\n28 starts left in this trial.", notice.infoItem.getText());
            // Raising the count to the limit before exiting puts the next start past the limit,
            // where only command 133 is offered and string 140 replaces the count.
            AppSettings.INSTANCE.launchCount = 30;
            Drive.command(AppSettings.getString(133));
        }
    }

    public static final class NoticePastLimit implements Runnable {
        public void run() {
            AboutForm notice = (AboutForm) Drive.showing(AboutForm.class);
            assertEquals(AppSettings.getString(140), notice.infoItem.getText());
            assertFalse(Drive.hasCommand(AppSettings.getString(132)));
            assertTrue(Drive.hasCommand(AppSettings.getString(133)));
        }
    }
}
