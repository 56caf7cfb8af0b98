/*
 * Builds synthetic camera frames of linear and QR codes and runs the scanner on them. The linear
 * encoders (ean13, ean8, upce, code39, interleaved25) turn text into a module string where '1' is
 * dark, and bars paints that string as a band across a W×H luma frame. qr builds a boolean module
 * grid, and matrix paints it the same way. Both painters finish with noisy, whose fixed seed gives
 * the same frame on every run. scan wires a Results collector into an analyzer configured like the
 * camera host, feeds it the frame through a BarcodeLocator until a result arrives or the timeout
 * passes, then stops the analyzer threads even when the wait fails.
 */
package com.belsarix.barcodescansdk;

import java.util.function.BooleanSupplier;

/**
 * Draws luma frames of barcodes from each symbology's own rules, and feeds frames to an analyzer
 * the way CameraPreviewController.processFrame does.
 */
class Frames {
    /**
     * Every frame is W*H bytes, one luma byte per pixel, with rows W bytes apart.
     */
    static final int W = 640, H = 480;
    /**
     * Seven-module pattern for each digit 0-9, indexed by c - '0'; ean derives the other two sets
     * from these.
     */
    static final String[] EAN_L = {"0001101", "0011001", "0010011", "0111101", "0100011",
            "0110001", "0101111", "0111011", "0110111", "0001011"};
    /**
     * Indexed by an EAN-13's first digit, this gives the set (L or G) for each of the six left
     * digits; the first digit itself gets no bars.
     */
    static final String[] EAN13_PARITY = {"LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
            "LGGLLG", "LGGGLL", "LGLGLL", "LGLGGL", "LGGLGL"};
    /**
     * Indexed by the UPC-E check digit, this gives the set for each of the six digits in number
     * system 0; upce swaps G and L for system 1.
     */
    static final String[] UPCE_PARITY = {"GGGLLL", "GGLGLL", "GGLLGL", "GGLLLG", "GLGGLL",
            "GLLGGL", "GLLLGG", "GLGLGL", "GLGLLG", "GLLGLG"};

    /**
     * Encodes every digit in one set: L comes straight from EAN_L, R is its complement, and any
     * other set letter gets R reversed, so 'G' works. Pattern 0001101 gives R = 1110010 and G =
     * 0100111. Characters other than 0-9 make the table index fail.
     */
    static String ean(String digits, char set) {
        StringBuilder sb = new StringBuilder();
        for (char c : digits.toCharArray()) {
            String l = EAN_L[c - '0'];
            // Swaps 0 and 1 through the placeholder 'x'. Replacing 0 with 1 directly would leave
            // the original ones indistinguishable from the new ones.
            String r = l.replace('0', 'x').replace('1', '0').replace('x', '1');
            sb.append(set == 'L' ? l : set == 'R' ? r : new StringBuilder(r).reverse());
        }
        return sb.toString();
    }

    /**
     * Start guard 101, then one 7-module block per left digit in the set its parity letter names,
     * centre guard 01010, right digits in set R, and end guard 101. With six digits per side that
     * is 3 + 42 + 5 + 42 + 3 = 95 modules.
     */
    static String eanSides(String left, String parity, String right) {
        StringBuilder sb = new StringBuilder("101");
        for (int i = 0; i < left.length(); i++) sb.append(ean(left.substring(i, i + 1), parity.charAt(i)));
        return sb.append("01010").append(ean(right, 'R')).append("101").toString();
    }

    static String ean13(String code) {
        // The first digit only chooses the left half's parity. For 4006381333931, digit 4 selects
        // LGLLGG, "006381" goes left and "333931" goes right.
        return eanSides(code.substring(1, 7), EAN13_PARITY[code.charAt(0) - '0'], code.substring(7));
    }

    static String ean8(String code) {
        // EAN-8 puts all four left digits in set L, for 3 + 28 + 5 + 28 + 3 = 67 modules.
        return eanSides(code.substring(0, 4), "LLLL", code.substring(4));
    }

