import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;


/**
 * What a user does, from inside the MIDlet's class loader: keys into the displayed screen,
 * commands by their labels, and waits for the screen to change.
 */
public final class Drive {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Drive() {
    }

    public static Displayable current() {
        return Display.getDisplay(Main.instance).getCurrent();
    }

    /** A key press on the engine canvas. */
    public static void key(int code) {
        Main.getEngine().keyPressed(code);
    }

    public static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Fires the command with this label on the displayed screen, as its soft key does. */
    public static void command(String label) {
        Displayable d = current();
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ": " + commands);
    }

    public static boolean hasCommand(String label) {
        Vector commands = (Vector) call(current(), "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the engine shows the screen of this MenuCanvas slot, built and shown. */
    public static BaseScreen screen(final int slot) {
        waitFor("screen " + slot, new Condition() {
            public boolean holds() {
                BaseScreen s = currentScreen();
                return current() == Main.getEngine() && s != null && s.slotIndex == slot
                        && !((Boolean) get(Main.getEngine(), "starting")).booleanValue();
            }
        });
        return currentScreen();
    }

    public static BaseScreen currentScreen() {
        return Main.instance.engine == null ? null : (BaseScreen) get(Main.getEngine(), "currentScreen");
    }

    /** Waits until the splash shows this mode: 1 the Start prompt, 2 the exit prompt. */
    public static Main.SplashCanvas splashMode(final int mode) {
        waitFor("splash mode " + mode, new Condition() {
            public boolean holds() {
                return current() instanceof Main.SplashCanvas
                        && ((Integer) get(current(), "mode")).intValue() == mode;
            }
        });
        return (Main.SplashCanvas) current();
    }

    /** Waits until the displayed screen is of this class. */
    public static Displayable showing(final Class type) {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
        return current();
    }

    public static Object get(Object target, String field) {
        try {
            Class c = target.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(field);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object call(Object target, String method) {
        try {
            Class c = target.getClass();
            while (true) {
                try {
                    Method m = c.getDeclaredMethod(method);
                    m.setAccessible(true);
                    return m.invoke(target);
                } catch (NoSuchMethodException e) {
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
