/*
 * Shows a DayNightMap with a marker on the selected city, a MapView child showing that city
 * through setSelection, and the menu inherited from BaseScreen. The selection is a static index
 * that is also stored in AppSettings city slot 5, and onMenuSelected wraps it, stores it and
 * updates the clock. Activation through onTraverse registers the screen as listener for the map
 * and the engine. Deactivation pauses the map and detaches the screen from the engine. onClose
 * stops the map for good.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherScreen2 extends BaseScreen {
    /**
     * Child view updated by onMenuSelected; handleEvent returns its animate result.
     */
    private MapView clock;
    /**
     * Set to null by onClose; paintSelf and handleEvent check for that.
     */
    private DayNightMap map;
    private int mapX;
    private int mapY;

    /**
     * Static, so it is shared by every instance; it starts at 1 and is replaced from slot 5 on
     * each activation.
     */
    private static int selectedIndex = 1;
    /**
     * Multi-tap state for nextKeyChar; reset after arrow and FIRE keys, kept between letter keys.
     */
    private int[] keyBuffer = new int[2];


    /**
     * The map offset comes from packedValues[86] and [87]. The same values are kept in mapX and
     * mapY, where paintSelf uses them to place the line under the map.
     */
    public WeatherScreen2(MenuCanvas canvas) {
        super(canvas);

        slotIndex = 1;
        AppSettings instance = AppSettings.INSTANCE;
        DayNightMap map;
        (this.map = map = new DayNightMap()).offsetX = this.mapX = AppSettings.INSTANCE.
                                                                      packedValues[86];
        map.offsetY = this.mapY = AppSettings.INSTANCE.packedValues[87];
        map.reset();
        // packedValues[92] picks the clock image, [88] and [89] set its position and [90] and [91]
        // its size; updateLayout runs after the size is set.
        Image image = instance.getClockImage(instance.packedValues[92]);
        MapView clock;
        (clock = new MapView(canvas, image, false, 3)).setPosition(
                instance.packedValues[88], instance.packedValues[89]);
        clock.setSize(instance.packedValues[90], instance.packedValues[91]);
        clock.updateLayout();
        addChild(clock);
        this.clock = clock;
        AppSettings.resetState(this.keyBuffer);
    }

    /**
     * Stops and drops the map. After this, paintSelf skips the map and handleEvent skips its
     * refresh.
     */
    public final void onClose() {
        if (map != null) {
            map.stopWorker();
            map.clearListener();
            map = null;
        }
    }

    /**
     * Fills six slots from the string table. The optional labels take the next free slot, so
     * string 133 lands at index 4 when splashShown is false, and unused slots stay null.
     */
    public final void initialize() {
        int item = 0;
        
        items = new String[6];
        items[item++] = AppSettings.getString(29);
        items[item++] = AppSettings.getString(17);
        items[item++] = AppSettings.getString(31);
        items[item++] = AppSettings.getString(124);
        
        if (EmptyForm.splashShown) {
            items[item++] = AppSettings.getString(120);
        }

        if (!AppSettings.INSTANCE.alertsOn && AboutForm.aboutShown) {
            items[item] = AppSettings.getString(133);
        }
    }

    /**
     * Handles the chosen menu item
     * 
     * @param index Menu item index
     */
    public final boolean onMenuItem(int index) {
        // Returns false for index 0 and for unknown indexes, and true for the rest. Indexes 4 and
        // 5 are consumed without any action.
        boolean processed = false;

        switch (index) {
        case 0:
            this.showMenu(MenuCanvas.createPanel(this), 0, selectedIndex,
                          47);
            break;

        case 1:
            new SettingsMenu().show(this.canvas);
            processed = true;
            break;

        case 2:
            Main.showVersionAlert(this.canvas);
            processed = true;
            break;

        case 3:
            Main.instance.showError(AppSettings.
                                    getString(126));
            processed = true;
            break;

        case 4:
            processed = true;
            break;

        case 5:
            processed = true;
            break;
        }
        return processed;
    }

    /**
     * Draws the map, the marker at selectedIndex and a line in colour 160 just below the map, as
     * wide as the map. Then it hides menu slot 5 when alerts are on, before the menu is painted.
     */
    public final synchronized void paintSelf(Graphics g, Rect clip) {
        if (this.map != null) {
            this.map.drawMap(g);
            this.map.drawMarker(g, selectedIndex);
            int x = this.mapX;
            int y = this.mapY + this.map.height;
            g.setColor(160);
            g.drawLine(x, y, x + this.map.width - 1, y);

        }
        if (AppSettings.INSTANCE.alertsOn)
            items[5] = null;
        
        super.paintSelf(g, clip);

    }

    public final boolean onTraverse(WidgetContainer parent, boolean active) {
        super.onTraverse(parent, active);

        // On activation the screen registers for engine events and reselects the city stored in
        // slot 5. showNextScreen runs once, guarded by AppSettings.initialized.
        if (active) {
            this.map.reset();
            this.map.setListener(this);
            Main.getEngine().setListener(this);

            // onMenuSelected clamps the stored id and writes it back to slot 5.
            selectedIndex = AppSettings.INSTANCE.getCityId(5);
            onMenuSelected(selectedIndex, 0);

            if ((AppSettings.INSTANCE.enabled ||
                 AppSettings.INSTANCE.isExpired()) &&
                !AppSettings.initialized) {
                AppSettings.initialized = true;
                showNextScreen();
            }

        }
        else {
            // On deactivation the map pauses and engine events stop until the next activation.
            this.map.pause();
            Main.getEngine().detachScreen(this);
        }

        return true;
    }

    public final void refresh() {
        this.canvas.repaint();
    }

    public final void refreshView() {
        this.canvas.repaint();
    }

    /**
     * A key with no character, where nextKeyChar returns '\0', goes to BaseScreen. A letter key
     * tries up to three characters of that key until findFirst finds a city starting with one.
     */
    public final boolean handleKey(int key, int t) {
        boolean handled = true;
        boolean reset = true;

        // Game actions come with key <= 0. FIRE reselects the stored city, while UP and DOWN step
        // to the previous or next city.
        if ((t == Canvas.FIRE) && (key <= 0)) {
            onMenuSelected(AppSettings.INSTANCE.getCityId(5), 0);

        }
        else {
            if ((t == Canvas.UP) && (key <= 0)) {
                onMenuSelected(selectedIndex - 1, 0);

            }
            else {
                if ((t == Canvas.DOWN) && (key <= 0)) {
                    onMenuSelected(selectedIndex + 1, 0);

                }
                else {
                    reset = false;
                    char ch = AppSettings.nextKeyChar(key,
                            this.keyBuffer);

                    if (ch != '\0') {
                        int idx = -1;
                        byte[] typed = new byte[1];
                        SortedVector items = AppSettings.INSTANCE.
                                             getCities();

                        for (int i = 1; i < 4; i++) {
                            if (items != null) {

                                typed[0] = (byte) ch;

                                // ZoneInfo.EMPTY is passed as the comparator for the one-byte
                                // prefix search.
                                idx = items.findFirst(typed, ZoneInfo.EMPTY);
                            }

                            if (idx >= 0) {
                                onMenuSelected(idx, 0);
                                break;
                            }

                            ch = AppSettings.
                                 nextKeyChar(key, this.keyBuffer);
                        }

                    }
                    else {
                        handled = super.handleKey(key, t);
                    }
                }
            }
        }

        // Only arrow and FIRE keys reset the multi-tap state.
        if (reset)
            AppSettings.resetState(this.keyBuffer);

        return handled;
    }

    /**
     * Wraps around the list: with 10 cities, -1 becomes 9 and 10 becomes 0. Slot 5 and
     * selectedIndex are written before the lookup, so they change even if the clock update throws,
     * and any such exception is ignored.
     */
    public final void onMenuSelected(int idx, int rv) {
        Vector items = AppSettings.INSTANCE.getCities();
        if (idx < 0)
            idx = items.size() - 1;

        if (idx >= items.size())
            idx = 0;

        AppSettings.INSTANCE.setCityId(5, idx);
        selectedIndex = idx;

        try {
            ZoneInfo w = (ZoneInfo) items.elementAt(selectedIndex);
            this.clock.setSelection(selectedIndex, w,
                                   System.currentTimeMillis());
            refresh();

        }
        catch (Exception ee) {
        }
    }

    public final boolean handleEvent(Object driver, long code, int point) {
        // The map refresh is skipped once onClose has dropped the map.
        if (this.map != null)
            this.map.requestRefresh(driver, code, point);

        // The clock animation decides whether the event was handled.
        return this.clock.animate(driver, code, point);
    }
}
