/*
 * Holds the application's single settings object and a set of shared static helpers. The static
 * initializer fills the keypad and weather lookup tables and creates INSTANCE. Its constructor
 * restores preferences from the "pref" record store or, on any failure, builds them from
 * application properties and defaults; savePrefs writes the same fields back in the same order.
 * loadStrings must run before text lookups such as getString, getCharArray, writeTime and
 * writeDayName, because they read the tables it fills. Other members cut PNG strips into images,
 * format dates, times and temperatures, draw panels and fitted text, and slice separator-delimited
 * byte fields using index ranges packed into longs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance exists: the constructor is private and INSTANCE is created once in the static
 * initializer.
 */
public final class AppSettings {

    /**
     * Cleared by buildBackground when the title image cannot be loaded; titleHeight then stays 0,
     * so the background takes the full screen height.
     */
    public boolean hasTitle = true;
    /**
     * Set only by setDateFormat: 0 makes writeDate put the day first and 1 puts the month first.
     */
    private int dateOrder;
    public int dateFormat;
    public int timeFormat;
    public int screenIndex;
    /**
     * Seven city slots persisted by writePrefs. On first run slots 0 and 6 get the home city and
     * slot 5 gets -1, which getCityId resolves to slot 0's id.
     */
    private int[] cityIds = new int[7];
    /**
     * Three currency slots; setCurrencyIndex stores negative values as 0 and ignores slots outside
     * 0..2.
     */
    private int[] currencyIndices = new int[3];
    public String currencyCode = new String();
    public int pageIndex;
    /**
     * Stays true until loadPrefs parses a stored record; isUpdateNeeded returns true while it is
     * set.
     */
    public boolean firstRun;
    /**
     * Timestamp that updateElapsed last advanced to; it is saved so the next start can measure the
     * gap since then.
     */
    private long baseTime;
    /**
     * Running usage total in milliseconds. It starts at 0 in a new instance, so the stored total
     * passed into updateElapsed becomes its value plus the new gap.
     */
    private long totalMillis;
    /**
     * Whole days contained in totalMillis, or 0 while the total is not positive.
     */
    public int daysElapsed;
    /**
     * Suffix used by drawText. It starts as three dots and is replaced by textTable[0] once
     * loadStrings succeeds.
     */
    private static char[] ellipsis;
    /**
     * Seventeen char arrays from loadStrings. Index 0 replaces ellipsis, 1 and 2 are the markers
     * writeTime picks for morning and afternoon hours, and 3..9 and 10..16 are the long and short
     * entries writeDayName picks for days 1..7.
     */
    private char[][] textTable;
    /**
     * Byte strings that getString addresses with ids from 17 upward, so textTable and textBytes
     * share one id numbering.
     */
    private byte[][] textBytes;
    /**
     * Eight rows. Each row's first entry is the key code nextKeyChar matches, and the rest are
     * character codes it cycles through, so a 4-entry row offers three characters and a 5-entry
     * row four.
     */
    private static final int[][] keypadLetters;
    /**
     * 212 ints read by loadStrings; readRect takes four consecutive entries and fontAt decodes one
     * entry as a packed font spec.
     */
    public final int[] packedValues;
    /**
     * Filled by loadStrings with four ints per entry; the entry count comes from the resource.
     */
    public int[] lookup;
    /**
     * Built by loadStrings from the font spec stored right after the packed values.
     */
    public Font font;
    public int titleHeight;
    /**
     * Static, yet saved and restored together with the instance's preferences.
     */
    public static boolean autoUpdate;
    /**
     * Shared zero-length result of sliceBytes, so callers get the same array object for every
     * empty slice.
     */
    public static final byte[] EMPTY_BYTES;
    public boolean celsius;
    public int numberFormat;
    public int launchCount;
    public boolean showIntro;
    public int rangeLow;
    public int rangeHigh;
    public boolean alertsOn;
    public boolean enabled;
    /**
     * The value -1 means isExpired never reports expiry; it is persisted as the last field of the
     * record.
     */
    public long expiresAt;
    public static boolean initialized;
    public static final AppSettings INSTANCE;
    /**
     * Loaded lazily by getCities; loadCities resets it to null on failure so the next call
     * retries.
     */
    private SortedVector cities;
    /**
     * Three slots filled on demand by getClockImage.
     */
    private Image[] clockImages;
    /**
     * Four slots filled by loadTabs from one strip image.
     */
    private Image[] tabImages;
    private Image background;
    private Image bgTile;
    public Image titleImage;
    private Image arrowUpImage;
    public Image arrowDownImage;
    public Image updateImage;
    public Image updateImageRight;
    /**
     * Set together with dateOrder by setDateFormat and used between every date part.
     */
    private char dateSeparator;
    /**
     * Set by setTimeFormat and used between hour, minute and second.
     */
    private char timeSeparator;
    /**
     * Ten icons cut from one strip by loadWeatherIcons; weatherIconIndex entries choose among
     * them.
     */
    private final Image[] weatherIcons;
    /**
     * Must stay ascending because getWeatherIndex uses binarySearch; the position found indexes
     * weatherIconIndex and weatherTextIndex.
     */
    public static final short[] weatherCodes;
    /**
     * One icon slot per weatherCodes position, each in 0..9 to match the ten weatherIcons.
     */
    public static final byte[] weatherIconIndex;
    /**
     * One text offset per weatherCodes position, added to 68 by getWeatherText.
     */
    public static final byte[] weatherTextIndex;

