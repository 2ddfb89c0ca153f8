import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;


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

    /** A first run: waits for the Start prompt and starts, then waits for the clocks. */
    public static CitySelectScreen startFirstRun() {
        splashMode(1);
        command(AppSettings.getString(33));
        return (CitySelectScreen) screen(0);
    }

    /** A later run: the trial notice comes first; its OK returns to the app. */
    public static BaseScreen startLaterRun() {
        showing(AboutForm.class);
        command(AppSettings.getString(132));
        waitFor("a screen", new Condition() {
            public boolean holds() {
                return current() == Main.getEngine() && currentScreen() != null;
            }
        });
        return currentScreen();
    }

    /** Right until the engine shows this slot. */
    public static BaseScreen go(int slot) {
        while (currentScreen().slotIndex != slot) {
            int from = currentScreen().slotIndex;
            key(RIGHT);
            screen((from + 1) % 4);
        }
        return currentScreen();
    }

    /** Opens the screen's menu list with the soft key and chooses the item. */
    public static void menu(int item) {
        command(AppSettings.getString(48));
        list(AppSettings.getString(48));
        choose(item);
    }

    /** Starts the slot's download from its menu item 0 and accepts the terms. */
    public static BaseScreen download(int slot) {
        BaseScreen screen = go(slot);
        menu(0);
        showing(Form.class);
        command(AppSettings.getString(59));
        return screen;
    }

    /** Waits until a List with this title is displayed. */
    public static List list(final String title) {
        waitFor("list " + title, new Condition() {
            public boolean holds() {
                return current() instanceof List && title.equals(current().getTitle());
            }
        });
        return (List) current();
    }

    /** Selects the row of the displayed List and fires its select command. */
    public static void choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
    }

    public static String text(TextWidget widget) {
        return new String(widget.textBuffer.chars, 0, widget.textBuffer.length);
    }

    public static String text(TextBuffer buffer) {
        return new String(buffer.chars, 0, buffer.length);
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
