/*
 * Builds the game's binary resource files from the text sources, one step per output, in a fixed
 * order: labels, sprite sheets, sounds, the two b files, then the table file i. Each step parses
 * its source through the shared tokenizer and number helpers and writes its output through write,
 * which records every file's size. Each step also fills entries of the global tables T (shorts)
 * and R (ints) through setT and setR, and these refuse an index that is set twice. makeTables runs
 * last: it fills the remaining entries, demands that every T and R entry is set, checks chunk
 * references against the recorded b-file sizes, and packs soundTypes, T and R into i. The static
 * field where carries the current file:line into every error message.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Turns the text sources of this folder into the game's resource files (data-map.md):
 * labels.txt -> l, palette.txt + sprites.txt -> p, g0..g9, sounds.txt -> s, b0.txt -> b0, b1.txt -> b1,
 * tables.txt (plus the values computed from the other files) -> i.
 * Usage: java MakeResources.java <folder of the text sources> <output folder>
 * Each .txt file explains its own format in its first lines. Any error stops the build with file:line.
 */
public class MakeResources {
    /**
     * Source folder and output folder, taken from the two command-line arguments before any step
     * runs.
     */
    static File in, out;
    /**
     * Values gathered for the file i, which holds T as shorts and then R as ints, in index order,
     * after the sound types.
     */
    static int[] T = new int[1101], R = new int[304];
    /**
     * Marks which entries already have a value, so a second assignment fails and makeTables can
     * require that all of them are set.
     */
    static boolean[] tSet = new boolean[1101], rSet = new boolean[304];
    /**
     * One type byte per sound id 0..30; makeSounds sets 3 for each id that has a tone, and the
     * others stay 0.
     */
    static byte[] soundTypes = new byte[31];
    /**
     * Byte length of each output written so far, keyed by file name; makeTables looks up chunk
     * files here as "b" plus the chunk's file number.
     */
    static Map<String, Integer> fileSizes = new HashMap<>();
    static String where = "";   // file:line of the line being read, for error messages

    public static void main(String[] args) throws IOException {
        in = new File(args[0]);
        out = new File(args[1]);
        // Creates the output folder and any missing parents; write then replaces any file of the
        // same name already there.
        out.mkdirs();
        makeLabels();
        makeSprites();
        makeSounds();
        makeBinary("b0");
        makeBinary("b1");
        // Runs last because it reads the b-file sizes and sound types recorded above and fails on
        // any T or R entry that the earlier steps left unset.
        makeTables();
    }

    // ---------------------------------------------------------------- helpers

    static RuntimeException fail(String message) {
        // Returned rather than thrown, so callers write throw fail(...) and the compiler sees that
        // the branch ends there.
        return new IllegalArgumentException(where + ": " + message);
    }

    static void check(boolean ok, String message) {
        if (!ok) throw fail(message);
    }

    /** The lines of a source file as token arrays; '#' starts a comment, "..." is one token. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        List<String> raw = Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < raw.size(); n++) {
            String s = raw.get(n);
            List<String> tokens = new ArrayList<>();
            tokens.add(name + ":" + (n + 1));   // token 0 = where the line is
            int i = 0;
            // Scanning stops at the first '#' outside quotes; a '#' inside a quoted token is kept,
            // because the quote branch jumps past the closing quote before the loop test runs
            // again.
            while (i < s.length() && s.charAt(i) != '#') {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"') {
                    int end = s.indexOf('"', i + 1);
                    if (end < 0) throw new IllegalArgumentException(tokens.get(0) + ": missing closing quote");
                    // The quotes stay part of the token; the ascii case of command strips them.
                    tokens.add(s.substring(i, end + 1));
                    i = end + 1;
                } else {
                    int start = i;
                    while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '#') i++;
                    tokens.add(s.substring(start, i));
                }
            }
            // A blank or comment-only line holds just token 0 and is dropped, so every returned
            // array has a real token at index 1.
            if (tokens.size() > 1) result.add(tokens.toArray(new String[0]));
        }
        return result;
    }

    static int num(String s) {
        try {
            // Integer.decode accepts a sign and a 0x or 0 prefix, so 0x1F reads as 31 and a
            // leading zero means octal: 010 reads as 8.
            return Integer.decode(s);
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
    }

    /** Numbers from token 'from' on; 'v*k' stands for k copies of v. */
    static List<Integer> values(String[] t, int from) {
        List<Integer> v = new ArrayList<>();
        for (int i = from; i < t.length; i++) {
            int star = t[i].indexOf('*');
            if (star < 0) {
                v.add(num(t[i]));
            } else {
                int value = num(t[i].substring(0, star));
                // A count of zero or less adds nothing: 0*3 adds 0, 0, 0, while 7*0 adds no value.
                for (int k = num(t[i].substring(star + 1)); k > 0; k--) v.add(value);
            }
        }
        return v;
    }

