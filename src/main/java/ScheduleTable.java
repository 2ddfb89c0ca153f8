/*
 * Holds a parsed schedule line: its first field as data, a count, and entries that each pack two
 * numbers and an error flag into an int, with a short beside it in values. Text arrives through
 * parse or the constructors, and parseEntries reads the '|' fields four at a time. readFrom and
 * writeTo store the same packed form in binary. unpackFirst and unpackSecond undo the offset of
 * 200 added while parsing.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * The ScheduleTable class represents information for schedule.
 */
public final class ScheduleTable {
    //[public]
    public short[]          values;
    public byte       count;
    public byte[]           data;
    public int[]      packed;

    //-----------------------------------------------------------------------------
    public ScheduleTable(byte[] pLine) {
        this.data    = null;
        this.parse(pLine);
    }

    /**
     * The line is stored as data without parsing, and null becomes an empty array.
     */
    public ScheduleTable(byte[] pLine, byte[] pData, byte pCount, int pClock) {
        this.setData(pLine);
        this.parseEntries(pData);
        this.count = pCount;
    }

    public ScheduleTable(byte[] pLine, byte[] pData) {
        this(pLine, pData, (byte)0, 0);
    }

    public ScheduleTable() {
        this(null, AppSettings.EMPTY_BYTES, (byte)0, 0);
    }

    //-----------------------------------------------------------------------------
    public final void parse(byte[] pLine) {
        long fieldRange;
        int     offset;

        // The first field is copied into data, the second is parsed as the count, and the range
        // after it becomes the entry text.
        fieldRange = AppSettings.findNextFieldRange(pLine, '|', 0L);
        offset    = AppSettings.endOf(fieldRange);
        this.data = new byte[AppSettings.startOf(fieldRange) - offset];
        System.arraycopy(pLine, offset, this.data, 0, this.data.length);

        fieldRange  = AppSettings.findNextFieldRange(pLine, '|', fieldRange);
        byte[] countBytes = AppSettings.sliceBytes(pLine, fieldRange);
        byte[] dataBytes = AppSettings.sliceBytes(pLine, AppSettings.findFieldRange(pLine, '|', fieldRange));

        this.readCount(countBytes);
        this.parseEntries(dataBytes);
    }

    public final void parseEntries(byte[] pData) {
        int    fieldCount;
        int    count;
        int    firstValue;
        int    secondValue;
        long   offset;

        fieldCount = AppSettings.countFields(pData, '|') + 1;
        // Each entry takes four fields, so leftover fields past a multiple of four are ignored,
        // and fewer than four leave both arrays empty.
        if ((count = (fieldCount / 4)) <= 0) {
            this.packed    = new int[0];
            this.values  = new short[0];
            return;
        }
        else {
            this.packed    = new int[count];
            this.values  = new short[count];
        }

        offset      = 0L;
        for (int i = 0; i < this.packed.length; ++i) {
            this.packed[i] = 0;
            long entryStart = offset;
            offset      = AppSettings.findNextFieldRange(pData, '|', offset);
            try {
                //1st
                if (pData[AppSettings.endOf(offset)] == '*') {
                    firstValue   = 0;
                }
                else {
                    firstValue   = AppSettings.parseNumber(pData, offset) + 200;
                }
                // Bit 0 is the error flag, bits 1 to 11 hold the first number plus 200, and bits
                // 12 to 22 hold the second plus 200. Only -200 to 1847 survive the 11 bits, and
                // '*' stores 0, which unpacks as -200. For example, 10 and 20 pack as (210 << 1) |
                // (220 << 12) = 901540.
                this.packed[i] |= ((firstValue & 2047) << 1);

                //2nd
                offset      = AppSettings.findNextFieldRange(pData, '|', offset);
                if (pData[AppSettings.endOf(offset)] == '*') {
                    secondValue  = 0;
                }
                else {
                    secondValue  = AppSettings.parseNumber(pData, offset) + 200;
                }
                this.packed[i] |= ((secondValue & 2047) << 12);

                //value
                offset      = AppSettings.findNextFieldRange(pData, '|', offset);
                int value = AppSettings.parseNumber(pData, offset);
                this.values[i] = (short)value;
                // Steps past the fourth field, which is not stored.
                offset      = AppSettings.findNextFieldRange(pData, '|', offset);
            } catch (Exception ex) {
                // Any parse failure replaces the whole entry with just bit 0, so both numbers then
                // unpack as -200. The next entry still starts after this entry's four fields.
                this.packed[i] = 1;//error entry
                offset = entryStart;
                for (int field = 0; field < 4; ++field) {
                    offset = AppSettings.findNextFieldRange(pData, '|', offset);
                }
            }
        }
    }

    /**
     * For 901540, shifting right by one gives 450770, whose low 11 bits are 210, so the result is
     * 10.
     */
    public final static int unpackFirst(int pData) {
        return ((pData >> 1) & 2047) - 200;
    }

    public final static int unpackSecond(int pData) {
        return ((pData >> 12) & 2047) - 200;
    }

    /**
     * True for entries parsed without error, because an error entry is stored as 1.
     */
    public final static boolean isEvenFlag(int pData) {
        if ((pData & 1) == 0) {
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    public final boolean equals(Object pTable) {
        ScheduleTable table;

        // Only data is compared, through compareIgnoreCase; entries and count play no part.
        if ((pTable instanceof ScheduleTable) == false) {
            return false;
        }

        table = (ScheduleTable)pTable;
        if (AppSettings.compareIgnoreCase(this.data, table.data, false) == 0) {
            return true;
        }

        return false;
    }

    public final boolean hasEntries() {
        if (this.count > 0 && this.packed.length > 0) {
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------
    private void setData(byte[] pData) {
        this.data   = (pData != null ? pData : new byte[0]);
    }

    //-----------------------------------------------------------------------------
    public final boolean readCount(byte[] pData) {
        // The code is narrowed to a byte before the check, so 200 becomes -56 and the count is
        // stored as 0.
        if ((this.count = (byte)AppSettings.parseUnitCode(pData)) <= 0) {
            this.count = 0;
            return false;
        }

        return true;
    }

    //-----------------------------------------------------------------------------
    public final void readFrom(DataInputStream pInput) throws IOException { //Get entry table and count.
        //Entries
        int count  = pInput.readUnsignedByte();
        // The stream holds a byte n, then n pairs of int and short, then the count byte. With n 0
        // no pairs are read and the count byte comes next.
        if (count == 0) {
            this.packed    = new int[0];
        }
        else {
            this.packed    = new int[count];
            this.values  = new short[count];
            for (int i = 0; i < this.packed.length; ++i) {
                this.packed[i] = pInput.readInt();
                this.values[i] = pInput.readShort();
            }
        }

        //Count
        this.count  = pInput.readByte();
    }

    public final void writeTo(DataOutputStream pOutput) throws IOException { //Save entry table and count.
        //0. Entries
        pOutput.writeByte(this.packed.length);
        // The entry count was written as one byte, which readFrom reads back unsigned, so at most
        // 255 entries round-trip. The field order must match readFrom.
        for (int i = 0; i < this.packed.length; ++i) {
            pOutput.writeInt(this.packed[i]);
            pOutput.writeShort(this.values[i]);
        }

        //1. Count
        pOutput.writeByte(this.count);
    }
}
