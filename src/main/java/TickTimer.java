/**
 * Runs a background loop that polls the clock every tickInterval milliseconds and calls the
 * listener's handleEvent once each time the wall clock passes a whole second. Each tick carries an
 * id for clock jump, new hour, new minute or plain second, and 6 when the handler or the sleep
 * throws. start spawns a thread only when none is recorded. stop clears that record, so the loop
 * exits after its current pass.
 */
public final class TickTimer implements Runnable {
	public BaseScreen listener;

	public TickTimer() {
		this.thread = null;
		this.listener = null;
		this.tickInterval = 200; // polling rate for checking when to send a tick
	}

	public final synchronized void removeListener(BaseScreen widget) {
		if (this.listener == widget) {
			this.listener = null;
		}
	}

	public final synchronized boolean start() {
		boolean result = false;
		if (this.thread == null) {
			new Thread(this).start();
			result = true;
		}
		return result;
	}

	public final void stop(boolean canWait) {
		if (this.thread != null) {
			Thread temp = this.thread;
			this.thread = null;
			if (canWait) {
				try {
					temp.join();
				} catch (Exception e) {
				}
			}
		}
	}

	public final void run() {
		this.thread = Thread.currentThread();
		long startMillis;
		// Rounds up to the next whole second: a start at 12,345 ms gives 13,000.
		long nextSecond = ((startMillis = System.currentTimeMillis()) + 1000L)
				/ 1000L * 1000L;
		int lastMinute = (int) (startMillis / 60000L) % 60;
		int lastHour = (int) (startMillis / 3600000L) % 24;
		int prevMinute = lastMinute;
		int prevHour = lastHour;
		while (this.thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			// Read once per pass so the same screen gets both the tick and any error event of that
			// pass.
			BaseScreen target = this.listener;
			try {
				if (nextSecond <= now) {
					int minuteNow = (int) (now / 60000L) % 60;
					int hourNow = (int) (now / 3600000L) % 24;
					if (target != null) {
						// 5: clock jumped, 33: new hour, 17: new minute, 9: new second
						int tickId;
						// Arriving more than 2 s past the expected second is reported as one jump,
						// not as missed seconds.
						if (now > nextSecond + 2000L) {
							tickId = 5;
						} else if (hourNow != prevHour) {
							tickId = 33;
						} else if (minuteNow != prevMinute) {
							tickId = 17;
						} else {
							tickId = 9;
						}
						target.handleEvent(this, now, tickId);
					}
					prevMinute = minuteNow;
					prevHour = hourNow;
					nextSecond = (now + 1000L) / 1000L * 1000L;
				} else if (now + 2000L < nextSecond) {
					int minuteNow = (int) (now / 60000L) % 60;
					int hourNow = (int) (now / 3600000L) % 24;
					if (target != null) {
						target.handleEvent(this, now, 5);
					}
					prevMinute = minuteNow;
					prevHour = hourNow;
					// A clock set back starts counting seconds again from now.
					nextSecond = (now + 1000L) / 1000L * 1000L;
				}
				Thread.sleep(this.tickInterval);
			} catch (Exception e) {
				if (target != null) {
					target.handleEvent(this, now, 6);
				}
			}
		}
	}

	private Thread thread;
	private int tickInterval;
}