    /** "a-b" -> {a, b}; "a" -> {a, a}. */
    static int[] range(String s) {
        // The search for '-' starts at index 1 so that a leading minus is a sign, not a range:
        // "-5" gives {-5, -5} and "3--1" gives {3, -1}.
        int dash = s.indexOf('-', 1);
        if (dash < 0) return new int[] {num(s), num(s)};
        return new int[] {num(s.substring(0, dash)), num(s.substring(dash + 1))};
    }

    /** "12-13,20" -> 12, 13, 20 */
    static List<Integer> ids(String s) {
        List<Integer> v = new ArrayList<>();
        for (String part : s.split(",")) {
            int[] r = range(part);
            // A reversed range such as 5-3 is an error rather than silently giving no ids.
            check(r[0] <= r[1], "bad range " + part);
            for (int id = r[0]; id <= r[1]; id++) v.add(id);
        }
        return v;
    }

    static void setT(int n, int v) {
        check(n >= 0 && n < 1101, "T[" + n + "] is outside T[0..1100]");
        check(!tSet[n], "T[" + n + "] is set twice");
        // The range is checked here because makeTables writes T with writeShort, which keeps only
        // the low 16 bits.
        check(v >= -32768 && v <= 32767, "T[" + n + "] = " + v + " does not fit a short");
        T[n] = v;
        tSet[n] = true;
    }

    static void setR(int n, int v) {
        check(n >= 0 && n < 304, "R[" + n + "] is outside R[0..303]");
        check(!rSet[n], "R[" + n + "] is set twice");
        // No value range is needed, because R entries are written as full ints.
        R[n] = v;
        rSet[n] = true;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
        // The size is recorded so that makeTables can check chunk offsets and lengths against the
        // b files.
        fileSizes.put(name, data.length);
    }

    // ---------------------------------------------------------------- l: labels, T[35..39], R[0..3]

    static void makeLabels() throws IOException {
        List<String> labels = new ArrayList<>();
        int[] blockStart = new int[4];
        int block = -1;
        List<String> raw = Files.readAllLines(new File(in, "labels.txt").toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < raw.size(); n++) {
            where = "labels.txt:" + (n + 1);
            // Label lines are read raw rather than through lines, so a '#' inside label text stays
            // text; only a line that starts with '#' is a comment.
            String s = raw.get(n).stripTrailing();
            if (s.isBlank() || s.startsWith("#")) continue;
            if (s.startsWith("block ")) {
                block++;
                // Each block line must carry the next block number, and that block starts at the
                // index of the next label to be added.
                check(num(s.substring(6).trim()) == block, "blocks must be numbered 0, 1, 2, 3");
                blockStart[block] = labels.size();
            } else if (s.startsWith("+")) {
                check(!labels.isEmpty(), "'+' line without a label before it");
                int last = labels.size() - 1;
                // A '+' line appends to the previous label, so one label can continue over several
                // source lines; line breaks inside it come from \n escapes.
                labels.set(last, labels.get(last) + text(s.substring(1)));
            } else {
                int colon = s.indexOf(':');
                check(colon > 0, "expected '<number>: text'");
                // Labels must appear in the order 0, 1, 2, ..., so a label's number equals its
                // index in the list.
                check(num(s.substring(0, colon).trim()) == labels.size(), "expected label " + labels.size());
                check(block >= 0, "label before 'block 0'");
                labels.add(text(s.substring(colon + 1)));
            }
        }
        check(labels.size() == 121 && block == 3, "need labels 0..120 in blocks 0..3");
        check(labels.get(3).contains("%1") && labels.get(108).contains("%1"), "labels 3 and 108 need %1");
        check(labels.get(52).contains("%1") && labels.get(52).contains("%2"), "label 52 needs %1 and %2");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int[] offset = new int[122];
        for (int i = 0; i < 121; i++) {
            offset[i] = bytes.size();
            // writeUTF writes a two-byte big-endian length and then modified UTF-8, so offset[i]
            // is where label i's length prefix begins.
            data.writeUTF(labels.get(i));
        }
        offset[121] = bytes.size();
        for (int b = 0; b < 4; b++) {
            // A block line placed after the last label would start at 121, past every label, and
            // is rejected.
            check(blockStart[b] <= 120, "block " + b + " must start at a label <= 120");
            // T[35..38] get each block's first label index and R[0..3] that label's byte offset in
            // l; a block that starts at label 0 gets offset 0.
            setT(35 + b, blockStart[b]);
            setR(b, offset[blockStart[b]]);
        }
        // T[39] holds the total label count.
        setT(39, 121);
        write("l", bytes.toByteArray());
    }

