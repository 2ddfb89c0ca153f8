/*
 * Abstract base for the app's screens: a widget container with a title band, a centered popup menu
 * and status/progress fields for a running task. The constructor sizes the frames and then calls
 * the subclass's initialize. setBounds keeps the title frames in step with the screen bounds, and
 * paintSelf draws the title and tab images. Left and right keys become menu events 1 and 2 on the
 * canvas, and showMenu/closeMenu route a list choice back through onMenuSelected with the tag
 * given at open time. onStatus, onProgress and onDone update statusText and progress and decide
 * when to repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends WidgetContainer implements Callback {

    private int menuTag;
    /**
     * Title band. Its height is set only by setHeight, and its position and width only by
     * layoutFrames.
     */
    public Rect frame;
    public Rect innerFrame;
    /**
     * While non-null, isOwnKey and handleOwnKey claim every key. onDone clears it.
     */
    public DownloadTask activeItem;
    public String statusText = "";
    public int progress = 0;
    public int maxProgress = 100;
    public int slotIndex;
    public String[] items;
    private ListPanel menu;
    /**
     * Counts onProgress calls since the last repaint. It is reset to 0 at each repaint, so the
     * byte cannot overflow.
     */
    private byte opCount;
    public TextBuffer messages;

    public final int getTitleHeight() {
        return frame.height;
    }

    public final void setHeight(int height) {
        // With a title shown the band is at least 10 pixels, and the inner frame is 2 pixels
        // shorter. For example, 6 becomes 10 with an inner height of 8.
        if ((height < 10) && AppSettings.INSTANCE.hasTitle) {
            height = 10;
        }
        frame.height = height;
        innerFrame.height = height - 2;
    }

    public BaseScreen(MenuCanvas cnv) {
        super(cnv);
        this.canvas = cnv;
        messages = new TextBuffer(40);
        frame = new Rect();
        innerFrame = new Rect();
        children = new Vector(2, 1);
        setHeight(AppSettings.INSTANCE.titleHeight);
        // Runs inside this constructor, after frames and title height are set but before the
        // subclass's own field initializers and constructor body.
        initialize();
    }

    public abstract void initialize();

    public void sendItems() {
        // Rebuilds the canvas list from scratch and skips null entries. Locking on the array keeps
        // another thread that locks it from changing it mid-copy.
        canvas.buildList();
        if (items != null) {
            synchronized (items) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        canvas.addItem(items[i]);
                    }
                }
            }
        }
    }

    public final void addMessage(String message) {
        messages.setText(message);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Frames depend on the new bounds, so they are re-laid out on every bounds change.
        layoutFrames();
    }

    public final void layoutFrames() {
        frame.width = bounds.width;
        frame.x = bounds.x;
        frame.y = bounds.y;
        // Inner frame is inset 3 pixels left and 1 right. A width of 176 gives an inner width of
        // 172.
        innerFrame.x = 3;
        innerFrame.y = 2;
        innerFrame.width = frame.width - innerFrame.x - 1;
    }

    public void paintBackground(Graphics g, Rect clip) {
        Image back = AppSettings.getBackground();
        if (null != back) {
            // Background starts just below the title band.
            g.drawImage(back, bounds.x, bounds.y + frame.y + frame.height, Graphics.LEFT | Graphics.TOP);
        } else {
            super.paintBackground(g, clip);
        }
    }

    public void paintSelf(Graphics g, Rect clip) {
        if (clip.intersects(frame)) {
            drawSlotImage(g);
        }
    }

    public final void drawSlotImage(Graphics g) {
        AppSettings settings = AppSettings.INSTANCE;
        Image titleImg = settings.titleImage;
        Image tabImg = settings.getTabImage(slotIndex);
        if (null != titleImg) {
            g.drawImage(titleImg, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }
        if (null != tabImg) {
            // Tab image is right-anchored and shifted left by one tab width for each tab after
            // this slot. With 4 tabs, slot 1, 20-pixel tabs and bounds x 0, width 176, its right
            // edge is at 136.
            g.drawImage(tabImg, bounds.x + bounds.width - ((settings.getTabCount() - slotIndex - 1) * tabImg.getWidth()), bounds.y, Graphics.RIGHT | Graphics.TOP);
        }

    }

    public abstract boolean handleEvent(Object source, long value, int code);

    public void onClose() {
    }

    public boolean handleKey(int key, int action) {
        boolean res = false;

        // Digits, star and pound are excluded so number keys that also map to LEFT/RIGHT game
        // actions keep their normal use.
        if ((action == Canvas.LEFT) && (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && (key != Canvas.KEY_STAR) && (key != Canvas.KEY_POUND)) {
            canvas.onMenuEvent(this, 1, 0);
            res = true;
        } else if ((action == Canvas.RIGHT) && (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && (key != Canvas.KEY_STAR) && (key != Canvas.KEY_POUND)) {
            canvas.onMenuEvent(this, 2, 0);
            res = true;
        } else {
            super.handleKey(key, action);
            // Keys passed on to the container report false whatever the container did with them.
            res = false;
        }

        return res;
    }

    public abstract boolean onMenuItem(int index);

    public abstract void onMenuSelected(int index, int tag);

    public final void showMenu(ListPanel v, int tag, int citySelected, int titleIndex) {
        // centered popup list panel
        menu = v;
        menu.setTitle(AppSettings.getString(titleIndex));

        // Width is the screen minus 40 and at most 210. Below 110 the screen minus 16 is used
        // instead, so a 128-wide screen gives 112.
        int w = bounds.width - 40;
        if (w < 110) {
            w = bounds.width - 16;
        } else if (w > 210) {
            w = 210;
        }

        // Height is the screen minus 2, capped at 210.
        int h = bounds.height - 2;
        if (h < 80) {
            h = bounds.height - 2;
        } else if (h > 210) {
            h = 210;
        }

        menu.setBounds(0, 0, w, h);

        menu.setOrigin(bounds.width >> 1, bounds.height >> 1);
        menuTag = tag;
        menu.select(citySelected);
        // Screen commands are cleared while the menu is up. closeMenu restores them.
        canvas.setCommands(null, true, true);
        setActive(menu, true);
    }

    public final boolean closeMenu(Object sender, int event, int code) {
        boolean res = false;

        // event 1 confirms the selection, event 2 dismisses the menu
        if ((event == 1) || (event == 2)) {
            // The menu is deactivated before the callback, so onMenuSelected runs with no popup
            // active.
            setActive(null, true);
            if (event == 1) {
                if ((menu != null)) {
                    onMenuSelected(menu.selectedIndex, menuTag);
                }
            }
            menu = null;
            canvas.restoreCommands();
            repaintChild(this);
            res = true;
        }

        return res;
    }

    public synchronized final void addChild(Widget widget, boolean focusable) {
        if (widget != null) {
            // Listener is reassigned even for a widget already present. Duplicates are not
            // appended, but focusable ones are passed to addFocusable on every call.
            widget.listener = this;
            if (!children.contains(widget)) {
                children.addElement(widget);
            }

            if (focusable) {
                addFocusable(widget);
            }
        }
    }

    public final boolean isFocused(Widget widget) {
        boolean res = false;
        if ((widget != null) && (widget == focused)) {
            res = true;
        }

        return res;
    }

    /**
     * Both parameters are ignored. Only the presence of a running item decides.
     */
    public final boolean isOwnKey(int state, int key) {
        boolean res = false;
        if (activeItem != null) {
            res = true;
        }

        return res;
    }

    public final boolean handleOwnKey(int state, int key) {
        boolean res = false;
        if (activeItem != null) {
            res = true;
        }
        return res;
    }

    public final void onStatus(String message) {
        statusText = message;
        progress = 0;
        maxProgress = 100;
        opCount = 0;
        repaintChild(this);
        // Forces the status change onto the screen immediately instead of waiting for the next
        // paint cycle.
        canvas.serviceRepaints();
    }

    public final void onProgress(String status, int count, int max) {
        statusText = status;
        progress = count;
        maxProgress = max;
        opCount++;
        // Repaints on every fourth call or once progress reaches the maximum. Calls 1 to 3 only
        // store values, and call 4 repaints.
        if (((opCount & 3) == 0) || (progress >= maxProgress)) {
            opCount = 0;
            repaintChild(this);
        }
    }

    public final void onDone() {
        // Flushes any pending progress repaint before the item is cleared and commands come back.
        canvas.serviceRepaints();
        activeItem = null;
        canvas.restoreCommands();
        repaintChild(this);
    }

    public final void showNextScreen() {
        // The about form is shown only when the intro is enabled and both the alerts and
        // show-intro settings are off.
        if (Main.introEnabled && !AppSettings.INSTANCE.alertsOn && !AppSettings.INSTANCE.showIntro) {
            AboutForm aboutForm = new AboutForm();
            aboutForm.updateInfo();
            Main.showScreen(aboutForm);
        }
    }
}
