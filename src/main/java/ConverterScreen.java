/*
 * A converter screen that shows two or three numeric fields, each bound to one entry of the
 * store's entry list, and converts the number typed into the selected field into the others using
 * the entries' rate values. The constructor lays out labels, fields, three summary lines, a
 * last-update label and an optional update button from blocks of AppSettings.packedValues. Events
 * 1, 3 and 101 from the fields reach onChildEvent, which selects a field, opens the entry picker
 * or runs recalculate. Picker choices come back through onMenuSelected, which stores the choice
 * and refreshes fields and summary. onTraverse restores and saves the selected field and its text
 * through AppSettings, while startDownload, cancelDownload, the state field and paintSelf together
 * drive the progress dialog of a DownloadTask.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConverterScreen
extends BaseScreen
implements LifecycleListener,
CommandListener {
    /**
     * Branches test for exactly three fields and treat any other count as two. currencies[1] is
     * always read, so at least two are assumed.
     */
    private static final int FIELD_COUNT = AppSettings.INSTANCE.packedValues[208];
    /**
     * inputFields, currencyLabels and currencies are parallel arrays: slot i holds the field, its
     * label and the entry whose rate converts it.
     */
    private NumericField[] inputFields = new NumericField[FIELD_COUNT];
    /**
     * The field whose text is the source of every conversion; setSelectedIndex keeps it inside
     * inputFields.
     */
    public int selectedIndex = 0;
    private TextWidget[] currencyLabels = new TextWidget[FIELD_COUNT];
    private TextWidget summaryLine1;
    private TextWidget summaryLine2;
    private TextWidget summaryLine3;
    private TextWidget updatedLabel = new TextWidget();
    private BorderedIconLabel updateButton = new BorderedIconLabel();
    private AppSettings resources = null;
    /**
     * Replaced per slot by onMenuSelected; recalculate reads rate from these entries and
     * updateSummary reads label and rate.
     */
    private ContentEntry[] currencies = new ContentEntry[FIELD_COUNT];
    public WeatherLoader store = new WeatherLoader();
    /**
     * Both are passed as extra arguments to multiply in recalculate, and workValue1 also receives
     * the quotients shown by updateSummary.
     */
    public HighAccuracy workValue1 = new HighAccuracy();
    public HighAccuracy workValue2 = new HighAccuracy();
    /**
     * Set to 2 by onStart, 3 by onStop and 1 by onDestroy; paintSelf draws the waiting dialog
     * without a task only while it is 2.
     */
    private int state;
    /**
     * Set by cancelDownload and cleared by startDownload; paintSelf uses it to choose between the
     * cancel title and the live status text.
     */
    private boolean cancelled;
    private Command confirmCommand;
    private Command backCommand;
    /**
     * timeText is rebuilt by refreshDisplay, titleText and progressText by paintSelf; hintText is
     * only passed on to drawProgressDialog.
     */
    private TextBuffer timeText = new TextBuffer(40);
    private TextBuffer titleText = new TextBuffer(40);
    private TextBuffer progressText = new TextBuffer(40);
    private TextBuffer hintText = new TextBuffer(40);
    private Image currencyImage;

    /**
     * Layout comes from packedValues in blocks of four (x, y, width, height): labels start at 153
     * + 4i, fields at 166 + 4i, summary lines at 179 + 4i, and the update label at 192. With three
     * slots, slot 2 uses 161..164 for its label and 174..177 for its field, so the blocks do not
     * overlap.
     */
    public ConverterScreen(MenuCanvas menuCanvas) {
        super(menuCanvas);
        this.slotIndex = 3;
        this.resources = AppSettings.INSTANCE;
        Vector entries = this.store.getEntries();
        // clearKey is static, so this value applies to every NumericField.
        NumericField.clearKey = this.resources.packedValues[211];
        Font font = this.resources.fontAt(152);
        for (int i = 0; i < FIELD_COUNT; ++i) {
            int currency = this.resources.getCurrencyIndex(i);
            int offset = i << 2;
            // Negative or out-of-range stored indices fall back to the first entry, so the
            // entry list must not be empty.
            if (currency < 0 || currency >= entries.size()) {
                currency = 0;
            }
            this.currencies[i] = (ContentEntry)entries.elementAt(currency);
            this.currencyLabels[i] = new TextWidget();
            this.currencyLabels[i].setBounds(this.resources.packedValues[153 + offset], this.resources.packedValues[154 + offset], this.resources.packedValues[155 + offset], this.resources.packedValues[156 + offset]);
            this.currencyLabels[i].alignment = 3;
            this.currencyLabels[i].setColor(this.resources.packedValues[150], 0);
            this.currencyLabels[i].setColor(this.resources.packedValues[151], 1);
            this.addChild(this.currencyLabels[i]);
            this.currencyLabels[i].setText(new StringBuffer(String.valueOf(this.currencies[i].label)).append(':').toString());
            this.currencyLabels[i].setFont(font);
            // A maxDigits of 9 gives each field a maxLength of 9, the same width as the
            // nine-character overflow marker in NumericField.paintText.
            this.inputFields[i] = new NumericField(this.resources.packedValues[166 + offset], this.resources.packedValues[167 + offset], this.resources.packedValues[168 + offset], this.resources.packedValues[169 + offset], 9);
            this.inputFields[i].setColor(this.resources.packedValues[146], 0);
            this.inputFields[i].setColor(this.resources.packedValues[147], 1);
            this.inputFields[i].setColor(this.resources.packedValues[148], 2);
            this.inputFields[i].setColor(this.resources.packedValues[149], 3);
            // precision is static in NumericField, so this sets three decimal places for all
            // fields, not just this one.
            this.inputFields[i].setPrecision(3);
            this.addChild(this.inputFields[i]);
            // Each field is focusable and gets this screen as parent; onChildEvent identifies the
            // sender by comparing it with inputFields.
            this.addFocusable(this.inputFields[i]);
            this.inputFields[i].parent = this;
        }
        Font summaryFont = this.resources.fontAt(178);
        TextWidget[] summaryLines = new TextWidget[3];
        for (int i = 0; i < summaryLines.length; ++i) {
            int offset = i << 2;
            int x = this.resources.packedValues[179 + offset];
            int y = this.resources.packedValues[180 + offset];
            int width = this.resources.packedValues[181 + offset];
            int height = this.resources.packedValues[182 + offset];
            summaryLines[i] = new TextWidget();
            summaryLines[i].setBounds(x, y, width, height);
            summaryLines[i].setFont(summaryFont);
            this.addChild(summaryLines[i]);
        }
        this.summaryLine1 = summaryLines[0];
        this.summaryLine2 = summaryLines[1];
        this.summaryLine3 = summaryLines[2];
        Font updatedFont = this.resources.fontAt(191);
        this.updatedLabel.setBounds(this.resources.packedValues[192], this.resources.packedValues[193], this.resources.packedValues[194], this.resources.packedValues[195]);
        this.updatedLabel.setFont(updatedFont);
        this.addChild(this.updatedLabel);
        // The button is built and added only when an update image is loaded.
        if (this.resources.updateImage != null) {
            this.updateButton.setColor(this.resources.packedValues[146], 0);
            this.updateButton.setColor(this.resources.packedValues[201], 2);
            this.updateButton.setBorderColor(this.resources.packedValues[202]);
            this.updateButton.setColor(this.resources.packedValues[200], 3);
            this.updateButton.setBackColor(this.resources.packedValues[199]);
            this.updateButton.setTouchable(false);
            this.updateButton.setText(AppSettings.getString(105));
            this.updateButton.setFont(this.resources.fontAt(198));
            this.updateButton.alignment = 6;
            this.updateButton.alignFlags = 6;
            this.updateButton.setPadding(2, 0);
            this.updateButton.hasBorder = true;
            this.updateButton.setIcons(this.resources.updateImage, this.resources.updateImageRight, 2);
            Rect size = this.updateButton.measure();
            // The button is centred on packedValues[196]: with a centre of 120 and a measured
            // width of 60, x is 120 - 30 = 90.
            this.updateButton.setBounds(this.resources.packedValues[196] - (size.width >> 1), this.resources.packedValues[197], size.width, size.height);
            this.addChild(this.updateButton, true);
            this.updateButton.parent = this;
        }
        this.currencyImage = AppSettings.loadImage("curr");
    }

    /**
     * Builds "1 A", "= r B" and, with three slots, "= r C", where r is the other entry's rate
     * divided by the first entry's rate at three decimals. With rates 2 and 5 the second line
     * reads "= 2.500 B" before the point is swapped for the configured separator.
     */
    private void updateSummary() {
        StringBuffer buffer = new StringBuffer();
        // Stays empty with two slots, and summaryLine3 is then never given text.
        String label2 = "";
        buffer.append(this.currencies[0].label);
        String label0 = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.append(this.currencies[1].label);
        String label1 = buffer.toString();
        buffer.delete(0, buffer.length());
        if (FIELD_COUNT == 3) {
            buffer.append(this.currencies[2].label);
            label2 = buffer.toString();
        }
        this.currencies[1].rate.divide(this.currencies[0].rate, this.workValue1);
        this.workValue1.setScale(3);
        String rate = this.workValue1.toString().replace('.', this.resources.getNumberSeparator());
        this.summaryLine1.setText(new StringBuffer("1 ").append(label0).toString());
        this.summaryLine2.setText(new StringBuffer("= ").append(rate).append(" ").append(label1).toString());
        if (FIELD_COUNT == 3) {
            this.currencies[2].rate.divide(this.currencies[0].rate, this.workValue1);
            this.workValue1.setScale(3);
            rate = this.workValue1.toString().replace('.', this.resources.getNumberSeparator());
            this.summaryLine3.setText(new StringBuffer("= ").append(rate).append(" ").append(label2).toString());
        }
    }

    // Converts the value of the selected field into all other fields.
    private void recalculate(boolean repaint) {
        // repaint is true only for a text change (event 101); the other callers repaint the screen
        // or skip per-field repaints.
        int selected = this.selectedIndex;
        NumericField selectedField = this.inputFields[selected];
        // An empty source clears every other field instead of parsing, so no conversion runs on
        // empty text.
        if (selectedField.text.length() == 0) {
            for (int i = 0; i < FIELD_COUNT; ++i) {
                if (i == selected) continue;
                this.inputFields[i].clear();
                if (!repaint) continue;
                this.inputFields[i].requestRepaint();
            }
            return;
        }
        HighAccuracy selectedRate = this.currencies[selected].rate;
        // Fresh scratch values for the LIMIT comparison only, kept apart from the shared
        // workValue1 and workValue2 that multiply receives.
        HighAccuracy scratch1 = new HighAccuracy();
        HighAccuracy scratch2 = new HighAccuracy();
        for (int i = 0; i < FIELD_COUNT; ++i) {
            if (i == selected) continue;
            HighAccuracy value = selectedField.textToValue();
            // multiply writes into value itself, which is why the selected text is parsed
            // again for each target field. The result is value * rate(i) / rate(selected): 10 with
            // a selected rate of 2 and a target rate of 4 gives 10 * 4 / 2 = 20.
            value.multiply(this.currencies[i].rate, value, this.workValue1, this.workValue2);
            // A product at or above LIMIT is stored as LIMIT itself and is not divided by the
            // selected rate.
            if (value.atLeast(HighAccuracy.LIMIT, scratch1, scratch2)) {
                value.set(HighAccuracy.LIMIT);
            } else {
                value.divide(selectedRate, value);
            }
            // setDecimalValue rounds to the field precision and may drop decimals to fit
            // maxLength.
            this.inputFields[i].setDecimalValue(value);
            if (!repaint) continue;
            this.inputFields[i].requestRepaint();
        }
    }

    @Override
    public final void onMenuSelected(int selectedIndex, int slot) {
        // The index is saved before the lookup; if elementAt throws, the method returns with the
        // shown entry unchanged, and the constructor's range check maps such a stored index to
        // entry 0 when the screen is next built.
        this.resources.setCurrencyIndex(slot, selectedIndex);
        Vector entries = this.store.getEntries();
        ContentEntry contentEntry = null;
        try {
            contentEntry = (ContentEntry)entries.elementAt(selectedIndex);
        }
        catch (Exception exception) {
            return;
        }
        this.currencies[slot] = contentEntry;
        this.currencyLabels[slot].setText(new StringBuffer(String.valueOf(contentEntry.label)).append(":").toString());
        // Fields are updated without per-field repaints, then the summary lines are rebuilt from
        // the new rates.
        this.recalculate(false);
        this.updateSummary();
    }

    @Override
    public final void onClose() {
        // Stops the store and empties its entry list.
        this.store.stop();
        this.store.clearEntries();
    }

    @Override
    public final void initialize() {
        // Menu layout: 0 download, 1..FIELD_COUNT picker entries filled later by sendItems, then
        // settings, version and message entries, then two optional entries left null when their
        // condition fails. Three slots give indices 0..8 and two slots give 0..7.
        this.items = new String[FIELD_COUNT + 6];
        this.items[0] = AppSettings.getString(97);
        if (FIELD_COUNT == 3) {
            this.items[4] = AppSettings.getString(17);
            this.items[5] = AppSettings.getString(31);
            this.items[6] = AppSettings.getString(124);
            if (EmptyForm.splashShown) {
                this.items[7] = AppSettings.getString(120);
            }
            if (!AppSettings.INSTANCE.alertsOn && AboutForm.aboutShown) {
                this.items[8] = AppSettings.getString(133);
            }
        } else {
            this.items[3] = AppSettings.getString(17);
            this.items[4] = AppSettings.getString(31);
            this.items[5] = AppSettings.getString(124);
            if (EmptyForm.splashShown) {
                this.items[6] = AppSettings.getString(120);
            }
            if (!AppSettings.INSTANCE.alertsOn && AboutForm.aboutShown) {
                this.items[7] = AppSettings.getString(133);
            }
        }
        // These commands are attached to the licence form that startDownload shows.
        this.confirmCommand = new Command(AppSettings.getString(59), Command.OK, 0);
        this.backCommand = new Command(AppSettings.getString(60), Command.CANCEL, 0);
    }

    @Override
    public final void sendItems() {
        // The picker entries are rebuilt from the current labels on every send, so they follow
        // onMenuSelected changes.
        String prefix = AppSettings.getString(98);
        this.items[1] = new StringBuffer(String.valueOf(prefix)).append(" ").append(this.currencies[0].label).toString();
        this.items[2] = new StringBuffer(String.valueOf(prefix)).append(" ").append(this.currencies[1].label).toString();
        if (FIELD_COUNT == 3) {
            this.items[3] = new StringBuffer(String.valueOf(prefix)).append(" ").append(this.currencies[2].label).toString();
        }
        super.sendItems();
    }

    @Override
    public final boolean onMenuItem(int index) {
        // Indices follow initialize's layout: with three slots 1..3 open the picker for slots
        // 0..2, 4 settings, 5 version alert, 6 message, 0 download; with two slots everything
        // after the pickers moves down by one. Picker cases leave handled false, and the two
        // optional entries are only reported handled.
        boolean handled = false;
        if (FIELD_COUNT == 3) {
            switch (index) {
                case 2: {
                    int selectedIndex = this.resources.getCurrencyIndex(1);
                    this.showMenu(this.createPicker(this), 1, selectedIndex, 102);
                    break;
                }
                case 1: {
                    int selectedIndex = this.resources.getCurrencyIndex(0);
                    this.showMenu(this.createPicker(this), 0, selectedIndex, 102);
                    break;
                }
                case 3: {
                    int selectedIndex = this.resources.getCurrencyIndex(2);
                    this.showMenu(this.createPicker(this), 2, selectedIndex, 102);
                    break;
                }
                case 4: {
                    SettingsMenu settingsMenu = new SettingsMenu();
                    settingsMenu.show(this.canvas);
                    handled = true;
                    break;
                }
                case 5: {
                    Main.showVersionAlert(this.canvas);
                    handled = true;
                    break;
                }
                case 6: {
                    Main.instance.showError(AppSettings.getString(128));
                    handled = true;
                    break;
                }
                case 0: {
                    handled = this.startDownload();
                    break;
                }
                case 7: {
                    handled = true;
                    break;
                }
                case 8: {
                    handled = true;
                }
            }
        } else {
            switch (index) {
                case 1: {
                    int selectedIndex = this.resources.getCurrencyIndex(0);
                    this.showMenu(this.createPicker(this), 0, selectedIndex, 102);
                    break;
                }
                case 2: {
                    int selectedIndex = this.resources.getCurrencyIndex(1);
                    this.showMenu(this.createPicker(this), 1, selectedIndex, 102);
                    break;
                }
                case 4: {
                    Main.showVersionAlert(this.canvas);
                    handled = true;
                    break;
                }
                case 3: {
                    SettingsMenu settingsMenu = new SettingsMenu();
                    settingsMenu.show(this.canvas);
                    handled = true;
                    break;
                }
                case 5: {
                    Main.instance.showError(AppSettings.getString(128));
                    handled = true;
                    break;
                }
                case 0: {
                    handled = this.startDownload();
                    break;
                }
                case 6: {
                    handled = true;
                    break;
                }
                case 7: {
                    handled = true;
                }
            }
        }
        return handled;
    }

    public final ListPanel createPicker(BaseScreen baseScreen) {
        // Lists the store's current entries; the chosen position comes back to onMenuSelected.
        ListPanel listPanel = new ListPanel(baseScreen);
        listPanel.setItems(this.store.getEntries(), ContentEntry.instance);
        return listPanel;
    }

    /**
     * Does nothing while a task is active. With autoUpdate set it shows a form holding the licence
     * text and returns true; otherwise it clears cancelled, sets the canvas commands, starts a
     * DownloadTask for the currency URL and returns false. Synchronized together with
     * cancelDownload and refreshDisplay.
     */
    public final synchronized boolean startDownload() {
        boolean handled = false;
        if (this.activeItem == null) {
            if (AppSettings.autoUpdate) {
                Form displayable = new Form(AppSettings.getString(58));
                displayable.append(AppSettings.readEula());
                displayable.addCommand(this.confirmCommand);
                displayable.addCommand(this.backCommand);
                displayable.setCommandListener(this);
                Main.showScreen(displayable);
                handled = true;
            } else {
                this.cancelled = false;
                this.canvas.setCommands(this, false, true);
                this.activeItem = new DownloadTask(this.store, this);
                this.activeItem.url = AppSettings.getCurrencyUrl();
                this.activeItem.start();
            }
        }
        return handled;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Back returns to the canvas without starting anything.
        if (command == this.backCommand) {
            Main.showScreen(this.canvas);
        } else if (command == this.confirmCommand) {
            // The flag is cleared and saved before startDownload, otherwise that call would
            // show the form again.
            AppSettings.autoUpdate = false;
            this.resources.savePrefs();
            Main.showScreen(this.canvas);
            this.startDownload();
        }
        // Checked apart from the form's commands: the canvas menu command cancels a running task.
        if (command == MenuCanvas.menuCommand) {
            this.cancelDownload();
        }
    }

    @Override
    public final boolean handleEvent(Object source, long now, int flags) {
        // Always returns false, leaving every event unhandled here.
        return false;
    }

    private synchronized void cancelDownload() {
        if (this.activeItem != null) {
            // activeItem is not cleared here; paintSelf keeps drawing the dialog, with the cancel
            // title, while it stays set.
            this.cancelled = true;
            this.activeItem.interrupt();
            this.repaintChild(this);
        }
    }

    @Override
    public final boolean onTraverse(WidgetContainer parent, boolean active) {
        super.onTraverse(parent, active);
        // On activation the separator is pushed into NumericField's static field, and the saved
        // field index and its text are restored. On deactivation both are written back and the
        // store listener is removed.
        if (active) {
            NumericField.decimalSeparator = this.resources.getNumberSeparator();
            // The saved index is checked against the field count: a stored 5 with three fields
            // selects field 0.
            this.setSelectedIndex(this.resources.pageIndex);
            // The saved text goes straight into the field without parsing; refreshDisplay then
            // converts it into the other fields.
            this.inputFields[this.selectedIndex].text = this.resources.currencyCode;
            this.setFocused(this.inputFields[this.selectedIndex]);
            this.refreshDisplay();
            this.store.setListener(this);
            // AppSettings.initialized limits showNextScreen to the first activation that meets the
            // condition.
            if ((AppSettings.INSTANCE.enabled || AppSettings.INSTANCE.isExpired()) && !AppSettings.initialized) {
                AppSettings.initialized = true;
                this.showNextScreen();
            }
        } else {
            int selected = this.selectedIndex;
            this.resources.currencyCode = this.inputFields[selected].text;
            this.resources.pageIndex = selected;
            this.store.clearListener();
        }
        return true;
    }

    @Override
    public final boolean onKeyPressed(int key, int action) {
        return super.onKeyPressed(key, action);
    }

    /**
     * Recomputes fields and summary, then builds "<label>: <date>" from the store's lastSync time.
     * Any exception while building leaves timeText partly built, and the label still copies it.
     */
    public final synchronized void refreshDisplay() {
        this.recalculate(false);
        this.updateSummary();
        try {
            long l = this.store.lastSync;
            this.timeText.setText(AppSettings.getString(57));
            this.timeText.appendText(": ");
            // A lastSync of zero or less shows "N/A".
            if (l > 0L) {
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                date.setTime(l);
                calendar.setTime(date);
                // Calendar.MONTH counts from zero, so January is passed as 0.
                this.resources.writeDate(this.timeText, calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), -1, false);
            } else {
                this.timeText.appendText("N/A");
            }
        }
        catch (Exception exception) {
        }
        this.updatedLabel.setTextFrom(this.timeText);
        this.repaintChild(this);
    }

    @Override
    public final void onStart() {
        // With no active task, state 2 makes paintSelf show the waiting dialog.
        this.state = 2;
        this.repaintChild(this);
    }

    @Override
    public final void onStop() {
        this.state = 3;
        // Refreshes the fields, summary and update time.
        this.refreshDisplay();
    }

    @Override
    public final void onDestroy() {
        this.state = 1;
        this.repaintChild(this);
    }

    @Override
    public final boolean onChildEvent(Widget widget, int event) {
        boolean handled = false;
        if (widget == this.updateButton && event == 3) {
            this.startDownload();
            handled = true;
        }
        if (!handled && (event == 3 || event == 1 || event == 101)) {
            int i = 0;
            while (!handled && i < this.inputFields.length) {
                // The assignment marks the event handled as soon as the sender matches, which also
                // ends the loop.
                if (handled = this.inputFields[i] == widget) {
                    if (event == 1) {
                        this.setSelectedIndex(i);
                    } else if (event == 101) {
                        this.recalculate(true);
                    } else if (event == 3) {
                        int selected = this.selectedIndex;
                        int currency = this.resources.getCurrencyIndex(selected);
                        this.showMenu(this.createPicker(this), selected, currency, 102);
                        this.repaintChild(this);
                    }
                }
                ++i;
            }
        }
        return handled;
    }

    @Override
    public final void paintSelf(Graphics graphics, Rect clip) {
        // While alerts are on, the last optional menu entry (index 8 with three slots, 7 with two)
        // is removed on each paint.
        if (AppSettings.INSTANCE.alertsOn) {
            if (FIELD_COUNT == 3) {
                this.items[8] = null;
            } else {
                this.items[7] = null;
            }
        }
        super.paintSelf(graphics, clip);
        // The dialog is centred on the screen with a width 14 px less than the screen: a 240 px
        // screen gives a 226 px dialog centred at x 120. With a task it shows
        // progress/maxProgress; without one it shows only a title.
        if (this.state == 2 || this.activeItem != null) {
            if (this.activeItem != null) {
                if (this.cancelled) {
                    this.progressText.clear();
                    this.titleText.setText(AppSettings.getString(64));
                } else {
                    this.progressText.setText(this.statusText);
                    this.titleText.setText(AppSettings.getString(103));
                }
                AppSettings.drawProgressDialog(graphics, this.bounds.width >> 1, this.bounds.height >> 1, this.bounds.width - 14, this.font, this.titleText, this.progressText, this.hintText, this.progress, this.maxProgress);
            } else {
                this.titleText.setText(AppSettings.getString(104));
                AppSettings.drawProgressDialog(graphics, this.bounds.width >> 1, this.bounds.height >> 1, this.bounds.width - 14, this.font, this.titleText, null, this.hintText, 0, 0);
            }
        }
    }

    private void setSelectedIndex(int selectedIndex) {
        // Any out-of-range index falls back to field 0.
        if (selectedIndex < 0 || selectedIndex >= this.inputFields.length) {
            selectedIndex = 0;
        }
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void paintBackground(Graphics graphics, Rect clip) {
        super.paintBackground(graphics, clip);
        if (this.currencyImage != null) {
            // The image sits at packedValues[203], [204].
            int x = this.resources.packedValues[203];
            int y = this.resources.packedValues[204];
            // y is shifted down by the title height.
            graphics.drawImage(this.currencyImage, x, y + this.resources.titleHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