    static {
        // Default suffix, used until loadStrings replaces it.
        ellipsis = new char[] { '.', '.', '.' };
        // Each keypad row starts with the key code, followed by the codes of the characters
        // offered for that key.
        final int[] key2 = new int[4];
        key2[0] = 50;
        key2[1] = 65;
        key2[2] = 66;
        key2[3] = 67;
        final int[] key3 = new int[4];
        key3[0] = 51;
        key3[1] = 68;
        key3[2] = 69;
        key3[3] = 70;
        final int[] key4 = new int[4];
        key4[0] = 52;
        key4[1] = 71;
        key4[2] = 72;
        key4[3] = 73;
        final int[] key5 = new int[4];
        key5[0] = 53;
        key5[1] = 74;
        key5[2] = 75;
        key5[3] = 76;
        final int[] key6 = new int[4];
        key6[0] = 54;
        key6[1] = 77;
        key6[2] = 78;
        key6[3] = 79;
        final int[] key7 = new int[5];
        key7[0] = 55;
        key7[1] = 80;
        key7[2] = 81;
        key7[3] = 82;
        key7[4] = 83;
        final int[] key8 = new int[4];
        key8[0] = 56;
        key8[1] = 84;
        key8[2] = 85;
        key8[3] = 86;
        final int[] key9 = new int[5];
        key9[0] = 57;
        key9[1] = 87;
        key9[2] = 88;
        key9[3] = 89;
        key9[4] = 90;
        keypadLetters = new int[][] { 
            key2, 
            key3, 
            key4, 
            key5, 
            key6, 
            key7, 
            key8, 
            key9
        };
        // Assigned before INSTANCE is created, because the constructor's readPrefs may overwrite
        // autoUpdate from the stored record and a later assignment here would discard that value.
        autoUpdate = true;
        EMPTY_BYTES = new byte[0];
        initialized = false;
        // The constructor runs here, before the weather tables below are assigned, so nothing it
        // calls may read weatherCodes, weatherIconIndex or weatherTextIndex. On first run it also
        // relies on Main.instance through getAppProperty2.
        INSTANCE = new AppSettings();
        // Listed in ascending order; binarySearch returns a negative value for any code not
        // present.
        weatherCodes = new short[] { 
            300, 
            310, 
            400, 
            402, 
            410, 
            412, 
            500, 
            510, 
            600, 
            601, 
            610, 
            611, 
            700, 
            701, 
            710, 
            711, 
            800, 
            810, 
            850, 
            900, 
            910, 
            950, 
            1000, 
            1001, 
            1002, 
            1010, 
            1011, 
            1012, 
            1051, 
            1100, 
            1110, 
            1140, 
            1170, 
            1200, 
            1201, 
            1210, 
            1211, 
            1240, 
            1251, 
            1270, 
            1300, 
            1310, 
            1400, 
            1410, 
            1600, 
            1601, 
            1610, 
            1611, 
            1651, 
            1800, 
            1801, 
            1810, 
            1811, 
            2000, 
            2010, 
            2600, 
            2610, 
            2700, 
            2710, 
            2800, 
            2810, 
            2900, 
            2910, 
            3000, 
            3010, 
            3100, 
            3110, 
            3200, 
            3210, 
            3300, 
            3310, 
            3400, 
            3410, 
            3700, 
            3709, 
            3710, 
            3719, 
            3800, 
            3809, 
            3810, 
            3819, 
            3900, 
            3909, 
            3910, 
            3919, 
            4000, 
            4010, 
            4100, 
            4109, 
            4110, 
            4119, 
            4200, 
            4210, 
            4300, 
            4400, 
            4500, 
            4510, 
            4600, 
            4610, 
            4700, 
            4710, 
            4800, 
            4809, 
            4810, 
            4819, 
            4900, 
            4910, 
            5000, 
            5100, 
            5101, 
            5110, 
            5111, 
            5200, 
            5210, 
            5300, 
            5301, 
            5302, 
            5310, 
            5311, 
            5312, 
            5351, 
            5400, 
            5409, 
            5500, 
            5509, 
            5600, 
            5610, 
            5700, 
            5709, 
            5710, 
            5719, 
            6000, 
            6003, 
            6010, 
            6013, 
            6100, 
            6103, 
            6110, 
            6113, 
            6140, 
            6143, 
            6170, 
            6173, 
            6200, 
            6203, 
            6210, 
            6213, 
            6300, 
            6301, 
            6303, 
            6304, 
            6310, 
            6311, 
            6313, 
            6314, 
            6400, 
            6401, 
            6403, 
            6404, 
            6410, 
            6411, 
            6413, 
            6414, 
            6500, 
            6501, 
            6503, 
            6504, 
            6510, 
            6511, 
            6513, 
            6514, 
            6600, 
            6603, 
            6610, 
            6613, 
            6700, 
            6701, 
            6703, 
            6704, 
            6710, 
            6711, 
            6713, 
            6714, 
            6800, 
            6803, 
            6810, 
            6813, 
            6900, 
            6901, 
            6903, 
            6904, 
            6910, 
            6911, 
            6913, 
            6914, 
            7000, 
            7003, 
            7010, 
            7013, 
            7100, 
            7103, 
            7110, 
            7113, 
            7140, 
            7143, 
            7170, 
            7173, 
            7200, 
            7203, 
            7210, 
            7213, 
            7300, 
            7301, 
            7303, 
            7304, 
            7310, 
            7311, 
            7313, 
            7314, 
            7400, 
            7401, 
            7403, 
            7404, 
            7410, 
            7411, 
            7413, 
            7414, 
            7500, 
            7501, 
            7503, 
            7504, 
            7510, 
            7511, 
            7513, 
            7514, 
            7600, 
            7603, 
            7610, 
            7613, 
            7700, 
            7701, 
            7703, 
            7704, 
            7710, 
            7711, 
            7713, 
            7714, 
            7800, 
            7803, 
            7810, 
            7813, 
            7900, 
            7901, 
            7903, 
            7904, 
            7910, 
            7911, 
            7913, 
            7914, 
            8000, 
            8010, 
            8100, 
            8110, 
            8200, 
            8210, 
            8300, 
            8310, 
            8400, 
            8410, 
            8500, 
            8510, 
            8600, 
            8610, 
            8700, 
            8710, 
            8800, 
            8810, 
            8900, 
            8910, 
            9000, 
            9003, 
            9010, 
            9013, 
            9100, 
            9103, 
            9110, 
            9113, 
            9200, 
            9203, 
            9210, 
            9213, 
            9300, 
            9303, 
            9310, 
            9313, 
            9500, 
            9510
        };
        // 297 entries; entry 94 is never assigned and so keeps the default 0, selecting icon slot
        // 0.
        final byte[] iconIndex = new byte[297];
        iconIndex[0] = 4;
        iconIndex[1] = 4;
        iconIndex[2] = 4;
        iconIndex[3] = 4;
        iconIndex[4] = 4;
        iconIndex[5] = 4;
        iconIndex[6] = 6;
        iconIndex[7] = 6;
        iconIndex[8] = 6;
        iconIndex[9] = 6;
        iconIndex[10] = 6;
        iconIndex[11] = 6;
        iconIndex[12] = 6;
        iconIndex[13] = 6;
        iconIndex[14] = 6;
        iconIndex[15] = 6;
        iconIndex[16] = 6;
        iconIndex[17] = 7;
        iconIndex[18] = 7;
        iconIndex[19] = 6;
        iconIndex[20] = 7;
        iconIndex[21] = 7;
        iconIndex[22] = 6;
        iconIndex[23] = 6;
        iconIndex[24] = 6;
        iconIndex[25] = 6;
        iconIndex[26] = 6;
        iconIndex[27] = 6;
        iconIndex[28] = 6;
        iconIndex[29] = 8;
        iconIndex[30] = 8;
        iconIndex[31] = 8;
        iconIndex[32] = 8;
        iconIndex[33] = 8;
        iconIndex[34] = 8;
        iconIndex[35] = 8;
        iconIndex[36] = 8;
        iconIndex[37] = 8;
        iconIndex[38] = 8;
        iconIndex[39] = 8;
        iconIndex[40] = 5;
        iconIndex[41] = 5;
        iconIndex[42] = 5;
        iconIndex[43] = 5;
        iconIndex[44] = 5;
        iconIndex[45] = 5;
        iconIndex[46] = 5;
        iconIndex[47] = 5;
        iconIndex[48] = 5;
        iconIndex[49] = 6;
        iconIndex[50] = 6;
        iconIndex[51] = 6;
        iconIndex[52] = 6;
        iconIndex[53] = 7;
        iconIndex[54] = 7;
        iconIndex[55] = 3;
        iconIndex[56] = 7;
        iconIndex[57] = 2;
        iconIndex[58] = 7;
        iconIndex[59] = 2;
        iconIndex[60] = 7;
        iconIndex[61] = 9;
        iconIndex[62] = 7;
        iconIndex[63] = 9;
        iconIndex[64] = 7;
        iconIndex[65] = 1;
        iconIndex[66] = 7;
        iconIndex[67] = 1;
        iconIndex[68] = 7;
        iconIndex[69] = 9;
        iconIndex[70] = 7;
        iconIndex[71] = 9;
        iconIndex[72] = 7;
        iconIndex[73] = 4;
        iconIndex[74] = 4;
        iconIndex[75] = 4;
        iconIndex[76] = 4;
        iconIndex[77] = 4;
        iconIndex[78] = 4;
        iconIndex[79] = 4;
        iconIndex[80] = 4;
        iconIndex[81] = 8;
        iconIndex[82] = 8;
        iconIndex[83] = 8;
        iconIndex[84] = 8;
        iconIndex[85] = 8;
        iconIndex[86] = 8;
        iconIndex[87] = 5;
        iconIndex[88] = 5;
        iconIndex[89] = 5;
        iconIndex[90] = 5;
        iconIndex[91] = 5;
        iconIndex[92] = 5;
        iconIndex[93] = 7;
        iconIndex[95] = 3;
        iconIndex[96] = 7;
        iconIndex[97] = 8;
        iconIndex[98] = 8;
        iconIndex[99] = 5;
        iconIndex[100] = 5;
        iconIndex[101] = 5;
        iconIndex[102] = 5;
        iconIndex[103] = 5;
        iconIndex[104] = 5;
        iconIndex[105] = 6;
        iconIndex[106] = 6;
        iconIndex[107] = 5;
        iconIndex[108] = 6;
        iconIndex[109] = 6;
        iconIndex[110] = 6;
        iconIndex[111] = 6;
        iconIndex[112] = 6;
        iconIndex[113] = 6;
        iconIndex[114] = 6;
        iconIndex[115] = 6;
        iconIndex[116] = 6;
        iconIndex[117] = 6;
        iconIndex[118] = 6;
        iconIndex[119] = 6;
        iconIndex[120] = 6;
        iconIndex[121] = 5;
        iconIndex[122] = 5;
        iconIndex[123] = 8;
        iconIndex[124] = 8;
        iconIndex[125] = 5;
        iconIndex[126] = 5;
        iconIndex[127] = 4;
        iconIndex[128] = 4;
        iconIndex[129] = 4;
        iconIndex[130] = 4;
        iconIndex[131] = 6;
        iconIndex[132] = 6;
        iconIndex[133] = 6;
        iconIndex[134] = 6;
        iconIndex[135] = 8;
        iconIndex[136] = 8;
        iconIndex[137] = 8;
        iconIndex[138] = 8;
        iconIndex[139] = 8;
        iconIndex[140] = 8;
        iconIndex[141] = 8;
        iconIndex[142] = 8;
        iconIndex[143] = 4;
        iconIndex[144] = 4;
        iconIndex[145] = 4;
        iconIndex[146] = 4;
        iconIndex[147] = 8;
        iconIndex[148] = 8;
        iconIndex[149] = 8;
        iconIndex[150] = 8;
        iconIndex[151] = 8;
        iconIndex[152] = 8;
        iconIndex[153] = 8;
        iconIndex[154] = 8;
        iconIndex[155] = 6;
        iconIndex[156] = 6;
        iconIndex[157] = 6;
        iconIndex[158] = 6;
        iconIndex[159] = 6;
        iconIndex[160] = 6;
        iconIndex[161] = 6;
        iconIndex[162] = 6;
        iconIndex[163] = 6;
        iconIndex[164] = 6;
        iconIndex[165] = 6;
        iconIndex[166] = 6;
        iconIndex[167] = 6;
        iconIndex[168] = 6;
        iconIndex[169] = 6;
        iconIndex[170] = 6;
        iconIndex[171] = 6;
        iconIndex[172] = 6;
        iconIndex[173] = 6;
        iconIndex[174] = 6;
        iconIndex[175] = 6;
        iconIndex[176] = 6;
        iconIndex[177] = 6;
        iconIndex[178] = 6;
        iconIndex[179] = 6;
        iconIndex[180] = 6;
        iconIndex[181] = 6;
        iconIndex[182] = 6;
        iconIndex[183] = 5;
        iconIndex[184] = 5;
        iconIndex[185] = 5;
        iconIndex[186] = 5;
        iconIndex[187] = 5;
        iconIndex[188] = 5;
        iconIndex[189] = 5;
        iconIndex[190] = 5;
        iconIndex[191] = 5;
        iconIndex[192] = 5;
        iconIndex[193] = 5;
        iconIndex[194] = 5;
        iconIndex[195] = 6;
        iconIndex[196] = 6;
        iconIndex[197] = 6;
        iconIndex[198] = 6;
        iconIndex[199] = 8;
        iconIndex[200] = 8;
        iconIndex[201] = 8;
        iconIndex[202] = 8;
        iconIndex[203] = 8;
        iconIndex[204] = 8;
        iconIndex[205] = 8;
        iconIndex[206] = 8;
        iconIndex[207] = 4;
        iconIndex[208] = 4;
        iconIndex[209] = 4;
        iconIndex[210] = 4;
        iconIndex[211] = 8;
        iconIndex[212] = 8;
        iconIndex[213] = 8;
        iconIndex[214] = 8;
        iconIndex[215] = 8;
        iconIndex[216] = 8;
        iconIndex[217] = 8;
        iconIndex[218] = 8;
        iconIndex[219] = 6;
        iconIndex[220] = 6;
        iconIndex[221] = 6;
        iconIndex[222] = 6;
        iconIndex[223] = 6;
        iconIndex[224] = 6;
        iconIndex[225] = 6;
        iconIndex[226] = 6;
        iconIndex[227] = 6;
        iconIndex[228] = 6;
        iconIndex[229] = 6;
        iconIndex[230] = 6;
        iconIndex[231] = 6;
        iconIndex[232] = 6;
        iconIndex[233] = 6;
        iconIndex[234] = 6;
        iconIndex[235] = 6;
        iconIndex[236] = 6;
        iconIndex[237] = 6;
        iconIndex[238] = 6;
        iconIndex[239] = 6;
        iconIndex[240] = 6;
        iconIndex[241] = 6;
        iconIndex[242] = 6;
        iconIndex[243] = 6;
        iconIndex[244] = 6;
        iconIndex[245] = 6;
        iconIndex[246] = 6;
        iconIndex[247] = 5;
        iconIndex[248] = 5;
        iconIndex[249] = 5;
        iconIndex[250] = 5;
        iconIndex[251] = 5;
        iconIndex[252] = 5;
        iconIndex[253] = 5;
        iconIndex[254] = 5;
        iconIndex[255] = 5;
        iconIndex[256] = 5;
        iconIndex[257] = 5;
        iconIndex[258] = 5;
        iconIndex[259] = 6;
        iconIndex[260] = 6;
        iconIndex[261] = 6;
        iconIndex[262] = 6;
        iconIndex[263] = 6;
        iconIndex[264] = 6;
        iconIndex[265] = 6;
        iconIndex[266] = 6;
        iconIndex[267] = 6;
        iconIndex[268] = 6;
        iconIndex[269] = 6;
        iconIndex[270] = 6;
        iconIndex[271] = 6;
        iconIndex[272] = 6;
        iconIndex[273] = 6;
        iconIndex[274] = 6;
        iconIndex[275] = 6;
        iconIndex[276] = 6;
        iconIndex[277] = 6;
        iconIndex[278] = 6;
        iconIndex[279] = 9;
        iconIndex[280] = 9;
        iconIndex[281] = 9;
        iconIndex[282] = 9;
        iconIndex[283] = 7;
        iconIndex[284] = 7;
        iconIndex[285] = 7;
        iconIndex[286] = 7;
        iconIndex[287] = 7;
        iconIndex[288] = 7;
        iconIndex[289] = 7;
        iconIndex[290] = 7;
        iconIndex[291] = 7;
        iconIndex[292] = 7;
        iconIndex[293] = 7;
        iconIndex[294] = 7;
        iconIndex[295] = 6;
        iconIndex[296] = 6;
        weatherIconIndex = iconIndex;
        // 297 entries; positions 0..5, 207 and 209 are never assigned and keep the default 0.
        final byte[] textIndex = new byte[297];
        textIndex[6] = 1;
        textIndex[7] = 1;
        textIndex[8] = 2;
        textIndex[9] = 2;
        textIndex[10] = 2;
        textIndex[11] = 2;
        textIndex[12] = 3;
        textIndex[13] = 3;
        textIndex[14] = 3;
        textIndex[15] = 3;
        textIndex[16] = 4;
        textIndex[17] = 13;
        textIndex[18] = 12;
        textIndex[19] = 5;
        textIndex[20] = 13;
        textIndex[21] = 12;
        textIndex[22] = 6;
        textIndex[23] = 6;
        textIndex[24] = 6;
        textIndex[25] = 6;
        textIndex[26] = 6;
        textIndex[27] = 6;
        textIndex[28] = 6;
        textIndex[29] = 7;
        textIndex[30] = 7;
        textIndex[31] = 7;
        textIndex[32] = 7;
        textIndex[33] = 8;
        textIndex[34] = 7;
        textIndex[35] = 8;
        textIndex[36] = 7;
        textIndex[37] = 8;
        textIndex[38] = 7;
        textIndex[39] = 8;
        textIndex[40] = 9;
        textIndex[41] = 9;
        textIndex[42] = 10;
        textIndex[43] = 10;
        textIndex[44] = 11;
        textIndex[45] = 10;
        textIndex[46] = 11;
        textIndex[47] = 10;
        textIndex[48] = 10;
        textIndex[49] = 2;
        textIndex[50] = 2;
        textIndex[51] = 2;
        textIndex[52] = 2;
        textIndex[53] = 12;
        textIndex[54] = 12;
        textIndex[55] = 14;
        textIndex[56] = 13;
        textIndex[57] = 15;
        textIndex[58] = 13;
        textIndex[59] = 15;
        textIndex[60] = 13;
        textIndex[61] = 16;
        textIndex[62] = 13;
        textIndex[63] = 16;
        textIndex[64] = 13;
        textIndex[65] = 17;
        textIndex[66] = 13;
        textIndex[67] = 18;
        textIndex[68] = 13;
        textIndex[69] = 16;
        textIndex[70] = 13;
        textIndex[71] = 16;
        textIndex[72] = 13;
        textIndex[73] = 19;
        textIndex[74] = 28;
        textIndex[75] = 19;
        textIndex[76] = 28;
        textIndex[77] = 20;
        textIndex[78] = 28;
        textIndex[79] = 20;
        textIndex[80] = 28;
        textIndex[81] = 21;
        textIndex[82] = 27;
        textIndex[83] = 21;
        textIndex[84] = 27;
        textIndex[85] = 22;
        textIndex[86] = 22;
        textIndex[87] = 23;
        textIndex[88] = 23;
        textIndex[89] = 23;
        textIndex[90] = 23;
        textIndex[91] = 24;
        textIndex[92] = 24;
        textIndex[93] = 25;
        textIndex[94] = 26;
        textIndex[95] = 14;
        textIndex[96] = 13;
        textIndex[97] = 7;
        textIndex[98] = 7;
        textIndex[99] = 10;
        textIndex[100] = 10;
        textIndex[101] = 9;
        textIndex[102] = 9;
        textIndex[103] = 9;
        textIndex[104] = 9;
        textIndex[105] = 1;
        textIndex[106] = 1;
        textIndex[107] = 11;
        textIndex[108] = 6;
        textIndex[109] = 6;
        textIndex[110] = 6;
        textIndex[111] = 6;
        textIndex[112] = 3;
        textIndex[113] = 3;
        textIndex[114] = 6;
        textIndex[115] = 6;
        textIndex[116] = 6;
        textIndex[117] = 6;
        textIndex[118] = 6;
        textIndex[119] = 6;
        textIndex[120] = 6;
        textIndex[121] = 11;
        textIndex[122] = 11;
        textIndex[123] = 21;
        textIndex[124] = 27;
        textIndex[125] = 11;
        textIndex[126] = 11;
        textIndex[127] = 20;
        textIndex[128] = 28;
        textIndex[129] = 20;
        textIndex[130] = 28;
        textIndex[131] = 5;
        textIndex[132] = 5;
        textIndex[133] = 5;
        textIndex[134] = 5;
        textIndex[135] = 27;
        textIndex[136] = 21;
        textIndex[137] = 27;
        textIndex[138] = 21;
        textIndex[139] = 27;
        textIndex[140] = 21;
        textIndex[141] = 27;
        textIndex[142] = 21;
        textIndex[143] = 28;
        textIndex[144] = 20;
        textIndex[145] = 28;
        textIndex[146] = 20;
        textIndex[147] = 8;
        textIndex[148] = 7;
        textIndex[149] = 8;
        textIndex[150] = 7;
        textIndex[151] = 8;
        textIndex[152] = 7;
        textIndex[153] = 8;
        textIndex[154] = 7;
        textIndex[155] = 1;
        textIndex[156] = 1;
        textIndex[157] = 1;
        textIndex[158] = 1;
        textIndex[159] = 1;
        textIndex[160] = 1;
        textIndex[161] = 1;
        textIndex[162] = 1;
        textIndex[163] = 6;
        textIndex[164] = 6;
        textIndex[165] = 6;
        textIndex[166] = 6;
        textIndex[167] = 6;
        textIndex[168] = 6;
        textIndex[169] = 6;
        textIndex[170] = 6;
        textIndex[171] = 6;
        textIndex[172] = 6;
        textIndex[173] = 6;
        textIndex[174] = 6;
        textIndex[175] = 3;
        textIndex[176] = 3;
        textIndex[177] = 3;
        textIndex[178] = 3;
        textIndex[179] = 3;
        textIndex[180] = 3;
        textIndex[181] = 3;
        textIndex[182] = 3;
        textIndex[183] = 23;
        textIndex[184] = 10;
        textIndex[185] = 23;
        textIndex[186] = 10;
        textIndex[187] = 11;
        textIndex[188] = 10;
        textIndex[189] = 11;
        textIndex[190] = 10;
        textIndex[191] = 11;
        textIndex[192] = 10;
        textIndex[193] = 11;
        textIndex[194] = 10;
        textIndex[195] = 5;
        textIndex[196] = 5;
        textIndex[197] = 5;
        textIndex[198] = 5;
        textIndex[199] = 27;
        textIndex[200] = 21;
        textIndex[201] = 27;
        textIndex[202] = 21;
        textIndex[203] = 27;
        textIndex[204] = 21;
        textIndex[205] = 27;
        textIndex[206] = 21;
        textIndex[208] = 20;
        textIndex[210] = 20;
        textIndex[211] = 8;
        textIndex[212] = 7;
        textIndex[213] = 8;
        textIndex[214] = 7;
        textIndex[215] = 8;
        textIndex[216] = 7;
        textIndex[217] = 8;
        textIndex[218] = 7;
        textIndex[219] = 1;
        textIndex[220] = 1;
        textIndex[221] = 1;
        textIndex[222] = 1;
        textIndex[223] = 1;
        textIndex[224] = 1;
        textIndex[225] = 1;
        textIndex[226] = 1;
        textIndex[227] = 6;
        textIndex[228] = 6;
        textIndex[229] = 6;
        textIndex[230] = 6;
        textIndex[231] = 6;
        textIndex[232] = 6;
        textIndex[233] = 6;
        textIndex[234] = 6;
        textIndex[235] = 6;
        textIndex[236] = 6;
        textIndex[237] = 6;
        textIndex[238] = 6;
        textIndex[239] = 3;
        textIndex[240] = 3;
        textIndex[241] = 3;
        textIndex[242] = 3;
        textIndex[243] = 3;
        textIndex[244] = 3;
        textIndex[245] = 3;
        textIndex[246] = 3;
        textIndex[247] = 23;
        textIndex[248] = 10;
        textIndex[249] = 23;
        textIndex[250] = 10;
        textIndex[251] = 11;
        textIndex[252] = 10;
        textIndex[253] = 11;
        textIndex[254] = 10;
        textIndex[255] = 11;
        textIndex[256] = 10;
        textIndex[257] = 11;
        textIndex[258] = 10;
        textIndex[259] = 1;
        textIndex[260] = 1;
        textIndex[261] = 6;
        textIndex[262] = 6;
        textIndex[263] = 1;
        textIndex[264] = 1;
        textIndex[265] = 3;
        textIndex[266] = 3;
        textIndex[267] = 3;
        textIndex[268] = 3;
        textIndex[269] = 6;
        textIndex[270] = 6;
        textIndex[271] = 3;
        textIndex[272] = 3;
        textIndex[273] = 3;
        textIndex[274] = 3;
        textIndex[275] = 3;
        textIndex[276] = 3;
        textIndex[277] = 3;
        textIndex[278] = 3;
        textIndex[279] = 16;
        textIndex[280] = 16;
        textIndex[281] = 16;
        textIndex[282] = 16;
        textIndex[283] = 12;
        textIndex[284] = 12;
        textIndex[285] = 12;
        textIndex[286] = 12;
        textIndex[287] = 12;
        textIndex[288] = 12;
        textIndex[289] = 12;
        textIndex[290] = 12;
        textIndex[291] = 12;
        textIndex[292] = 12;
        textIndex[293] = 12;
        textIndex[294] = 12;
        textIndex[295] = 3;
        textIndex[296] = 3;
        weatherTextIndex = textIndex;
    }
    /**
     * Field initializers have already run, so cityIds, currencyIndices and the image arrays exist
     * before the body starts.
     */
    private AppSettings()
    {
        this.celsius = false;
        this.numberFormat = 0;
        this.launchCount = 0;
        this.showIntro = true;
        this.alertsOn = false;
        this.enabled = true;
        this.expiresAt = -1L;
        this.clockImages = new Image[3];
        this.tabImages = new Image[4];
        this.packedValues = new int[212];
        this.dateSeparator = '/';
        this.timeSeparator = ':';
        this.weatherIcons = new Image[10];
        this.firstRun = true;
        // Called last, because it reads and overwrites the defaults assigned above and calls the
        // format setters.
        this.loadPrefs();
    }
    
