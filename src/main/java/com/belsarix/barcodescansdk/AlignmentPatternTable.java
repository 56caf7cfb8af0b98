/*
 * Maps a symbol version from 1 to 40 to a fixed ascending list of alignment coordinates, with one
 * static array per version chosen by the switch in getAlignmentPositions. The lists follow two
 * regular rules that any edited entry should keep. The array length is version / 7 + 2 in integer
 * division, so version 13 gives 3 values and version 14 gives 4. The last value is 4 * version +
 * 10, so version 2 ends at 18 and version 40 at 170. Every list starts at 6. Version 1 and any
 * number outside 1 to 40 give null rather than an array.
 */
package com.belsarix.barcodescansdk;

class AlignmentPatternTable {
    /**
     * Version 1 has no list, and its null is returned as is, so callers must treat null as "no
     * alignment positions" rather than index into it.
     */
    private static final int[] ALIGN_PATTERNS_V1 = null;
    /**
     * Versions 2 to 6 hold two values: the fixed 6 and a last value that grows by 4 per version.
     */
    private static final int[] ALIGN_PATTERNS_V2 = {6, 18};
    private static final int[] ALIGN_PATTERNS_V3 = {6, 22};
    private static final int[] ALIGN_PATTERNS_V4 = {6, 26};
    private static final int[] ALIGN_PATTERNS_V5 = {6, 30};
    private static final int[] ALIGN_PATTERNS_V6 = {6, 34};
    /**
     * Version 7 is the first with three values, since 7 / 7 + 2 = 3. Each middle value is stored
     * as listed rather than computed.
     */
    private static final int[] ALIGN_PATTERNS_V7 = {6, 22, 38};
    private static final int[] ALIGN_PATTERNS_V8 = {6, 24, 42};
    private static final int[] ALIGN_PATTERNS_V9 = {6, 26, 46};
    private static final int[] ALIGN_PATTERNS_V10 = {6, 28, 50};
    private static final int[] ALIGN_PATTERNS_V11 = {6, 30, 54};
    private static final int[] ALIGN_PATTERNS_V12 = {6, 32, 58};
    private static final int[] ALIGN_PATTERNS_V13 = {6, 34, 62};
    /**
     * Four values start at version 14, five at 21, six at 28 and seven at 35, so each step falls
     * on a multiple of 7.
     */
    private static final int[] ALIGN_PATTERNS_V14 = {6, 26, 46, 66};
    private static final int[] ALIGN_PATTERNS_V15 = {6, 26, 48, 70};
    private static final int[] ALIGN_PATTERNS_V16 = {6, 26, 50, 74};
    private static final int[] ALIGN_PATTERNS_V17 = {6, 30, 54, 78};
    private static final int[] ALIGN_PATTERNS_V18 = {6, 30, 56, 82};
    private static final int[] ALIGN_PATTERNS_V19 = {6, 30, 58, 86};
    private static final int[] ALIGN_PATTERNS_V20 = {6, 34, 62, 90};
    private static final int[] ALIGN_PATTERNS_V21 = {6, 28, 50, 72, 94};
    private static final int[] ALIGN_PATTERNS_V22 = {6, 26, 50, 74, 98};
    private static final int[] ALIGN_PATTERNS_V23 = {6, 30, 54, 78, 102};
    private static final int[] ALIGN_PATTERNS_V24 = {6, 28, 54, 80, 106};
    private static final int[] ALIGN_PATTERNS_V25 = {6, 32, 58, 84, 110};
    private static final int[] ALIGN_PATTERNS_V26 = {6, 30, 58, 86, 114};
    private static final int[] ALIGN_PATTERNS_V27 = {6, 34, 62, 90, 118};
    private static final int[] ALIGN_PATTERNS_V28 = {6, 26, 50, 74, 98, 122};
    private static final int[] ALIGN_PATTERNS_V29 = {6, 30, 54, 78, 102, 126};
    private static final int[] ALIGN_PATTERNS_V30 = {6, 26, 52, 78, 104, 130};
    private static final int[] ALIGN_PATTERNS_V31 = {6, 30, 56, 82, 108, 134};
    private static final int[] ALIGN_PATTERNS_V32 = {6, 34, 60, 86, 112, 138};
    private static final int[] ALIGN_PATTERNS_V33 = {6, 30, 58, 86, 114, 142};
    private static final int[] ALIGN_PATTERNS_V34 = {6, 34, 62, 90, 118, 146};
    private static final int[] ALIGN_PATTERNS_V35 = {6, 30, 54, 78, 102, 126, 150};
    private static final int[] ALIGN_PATTERNS_V36 = {6, 24, 50, 76, 102, 128, 154};
    private static final int[] ALIGN_PATTERNS_V37 = {6, 28, 54, 80, 106, 132, 158};
    private static final int[] ALIGN_PATTERNS_V38 = {6, 32, 58, 84, 110, 136, 162};
    private static final int[] ALIGN_PATTERNS_V39 = {6, 26, 54, 82, 110, 138, 166};
    private static final int[] ALIGN_PATTERNS_V40 = {6, 30, 58, 86, 114, 142, 170};

