/*
 * Turns a square grid of sampled modules into text. decode checks the size and gets the version
 * from it, readFormat gets the level and mask through formatInfo, and functionModules marks every
 * module that carries no data. readCodewords then unmasks and packs the other modules,
 * correctBlocks splits the codewords into blocks and corrects them, and parseSegments turns the
 * data codewords into a string. Any failure leaves text null and makes decode return false,
 * including an exception thrown anywhere in that chain.
 */
package com.belsarix.barcodescansdk;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the module grid that QrFinder samples (row-major, one byte per module, 1 = dark, top-left
 * finder at (0,0)) into text, following ISO/IEC 18004: format information, function modules,
 * codewords in zig-zag order, de-interleaving, Reed-Solomon correction and the data segments.
 */
class MatrixDecoder {

    /**
     * Result of the last decode call: cleared at the start of each call, set only on success and
     * cleared again on any failure.
     */
    protected String text = null;

    /**
     * Error-correction codewords per block and number of blocks, for versions 1 to 40, each row in
     * the order L, M, Q, H. Blocks with one more data codeword follow the shorter ones.
     */
    private static final int[][] EC_BLOCKS = {
            {7, 1, 10, 1, 13, 1, 17, 1}, {10, 1, 16, 1, 22, 1, 28, 1}, {15, 1, 26, 1, 18, 2, 22, 2},
            {20, 1, 18, 2, 26, 2, 16, 4}, {26, 1, 24, 2, 18, 4, 22, 4}, {18, 2, 16, 4, 24, 4, 28, 4},
            {20, 2, 18, 4, 18, 6, 26, 5}, {24, 2, 22, 4, 22, 6, 26, 6}, {30, 2, 22, 5, 20, 8, 24, 8},
            {18, 4, 26, 5, 24, 8, 28, 8}, {20, 4, 30, 5, 28, 8, 24, 11}, {24, 4, 22, 8, 26, 10, 28, 11},
            {26, 4, 22, 9, 24, 12, 22, 16}, {30, 4, 24, 9, 20, 16, 24, 16}, {22, 6, 24, 10, 30, 12, 24, 18},
            {24, 6, 28, 10, 24, 17, 30, 16}, {28, 6, 28, 11, 28, 16, 28, 19}, {30, 6, 26, 13, 28, 18, 28, 21},
            {28, 7, 26, 14, 26, 21, 26, 25}, {28, 8, 26, 16, 30, 20, 28, 25}, {28, 8, 26, 17, 28, 23, 30, 25},
            {28, 9, 28, 17, 30, 23, 24, 34}, {30, 9, 28, 18, 30, 25, 30, 30}, {30, 10, 28, 20, 30, 27, 30, 32},
            {26, 12, 28, 21, 30, 29, 30, 35}, {28, 12, 28, 23, 28, 34, 30, 37}, {30, 12, 28, 25, 30, 34, 30, 40},
            {30, 13, 28, 26, 30, 35, 30, 42}, {30, 14, 28, 28, 30, 38, 30, 45}, {30, 15, 28, 29, 30, 40, 30, 48},
            {30, 16, 28, 31, 30, 43, 30, 51}, {30, 17, 28, 33, 30, 45, 30, 54}, {30, 18, 28, 35, 30, 48, 30, 57},
            {30, 19, 28, 37, 30, 51, 30, 60}, {30, 19, 28, 38, 30, 53, 30, 63}, {30, 20, 28, 40, 30, 56, 30, 66},
            {30, 21, 28, 43, 30, 59, 30, 70}, {30, 22, 28, 45, 30, 62, 30, 74}, {30, 24, 28, 47, 30, 65, 30, 77},
            {30, 25, 28, 49, 30, 68, 30, 81}
    };

    /** Row of EC_BLOCKS for FormatInfoDecoder's raw indicator 0=M 1=L 2=H 3=Q. */
    private static final int[] LEVEL_COLUMN = {1, 0, 3, 2};

    /**
     * A character's index is its alphanumeric value, and two characters pack as first*45+second;
     * for example "AC" is 10*45+12 = 462.
     */
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /**
     * These helpers are kept on the instance and reused by every decode call; parseSegments resets
     * the bit reader before each parse.
     */
    private final FormatInfoDecoder formatInfo = new FormatInfoDecoder();
    private final ReedSolomonDecoder reedSolomon = new ReedSolomonDecoder();
    private final BitStreamReader bits = new BitStreamReader();
    /**
     * decode indexes this array with formatInfo.maskPattern, so the order of the eight entries
     * follows the mask numbers 0 to 7.
     */
    private final MaskPattern[] masks = {new CheckerMaskPattern(), new RowParityMask(), new ColumnModThreeMask(),
            new DiagonalModThreeMask(), new BlockMask(), new ProductModMask(), new ProductBlockMask(), new MixedMask()};

