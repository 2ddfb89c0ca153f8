/*
 * Hosts one of four screens on a single canvas and moves between them by index, wrapping from the
 * last back to the first. launch closes the current screen and builds the next one on a background
 * thread. That thread sizes the screen, switches it on and restarts the shared TickTimer, while
 * paint, key and show/hide events go to whichever screen exists. start must run first, because it
 * creates the TickTimer that run relies on. Commands switch between exit/back and select/menu
 * while a screen has taken over input, and back opens an IMPLICIT list whose selection is passed
 * to the screen by position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class MenuCanvas extends Canvas
										implements CommandListener, Runnable {
	public MenuCanvas(Main app) {
		this.screenIndex = 0;
		this.currentScreen = null;
		this.menuList = null;
		this.starting = false;
		this.exitCommand = new Command(
				AppSettings.getString(37), Command.EXIT, 0);
		this.backCommand = new Command(AppSettings
				.getString(48), Command.SCREEN, 0);
		this.selectCommand = new Command(AppSettings
				.getString(33), Command.OK, 0);
		// menuCommand is static and reassigned here, so WeatherScreen compares incoming commands
		// against whichever canvas was built last.
		menuCommand = new Command(AppSettings
				.getString(34), Command.CANCEL, 0);
	}

	public final void start(Main.SplashCanvas splash) {
		// Reuses the index that run stores, so the app reopens on the last screen shown; a value
		// outside 0–3 falls back to 0.
		this.screenIndex = AppSettings.INSTANCE.screenIndex;
		if (this.screenIndex < 0 || this.screenIndex > 3) {
			this.screenIndex = 0;
		}
		splash.advanceProgress(
				AppSettings.getString(46));
		// The timer must exist before launch, since the background run calls ticker.start.
		this.ticker = new TickTimer();
		splash.advanceProgress(null);
		// launch returns at once and the screen is built on another thread, so the commands and
		// list below may be set up before the screen is ready.
		launch(this.screenIndex);
		super.addCommand(this.exitCommand);
		super.addCommand(this.backCommand);
		super.setCommandListener(this);
		buildList();
	}

	public final synchronized void launch(int itemIndex) {
		// starting blocks a second launch until run has finished building the previous screen; a
		// call made during that time is dropped, not queued.
		if (this.starting) {
			return;
		}
		this.starting = true;
		// Wraps the index: -1 becomes 3 and 4 becomes 0, so previous/next navigation cycles
		// through all four screens.
		if (itemIndex < 0) {
			itemIndex = 3;
		} else if (itemIndex >= 4) {
			itemIndex = 0;
		}
		// The old screen is switched off, closed and its reference dropped before gc, so its
		// memory can be reclaimed before the next screen is allocated.
		if (this.currentScreen != null) {
			this.currentScreen.onTraverse(null, false);
			this.currentScreen.onClose();
		}
		this.currentScreen = null;
		System.gc();
		this.screenIndex = itemIndex;
		new Thread(this).start();
	}

	public final void run() {
		try {
			// Any index other than 1–3 builds the city selection screen.
			switch (this.screenIndex) {
			case 1:
				currentScreen = new WeatherScreen2(this);
			break;
			case 2:
				currentScreen = new WeatherScreen(this);
			break;
			case 3:
				currentScreen = new ConverterScreen(this);
			break;
			default:
				currentScreen = new CitySelectScreen(this);
			break;
			}
		} catch (OutOfMemoryError e) {
			// Retries the same construction once after a garbage collection; a second
			// OutOfMemoryError is not caught here.
			System.gc();
			switch (this.screenIndex) {
			case 1:
				currentScreen = new WeatherScreen2(this);
			break;
			case 2:
				currentScreen = new WeatherScreen(this);
			break;
			case 3:
				currentScreen = new ConverterScreen(this);
			break;
			default:
				currentScreen = new CitySelectScreen(this);
			break;
			}
		}
		// Saved so that start reopens this screen next time.
		AppSettings.INSTANCE.screenIndex = this.screenIndex;
		// start only creates a thread when none is recorded, so calling it on each screen switch
		// does not add timer threads.
		this.ticker.start();
		// The screen gets the full canvas size read when the canvas was constructed.
		this.currentScreen.setBounds(0, 0, this.canvasWidth,
				this.canvasHeight);
		this.currentScreen.onTraverse(null, true);
		// Cleared only after the screen is live, so a launch requested during construction is
		// ignored.
		this.starting = false;
		super.setCommandListener(this);
	}

	/**
	 * Undoes setCommands: drops select and menu, restores exit and back, and routes commands to
	 * this canvas again.
	 */
	public final synchronized void restoreCommands() {
		super.setCommandListener(this);
		super.removeCommand(this.selectCommand);
		super.removeCommand(menuCommand);
		super.addCommand(this.exitCommand);
		super.addCommand(this.backCommand);
	}

	/**
	 * Lets a screen take over the soft keys: exit and back go away, select and/or menu are added,
	 * and a non-null listener receives the commands; a null listener keeps the current one.
	 */
	public final synchronized void setCommands(CommandListener listener,
			boolean allowSelect, boolean allowMenu) {
		if (listener != null) {
			super.setCommandListener(listener);
		}
		super.removeCommand(this.exitCommand);
		super.removeCommand(this.backCommand);
		if (allowSelect) {
			super.addCommand(this.selectCommand);
		}
		if (allowMenu) {
			super.addCommand(menuCommand);
		}
	}

	/**
	 * Stops the tick thread and waits until it has returned from run.
	 */
	public final void pauseTimer() {
		this.ticker.stop(true);
	}

	/**
	 * Stops the timer without waiting and switches the screen off, but, unlike launch, does not
	 * call onClose.
	 */
	public final void dispose() {
		this.ticker.stop(false);
		if (this.currentScreen != null) {
			this.currentScreen.onTraverse(null, false);
			this.currentScreen = null;
		}
	}

	public final void commandAction(Command command,
			Displayable cmdable) {
		// Exit works even with no screen; every other command is ignored until run has set
		// currentScreen.
		if (command == this.exitCommand) {
			Main.quit();
		} else if (this.currentScreen != null) {
			if (command == this.backCommand) {
				this.currentScreen.sendItems();
				Main.showScreen(this.menuList);
			} else {
				// Any other command hands the listener back to this canvas, undoing a listener set
				// by setCommands.
				super.setCommandListener(this);
				if (cmdable == this.menuList) {
					// The list is IMPLICIT, so a plain selection arrives as
					// List.SELECT_COMMAND.
					if (command == this.selectCommand || command == List.SELECT_COMMAND) {
						// onMenuItem returning false means the entry opened nothing of its own, so
						// the canvas is shown again; true leaves whatever the entry displayed.
						if (!this.currentScreen
								.onMenuItem(this.menuList.getSelectedIndex())) {
							Main.showScreen(this);
						}
					} else {
						// Any other command from the list, such as menuCommand, closes it and
						// returns to the canvas.
						Main.showScreen(this);
					}
				} else if (command == this.selectCommand) {
					// On the canvas, select and menu reach the screen as closeMenu types 1 and 2.
					this.currentScreen.closeMenu(this, 1, 0);
				} else if (command == menuCommand) {
					this.currentScreen.closeMenu(this, 2, 0);
				}
			}
		}
	}

	public final void showNotify() {
		if (this.currentScreen != null) {
			this.currentScreen.onTraverse(null, true);
		}
		this.ticker.start();
	}

	public final void hideNotify() {
		if (this.currentScreen != null) {
			this.currentScreen.onTraverse(null, false);
		}
	}

	public final void paint(Graphics gfx) {
		if (this.currentScreen != null) {
			this.currentScreen.paint(gfx);
		}
	}

	public final void keyPressed(int rawKey) {
		int action = super.getGameAction(rawKey);
		if (this.currentScreen != null) {
			this.currentScreen.onKeyPressed(rawKey, action);
		}
	}

	/**
	 * Repeats are sent to onKeyRepeated, not onKeyPressed.
	 */
	public final void keyRepeated(int rawKey) {
		int action = super.getGameAction(rawKey);
		if (this.currentScreen != null) {
			this.currentScreen.onKeyRepeated(rawKey, action);
		}
	}

	public final boolean onMenuEvent(Object source, int eventType, int value) {
		// Only events from the current screen with type 1 or 2 switch screens: 1 launches the
		// previous one and 2 the next, wrapping as in launch (type 1 on screen 0 opens screen 3).
		// Every event is reported as handled.
		if (source == this.currentScreen ? (eventType == 1 || eventType == 2)
				: false) {
			if (eventType == 1) {
				launch(this.screenIndex - 1);
			} else {
				launch(this.screenIndex + 1);
			}
		}
		return true;
	}

	public static final ListPanel createPanel(BaseScreen parent) {
		ListPanel panel = new ListPanel(parent);
		panel.setItems(AppSettings.INSTANCE.getCities(), ZoneInfo.EMPTY);
		return panel;
	}

	public final void buildList() {
		// Each call creates a new empty list titled like the back command; entries arrive
		// afterwards through addItem.
		this.menuList = new List(
				AppSettings.getString(48), List.IMPLICIT);
		this.menuList.addCommand(menuCommand);
		this.menuList.setCommandListener(this);
	}

	public final void addItem(String label) {
		this.menuList.append(label, null);
	}

	public final void setListener(BaseScreen widget) {
		// The timer has a single listener, so this replaces any screen registered before.
		this.ticker.listener = widget;
	}

	public final void detachScreen(BaseScreen screen) {
		// Clears the timer listener only if it is still this screen, so a newer screen that
		// registered meanwhile keeps its ticks.
		this.ticker.removeListener(screen);
	}

	/**
	 * Read once when the canvas is constructed; run uses these for every screen's bounds.
	 */
	public final int canvasWidth = super.getWidth();
	public final int canvasHeight = super.getHeight();
	private int screenIndex;
	private BaseScreen currentScreen;
	private final Command exitCommand;
	private final Command backCommand;
	public final Command selectCommand;
	public static Command menuCommand;
	public List menuList;
	/**
	 * True from launch until run finishes building the screen.
	 */
	private boolean starting;
	private TickTimer ticker;
}
