/*
 * Abstract widget that keeps an hour, minute and second to paint, derived from epoch milliseconds.
 * update does the full calendar and zone calculation only when the time leaves the current
 * 15-minute window. Inside that window, seconds come straight from the epoch and the minute from
 * the epoch minute plus a stored offset, while the hour is kept. setTimeMillis stores that offset
 * and realigns the window, and showTime marks the widget dirty when a shown value changes.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

public abstract class TimeDisplay extends Widget {
	public abstract void paint(Graphics gfx);

	public TimeDisplay(boolean use24h) {
		this.displayCalendar = defaultCalendar;
		this.showHourMinute = false;
		this.zoneInfo = new CustomTimeZone();
		this.minuteOffset = 0;
		this.cacheTime = 0L;
		this.use24Hour = use24h;
		this.utcDate = new Date();
	}

	public final void update(long epochMillis) {
		if (isCacheExpired(epochMillis)) {
			setTimeMillis(epochMillis);
		} else {
			showTimeFromMillis(epochMillis);
		}
	}

	private final boolean isCacheExpired(long epochMillis) {
		// The valid window is [cacheTime, cacheTime + 15 min); a clock set back before cacheTime
		// also forces a recompute.
		if (this.cacheTime <= epochMillis && epochMillis < this.cacheTime + 900000L)
			return false;
		return true;
	}

	private final void alignCacheTime(long epochMillis) {
		// Floors to a 15-minute boundary: 1,000,000 ms gives 900,000.
		this.cacheTime = epochMillis - epochMillis % 900000L;
	}

	public final void setShowHourMinute(boolean showHourMinute) {
		this.showHourMinute = showHourMinute;
		this.minuteOffset = 0;
	}

	public final synchronized void setTimeMillis(long epochMillis) {
		int timeOffsetMillis;
		this.dirty = true;
		if (this.showHourMinute) {
			this.utcDate.setTime(epochMillis);
			this.displayCalendar.setTime(this.utcDate);
		} else {
			long localMillis = epochMillis + this.zoneInfo.getRawOffset();
			// Java division truncates toward zero, so a negative local time leaves a negative
			// remainder: -3,600,000 gives 82,800,000 after adding a day below.
			long localRemoved = localMillis / 86400000L * 86400000L;
			int timeOfDay = (int) (localMillis - localRemoved);
			if (timeOfDay < 0) {
				timeOfDay = (int) (timeOfDay + 86400000L);
			}
			this.utcDate.setTime(epochMillis);
			this.defaultCalendar.setTime(this.utcDate);
			// Year, month, day of month and weekday come from the unshifted instant and ask the
			// custom zone for its offset; the instant is then shifted by that offset.
			timeOffsetMillis = this.zoneInfo.getOffset(1,
					this.defaultCalendar.get(1), this.defaultCalendar.get(2),
					this.defaultCalendar.get(5),
					this.defaultCalendar.get(7), timeOfDay);
			this.utcDate.setTime(epochMillis + timeOffsetMillis);
			this.displayCalendar.setTime(this.utcDate);
		}
		updateMinuteOffset(epochMillis);
	}

	public final synchronized void showTimeFromMillis(long epochMillis) {
		long totalSeconds = epochMillis / 1000L;
		int second = (int) (totalSeconds % 60L);
		int minute = (int) ((60 + this.minuteOffset
				+ totalSeconds / 60L % 60L) % 60L);
		this.showTime(this.hourValue, minute, second);
	}

	public synchronized void updateMinuteOffset(long epochMillis) {
		int cMinute = this.displayCalendar.get(12);
		// Offset between the shown minute and the epoch minute: shown 15, epoch 45 gives
		// (60+15-45)%60 = 30, which showTimeFromMillis adds back.
		this.minuteOffset = (int) (60 + cMinute
				- epochMillis / 60000L % 60L) % 60;
		if (this.showHourMinute) {
			showTime(this.displayCalendar.get(11),
					cMinute,
					this.displayCalendar.get(13));
		} else
			showTime(this.displayCalendar.get(11),
					cMinute,
					this.displayCalendar.get(13));
		alignCacheTime(epochMillis);
	}

	public final synchronized void setZone(CustomTimeZone timeZone,
			long epochMillis) {
		this.zoneInfo.copyFrom(timeZone);
		setTimeMillis(epochMillis);
	}

	public final synchronized void setAltTime(AltTimeZone zone,
			long epochMillis) {
		setTimeMillis(epochMillis);
	}

	public void showTime(int hour, int minute, int second) {
		if (second < 0) {
			second *= -1;
		}
		if (minute < 0) {
			minute *= -1;
		}
		if (hour < 0) {
			hour *= -1;
		}
		// Seconds mark the widget dirty only when use24Hour is set; a minute or hour change always
		// does.
		if (this.use24Hour ? this.showMinuteSecond != second
				: false) {
			this.dirty = true;
		} else if (this.minuteValue != minute
				|| this.hourValue != hour) {
			this.dirty = true;
		}
		this.showMinuteSecond = second % 60;
		this.minuteValue = minute % 60;
		this.hourValue = hour % 24;
	}

	private final Calendar defaultCalendar = Calendar.getInstance();
	public Calendar displayCalendar;
	public boolean showHourMinute;
	private CustomTimeZone zoneInfo;
	private Date utcDate;
	public int showMinuteSecond;
	public int minuteValue;
	public int minuteOffset;
	public int hourValue;
	private long cacheTime;
	public boolean use24Hour;
}