    /**
     * Passes packedValues[offset] through packedValues[offset + 3] to rect.set in that order, so
     * offset + 3 must stay below 212.
     */
    public final void readRect(final Rect rect, final int offset) {
        rect.set(this.packedValues[offset], this.packedValues[offset + 1], this.packedValues[offset + 2], this.packedValues[offset + 3]);
    }
    
    /**
     * Decodes the packed font spec stored at packedValues[index].
     */
    public final Font fontAt(final int index) {
        return this.buildFont(this.packedValues[index]);
    }
    
    // Decodes a packed font spec: size in the low byte, face in the second byte, style in the third.
    public final Font buildFont(final int spec) {
        final int sizeCode = spec & 0xFF;
        final int faceCode = spec & 0xFF00;
        final int styleCode = spec & 0xFF0000;
        int size;
        // Maps to MIDP size constants: code 1 gives SIZE_MEDIUM (0), code 2 gives SIZE_LARGE (16),
        // and anything else gives SIZE_SMALL (8).
        switch (sizeCode) {
            case 1: {
                size = 0;
                break;
            }
            case 2: {
                size = 16;
                break;
            }
            default: {
                size = 8;
                break;
            }
        }
        int face;
        // A face byte of 1 (256) gives FACE_PROPORTIONAL (64), 2 (512) gives FACE_MONOSPACE (32),
        // and others give FACE_SYSTEM (0).
        switch (faceCode) {
            case 256: {
                face = 64;
                break;
            }
            case 512: {
                face = 32;
                break;
            }
            default: {
                face = 0;
                break;
            }
        }
        int style;
        // A style byte of 1 gives STYLE_BOLD, 2 gives STYLE_ITALIC, 3 gives STYLE_UNDERLINED, and
        // others give STYLE_PLAIN. Example: spec 0x10102 yields a large, proportional, bold font.
        switch (styleCode) {
            case 65536: {
                style = 1;
                break;
            }
            case 131072: {
                style = 2;
                break;
            }
            case 196608: {
                style = 4;
                break;
            }
            default: {
                style = 0;
                break;
            }
        }
        return Font.getFont(face, style, size);
    }
    
