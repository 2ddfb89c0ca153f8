import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CustomTimeZone extends TimeZone {

    /**
     * All offsets are reported relative to this zone. setHomeZone overwrites it in place, so
     * existing references see the change.
     */
    private static CustomTimeZone homeZone = new CustomTimeZone(0, "Home Time");
    public int rawOffsetMs;
    public boolean useDst = false;
    private String zoneId;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int startDayOfWeek;
    private int startTime;
    private int endMonth;
    private int endDay;
    private int endDayOfWeek;
    private int endTime;
    private int startRuleType;
    private int endRuleType;
    private int dstSavings;

    public final synchronized static CustomTimeZone getHomeZone() {
        return homeZone;
    }

    /**
     * A null argument leaves the home zone unchanged. startYear is not copied, and useDst is
     * recomputed by configure. Rules of type 3 and 4 get back the signs that validate removed.
     */
    public final synchronized static void setHomeZone(CustomTimeZone newZone) {
        if (null != newZone) {
            homeZone.configure(newZone.rawOffsetMs,
                    newZone.zoneId,
                    newZone.startMonth,
                    newZone.startRuleType == 4 ? -newZone.startDay : newZone.startDay,
                    newZone.startRuleType > 2 ? -newZone.startDayOfWeek : newZone.startDayOfWeek,
                    newZone.startTime,
                    newZone.endMonth,
                    newZone.endRuleType == 4 ? -newZone.endDay : newZone.endDay,
                    newZone.endRuleType > 2 ? -newZone.endDayOfWeek : newZone.endDayOfWeek,
                    newZone.endTime,
                    newZone.dstSavings);
        }
    }

    /**
     * startDay 0 means this zone never applies daylight saving.
     */
    private final static TimeZone[] STANDARD_ZONES = new TimeZone[]{
        new CustomTimeZone(0, "GMT",
        0, 0, 0, 0,
        0, 0, 0, 0,
        60 * 60 * 1000) //GMT
    };

    // maximum number of days in each month
    private final static byte[] DAYS_IN_MONTH = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public CustomTimeZone() {
    }

    /**
     * Constructs a CustomTimeZone without daylight saving rules.
     * @param offsetMs the offset in milliseconds of this time zone from GMT.
     * @param id a <code>String</code> specifying the ID of this time zone.
     */
    public CustomTimeZone(int offsetMs, String id) {
        rawOffsetMs = offsetMs;
        zoneId = id;
        dstSavings = 60 * 60 * 1000; /* DST savings duration: 1 hour */
    }

    /**
     * Constructs a CustomTimeZone with the given offset, ID, daylight saving
     * start and end rules and the daylight saving amount in milliseconds.
     */
    public CustomTimeZone(int offsetMs, String id,
            int startDown, int startDayOfWeek, int startMonth, int startTime,
            int endDowm, int endDayOfWeek, int endMonth, int endTime,
            int dstMilliSecs) {
        configure(offsetMs, id,
                startDown, startDayOfWeek, startMonth, startTime,
                endDowm, endDayOfWeek, endMonth, endTime,
                dstMilliSecs);
    }

    /**
     * Arguments are stored by position. The first rule argument becomes the month, the second the
     * day and the third the day of week, then the time; the end rule is stored the same way. Rule
     * checks run before the savings check, and if either throws, the new values are already
     * stored.
     */
    public final synchronized void configure(int offsetMs, String id,
            int startDown, int startDayOfWeek, int startMonth, int startTime,
            int endDowm, int endDayOfWeek, int endMonth, int endTime,
            int dstMilliSecs) {
        zoneId = id;
        rawOffsetMs = offsetMs;
        this.startMonth = startDown;
        this.startDay = startDayOfWeek;
        this.startDayOfWeek = startMonth;
        this.startTime = startTime;
        this.endMonth = endDowm;
        this.endDay = endDayOfWeek;
        this.endDayOfWeek = endMonth;
        this.endTime = endTime;
        this.dstSavings = dstMilliSecs;
        validate();
        if (dstMilliSecs <= 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Like setHomeZone, rules of type 3 and 4 get back the signs that validate removed.
     */
    public final synchronized void copyFrom(CustomTimeZone data) {
        if (null != data) {
            configure(data.rawOffsetMs, data.zoneId, data.startMonth,
                    data.startRuleType == 4 ? -data.startDay : data.startDay,
                    data.startRuleType > 2 ? -data.startDayOfWeek : data.startDayOfWeek,
                    data.startTime, data.endMonth, data.endRuleType == 4 ? -data.endDay : data.endDay,
                    data.endRuleType > 2 ? -data.endDayOfWeek : data.endDayOfWeek,
                    data.endTime, data.dstSavings);
        }
    }

    /**
     * Returns this zone's offset minus the home zone's offset at the same local time. February is
     * always taken as 29 days.
     */
    public final int getOffset(int era, int year, int mon, int dom,
            int dow, int milsecs) {
        /* Check the month before looking up its length. */
        if ((mon < 0) || (mon > 11)) {
            throw new IllegalArgumentException();
        }
        return getDstDelta(era, year, mon, dom, dow, milsecs, DAYS_IN_MONTH[mon]);
    }

    public final int getDstDelta(int era, int year, int mon, int dom,
            int dow, int milsecs, int dim) {
        int amount = 0;
        CustomTimeZone homeZone = getHomeZone();
        int homeOffset = homeZone.getOffsetAt(era, year, mon, dom, dow, milsecs, dim);
        int currentOffset = getOffsetAt(era, year, mon, dom, dow, milsecs, dim);
        amount = currentOffset - homeOffset;
        return amount;
    }

    public final int getOffsetAt(int era, int year, int mon, int dom,
            int dow, int milsecs, int dim) {
        /* Check for invalid parameters; era 0 is BC, 1 is AD. */
        if (((era != 0) && (era != 1))
                || (mon < 0) || (mon > 11) || (dom < 1) || (dom > dim) || (dow < 1)
                || (dow > 7) || (milsecs < 0) || (milsecs >= 24 * 60 * 60 * 1000)
                || (dim < 28) || (dim > 31)) {
            throw new IllegalArgumentException();
        }

        int rawOffset = getRawOffset();
        // The raw offset is already relative to the home zone. Daylight saving is skipped for BC
        // dates and for years before startYear.
        if (!useDst || (year < startYear) || (era != 1)) {
            return rawOffset;
        }
        /* Check for southern hemisphere. */
        boolean southern = (startMonth > endMonth) ? true : false;
        int startCompare = compareRule(mon, dim, dom, dow, milsecs, startRuleType,
                startMonth, startDayOfWeek, startDay, startTime);
        int endCompare = 0;

        /* The end rule is only consulted when the start rule alone does not decide. */
        if (southern != (startCompare >= 0)) {
            // The end rule is compared in daylight time, so standard time is pushed forward by the
            // savings. With one hour, 23:30 on dow 7 becomes 00:30 on the next dom with dow 1.
            // Past the month end, mon can reach 12, which still compares as after any end month.
            milsecs += dstSavings;
            while (milsecs >= 24 * 60 * 60 * 1000) {
                milsecs -= 24 * 60 * 60 * 1000;
                dow = (((dow - 1) + 1) % 7) + 1;
                dom = dom + 1;
                if (dom > dim) {
                    dom = 1;
                    mon++;
                }
            }
            endCompare = compareRule(mon, dim, dom, dow, milsecs, endRuleType,
                    endMonth, endDayOfWeek, endDay, endTime);
        }

        // Northern zones are in daylight time on or after the start and before the end. Southern
        // zones are in daylight time on or after the start, or before the end. An endCompare left
        // at 0 never counts as before the end.
        if ((!southern && (startCompare >= 0) && (endCompare < 0))
                || (southern && ((startCompare >= 0) || (endCompare < 0)))) {
            rawOffset += dstSavings;
        }
        return rawOffset;
    }

    /**
     * Helper method for getOffsetAt() that checks if the given instant is the same, after, or before the given rule.
     * Returns an integer greater than, equal to, or less than 0 accordingly.
     */
    private static int compareRule(int mon, int dim, int dom, int dow, int milsecs,
            int startType, int startMonth,
            int startDayOfWeek, int startDay, int startTime) {
        // Months are compared first; the rule day is computed only within the same month.
        if (mon < startMonth) {
            return -1;
        }
        if (mon > startMonth) {
            return 1;
        }
        int julian = 0;
        switch (startType) {
            case 1: // fixed day of month
                julian = startDay;
                break;
            case 2: // n-th weekday of the month, counted from the end when not positive
                if (startDay > 0) {
                    // dow - dom + 1 is the weekday of the 1st, modulo 7. With dom 10 on dow 3 the
                    // 1st is dow 1, so the 2nd weekday 1 (startDay 2) is 1 + 7 + 14 % 7 = 8.
                    julian = 1 + (startDay - 1) * 7 + (7 + startDayOfWeek - (dow - dom + 1)) % 7;
                    break;
                }
                // Counts back from the last day, whose weekday is dow + dim - dom. In a 31-day
                // month with dom 10 on dow 3, the last weekday 1 (startDay -1) is 31 - 30 % 7 =
                // 29.
                julian = dim + (startDay + 1) * 7 - (7 + (dow + dim - dom) - startDayOfWeek) % 7;
                break;
            case 3: // first weekday on or after the day
                // Adding 49 keeps the operand of % non-negative for any valid day and weekday.
                julian = startDay + (49 + (startDayOfWeek - startDay) - (dow - dom)) % 7;
                break;
            case 4: // last weekday on or before the day
                julian = startDay - (49 - (startDayOfWeek - startDay) + (dow - dom)) % 7;
                break;
            default:
                break;
        }
        if (dom < julian) {
            return -1;
        }
        if (dom > julian) {
            return 1;
        }
        /* Check the time for dates equal to the start date. */
        if (milsecs < startTime) {
            return -1;
        }
        if (milsecs > startTime) {
            return 1;
        }
        return 0;
    }

    public final int getRawOffset() {
        // The result is relative to the home zone, so the home zone itself returns 0. With home at
        // +1 h and this zone at +2 h, the result is 3,600,000.
        return rawOffsetMs - homeZone.rawOffsetMs;
    }

    /**
     * Determines if this time zone uses daylight savings time.
     * @return true if this time zone uses daylight savings time, false otherwise.
     */
    public final boolean useDaylightTime() {
        return useDst;
    }

    public final void setRawOffset(int offsetMs) {
        rawOffsetMs = offsetMs;
    }

    /**
     * Reads the date in this zone's standard time and asks its own rules, as getOffsetAt does.
     */
    public final boolean inDaylightTime(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(date.getTime() + rawOffsetMs));
        int mon = c.get(Calendar.MONTH);
        int ms = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000;
        return getOffsetAt(1, c.get(Calendar.YEAR), mon, c.get(Calendar.DATE), c.get(Calendar.DAY_OF_WEEK), ms,
                DAYS_IN_MONTH[mon]) != getRawOffset();
    }

    /**
     * Returns the identifier of this <code>TimeZone</code>.
     * @return the ID of this time zone.
     */
    public final String getID() {
        return zoneId;
    }

    private void validate() {
        validateStartRule();
        validateEndRule();
    }

    // Check the start rule to see if it's in range.
    private void validateStartRule() {
        // Daylight saving applies only when both the start and end days are non-zero.
        useDst = (startDay == 0 || endDay == 0) ? false : true;
        if (startDay != 0) {
            if ((startMonth < 0) || (startMonth > 11)) {
                throw new IllegalArgumentException();
            }
            // Times from 0 up to and including 86,400,000 are accepted.
            if ((startTime < 0) || (startTime > 24 * 60 * 60 * 1000)) {
                throw new IllegalArgumentException();
            }
            // A day of week of 0 is a fixed day. A positive value is the n-th weekday, with day in
            // -5..5, where negatives count from the month end. A negative value with a positive
            // day is the first weekday on or after the day; both negative is the last weekday on
            // or before it. The signs are made positive here.
            if (startDayOfWeek == 0) {
                startRuleType = 1;
            } else {
                if (startDayOfWeek > 0) {
                    startRuleType = 2;
                } else {
                    startDayOfWeek = -startDayOfWeek;
                    if (startDay > 0) {
                        startRuleType = 3;
                    } else {
                        startDay = -startDay;
                        startRuleType = 4;
                    }
                }
                if (startDayOfWeek > 7) {
                    throw new IllegalArgumentException();
                }
            }
            if (startRuleType == 2) {
                if ((startDay < -5) || (startDay > 5)) {
                    throw new IllegalArgumentException();
                }
            } else if (startDay > DAYS_IN_MONTH[startMonth]) {
                throw new IllegalArgumentException();
            }
        }
    }

    // Check the end rule to see if it's in range.
    private void validateEndRule() {
        // Mirrors validateStartRule for the end fields and recomputes the same useDst flag.
        useDst = (startDay == 0 || endDay == 0) ? false : true;
        if (endDay != 0) {
            if ((endMonth < 0) || (endMonth > 11)) {
                throw new IllegalArgumentException();
            }
            if ((endTime < 0) || (endTime > 24 * 60 * 60 * 1000)) {
                throw new IllegalArgumentException();
            }
            if (endDayOfWeek == 0) {
                endRuleType = 1;
            } else {
                if (endDayOfWeek > 0) {
                    endRuleType = 2;
                } else {
                    endDayOfWeek = -endDayOfWeek;
                    if (endDay > 0) {
                        endRuleType = 3;
                    } else {
                        endDay = -endDay;
                        endRuleType = 4;
                    }
                }
                if (endDayOfWeek > 7) {
                    throw new IllegalArgumentException();
                }
            }
            if (endRuleType == 2) {
                if ((endDay < -5) || (endDay > 5)) {
                    throw new IllegalArgumentException();
                }
            } else if (endDay > DAYS_IN_MONTH[endMonth]) {
                throw new IllegalArgumentException();
            }
        }
    }
}