    protected MatrixDecoder() {
    }

    protected boolean decode(byte[] grid, int width, int height) {
        text = null;
        try {
            // Version N has a side of 17+4N, so only sides 21, 25, 29 and so on pass; the grid may
            // be longer than width*height but never shorter.
            if (width != height || width < 21 || (width - 17) % 4 != 0 || grid.length < width * height)
                return false;
            // Width 25 gives version 2, for example; a side above 177 gives a version above 40,
            // which has no EC_BLOCKS row.
            int version = (width - 17) / 4;
            if (version > 40 || !readFormat(grid, width))
                return false;
            boolean[] function = functionModules(version, width);
            int[] codewords = readCodewords(grid, width, function, masks[formatInfo.maskPattern]);
            // LEVEL_COLUMN turns the raw level indicator into the column of the version's table
            // row.
            int[] data = correctBlocks(codewords, EC_BLOCKS[version - 1], LEVEL_COLUMN[formatInfo.errorCorrection]);
            if (data == null)
                return false;
            String decoded = parseSegments(data, version);
            // A parse that yields no characters counts as a failed decode.
            if (decoded == null || decoded.length() == 0)
                return false;
            text = decoded;
            return true;
        } catch (Throwable t) {
            text = null;
            return false;
        }
    }

    private static int module(byte[] grid, int size, int x, int y) {
        // Any nonzero byte counts as a dark module.
        return grid[y * size + x] != 0 ? 1 : 0;
    }

    /** Reads the 15 format bits beside the top-left finder, else the copy beside the other two. */
    private boolean readFormat(byte[] grid, int size) {
        // Bits are shifted in most significant first: along row 8 skipping x = 6, then up column 8
        // skipping y = 6, because the timing lines sit there.
        int first = 0;
        for (int x = 0; x <= 5; x++) first = (first << 1) | module(grid, size, x, 8);
        first = (first << 1) | module(grid, size, 7, 8);
        first = (first << 1) | module(grid, size, 8, 8);
        first = (first << 1) | module(grid, size, 8, 7);
        for (int y = 5; y >= 0; y--) first = (first << 1) | module(grid, size, 8, y);
        if (formatInfo.decodeFormatInfo(first))
            return true;
        int second = 0;
        // The second copy is 7 bits up column 8 from the bottom edge, then 8 bits along row 8 to
        // the right edge, giving 15 bits in all.
        for (int y = size - 1; y >= size - 7; y--) second = (second << 1) | module(grid, size, 8, y);
        for (int x = size - 8; x < size; x++) second = (second << 1) | module(grid, size, x, 8);
        return formatInfo.decodeFormatInfo(second);
    }

    /**
     * Nothing is clipped, so callers must keep each rectangle inside the size-by-size area.
     */
    private static void mark(boolean[] function, int size, int left, int top, int w, int h) {
        for (int y = top; y < top + h; y++)
            for (int x = left; x < left + w; x++)
                function[y * size + x] = true;
    }

    /** Finders with separators and format areas, timing, alignment, dark module and version areas. */
    private static boolean[] functionModules(int version, int size) {
        boolean[] function = new boolean[size * size];
        // The 9x9, 8x9 and 9x8 rectangles cover each finder with its separator and format modules;
        // the bottom-left one also takes the dark module at (8, size-8).
        mark(function, size, 0, 0, 9, 9);
        mark(function, size, size - 8, 0, 8, 9);
        mark(function, size, 0, size - 8, 9, 8);
        mark(function, size, 6, 0, 1, size);
        mark(function, size, 0, 6, size, 1);
        int[] centres = AlignmentPatternTable.getAlignmentPositions(version);
        // A null table means the version has no alignment patterns.
        if (centres != null) {
            int last = centres.length - 1;
            for (int i = 0; i <= last; i++)
                for (int j = 0; j <= last; j++) {
                    // These three centre pairs fall on the finders, which are already marked.
                    if ((i == 0 && j == 0) || (i == 0 && j == last) || (i == last && j == 0))
                        continue;
                    // A centre c covers c-2 to c+2 on both axes.
                    mark(function, size, centres[i] - 2, centres[j] - 2, 5, 5);
                }
        }
        if (version >= 7) {
            // From version 7 on, two 3x6 and 6x3 areas hold the version information.
            mark(function, size, size - 11, 0, 3, 6);
            mark(function, size, 0, size - 11, 6, 3);
        }
        return function;
    }

