import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One run of the MIDlet Main in-process under MicroEmulator's Headless emulator, as its window
 * starts it: the default device, --rms memory, the app's JAD attributes. Each run gets its own
 * MIDlet class loader, so a restart reads the saved record stores as a new start would; the
 * record stores are handed from one run to the next. Scenarios (Runnable classes) run inside the
 * MIDlet's class loader, where they use the program's own classes.
 */
public final class MidletRun {

    /** The latest run; a new start first exits it if it still runs. */
    private static MidletRun latest;

    private final Common common;
    private final MIDlet midlet;

    private MidletRun(RecordStoreManager records, String[] jadLines) throws Exception {
        if (latest != null) {
            latest.quit();
        }
        latest = this;
        File jad = File.createTempFile("worldclock", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(new File("target/worldclock.jad").toPath()), "UTF-8"));
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless headless = new Headless();
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        common = (Common) emulator.get(headless);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add("target/classes" + File.pathSeparator + "target/test-classes");
        args.add("Main");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        common.setRecordStoreManager(records != null ? records : new MemoryRecordStoreManager());
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** A first start, with empty record stores and the given extra JAD lines. */
    public static MidletRun start(String... jadLines) throws Exception {
        return new MidletRun(null, jadLines);
    }

    /** A first start that runs the scenario and exits. */
    public static void once(Class<? extends Runnable> scenario) throws Exception {
        MidletRun run = start();
        run.run(scenario);
        run.quit();
    }

    /** Exits this run through the app's own exit (Main.quit) and starts the app again. */
    public MidletRun restart(String... jadLines) throws Exception {
        quit();
        return new MidletRun(common.getRecordStoreManager(), jadLines);
    }

    public void quit() throws Exception {
        if (isRunning()) {
            run(Quit.class);
        }
    }

    /** False once the app has exited. */
    public boolean isRunning() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Runs the scenario's class, loaded by this run's MIDlet class loader. */
    public void run(Class<? extends Runnable> scenario) throws Exception {
        ClassLoader loader = midlet.getClass().getClassLoader();
        ((Runnable) loader.loadClass(scenario.getName()).newInstance()).run();
    }

    public static final class Quit implements Runnable {
        public void run() {
            Main.quit();
        }
    }
}
