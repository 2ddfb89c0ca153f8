import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends WidgetContainer {

    public final MainScreen trackLayer;
    public final AnalogClock imageLayer;
    public final TextWidget textLayer;

    /**
     * This is reused for every selection. fillZone may return another object, so its result is
     * stored back.
     */
    private CustomTimeZone titleStyle = new CustomTimeZone(0, "");

    public MapView(MenuCanvas appContext, Image background, boolean isLaptop, int mode) {
        super(appContext);

        titleStyle.copyFrom(CustomTimeZone.getHomeZone());

        // Map background added to first layer
        imageLayer = new AnalogClock(isLaptop);
        imageLayer.background = background;
        imageLayer.setThickness(1, 1);
        imageLayer.setThickness(2, 2);
        imageLayer.setThickness(4, 2);
        addChild(imageLayer);

        // Track second layer
        trackLayer = new MainScreen(isLaptop, mode);
        addChild(trackLayer);

        // Text third
        textLayer = new TextWidget();
        // Text characters are kept only in mode 3, which is also the only mode whose paintSelf
        // draws arrows.
        if (mode != 3) {
            textLayer.textChars = null;
        }
        addChild(textLayer);
    }

    public final void updateLayout() {
        final AppSettings appSettings = AppSettings.INSTANCE;
        // Layout values come from the packed settings table
        final int[] settings = appSettings.packedValues;
        final int settingMode = trackLayer.mode;
        // Each mode reads its own block of packedValues. For example, mode 2 takes the position
        // from 5..6, the hand widths from 7, the text bounds from 32..35 and string 36.
        switch (settingMode) {
            case 2:
                imageLayer.setPosition(settings[5], settings[6]);
                imageLayer.applyHandWidths(7);

                imageLayer.layoutCenter();
                trackLayer.layoutForMode();
                textLayer.setText(appSettings.getString(36));
                textLayer.setPadding(1, 0);
                textLayer.setBounds(
                        settings[32],
                        settings[33],
                        settings[34],
                        settings[35]);
                break;
            case 3:
                imageLayer.setPosition(settings[93], settings[94]);
                imageLayer.applyHandWidths(95);

                imageLayer.layoutCenter();
                trackLayer.layoutForMode();
                textLayer.setText(appSettings.getString(124));
                textLayer.setPadding(1, 0);
                textLayer.setBounds(
                        settings[120],
                        settings[121],
                        settings[122],
                        settings[123]);
                break;
            default:
                imageLayer.setPosition(settings[54], settings[55]);
                imageLayer.applyHandWidths(56);

                imageLayer.layoutCenter();
                trackLayer.layoutForMode();
                textLayer.setText(appSettings.getString(85));
                textLayer.setPadding(1, 0);
                textLayer.setBounds(
                        settings[81],
                        settings[82],
                        settings[83],
                        settings[84]);
                break;
        }
    }

    public final boolean animate(final Object token, final long currentTime, final int flush) {
        // Bit 4 of flush selects the quick time update.
        if ((flush & 4) == 0) {
            trackLayer.update(currentTime);
            imageLayer.update(currentTime);
        } else {
            trackLayer.showTimeFromMillis(currentTime);
            imageLayer.showTimeFromMillis(currentTime);
        }
        trackLayer.updateContent();
        imageLayer.refreshIfDirty();
        return true;
    }

    public final synchronized void tick(final AltTimeZone time, final long interpolation) {
        trackLayer.setAltTime(time, interpolation);
        imageLayer.setAltTime(time, interpolation);
    }

    public final void setActive(final boolean active) {
        trackLayer.setShowHourMinute(active);
        imageLayer.setShowHourMinute(active);
    }

    /**
     * Selects the city shown on the map, either the given one or the one at the given index.
     */
    public final synchronized void setSelection(final int cityIndex, ZoneInfo currentCity, final long interpolation) {
        // The city is looked up by index only when none is given. A failed lookup leaves it null,
        // which clears the text.
        if (currentCity == null && cityIndex >= 0) {
            try {
                final SortedVector cities = AppSettings.INSTANCE.getCities();
                currentCity = (ZoneInfo) cities.elementAt(cityIndex);
            } catch (Exception ignore) {
            }
        }
        if (currentCity != null) {
            titleStyle = currentCity.fillZone(titleStyle);
            textLayer.setText(new String(currentCity.name));
        } else {
            textLayer.setText((String) null);
        }
        trackLayer.setZone(titleStyle, interpolation);
        imageLayer.setZone(titleStyle, interpolation);
        // The flag is set so the container repaints after the zone change.
        dirty = true;
    }

    public final void paintSelf(final Graphics screen, final Rect clip) {
        if (trackLayer.mode == 3) {
            final Rect r = textLayer.bounds;
            AppSettings.INSTANCE.drawArrows(screen, r.x + r.width, r.y);
        }
    }

}