    /** Reads the codewords in zig-zag order from the bottom-right corner, unmasking each bit. */
    private static int[] readCodewords(byte[] grid, int size, boolean[] function, MaskPattern mask) {
        int modules = 0;
        for (boolean f : function) if (!f) modules++;
        // The count rounds down, so leftover remainder modules are read but never stored.
        int[] codewords = new int[modules / 8];
        int count = 0, current = 0, bitCount = 0;
        boolean upward = true;
        // Column pairs are walked from right to left, and the vertical direction flips after each
        // pair.
        for (int right = size - 1; right > 0; right -= 2) {
            // Column 6 holds the vertical timing line, so the pairs after it shift one column
            // left: (5,4), (3,2), (1,0).
            if (right == 6) right--;
            for (int step = 0; step < size; step++) {
                int y = upward ? size - 1 - step : step;
                for (int col = 0; col < 2; col++) {
                    int x = right - col;
                    if (function[y * size + x])
                        continue;
                    current = (current << 1) | mask.applyMask(x, y, module(grid, size, x, y));
                    if (++bitCount == 8) {
                        // The guard drops the remainder bits that form no full codeword.
                        if (count < codewords.length) codewords[count++] = current;
                        current = 0;
                        bitCount = 0;
                    }
                }
            }
            upward = !upward;
        }
        return codewords;
    }

    /** De-interleaves the blocks, corrects each one and returns the data codewords in order. */
    private int[] correctBlocks(int[] codewords, int[] table, int column) {
        // Each table row holds pairs of EC-codewords-per-block and block count, one pair per level
        // column.
        int ecPerBlock = table[column * 2];
        int blocks = table[column * 2 + 1];
        int dataTotal = codewords.length - ecPerBlock * blocks;
        // Fewer data codewords than blocks can only come from a bad size or table, so the symbol
        // is rejected.
        if (dataTotal < blocks)
            return null;
        // For version 5-Q the row gives 18 EC codewords and 4 blocks; 134 codewords minus 72
        // leaves 62, so shortData is 15 and longBlocks is 2, which gives blocks of 15, 15, 16 and
        // 16 data codewords.
        int shortData = dataTotal / blocks;
        int longBlocks = dataTotal % blocks;
        int[][] block = new int[blocks][];
        int[] dataLength = new int[blocks];
        for (int b = 0; b < blocks; b++) {
            dataLength[b] = shortData + (b >= blocks - longBlocks ? 1 : 0);
            block[b] = new int[dataLength[b] + ecPerBlock];
        }
        int pos = 0;
        // Running i up to shortData takes the one extra codeword that only the long blocks have.
        for (int i = 0; i <= shortData; i++)
            for (int b = 0; b < blocks; b++)
                if (i < dataLength[b]) block[b][i] = codewords[pos++];
        // All EC codewords follow all the data codewords, interleaved in the same block order.
        for (int i = 0; i < ecPerBlock; i++)
            for (int b = 0; b < blocks; b++)
                block[b][dataLength[b] + i] = codewords[pos++];
        int[] data = new int[dataTotal];
        int out = 0;
        for (int b = 0; b < blocks; b++) {
            // Each block is passed whole, with half its EC codeword count; one block that can't be
            // corrected rejects the whole symbol.
            if (!reedSolomon.decode(block[b], 0, block[b].length, ecPerBlock / 2))
                return null;
            System.arraycopy(block[b], 0, data, out, dataLength[b]);
            out += dataLength[b];
        }
        return data;
    }

    private int read(int[] data, int count) {
        // A zero-width field returns 0 without touching the bit reader.
        if (count == 0)
            return 0;
        if (!bits.readBits(data, data.length, count))
            throw new IllegalStateException("data ends inside a segment");
        return bits.m_value;
    }