    /** Six UPC-E digits with the parity that the check digit names; number system 1 inverts it. */
    static String upce(String six, int check, int system) {
        String parity = UPCE_PARITY[check];
        // Check digit 0 gives GGGLLL, which becomes LLLGGG in system 1.
        if (system == 1) parity = parity.replace('G', 'x').replace('L', 'G').replace('x', 'L');
        StringBuilder sb = new StringBuilder("101");
        for (int i = 0; i < 6; i++) sb.append(ean(six.substring(i, i + 1), parity.charAt(i)));
        // UPC-E has no centre guard, and its end guard is six modules, giving 3 + 42 + 6 = 51
        // modules.
        return sb.append("010101").toString();
    }

    /** Bar/space widths (digits) to modules, starting with a bar. */
    static String widths(String w) {
        StringBuilder sb = new StringBuilder();
        // Even positions are bars and odd positions spaces, each repeated by its digit: "2131"
        // becomes 11, 0, 111, 0, which is 1101110.
        for (int i = 0; i < w.length(); i++)
            for (int k = 0; k < w.charAt(i) - '0'; k++) sb.append(i % 2 == 0 ? '1' : '0');
        return sb.toString();
    }

    /**
     * A character's index in this string picks its entry in CODE39_WIDE. '*' is the character
     * code39 wraps around the text at both ends.
     */
    static final String CODE39 = "0123456789ABCDE*";
    /**
     * Nine-element masks read from bit 8 down to bit 0; a set bit makes that bar or space wide.
     */
    static final int[] CODE39_WIDE = {0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124,
            0x064, 0x109, 0x049, 0x148, 0x019, 0x118, 0x094};

    static String code39(String text) {
        StringBuilder sb = new StringBuilder();
        // The text may use only characters in CODE39. Any other character gives indexOf -1, and
        // the array lookup throws.
        for (char c : ("*" + text + "*").toCharArray()) {
            int bits = CODE39_WIDE[CODE39.indexOf(c)];
            StringBuilder w = new StringBuilder();
            // Wide elements are 3 modules and narrow ones 1, so a mask with k set bits spans 9 +
            // 2k modules.
            for (int i = 8; i >= 0; i--) w.append((bits >> i & 1) == 1 ? '3' : '1');
            // Nine elements starting with a bar also end with a bar, so the appended '0' is a
            // one-module gap before the next character; the closing '*' gets one as well.
            sb.append(widths(w.toString())).append('0');
        }
        return sb.toString();
    }

    /**
     * Five widths per digit, 1 for narrow and 3 for wide, indexed by the digit.
     */
    static final String[] I25 = {"11331", "31113", "13113", "33111", "11313", "31311", "13311",
            "11133", "31131", "13131"};

    static String interleaved25(String digits) {
        // Opens with four narrow elements. The digit count must be even, because each step reads a
        // pair and an odd count makes charAt(i + 1) throw.
        StringBuilder w = new StringBuilder("1111");
        for (int i = 0; i < digits.length(); i += 2) {
            // The first digit of a pair sets the widths of five bars and the second sets the five
            // spaces between them, interleaved bar, space, bar and so on.
            String bars = I25[digits.charAt(i) - '0'], spaces = I25[digits.charAt(i + 1) - '0'];
            for (int k = 0; k < 5; k++) w.append(bars.charAt(k)).append(spaces.charAt(k));
        }
        // Closes with a wide bar, a narrow space and a narrow bar, then expands every width to
        // modules, starting with a bar.
        return widths(w.append("311").toString());
    }

    /** Modules as dark bars across the middle of a light frame, quiet zones included. */
    static byte[] bars(String modules, int moduleWidth) {
        byte[] frame = blank();
        // Centres the symbol: 95 EAN-13 modules at width 3 span 285 pixels, so left = (640 - 285)
        // / 2 = 177, and the light margins act as quiet zones. The modules must fit within W, or
        // the writes leave the row.
        int left = (W - modules.length() * moduleWidth) / 2;
        // Only the middle half of the rows, 120 to 359 at H = 480, gets bars; the rows above and
        // below stay light.
        for (int y = H / 4; y < 3 * H / 4; y++)
            for (int i = 0; i < modules.length(); i++)
                if (modules.charAt(i) == '1')
                    for (int k = 0; k < moduleWidth; k++) frame[y * W + left + i * moduleWidth + k] = 30;
        return noisy(frame);
    }

