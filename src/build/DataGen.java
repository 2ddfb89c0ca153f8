/*
 * Turns the text sources into the binary resources and placeholder PNGs the app loads. main reads
 * each source through lines, which drops blank lines and '#' lines, and hands the list to a
 * builder: locale, cities or currencies. Each builder writes big-endian fields through a
 * DataOutputStream into a byte array, and main passes the result to write. cities and currencies
 * go through checkSize first. The builders share shortBytes for length-prefixed Latin-1 strings,
 * checkOrder for sorted names and unescape for the \n and \s escapes. A malformed line or a wrong
 * count throws out of main, so later outputs are not written.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before packaging): turns the text sources in src/main/data into the
 * binary resources the MIDlet reads, in the formats of AppSettings.loadStrings, readEula,
 * ZoneInfo.readFields and ContentEntry.readFields, and paints the blank placeholder images.
 * Usage: java src/build/DataGen.java SOURCE_FOLDER OUTPUT_FOLDER
 */
public class DataGen {

    public static void main(String[] args) throws Exception {
        File in = new File(args[0]);
        File out = new File(args[1]);
        // mkdirs also creates the output folder itself, so the .d and .data files and the PNGs all
        // have a folder to go into.
        new File(out, "images").mkdirs();
        write(new File(out, "locale.d"), locale(lines(new File(in, "locale.txt"))));
        // The whole file is trimmed and stored as one writeUTF string, which throws
        // UTFDataFormatException past 65535 encoded bytes.
        write(new File(out, "eula.d"), eula(new String(Files.readAllBytes(new File(in, "eula.txt").toPath()),
                StandardCharsets.UTF_8).trim()));
        // A result larger than the limit (10000 bytes here, 6000 for currencies) stops the build
        // instead of writing a file the app would read only in part.
        write(new File(out, "Cities.data"), checkSize(cities(lines(new File(in, "cities.txt"))), 10000));
        write(new File(out, "Currency.data"), checkSize(currencies(lines(new File(in, "currencies.txt"))), 6000));
        // Blank placeholders: the screens' background tile, the day and night map, the faces of the
        // big and small clocks, and the converter's update button (two frames side by side).
        image(new File(out, "images/bgs.png"), 20, 20, 0xFFFFFF);
        image(new File(out, "images/update.png"), 24, 12, 0x848284);
        image(new File(out, "images/mapDay.png"), 176, 88, 0xBFDFFF);
        image(new File(out, "images/mapNight.png"), 176, 88, 0x202848);
        image(new File(out, "images/clock0.png"), 62, 62, 0xE4E8F0);
        image(new File(out, "images/clock1.png"), 44, 44, 0xE4E8F0);
    }

