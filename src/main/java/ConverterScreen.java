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
     * Branches test for exactly three fields and treat any other count as two. items2[1] is always
     * read, so at least two are assumed.
     */
    private static final int FIELD_COUNT = AppSettings.INSTANCE.packedValues[208];
    private NumericField[] inputFields = new NumericField[FIELD_COUNT];
    public int selectedIndex = 0;
    private TextWidget[] currencyLabels = new TextWidget[FIELD_COUNT];
    private TextWidget summaryLine1;
    private TextWidget summaryLine2;
    private TextWidget summaryLine3;
    private TextWidget totalLabel = new TextWidget();
    private BorderedIconLabel resultField = new BorderedIconLabel();
    private AppSettings resources = null;
    private ContentEntry[] items2 = new ContentEntry[FIELD_COUNT];
    public WeatherLoader store = new WeatherLoader();
    public HighAccuracy workValue1 = new HighAccuracy();
    public HighAccuracy workValue2 = new HighAccuracy();
    private int state;
    private boolean cancelled;
    private Command confirmCommand;
    private Command backCommand;
    private TextBuffer timeText = new TextBuffer(40);
    private TextBuffer titleText = new TextBuffer(40);
    private TextBuffer progressText = new TextBuffer(40);
    private TextBuffer hintText = new TextBuffer(40);
    private Image curImage;

    public ConverterScreen(MenuCanvas menuCanvas) {
        super(menuCanvas);
        this.slotIndex = 3;
        this.resources = AppSettings.INSTANCE;
        Vector vector = this.store.getEntries();
        // This key code is static, so it is shared by every NumericField.
        NumericField.clearKey = this.resources.packedValues[211];
        Font font = this.resources.fontAt(152);
        for (int i = 0; i < FIELD_COUNT; ++i) {
            int n2 = this.resources.getCurrencyRate(i);
            // Each field takes four consecutive layout values, x, y, width and height. For
            // example, field 1's label reads values 157 to 160.
            int n3 = i << 2;
            // Negative or out-of-range stored indices fall back to the first entry, so the
            // entry list must not be empty.
            if (n2 < 0 || n2 >= vector.size()) {
                n2 = 0;
            }
            this.items2[i] = (ContentEntry)vector.elementAt(n2);
            this.currencyLabels[i] = new TextWidget();
            this.currencyLabels[i].setBounds(this.resources.packedValues[153 + n3], this.resources.packedValues[154 + n3], this.resources.packedValues[155 + n3], this.resources.packedValues[156 + n3]);
            this.currencyLabels[i].alignment = 3;
            this.currencyLabels[i].setColor(this.resources.packedValues[150], 0);
            this.currencyLabels[i].setColor(this.resources.packedValues[151], 1);
            this.addChild(this.currencyLabels[i]);
            this.currencyLabels[i].setText(new StringBuffer(String.valueOf(this.items2[i].label)).append(':').toString());
            this.currencyLabels[i].setFont(font);
            this.inputFields[i] = new NumericField(this.resources.packedValues[166 + n3], this.resources.packedValues[167 + n3], this.resources.packedValues[168 + n3], this.resources.packedValues[169 + n3], 9);
            this.inputFields[i].setColor(this.resources.packedValues[146], 0);
            this.inputFields[i].setColor(this.resources.packedValues[147], 1);
            this.inputFields[i].setColor(this.resources.packedValues[148], 2);
            this.inputFields[i].setColor(this.resources.packedValues[149], 3);
            // Precision is static in NumericField, so this sets three decimals for all fields.
            this.inputFields[i].setPrecision(3);
            this.addChild(this.inputFields[i]);
            this.addFocusable(this.inputFields[i]);
            this.inputFields[i].parent = this;
        }
        Font font2 = this.resources.fontAt(178);
        TextWidget[] textWidgetArray = new TextWidget[3];
        for (int i = 0; i < textWidgetArray.length; ++i) {
            int n = i << 2;
            int n4 = this.resources.packedValues[179 + n];
            int n5 = this.resources.packedValues[180 + n];
            int n6 = this.resources.packedValues[181 + n];
            int n7 = this.resources.packedValues[182 + n];
            textWidgetArray[i] = new TextWidget();
            textWidgetArray[i].setBounds(n4, n5, n6, n7);
            textWidgetArray[i].setFont(font2);
            this.addChild(textWidgetArray[i]);
        }
        this.summaryLine1 = textWidgetArray[0];
        this.summaryLine2 = textWidgetArray[1];
        this.summaryLine3 = textWidgetArray[2];
        Font font3 = this.resources.fontAt(191);
        this.totalLabel.setBounds(this.resources.packedValues[192], this.resources.packedValues[193], this.resources.packedValues[194], this.resources.packedValues[195]);
        this.totalLabel.setFont(font3);
        this.addChild((Widget)this.totalLabel);
        if (this.resources.updateImage != null) {
            this.resultField.setColor(this.resources.packedValues[146], 0);
            this.resultField.setColor(this.resources.packedValues[201], 2);
            this.resultField.setBorderColor(this.resources.packedValues[202]);
            this.resultField.setColor(this.resources.packedValues[200], 3);
            this.resultField.setBackColor(this.resources.packedValues[199]);
            this.resultField.setTouchable(false);
            this.resultField.setText(AppSettings.getString(105));
            this.resultField.setFont(this.resources.fontAt(198));
            this.resultField.alignment = 6;
            this.resultField.alignFlags = 6;
            this.resultField.setPadding(2, 0);
            this.resultField.hasBorder = true;
            this.resultField.setIcons(this.resources.updateImage, this.resources.updateImageRight, 2);
            Rect rect = this.resultField.measure();
            // The button is centred on a configured x: width 60 at centre 120 gives x = 90.
            this.resultField.setBounds(this.resources.packedValues[196] - (rect.width >> 1), this.resources.packedValues[197], rect.width, rect.height);
            this.addChild(this.resultField, true);
            this.resultField.parent = this;
        }
        this.curImage = AppSettings.loadImage("curr");
    }

    private void updateSummary() {
        StringBuffer stringBuffer = new StringBuffer();
        String string = "";
        stringBuffer.append(this.items2[0].label);
        String string2 = stringBuffer.toString();
        stringBuffer.delete(0, stringBuffer.length());
        stringBuffer.append(this.items2[1].label);
        String string3 = stringBuffer.toString();
        stringBuffer.delete(0, stringBuffer.length());
        if (FIELD_COUNT == 3) {
            stringBuffer.append(this.items2[2].label);
            string = stringBuffer.toString();
        }
        // This is the rate of currency 1 per unit of currency 0, at three decimals. The separator
        // is swapped only for display.
        this.items2[1].checksum.divide(this.items2[0].checksum, this.workValue1);
        this.workValue1.setScale(3);
        String string4 = this.workValue1.toString();
        String string5 = string4.replace('.', this.resources.getNumberSeparator());
        String string6 = new StringBuffer("1 ").append(string2).toString();
        this.summaryLine1.setText(string6);
        string6 = new StringBuffer("= ").append(string5).append(" ").append(string3).toString();
        this.summaryLine2.setText(string6);
        if (FIELD_COUNT == 3) {
            this.items2[2].checksum.divide(this.items2[0].checksum, this.workValue1);
            this.workValue1.setScale(3);
            String string7 = this.workValue1.toString();
            String string8 = string7.replace('.', this.resources.getNumberSeparator());
            string6 = new StringBuffer("= ").append(string8).append(" ").append(string).toString();
            this.summaryLine3.setText(string6);
        }
    }

    // Converts the value of the selected field into all other fields.
    private void recalculate(boolean bl) {
        int n = this.selectedIndex;
        NumericField numericField = this.inputFields[n];
        // An empty selected field empties all other fields instead of converting them.
        if (numericField.text.length() == 0) {
            for (int i = 0; i < FIELD_COUNT; ++i) {
                if (i == n) continue;
                this.inputFields[i].clear();
                if (!bl) continue;
                this.inputFields[i].requestRepaint();
            }
            return;
        }
        HighAccuracy checksum = this.items2[n].checksum;
        HighAccuracy checksum2 = new HighAccuracy();
        HighAccuracy checksum3 = new HighAccuracy();
        for (int i = 0; i < FIELD_COUNT; ++i) {
            if (i == n) continue;
            HighAccuracy checksum4 = numericField.textToValue();
            // multiply writes into checksum4 itself, which is why the selected text is parsed
            // again for each target field. The result is value * rate(i) / rate(selected): 10 with
            // a selected rate of 2 and a target rate of 4 gives 10 * 4 / 2 = 20.
            checksum4.multiply(this.items2[i].checksum, checksum4, this.workValue1, this.workValue2);
            // The limit is checked on the product before dividing. At or above it, the target
            // field shows LIMIT itself.
            if (checksum4.atLeast(HighAccuracy.LIMIT, checksum2, checksum3)) {
                checksum4.set(HighAccuracy.LIMIT);
            } else {
                checksum4.divide(checksum, checksum4);
            }
            this.inputFields[i].setDecimalValue(checksum4);
            if (!bl) continue;
            this.inputFields[i].requestRepaint();
        }
    }

    @Override
    public final void onMenuSelected(int selectedIndex, int slot) {
        // The choice is stored before the entry is looked up.
        this.resources.setCurrencyRate(slot, selectedIndex);
        Vector vector = this.store.getEntries();
        ContentEntry contentEntry = null;
        try {
            contentEntry = (ContentEntry)vector.elementAt(selectedIndex);
        }
        catch (Exception exception) {
            return;
        }
        this.items2[slot] = contentEntry;
        this.currencyLabels[slot].setText(new StringBuffer(String.valueOf(contentEntry.label)).append(":").toString());
        this.recalculate(false);
        this.updateSummary();
    }

    @Override
    public final void onClose() {
        this.store.stop();
        this.store.clearEntries();
    }

    @Override
    public final void initialize() {
        // Item 0 starts an update and items 1 to FIELD_COUNT are the pickers, filled by sendItems.
        // Settings, version and error entries follow, and the last two slots stay null unless
        // their conditions hold.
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
        this.confirmCommand = new Command(AppSettings.getString(59), 4, 0);
        this.backCommand = new Command(AppSettings.getString(60), 3, 0);
    }

    @Override
    public final void sendItems() {
        String string = AppSettings.getString(98);
        this.items[1] = new StringBuffer(String.valueOf(string)).append(" ").append(this.items2[0].label).toString();
        this.items[2] = new StringBuffer(String.valueOf(string)).append(" ").append(this.items2[1].label).toString();
        if (FIELD_COUNT == 3) {
            this.items[3] = new StringBuffer(String.valueOf(string)).append(" ").append(this.items2[2].label).toString();
        }
        super.sendItems();
    }

    @Override
    public final boolean onMenuItem(int activeIndex) {
        boolean bl = false;
        if (FIELD_COUNT == 3) {
            // Cases must follow the item order built in initialize, which shifts by one between
            // the two layouts. Picker entries return false and the others true.
            switch (activeIndex) {
                case 2: {
                    int selectedIndex = this.resources.getCurrencyRate(1);
                    this.showMenu(this.createPicker((ConverterScreen)this), 1, selectedIndex, 102);
                    break;
                }
                case 1: {
                    int selectedIndex = this.resources.getCurrencyRate(0);
                    this.showMenu(this.createPicker((ConverterScreen)this), 0, selectedIndex, 102);
                    break;
                }
                case 3: {
                    int selectedIndex = this.resources.getCurrencyRate(2);
                    this.showMenu(this.createPicker((ConverterScreen)this), 2, selectedIndex, 102);
                    break;
                }
                case 4: {
                    SettingsMenu settingsMenu = new SettingsMenu();
                    settingsMenu.show(this.canvas);
                    bl = true;
                    break;
                }
                case 5: {
                    Main.showVersionAlert(this.canvas);
                    bl = true;
                    break;
                }
                case 6: {
                    Main.instance.showError(AppSettings.getString(128));
                    bl = true;
                    break;
                }
                case 0: {
                    bl = this.startCalculation();
                    break;
                }
                case 7: {
                    bl = true;
                    break;
                }
                case 8: {
                    bl = true;
                }
            }
        } else {
            switch (activeIndex) {
                case 1: {
                    int selectedIndex = this.resources.getCurrencyRate(0);
                    this.showMenu(this.createPicker((ConverterScreen)this), 0, selectedIndex, 102);
                    break;
                }
                case 2: {
                    int selectedIndex = this.resources.getCurrencyRate(1);
                    this.showMenu(this.createPicker((ConverterScreen)this), 1, selectedIndex, 102);
                    break;
                }
                case 4: {
                    Main.showVersionAlert(this.canvas);
                    bl = true;
                    break;
                }
                case 3: {
                    SettingsMenu settingsMenu = new SettingsMenu();
                    settingsMenu.show(this.canvas);
                    bl = true;
                    break;
                }
                case 5: {
                    Main.instance.showError(AppSettings.getString(128));
                    bl = true;
                    break;
                }
                case 0: {
                    bl = this.startCalculation();
                    break;
                }
                case 6: {
                    bl = true;
                    break;
                }
                case 7: {
                    bl = true;
                }
            }
        }
        return bl;
    }

    public final ListPanel createPicker(BaseScreen baseScreen) {
        ListPanel listPanel = new ListPanel(baseScreen);
        listPanel.setItems(this.store.getEntries(), ContentEntry.instance);
        return listPanel;
    }

    public final synchronized boolean startCalculation() {
        boolean bl = false;
        // Synchronized and guarded by activeItem, so a call while a download exists does nothing.
        if (this.activeItem == null) {
            // While autoUpdate is set, the agreement form is shown instead of downloading.
            // Confirming it clears the flag and calls back here.
            if (AppSettings.autoUpdate) {
                Form displayable = new Form(AppSettings.getString(58));
                displayable.append(AppSettings.readEula());
                displayable.addCommand(this.confirmCommand);
                displayable.addCommand(this.backCommand);
                displayable.setCommandListener(this);
                Main.showScreen(displayable);
                bl = true;
            } else {
                this.cancelled = false;
                this.canvas.setCommands(this, false, true);
                this.activeItem = new DownloadTask(this.store, this);
                String string = AppSettings.getCurrencyUrl();
                this.activeItem.url = string;
                this.activeItem.start();
            }
        }
        return bl;
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            Main.showScreen(this.canvas);
        } else if (command == this.confirmCommand) {
            // The flag is cleared and saved before startCalculation, otherwise that call would
            // show the form again.
            AppSettings.autoUpdate = false;
            this.resources.savePrefs();
            Main.showScreen(this.canvas);
            this.startCalculation();
        }
        if (command == MenuCanvas.menuCommand) {
            this.cancelCalculation();
        }
    }

    @Override
    public final boolean handleEvent(Object object, long l, int n) {
        return false;
    }

    private synchronized void cancelCalculation() {
        if (this.activeItem != null) {
            // This is set before interrupting so paintSelf switches to the cancelled title.
            this.cancelled = true;
            this.activeItem.interrupt();
            this.repaintChild((Widget)this);
        }
    }

    @Override
    public final boolean onTraverse(WidgetContainer widgetContainer, boolean bl) {
        super.onTraverse(widgetContainer, bl);
        if (bl) {
            NumericField.decimalSeparator = this.resources.getNumberSeparator();
            // setSelectedIndex clamps the saved index before it is used to index inputFields.
            this.setSelectedIndex(this.resources.pageIndex);
            // Restores the saved text of the selected field, and refreshDisplay then converts the
            // other fields from it.
            this.inputFields[this.selectedIndex].text = this.resources.currencyCode;
            this.setFocused(this.inputFields[this.selectedIndex]);
            this.refreshDisplay();
            this.store.setListener(this);
            // Because AppSettings.initialized is set here, the next screen is shown only once
            // while that flag stays set.
            if ((AppSettings.INSTANCE.enabled || AppSettings.INSTANCE.isExpired()) && !AppSettings.initialized) {
                AppSettings.initialized = true;
                this.showNextScreen();
            }
        } else {
            // Leaving saves the selected field's text and index for the next entry.
            int n = this.selectedIndex;
            NumericField numericField = this.inputFields[n];
            this.resources.currencyCode = numericField.text;
            this.resources.pageIndex = n;
            this.store.clearListener();
        }
        return true;
    }

    @Override
    public final boolean onKeyPressed(int n, int n2) {
        return super.onKeyPressed(n, n2);
    }

    public final synchronized void refreshDisplay() {
        // Repaint flag is false because repaintChild below redraws the whole screen.
        this.recalculate(false);
        this.updateSummary();
        try {
            long l = this.store.lastSync;
            this.timeText.setText(AppSettings.getString(57));
            this.timeText.appendText(": ");
            // A lastSync of zero or less shows "N/A". Calendar field 5 is DAY_OF_MONTH and field 2
            // is the zero-based MONTH.
            if (l > 0L) {
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                date.setTime(l);
                calendar.setTime(date);
                this.resources.writeDate(this.timeText, calendar.get(5), calendar.get(2), -1, false);
            } else {
                this.timeText.appendText("N/A");
            }
        }
        catch (Exception exception) {
        }
        // An exception leaves whatever text was already written, and the label is still updated.
        this.totalLabel.setTextFrom(this.timeText);
        this.repaintChild((Widget)this);
    }

    @Override
    public final void onStart() {
        this.state = 2;
        this.repaintChild((Widget)this);
    }

    @Override
    public final void onStop() {
        // Stopping refreshes the conversions, the summary and the sync date.
        this.state = 3;
        this.refreshDisplay();
    }

    @Override
    public final void onDestroy() {
        this.state = 1;
        this.repaintChild((Widget)this);
    }

    @Override
    public final boolean onChildEvent(Widget widget, int n) {
        boolean bl = false;
        // Event 3 from the update button starts the download.
        if (widget == this.resultField && n == 3) {
            this.startCalculation();
            bl = true;
        }
        if (!bl && (n == 3 || n == 1 || n == 101)) {
            int n2 = 0;
            // The loop stops at the first field matching the sender. Event 1 selects that field,
            // 101 recalculates with repaint, and 3 opens the picker for the selected slot.
            while (!bl && n2 < this.inputFields.length) {
                if (bl = this.inputFields[n2] == widget) {
                    if (n == 1) {
                        this.setSelectedIndex(n2);
                    } else if (n == 101) {
                        this.recalculate(true);
                    } else if (n == 3) {
                        int n3 = this.selectedIndex;
                        int n4 = this.resources.getCurrencyRate(n3);
                        this.showMenu(this.createPicker((ConverterScreen)this), n3, n4, 102);
                        this.repaintChild((Widget)this);
                    }
                }
                ++n2;
            }
        }
        return bl;
    }

    @Override
    public final void paintSelf(Graphics graphics, Rect rect) {
        this.font.getHeight();
        // With alerts on, the last optional item is dropped on each paint.
        if (AppSettings.INSTANCE.alertsOn) {
            if (FIELD_COUNT == 3) {
                this.items[8] = null;
            } else {
                this.items[7] = null;
            }
        }
        super.paintSelf(graphics, rect);
        // A dialog is drawn while state is 2 or a download exists. A cancelled download shows no
        // progress text.
        if (this.state == 2 || this.activeItem != null) {
            if (this.activeItem != null) {
                if (this.cancelled) {
                    this.progressText.clear();
                    this.titleText.setText(AppSettings.getString(64));
                } else {
                    this.progressText.setText(this.statusText);
                    this.titleText.setText(AppSettings.getString(103));
                }
                // The dialog is centred, 7 pixels in from each side.
                AppSettings.drawProgressDialog(graphics, this.bounds.width >> 1, this.bounds.height >> 1, this.bounds.width - 14, this.font, this.titleText, this.progressText, this.hintText, this.progress, this.maxProgress);
            } else {
                this.titleText.setText(AppSettings.getString(104));
                AppSettings.drawProgressDialog(graphics, this.bounds.width >> 1, this.bounds.height >> 1, this.bounds.width - 14, this.font, this.titleText, null, this.hintText, 0, 0);
            }
        }
    }

    private void setSelectedIndex(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= this.inputFields.length) {
            selectedIndex = 0;
        }
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final void paintBackground(Graphics graphics, Rect rect) {
        super.paintBackground(graphics, rect);
        if (this.curImage != null) {
            int n = this.resources.packedValues[203];
            int n2 = this.resources.packedValues[204];
            // Anchor 20 is TOP | LEFT, and y is shifted down by the title height.
            graphics.drawImage(this.curImage, n, n2 + this.resources.titleHeight, 20);
        }
    }
}