    /** Sensor noise of up to 4 levels either way, as a camera frame has. */
    static byte[] noisy(byte[] frame) {
        // The fixed seed gives identical noise on every run, so each test sees the same frame each
        // time.
        java.util.Random random = new java.util.Random(7);
        // Light pixels (220, held as the signed byte -36) and dark ones (30) shift by at most 4
        // either way, so neither wraps around the byte range.
        for (int i = 0; i < frame.length; i++) frame[i] += random.nextInt(9) - 4;
        return frame;
    }

    static byte[] blank() {
        // One luma byte per pixel, all light before anything is drawn.
        byte[] frame = new byte[W * H];
        java.util.Arrays.fill(frame, (byte) 220);
        return frame;
    }

    /** A module grid (1 = dark) centred in a light frame. */
    static byte[] matrix(boolean[][] grid, int moduleSize) {
        byte[] frame = blank();
        // The grid is taken as square, grid.length on each side; each module becomes a moduleSize
        // square, centred as in bars.
        int size = grid.length, left = (W - size * moduleSize) / 2, top = (H - size * moduleSize) / 2;
        for (int y = 0; y < size * moduleSize; y++)
            for (int x = 0; x < size * moduleSize; x++)
                if (grid[y / moduleSize][x / moduleSize]) frame[(top + y) * W + left + x] = 30;
        return noisy(frame);
    }

    // ---- QR (ISO/IEC 18004), byte mode, versions 1 and 2, one block ----

    static int gfMul(int a, int b) {
        int r = 0;
        // Shift-and-add multiplication in GF(256): each set bit of b XORs the current a into r,
        // and a doubles each step, reduced by 0x11d when its top bit overflows. For a = 0x80 and b
        // = 2, the first bit is clear, a becomes 0x100 ^ 0x11d = 0x1d, and r = 0x1d.
        for (; b > 0; b >>= 1, a = (a & 0x80) != 0 ? ((a << 1) ^ 0x11d) : a << 1) if ((b & 1) != 0) r ^= a;
        return r;
    }

    /** Reed-Solomon remainder of data with the generator whose roots are alpha^0..alpha^(ec-1). */
    static int[] ecc(int[] data, int ec) {
        int[] gen = {1};
        // gen starts as the polynomial 1 and is multiplied by (x + root) once per EC codeword,
        // with root doubling from alpha^0. After ec steps it has ec + 1 coefficients, highest
        // power first, and gen[0] = 1.
        for (int i = 0, root = 1; i < ec; i++, root = gfMul(root, 2)) {
            int[] next = new int[gen.length + 1];
            for (int j = 0; j < gen.length; j++) {
                // next[j] takes gen[j]·x and next[j + 1] adds gen[j]·root; these are the two terms
                // of the product, since addition is XOR.
                next[j] ^= gen[j];
                next[j + 1] ^= gfMul(gen[j], root);
            }
            gen = next;
        }
        int[] rem = new int[ec];
        // Divides data·x^ec by gen as a shift register. Each codeword XORed with the register head
        // gives the factor, the register shifts left, and factor times gen's lower coefficients is
        // XORed in. The register left at the end is the EC block.
        for (int d : data) {
            int factor = d ^ rem[0];
            System.arraycopy(rem, 1, rem, 0, ec - 1);
            rem[ec - 1] = 0;
            for (int j = 0; j < ec; j++) rem[j] ^= gfMul(gen[j + 1], factor);
        }
        return rem;
    }