    /** The non-empty lines that are not comments. */
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<String>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // Only a '#' in the first column marks a comment, so an indented '#' line is kept.
            // Kept lines are not trimmed.
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Sections [chars] (17 lines), [strings] ("ID text", ids from 17 on, unlisted ids empty),
     * [layout] ("INDEX name value", 212 values), [font] (one spec), [lines] ("x1 y1 x2 y2").
     */
    static byte[] locale(List<String> lines) throws IOException {
        List<String> chars = new ArrayList<String>();
        List<String> strings = new ArrayList<String>();
        List<Integer> layout = new ArrayList<Integer>();
        List<Integer> font = new ArrayList<Integer>();
        List<Integer> separators = new ArrayList<Integer>();
        String section = "";
        for (String line : lines) {
            if (line.startsWith("[")) {
                // Lines before any header, and lines under an unknown header, fall through every
                // branch and are ignored.
                section = line.trim();
            } else if (section.equals("[chars]")) {
                chars.add(unescape(line));
            } else if (section.equals("[strings]")) {
                String[] parts = line.split(" ", 2);
                int id = Integer.parseInt(parts[0]);
                // Ids start at 17 and map to index id - 17. For id 20 the list is padded to size 4
                // and index 3 is set; skipped ids stay "". A repeated id overwrites the earlier
                // one. An id below 17 gives a negative index and set throws.
                while (strings.size() < id - 16) {
                    strings.add("");
                }
                strings.set(id - 17, unescape(parts.length > 1 ? parts[1] : ""));
            } else if (section.equals("[layout]")) {
                // The middle name field is only for readers; parts[2] goes through Integer.decode,
                // so "0x1F" gives 31 and a leading zero reads as octal ("010" gives 8).
                String[] parts = line.trim().split("\\s+");
                // The INDEX must equal the count so far, so indexes run 0, 1, 2 with no gap or
                // repeat.
                if (Integer.parseInt(parts[0]) != layout.size()) {
                    throw new IllegalArgumentException("layout index out of order: " + line);
                }
                layout.add(Integer.decode(parts[2]));
            } else if (section.equals("[font]")) {
                font.add(Integer.decode(line.trim()));
            } else if (section.equals("[lines]")) {
                // Values from all lines are pooled, so a line may hold any count; only the total
                // must be a multiple of four.
                for (String v : line.trim().split("\\s+")) {
                    separators.add(Integer.decode(v));
                }
            }
        }
        if (chars.size() != 17 || layout.size() != 212 || font.size() != 1 || separators.size() % 4 != 0) {
            throw new IllegalArgumentException("locale: 17 chars, 212 layout values, one font and whole lines");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The count covers both id ranges: 17 writeUTF chars for ids 0 to 16, then the
        // short-prefixed strings. A highest id of 130 writes 131.
        data.writeInt(17 + strings.size());
        for (String s : chars) {
            data.writeUTF(s);
        }
        for (String s : strings) {
            shortBytes(data, s);
        }
        for (int v : layout) {
            data.writeInt(v);
        }
        data.writeInt(font.get(0));
        // Number of lines first, then four ints for each line.
        data.writeInt(separators.size() / 4);
        for (int v : separators) {
            data.writeInt(v);
        }
        return bytes.toByteArray();
    }

    static byte[] eula(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Same shape as the locale table: a count, here 1, then the UTF string.
        data.writeInt(1);
        data.writeUTF(text);
        return bytes.toByteArray();
    }

    /**
     * "Name;+H:MM;rule;lat;lon;key". The rule is "-" or "W.D.M-W.D.M": week of month 1 to 4 or L
     * for the last, weekday 0 (Sunday) to 6, month 1 to 12, for the start and the end of
     * daylight saving. lat and lon are degrees.minutes with N/S and E/W.
     */
    static byte[] cities(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        String previous = null;
        List<String> keys = new ArrayList<String>();
        for (String line : lines) {
            String[] f = line.split(";");
            checkOrder(previous, f[0], line);
            previous = f[0];
            // Keys are checked across all lines, so each city's last field must be unique.
            if (keys.contains(f[5])) {
                throw new IllegalArgumentException("duplicate weather key: " + line);
            }
            keys.add(f[5]);
            shortBytes(data, f[0]);
            String[] hm = f[1].substring(1).split(":");
            // Offsets are stored in quarter hours: "+5:30" gives 5 * 4 + 30 / 15 = 22, "-3:30"
            // gives -14. substring(1) drops the first character, so the sign must be there, and
            // minutes round down to a quarter (45 gives 3).
            int quarters = Integer.parseInt(hm[0]) * 4 + Integer.parseInt(hm[1]) / 15;
            data.writeByte(f[1].startsWith("-") ? -quarters : quarters);
            boolean dst = !f[2].equals("-");
            data.writeByte(dst ? 1 : 0);
            // Without daylight saving the record keeps its fixed size, with two "1.0.1" rules that
            // write bytes 0, 0, 0 each.
            String[] rules = dst ? f[2].split("-") : new String[] {"1.0.1", "1.0.1"};
            for (String rule : rules) {
                String[] r = rule.split("\\.");
                // Week 1 to 4 becomes 0 to 3 and L becomes 4; the month is stored 0-based. "2.0.3"
                // writes 1, 0, 2.
                data.writeByte(r[0].equals("L") ? 4 : Integer.parseInt(r[0]) - 1);
                data.writeByte(Integer.parseInt(r[1]));
                data.writeByte(Integer.parseInt(r[2]) - 1);
            }
            // Daylight saving adds one hour.
            data.writeByte(1);
            // Each coordinate is one short: "51.30N" gives 51 * 60 + 30 = 3090.
            data.writeShort(arcMinutes(f[3]));
            data.writeShort(arcMinutes(f[4]));
            shortBytes(data, f[5]);
        }
        // No count is written for cities, so the exact line count is checked instead, after every
        // line has been parsed and checked.
        if (lines.size() != 257) {
            throw new IllegalArgumentException("WeatherStore indexes exactly 257 cities, not " + lines.size());
        }
        return bytes.toByteArray();
    }

    /** "CODE;rate per US dollar;name;currency", sorted by name. */
    static byte[] currencies(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Each record is the code as writeUTF, then the currency field, the rate kept as text and
        // the name, each short-prefixed.
        data.writeInt(lines.size());
        String previous = null;
        for (String line : lines) {
            String[] f = line.split(";");
            // Order is checked on the name field, f[2], not the code.
            checkOrder(previous, f[2], line);
            previous = f[2];
            data.writeUTF(f[0]);
            shortBytes(data, f[3]);
            shortBytes(data, f[1]);
            shortBytes(data, f[2]);
        }
        return bytes.toByteArray();
    }

    /** The order of AppSettings.compareIgnoreCase, which the binary searches rely on. */
    static void checkOrder(String previous, String name, String line) {
        if (previous != null) {
            int c = previous.toLowerCase().compareTo(name.toLowerCase());
            // Names are compared lowercased. Equal names, such as "Paris" then "paris", throw
            // because the earlier one is as long, so each name must sort strictly after the
            // previous one.
            if (c > 0 || (c == 0 && previous.length() >= name.length())) {
                throw new IllegalArgumentException("not in order: " + line);
            }
        }
    }

    static int arcMinutes(String s) {
        // The last character is the hemisphere and the rest is degrees.minutes: "151.13E" gives
        // 9073 and "151.13W" gives -9073.
        char side = s.charAt(s.length() - 1);
        String[] dm = s.substring(0, s.length() - 1).split("\\.");
        int minutes = Integer.parseInt(dm[0]) * 60 + Integer.parseInt(dm[1]);
        return (side == 'S' || side == 'W') ? -minutes : minutes;
    }

    static void shortBytes(DataOutputStream data, String s) throws IOException {
        // Characters outside Latin-1 become '?' through getBytes. The length goes out as an
        // unsigned short.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        data.writeShort(b.length);
        data.write(b);
    }

    static String unescape(String s) {
        // \s lets a value be made only of spaces, which lines would otherwise drop as a blank
        // line.
        return s.replace("\\n", "\n").replace("\\s", " ");
    }

    static byte[] checkSize(byte[] b, int limit) {
        // The limit itself is allowed: exactly 6000 bytes passes.
        if (b.length > limit) {
            throw new IllegalArgumentException("the app reads at most " + limit + " bytes, not " + b.length);
        }
        return b;
    }

    static void write(File f, byte[] b) throws IOException {
        // An existing file is overwritten; the finally block closes the stream even when the write
        // fails.
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(b);
        } finally {
            out.close();
        }
    }

    static void image(File f, int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so the PNG is opaque and rgb is 0xRRGGBB.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", f);
    }
}
