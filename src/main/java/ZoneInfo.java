/*
 * Holds one time-zone record read from a binary stream: name, offset, daylight-saving rules,
 * coordinates and a weather key. readFrom builds a record and returns null at end of stream.
 * fillZone turns the record into a CustomTimeZone, and compare matches a name key against records.
 */
import java.io.DataInputStream;
import java.io.EOFException;

/*
 * The ZoneInfo class is helper class to manages Time zone setting.
 */
public final class ZoneInfo implements ItemComparator {
    //[public]
    public byte[]      name;
    public short       zoneOffset;
    public byte        daylightFlag;   //0: no daylight saving
    public byte        monthStartRule;
    public byte        weekStartRule;
    public byte        dayStartRule;
    public byte        monthEndRule;
    public byte        weekEndRule;
    public byte        dayEndRule;
    public byte        endTime;

    public short        latitude;
    public short        longitude;
    public byte[]      weatherKey;
    //-----------------------------------------------------------------------------
    public static final ZoneInfo EMPTY  = new ZoneInfo();

    //-----------------------------------------------------------------------------
    public final int compare(Object pKey, Object pItem) {
        // The key is a name as bytes and the item a ZoneInfo. A null item gives -1; otherwise the
        // names are compared ignoring case.
        ZoneInfo    info;
        byte[] token;
        int         result;

        info  = (ZoneInfo)pItem;
        token   = (byte[])pKey;
        if (info   == null) {
            return -1;
        }

        if ((result = AppSettings.compareIgnoreCase(token, info.name, true)) != 0) {
            return result;
        }

        return 0;
    }

    /**
     * End of stream gives null, so a caller can read records until null; other exceptions still
     * propagate.
     */
    public final static ZoneInfo readFrom(DataInputStream pInput) throws Exception {
        ZoneInfo    zone;

        try {
            zone    = new ZoneInfo();
            zone.readFields(pInput);
        } catch (EOFException ex) {
            zone    = null;
        }

        return zone;
    }

    public final void readFields(DataInputStream pInput) throws Exception {
        this.name       = AppSettings.readByteArray(pInput);
        // A signed byte in quarter hours, which fillZone scales by 15 minutes.
        this.zoneOffset       = (short)pInput.readByte();
        this.daylightFlag       = pInput.readByte();
        this.monthStartRule      = pInput.readByte();
        // Month codes 0 to 3 become 1 to 4 and anything else becomes -1, so 2 becomes 3 and 5
        // becomes -1.
        this.monthStartRule  = (byte)((this.monthStartRule < 0 || this.monthStartRule > 3) ? -1 : 1 + this.monthStartRule);
        // Week rules are shifted up by one, while day rules are kept as read.
        this.weekStartRule   = (byte)(pInput.readByte() + 1);
        this.dayStartRule    = (byte)(pInput.readByte() + 0);
        this.monthEndRule    = pInput.readByte();
        this.monthEndRule    = (byte)((this.monthEndRule < 0 || this.monthEndRule > 3) ? -1 : 1 + this.monthEndRule);
        this.weekEndRule     = (byte)(pInput.readByte() + 1);
        this.dayEndRule      = (byte)(pInput.readByte() + 0);
        // In hours; fillZone scales it to milliseconds.
        this.endTime      = pInput.readByte();

        this.latitude        = pInput.readShort();
        this.longitude        = pInput.readShort();
        this.weatherKey      = AppSettings.readByteArray(pInput);
    }

    /**
     * Reconfigures the given zone, or creates one when null. Any exception makes the result null.
     */
    public final CustomTimeZone fillZone(CustomTimeZone pTimeZone) {
        try {
            if (pTimeZone == null) {
                // An offset of 4 gives 4 * 1000 * 900 = 3600000 ms, one hour, and an endTime of 2
                // gives 7200000 ms. With daylightFlag 0 both week rules are passed as 0.
                pTimeZone  = new CustomTimeZone((this.zoneOffset * 1000 * (15 * 60)), "MTZ",
                                                this.dayStartRule, this.monthStartRule,
                                                (this.daylightFlag == 0 ? 0 : this.weekStartRule), 0,
                                                this.dayEndRule, this.monthEndRule,
                                                (this.daylightFlag == 0 ? 0 : this.weekEndRule), 0, this.endTime
                                                * (60 * 60 * 1000));
            }
            else {
                pTimeZone.configure((this.zoneOffset * 1000 * (15 * 60)), "MTZ",
                                    this.dayStartRule, this.monthStartRule,
                                    (this.daylightFlag == 0 ? 0 : this.weekStartRule), 0,
                                    this.dayEndRule, this.monthEndRule,
                                    (this.daylightFlag == 0 ? 0 : this.weekEndRule), 0, this.endTime
                                    * (60 * 60 * 1000));
            }
        } catch (Exception ex) {
            pTimeZone  = null;
        }

        return pTimeZone;
    }

    /**
     * The name bytes are turned into text with the platform default charset.
     */
    public final String toString() {
        if (this.name   == null) {
            return "";
        }

        return new String(this.name);
    }
}