    /** Numeric or byte mode, level M, mask 2 (column % 3); version 1 holds 16 data codewords, version 2 holds 28. */
    static boolean[][] qr(String text, int version) {
        // Version v is 17 + 4v modules wide: 21 for version 1, 25 for version 2. The data and EC
        // counts are fixed per version, so bits past the data capacity are cut off below.
        int size = 17 + 4 * version, dataCount = version == 1 ? 16 : 28, ecCount = version == 1 ? 10 : 16;
        // All-digit text uses numeric mode and anything else byte mode, each with its own 4-bit
        // indicator.
        boolean numeric = text.matches("[0-9]+");
        StringBuilder bits = new StringBuilder(numeric ? "0001" : "0100");
        // The count field is 10 bits in numeric mode and 8 in byte mode.
        appendBits(bits, text.length(), numeric ? 10 : 8);
        // Byte mode writes only the low 8 bits of each char, so the text should use single-byte
        // characters.
        if (numeric)
            for (int i = 0; i < text.length(); i += 3) {
                String group = text.substring(i, Math.min(i + 3, text.length()));
                // Three digits take 10 bits, a trailing pair 7 bits and a single digit 4 bits:
                // "12345" gives 123 in 10 bits and 45 in 7.
                appendBits(bits, Integer.parseInt(group), group.length() * 3 + 1);
            }
        else
            for (char c : text.toCharArray()) appendBits(bits, c, 8);
        // Adds a 4-bit terminator, trims it to the capacity if it runs past, then pads with zero
        // bits to a byte boundary.
        bits.append("0000");
        bits.setLength(Math.min(bits.length(), dataCount * 8));
        while (bits.length() % 8 != 0) bits.append('0');
        int[] data = new int[dataCount];
        for (int i = 0; i < dataCount; i++)
            data[i] = i * 8 < bits.length() ? Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2) : (i - bits.length() / 8) % 2 == 0 ? 0xec : 0x11;
        StringBuilder stream = new StringBuilder();
        for (int d : data) appendBits(stream, d, 8);
        // The stream to place is the data codewords followed by their Reed-Solomon block, all in
        // one block.
        for (int e : ecc(data, ecCount)) appendBits(stream, e, 8);