    /** Label text after ':' or '+': one leading space skipped, \n and \\ unescaped. */
    static String text(String s) {
        // Only one leading space is dropped, so ": x" and ":x" give the same text while any
        // further spaces are kept.
        if (s.startsWith(" ")) s = s.substring(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                check(i + 1 < s.length(), "lone backslash");
                char e = s.charAt(++i);
                check(e == 'n' || e == '\\', "unknown escape \\" + e);
                // For example, the source text a\nb becomes a, a newline and b.
                b.append(e == 'n' ? '\n' : '\\');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- p, g0..g9: T[40..758]

    static void makeSprites() throws IOException {
        Map<String, Integer> colours = new HashMap<>();
        // Index 0 is reserved for transparency; the named colours get 1, 2, ... in file order,
        // since each is numbered with the map's size just before it is added.
        colours.put("clear", 0);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream pal = new DataOutputStream(p);
        List<String[]> palette = lines("palette.txt");
        pal.writeByte(1);                    // one palette
        // The count byte includes entry 0, but only the named colours are written as shorts after
        // it.
        pal.writeByte(palette.size() + 1);   // its length, with the transparent entry 0
        for (String[] t : palette) {
            where = t[0];
            check(t.length == 4 && t[1].equals("colour") && t[3].length() == 6, "expected 'colour <name> RRGGBB'");
            check(!colours.containsKey(t[2]), "colour " + t[2] + " defined twice");
            int rgb = Integer.parseInt(t[3], 16);
            colours.put(t[2], colours.size());
            // Packs 24-bit RGB into 5-6-5 bits by keeping the top 5, 6 and 5 bits of red, green
            // and blue: FF8000 gives 31, 32 and 0, so 31<<11 | 32<<5 = 0xFC00.
            pal.writeShort((rgb >> 19 & 31) << 11 | (rgb >> 10 & 63) << 5 | (rgb >> 3 & 31));
        }
        where = "palette.txt";
        // With clear counted there are at most 255 entries, so the length byte written earlier
        // holds the true count.
        check(colours.size() <= 255, "at most 254 colours");
        write("p", p.toByteArray());

        // The image index of each sprite id 0..707, which stays -1 until a frame or the sheet's
        // blank assigns one.
        int[] image = new int[708];
        Arrays.fill(image, -1);
        int next = 0;          // next image index
        int sheet = -1, first = 0, last = -1, blank = -1;
        ByteArrayOutputStream g = null;
        for (String[] t : lines("sprites.txt")) {
            where = t[0];
            if (t[1].equals("sheet")) {
                // A new sheet line closes the previous sheet first, so endSheet receives the image
                // count reached so far as the end of that sheet.
                if (sheet >= 0) endSheet(sheet, first, last, blank, image, next, g);
                sheet++;
                check(t.length == 5 && num(t[2]) == sheet && t[3].equals("ids"), "expected 'sheet " + sheet + " ids a-b'");
                int[] r = range(t[4]);
                // Sheets must cover consecutive id ranges with no gaps: the first starts at id 0,
                // and after a sheet ending at 70 the next must start at 71.
                check(r[0] == last + 1 && r[1] >= r[0] && r[1] < 708, "sheet ids must follow the previous sheet's");
                first = r[0];
                last = r[1];
                blank = -1;
                if (sheet == 0) setT(40, next);   // T[41+s] (= start of sheet s+1) is set when sheet s ends
                g = new ByteArrayOutputStream();
            } else if (t[1].equals("blank")) {
                check(sheet >= 0 && blank < 0, "one blank per sheet");
                blank = next;
                // The blank is a 1x1 frame of colour 0 with no copies, so it counts as one image.
                next += frame(g, 1, 1, 0, new int[0]);
            } else if (t[1].equals("each") || t[1].equals("frame")) {
                check(sheet >= 0, "frame before 'sheet'");
                check(t.length == 5 || t.length == 6, "expected '" + t[1] + " <ids> <w>x<h> <colour> [+codes]'");
                List<Integer> ids = ids(t[2]);
                String[] size = t[3].split("x");
                check(size.length == 2, "size must be <w>x<h>");
                int w = num(size[0]), h = num(size[1]);
                Integer colour = colours.get(t[4]);
                check(colour != null, "unknown colour " + t[4]);
                int[] codes = new int[0];
                if (t.length == 6) {
                    check(t[5].startsWith("+"), "copies must be written +c,c,...");
                    String[] c = t[5].substring(1).split(",");
                    codes = new int[c.length];
                    for (int i = 0; i < c.length; i++) {
                        codes[i] = num(c[i]);
                        check(codes[i] >= 1 && codes[i] <= 7, "transform codes are 1..7");
                    }
                }
                for (int id : ids) {
                    check(id >= first && id <= last, "id " + id + " is not in this sheet's ids");
                    check(image[id] < 0, "id " + id + " has two frames");
                    // With 'each', every id gets its own frame and image index; with 'frame', all
                    // ids of the line share the single frame written after the loop, so they all
                    // get the same index.
                    image[id] = next;
                    if (t[1].equals("each")) next += frame(g, w, h, colour, codes);
                }
                if (t[1].equals("frame")) next += frame(g, w, h, colour, codes);
            } else {
                throw fail("unknown command " + t[1]);
            }
        }
        where = "sprites.txt";
        // Exactly ten sheets are required, ending at id 707; the last sheet is closed here because
        // no later sheet line closes it.
        check(sheet == 9 && last == 707, "need sheets 0..9 covering ids 0..707");
        endSheet(sheet, first, last, blank, image, next, g);
        check(next <= 991, next + " images, the game holds at most 991");
        // T[51..758] map each sprite id to its image index; this runs after endSheet has filled
        // any gaps with the blank.
        for (int id = 0; id < 708; id++) setT(51 + id, image[id]);
    }

    /** Writes one frame record (palette 0, every pixel the same colour); returns its image count. */
    static int frame(ByteArrayOutputStream g, int w, int h, int colour, int[] codes) {
        check(w >= 1 && h >= 1 && w <= 65535 && h <= 65535 && w * h <= 577842, "bad frame size " + w + "x" + h);
        // Width and height go out as two big-endian bytes each; ByteArrayOutputStream.write keeps
        // only the low 8 bits of its argument.
        g.write(w >> 8);
        g.write(w);
        g.write(h >> 8);
        g.write(h);
        g.write(0);                        // format: palette 0
        byte[] pixels = new byte[w * h];
        Arrays.fill(pixels, (byte) colour);
        g.write(pixels, 0, pixels.length);
        g.write(codes.length);
        for (int c : codes) g.write(c);
        // Each transform code counts as one more image, so a frame written with +1,3 uses three
        // image indices.
        return 1 + codes.length;
    }

    static void endSheet(int sheet, int first, int last, int blank, int[] image, int next, ByteArrayOutputStream g)
            throws IOException {
        for (int id = first; id <= last; id++) {
            if (image[id] < 0) {
                // An id without a frame of its own takes the sheet's blank, so a sheet that leaves
                // gaps must have a blank.
                check(blank >= 0, "sheet " + sheet + ": id " + id + " has no frame and the sheet has no blank");
                image[id] = blank;
            }
        }
        // T[41+sheet] is the image index just past this sheet, so the images of sheet s run from
        // T[40+s] up to T[41+s].
        setT(41 + sheet, next);
        write("g" + sheet, g.toByteArray());
    }

    // ---------------------------------------------------------------- s: sound types, T[759..793], R[4..96]

    static void makeSounds() throws IOException {
        int[][] slots = new int[2][];
        int[][] tones = new int[31][];     // id -> {Hz, ms, square ? 1 : 0}
        for (String[] t : lines("sounds.txt")) {
            where = t[0];
            if (t[1].equals("slot")) {
                check(t.length == 5, "expected 'slot <b> <first id> <count>'");
                int b = num(t[2]);
                check(b == 0 || b == 1, "slots are 0 and 1");
                // slots[b] holds {first id, count}; for example, "slot 0 0 10" gives slot 0 ids
                // 0..9.
                slots[b] = new int[] {num(t[3]), num(t[4])};
                check(slots[b][0] >= 0 && slots[b][1] >= 0 && slots[b][0] + slots[b][1] <= 31, "slot outside ids 0..30");
            } else if (t[1].equals("tone")) {
                check(t.length == 6 && (t[5].equals("sine") || t[5].equals("square")),
                        "expected 'tone <id> <Hz> <ms> <sine|square>'");
                int id = num(t[2]);
                check(id >= 0 && id < 31 && tones[id] == null, "bad or repeated sound id " + id);
                tones[id] = new int[] {num(t[3]), num(t[4]), t[5].equals("square") ? 1 : 0};
            } else {
                throw fail("unknown command " + t[1]);
            }
        }
        where = "sounds.txt";
        check(slots[0] != null && slots[1] != null, "need slots 0 and 1");
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        boolean[] done = new boolean[31];
        for (int b = 0; b < 2; b++) {
            // T[759+b] gets the slot's count and T[761+b] its first id.
            setT(759 + b, slots[b][1]);
            setT(761 + b, slots[b][0]);
            for (int id = slots[b][0]; id < slots[b][0] + slots[b][1]; id++) {
                check(!done[id], "sound " + id + " is in both slots");
                done[id] = true;
                // R[4+id] is the byte offset of the sound's data in s; an id in a slot without a
                // tone still gets the offset where the next data would begin.
                setR(4 + id, s.size());
                if (tones[id] != null) {
                    byte[] wav = wav(tones[id][0], tones[id][1], tones[id][2] == 1);
                    soundTypes[id] = 3;    // audio/x-wav
                    // R[35+id] holds the duration in ms and R[66+id] the byte length of the WAV
                    // data.
                    setR(35 + id, tones[id][1]);
                    setR(66 + id, wav.length);
                    s.write(wav);
                }
            }
        }
        for (int id = 0; id < 31; id++) {
            // T[763..793] map each sound id to itself.
            setT(763 + id, id);            // storage index of sound id
            // An id in neither slot must have no tone and gets offset 0; ids without a tone also
            // get duration 0 and length 0.
            if (!done[id]) {
                check(tones[id] == null, "sound " + id + " is in no slot");
                setR(4 + id, 0);
            }
            if (tones[id] == null) {
                setR(35 + id, 0);
                setR(66 + id, 0);
            }
        }
        write("s", s.toByteArray());
    }

    /** A WAV file: 8000 Hz, 8-bit unsigned, mono, with 5 ms fades at both ends. */
    static byte[] wav(int hz, int ms, boolean square) {
        // One byte per sample at 8000 Hz: 250 ms gives 8000*250/1000 = 2000 samples.
        int n = 8000 * ms / 1000;
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(w, 36 + n + (n & 1), 4);   // RIFF size, counting the pad byte of an odd data chunk
        w.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(w, 16, 4);        // fmt chunk size
        le(w, 1, 2);         // PCM
        le(w, 1, 2);         // mono
        le(w, 8000, 4);      // samples per second
        le(w, 8000, 4);      // bytes per second
        le(w, 1, 2);         // bytes per sample frame
        le(w, 8, 2);         // bits per sample
        w.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(w, n, 4);
        for (int i = 0; i < n; i++) {
            double wave = Math.sin(2 * Math.PI * hz * i / 8000.0);
            // The square wave follows the sign of the sine at ±0.6, which gives it a lower peak
            // than the sine's ±1.
            if (square) wave = wave >= 0 ? 0.6 : -0.6;
            // The gain rises linearly over the first 40 samples and falls over the last 40, which
            // is 5 ms at 8000 Hz; sample 20 plays at half gain.
            double fade = Math.min(1.0, Math.min(i, n - 1 - i) / 40.0);
            // 128 is silence in unsigned 8-bit PCM; with amplitude 90, samples stay within
            // 38..218.
            w.write(128 + (int) Math.round(90 * wave * fade));
        }
        if ((n & 1) == 1) w.write(128);   // pad byte of an odd-sized data chunk (RIFF rule)
        return w.toByteArray();
    }

    static void le(ByteArrayOutputStream w, int v, int bytes) {
        // Writes the lowest byte first: 8000 in 4 bytes comes out as 0x40, 0x1F, 0, 0.
        for (int i = 0; i < bytes; i++) w.write(v >> 8 * i);
    }

    // ---------------------------------------------------------------- b0, b1

    static void makeBinary(String name) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String[] t : lines(name + ".txt")) {
            where = t[0];
            // Each source line is one command starting at token 1, and its bytes are appended in
            // file order.
            command(t, 1, b);
        }
        write(name, b.toByteArray());
    }

