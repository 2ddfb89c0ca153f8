/*
 * Drives the converter slot, screen 3, through MidletRun and Drive: each test starts the MIDlet,
 * runs a Runnable scenario inside the MIDlet's class loader, and reads private widgets by
 * reflection. The download tests start a ContentStub first, which points this JVM's HTTP proxy at
 * a local server, and stop it in finally so a failed scenario leaves no server running. The
 * stored-rates test restarts the same run, so the record stores saved by the first scenario are
 * read by the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Converting typed amounts, choosing currencies, and downloading rates. */
public class ConverterTest {

    /**
     * Reads the text of the i-th NumericField from the screen's private inputFields array; index 0
     * is the top field, the US dollar at the bundled setup.
     */
    static String field(ConverterScreen screen, int i) {
        return ((NumericField[]) Drive.get(screen, "inputFields"))[i].text;
    }

    /**
     * Reads the TextWidget held in the named private field of the screen.
     */
    static String line(ConverterScreen screen, String name) {
        return Drive.text((TextWidget) Drive.get(screen, name));
    }

    @Test
    public void typedAmountsConvertAtTheStoredRates() throws Exception {
        MidletRun.once(Convert.class);
    }

    /**
     * Scenarios are public static classes with no-argument constructors because MidletRun loads
     * them by name through the MIDlet's class loader and calls newInstance.
     */
    public static final class Convert implements Runnable {
        public void run() {
            Drive.startFirstRun();
            ConverterScreen screen = (ConverterScreen) Drive.go(3);
            // US dollar, euro and yen at their bundled rates per dollar.
            assertEquals("1", field(screen, 0));
            assertEquals("0.858", field(screen, 1));
            assertEquals("155.200", field(screen, 2));
            assertEquals("1 USD", line(screen, "summaryLine1"));
            assertEquals("= 0.858 EUR", line(screen, "summaryLine2"));
            assertEquals("= 155.200 JPY", line(screen, "summaryLine3"));
            // The first key replaces the shown amount; * types the point; clear deletes.
            Drive.keys("10*5");
            assertEquals("10.5", field(screen, 0));
            // 10.5 × 0.858 = 9.009 and 10.5 × 155.2 = 1629.600.
            assertEquals("9.009", field(screen, 1));
            assertEquals("1629.600", field(screen, 2));
            // Key -8 is clear: the two presses delete "5" and then the point, leaving "10", which
            // gives 8.580 euro.
            Drive.key(-8);
            Drive.key(-8);
            assertEquals("10", field(screen, 0));
            assertEquals("8.580", field(screen, 1));
            // Down moves to the euro field, which then drives the others.
            Drive.key(Drive.DOWN);
            Drive.keys("2");
            // The euro field now drives: 2 / 0.858 = 2.331 dollars, and 2 / 0.858 × 155.2 =
            // 361.7715, shown as 361.772 yen.
            assertEquals("2.331", field(screen, 0));
            assertEquals("361.772", field(screen, 2));
            // An amount whose product with the rate reaches LIMIT shows LIMIT, which is too long
            // for the field's nine digits.
            Drive.key(Drive.UP);
            // Up returns to the dollar field; 999999999 × 155.2 passes LIMIT, so the yen field
            // shows LIMIT itself.
            Drive.keys("999999999");
            assertEquals("1000000000.000", field(screen, 2));
            // The picker: key 4 jumps to the first country under G, fire takes its currency.
            Drive.menu(1);
            Drive.showing(MenuCanvas.class);
            Drive.key('4');
            Drive.key(Drive.FIRE);
            assertEquals("GMD:", Drive.text(((TextWidget[]) Drive.get(screen, "currencyLabels"))[0]));
            assertEquals("1 GMD", line(screen, "summaryLine1"));
        }
    }

    @Test
    public void downloadedRatesAreAppliedSavedAndReadBackAfterARestart() throws Exception {
        // The stub starts before the MIDlet, so the proxy properties are already set when the
        // download connects.
        ContentStub stub = ContentStub.published();
        MidletRun run = MidletRun.start();
        try {
            run.run(DownloadRates.class);
        } finally {
            stub.stop();
        }
        // The restart hands the saved record stores to the new run.
        run = run.restart();
        run.run(StoredRates.class);
        run.quit();
    }

    public static final class DownloadRates implements Runnable {
        public void run() {
            Drive.startFirstRun();
            // Before any download the updated label ends in N/A.
            assertEquals(AppSettings.getString(57) + ": N/A", line((ConverterScreen) Drive.go(3), "updatedLabel"));
            final ConverterScreen screen = (ConverterScreen) Drive.download(3);
            Drive.waitFor("the new rates", new Drive.Condition() {
                public boolean holds() {
                    // Polls until the screen's activeItem is cleared and the store holds a sync
                    // time above zero.
                    return screen.activeItem == null && screen.store.lastSync > 0;
                }
            });
            // These are the rates served from the stub's published files, replacing the bundled
            // 0.858 and 155.200.
            assertEquals("0.861", field(screen, 1));
            assertEquals("154.870", field(screen, 2));
            assertEquals("= 0.861 EUR", line(screen, "summaryLine2"));
            assertTrue(line(screen, "updatedLabel").indexOf("N/A") < 0);
        }
    }

    public static final class StoredRates implements Runnable {
        public void run() {
            final ConverterScreen screen = (ConverterScreen) Drive.startLaterRun();
            // The later run comes back on slot 3.
            assertEquals(3, screen.slotIndex);
            Drive.waitFor("the saved rates", new Drive.Condition() {
                public boolean holds() {
                    // Polls rather than asserting at once, until the yen field shows the saved
                    // rate and a sync time is set.
                    return screen.store.lastSync > 0 && "154.870".equals(field(screen, 2));
                }
            });
            assertEquals("= 0.861 EUR", line(screen, "summaryLine2"));
        }
    }

    @Test
    public void aFailedRatesDownloadShowsTheAlertAndKeepsTheRates() throws Exception {
        // The empty stub's folder holds no files, so the rates download cannot succeed.
        ContentStub stub = ContentStub.empty();
        // A currency slot one past the list falls back to the first currency.
        MidletRun run = MidletRun.start("Currency3: 156");
        try {
            run.run(FailedRates.class);
        } finally {
            stub.stop();
        }
        run.quit();
    }

    public static final class FailedRates implements Runnable {
        public void run() {
            Drive.startFirstRun();
            ConverterScreen screen = (ConverterScreen) Drive.download(3);
            assertEquals("Download failed", ((Alert) Drive.showing(Alert.class)).getTitle());
            // The euro field keeps its bundled rate after the failure.
            assertEquals("0.858", field(screen, 1));
            assertEquals("AFN:", Drive.text(((TextWidget[]) Drive.get(screen, "currencyLabels"))[2]));
        }
    }
}