        // function marks modules held by fixed patterns, and the data placement skips them.
        boolean[][] grid = new boolean[size][size], function = new boolean[size][size];
        // Finders at top-left, top-right and bottom-left, each with its separator; every corner is
        // given as (x, y).
        for (int[] corner : new int[][]{{0, 0}, {size - 7, 0}, {0, size - 7}})
            for (int y = -1; y <= 7; y++)
                for (int x = -1; x <= 7; x++) {
                    int gx = corner[0] + x, gy = corner[1] + y;
                    // Separator cells that fall outside the symbol are skipped.
                    if (gx < 0 || gy < 0 || gx >= size || gy >= size) continue;
                    function[gy][gx] = true;
                    // ring is the Chebyshev distance from the finder centre (3, 3): rings 0, 1 and
                    // 3 are dark, ring 2 is the inner light ring, and ring 4 is the light
                    // separator.
                    int ring = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                    grid[gy][gx] = ring != 2 && ring != 4;
                }
        for (int i = 0; i < size; i++) {
            // Row 6 and column 6 are dark on even indices and marked as function modules along
            // their whole length. The OR keeps finder modules already drawn where the lines cross
            // them.
            function[6][i] = function[i][6] = true;
            grid[6][i] |= i % 2 == 0;
            grid[i][6] |= i % 2 == 0;
        }
        // Version 2 adds one pattern centred at (18, 18): a dark centre and outer ring, with a
        // light ring at distance 1.
        if (version == 2)
            for (int y = 16; y <= 20; y++)
                for (int x = 16; x <= 20; x++) {
                    function[y][x] = true;
                    grid[y][x] = Math.max(Math.abs(x - 18), Math.abs(y - 18)) != 1;
                }
        // Takes the fifteen format bits from entry 2 of FormatInfoDecoder's table; the mask
        // applied to data below is column % 3.
        int format = new FormatInfoDecoder().formatInfoTable[2];
        for (int i = 0; i < 15; i++) {
            boolean bit = (format >> (14 - i) & 1) == 1;
            // Points are (x, y), and bit i, most significant first, is written twice. Copy a runs
            // along row 8, steps round the timing cross through (7, 8), (8, 8) and (8, 7), then
            // goes up column 8 from row 5 to row 0. Copy b runs up column 8 from the bottom for i
            // < 7, then along row 8 from column size - 8; for size 21, i = 7 lands at (13, 8).
            int[] a = i < 6 ? new int[]{i, 8} : i == 6 ? new int[]{7, 8} : i == 7 ? new int[]{8, 8} : i == 8 ? new int[]{8, 7} : new int[]{8, 14 - i};
            int[] b = i < 7 ? new int[]{8, size - 1 - i} : new int[]{size - 15 + i, 8};
            for (int[] p : new int[][]{a, b}) {
                grid[p[1]][p[0]] = bit;
                function[p[1]][p[0]] = true;
            }
        }
        // A single dark module at row size - 8, column 8, also kept out of the data placement.
        grid[size - 8][8] = function[size - 8][8] = true;
        int pos = 0;
        boolean upward = true;
        // Data fills two-column strips from the right edge, alternating up and down. A strip that
        // would start on timing column 6 starts at 5 instead, so size 21 gives strips 20/19 down
        // to 8/7, then 5/4, 3/2 and 1/0.
        for (int right = size - 1; right > 0; right -= 2, upward = !upward) {
            if (right == 6) right--;
            for (int step = 0; step < size; step++)
                for (int col = 0; col < 2; col++) {
                    int x = right - col, y = upward ? size - 1 - step : step;
                    if (function[y][x]) continue;
                    // Modules left over after the stream ends take 0 before masking.
                    boolean bit = pos < stream.length() && stream.charAt(pos++) == '1';
                    // Mask 2 inverts data modules in columns divisible by 3; function modules were
                    // skipped above, so they stay unmasked.
                    grid[y][x] = bit ^ (x % 3 == 0);
                }
        }
        return grid;
    }

    static void appendBits(StringBuilder sb, int value, int count) {
        // Writes the low count bits of value, most significant first: appendBits(sb, 5, 4) writes
        // 0101.
        for (int i = count - 1; i >= 0; i--) sb.append((value >> i & 1) == 1 ? '1' : '0');
    }

    /** Collects the first non-empty result that the analyzer reports. */
    static class Results implements ResultCallback {
        /**
         * The polling loop in scan reads text while the analyzer reports, so both fields are
         * volatile.
         */
        volatile String text;
        volatile int type = -1;

        public void postInvalidate() {
        }

        public void onResult(String s, int numChecks, float width, boolean matches) {
            // Keeps only the first non-null result and ignores later ones; type holds the
            // numChecks argument.
            if (s != null && text == null) {
                type = numChecks;
                text = s;
            }
        }
    }

    static BarcodeAnalyzer analyzer(Results results) {
        BarcodeAnalyzer analyzer = prepare(new BarcodeAnalyzer());
        analyzer.setResultListener(results);
        return analyzer;
    }

    /** The camera's settings for a frame: CameraPreviewController.startCamera and its image listener. */
    static BarcodeAnalyzer prepare(BarcodeAnalyzer analyzer) {
        analyzer.configure(35, W, H, 0);
        // Matches the frames built here, which have W bytes per row and no padding.
        analyzer.rowStride = W;
        return analyzer;
    }

    /** Hands the frame to the analyzer as processFrame does, until done or the timeout. */
    static void feed(BarcodeAnalyzer analyzer, BooleanSupplier done, byte[] frame, long millis) throws InterruptedException {
        // A fresh locator for each call; its found flags, phases and steps pass straight into
        // submitAnalyzeFrame.
        BarcodeLocator locator = new BarcodeLocator();
        locator.stride = W;
        long end = System.currentTimeMillis() + millis;
        // Offers the same frame on every pass. done is checked before each pass, so a result ends
        // the loop within about one 5 ms pause.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (locator.locate(frame, false))
                analyzer.submitAnalyzeFrame(frame, locator.foundBySecondary, locator.columnPhase, locator.rowPhase,
                        locator.columnStep, locator.rowStep, 0f, locator.highContrast);
            // The pause gives the analyzer time between submissions and keeps the loop from
            // spinning.
            Thread.sleep(5);
        }
    }

    static Results scan(byte[] frame, boolean qr, int disabledId) throws InterruptedException {
        Results results = new Results();
        BarcodeAnalyzer analyzer = analyzer(results);
        analyzer.setQrEnabled(qr);
        // A negative disabledId leaves every format as configured.
        if (disabledId >= 0) analyzer.setFormatEnabled(false, disabledId);
        try {
            // A run with a disabled format waits 1.5 s instead of 5 s, so a check that should find
            // nothing ends sooner.
            feed(analyzer, () -> results.text != null, frame, disabledId >= 0 ? 1500 : 5000);
        } finally {
            // Stops the threads even when feed is interrupted.
            analyzer.stopThreads();
        }
        return results;
    }
}