    static void command(String[] t, int i, ByteArrayOutputStream b) {
        switch (t[i]) {
            case "at":
                // at writes nothing; it only asserts that the output has reached the given offset,
                // which catches an earlier line of the wrong length.
                check(b.size() == num(t[i + 1]), "offset is " + b.size() + ", not " + t[i + 1]);
                break;
            case "ascii":
                check(t.length == i + 2 && t[i + 1].startsWith("\""), "expected ascii \"text\"");
                // Strips the quotes kept by lines and writes each printable ASCII character as one
                // byte.
                for (char c : t[i + 1].substring(1, t[i + 1].length() - 1).toCharArray()) {
                    check(c >= 32 && c < 127, "ascii text only");
                    b.write(c);
                }
                break;
            case "bytes":
                for (int v : values(t, i + 1)) {
                    // Values down to -128 are allowed because write keeps the low 8 bits, so -1 is
                    // written as 0xFF.
                    check(v >= -128 && v <= 255, v + " does not fit a byte");
                    b.write(v);
                }
                break;
            case "shorts":
                for (int v : values(t, i + 1)) {
                    check(v >= -32768 && v <= 65535, v + " does not fit a short");
                    // Big-endian, high byte first: 0x1234 is written as 0x12 then 0x34.
                    b.write(v >> 8);
                    b.write(v);
                }
                break;
            case "zeros":
                b.writeBytes(new byte[num(t[i + 1])]);
                break;
            case "repeat":
                // Runs the rest of the line k times by recursion, so "repeat 2 repeat 3 bytes 1"
                // writes six 1 bytes.
                for (int k = num(t[i + 1]); k > 0; k--) command(t, i + 2, b);
                break;
            default:
                throw fail("unknown command " + t[i]);
        }
    }

