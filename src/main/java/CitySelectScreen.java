import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// City selection screen: shows 3 or 5 city cells and forwards animation events to them.
public final class CitySelectScreen extends BaseScreen implements CommandListener
{
    // Total number of city cells to display
    private static final int itemCount = AppSettings.INSTANCE.packedValues[0xCD];
    // Shared zone wrapper passed to the secondary cells
    private final AltTimeZone cache = new AltTimeZone();
    // City name labels shown in the city-picker list
    private String[] cities;
    // MapView children, one per city cell
    private MapView[] clocks;

    // Lays out city cells from AppSettings packed geometry and populates initial selections
    public CitySelectScreen(MenuCanvas canvas)
    {
        super(canvas);
        // Set before any cell is built or selected.
        super.slotIndex = 0;

        // Cache the packed coordinate array for this screen
        int[] packed = AppSettings.INSTANCE.packedValues;
        // One MapView per city cell
        clocks = new MapView[itemCount];

        // Clock image for the primary city cell
        Image big = AppSettings.INSTANCE.getClockImage(packed[4]);
        // Clock image for the secondary city cells
        Image small = AppSettings.INSTANCE.getClockImage(packed[53]);

        // Cell 0: primary city
        MapView cell0 = new MapView(canvas, big, true, 2);
        // Cell 0 takes its geometry from packed[0..3] and its clock image from packed[4].
        cell0.setPosition(packed[0], packed[1]);
        cell0.setSize(packed[2], packed[3]);
        cell0.updateLayout();
        // Only the primary cell starts active. The secondary cells are built with the small image
        // and false/1 instead of true/2.
        cell0.setActive(true);
        addChild(cell0);
        clocks[0] = cell0;

        // Cell 1: first secondary city
        MapView cell1 = new MapView(canvas, small, false, 1);
        // Secondary geometry is not in cell order: cell 1 uses packed[37..40], cell 3 uses
        // [41..44], cell 2 uses [45..48] and cell 4 uses [49..52].
        cell1.setPosition(packed[37], packed[38]);
        cell1.setSize(packed[39], packed[40]);
        cell1.updateLayout();
        cell1.setActive(false);
        addChild(cell1);
        clocks[1] = cell1;

        // Cell 2: second secondary city
        MapView cell2 = new MapView(canvas, small, false, 1);
        cell2.setPosition(packed[45], packed[46]);
        cell2.setSize(packed[47], packed[48]);
        cell2.updateLayout();
        cell2.setActive(false);
        addChild(cell2);
        clocks[2] = cell2;

        // Cells 3 and 4: present only when five cells are configured
        if (itemCount == 5)
        {
            // Cell 3: third secondary city
            MapView cell3 = new MapView(canvas, small, false, 1);
            cell3.setPosition(packed[41], packed[42]);
            cell3.setSize(packed[43], packed[44]);
            cell3.updateLayout();
            cell3.setActive(false);
            addChild(cell3);
            clocks[3] = cell3;

            // Cell 4: fourth secondary city
            MapView cell4 = new MapView(canvas, small, false, 1);
            cell4.setPosition(packed[49], packed[50]);
            cell4.setSize(packed[51], packed[52]);
            cell4.updateLayout();
            cell4.setActive(false);
            addChild(cell4);
            clocks[4] = cell4;
        }

        // Only populate selections once city data has been loaded
        if (AppSettings.INSTANCE.getCities() != null)
        {
            // Initialize cells 0-2, and 3-4 when five cells are configured
            onMenuSelected(AppSettings.INSTANCE.getCityId(0), 0);
            onMenuSelected(AppSettings.INSTANCE.getCityId(1), 1);
            onMenuSelected(AppSettings.INSTANCE.getCityId(2), 2);
            if (itemCount == 5)
            {
                onMenuSelected(AppSettings.INSTANCE.getCityId(3), 3);
                onMenuSelected(AppSettings.INSTANCE.getCityId(4), 4);
            }
        }
    }

    // No action on show
    public final void onClose()
    {
    }

    // Builds the menu items and city name placeholders
    public final void initialize()
    {
        // Running index into the menu items array
        int i = 0;
        // Six slots are allocated, but how many get filled depends on the flags below. Unfilled
        // slots stay null.
        super.items = new String[6];

        super.items[i++] = AppSettings.getString(0x1E);
        super.items[i++] = AppSettings.getString(0x11);
        super.items[i++] = AppSettings.getString(0x1F);
        super.items[i++] = AppSettings.getString(0x7C);

        // Optional entries shift position. With splashShown false, the 0x85 entry lands in slot 4
        // instead of slot 5.
        if (EmptyForm.splashShown)
        {
            super.items[i++] = AppSettings.getString(0x78);
        }

        if (!(AppSettings.INSTANCE.alertsOn) && AboutForm.aboutShown)
        {
            // i is not incremented here, so this must stay the last entry written.
            super.items[i] = AppSettings.getString(0x85);
        }

        // City name array: element 0 gets a preset label, the rest stay empty until a city is set
        cities = new String[itemCount];
        cities[0] = AppSettings.getString(0x20);
        for (int idx = 1; idx < cities.length; idx++)
        {
            cities[idx] = "";
        }
    }

