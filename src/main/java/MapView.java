/*
 * Builds a clock view from an analog clock, a digital clock (MainScreen) and a city-name label,
 * added in that order, and keeps both clocks on the same time zone. The mode given to the
 * constructor is held by the digital clock. It later picks which block of the packed settings
 * table updateLayout reads and whether paintSelf draws arrows beside the label. setSelection
 * resolves a city into the shared zone object and pushes it to both clocks, while animate, tick
 * and setActive forward time and display state to both clocks in the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends WidgetContainer {

    public final MainScreen digitalClock;
    public final AnalogClock analogClock;
    public final TextWidget nameLabel;

    /**
     * Working zone handed to both clocks; setSelection refills it through fillZone, and when no
     * city is resolved the clocks receive its previous contents again.
     */
    private CustomTimeZone zone = new CustomTimeZone(0, "");

    public MapView(MenuCanvas appContext, Image background, boolean primary, int mode) {
        super(appContext);

        // Copies the home zone into this view's own zone object.
        zone.copyFrom(CustomTimeZone.getHomeZone());

        // The analog clock face first
        analogClock = new AnalogClock(primary);
        analogClock.background = background;
        analogClock.setThickness(1, 1);
        analogClock.setThickness(2, 2);
        analogClock.setThickness(4, 2);
        addChild(analogClock);

        // The digital clock second
        digitalClock = new MainScreen(primary, mode);
        addChild(digitalClock);

        // The city name third
        nameLabel = new TextWidget();
        // Outside mode 3 the label starts with no text; updateLayout and setSelection set it
        // later.
        if (mode != 3) {
            nameLabel.textChars = null;
        }
        addChild(nameLabel);
    }

    public final void updateLayout() {
        final AppSettings appSettings = AppSettings.INSTANCE;
        // Layout values come from the packed settings table
        final int[] settings = appSettings.packedValues;
        final int settingMode = digitalClock.mode;
        // Every mode reads the same layout from its own block. With base b (5 for mode 2, 93 for
        // mode 3, 54 otherwise), the clock position is at b and b+1, hand widths start at b+2,
        // label bounds are at b+27 to b+30, and the label string id is b+31.
        switch (settingMode) {
            case 2:
                analogClock.setPosition(settings[5], settings[6]);
                analogClock.applyHandWidths(7);

                analogClock.layoutCenter();
                digitalClock.layoutForMode();
                nameLabel.setText(appSettings.getString(36));
                nameLabel.setPadding(1, 0);
                nameLabel.setBounds(
                        settings[32],
                        settings[33],
                        settings[34],
                        settings[35]);
                break;
            case 3:
                analogClock.setPosition(settings[93], settings[94]);
                analogClock.applyHandWidths(95);

                analogClock.layoutCenter();
                digitalClock.layoutForMode();
                nameLabel.setText(appSettings.getString(124));
                nameLabel.setPadding(1, 0);
                nameLabel.setBounds(
                        settings[120],
                        settings[121],
                        settings[122],
                        settings[123]);
                break;
            default:
                analogClock.setPosition(settings[54], settings[55]);
                analogClock.applyHandWidths(56);

                analogClock.layoutCenter();
                digitalClock.layoutForMode();
                nameLabel.setText(appSettings.getString(85));
                nameLabel.setPadding(1, 0);
                nameLabel.setBounds(
                        settings[81],
                        settings[82],
                        settings[83],
                        settings[84]);
                break;
        }
    }

    public final boolean animate(final Object token, final long currentTime, final int flush) {
        // Bit 4 of flush makes both clocks take their time straight from currentTime instead of
        // their normal update; either way both are then refreshed, and the method always returns
        // true.
        if ((flush & 4) == 0) {
            digitalClock.update(currentTime);
            analogClock.update(currentTime);
        } else {
            digitalClock.showTimeFromMillis(currentTime);
            analogClock.showTimeFromMillis(currentTime);
        }
        digitalClock.updateContent();
        analogClock.refreshIfDirty();
        return true;
    }

    public final synchronized void tick(final AltTimeZone time, final long interpolation) {
        digitalClock.setAltTime(time, interpolation);
        analogClock.setAltTime(time, interpolation);
    }

    public final void setActive(final boolean active) {
        digitalClock.setShowHourMinute(active);
        analogClock.setShowHourMinute(active);
    }

    /**
     * Selects the city shown on the map, either the given one or the one at the given index.
     */
    public final synchronized void setSelection(final int cityIndex, ZoneInfo currentCity, final long interpolation) {
        // An explicit city wins over the index; a failed lookup, such as an index past the end, is
        // swallowed and treated as no city.
        if (currentCity == null && cityIndex >= 0) {
            try {
                final SortedVector cities = AppSettings.INSTANCE.getCities();
                currentCity = (ZoneInfo) cities.elementAt(cityIndex);
            } catch (Exception ignore) {
            }
        }
        if (currentCity != null) {
            // fillZone's return value replaces zone, so whatever object it hands back becomes the
            // shared zone.
            zone = currentCity.fillZone(zone);
            nameLabel.setText(new String(currentCity.name));
        } else {
            nameLabel.setText(null);
        }
        digitalClock.setZone(zone, interpolation);
        analogClock.setZone(zone, interpolation);
        // Marks the container for repaint.
        dirty = true;
    }

    public final void paintSelf(final Graphics screen, final Rect clip) {
        // Only mode 3 draws the arrows, placed at the top-right corner of the label bounds.
        if (digitalClock.mode == 3) {
            final Rect r = nameLabel.bounds;
            AppSettings.INSTANCE.drawArrows(screen, r.x + r.width, r.y);
        }
    }

}
