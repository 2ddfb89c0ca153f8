/*
 * Renders a day/night world map into an off-screen image on a worker thread, then draws that image
 * and a city crosshair onto a screen. requestRefresh starts a thread whose run claims the worker
 * slot and calls drawTerminator. drawTerminator works out the local date and hour, gets an angle
 * from computeSunRise and a column offset from computeSunSet, then walks the map column by column,
 * asking computeSunAngle for the boundary height and copying day or night pixels into buffer. The
 * pending and paused flags are shared between threads under the object lock, and the drawing loop
 * polls isBusy so it can abandon a pass. drawMap only copies buffer, so it shows whatever the last
 * pass left.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DayNightMap implements Runnable {

	public Image dayImage;
	public Image nightImage;
	/**
	 * Starts as a copy of dayImage and is rewritten column by column by drawTerminator; drawMap
	 * paints it as is.
	 */
	public Image buffer;

	/**
	 * Reused by drawTerminator, first for the UTC instant and then for the instant shifted by the
	 * zone offset.
	 */
	public Date date = new Date();
	public CustomTimeZone timeZone = new CustomTimeZone();
	public WeatherScreen2 listener = null;

	public int width;
	public int height;

	/**
	 * Set by requestUpdate and cleared only by takeRequest; while it is set, isBusy is true, which
	 * stops a running drawTerminator pass.
	 */
	private boolean pending = false;
	private boolean paused = false;

	public int offsetX = 0;
	public int offsetY = 0;

	/**
	 * Holds pi divided by 180 (see the constructor), so multiplying a degree value by it gives
	 * radians before each sin, cos or tan call in the sun methods.
	 */
	public HighAccuracy epoch;

	/**
	 * Fourteen reusable work values that run hands to drawTerminator, so a pass creates no
	 * HighAccuracy objects.
	 */
	public HighAccuracy scratch1 = new HighAccuracy();
	public HighAccuracy scratch2 = new HighAccuracy();
	public HighAccuracy scratch3 = new HighAccuracy();
	public HighAccuracy scratch4 = new HighAccuracy();
	public HighAccuracy scratch5 = new HighAccuracy();
	public HighAccuracy scratch6 = new HighAccuracy();
	public HighAccuracy scratch7 = new HighAccuracy();
	public HighAccuracy scratch8 = new HighAccuracy();
	public HighAccuracy scratch9 = new HighAccuracy();
	public HighAccuracy scratch10 = new HighAccuracy();
	public HighAccuracy scratch11 = new HighAccuracy();
	public HighAccuracy scratch12 = new HighAccuracy();
	public HighAccuracy scratch13 = new HighAccuracy();
	public HighAccuracy scratch14 = new HighAccuracy();

	/**
	 * Stamped when a pass starts and again when run finishes; reset sets it to 0 so the 600000 ms
	 * test in requestRefresh passes for a current wall-clock time.
	 */
	public long lastUpdate = 0;
	/**
	 * Set only inside run under the lock, so two requestRefresh calls can start two threads before
	 * either claims it; run then lets the extra thread do nothing.
	 */
	public Thread worker = null;

	public DayNightMap() {
		final HighAccuracy temp1 = new HighAccuracy();

		// Degrees to radians factor
		epoch = new HighAccuracy();
		HighAccuracy.loadPi(epoch);
		epoch.divideBy(180L, epoch, temp1);

		dayImage = AppSettings.loadImage("mapDay");
		nightImage = AppSettings.loadImage("mapNight");

		// Map size comes from the day image only; every column calculation and the marker clamping
		// use these values.
		width = dayImage.getWidth();
		height = dayImage.getHeight();

		buffer = Image.createImage(width, height);
		// Until the first pass finishes, the buffer shows the day image with no terminator.
		buffer.getGraphics().drawImage(dayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public final synchronized void pause() {
		paused = true;
	}

	public final synchronized void resume() {
		paused = false;
	}

	public final synchronized void requestUpdate() {
		pending = true;
	}

	/**
	 * Consumes a pending request atomically; while paused, the request is kept rather than
	 * dropped, so it fires after resume.
	 */
	public final synchronized boolean takeRequest() {
		if (pending && !paused) {
			pending = false;
			return true;
		}
		return false;
	}

	/**
	 * Same test as takeRequest but leaves the flag set.
	 */
	public final synchronized boolean isRequested() {
		if (pending && !paused) {
			return true;
		}
		return false;
	}

	/**
	 * A single pending request or a pause is enough to stop drawTerminator mid-pass.
	 */
	public final synchronized boolean isBusy() {
		if (pending || paused) {
			return true;
		}
		return false;
	}

	/**
	 * Linear map with the equator on the middle row: with height 180, latitude 2700 gives 90 - 45
	 * = 45, and 5400 gives row 0; larger values go negative, which drawMarker clamps.
	 */
	public final int yFromLatitude(final int latitude) {
		return (height / 2) - ((height * latitude) / 10800);
	}

	/**
	 * Zero longitude lands on the centre column: with width 360, longitude 5400 gives 180 + 90 =
	 * 270, and 10800 gives 360, one past the last column.
	 */
	public final int xFromLongitude(final int longitude) {
		return (width / 2) + ((width * longitude) / 21600);
	}

	/**
	 * Takes a calendar date (month 1 to 12) and a time ls in hours and returns in result the atan
	 * form of asin(sin(lambda) * sin(eps)) plus 75e-5. Here lambda is an angle in degrees built
	 * from the day count and eps is the obliquity value worked out below. o, p, q, T, f and a are
	 * caller-owned work values and are overwritten.
	 */
	public final void computeSunRise(final int day, final int month, final int year, final HighAccuracy ls, final HighAccuracy result, final HighAccuracy o, final HighAccuracy p, final HighAccuracy q, final HighAccuracy T, final HighAccuracy f, final HighAccuracy a) {

		// Day count from the calendar date
		final long L = 365 * year + day + 31 * month - 46;
		// Correction term: January and February use (year - 1) / 4; from March on, (4 * month +
		// 23) / 10 is subtracted, e.g. month 3 gives 35 / 10 = 3.
		final long K = (month < 3) ? ((year - 1) / 4) : (year / 4 - (4 * month + 23) / 10);

		result.set(L + K - 693960L);
		// result is now (L + K - 693960) / 1461; T2 below is its whole part, and o becomes its
		// fraction.
		result.divideBy(1461L, result, f);

		final long T2 = result.longValue();

		o.setScaled(T2, 0L);
		result.subtract(o, o, f);
		p.setScaled(144002509L, -5L);
		o.multiply(p, o, f, a);
		p.setScaled(307572L, -7L);
		p.multiplyBy(T2, p, q, f, a);
		// result = fraction * 144002509e-5 + T2 * 307572e-7.
		o.add(p, result);

		ls.divideBy(24L, o, f);
		p.setScaled(9856645L, -7L);
		o.multiply(p, o, f, a);
		p.setScaled(3566498973L, -7L);
		o.add(p, o);
		// Adds the time of day: (ls / 24) * 9856645e-7 + 3566498973e-7.
		result.add(o, result);

		o.setScaled(191233L, -5L);
		p.setScaled(9999825L, -7L);
		p.multiply(result, p, f, a);
		p.multiply(epoch, p, f, a);
		HighAccuracy.sin(p, p, f, a);
		o.multiply(p, o, f, a);
		// Adds 191233e-5 * sin(9999825e-7 * angle), with the angle turned into radians through
		// epoch.
		result.add(o, result);

		o.setScaled(1999965L, -6L);
		o.multiply(result, o, f, a);
		o.multiply(epoch, o, f, a);
		HighAccuracy.sin(o, o, f, a);
		o.divideBy(50L, o, f);
		// Adds sin(1999965e-6 * angle) / 50.
		result.add(o, result);

		o.setScaled(28255462L, -5L);
		result.add(o, result);

		// Keep only the fraction of a full turn
		result.divideBy(360L, result, f);
		o.set(result.longValue());
		result.subtract(o, result, f);
		// Angle mod 360: e.g. 725.5 / 360 = 2.01527..., minus the whole part 2, times 360 gives
		// 5.5.
		result.multiplyBy(360L, result, q, f, a);

		// Obliquity of the ecliptic for the century
		o.set((long) (year - 2000));
		o.divideBy(100L, o, f);
		p.setScaled(2343929111L, -8L);
		q.setScaled(59L, -5L);
		T.setScaled(1813L, -6L);
		T.multiply(o, T, f, a);
		q.subtract(T, q, f);
		q.multiply(o, q, f, a);
		T.setScaled(468150L, -4L);
		q.add(T, q);
		q.multiply(o, q, f, a);
		q.divideBy(3600L, q, f);
		// p = 2343929111e-8 - c * (468150e-4 + c * (59e-5 - 1813e-6 * c)) / 3600, with c = (year -
		// 2000) / 100.
		p.subtract(q, p, f);

		result.multiply(epoch, result, f, a);
		// T keeps the angle in radians from before the sine, so the early return below can restore
		// it.
		T.copyFrom(result);
		HighAccuracy.sin(result, result, f, a);

		// When the sine exceeds HighAccuracy.LIMIT, the tilt and asin steps are skipped and result
		// is the angle itself, folded by normalizeAngle.
		if (result.exceeds(HighAccuracy.LIMIT, f, a)) {
			result.copyFrom(T);
			normalizeAngle(result, T, f, a);
			return;
		}

		p.multiply(epoch, p, f, a);
		HighAccuracy.sin(p, p, f, a);
		result.multiply(p, result, f, a);

		// asin computed as atan(x / sqrt(1 - x * x))
		o.set(1L);
		p.copyFrom(result);
		p.multiply(p, p, f, a);
		o.subtract(p, o, f);
		HighAccuracy.sqrt(o, o, p, q, T, f, a);
		result.divide(o, result);
		HighAccuracy.atan(result, result, o, p, q, T, f, a);

		o.setScaled(75L, -5L);
		result.add(o, result);
	}

	/**
	 * Returns in result an angle in degrees: 360 * (ls / 24 + 0.5) plus a periodic correction
	 * divided by 240, reduced once by 360 when above 360. The correction is a sum of sine and
	 * cosine terms of multiples of an angle r derived from the day count and ls.
	 */
	public final void computeSunSet(final int day, final int month, final int year, final HighAccuracy ls, final HighAccuracy result, final HighAccuracy o, final HighAccuracy p, final HighAccuracy q, final HighAccuracy T, final HighAccuracy f, final HighAccuracy a) {

		// Day count from the calendar date
		final long L = 365 * year + day + 31 * month - 46;
		final long K = (month < 3) ? ((year - 1) / 4) : (year / 4 - (4 * month + 23) / 10);
		final long T2 = L + K;

		ls.divideBy(24L, o, f);
		p.set(T2);
		o.add(p, q);

		p.setScaled(722449L, 0L);
		q.subtract(p, result, f);

		p.setScaled(98564734L, -8L);
		result.multiply(p, result, f, a);
		p.setScaled(279306L, -3L);
		result.add(p, result);
		// r = result * 98564734e-8 + 279306e-3 degrees, turned into radians; the terms below use
		// sin or cos of r, 2r and so on up to 6r.
		result.multiply(epoch, result, f, a);

		// Sum of sine and cosine terms of the solar longitude
		q.setScaled(-10455L, -2L);
		HighAccuracy.sin(result, T, f, a);
		q.multiply(T, p, f, a);
		q.setScaled(429266L, -3L);
		HighAccuracy.cos(result, T, f, a);
		q.multiply(T, q, f, a);
		p.subtract(q, p, f);

		q.setScaled(59563L, -2L);
		T.setScaled(2L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.sin(T, T, f, a);
		q.multiply(T, q, f, a);
		p.add(q, p);

		q.setScaled(2283L, -3L);
		T.setScaled(2L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.cos(T, T, f, a);
		q.multiply(T, q, f, a);
		p.subtract(q, p, f);

		q.setScaled(46L, -1L);
		T.setScaled(3L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.sin(T, T, f, a);
		q.multiply(T, q, f, a);
		p.add(q, p);

		q.setScaled(187333L, -4L);
		T.setScaled(3L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.cos(T, T, f, a);
		q.multiply(T, q, f, a);
		p.add(q, p);

		q.setScaled(132L, -1L);
		T.setScaled(4L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.sin(T, T, f, a);
		q.multiply(T, q, f, a);
		p.subtract(q, p, f);

		T.setScaled(5L, 0L);
		result.multiply(T, q, f, a);
		HighAccuracy.cos(q, q, f, a);
		// The cos 5r term has coefficient 1 and the sin 5r term coefficient 1/3, so q loads no
		// constant for them.
		p.subtract(q, p, f);

		T.setScaled(5L, 0L);
		result.multiply(T, q, f, a);
		HighAccuracy.sin(q, q, f, a);
		q.divideBy(3L, q, f);
		p.subtract(q, p, f);

		q.setScaled(5L, -1L);
		T.setScaled(6L, 0L);
		result.multiply(T, T, f, a);
		HighAccuracy.sin(T, T, f, a);
		q.multiply(T, q, f, a);
		p.add(q, p);
		q.setScaled(231L, -3L);
		p.add(q, p);

		// Seconds to degrees
		p.divideBy(240L, p, f);

		q.setScaled(5L, -1L);
		o.add(q, q);
		T.set(360L);
		T.multiply(q, q, f, a);
		p.add(q, p);
		q.set(360L);

		// At most one 360 is taken off, and only above 360: for ls = 12 the base part is 360, so a
		// positive correction c leaves c / 240, while a negative one leaves 360 + c / 240, which
		// drawTerminator folds with its own range check.
		if (p.greaterThan(q, f, a)) {
			p.subtract(q, p, f);
		}

		result.copyFrom(p);
	}

	/**
	 * For a column offset w0 in degrees and the angle ls, returns the rounded atan(-cos(w0) /
	 * tan(ls)), with both inputs turned into radians via epoch. o, p, q, T and f are overwritten.
	 */
	public final long computeSunAngle(final int w0, final HighAccuracy ls, final HighAccuracy result, final HighAccuracy o, final HighAccuracy p, final HighAccuracy q, final HighAccuracy T, final HighAccuracy f, final HighAccuracy a1, final HighAccuracy a2) {
		epoch.multiply(ls, q, a1, a2);

		f.copyFrom(q);

		HighAccuracy.tan(q, q, o, T, a1, a2);

		// For a tangent past the limit, the angle is folded by normalizeAngle, and that folded
		// value, not its tangent, becomes the divisor.
		if (q.exceeds(HighAccuracy.LIMIT, a1, a2)) {
			normalizeAngle(f, T, a1, a2);
			q.copyFrom(f);
			o.copyFrom(f);
		}

		epoch.multiplyBy(w0, T, o, a1, a2);
		HighAccuracy.cos(T, T, a1, a2);
		T.divide(q, o);
		o.negate(o);
		HighAccuracy.atan(o, result, p, q, T, f, a1, a2);

		return result.round(a1, a2);
	}

	/**
	 * Takes the angle's whole degrees mod 360, made non-negative. From 0 to 89 the angle is
	 * unchanged, from 90 to 180 it becomes PI minus itself, and above 180 WRAP_ANGLE is
	 * subtracted. For example, -100 degrees reads as 260 and takes the last branch.
	 */
	private static final void normalizeAngle(HighAccuracy argument, HighAccuracy temp, HighAccuracy a, HighAccuracy b) {
		argument.multiply(HighAccuracy.DEGREES_PER_RADIAN, temp, a, b);
		int eotInt = (int)(temp.longValue() % 360);
		if (eotInt < 0) {
			eotInt += 360;
		}
		if (eotInt >= 90) {
			if (eotInt <= 180) {
				HighAccuracy.PI.subtract(argument, argument, b);
				return;
			}
			argument.subtract(HighAccuracy.WRAP_ANGLE, argument, b);
		}
	}

	/**
	 * Recomputes the terminator for the current time and paints buffer. eot receives the
	 * computeSunRise angle, whose sign picks the image above the line, and morningSet receives the
	 * computeSunSet value for the current hour, which sets the starting column; the other
	 * parameters are work values. An early return leaves the buffer reset to the day image with a
	 * new request queued.
	 */
	public final void drawTerminator(final HighAccuracy eot, final HighAccuracy morningSet, final HighAccuracy previousHourAngle, final HighAccuracy currentEot, final HighAccuracy sunEotRise, final HighAccuracy sunEotDiff, final HighAccuracy f, final HighAccuracy a, final HighAccuracy w1, final HighAccuracy w2, final HighAccuracy temp, final HighAccuracy p, final HighAccuracy q, final HighAccuracy T) {

		// Middle row, the zero line for sun angles.
		final int w2Width = height >> 1;
		Calendar localCal = Calendar.getInstance();
		long currentMillis = System.currentTimeMillis();

		// Milliseconds since the start of the UTC day
		final long dayStart = (currentMillis / (24L * 3600000L)) * (24L * 3600000L);
		int milliSeconds = (int)(currentMillis - dayStart);
		// Integer division rounds toward zero, so for instants before 1970 dayStart lies after
		// currentMillis and the remainder must be brought back into range.
		if (milliSeconds < 0) {
			milliSeconds += (24L * 3600000L);
		}

		date.setTime(currentMillis);
		localCal.setTime(date);
		int offset = timeZone.getOffset(1, localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH), localCal.get(Calendar.DATE), localCal.get(Calendar.DAY_OF_WEEK), milliSeconds);

		date.setTime(currentMillis + offset);
		localCal.setTime(date);
		final int day = localCal.get(Calendar.DATE);
		// Calendar months are zero based
		final int month = localCal.get(Calendar.MONTH);
		final int year  = localCal.get(Calendar.YEAR);

		// Time of day in hours
		previousHourAngle.setScaled(3600 * localCal.get(Calendar.HOUR_OF_DAY) + (localCal.get(Calendar.MINUTE) * 60) + localCal.get(Calendar.SECOND), 0L);
		// Example: 14:30:00 gives 52200 / 3600 = 14.5 hours.
		previousHourAngle.divideBy(3600L, previousHourAngle, q);

		computeSunRise(day, month+1, year, previousHourAngle, eot, a, w1, w2, temp, q, T);
		computeSunSet(day, month+1, year, previousHourAngle, morningSet, a, w1, w2, temp, q, T);
		f.setScaled(12L, 0L);
		// currentEot is the same computation for ls = 12; above 50 it is taken down by 360, so a
		// small negative correction stays near zero.
		computeSunSet(day, month+1, year, f, currentEot, a, w1, w2, temp, q, T);

		// fix to proper range
		f.setScaled(5L, 1L);
		if (currentEot.greaterThan(f, q, T)) {
			f.setScaled(360L, 0L);
			currentEot.subtract(f, currentEot, q);
		}

		currentEot.multiplyBy(4L, sunEotRise, f, q, T);

		f.setScaled(sunEotRise.longValue(), 0L);
		sunEotRise.subtract(f, sunEotDiff, q);

		if (sunEotDiff.lessThan(0L, f, q, T)) {
			sunEotDiff.negate(sunEotDiff);
		}

		f.setScaled(60L, 0L);
		sunEotDiff.multiply(f, a, q, T);
		a.round(q, T);

		// Starting column in degrees: if morningSet rounds to 200, rawLeft = -20 + 360 = 340.
		int rawLeft = 180 - (int) morningSet.round(q, T);
		if (rawLeft < 0) {
			rawLeft += 360;
		}
		if (rawLeft > 360) {
			rawLeft -= 360;
		}

		eot.round(q, T);

		f.setScaled(0L, 0L);

		int s;
		// Zero counts as negative, so an angle of exactly 0 puts the night image above the line.
		if (eot.greaterThan(f, q, T)) {
			s = 1;
		} else {
			s = -1;
		}

		Graphics gBuff = buffer.getGraphics();

		Image baseImage = (s > 0) ? dayImage : nightImage;
		Image topImage = (s > 0) ? nightImage : dayImage;

		// -999 marks unset values: lastRenderX forces the first column to be drawn, lastRenderY
		// skips the in-between fill for the first column, and topMost records the first angle.
		int lastRenderX = -999;
		int lastRenderY = -999;
		int topMost = -999;

		// rawLeft + loop runs from 0 to 359, one degree per step, while loop itself, passed to
		// computeSunAngle as w0, runs from -rawLeft to 359 - rawLeft.
		for (int loop = -rawLeft; (rawLeft + loop) < 360; loop++) {
			// Checked every degree so that a pause or a new request stops the pass; the buffer
			// returns to the plain day map, and the request is posted again for requestRefresh.
			if (isBusy()) {
				buffer.getGraphics().drawImage(dayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				requestUpdate();
				return;
			}
			int currentDrawX = (rawLeft + loop) * width / 360;
			// A new angle is computed only for columns at least two pixels past the last drawn
			// one: with width 360, degrees map to x 0, 2, 4 and so on, and x 1, 3 are filled from
			// the averaged angle.
			if (currentDrawX > lastRenderX + 1) {
				lastRenderX = currentDrawX;

				int angle = (int) computeSunAngle(loop, eot, f, a, w1, w2, temp, p, q, T);

				// Angle is -90..0..90
				int currentSunAngle = angle * height / 180;

				if (topMost == -999) {
					topMost = currentSunAngle;
				}

				// Each column is two one-pixel-wide clipped copies of full images: topImage below
				// the boundary row and baseImage above it.
				gBuff.setClip(currentDrawX, w2Width - currentSunAngle, 1, height - (w2Width - currentSunAngle)); // from angle to bottom
				gBuff.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				gBuff.setClip(currentDrawX, 0, 1, w2Width - currentSunAngle); // from top down to the angle
				gBuff.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				// Fill the column left of this one with the averaged angle
				if (lastRenderY > -999) {
					gBuff.setClip(currentDrawX - 1, w2Width - ((lastRenderY + currentSunAngle) / 2), 1, height - (w2Width - ((lastRenderY + currentSunAngle) / 2))); // from angle to bottom
					gBuff.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					gBuff.setClip(currentDrawX - 1, 0, 1, w2Width - ((lastRenderY + currentSunAngle) / 2)); // from top down to the angle
					gBuff.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}

				lastRenderY = currentSunAngle;
				if (listener != null) {
					// The listener's refresh runs after each drawn column and holds this object's
					// lock.
					notifyUpdate();
				}
			}
		}

		// Last column uses the average of the first and last angles
		final int edgeY = w2Width - ((topMost + lastRenderY) >> 1);
		final int edgeHeight = height - edgeY;
		gBuff.setClip(this.dayImage.getWidth() - 1, edgeY, 1, edgeHeight); // from angle to bottom
		gBuff.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		gBuff.setClip(this.dayImage.getWidth() - 1, 0, 1, edgeY); // from top down to the angle
		gBuff.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (listener != null) {
			// refreshView runs only when the loop finished without an early return.
			notifyChanged();
		}
	}

	public final void drawMap(final Graphics screen) {
		screen.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a white crosshair with 6-pixel arms for the city at index in the settings city list;
	 * -1 means no selection. The centre is clamped into the map, and each arm end is clamped
	 * separately, e.g. x = -3 gives a centre at 0 and a horizontal line from 0 to 3.
	 */
	public final void drawMarker(final Graphics screen, final int index) {
		if (index == -1) {
			return;
		}
		final SortedVector cities = AppSettings.INSTANCE.getCities();

		final ZoneInfo markCity = (ZoneInfo)cities.elementAt(index);
		int x = xFromLongitude(markCity.longitude);
		int y = yFromLatitude(markCity.latitude);

		int x1 = x;
		int x2 = x;

		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x >= width) {
			x = width - 1;
		}
		if (y >= height) {
			y = height - 1;
		}
		screen.setColor(0xFFFFFF);
		x2 -= 6;
		if (x2 < 0) {
			x2 = 0;
		}
		x1 += 6;
		if (x1 >= width) {
			x1 = width - 1;
		}
		screen.drawLine(x2 + offsetX, y + offsetY, x1 + offsetX, y + offsetY);
		int y1 = y;
		int y2 = y;
		y2 -= 6;
		if (y2 < 0) {
			y2 = 0;
		}
		y1 += 6;
		if (y1 >= height) {
			y1 = height - 1;
		}
		screen.drawLine(x + offsetX, y2 + offsetY, x + offsetX, y1 + offsetY);
	}

	/**
	 * Accepts a listener only when none is set and calls its refresh at once; otherwise it returns
	 * false and keeps the current one, so clearListener must come before a switch.
	 */
	public final synchronized boolean setListener(final WeatherScreen2 newListener) {
		if (listener == null) {
			listener = newListener;
			listener.refresh();
			return true;
		}
		return false;
	}

	public final synchronized void clearListener() {
		listener = null;
	}

	/**
	 * Both notifiers hold the lock and check listener again, since clearListener may run on
	 * another thread between drawTerminator's null test and the call.
	 */
	public final synchronized void notifyUpdate() {
		if (listener != null) {
			listener.refresh();
		}
	}

	public final synchronized void notifyChanged() {
		if (listener != null) {
			listener.refreshView();
		}
	}

	/**
	 * Clears a pause, queues a request and zeroes lastUpdate, so the next requestRefresh starts a
	 * pass if no worker holds the slot.
	 */
	public final void reset() {
		resume();
		requestUpdate();
		lastUpdate = 0;
	}

	/**
	 * Pausing first makes isBusy true, so a running drawTerminator returns at its next degree.
	 * worker is cleared before the join, so that thread's run does not stamp lastUpdate. Failures
	 * from join are ignored, and the map stays paused until resume or reset.
	 */
	public final void stopWorker() {
		pause();
		if (worker != null) {
			final Thread t = worker;
			worker = null;
			try {
				t.join();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * A new thread starts when an update is requested or when 600000 ms have passed. Math.abs also
	 * triggers an update if the clock moves backwards. While a pass runs, a request is left for it
	 * to see through isBusy, and the pass starts over on a later call.
	 */
	public final boolean requestRefresh(final Object d, final long time, final int p) {
		if ((isRequested() || Math.abs(time - lastUpdate) >= 600000) && !paused && worker == null) {
			takeRequest();
			// run stamps lastUpdate again when it ends, so the 600000 ms wait counts from the end
			// of a pass.
			lastUpdate = time;
			new Thread(this).start();
			return true;
		}
		return false;
	}

	/**
	 * Claims the worker slot under the lock; a thread that finds it already taken skips drawing.
	 */
	public final void run() {
		final Thread t = Thread.currentThread();
		boolean good;
		synchronized (this) {
			if (worker == null) {
				good = true;
				worker = t;
			} else {
				good = false;
			}
		}
		if (good) {
			drawTerminator(scratch1, scratch2, scratch3, scratch4, scratch5, scratch6, scratch7, scratch8, scratch9, scratch10,
					scratch11, scratch12, scratch13, scratch14);
		}
		synchronized (this) {
			// Releases the slot only if this thread still owns it, because stopWorker may already
			// have cleared it.
			if (worker == t) {
				worker = null;
				lastUpdate = System.currentTimeMillis();
			}
		}
	}

}
