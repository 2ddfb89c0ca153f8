import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: start-up, the Start prompt, the last screen used, the trial gate. */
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
            Drive.splashMode(1);
            assertTrue(AppSettings.INSTANCE.firstRun);
            Drive.command(AppSettings.getString(33));
            Drive.screen(0);
            Drive.key(Drive.RIGHT);
            Drive.screen(1);
        }
    }

    public static final class SecondRun implements Runnable {
        public void run() {
            Drive.waitFor("engine", new Drive.Condition() {
                public boolean holds() {
                    return Drive.currentScreen() != null;
                }
            });
            assertEquals(1, Drive.currentScreen().slotIndex);
        }
    }
}