    // Runs the action for the chosen menu item
    public final boolean onMenuItem(int index)
    {
        // True when the item was handled
        boolean consumed = false;

        switch (index)
        {
            case 0:
            {
                // Open the city-picker list (IMPLICIT type) filled with city names
                List cityList = new List("Select city", List.IMPLICIT);
                cityList.addCommand(super.canvas.selectCommand);
                cityList.addCommand(MenuCanvas.menuCommand);
                cityList.setCommandListener(this);
                // Row n holds cell n's name, so the selected row index doubles as the cell index
                // in commandAction.
                for (int idx = 0; idx < cities.length; idx++)
                {
                    cityList.append(cities[idx], null);
                }
                // Switch to the city list screen
                Main.showScreen(cityList);
                consumed = true;
            }
            break;

            case 1:
            {
                // Open the Settings sub-menu
                SettingsMenu gameMenu = new SettingsMenu();
                gameMenu.show(super.canvas);
                consumed = true;
            }
            break;

            case 2:
            {
                Main.showVersionAlert(super.canvas);
                consumed = true;
            }
            break;

            case 3:
            {
                Main.instance.showError(AppSettings.getString(0x7D));
                consumed = true;
            }
            break;

            case 4:
            {
                consumed = true;
            }
            break;

            case 5:
            {
                consumed = true;
            }
            break;

            default:
            break;
        }

        return consumed;
    }

    // Handles city-list selection and back events from the LCDUI List screen
    public final void commandAction(Command cmd, Displayable screen)
    {
        if (screen instanceof List)
        {
            if ((cmd == super.canvas.selectCommand) || (cmd == List.SELECT_COMMAND))
            {
                // User selected a city: open the sub-menu at the chosen index
                int sel = ((List) screen).getSelectedIndex();
                // sel is a cell index, and getCityId(sel) is the city currently assigned to that
                // cell.
                showMenu(MenuCanvas.createPanel(this), sel, AppSettings.INSTANCE.getCityId(sel), 0x2F);
            }
        }

        // Return to the main canvas in all cases
        Main.showScreen(super.canvas);
    }

    // Attaches/detaches the screen to the render engine on focus changes
    public final boolean onTraverse(WidgetContainer node, boolean hasFocus)
    {
        super.onTraverse(node, hasFocus);
        if (hasFocus)
        {
            Main.getEngine().setListener(this);
            if (AppSettings.INSTANCE.getCities() != null)
            {
                // Animate all cells and repaint the canvas
                long now = System.currentTimeMillis();
                for (int idx = 0; idx < clocks.length; idx++)
                {
                    // Unlike handleEvent, this loop has no null check, so it relies on every slot
                    // of clocks being filled.
                    clocks[idx].animate(null, now, 5);
                }
                super.canvas.repaint();
            }

            // Show the next screen once, when enabled or expired
            if (((AppSettings.INSTANCE.enabled) || (AppSettings.INSTANCE.isExpired())) && !(AppSettings.initialized))
            {
                AppSettings.initialized = true;
                showNextScreen();
            }
        }
        else
        {
            Main.getEngine().detachScreen(this);
        }
        return true;
    }

    // Assigns the city record at listId to the given cell
    public final void onMenuSelected(int listId, int cellIndex)
    {
        // All loaded city records
        Vector cities = AppSettings.INSTANCE.getCities();
        // Anchor time for animations
        long now = System.currentTimeMillis();
        // Guard against missing data or out-of-range indices
        if ((cities == null) || (listId < 0) || (listId >= cities.size()) || (cellIndex < 0) || (cellIndex >= itemCount))
        {
            return;
        }
        // City record for the chosen entry
        ZoneInfo entry = (ZoneInfo) cities.elementAt(listId);
        // The id is stored even when the record at listId is null.
        AppSettings.INSTANCE.setCityId(cellIndex, listId);
        clocks[cellIndex].setSelection(listId, entry, now);
        if (entry != null)
        {
            if (cellIndex == 0)
            {
                // Primary city changed: apply its zone and update the other cells
                CustomTimeZone tz = entry.fillZone(null);
                cache.setAltZone(tz);
                CustomTimeZone.setHomeZone(tz);
                for (int idx = 1; idx < clocks.length; idx++)
                {
                    clocks[idx].tick(cache, now);
                }
            }
            else
            {
                // Secondary city: store its display name for the picker list
                this.cities[cellIndex] = new String(entry.name);
            }
        }
    }

    // Forwards engine events to each city cell
    public final boolean handleEvent(Object event, long now, int inputPoint)
    {
        // With itemCount other than 3 or 5, slots from index 3 up are never filled, so they are
        // skipped here.
        for (int idx = 0; idx < itemCount; idx++)
        {
            if ((clocks[idx]) != null)
            {
                clocks[idx].animate(event, now, inputPoint);
            }
        }
        return true;
    }

    // Paints the base screen, then the cell-separator lines
    public final void paintSelf(Graphics g, Rect clip)
    {
        super.paintSelf(g, clip);
        // Packed line segment coordinates for the cell-separator lines
        int[] lines = AppSettings.INSTANCE.lookup;
        // 138 is RGB 0x00008A: red and green are 0 and blue is 138.
        g.setColor(138);
        // lookup holds groups of four values (x1, y1, x2, y2). Its length must be a multiple of 4.
        for (int i = 0; i < lines.length; i += 4)
        {
            g.drawLine(lines[i], lines[i + 1], lines[i + 2], lines[i + 3]);
        }
        // Drop the last menu item while alertsOn is set
        if (AppSettings.INSTANCE.alertsOn)
        {
            // Rechecked on every paint, so the last entry drops even if alertsOn turns on after
            // initialize ran.
            super.items[5] = null;
        }
    }
}
