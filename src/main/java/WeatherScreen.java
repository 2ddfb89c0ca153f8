/*
 * Shows a multi-day forecast for one city of the stored city list: a title, a status line with the
 * last download date, up to daysPerPage day rows and a label for the next page or city.
 * renderForecast rebuilds all of it from the WeatherStore page for the current city and sets
 * viewState: 1 for the no-data text, 2 for the loading dialog, 3 when rows are shown. Downloads
 * run as a DownloadTask built with that store and this screen, and onStart, onStop and onDestroy
 * set viewMode and redraw. UP and DOWN page through days and then step to the neighbouring city,
 * and menu entries are dispatched by position.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherScreen extends BaseScreen
                                                implements LifecycleListener, CommandListener {
	public WeatherScreen(MenuCanvas canvas) {
		super(canvas);
		final Rect itemRect = new Rect();
		final AppSettings settings = AppSettings.INSTANCE;
		super.slotIndex = 2;
		this.weatherLogo = AppSettings.loadImage("weatherLogo");
		AppSettings.INSTANCE.loadWeatherIcons();
		this.daysPerPage = settings.packedValues[125];
		this.titleField = new TextWidget();
		settings.readRect(itemRect, 129);
		this.titleField.setBounds(itemRect.x, itemRect.y, itemRect.width,
				itemRect.height);
		this.titleField.setFont(settings.fontAt(133));
		super.addChild(this.titleField, false);
		this.arrowsX = settings.packedValues[144];
		this.arrowsY = settings.packedValues[145];
		this.statusField = new TextWidget();
		settings.readRect(itemRect, 134);
		this.statusField.setBounds(itemRect.x, itemRect.y, itemRect.width,
				itemRect.height);
		this.statusField.setFocusable(false);
		this.statusField.setFont(settings.fontAt(138));
		super.addChild(this.statusField, false);
		this.moreLabel = new IconLabel();
		settings.readRect(itemRect, 139);
		this.moreLabel.setBounds(itemRect.x, itemRect.y, itemRect.width,
				itemRect.height);
		this.moreLabel.setIcon(settings.arrowDownImage, 2);
		this.moreLabel.alignFlags = 72;
		this.moreLabel.setFont(settings.fontAt(143));
		super.addChild(this.moreLabel, false);
		// The five cells are created once and reused; renderForecast detaches all of them and
		// reattaches only the rows it fills.
		for (int slot = 0; slot < this.dayCells.length; slot++) {
			this.dayCells[slot] = new StatusLabel(true);
		}
		// Reads the stored city id for slot 6; onMenuSelected wraps it into range before use.
		this.cityIndex = AppSettings.INSTANCE.getCityId(6);
		onMenuSelected(this.cityIndex, 0);
	}

	/**
	 * The more-days label is focusable only while day rows are shown (viewState 3). Its label tells
	 * whether another page follows (string 52) or the next DOWN press moves to the next city
	 * (string 53).
	 */
	public final void updateNavigation() {
		if (this.viewState != 3) {
			this.moreLabel.setFocusable(false);
			return;
		}
		// Example: pageStartDay 0, daysPerPage 3, totalDays 5 gives 3 < 5, so another page
		// follows.
		if (this.pageStartDay + this.daysPerPage < this.totalDays) {
			this.moreLabel
					.setText(AppSettings.getString(52));
		} else {
			this.moreLabel
					.setText(AppSettings.getString(53));
		}
		this.moreLabel.updateBounds();
		this.moreLabel.setFocusable(true);
	}

	public final void onClose() {
		// MenuCanvas.launch calls this when switching away, stopping the forecast store's work.
		this.forecastCache.stop();
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}

	/**
	 * Menu entries are dispatched by position in onMenuItem. Entries 6 and 7 stay null unless
	 * their condition holds.
	 */
	public final void initialize() {
		super.items = new String[8];
		super.items[0] = AppSettings.getString(51);
		super.items[1] = AppSettings.getString(29);
		super.items[2] = AppSettings.getString(17);
		super.items[3] = AppSettings.getString(54);
		super.items[4] = AppSettings.getString(31);
		super.items[5] = AppSettings.getString(124);
		if (EmptyForm.splashShown) {
			super.items[6] = AppSettings
					.getString(120);
		}
		if (AppSettings.INSTANCE.alertsOn ? false : AboutForm.aboutShown) {
			super.items[7] = AppSettings
					.getString(133);
		}
		// refreshCommand and backCommand answer the agreement form in startLoading; okCommand
		// closes the info form.
		this.refreshCommand = new Command(AppSettings
				.getString(59), Command.OK, 0);
		this.backCommand = new Command(AppSettings
				.getString(60), Command.CANCEL, 0);
		this.okCommand = new Command(AppSettings
				.getString(36), Command.BACK, 0);
	}

	/**
	 * The return value tells MenuCanvas whether the entry showed something of its own; false makes
	 * it show the canvas again.
	 */
	public final boolean onMenuItem(int item) {
		boolean handled = false;
		switch (item) {
		case 0:
			// startLoading returns true only when it shows the agreement form; starting a download
			// returns false, so the canvas comes back with the progress dialog.
			handled = startLoading();
			break;
		case 1:
			ListPanel form = MenuCanvas.createPanel(this);
			// handled stays false, so MenuCanvas shows the canvas again after the panel is set up.
			super.showMenu(form, 0, this.cityIndex, 47);
			break;
		case 2:
			new SettingsMenu().show(super.canvas);
			handled = true;
			break;
		case 3:
			Command[] commands = new Command[1];
			commands[0] = this.okCommand;
			AppSettings.showInfoForm(AppSettings
					.getString(55), AppSettings
					.getString(56),
					this.weatherLogo, commands, this);
			handled = true;
			break;
		case 4:
			Main.showVersionAlert(super.canvas);
			handled = true;
			break;
		case 5:
			Main.instance.showError(AppSettings
					.getString(127));
			handled = true;
			break;
		case 6:
			handled = true;
			break;
		case 7:
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Timer ticks are accepted and ignored.
	 */
	public final boolean handleEvent(Object item, long eventTime, int value1) {
		return true;
	}

	public final synchronized boolean startLoading() {
		boolean accepted = false;
		// One download at a time: while activeItem is set, the call does nothing and returns
		// false.
		if (super.activeItem == null) {
			// While autoUpdate is set, the agreement text is shown first; its refresh command
			// clears the flag, saves it and calls startLoading again, which then downloads.
			if (AppSettings.autoUpdate) {
				Form form = new Form(AppSettings
						.getString(58));
				form.append(AppSettings.readEula());
				form.addCommand(this.refreshCommand);
				form.addCommand(this.backCommand);
				form.setCommandListener(this);
				Main.showScreen(form);
				return true;
			} else {
				this.cancelled = false;
				// The canvas routes commands to this screen and offers only menuCommand, which
				// commandAction turns into cancelLoading.
				super.canvas.setCommands(this, false, true);
				super.activeItem = new DownloadTask(this.forecastCache, this);
				super.activeItem.url = AppSettings.getWeatherUrl();
				super.activeItem.start();
			}
		}
		return accepted;
	}

	private synchronized void cancelLoading() {
		if (super.activeItem != null) {
			// cancelled makes paintSelf show the cancel message while the task is still active.
			this.cancelled = true;
			super.activeItem.interrupt();
			super.repaintChild(this);
		}
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		if (command == this.backCommand) {
			Main.showScreen(super.canvas);
		} else if (command == this.refreshCommand) {
			AppSettings.autoUpdate = false;
			AppSettings.INSTANCE.savePrefs();
			Main.showScreen(super.canvas);
			startLoading();
		} else if (command == MenuCanvas.menuCommand) {
			cancelLoading();
		} else if (command == this.okCommand) {
			Main.showScreen(super.canvas);
		}
	}

	public final boolean onTraverse(WidgetContainer parent,
			boolean goingOn) {
		super.onTraverse(parent, goingOn);
		if (goingOn) {
			// Each entry rereads the stored city and rebuilds the view, so it matches the stored
			// city whenever the screen is shown.
			this.cityIndex = AppSettings.INSTANCE.getCityId(6);
			onMenuSelected(this.cityIndex, 0);
			// Cached for paintSelf's line-width choice.
			this.maxX = super.bounds.width - 1;
			this.maxY = super.bounds.height - 1;
			this.forecastCache.attach(this);
			// Once AppSettings.initialized is set, later entries skip showNextScreen.
			if ((AppSettings.INSTANCE.enabled || AppSettings.INSTANCE.isExpired())
					&& !AppSettings.initialized) {
				AppSettings.initialized = true;
				super.showNextScreen();
			}
		} else {
			this.forecastCache.detach();
		}
		return true;
	}

	/**
	 * Every key is refused while a download is active. UP pages back or moves to the previous
	 * city, DOWN pages forward or moves to the next city, and other keys try a letter jump to a
	 * city.
	 */
	public final boolean handleKey(int rawKey, int keyCode) {
		char letter;
		if (super.activeItem != null) {
			return false;
		}
		boolean handled = true;
		switch (keyCode) {
		case Canvas.UP:
			if (this.pageStartDay > 0) {
				// Steps back a page, clamped at zero: daysPerPage 3 from pageStartDay 2 gives -1,
				// then 0.
				this.pageStartDay -= this.daysPerPage;
				if (this.pageStartDay < 0) {
					this.pageStartDay = 0;
				}
				renderForecast();
			} else {
				// This branch runs only with pageStartDay at 0, so the previous city opens on its
				// first page; the letter-entry state is reset first.
				AppSettings.resetState(this.keyBuffer);
				onMenuSelected(this.cityIndex - 1, 0);
			}
			return true;
		case Canvas.LEFT:
		case 3:
		case 4:
		case Canvas.RIGHT:
		default:
			// A key that yields a letter jumps to the first city found for it. Each of up to three
			// attempts asks nextKeyChar for the key's next letter if the previous one matched
			// nothing. The key counts as handled even when no city matches.
			if ((letter = AppSettings.nextKeyChar(rawKey,
					this.keyBuffer)) != 0) {
				int found = -1;
				byte[] typed = new byte[1];
				SortedVector cities = AppSettings.INSTANCE.getCities();
				for (int attempt = 1; attempt < 4; attempt++) {
					if (cities != null) {
						typed[0] = (byte) letter;
						found = cities.findFirst(typed, ZoneInfo.EMPTY);
					}
					if (found >= 0) {
						onMenuSelected(found, 0);
						return true;
					}
					letter = AppSettings.nextKeyChar(rawKey,
							this.keyBuffer);
				}
				return true;
			}
			// Keys that yield no letter go to the base class.
			handled = super.handleKey(rawKey, keyCode);
			break;
		case Canvas.DOWN:
			// Same test as updateNavigation, so the label matches what DOWN does next.
			if (this.pageStartDay + this.daysPerPage < this.totalDays) {
				this.pageStartDay += this.daysPerPage;
				renderForecast();
			} else {
				// The next city always starts on its first page.
				this.pageStartDay = 0;
				AppSettings.resetState(this.keyBuffer);
				onMenuSelected(this.cityIndex + 1, 0);
			}
			return true;
		}
		return handled;
	}

	public final void onMenuSelected(int menuId, int reason) {
		AppSettings.INSTANCE.setCityId(6, menuId);
		Vector cities = AppSettings.INSTANCE.getCities();
		// Wraps around: -1 selects the last city and cities.size() the first. With an empty list
		// the index stays out of range, elementAt throws, and "- -" is added as a message instead.
		if (menuId < 0) {
			menuId = cities.size() - 1;
		}
		if (menuId >= cities.size()) {
			menuId = 0;
		}
		this.cityIndex = menuId;
		try {
			ZoneInfo zone = (ZoneInfo) cities.elementAt(this.cityIndex);
			StringBuffer buffer = new StringBuffer(
					zone.name.length + 13);
			buffer.append(new String(zone.name));
			buffer.append(' ');
			buffer.append(AppSettings.getString(67));
			this.titleField.setText(buffer.toString());
			renderForecast();
		} catch (Exception e) {
			super.addMessage("- -");
		}
	}

	public final synchronized void renderForecast() {
		int[] packedRow = null;
		short[] tempRow = null;
		boolean isStale = false;
		AppSettings settings = AppSettings.INSTANCE;
		Vector cities = settings.getCities();
		try {
			ZoneInfo cityZone = (ZoneInfo) cities.elementAt(this.cityIndex);
			this.timeZone = cityZone.fillZone(this.timeZone);
			long epochMillis = System.currentTimeMillis();
			// Local milliseconds since midnight for the city's raw offset, with a day added when
			// negative; getOffset takes it as its last argument.
			long localRemoved = (epochMillis + this.timeZone.getRawOffset())
					/ 86400000L * 86400000L;
			int timeOfDay = (int) ((epochMillis + this.timeZone.getRawOffset()) - localRemoved);
			if (timeOfDay < 0) {
				timeOfDay = (int) (timeOfDay + 86400000L);
			}
			// The status line uses the home zone for the download date, not the city's zone.
			this.calendar.setTimeZone(CustomTimeZone.getHomeZone());
			long forecastEpoch = this.forecastCache.lastUpdate;
			this.textBuffer.setText(
					AppSettings.getString(57));
			this.textBuffer.appendText(": ");
			// A lastUpdate of zero or less means nothing was ever downloaded, so string 117 is
			// shown instead of a date.
			if (forecastEpoch > 0L) {
				this.dateValue.setTime(forecastEpoch);
				this.calendar.setTime(this.dateValue);
				settings.writeDate(this.textBuffer,
						this.calendar.get(Calendar.DATE),
						this.calendar.get(Calendar.MONTH), -1, false);
			} else {
				this.textBuffer
						.appendText(AppSettings.getString(117));
			}
			this.statusField.setTextFrom(this.textBuffer);
			this.dateValue.setTime(epochMillis);
			this.calendar.setTime(this.dateValue);
			int timeOffsetMillis = this.timeZone.getOffset(1,
					this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH),
					this.calendar.get(Calendar.DATE),
					this.calendar.get(Calendar.DAY_OF_WEEK), timeOfDay);
			this.dateValue.setTime(epochMillis + timeOffsetMillis);
			this.calendar.setTime(this.dateValue);
			// weekdayIndex is DAY_OF_WEEK of the instant shifted by the city's offset, minus one,
			// so Sunday is 0 and Saturday 6.
			int weekdayIndex = this.calendar.get(Calendar.DAY_OF_WEEK) - 1;
			ScheduleTable weatherData = this.forecastCache
					.getPage(this.cityIndex);
			// Data counts as current when it is at most 518,400,000 ms (6 days) old or at most
			// 172,800,000 ms (2 days) ahead of the clock; a missing page, no entries or missing
			// arrays keep needsRefresh true.
			boolean needsRefresh = true;
			if (weatherData != null && weatherData.hasEntries()) {
				packedRow = weatherData.packed;
				tempRow = weatherData.values;
				if (packedRow == null || tempRow == null) {
					needsRefresh = true;
				} else if (epochMillis >= forecastEpoch) {
					needsRefresh = epochMillis - forecastEpoch > 518400000L;
				} else {
					needsRefresh = forecastEpoch - epochMillis > 172800000L;
				}
			}
			// All day cells are detached before each render, so rows from the previous city or
			// page do not linger.
			for (int cell = 0; cell < this.dayCells.length; cell++) {
				super.removeChild(this.dayCells[cell], false);
			}
			if (needsRefresh) {
				// Without usable data, viewMode 2 (a download just started) shows the loading
				// dialog and any other mode the no-data text.
				this.viewState = this.viewMode == 2 ? 2 : 1;
			} else {
				int newState = 1;
				int rowCount;
				// A count outside 1–7 places no rows and leaves viewState 1.
				if ((rowCount = weatherData.count) >= 1 && rowCount <= 7) {
					rowCount--;
					// Today's row. Example: weekdayIndex 2, count 3 (rowCount 2) gives (2+7-2)%7 =
					// 0. Adding 7 keeps the sum non-negative.
					int rowStart = (weekdayIndex + 7 - rowCount) % 7;
					// Weekday of the first shown row: Friday (5) with pageStartDay 3 gives 1,
					// Monday.
					int keyDay = ((weekdayIndex + this.pageStartDay) % 7);
					// Rows from today's to the end of packedRow; DOWN paging compares against
					// it. The page then starts pageStartDay rows later.
					this.totalDays = packedRow.length - rowStart;
					rowStart += this.pageStartDay;
					if (packedRow != null && rowStart >= 0) {
						int top = settings.packedValues[126];
						int rowOffset = settings.packedValues[128];
						int rowHeight = settings.packedValues[127];
						// Rows start below the screen title.
						top += getTitleHeight();
						int c = 0;
						while (c < this.daysPerPage) {
							// Rows lacking the even flag, or past either array, are skipped: the
							// cell slot and rowStart still advance, but top and keyDay do not.
							if (rowStart < packedRow.length
									&& rowStart < tempRow.length
									&& ScheduleTable.isEvenFlag(packedRow[rowStart])) {
								this.dayCells[c].setBounds(0, rowHeight * c + top,
										super.bounds.width, rowHeight);
								this.dayCells[c].padding = 0;
								// keyDay + 1 passes the weekday as 1 for Sunday through 7 for
								// Saturday.
								this.dayCells[c].setEntry(packedRow[rowStart],
										tempRow[rowStart], keyDay + 1);
								super.addChild(this.dayCells[c], false);
								// Same as keyDay + 1 mod 7: 6 becomes 14 % 7 = 0.
								keyDay = (keyDay + 8) % 7;
								newState = 3;
								top += rowOffset;
							}
							c++;
							rowStart++;
						}
					}
				}
				this.viewState = newState;
				// isStale is set when this page cannot fill daysPerPage rows: totalDays 5,
				// pageStartDay 3, daysPerPage 3 gives 2 < 3, making the status line focusable.
				if (this.totalDays - this.pageStartDay < this.daysPerPage) {
					isStale = true;
				}
			}
			this.statusField.setFocusable(isStale);
			updateNavigation();
		} catch (Exception e) {
			// On a failure, such as an out-of-range cityIndex, focus and navigation are still
			// updated and the canvas repainted; viewState may keep its earlier value.
			this.statusField.setFocusable(isStale);
			updateNavigation();
		}
		this.canvas.repaint();
	}

	public final void onStart() {
		// Loading has started: shows the loading dialog without rebuilding rows.
		this.viewMode = 2;
		this.viewState = 2;
		super.repaintChild(this);
	}

	public final void onStop() {
		// After loading, viewMode 3 lets renderForecast fall back to the no-data text if the store
		// still has nothing current.
		this.viewMode = 3;
		renderForecast();
	}

	public final void onDestroy() {
		// viewMode 1 and viewState 1 show the no-data text.
		this.viewMode = 1;
		this.viewState = 1;
		super.repaintChild(this);
	}

	public final synchronized void paintSelf(Graphics gfx, Rect clip) {
		int fontHeight = this.font.getHeight();
		int headerHeight = getTitleHeight();
		// With alerts on, menu entry 7 is cleared at every paint.
		if (AppSettings.INSTANCE.alertsOn) {
			super.items[7] = null;
		}
		super.paintSelf(gfx, clip);
		gfx.setColor(0);
		if (this.viewState == 1) {
			// lineWidth is maxX, cached on traversal, when three text lines below the title would
			// pass maxY; otherwise it is the current width minus one.
			int textY = headerHeight + fontHeight * 3;
			int lineWidth = textY > this.maxY ? this.maxX
					: this.bounds.width - 1;
			int textX = AppSettings.INSTANCE.packedValues[206];
			// The configured position replaces the computed textY, which only served the width
			// choice.
			textY = AppSettings.INSTANCE.packedValues[207];
			this.labelBuffer
					.setText(AppSettings.getString(61));
			AppSettings.drawText(gfx, this.textBuffer, this.labelBuffer,
					this.font, lineWidth, textX, textY, Graphics.TOP | Graphics.LEFT);
			this.labelBuffer
					.setText(AppSettings.getString(62));
			textY += fontHeight;
			AppSettings.drawText(gfx, this.textBuffer, this.labelBuffer,
					this.font, lineWidth, textX, textY, Graphics.TOP | Graphics.LEFT);
			this.labelBuffer
					.setText(AppSettings.getString(63));
			// textY was already advanced once, so the third line lands two font heights below the
			// first.
			AppSettings.drawText(gfx, this.textBuffer, this.labelBuffer,
					this.font, lineWidth, textX, textY + fontHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			AppSettings.INSTANCE.drawArrows(gfx, this.arrowsX, this.arrowsY);
		}
		// The dialog shows during viewState 2 and whenever a download is active, even over day
		// rows.
		if (this.viewState == 2 || super.activeItem != null) {
			if (super.activeItem != null) {
				// After cancelLoading, the status text is cleared and string 64 shown; otherwise
				// the task's status text, string 65 and its progress are shown.
				if (this.cancelled) {
					this.loadingBuffer.clear();
					this.labelBuffer.setText(
							AppSettings.getString(64));
				} else {
					this.loadingBuffer.setText(super.statusText);
					this.labelBuffer.setText(
							AppSettings.getString(65));
				}
				// Centred on the screen and 14 pixels narrower than it.
				AppSettings.drawProgressDialog(gfx, super.bounds.width >> 1,
						super.bounds.height >> 1, super.bounds.width - 14,
						this.font, this.labelBuffer,
						this.loadingBuffer, this.textBuffer, super.progress,
						super.maxProgress);
			} else {
				// viewState 2 with no task shows string 66 with zero progress.
				this.labelBuffer
						.setText(AppSettings.getString(66));
				AppSettings.drawProgressDialog(gfx, super.bounds.width >> 1,
						super.bounds.height >> 1, super.bounds.width - 14,
						this.font, this.labelBuffer, null,
						this.textBuffer, 0, 0);
			}
		}
	}

	/**
	 * Index into the stored city list; onMenuSelected wraps it into range.
	 */
	private int cityIndex = 1;
	/**
	 * 1: no-data text, 2: loading dialog, 3: day rows shown; set by renderForecast and the
	 * lifecycle callbacks.
	 */
	private int viewState;
	/**
	 * Last lifecycle state, 2 started, 3 stopped, 1 destroyed; renderForecast shows the loading
	 * dialog for missing data only in mode 2.
	 */
	private int viewMode = 2;
	private int maxX;
	private int maxY;
	private int arrowsX;
	private int arrowsY;
	private boolean cancelled;
	private WeatherStore forecastCache = new WeatherStore();
	private StatusLabel[] dayCells = new StatusLabel[5];
	private TextWidget titleField;
	private TextWidget statusField;
	private IconLabel moreLabel;
	private TextBuffer labelBuffer = new TextBuffer(40);
	private TextBuffer loadingBuffer = new TextBuffer(40);
	private TextBuffer textBuffer = new TextBuffer(40);
	private Image weatherLogo;
	private CustomTimeZone timeZone = new CustomTimeZone(0, "WTR");
	private Date dateValue = new Date();
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Key-entry state shared by nextKeyChar and resetState; it is reset whenever UP or DOWN
	 * changes city.
	 */
	private int[] keyBuffer = new int[2];
	private int daysPerPage;
	/**
	 * First forecast row of this page, counted from today's row.
	 */
	private int pageStartDay = 0;
	private int totalDays = 0;
	private Command refreshCommand;
	private Command backCommand;
	private Command okCommand;
}