    /**
     * Looks for /images/<name>.png. Any failure, including a missing resource, yields null, so
     * callers must handle a null image.
     */
    public static final Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage("/images/" + name + ".png");
        }
        catch (Exception ex) {}
        return image;
    }
    
    /**
     * Returns null until buildBackground has run with a loadable tile.
     */
    public static final Image getBackground() {
        return AppSettings.INSTANCE.background;
    }
    
    /**
     * Draws nothing unless both arrows loaded. The down arrow is placed its own height plus 2
     * pixels below y, and anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void drawArrows(final Graphics graphics, final int x, final int y) {
        if (this.arrowUpImage != null && this.arrowDownImage != null) {
            graphics.drawImage(this.arrowUpImage, x, y, 20);
            graphics.drawImage(this.arrowDownImage, x, y + this.arrowDownImage.getHeight() + 2, 20);
        }
    }
    
    /**
     * Builds a 20-pixel-wide strip of tiles once, then stamps that strip across the screen width
     * in steps of 20. This covers only the top band, one tile high, over the white fill made by
     * buildBackground.
     */
    private void tileBackground(final Graphics graphics) {
        final int width = Main.getEngine().getWidth();
        final Image strip = Image.createImage(20, this.bgTile.getHeight());
        final Graphics stripGraphics = strip.getGraphics();
        int tileWidth = this.bgTile.getWidth();
        // Guards the loop below, which would never end with a step of 0.
        if (tileWidth <= 0) {
            tileWidth = 1;
        }
        // Draws from x = 20 leftwards in steps of the tile width while x stays non-negative; a
        // tile 8 pixels wide is drawn at 20, 12 and 4.
        for (int x = 20; x >= 0; x -= tileWidth) {
            stripGraphics.drawImage(this.bgTile, x, 0, 20);
        }
        for (int x = 0; x < width; x += 20) {
            graphics.drawImage(strip, x, 0, 20);
        }
    }
    
    /**
     * Synchronized so that concurrent calls cannot interleave their updates of titleImage,
     * background and bgTile.
     */
    public final synchronized void buildBackground() {
        final Displayable display = Main.getEngine();
        final int width = display.getWidth();
        final int height = display.getHeight();
        final Image tile = loadImage("bgs");
        this.titleImage = loadImage("title");
        // A 1x1 placeholder keeps titleImage non-null for callers, while hasTitle records that the
        // real image is missing.
        if (this.titleImage == null) {
            this.titleImage = Image.createImage(1, 1);
            this.hasTitle = false;
        }
        // Without the tile no new background is built, and getBackground keeps returning its
        // previous value.
        if (tile == null) {
            return;
        }
        this.titleHeight = 0;
        if (this.hasTitle) {
            this.titleHeight = this.titleImage.getHeight();
        }
        // The background covers only the area below the title, and a title taller than the screen
        // clamps the height to 0.
        int backgroundHeight = height - this.titleHeight;
        if (backgroundHeight < 0) {
            backgroundHeight = 0;
        }
        final Graphics graphics = (this.background = Image.createImage(width, backgroundHeight)).getGraphics();
        this.bgTile = tile;
        // White (0xFFFFFF) fill under the tiled band.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
        this.tileBackground(graphics);
    }
    
    /**
     * The update strip holds two frames side by side, and each half becomes its own image. For a
     * strip 40 pixels wide, updateImage gets columns 0..19, and updateImageRight is drawn at -20
     * so that it gets columns 20..39.
     */
    public final void loadArrowsAndUpdate() {
        this.arrowUpImage = loadImage("arrowUp");
        this.arrowDownImage = loadImage("arrowDown");
        final Image updateStrip = loadImage("update");
        if (updateStrip != null) {
            final int halfWidth = updateStrip.getWidth() >> 1;
            final int height = updateStrip.getHeight();
            this.updateImage = Image.createImage(halfWidth, height);
            final Graphics graphics = this.updateImage.getGraphics();
            graphics.setClip(0, 0, halfWidth, height);
            graphics.drawImage(updateStrip, 0, 0, 20);
            this.updateImageRight = Image.createImage(halfWidth, height);
            final Graphics graphics2 = this.updateImageRight.getGraphics();
            graphics2.setClip(0, 0, halfWidth, height);
            graphics2.drawImage(updateStrip, -halfWidth, 0, 20);
        }
    }
    
    /**
     * Reads an application property through Main.instance and returns fallback when the property
     * is absent.
     */
    public static final String getAppProperty2(final String key, final String fallback) {
        String property = ((MIDlet)Main.instance).getAppProperty(key);
        if (property == null) {
            property = fallback;
        }
        return property;
    }
    
    /**
     * Returns the empty string when /eula.d is missing or cannot be read as expected.
     */
    public static final String readEula() {
        DataInputStream dataInputStream = null;
        InputStream stream = null;
        String text = "";
        try {
            stream = Main.instance.getClass().getResourceAsStream("/eula.d");
            if (stream != null) {
                dataInputStream = new DataInputStream(stream);
                // the text is preceded by an int header that is skipped
                dataInputStream.readInt();
                text = dataInputStream.readUTF();
            }
        }
        catch (Exception ex) {}
        finally {
            closeStreams(dataInputStream, stream);
        }
        return text;
    }
    
    /**
     * Loads clock<slot>.png on first use and caches it. If loading fails the slot stays null and
     * the next call tries again; an index outside 0..2 behaves as index 0.
     */
    public final Image getClockImage(final int index) {
        Image image = this.clockImageAt(index);
        if (image == null) {
            int slot;
            if (index >= 0 && index < this.clockImages.length) {
                slot = index;
            }
            else {
                slot = 0;
            }
            this.clockImages[slot] = loadImage("clock" + slot);
            image = this.clockImageAt(slot);
        }
        return image;
    }
    
    /**
     * Applies the same slot mapping as getClockImage without loading anything.
     */
    private Image clockImageAt(final int index) {
        int slot;
        if (index >= 0 && index < this.clockImages.length) {
            slot = index;
        }
        else {
            slot = 0;
        }
        return this.clockImages[slot];
    }
    
    /**
     * Cuts tabsOn.png into one equal column per tabImages entry, and pixels left over from an
     * uneven width are dropped. A strip 202 pixels wide gives tabs 50 pixels wide, taken from
     * offsets 0, 50, 100 and 150.
     */
    public final void loadTabs() {
        final Image strip = loadImage("tabsOn");
        if (strip == null) {
            return;
        }
        int offset = 0;
        final int width = strip.getWidth();
        final int height = strip.getHeight();
        final int tabWidth = width / this.tabImages.length;
        for (int i = 0; i < this.tabImages.length; ++i) {
            this.tabImages[i] = Image.createImage(tabWidth, height);
            final Graphics graphics = this.tabImages[i].getGraphics();
            graphics.drawImage(strip, -offset, 0, 20);
            offset += tabWidth;
        }
    }
    
    public final int getTabCount() {
        return this.tabImages.length;
    }
    
    /**
     * Returns null for indices outside 0..3 or before loadTabs has filled the slot.
     */
    public final Image getTabImage(final int index) {
        Image image = null;
        if (index >= 0 && index < this.tabImages.length) {
            image = this.tabImages[index];
        }
        return image;
    }
    
    /**
     * Loads the city list on first use; after a failed load it stays null and the next call tries
     * again.
     */
    public final SortedVector getCities() {
        if (this.cities == null) {
            this.loadCities("/Cities.data");
        }
        return this.cities;
    }
    
    // Accumulates usage time; a clock set backwards or a first call counts as one full day.
    private void updateElapsed(long lastTime, final long now, long elapsed) {
        // Clock moved backwards: the gap cannot be measured, so one day is charged and the earlier
        // time becomes the new base.
        if (now < lastTime) {
            if (elapsed < 0L) {
                elapsed = 86400000L;
            }
            else {
                elapsed += 86400000L;
            }
            lastTime = now;
        }
        else {
            // Normal case: the real gap is added. With a stored total of 3 days and a 2-hour gap,
            // totalMillis becomes 3 days 2 hours and daysElapsed stays 3; if the clock had gone
            // backwards, daysElapsed would become 4.
            final long difference;
            if ((difference = now - lastTime) > 0L) {
                if (elapsed < 0L) {
                    elapsed = 86400000L;
                }
                else {
                    elapsed += difference;
                }
                lastTime = now;
            }
        }
        // Adds elapsed to the running total; since the total starts at 0 in a new instance, the
        // stored total passed in is carried over.
        this.baseTime = lastTime;
        this.totalMillis += elapsed;
        this.daysElapsed = ((this.totalMillis > 0L) ? ((int)(this.totalMillis / 86400000L)) : 0);
    }
    
    /**
     * Returns true on first run, when XVersion is absent, when its encoded limit is 65530, or
     * while daysElapsed is below the limit. An unparsable value or one that fails the checks gives
     * a limit of -1, and therefore false.
     */
    public final boolean isUpdateNeeded() {
        final String property = getAppProperty2("XVersion", null);
        boolean result = this.firstRun || property == null;
        if (!result) {
            int limit;
            try {
                // XVersion packs a day limit into bytes 1 and 3, guarded by XOR checks against bytes 0 and 2
                final int version = Integer.parseInt(property);
                final int byte0 = version & 0xFF;
                final int byte1 = version >> 8 & 0xFF;
                final int byte2 = version >> 16 & 0xFF;
                final int byte3 = version >> 24 & 0xFF;
                // Example: XVersion 7675443 has bytes 51, 30, 117 and 0 from low to high. 51 ^ 30
                // is 45 and 117 ^ 0 is 117, so both checks pass and the limit is 30 days.
                if ((byte0 ^ byte1) == 45 && (byte2 ^ byte3) == 117) {
                    limit = ((byte3 & 0xFF) << 8 | (byte1 & 0xFF));
                }
                else {
                    limit = -1;
                }
            }
            catch (Exception ex) {
                limit = -1;
            }
            result = (limit == 65530 || this.daysElapsed < limit);
        }
        return result;
    }
    
    /**
     * Up to 10000 bytes are read into the buffer and parsed, and the loop ends when ZoneInfo.readFrom
     * returns null. On an exception cities is reset to null, so getCities tries loading again on
     * its next call.
     */
    private final synchronized void loadCities(final String path) {
        DataInputStream dataInputStream = null;
        InputStream stream = null;
        final byte[] buffer = new byte[10000];
        try {
            if (this.cities == null) {
                this.cities = new SortedVector(257, 5);
            }
            stream = this.getClass().getResourceAsStream(path);
            if (stream == null) {
                return;
            }
            int read = 0;
            int count;
            // Reads until the buffer is full or the stream reports no more data, so anything past
            // 10000 bytes is not parsed.
            while (read < buffer.length && (count = stream.read(buffer, read, buffer.length - read)) > 0) {
                read += count;
            }
            dataInputStream = new DataInputStream(new ByteArrayInputStream(buffer, 0, read));
            while (true) {
                final ZoneInfo zone = ZoneInfo.readFrom(dataInputStream);
                if (zone == null) {
                    break;
                }
                this.cities.addElement(zone);
            }
        }
        catch (Exception ex) {
            this.cities = null;
        }
        finally {
            closeStreams(dataInputStream, stream);
        }
    }
    
    /**
     * Closing a DataInputStream also closes the stream it wraps, so the raw stream is closed
     * directly only when no wrapper was made. Close failures are printed and not rethrown.
     */
    public static final void closeStreams(final DataInputStream dataInputStream, final InputStream inputStream) {
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            else if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Values outside 0..4 become 0. Formats 0..2 put the day first, with '/', '.' or '-'; formats
     * 3 and 4 put the month first, with '/' or '-'.
     */
    public final void setDateFormat(int dateFormat) {
        if (dateFormat < 0 || dateFormat > 4) {
            dateFormat = 0;
        }
        this.dateFormat = dateFormat;
        switch (this.dateFormat) {
            case 0: {
                this.dateOrder = 0;
                this.dateSeparator = '/';
                break;
            }
            case 1: {
                this.dateOrder = 0;
                this.dateSeparator = '.';
                break;
            }
            case 2: {
                this.dateOrder = 0;
                this.dateSeparator = '-';
                break;
            }
            case 3: {
                this.dateOrder = 1;
                this.dateSeparator = '/';
                break;
            }
            case 4: {
                this.dateOrder = 1;
                this.dateSeparator = '-';
                break;
            }
            default: {
                this.dateOrder = 0;
                this.dateSeparator = '/';
                break;
            }
        }
    }
    
    /**
     * Values outside 0..4 become 1. Formats 0 and 2 are the twelve-hour ones checked by writeTime
     * and isTwelveHour; the separator is ':' for 0 and 1, '.' for 2 and 3, and ',' for 4.
     */
    public final void setTimeFormat(int timeFormat) {
        if (timeFormat < 0 || timeFormat > 4) {
            timeFormat = 1;
        }
        this.timeFormat = timeFormat;
        switch (this.timeFormat) {
            case 0:
            case 1: {
                this.timeSeparator = ':';
                break;
            }
            case 2:
            case 3: {
                this.timeSeparator = '.';
                break;
            }
            case 4: {
                this.timeSeparator = ',';
                break;
            }
            default: {
                this.timeSeparator = ':';
                break;
            }
        }
    }
    
    /**
     * Appends the hour, then the minute and, if requested, the second, with timeSeparator between
     * them; hour goes through appendNumber with false and the others with true. A markerMode below
     * 0 omits the marker, 0 appends it directly, and above 0 adds a space before it.
     */
    public final void writeTime(final TextBuffer textBuffer, int hour, final int minute, final int second, final boolean withSeconds, final int markerMode) {
        // Taken before the twelve-hour conversion below changes hour.
        final boolean morning = hour < 12;
        // Short-circuit evaluation runs the modulo only for twelve-hour formats. Hour 0 becomes 12
        // with the marker at textTable[1]; hour 13 becomes 1 with the marker at textTable[2].
        if ((this.timeFormat == 0 || this.timeFormat == 2) && (hour %= 12) == 0) {
            hour = 12;
        }
        textBuffer.appendNumber(hour, false);
        textBuffer.appendChar(this.timeSeparator);
        textBuffer.appendNumber(minute, true);
        if (withSeconds) {
            textBuffer.appendChar(this.timeSeparator);
            textBuffer.appendNumber(second, true);
        }
        if ((this.timeFormat == 0 || this.timeFormat == 2) && markerMode >= 0) {
            if (markerMode > 0) {
                textBuffer.appendChar(' ');
            }
            textBuffer.appendChars(this.getCharArray(morning ? 1 : 2), -1);
        }
    }
    
    public final boolean isTwelveHour() {
        return this.timeFormat == 0 || this.timeFormat == 2;
    }
    
    /**
     * Chooses the marker from the hour alone, whatever timeFormat is, and reads INSTANCE's table,
     * so loadStrings must have run.
     */
    public static final void writeAmPm(final TextBuffer textBuffer, final int hour) {
        textBuffer.appendChars(AppSettings.INSTANCE.getCharArray((hour < 12) ? 1 : 2), -1);
    }
    
    /**
     * Day 1..7 reads textTable 3..9, or 10..16 when shortName is set, so a short day 7 reads index
     * 16. Any other day appends '*', and a null buffer does nothing.
     */
    public final void writeDayName(final TextBuffer textBuffer, final int day, final boolean shortName) {
        if (textBuffer != null) {
            if (day >= 1 && day <= 7) {
                textBuffer.appendChars(this.getCharArray((shortName ? 10 : 3) + (day - 1)), -1);
                return;
            }
            textBuffer.appendChar('*');
        }
    }
    
    /**
     * month is zero-based and printed as month + 1. A non-negative year keeps only its last four
     * or last two digits, so 123 becomes 23 when fullYear is false. A negative leading or trailing
     * part is left out together with its separator, while the middle part is always written.
     */
    public final void writeDate(final TextBuffer textBuffer, final int day, final int month, final int year, final boolean fullYear) {
        if (textBuffer == null) {
            return;
        }
        int first;
        int second;
        int third;
        if (this.dateOrder == 2) {
            first = year;
            if (year >= 0) {
                if (fullYear) {
                    first %= 10000;
                }
                else {
                    first %= 100;
                }
            }
            second = 1 + month;
            third = day;
        }
        else if (this.dateOrder == 1) {
            first = 1 + month;
            second = day;
            third = year;
            if (year >= 0) {
                if (fullYear) {
                    third %= 10000;
                }
                else {
                    third %= 100;
                }
            }
        }
        else {
            first = day;
            second = 1 + month;
            third = year;
            if (year >= 0) {
                if (fullYear) {
                    third %= 10000;
                }
                else {
                    third %= 100;
                }
            }
        }
        if (first >= 0) {
            textBuffer.appendPadded(first, 2);
            textBuffer.appendChar(this.dateSeparator);
        }
        textBuffer.appendPadded(second, 2);
        if (third >= 0) {
            textBuffer.appendChar(this.dateSeparator);
            textBuffer.appendPadded(third, 2);
        }
    }
    
    // Fills target with a shortened copy of source plus suffix when source is wider than maxWidth.
    public static final boolean fitText(final TextBuffer target, final TextBuffer source, final Font font, final int maxWidth, final char[] suffix) {
        boolean truncated = false;
        // A zero limit reports no truncation, so drawFittedText then draws the whole source.
        if (maxWidth == 0) {
            return false;
        }
        if (font != null && source != null) {
            if (target != null) {
                // Already fits: target is left untouched, and false tells callers to use source
                // itself.
                if (font.charsWidth(source.chars, 0, source.length) <= maxWidth) {
                    truncated = false;
                }
                else {
                    target.clear();
                    int available = maxWidth;
                    if (suffix != null) {
                        available -= font.charsWidth(suffix, 0, suffix.length);
                    }
                    // If the suffix alone is wider than the limit, target stays cleared and true
                    // is still returned, so nothing is drawn.
                    if (available >= 0) {
                        int count = source.length;
                        // Shrinks count from length - 1 until the prefix fits, stopping at 1, so
                        // one character can remain even when it is too wide. For example, with
                        // maxWidth 100 and a suffix 12 pixels wide, prefixes are measured against
                        // 88.
                        while (--count > 1 && available < font.charsWidth(source.chars, 0, count)) {}
                        if (count > 0) {
                            target.appendChars(source.chars, count);
                            if (suffix != null) {
                                target.appendChars(suffix, -1);
                            }
                        }
                    }
                    truncated = true;
                }
            }
        }
        else if (target != null) {
            target.clear();
            truncated = true;
        }
        return truncated;
    }
    
    /**
     * Places a panel centred on (centerX, centerY), clamped so that it never starts above or left
     * of 0, and fills it with an optional title row and a bar or message row. progress is clamped
     * to 0..max before the bar is sized.
     */
    public static final void drawProgressDialog(final Graphics graphics, final int centerX, final int centerY, final int width, final Font font, final TextBuffer title, final TextBuffer message, final TextBuffer scratch, int progress, final int max) {
        int contentHeight = 0;
        int titleX = 0;
        int titleY = 0;
        int barX = 0;
        int barY = 0;
        int barHeight = 0;
        final int fontHeight = font.getHeight();
        final int innerWidth = width - 12;
        if (progress < 0) {
            progress = 0;
        }
        else if (progress > max) {
            progress = max;
        }
        if (title != null) {
            titleX = width >> 1;
            titleY = 6;
            contentHeight += 6 + fontHeight;
        }
        // The title row takes 6 pixels of margin plus one line of text. The bar row starts 6
        // pixels below that and is one font height plus 2 pixels above and below.
        if (message != null || max > 0) {
            contentHeight += 6;
            barX = 6;
            barY = contentHeight;
            barHeight = 2 + fontHeight + 2;
            contentHeight = barY + barHeight;
        }
        // With no title, message or bar, a 20-pixel body keeps the panel visible.
        if (contentHeight <= 0) {
            contentHeight = 20;
        }
        final int panelHeight = contentHeight + 8;
        int left;
        if ((left = centerX - (width >> 1)) < 0) {
            left = 0;
        }
        int top;
        if ((top = centerY - (panelHeight >> 1)) < 0) {
            top = 0;
        }
        final int titleLeft = titleX + left;
        final int titleTop = titleY + top;
        final int barLeft = barX + left;
        final int barTop = barY + top;
        drawPanel(graphics, left, top, width, panelHeight);
        if (title != null) {
            graphics.setColor(0);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so titleX is the horizontal centre of
            // the panel.
            drawText(graphics, scratch, title, font, innerWidth, titleLeft, titleTop, 17);
        }
        if (max > 0) {
            graphics.setColor(8947933);
            graphics.fillRect(barLeft, barTop, innerWidth, barHeight);
            graphics.setColor(132);
            graphics.drawRect(barLeft, barTop, innerWidth, barHeight);
            graphics.setColor(132);
            // The fill scales with progress: width 100 gives innerWidth 88, and progress 50 of 100
            // fills 87 * 50 / 100 = 43 pixels.
            graphics.fillRect(barLeft + 1, barTop + 1, (innerWidth - 1) * progress / max, barHeight - 1);
            graphics.setColor(16777215);
            // The message is drawn over the bar, inset 3 pixels and limited to innerWidth - 6.
            drawText(graphics, scratch, message, font, innerWidth - 6, barLeft + 3, barTop + 2, 20);
        }
        else if (message != null) {
            graphics.setColor(0);
            drawText(graphics, scratch, message, font, innerWidth - 6, barLeft + 3, barTop + 2, 20);
        }
    }
    
    /**
     * Fills a (width + 1) by (height + 1) block, draws a white highlight along the top and left
     * and a second colour along the bottom and right, then refills the interior from (x + 2, y +
     * 2). Only a 2-pixel frame keeps the edge lines.
     */
    public static final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(14078926);
        graphics.fillRect(x, y, width + 1, height + 1);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 3);
        graphics.setColor(8684164);
        graphics.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        graphics.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 3);
        graphics.setColor(14078926);
        graphics.fillRect(x + 2, y + 2, width - 5 + 1, height - 5 + 1);
    }
    
    /**
     * Draws lightColor along the top and left edges and darkColor along the bottom and right. Each
     * line stops a pixel short, so no pixel gets both colours, and the top-right and bottom-left
     * corner pixels are left undrawn.
     */
    public static final void drawBevel(final Graphics graphics, final int lightColor, final int darkColor, final int x, final int y, final int width, final int height) {
        graphics.setColor(lightColor);
        graphics.drawLine(x, y, x + width - 2, y);
        graphics.drawLine(x, y, x, y + height - 2);
        graphics.setColor(darkColor);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
    }
    
    /**
     * Uses the shared ellipsis, which becomes textTable[0] once loadStrings has run.
     */
    public static final void drawText(final Graphics graphics, final TextBuffer scratch, final TextBuffer text, final Font font, final int maxWidth, final int x, final int y, final int anchor) {
        drawFittedText(graphics, scratch, text, font, maxWidth, x, y, anchor, AppSettings.ellipsis);
    }
    
    /**
     * Sets font only for this draw and restores the previous one afterwards; scratch is
     * overwritten whenever fitText returns true.
     */
    public static final void drawFittedText(final Graphics graphics, final TextBuffer scratch, final TextBuffer text, final Font font, final int maxWidth, final int x, final int y, final int anchor, final char[] suffix) {
        final Font previousFont = graphics.getFont();
        graphics.setFont(font);
        if (fitText(scratch, text, font, maxWidth, suffix)) {
            graphics.drawChars(scratch.chars, 0, scratch.length, x, y, anchor);
        }
        else if (text != null) {
            graphics.drawChars(text.chars, 0, text.length, x, y, anchor);
        }
        if (previousFont != null) {
            graphics.setFont(previousFont);
        }
    }
    
    /**
     * Any exception while opening or parsing the record leads to the catch, which rebuilds
     * settings from application properties and defaults. firstRun is cleared only after readPrefs
     * returns normally.
     */
    private void loadPrefs() {
        RecordStore store = null;
        byte[] record = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            // Opens the store with false, so a missing store throws instead of being created,
            // which sends a first run to the defaults path.
            store = RecordStore.openRecordStore("pref", false);
            record = store.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            this.readPrefs(new DataInputStream(byteArrayInputStream));
            this.firstRun = false;
        }
        catch (Exception ex) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.firstRun = true;
            this.setTimeFormat(1);
            this.setDateFormat(0);
            this.screenIndex = 0;
            this.updateElapsed(currentTimeMillis, currentTimeMillis, -1L);
            final SortedVector cities;
            // City names are looked up in the loaded list with SortedVector.findFirst, and slot 6
            // shares the home city with slot 0.
            final int homeCity = (cities = this.getCities()).findFirst(getAppProperty2("HomeCity", "London").getBytes(), ZoneInfo.EMPTY);
            this.setCityId(0, homeCity);
            this.setCityId(6, homeCity);
            this.setCityId(1, cities.findFirst(getAppProperty2("City_1", "New York NY").getBytes(), ZoneInfo.EMPTY));
            this.setCityId(2, cities.findFirst(getAppProperty2("City_2", "Los Angeles CA").getBytes(), ZoneInfo.EMPTY));
            this.setCityId(3, cities.findFirst(getAppProperty2("City_3", "Paris").getBytes(), ZoneInfo.EMPTY));
            this.setCityId(4, cities.findFirst(getAppProperty2("City_4", "Tokyo").getBytes(), ZoneInfo.EMPTY));
            // Storing -1 makes getCityId return slot 0's city for slot 5.
            this.setCityId(5, -1);
            this.setCurrencyIndex(0, Integer.valueOf(getAppProperty2("Currency1", "155")).intValue());
            this.setCurrencyIndex(1, Integer.valueOf(getAppProperty2("Currency2", "47")).intValue());
            this.setCurrencyIndex(2, Integer.valueOf(getAppProperty2("Currency3", "75")).intValue());
            this.currencyCode = "1";
            this.pageIndex = 0;
            // Only the first character matters: C or c selects Celsius and any other character
            // clears it. An empty property leaves celsius as it was.
            final String units = getAppProperty2("TemperatureUnits", "");
            if (units.length() > 0) {
                final char unit = units.charAt(0);
                this.celsius = (unit == 'C' || unit == 'c');
            }
        }
        finally {
            // The store is closed whether loading succeeded or fell back, and close errors are
            // ignored.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Builds the whole record in memory first, then stores it as record 1. It is added when the
     * store is empty, since the first record in a store gets id 1, and overwritten otherwise.
     * Errors are swallowed, so callers get no failure signal.
     */
    public final void savePrefs() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(200);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("pref", true);
            this.writePrefs(dataOutputStream);
            final int size = byteArrayOutputStream.size();
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArrayOutputStream.toByteArray(), 0, size);
            }
            else {
                store.setRecord(1, byteArrayOutputStream.toByteArray(), 0, size);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Reads fields in exactly the order writePrefs writes them. A leading version other than 5
     * throws, so loadPrefs falls back to defaults.
     */
    private void readPrefs(final DataInputStream dataInputStream) throws Exception {
        if (dataInputStream.readInt() != 5) {
            throw new IllegalArgumentException();
        }
        this.setDateFormat(dataInputStream.readInt());
        this.setTimeFormat(dataInputStream.readInt());
        this.screenIndex = dataInputStream.readInt();
        final long lastTime = dataInputStream.readLong();
        // The stored base time and running total feed updateElapsed, which adds the gap since the
        // last save.
        this.updateElapsed(lastTime, System.currentTimeMillis(), dataInputStream.readLong());
        for (int i = 0; i < this.cityIds.length; ++i) {
            this.cityIds[i] = dataInputStream.readInt();
        }
        AppSettings.autoUpdate = dataInputStream.readBoolean();
        this.celsius = dataInputStream.readBoolean();
        this.setNumberFormat(dataInputStream.readInt());
        for (int j = 0; j < this.currencyIndices.length; ++j) {
            this.currencyIndices[j] = dataInputStream.readInt();
        }
        this.currencyCode = dataInputStream.readUTF();
        this.pageIndex = dataInputStream.readInt();
        this.launchCount = dataInputStream.readInt();
        this.alertsOn = dataInputStream.readBoolean();
        // Counts loads: a negative stored value is reset to 1 before the increment, so a stored 4
        // becomes 5 and a stored -3 becomes 2.
        if (this.launchCount < 0) {
            this.launchCount = 1;
        }
        ++this.launchCount;
        try {
            // A failed read here sets showIntro to true instead of propagating.
            this.showIntro = dataInputStream.readBoolean();
        }
        catch (Exception ex) {
            this.showIntro = true;
        }
        this.expiresAt = dataInputStream.readLong();
    }
    
    /**
     * Field order and types must match readPrefs exactly, because the record has no field tags.
     */
    private void writePrefs(final DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeInt(5);
        dataOutputStream.writeInt(this.dateFormat);
        dataOutputStream.writeInt(this.timeFormat);
        dataOutputStream.writeInt(this.screenIndex);
        dataOutputStream.writeLong(this.baseTime);
        dataOutputStream.writeLong(this.totalMillis);
        for (int i = 0; i < this.cityIds.length; ++i) {
            dataOutputStream.writeInt(this.cityIds[i]);
        }
        dataOutputStream.writeBoolean(AppSettings.autoUpdate);
        dataOutputStream.writeBoolean(this.celsius);
        dataOutputStream.writeInt(this.numberFormat);
        for (int j = 0; j < this.currencyIndices.length; ++j) {
            dataOutputStream.writeInt(this.currencyIndices[j]);
        }
        dataOutputStream.writeUTF(this.currencyCode);
        dataOutputStream.writeInt(this.pageIndex);
        dataOutputStream.writeInt(this.launchCount);
        dataOutputStream.writeBoolean(this.alertsOn);
        // Saving clears showIntro in memory as well as in storage, so it stays true only until the
        // first save.
        dataOutputStream.writeBoolean(this.showIntro = false);
        dataOutputStream.writeLong(this.expiresAt);
    }
    
    /**
     * slot must be in 0..6, because no range check is made here. A negative stored id falls back
     * to slot 0's id.
     */
    public final int getCityId(final int slot) {
        int cityId;
        if ((cityId = this.cityIds[slot]) < 0) {
            cityId = this.cityIds[0];
        }
        return cityId;
    }
    
    /**
     * Slots outside 0..6 are ignored, and slot 0 never receives a negative id through this method,
     * which keeps the getCityId fallback usable.
     */
    public final void setCityId(final int slot, int cityId) {
        if (slot < 0 || slot > this.cityIds.length - 1) {
            return;
        }
        if (slot == 0 && cityId < 0) {
            cityId = 0;
        }
        this.cityIds[slot] = cityId;
    }
    
    /**
     * slot must be in 0..2, because no range check is made here.
     */
    public final int getCurrencyIndex(final int slot) {
        return this.currencyIndices[slot];
    }
    
    /**
     * Out-of-range slots are ignored, and negative indices are stored as 0.
     */
    public final void setCurrencyIndex(final int slot, int index) {
        if (slot < 0 || slot > this.currencyIndices.length - 1) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        this.currencyIndices[slot] = index;
    }
    
    /**
     * Requires array in ascending order. Returns the index of value, or -(insertion point + 1)
     * when value is absent; searching 305 in weatherCodes ends with low at 1 and returns -2.
     */
    public static final int binarySearch(final short[] array, final int value) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            // The + operator binds tighter than >>, so mid is (low + high) / 2.
            final int mid = low + high >> 1;
            if (value < array[mid]) {
                high = mid - 1;
                continue;
            }
            if (value <= array[mid]) {
                return mid;
            }
            low = mid + 1;
        }
        return -(low + 1);
    }
    
    /**
     * Compares byte by byte over the shorter length and treats two letters as equal when their
     * upper-case or lower-case forms match. When prefixOnly is set, equality over that length
     * returns 0 even if the lengths differ; otherwise the length difference decides, so "Par"
     * against "Paris" gives -2.
     */
    public static final int compareIgnoreCase(final byte[] first, final byte[] second, final boolean prefixOnly) {
        if (first != null && second != null) {
            int length;
            if ((length = first.length) > second.length) {
                length = second.length;
            }
            int i = 0;
            while (true) {
                if (i >= length) {
                    if (prefixOnly) {
                        return 0;
                    }
                    return first.length - second.length;
                }
                // The byte is sign-extended into the char, so a byte above 127 becomes a char from
                // 0xFF80 upward.
                final char c1 = (char)first[i];
                final char c2 = (char)second[i];
                if (c1 != c2) {
                    final char upper1 = Character.toUpperCase(c1);
                    final char upper2 = Character.toUpperCase(c2);
                    if (upper1 != upper2) {
                        final char lower1 = Character.toLowerCase(upper1);
                        final char lower2 = Character.toLowerCase(upper2);
                        if (lower1 != lower2) {
                            return lower1 - lower2;
                        }
                    }
                }
                ++i;
            }
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 0;
        }
        return 1;
    }
    
    /**
     * Row -1 matches no keypad row, so the next nextKeyChar call starts a fresh cycle on whatever
     * key is pressed.
     */
    public static final void resetState(final int[] state) {
        state[0] = -1;
        state[1] = 0;
    }
    
    // Multi-tap input: state holds the current keypad row and the letter index within it.
    public static final char nextKeyChar(final int key, final int[] state) {
        int row = state[0];
        int index = state[1];
        boolean found = false;
        char letter = '\0';
        // Same key again: the index advances and wraps over the row's length - 1 characters, so a
        // 4-entry row yields index 0, 1, 2, 0 and so on.
        if (row >= 0 && row < AppSettings.keypadLetters.length && AppSettings.keypadLetters[row][0] == key) {
            found = true;
            index = (index + 1) % (AppSettings.keypadLetters[row].length - 1);
        }
        // New key: every row is searched and the cycle restarts at that row's first character.
        for (int i = 0; !found && i < AppSettings.keypadLetters.length; ++i) {
            if (key == AppSettings.keypadLetters[i][0]) {
                found = true;
                row = i;
                index = 0;
            }
        }
        // A key found in no row returns '\0' and writes the previous state back unchanged.
        if (found) {
            letter = (char)AppSettings.keypadLetters[row][index + 1];
        }
        state[0] = row;
        state[1] = index;
        return letter;
    }
    
    /**
     * Resource layout: an int total count, 17 UTF strings, count - 17 byte strings each with a
     * short length prefix, 212 ints, one font spec, then an entry count followed by four ints per
     * entry. On failure both text tables become empty, so lookups return empty results, while
     * values already read stay in place.
     */
    public final synchronized void loadStrings(final String path) {
        DataInputStream dataInputStream = null;
        InputStream stream = null;
        try {
            stream = this.getClass().getResourceAsStream(path);
            final int count = (dataInputStream = new DataInputStream(stream)).readInt();
            this.textTable = new char[17][];
            for (int i = 0; i < this.textTable.length; ++i) {
                this.textTable[i] = dataInputStream.readUTF().toCharArray();
            }
            // Example: a total of 150 leaves 133 byte strings, which getString reaches with ids
            // 17..149.
            final int byteCount = count - this.textTable.length;
            this.textBytes = new byte[byteCount][];
            for (int j = 0; j < byteCount; ++j) {
                this.textBytes[j] = readByteArray(dataInputStream);
            }
            // Replaces the default three-dot suffix used by drawText.
            AppSettings.ellipsis = this.textTable[0];
            for (int valueCount = this.packedValues.length, k = 0; k < valueCount; ++k) {
                this.packedValues[k] = dataInputStream.readInt();
            }
            this.font = this.buildFont(dataInputStream.readInt());
            final int lookupSize = dataInputStream.readInt() * 4;
            this.lookup = new int[lookupSize];
            for (int l = 0; l < lookupSize; ++l) {
                this.lookup[l] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {
            this.textTable = new char[0][];
            this.textBytes = new byte[0][];
        }
        finally {
            closeStreams(dataInputStream, stream);
        }
    }
    
    /**
     * Ids below 17, which belong to textTable, return the empty string; id 17 maps to
     * textBytes[0]. The bytes are decoded with the platform default encoding.
     */
    public static final String getString(final int id) {
        String s = "";
        final int index = id - 17;
        if (index >= 0 && index < AppSettings.INSTANCE.textBytes.length) {
            s = new String(AppSettings.INSTANCE.textBytes[index]);
        }
        return s;
    }
    
    /**
     * An out-of-range index returns a new empty array rather than null.
     */
    public final char[] getCharArray(final int index) {
        char[] array;
        if (index >= 0 && index < this.textTable.length) {
            array = this.textTable[index];
        }
        else {
            array = new char[0];
        }
        return array;
    }
    
    /**
     * The range is inclusive: first 20 and last 22 give three strings.
     */
    public final String[] getStrings(final int first, final int last) {
        final String[] array = new String[last - first + 1];
        for (int i = 0; i <= last - first; ++i) {
            array[i] = getString(first + i);
        }
        return array;
    }
    
    /**
     * Classifies case-insensitively by the first letter, and by the second for s and t: su gives
     * 1, m 2, tu 3, w 4, th 5, f 6 and sa 7. Anything else, a null array or one shorter than 2
     * gives 0; the codes 1..7 are the range writeDayName accepts.
     */
    public static final byte parseUnitCode(final byte[] array) {
        int code = 0;
        if (array != null && array.length >= 2) {
            switch (Character.toLowerCase((char)array[0])) {
                case 's': {
                    final char second = Character.toLowerCase((char)array[1]);
                    if (second == 'u') {
                        code = 1;
                        break;
                    }
                    if (second == 'a') {
                        code = 7;
                        break;
                    }
                    return 0;
                }
                case 'm': {
                    code = 2;
                    break;
                }
                case 't': {
                    final char second = Character.toLowerCase((char)array[1]);
                    if (second == 'u') {
                        code = 3;
                        break;
                    }
                    if (second == 'h') {
                        code = 5;
                        break;
                    }
                    return 0;
                }
                case 'w': {
                    code = 4;
                    break;
                }
                case 'f': {
                    code = 6;
                    break;
                }
                default: {
                    return 0;
                }
            }
        }
        return (byte)code;
    }
    
    /**
     * The value -200 marks a missing reading: '*' is written and false returned. Otherwise the
     * converted or unconverted value is written, followed by a degree sign.
     */
    public final boolean writeTemperature(int value, final TextBuffer textBuffer) {
        boolean valid = true;
        if (value == -200) {
            if (textBuffer != null) {
                textBuffer.appendChar('*');
            }
            valid = false;
        }
        else {
            if (this.celsius) {
                // Fahrenheit to Celsius in tenths, then rounded half away from zero
                final int tenths = (value - 32) * 50 / 9;
                // Integer division truncates toward zero, so negatives need the 5 subtracted. For
                // example, 100 gives 377 tenths and rounds to 38, while 20 gives -66 tenths and
                // rounds to -7.
                if (tenths < 0) {
                    value = (tenths - 5) / 10;
                }
                else {
                    value = (tenths + 5) / 10;
                }
            }
            if (textBuffer != null) {
                textBuffer.appendPadded(value, 0);
                textBuffer.appendChar('\u00b0');
            }
        }
        return valid;
    }
    
    /**
     * The length is a signed 16-bit prefix, and readFully throws EOFException if fewer bytes
     * remain.
     */
    public static final byte[] readByteArray(final DataInput dataInput) throws IOException {
        final byte[] array = new byte[dataInput.readShort()];
        dataInput.readFully(array);
        return array;
    }
    
    /**
     * Counts maximal runs of non-separator bytes, so leading, trailing and repeated separators add
     * nothing: ",a,,b," gives 2 and an empty array gives 0.
     */
    public static final int countFields(final byte[] array, final char separator) {
        if (array == null) {
            return 0;
        }
        final int length = array.length;
        int pos = 0;
        int count = 0;
        while (pos < length) {
            while (pos < length && array[pos] == separator) {
                ++pos;
            }
            if (pos < length) {
                ++count;
            }
            while (pos < length && array[pos] != separator) {
                ++pos;
            }
        }
        return count;
    }
    
    /**
     * Spreads requests over ten host names using the current millisecond count modulo 10, so a
     * count ending in 7 picks srv7.
     */
    private static final String buildServerHost() {
        int seed;
        if ((seed = (int)System.currentTimeMillis()) < 0) {
            seed *= -1;
        }
        return "http://" + "srv" + seed % 10;
    }
    
    /**
     * A new host choice is made on each call, so two calls may return different hosts.
     */
    public static final String getWeatherUrl() {
        return buildServerHost() + ".content.example/content/app/weather/forecast.fcs";
    }
    
    public static final String getCurrencyUrl() {
        return buildServerHost() + ".content.example/content/app/currencies/currency2005.dat";
    }
    
    // A range is packed into a long: end index in the high 32 bits, start index in the low 32 bits.
    public static final byte[] sliceBytes(final byte[] array, final long range) {
        // startOf reads the high half, where the end index is stored, and endOf reads the low
        // half, where the start index is stored. The copy therefore runs from array[low] up to but
        // not including array[high].
        final int high = startOf(range);
        final int low = endOf(range);
        byte[] slice;
        if (high > low && array != null && array.length >= high) {
            slice = new byte[high - low];
            System.arraycopy(array, low, slice, 0, slice.length);
        }
        else {
            // Empty or invalid ranges, including 0, return the shared EMPTY_BYTES.
            slice = AppSettings.EMPTY_BYTES;
        }
        return slice;
    }
    
    /**
     * Continues from the end index stored in previous, which is 0 for the first call, skips
     * separators and returns a range from there to the end of the array. Returns 0 when nothing
     * remains.
     */
    public static final long findFieldRange(final byte[] array, final char separator, final long previous) {
        if (array == null) {
            return 0L;
        }
        final int length = array.length;
        final int from;
        if (length <= (from = startOf(previous))) {
            return 0L;
        }
        int start;
        for (start = from; start < length && array[start] == separator; ++start) {}
        final int end = length;
        if (length > start) {
            long range = end;
            range <<= 32;
            range |= (start & 0xFFFFFFFFL);
            return range;
        }
        return 0L;
    }
    
    /**
     * Returns the high 32 bits, which hold the end index in ranges built here; a negative value
     * becomes 0.
     */
    public static final int startOf(final long range) {
        final int value;
        if ((value = (int)(range >> 32 & 0xFFFFFFFFL)) < 0) {
            return 0;
        }
        return value;
    }
    
    /**
     * Returns the low 32 bits, which hold the start index in ranges built here; a negative value
     * becomes 0.
     */
    public static final int endOf(final long range) {
        final int value;
        if ((value = (int)(range & 0xFFFFFFFFL)) < 0) {
            return 0;
        }
        return value;
    }
    
    /**
     * Parses decimal digits in array[low..high) with an optional leading byte 45 for a negative
     * value. Any other non-digit byte, an empty range or a lone sign throws NumberFormatException;
     * the bytes of "-42" with range (3 << 32) | 0 give -42.
     */
    public static final int parseNumber(final byte[] array, final long range) throws NumberFormatException {
        final int high = startOf(range);
        final int low = endOf(range);
        if (high <= low || array == null || array.length < high) {
            throw new NumberFormatException();
        }
        int i = low;
        boolean negative = false;
        int result = 0;
        if (array[i] == 45) {
            negative = true;
            ++i;
            if (i == high) {
                throw new NumberFormatException();
            }
        }
        while (i < high) {
            final int digit;
            if ((digit = array[i] - 48) < 0 || digit > 9) {
                throw new NumberFormatException();
            }
            result = result * 10 + digit;
            ++i;
        }
        if (negative) {
            result = -result;
        }
        return result;
    }
    
    /**
     * Returns the next separator-free run after the end index in previous. For the bytes of
     * "12,34" with ',', the calls return (2 << 32) | 0, then (5 << 32) | 3, then 0 once the end is
     * reached.
     */
    public static final long findNextFieldRange(final byte[] array, final char separator, final long previous) {
        if (array == null) {
            return 0L;
        }
        final int length = array.length;
        final int from;
        if (length <= (from = startOf(previous))) {
            return 0L;
        }
        int pos;
        for (pos = from; pos < length && array[pos] == separator; ++pos) {}
        final int start = pos;
        while (pos < length && array[pos] != separator) {
            ++pos;
        }
        if (pos > start) {
            long range = pos;
            range <<= 32;
            range |= (start & 0xFFFFFFFFL);
            return range;
        }
        return 0L;
    }
    
    /**
     * Returns the position of code in weatherCodes, or a negative value when the code is not
     * listed.
     */
    public final int getWeatherIndex(final int code) {
        return binarySearch(AppSettings.weatherCodes, code);
    }
    
    /**
     * Positions outside the table, including negatives from getWeatherIndex, use icon slot 0. The
     * result is null until loadWeatherIcons has filled the slots.
     */
    public final Image getWeatherIcon(final int index) {
        Image image = null;
        int iconIndex;
        if (index >= 0 && index < AppSettings.weatherIconIndex.length) {
            iconIndex = AppSettings.weatherIconIndex[index];
        }
        else {
            iconIndex = 0;
        }
        if (iconIndex >= 0 && iconIndex < this.weatherIcons.length) {
            image = this.weatherIcons[iconIndex];
        }
        return image;
    }
    
    /**
     * Skips the work once slot 0 is filled. Splits weather.png into ten equal columns, so a strip
     * 200 pixels wide gives icons 20 pixels wide, with icon i drawn at offset -20 * i.
     */
    public final void loadWeatherIcons() {
        if (this.weatherIcons[0] != null) {
            return;
        }
        final Image strip = loadImage("weather");
        if (strip == null) {
            return;
        }
        final int iconWidth = strip.getWidth() / this.weatherIcons.length;
        final int height = strip.getHeight();
        for (int i = 0; i < this.weatherIcons.length; ++i) {
            final Image image = Image.createImage(iconWidth, height);
            final Graphics graphics = image.getGraphics();
            graphics.setClip(0, 0, iconWidth, height);
            graphics.drawImage(strip, -iconWidth * i, 0, 20);
            this.weatherIcons[i] = image;
        }
    }
    
    /**
     * Maps a position to getString id 68 plus its text offset, so offsets 0..28 use ids 68..96. An
     * offset outside that range uses 26, and a position outside the table uses offset 0.
     */
    public final String getWeatherText(final int index) {
        int textIndex;
        if (index >= 0 && index < AppSettings.weatherTextIndex.length) {
            textIndex = AppSettings.weatherTextIndex[index];
        }
        else {
            textIndex = 0;
        }
        if (textIndex < 0 || textIndex > 28) {
            textIndex = 26;
        }
        return getString(68 + textIndex);
    }
    
    /**
     * Values outside 0..2 are stored as 0.
     */
    public final void setNumberFormat(final int numberFormat) {
        if (numberFormat < 0 || numberFormat > 2) {
            this.numberFormat = 0;
        }
        else {
            this.numberFormat = numberFormat;
        }
    }
    
    /**
     * Format 1 gives ',', format 2 gives a space, and 0 or any other value gives '.'.
     */
    public final char getNumberSeparator() {
        switch (this.numberFormat) {
            case 1: {
                return ',';
            }
            case 2: {
                return ' ';
            }
            default: {
                return '.';
            }
        }
    }
    
    /**
     * Reads three numeric strings from the text resource; a non-numeric entry throws
     * NumberFormatException to the caller. Only the value 1 in id 131 sets enabled.
     */
    public final void loadSettingsFromStrings() {
        this.enabled = (Integer.parseInt(getString(131).trim()) == 1);
        this.rangeHigh = Integer.parseInt(getString(130).trim());
        this.rangeLow = Integer.parseInt(getString(129).trim());
    }
    
    /**
     * Returns true while the chosen counter is still at or below limit: kind 0 checks launchCount
     * and kind 1 checks daysElapsed. Any other kind gives false.
     */
    public final boolean isOverLimit(final int kind, final int limit) {
        boolean result = false;
        switch (kind) {
            case 0: {
                if (this.launchCount <= limit) {
                    result = true;
                }
                break;
            }
            case 1: {
                if (this.daysElapsed <= limit) {
                    result = true;
                    break;
                }
                break;
            }
        }
        return result;
    }
    
    /**
     * The value -1 never expires; any other value expires once the current time reaches it.
     */
    public final boolean isExpired() {
        return this.expiresAt != -1L && System.currentTimeMillis() >= this.expiresAt;
    }
    
    /**
     * Image layout 515 combines LAYOUT_NEWLINE_AFTER (512) and LAYOUT_CENTER (3), so the image is
     * centred on its own line above the text. Every command is added, and the form is passed to
     * Main.showScreen.
     */
    public static final void showInfoForm(final String title, final String text, final Image image, final Command[] commands, final CommandListener listener) {
        final Form form = new Form(title);
        final ImageItem item = new ImageItem("", image, 515, null);
        final StringItem item2 = new StringItem("", text);
        form.append(item);
        form.append(item2);
        form.setCommandListener(listener);
        for (int i = 0; i < commands.length; ++i) {
            form.addCommand(commands[i]);
        }
        Main.showScreen(form);
    }
}