    /**
     * Returns the shared static array itself, not a copy, so writing into the result changes what
     * later calls for that version return. The switch is a plain lookup with no arithmetic, and a
     * version of 0, a negative number or 41 falls to default.
     */
    protected static int[] getAlignmentPositions(int version) {
        int[] pattern;
        switch (version) {
            case 1:
                pattern = ALIGN_PATTERNS_V1;
                break;
            case 2:
                pattern = ALIGN_PATTERNS_V2;
                break;
            case 3:
                pattern = ALIGN_PATTERNS_V3;
                break;
            case 4:
                pattern = ALIGN_PATTERNS_V4;
                break;
            case 5:
                pattern = ALIGN_PATTERNS_V5;
                break;
            case 6:
                pattern = ALIGN_PATTERNS_V6;
                break;
            case 7:
                pattern = ALIGN_PATTERNS_V7;
                break;
            case 8:
                pattern = ALIGN_PATTERNS_V8;
                break;
            case 9:
                pattern = ALIGN_PATTERNS_V9;
                break;
            case 10:
                pattern = ALIGN_PATTERNS_V10;
                break;
            case 11:
                pattern = ALIGN_PATTERNS_V11;
                break;
            case 12:
                pattern = ALIGN_PATTERNS_V12;
                break;
            case 13:
                pattern = ALIGN_PATTERNS_V13;
                break;
            case 14:
                pattern = ALIGN_PATTERNS_V14;
                break;
            case 15:
                pattern = ALIGN_PATTERNS_V15;
                break;
            case 16:
                pattern = ALIGN_PATTERNS_V16;
                break;
            case 17:
                pattern = ALIGN_PATTERNS_V17;
                break;
            case 18:
                pattern = ALIGN_PATTERNS_V18;
                break;
            case 19:
                pattern = ALIGN_PATTERNS_V19;
                break;
            case 20:
                pattern = ALIGN_PATTERNS_V20;
                break;
            case 21:
                pattern = ALIGN_PATTERNS_V21;
                break;
            case 22:
                pattern = ALIGN_PATTERNS_V22;
                break;
            case 23:
                pattern = ALIGN_PATTERNS_V23;
                break;
            case 24:
                pattern = ALIGN_PATTERNS_V24;
                break;
            case 25:
                pattern = ALIGN_PATTERNS_V25;
                break;
            case 26:
                pattern = ALIGN_PATTERNS_V26;
                break;
            case 27:
                pattern = ALIGN_PATTERNS_V27;
                break;
            case 28:
                pattern = ALIGN_PATTERNS_V28;
                break;
            case 29:
                pattern = ALIGN_PATTERNS_V29;
                break;
            case 30:
                pattern = ALIGN_PATTERNS_V30;
                break;
            case 31:
                pattern = ALIGN_PATTERNS_V31;
                break;
            case 32:
                pattern = ALIGN_PATTERNS_V32;
                break;
            case 33:
                pattern = ALIGN_PATTERNS_V33;
                break;
            case 34:
                pattern = ALIGN_PATTERNS_V34;
                break;
            case 35:
                pattern = ALIGN_PATTERNS_V35;
                break;
            case 36:
                pattern = ALIGN_PATTERNS_V36;
                break;
            case 37:
                pattern = ALIGN_PATTERNS_V37;
                break;
            case 38:
                pattern = ALIGN_PATTERNS_V38;
                break;
            case 39:
                pattern = ALIGN_PATTERNS_V39;
                break;
            case 40:
                pattern = ALIGN_PATTERNS_V40;
                break;
            // Out-of-range versions are not an error here; they give the same null as version 1.
            default:
                pattern = null;
                break;
        }
        return pattern;
    }
}