    /** Parses numeric, alphanumeric, byte, kanji and ECI segments up to the terminator. */
    private String parseSegments(int[] data, int version) throws Exception {
        bits.reset();
        // The width of the character count depends on the version class: 1 to 9, 10 to 26 and 27
        // to 40.
        int sizeClass = version <= 9 ? 0 : (version <= 26 ? 1 : 2);
        StringBuilder sb = new StringBuilder();
        String charset = null;
        while (true) {
            // The parse ends when readBits can't deliver a 4-bit mode or when the terminator mode
            // 0 appears.
            if (!bits.readBits(data, data.length, 4))
                break;
            int mode = bits.m_value;
            if (mode == 0)
                break;
            if (mode == 7) {
                int eci = read(data, 8);
                // The ECI designator is one, two or three bytes, chosen by its leading bits; for
                // example 0x81 followed by 0x05 gives (1 << 8) | 5 = 261.
                if ((eci & 0x80) == 0x80) eci = (eci & 0xc0) == 0x80
                        ? ((eci & 0x3f) << 8) | read(data, 8) : ((eci & 0x1f) << 16) | read(data, 16);
                // The charset stays in force for all later byte segments until another ECI
                // replaces it.
                charset = eciCharset(eci);
                continue;
            }
            if (mode == 1) {
                int count = read(data, new int[]{10, 12, 14}[sizeClass]);
                // Three digits take 10 bits, and %03d keeps leading zeros, so 7 becomes "007"; a
                // trailing pair takes 7 bits and a single digit 4 bits.
                for (; count >= 3; count -= 3) sb.append(String.format("%03d", read(data, 10)));
                if (count == 2) sb.append(String.format("%02d", read(data, 7)));
                else if (count == 1) sb.append(read(data, 4));
            } else if (mode == 2) {
                int count = read(data, new int[]{9, 11, 13}[sizeClass]);
                for (; count >= 2; count -= 2) {
                    int pair = read(data, 11);
                    sb.append(ALPHANUMERIC.charAt(pair / 45)).append(ALPHANUMERIC.charAt(pair % 45));
                }
                if (count == 1) sb.append(ALPHANUMERIC.charAt(read(data, 6)));
            } else if (mode == 4) {
                byte[] bytes = new byte[read(data, new int[]{8, 16, 16}[sizeClass])];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) read(data, 8);
                sb.append(decodeBytes(bytes, charset));
            } else if (mode == 8) {
                // Each kanji character becomes two Shift_JIS bytes.
                byte[] bytes = new byte[2 * read(data, new int[]{8, 10, 12}[sizeClass])];
                for (int i = 0; i < bytes.length; i += 2) {
                    int v = read(data, 13);
                    // The 13-bit value splits into a high part v/0xc0 and a low part v%0xc0 before
                    // the offset is added; v = 0 gives 0x8140.
                    int sjis = ((v / 0xc0) << 8) | (v % 0xc0);
                    sjis += sjis < 0x1f00 ? 0x8140 : 0xc140;
                    bytes[i] = (byte) (sjis >> 8);
                    bytes[i + 1] = (byte) sjis;
                }
                sb.append(new String(bytes, "Shift_JIS"));
            } else {
                // Any other mode value ends the parse with null, which makes decode fail.
                return null;
            }
        }
        return sb.toString();
    }

    private static String eciCharset(int eci) {
        if (eci <= 3) return "ISO-8859-1";
        // For example, ECI 4 gives "ISO-8859-2".
        if (eci <= 18) return "ISO-8859-" + (eci - 2);
        switch (eci) {
            case 20: return "Shift_JIS";
            case 21: return "windows-1250";
            case 22: return "windows-1251";
            case 23: return "windows-1252";
            case 24: return "windows-1256";
            case 25: return "UTF-16BE";
            case 26: return "UTF-8";
            case 27: return "US-ASCII";
            case 29: return "GB18030";
            case 30: return "EUC-KR";
            // Unknown ECI values return null, which makes decodeBytes use its fallback.
            default: return null;
        }
    }

    /** Bytes in the ECI's charset; without one, UTF-8 where the bytes are valid UTF-8, else ISO-8859-1. */
    private static String decodeBytes(byte[] bytes, String charset) throws Exception {
        // A name this runtime doesn't support falls through to the fallback, just as a null does.
        if (charset != null && Charset.isSupported(charset))
            return new String(bytes, charset);
        try {
            // REPORT makes invalid UTF-8 throw instead of being replaced, which is what sends the
            // bytes to the Latin-1 fallback.
            return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception e) {
            // ISO-8859-1 maps every byte to a character, so this last step cannot reject input.
            return new String(bytes, "ISO-8859-1");
        }
    }
}
