/*
 * MIDlet entry point. On first start it shows a splash canvas and does the loading on a background
 * thread, and on later resumes it reshows the last recorded screen. run loads the strings and
 * settings, then either loads the engine or leaves the splash in an exit prompt. loadGame steps
 * the splash progress bar, builds the menu canvas and its images, sets the home time zone from the
 * first configured city and starts the engine. It then either shows a start prompt (first run) or
 * switches straight to the engine. showScreen and showAlert record the screen that restoreScreen
 * later brings back. SplashCanvas draws the logo, a loading message with a segmented bar, or a
 * start or exit text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable, CommandListener {

    private static String splashLogoPath = "/images/splashlogo.png";
    private static String iconPath = "/images/icon.png";

    /**
     * Read by BaseScreen.showNextScreen to allow the about form.
     */
    public static boolean introEnabled = true;
    /**
     * Set by the constructor. Every static helper below dereferences it, so they need the MIDlet
     * to exist.
     */
    public static Main instance;
    /**
     * Set only at the end of run, after which startApp just restores the screen.
     */
    private boolean started = false;
    public MenuCanvas engine;
    private SplashCanvas splash;
    private Command startCommand;
    public Command okCommand;
    /**
     * Last screen passed to showScreen, or the follow-up screen of showAlert. restoreScreen
     * reshows it.
     */
    private Displayable currentScreen = null;

    public final static MenuCanvas getEngine() {
        return instance.engine;
    }

    public Main() {
        instance = this;
    }

    public final void startApp() throws MIDletStateChangeException {
        if (!started) {
            splash = new SplashCanvas();
            Display.getDisplay(instance).setCurrent(splash);
            // Loading runs off the UI thread so the splash can repaint its progress.
            new Thread(this).start();
        } else {
            restoreScreen();
        }
    }

    public final static int drawLines(Graphics g, String s, int x, int y, int lineHeight, int anchor) {
        int i = 0;
        int j;

        // Each newline ends a line. A trailing newline adds no empty line, and an empty string
        // draws nothing and returns y unchanged. For "a\nb" at y 10 with line height 12, a is
        // drawn at 10, b at 22, and 34 is returned.
        while ((j = s.indexOf('\n', i)) >= 0) {
            g.drawString(s.substring(i, j), x, y, anchor);
            y += lineHeight;
            i = j + 1;
        }

        if (i < s.length()) {
            g.drawString(s.substring(i), x, y, anchor);
            y += lineHeight;
        }

        return y;
    }

    public final void run() {
        SplashCanvas sp = this.splash;
        AppSettings settings = AppSettings.INSTANCE;
        // splash is nulled once loading ends, so a second run does nothing.
        if (null != sp) {
            settings.loadStrings("/locale.d");
            settings.loadSettingsFromStrings();
            // Three outcomes: load and possibly show the about form for expired alerts, load only,
            // or stop at an exit prompt without building the engine.
            if (AboutForm.aboutShown) {
                loadGame(sp, settings);
                AboutForm aboutForm = new AboutForm();
                if (AppSettings.INSTANCE.alertsOn && AppSettings.INSTANCE.isExpired()) {
                    aboutForm.updateInfo();
                    showScreen(aboutForm);
                }
            } else if (settings.isUpdateNeeded()) {
                loadGame(sp, settings);
            } else {
                sp.showExitButton();
            }
            started = true;
            splash = null;
            System.gc();
        }
    }

    private void loadGame(SplashCanvas sp, AppSettings settings) {
        // Five progress calls are made in all, including the null one that moves the bar without
        // changing the text. Starting from -1 they leave step at 4, so 4 of the 6 segments are
        // filled.
        sp.advanceProgress(AppSettings.getString(42));
        sp.advanceProgress(null);
        sp.advanceProgress(AppSettings.getString(43));

        Vector cities = AppSettings.INSTANCE.getCities();

        sp.advanceProgress(AppSettings.getString(44));
        sp.serviceRepaints();

        // create the engine
        engine = new MenuCanvas(this);
        settings.buildBackground();
        if (settings.hasTitle) {
            settings.loadTabs();
        }
        settings.loadArrowsAndUpdate();

        sp.advanceProgress(AppSettings.getString(45));
        sp.serviceRepaints();

        // City index for slot 0. When it is out of range or there are no cities, the home zone
        // keeps its previous settings.
        int homeCityId = settings.getCityId(0);
        if (null != cities) {
            if ((homeCityId >= 0) && (homeCityId < cities.size())) {
                ZoneInfo zone = (ZoneInfo) cities.elementAt(homeCityId);
                CustomTimeZone homeZone = zone.fillZone(null);
                // setHomeZone copies the values into the shared home zone object rather than
                // replacing it.
                CustomTimeZone.setHomeZone(homeZone);
            }
        }

        // start the engine with the splash screen
        engine.start(sp);


        // On first run the splash stays up until its start command is chosen.
        if (AppSettings.INSTANCE.firstRun) {
            sp.showStartButton();
        } else {
            showScreen(engine);
        }
    }

    public final void pauseApp() {
        if (null != engine) {
            engine.pauseTimer();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (null != engine) {
            engine.dispose();
        }
        // Preferences are saved even when the engine was never built.
        AppSettings.INSTANCE.savePrefs();
    }

    public final static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public final static void showVersionAlert(Displayable nextScreen) {
        String strVersion = AppSettings.getAppProperty2("MIDlet-Version", "1.5");
        String strHead = AppSettings.getString(38);
        String strMessage = AppSettings.getString(39);
        // Capacity leaves room for a short version string in place of the placeholder.
        StringBuffer sb = new StringBuffer(strMessage.length() + 5);

        int verPlaceIdx = strMessage.indexOf("%Ver");
        if (verPlaceIdx > 0) {
            // The placeholder "%Ver" (4 characters) is swapped for the version text.
            sb.append(strMessage.substring(0, verPlaceIdx));
            sb.append(strVersion);
            sb.append(strMessage.substring(verPlaceIdx + 4));
        } else {
            sb.append(strMessage);
        }

        Alert alert = new Alert(strHead, sb.toString(), null, AlertType.INFO);
        // The alert stays up until dismissed, then the display moves to nextScreen.
        alert.setTimeout(Alert.FOREVER);
        showAlert(alert, nextScreen);
    }

    public final void showError(String msg) {
        Form form = new Form(AppSettings.getString(124));
        // A new OK command is made on each call. commandAction matches only the latest one and
        // returns to the engine.
        okCommand = new Command(AppSettings.getString(36), Command.BACK, 1);

        try {
            form.append(new StringItem("", msg));
        } catch (Exception ee) {
        }

        form.addCommand(okCommand);
        form.setCommandListener(this);
        showScreen(form);
    }

    public final static void showAlert(Alert alert, Displayable nextScreen) {
        // Does nothing unless both the alert and the next screen are given.
        if ((null != alert) && (null != nextScreen)) {
            instance.currentScreen = nextScreen;
            Display.getDisplay(instance).setCurrent(alert, nextScreen);
        }
    }

    public final static void showScreen(Displayable scr) {
        if (null != scr) {
            instance.currentScreen = scr;
            Display.getDisplay(instance).setCurrent(scr);
        }
    }

    public final static void restoreScreen() {
        if (null != instance.currentScreen) {
            Display.getDisplay(instance).setCurrent(instance.currentScreen);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            showScreen(engine);
        }
    }

    public final class SplashCanvas extends Canvas implements CommandListener {

        public final Main owner;
        private String message;
        private int step = -1;
        private int width;
        private int height;
        private int logoHeight;
        private int segmentWidth;
        private int segmentGap;
        private int mode = 0;  //loading=0, start prompt=1, exit prompt=2
        private int segmentCount = 6;
        private Image logo;

        public SplashCanvas() {
            super();
            owner = Main.this;

            width = this.getWidth();
            height = this.getHeight();

            // Segments are 12 pixels with a 1-pixel gap unless 6 of them do not fit in the width
            // minus 10. On a 60-wide screen 78 exceeds 50, so the width becomes 50/6 = 8, minus
            // the gap gives 7.
            segmentGap = 1;
            segmentWidth = 12;
            if ((segmentGap + segmentWidth) * segmentCount > width - 10) {
                segmentWidth = (width - 10) / segmentCount;
                if (segmentGap < 0) {
                    segmentGap = 0;
                }
                if (segmentWidth <= 0) {
                    segmentWidth = 1;
                    segmentGap = 0;
                } else if (segmentWidth <= segmentGap) {
                    segmentGap = 0;
                } else {
                    segmentWidth -= segmentGap;
                }
            }

            try {
                // The icon is used when the splash logo is null or fails to load. If neither
                // loads, there is no logo and logoHeight stays 0.
                logo = Image.createImage(getSplashLogoPath());
                if (null == logo) {
                    logo = Image.createImage(getIconPath());
                }
                if (null != logo) {
                    logoHeight = logo.getHeight();
                }
            } catch (Exception ex) {
                try {
                    logo = Image.createImage(getIconPath());
                    if (null != logo) {
                        logoHeight = logo.getHeight();
                    }
                } catch (Exception ee) {
                }
            }
        }

        public final void showStartButton() {
            mode = 1;
            this.setCommandListener(this);
            // The command is kept in Main so commandAction can remove it later.
            Main.setStartCommand(owner, new Command(AppSettings.getString(33), Command.OK, 0));
            this.addCommand(Main.getStartCommand(owner));
            this.repaint();
        }

        public final void showExitButton() {
            this.mode = 2;
            this.setCommandListener(this);
            this.addCommand(new Command(AppSettings.getString(37), Command.EXIT, 0));
            this.repaint();
        }

        public final void commandAction(Command c, Displayable d) {
            // The exit prompt's command is EXIT and quits. Any other command is the start command
            // and opens the engine.
            if (c.getCommandType() == Command.EXIT) {
                quit();
            } else {
                this.removeCommand(Main.getStartCommand(owner));
                owner.engine.restoreCommands();
                showScreen(owner.engine);
            }
        }

        public final void advanceProgress(String message) {
            // step starts at -1 and stops at segmentCount, so the first call shows an empty bar
            // and extra calls cannot overfill it. A null message keeps the previous text.
            if (step < segmentCount) {
                step++;
            }
            if (null != message) {
                this.message = message;
            }
            this.repaint();
        }

        public final void paint(Graphics g) {
            AppSettings settings = AppSettings.INSTANCE;
            Font f = settings.font;
            int y;
            int barY;
            int barNoLen = (segmentWidth + segmentGap) * step;
            int barLen = (segmentWidth + segmentGap) * segmentCount;
            int logoY = 0;
            // Subtraction binds before the shift, so the bar is centered horizontally.
            int barX = width - barLen >> 1;

            int barDrawn = 0;

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);

            if (null == f) {
                f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }

            g.setFont(f);
            g.setColor(0);

            if (null != logo) {
                if (logoHeight < height >> 1) {
                    // A logo shorter than half the screen is raised above center. With height 208
                    // and logo 40 the result is 84 - 40 - 20 = 24, and a negative result is
                    // clamped to 0.
                    logoY = ((height - logoHeight) >> 1) - logoHeight - 20;
                    if (logoY < 0) {
                        logoY = 0;
                    }
                }
                g.drawImage(logo, width >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
                y = logoY + logoHeight + 10;
            } else {
                y = (height >> 1) - 10;
            }
            if (mode == 0) {
                if (null != message) {
                    g.drawString(message, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
                }
                barY = y + (f.getHeight() + 3);
                g.setColor(0);
                // Outer frame is drawn 2 pixels around the 10-pixel-high bar, with gray top and
                // left inner edges for a sunken look.
                g.drawRect(barX - 2, barY - 2, barLen + 3, 10 + 3);
                //medium shaded gray
                g.setColor(0xAAAAAA);
                g.drawLine(barX - 1, (barY - 1), barX + barLen - 1, (barY - 1));//top
                g.drawLine(barX - 1, (barY - 1), barX - 1, (barY + 10 - 1));//left

                // Steps one segment plus gap at a time until the filled length step × (width +
                // gap) is covered.
                for (int i = 0; i < barNoLen; i = i + segmentWidth + segmentGap) {
                    g.setColor(0xA8);
                    g.fillRect(barX + i, barY, segmentWidth, 10);
                    if (segmentGap > 0) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(barX + i + segmentWidth, barY, segmentGap, 10);
                    }
                }
            } else if (mode == 1) {
                drawLines(g, AppSettings.getString(40), width >> 1, y, f.getHeight() + 1, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawLines(g, AppSettings.getString(41), width >> 1, y, f.getHeight() + 1, Graphics.HCENTER | Graphics.TOP);
                // Each paint of the exit prompt also turns the alerts setting off.
                settings.alertsOn = false;
            }
        }
    }

    public final static String getSplashLogoPath() {
        return splashLogoPath;
    }

    public final static String getIconPath() {
        return iconPath;
    }

    /**
     * Static accessors that let the inner splash canvas set and read the start command stored on
     * its owner.
     */
    public final static void setStartCommand(Main stateChange, Command startCommand) {
        stateChange.startCommand = startCommand;
    }

    public final static Command getStartCommand(Main stateChange) {
        return stateChange.startCommand;
    }
}