    // ---------------------------------------------------------------- i: tables.txt + computed values

    static void makeTables() throws IOException {
        int headerWords = 0;           // menu header words written so far (T[794..881])
        for (String[] t : lines("tables.txt")) {
            where = t[0];
            switch (t[1]) {
                case "T": {
                    int n = num(t[2]);
                    // Consecutive values go to consecutive entries from n on: "T 100 5 0*2" sets
                    // T[100] = 5 and T[101] = T[102] = 0.
                    for (int v : values(t, 3)) setT(n++, v);
                    break;
                }
                case "R": {
                    int n = num(t[2]);
                    for (int v : values(t, 3)) setR(n++, v);
                    break;
                }
                case "menu": {
                    int m = num(t[2]);
                    check(m >= 0 && m <= 10, "menus are 0..10");
                    // "menu m = o" gives menu m the same header start as menu o, and menu o's line
                    // must come earlier.
                    if (t[3].equals("=")) {
                        int other = num(t[4]);
                        check(tSet[882 + other], "menu " + other + " must come first");
                        setT(882 + m, T[882 + other]);
                    } else {
                        // T[882+m] records where this menu's header begins, counted in words from
                        // T[794]; the header's words follow there.
                        setT(882 + m, headerWords);
                        for (int v : values(t, 3)) setT(794 + headerWords++, v);
                        check(headerWords <= 88, "menu headers exceed T[794..881]");
                    }
                    break;
                }
                case "entry": {
                    int e = num(t[2]);
                    check(e >= 0 && e < 52 && t.length == 7, "expected 'entry <0..51> type value lock label'");
                    // Entry e fills T[893+4e] to T[896+4e] with type, value, lock and label, so
                    // entry 51 ends at T[1100].
                    for (int j = 0; j < 4; j++) setT(893 + 4 * e + j, num(t[3 + j]));
                    check(T[893 + 4 * e + 3] >= 0 && T[893 + 4 * e + 3] <= 120, "label must be 0..120");
                    break;
                }
                case "chunk": {
                    int k = num(t[2]);
                    check(k >= 0 && k < 69 && t.length == 6, "expected 'chunk <0..68> file offset length'");
                    // Chunk k fills R[97+3k] to R[99+3k] with file number, offset and length, so
                    // chunk 68 ends at R[303].
                    for (int j = 0; j < 3; j++) setR(97 + 3 * k + j, num(t[3 + j]));
                    break;
                }
                case "layout": {
                    int[] r = range(t[2]);
                    check(r[0] >= 1 && r[1] <= 30 && t.length == 9, "expected 'layout L1-L2 f o l f o l', L 1..30");
                    for (int layout = r[0]; layout <= r[1]; layout++) {
                        // Layout L sets two consecutive chunks starting at 9+2(L-1): layout 1 sets
                        // chunks 9 and 10 (R[124..129]), and layout 30 sets chunks 67 and 68.
                        int k = 9 + 2 * (layout - 1);
                        for (int j = 0; j < 6; j++) setR(97 + 3 * k + j, num(t[3 + j]));
                    }
                    break;
                }
                default:
                    throw fail("unknown command " + t[1]);
            }
        }
        where = "tables.txt";
        while (headerWords < 88) setT(794 + headerWords++, 0);
        // Each entry must have been set once, either by one of the computing steps or by
        // tables.txt.
        for (int n = 0; n < 1101; n++) check(tSet[n], "T[" + n + "] is not set");
        for (int n = 0; n < 304; n++) check(rSet[n], "R[" + n + "] is not set");
        for (int n = 0; n <= 34; n++) check(T[n] >= 0 && T[n] <= 109, "key code T[" + n + "] must be 0..109");
        boolean leavesIntro = false;
        for (int n = 24; n <= 28; n++) leavesIntro |= T[n] == T[18];
        check(leavesIntro, "T[18] must also be one of T[24..28]");
        for (int k = 0; k < 69; k++) {
            // The chunk's file number picks a written file by name, "b" plus the number, so only
            // numbers whose b file exists pass.
            Integer size = fileSizes.get("b" + R[97 + 3 * k]);
            check(size != null, "chunk " + k + ": no file b" + R[97 + 3 * k]);
            // Offset and length must be non-negative and end inside the file: offset 10 with
            // length 20 needs a file of at least 30 bytes.
            check(R[98 + 3 * k] >= 0 && R[99 + 3 * k] >= 0 && R[98 + 3 * k] + R[99 + 3 * k] <= size,
                    "chunk " + k + " lies outside b" + R[97 + 3 * k]);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(soundTypes);
        // writeShort keeps the low 16 bits; setT has already checked that each value fits.
        for (int v : T) data.writeShort(v);
        for (int v : R) data.writeInt(v);
        // 31 sound-type bytes + 1101 shorts (2202 bytes) + 304 ints (1216 bytes) = 3449.
        check(bytes.size() == 3449, "i must be 3449 bytes");
        write("i", bytes.toByteArray());
    }
}
