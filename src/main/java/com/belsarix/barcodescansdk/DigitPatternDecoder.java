/*
 * Decodes one scan line of runs into a string of decimal digits; each run is an IntPoint whose x
 * gives its kind (1 or 2) and whose y gives its width. toText first reads from the first run
 * toward the last, then, if that finds nothing, from the last run toward the first. It looks for a
 * four-run start guard after a wide kind-1 run and takes the mean widths of the guard's kind-2 and
 * kind-1 runs as reference sizes. It then reads ten alternating runs at a time as two digits, one
 * from the kind-2 runs and one from the kind-1 runs, each run flagged narrow or wide and looked up
 * in a five-flag table. A closing guard after at least one pair ends the read with the gathered
 * digits as the result. The reference sizes, the scratch candidates and the decoded digits are
 * instance state that every call to toText overwrites.
 */
package com.belsarix.barcodescansdk;

class DigitPatternDecoder extends ScannerBase
{
    /**
     * Holds a digit value and its five narrow (0) or wide (1) flags; it serves both as a table
     * entry and as a scratch candidate filled from measured widths.
     */
    static class DigitPattern
    {
        protected int digit = 0;
        /**
         * Sized from the outer static bitCount, while the constructors below write exactly indices
         * 0 to 4.
         */
        protected int[] bits = new int[bitCount];

        protected DigitPattern()
        {
            digit = 0;
            bits[0] = 0;
            bits[1] = 0;
            bits[2] = 0;
            bits[3] = 0;
            bits[4] = 0;
        }

        protected DigitPattern(int iv, int v1, int v2, int v3, int v4, int v5)
        {
            digit = iv;
            bits[0] = v1;
            bits[1] = v2;
            bits[2] = v3;
            bits[3] = v4;
            bits[4] = v5;
        }

        /**
         * Compares only the flag arrays and ignores digit, so a candidate holding a stale digit
         * still matches its table entry.
         */
        protected boolean matches(DigitPattern maskTo)
        {
            for (int i = 0; i < bitCount; i++)
            {
                if (bits[i] != maskTo.bits[i]) return false;
            }
            return true;
        }

        /**
         * A null source leaves this entry untouched. Flags are copied element by element, so slots
         * in decodedDigits keep their own arrays and reusing the scratch candidates does not alter
         * stored digits.
         */
        protected void copyFrom(DigitPattern src)
        {
            if (src == null) return;
            for (int i = 0; i < bitCount; i++)
            {
                bits[i] = src.bits[i];
            }
            digit = src.digit;
        }
    }

    /**
     * Every table entry below has exactly two wide flags among these five, and no two entries
     * share a pattern.
     */
    static protected int bitCount = 5;
    /**
     * Searched in order by matchDigit; for example flags 1,0,0,0,1 (first and last wide) map to 1,
     * and 0,0,1,1,0 map to 0.
     */
    protected DigitPattern[] patterns =
    {
        new DigitPattern(0, 0, 0, 1, 1, 0),
        new DigitPattern(1, 1, 0, 0, 0, 1),
        new DigitPattern(2, 0, 1, 0, 0, 1),
        new DigitPattern(3, 1, 1, 0, 0, 0),
        new DigitPattern(4, 0, 0, 1, 0, 1),
        new DigitPattern(5, 1, 0, 1, 0, 0),
        new DigitPattern(6, 0, 1, 1, 0, 0),
        new DigitPattern(7, 0, 0, 0, 1, 1),
        new DigitPattern(8, 1, 0, 0, 1, 0),
        new DigitPattern(9, 0, 1, 0, 1, 0)
    };
    /**
     * Reused for every pair: leftCandidate is filled from the kind-2 runs and rightCandidate from
     * the kind-1 runs of the same ten-run group.
     */
    protected DigitPattern leftCandidate = new DigitPattern();
    protected DigitPattern rightCandidate = new DigitPattern();

    /**
     * Fixed capacity of 40 digits; initEntries creates the slots once and copyFrom overwrites them
     * in place.
     */
    protected DigitPattern[] decodedDigits = new DigitPattern[40];
    protected int decodedCount = 0;

    /**
     * Set when a start guard is found: centerX and centerY are the mean widths of the guard's
     * kind-2 and kind-1 runs, and extentX and extentY are twice those. A width w counts as wide
     * when (w - centerX) > (extentX - w), that is w > 1.5 * centerX; with centerX 4 a run of 5 is
     * narrow and a run of 7 is wide.
     */
    float centerX = 0, centerY = 0, extentX = 0, extentY = 0;

    private String result = null;
    private boolean startFound = false;
    private boolean partialMatch = false;
    private boolean complete = false;
    /**
     * Run positions of the last start guard and of the closing guard; after a backward read
     * lastIndex is below firstIndex, which the offset getters account for.
     */
    public int firstIndex = -1, lastIndex = -1;

    /**
     * Tests whether runs runIndex to runIndex + 3, of kinds 2,1,2,1, close a forward read: the
     * first kind-2 run is wide, the next kind-1 and kind-2 runs are narrow, and each lies in its
     * tolerance band. Needs runIndex + 3 < src.runIndex so that all four runs exist.
     */
    private boolean isStartGuard(int runIndex, ScanLine src )
    {
        int maxRun = src.runIndex;
        int count = 1 + runIndex + 1 + 1;
        if (count >= maxRun) return false;
        IntPoint[] entries = src.runs;
        IntPoint i0 = entries[runIndex];
        if (i0.x != 2) return false;
        IntPoint i1 = entries[runIndex + 1];
        if (i1.x != 1) return false;
        IntPoint i2 = entries[runIndex + 2];
        if (i2.x != 2) return false;
        IntPoint i3 = entries[runIndex + 3];
        if (i3.x != 1) return false;

        float v0 = i0.y;
        float v2 = i2.y;
        float v1 = i1.y;
        float v3 = i3.y;

        // With centerX of 6 or more a width may range from 0.59 to about 1.69 times its reference;
        // below that, from 0.5 to 2 times.
        float vf = (centerX >= 6) ? 0.59f : 0.5f;
        float vfInv = 1 / vf;

        // If the fourth run is under 9 * centerY and a kind-2 run follows that is under 8 *
        // centerY, the guard is rejected; with centerY 3 that is a fourth run under 27 followed by
        // a kind-2 run under 24.
        if (v3 < 9 * centerY)
        {
            if ((runIndex + 4) < maxRun)
            {
                IntPoint next = src.runs[runIndex + 4];
                if (next.x == 2)
                {
                    if (next.y < 8 * centerY) return false;
                }
            }
        }

        // The kind-1 run must lie between vf * centerY and vfInv * centerY; centerY 3 with vf 0.5
        // allows 1.5 to 6.
        if (v1 > (vfInv * centerY)) return false;
        if (v1 < ( vf * centerY)) return false;

        // The first kind-2 run is banded against extentX and the third against centerX, since one
        // must be wide and the other narrow.
        if (v0 > (vfInv * extentX)) return false;
        if (v2 > (vfInv * centerX)) return false;

        if (v0 < (vf * extentX)) return false;
        if (v2 < (vf * centerX)) return false;

        // The first kind-2 run must be over 1.5 * centerX (wide) and the third at most that
        // (narrow).
        if ((v0 - centerX) <= (extentX - v0)) return false;
        if ((v2 - centerX) > (extentX - v2)) return false;

        leftCandidate.bits[1] = 0;

        // The kind-1 run between them must also be narrow, at most 1.5 * centerY.
        return (v1 - centerY) <= (extentY - v1);
    }

    /**
     * Linear search of the table; on a match it copies the table's digit into test, otherwise test
     * keeps its old digit and false is returned.
     */
    private  boolean matchDigit(DigitPattern test)
    {
        int count = patterns.length;
        for (int index = 0; index < count; index++)
        {
            if (patterns[index].matches(test))
            {
                test.digit = patterns[index].digit;
                return true;
            }
        }
        return false;
    }

    /**
     * Backward form of isStartGuard: runs runIndex down to runIndex - 3 must read kinds 2,1,2,1
     * with a wide first kind-2 run, and runIndex - 3 must not be negative.
     */
    private boolean isEndGuard(int runIndex, ScanLine src)
    {
        int allCount = src.runIndex;
        int count = runIndex - 1 - 1 - 1;
        if (count < 0) return false;
        IntPoint[] entries = src.runs;

        IntPoint i0 = entries[runIndex];
        if (i0.x != 2) return false;
        IntPoint i1 = entries[runIndex - 1];
        if (i1.x != 1) return false;
        IntPoint i2 = entries[runIndex - 2];
        if (i2.x != 2) return false;
        IntPoint i3 = entries[runIndex - 3];
        if (i3.x != 1) return false;

        float v0 = i0.y;
        float v2 = i2.y;
        float v1 = i1.y;
        float v3 = i3.y;

        // Same bands as isStartGuard, except that the factor for large references is 0.6, giving
        // an upper bound of about 1.67.
        float vf = (centerX >= 6) ? 0.6f : 0.5f;
        float vfInv = 1 / vf;

        // The run checked for a following kind-2 run is the one just below runIndex - 3, which
        // comes next in backward reading order.
        if (v3 < 9 * centerY)
        {
            int iControl = (runIndex - 3) - 1;
            if (iControl >= 0)
            {
                IntPoint control = src.runs[iControl];
                if (control.x == 2)
                {
                    if (control.y < 8*centerY) return false;
                }
            }
        }

        if (v1 > (vfInv * centerY)) return false;
        if (v1 < (vf * centerY)) return false;

        if (v0 > (vfInv * extentX)) return false;
        if (v2 > (vfInv * centerX)) return false;

        if (v0 < (vf * extentX)) return false;
        if (v2 < (vf * centerX)) return false;

        if ((v0 - centerX) <= (extentX - v0)) return false;
        if ((v2 - centerX) > (extentX - v2)) return false;
        leftCandidate.bits[1] = 0;

        return (v1 - centerY) <= (extentY - v1);
    }

    /**
     * Reads one digit pair from runs runIndex to runIndex + 9, which must alternate kinds 2 and 1
     * starting with kind 2, each width lying between vf times its reference and vfInv times its
     * extent. The even offsets give leftCandidate's flags and the odd offsets give
     * rightCandidate's; both must match the table before the pair is appended. Needs runIndex + 10
     * < src.runIndex.
     */
    private boolean decodeForward(int runIndex, ScanLine src)
    {
        if ((runIndex + 10) >= src.runIndex) return false;
        IntPoint i0 = src.runs[runIndex];
        if (i0.x != 2) return false;
        float vf = (centerX >= 6) ? 0.59f : 0.5f;
        float vfInv = 1 / vf;

        // Bounds shared by all ten runs; centerX 4 (so vf 0.5, extentX 8) allows kind-2 widths
        // from 2 to 16.
        float maxRangeX = vfInv * extentX;
        float maxRangeY = vfInv * extentY;
        float minRangeX = vf * centerX;
        float minRangeY = vf * centerY;

        if (i0.y > maxRangeX) return false;
        if (i0.y < minRangeX) return false;

        IntPoint i1 = src.runs[runIndex + 1];
        if (i1.x != 1) return false;
        if (i1.y > maxRangeY) return false;
        if (i1.y < minRangeY) return false;

        IntPoint i2 = src.runs[runIndex + 2];
        if (i2.x != 2) return false;
        if (i2.y > maxRangeX) return false;
        if (i2.y < minRangeX) return false;

        IntPoint i3 = src.runs[runIndex + 3];
        if (i3.x != 1) return false;
        if (i3.y > maxRangeY) return false;
        if (i3.y < minRangeY) return false;

        IntPoint i4 = src.runs[runIndex + 4];
        if (i4.x != 2) return false;
        if (i4.y > maxRangeX) return false;
        if (i4.y < minRangeX) return false;

        IntPoint i5 = src.runs[runIndex + 5];
        if (i5.x != 1) return false;
        if (i5.y > maxRangeY) return false;
        if (i5.y < minRangeY) return false;

        IntPoint i6 = src.runs[runIndex + 6];
        if (i6.x != 2) return false;
        if (i6.y > maxRangeX) return false;
        if (i6.y < minRangeX) return false;

        IntPoint i7 = src.runs[runIndex + 7];
        if (i7.x != 1) return false;
        if (i7.y > maxRangeY) return false;
        if (i7.y < minRangeY) return false;

        IntPoint i8 = src.runs[runIndex + 8];
        if (i8.x != 2) return false;
        if (i8.y > maxRangeX) return false;
        if (i8.y < minRangeX) return false;

        IntPoint i9 = src.runs[runIndex + 9];
        if (i9.x != 1) return false;
        if (i9.y > maxRangeY) return false;
        if (i9.y < minRangeY) return false;

        // Each kind-2 width is flagged against 1.5 * centerX; with centerX 4 the widths 4,4,9,10,4
        // give 0,0,1,1,0, which the table maps to 0.
        if ((i0.y - centerX) <= (extentX - i0.y)) leftCandidate.bits[0] = 0;
         else leftCandidate.bits[0] = 1;
        if ((i2.y - centerX) <= (extentX - i2.y)) leftCandidate.bits[1] = 0;
         else leftCandidate.bits[1] = 1;
        if ((i4.y - centerX) <= (extentX - i4.y)) leftCandidate.bits[2] = 0;
         else leftCandidate.bits[2] = 1;
        if ((i6.y - centerX) <= (extentX - i6.y)) leftCandidate.bits[3] = 0;
         else leftCandidate.bits[3] = 1;
        if ((i8.y - centerX) <= (extentX - i8.y)) leftCandidate.bits[4] = 0;
         else leftCandidate.bits[4] = 1;

        // The left digit is checked before the right flags are computed, so an unreadable first
        // digit ends the attempt early.
        if (!matchDigit(leftCandidate))
        {
            return false;
        }

        if ((i1.y - centerY) <= (extentY - i1.y)) rightCandidate.bits[0] = 0;
        else rightCandidate.bits[0] = 1;
        if ((i3.y - centerY) <= (extentY - i3.y)) rightCandidate.bits[1] = 0;
        else rightCandidate.bits[1] = 1;
        if ((i5.y - centerY) <= (extentY - i5.y)) rightCandidate.bits[2] = 0;
        else rightCandidate.bits[2] = 1;
        if ((i7.y - centerY) <= (extentY - i7.y)) rightCandidate.bits[3] = 0;
        else rightCandidate.bits[3] = 1;
        if ((i9.y - centerY) <= (extentY - i9.y)) rightCandidate.bits[4] = 0;
        else rightCandidate.bits[4] = 1;

        if (!matchDigit(rightCandidate))
        {
            return false;
        }
        // Needs two free slots; with 40 slots the last pair accepted starts at index 38.
        if ((decodedCount + 1) >= decodedDigits.length) return false;
        decodedDigits[decodedCount].copyFrom(leftCandidate);
        decodedDigits[decodedCount + 1].copyFrom(rightCandidate);
        decodedCount += 2;

        return true;
    }

    /**
     * Applies the same checks and flag mapping as decodeForward to runs runIndex down to runIndex
     * - 9, so the run at runIndex gives leftCandidate's first flag. Needs runIndex - 10 >= 0.
     */
    private boolean decodeBackward(int runIndex, ScanLine src)
    {
        int maxRun = src.runIndex;
        int decodeIndex = runIndex - 10;
        if (decodeIndex < 0) return false;

        IntPoint i0 = src.runs[runIndex];
        if (i0.x != 2) return false;
        // As in isEndGuard, the factor for large references is 0.6 rather than 0.59.
        float vf = (centerX >= 6) ? 0.6f : 0.5f;

        float vfInv = 1 / vf;

        float maxRangeX = vfInv * extentX;
        float maxRangeY = vfInv * extentY;
        float minRangeX = vf * centerX;
        float minRangeY = vf * centerY;

        if (i0.y > maxRangeX) return false;
        if (i0.y < minRangeX) return false;

        IntPoint i1 = src.runs[runIndex - 1];
        if (i1.x != 1) return false;
        if (i1.y > maxRangeY) return false;
        if (i1.y < minRangeY) return false;

        IntPoint i2 = src.runs[runIndex - 2];
        if (i2.x != 2) return false;
        if (i2.y > maxRangeX) return false;
        if (i2.y < minRangeX) return false;

        IntPoint i3 = src.runs[runIndex - 3];
        if (i3.x != 1) return false;
        if (i3.y > maxRangeY) return false;
        if (i3.y < minRangeY) return false;

        IntPoint i4 = src.runs[runIndex - 4];
        if (i4.x != 2) return false;
        if (i4.y > maxRangeX) return false;
        if (i4.y < minRangeX) return false;

        IntPoint i5 = src.runs[runIndex - 5];
        if (i5.x != 1) return false;
        if (i5.y > maxRangeY) return false;
        if (i5.y < minRangeY) return false;

        IntPoint i6 = src.runs[runIndex - 6];
        if (i6.x != 2) return false;
        if (i6.y > maxRangeX) return false;
        if (i6.y < minRangeX) return false;

        IntPoint i7 = src.runs[runIndex - 7];
        if (i7.x != 1) return false;
        if (i7.y > maxRangeY) return false;
        if (i7.y < minRangeY) return false;

        IntPoint i8 = src.runs[runIndex - 8];
        if (i8.x != 2) return false;
        if (i8.y > maxRangeX) return false;
        if (i8.y < minRangeX) return false;

        IntPoint i9 = src.runs[runIndex - 9];
        if (i9.x != 1) return false;
        if (i9.y > maxRangeY) return false;
        if (i9.y < minRangeY) return false;

        if ((i0.y - centerX) <= (extentX - i0.y)) leftCandidate.bits[0] = 0;
        else leftCandidate.bits[0] = 1;
        if ((i2.y - centerX) <= (extentX - i2.y)) leftCandidate.bits[1] = 0;
        else leftCandidate.bits[1] = 1;
        if ((i4.y - centerX) <= (extentX - i4.y)) leftCandidate.bits[2] = 0;
        else leftCandidate.bits[2] = 1;
        if ((i6.y - centerX) <= (extentX - i6.y)) leftCandidate.bits[3] = 0;
        else leftCandidate.bits[3] = 1;
        if ((i8.y - centerX) <= (extentX - i8.y)) leftCandidate.bits[4] = 0;
        else leftCandidate.bits[4] = 1;

        if (!matchDigit(leftCandidate))
        {
            return false;
        }

        if ((i1.y - centerY) <= (extentY - i1.y)) rightCandidate.bits[0] = 0;
        else rightCandidate.bits[0] = 1;
        if ((i3.y - centerY) <= (extentY - i3.y)) rightCandidate.bits[1] = 0;
        else rightCandidate.bits[1] = 1;
        if ((i5.y - centerY) <= (extentY - i5.y)) rightCandidate.bits[2] = 0;
        else rightCandidate.bits[2] = 1;
        if ((i7.y - centerY) <= (extentY - i7.y)) rightCandidate.bits[3] = 0;
        else rightCandidate.bits[3] = 1;
        if ((i9.y - centerY) <= (extentY - i9.y)) rightCandidate.bits[4] = 0;
        else rightCandidate.bits[4] = 1;

        if (!matchDigit(rightCandidate))
        {
            return false;
        }

        if ((decodedCount + 1) >= decodedDigits.length) return false;
        decodedDigits[decodedCount].copyFrom(leftCandidate);
        decodedDigits[decodedCount + 1].copyFrom(rightCandidate);
        decodedCount += 2;

        return true;
    }

    /**
     * Tests whether runs runIndex to runIndex + 3 (kinds 2,1,2,1) open a forward read, and if so
     * sets the reference sizes. Needs a run before runIndex for the blank space, and runIndex + 15
     * < src.runIndex so that the guard and at least one ten-run pair fit.
     */
    private boolean detectStartForward(int runIndex, ScanLine src)
    {
        int maxRun = src.runIndex;
        if (runIndex <= 0) return false;
        int infoIndex = runIndex - 1;
        int count = 2 + 1 + 1 + 1 + 10;
        if ((runIndex + count) >= maxRun) return false;

        IntPoint i0 = src.runs[runIndex];
        if (i0.x != 2) return false ;
        IntPoint i1 = src.runs[runIndex + 1];
        if (i1.x != 1) return false;
        IntPoint i2 = src.runs[runIndex + 2];
        if (i2.x != 2) return false;
        IntPoint i3 = src.runs[runIndex + 3];
        if (i3.x != 1) return false;

        float iv0 = i0.y;
        float iv1 = i1.y;
        float iv2 = i2.y;
        float iv3 = i3.y;

        // A rough check before the bands: the first kind-2 run must be under twice the second, and
        // each kind-1 run under twice the other.
        if (iv0 >= (iv2 + iv2)) return false;
        if (iv1 >= (iv3 + iv3)) return false;
        if (iv3 >= (iv1 + iv1)) return false;

        // the run before the start pattern must be a wide quiet zone
        IntPoint info = src.runs[infoIndex];
        if (info.x != 1) return false;
        // With guard widths 3,3,3,3 the preceding kind-1 run must be at least 1.7 * 12 = 20.4
        // wide.
        if (info.y < 1.7*(iv0 + iv1 + iv2 + iv3)) return false;


        // The factor is chosen from the first run's width, because centerX is only set below for
        // this candidate.
        float vf = (iv0 >= 6) ? 0.6f : 0.5f;
        float vfInv = 1 / vf;

        // With vf 0.5 and a first run of 3, the third run may range from 1.5 to 6.
        if (iv0 > (vfInv * iv2)) return false;
        if (iv0 < (vf * iv2)) return false;
        if (iv1 > (vfInv * iv3)) return false;
        if (iv1 < (vf * iv3)) return false;
        if (iv0 < (vf * iv1)) return false;
        if (iv1 < (vf * iv2)) return false;
        if (iv2 < (vf * iv3)) return false;


        // Kind-2 widths of 3 and 5 give centerX 4 and extentX 8, so later kind-2 runs wider than 6
        // count as wide.
        centerX = (iv0 + iv2) / 2;
        centerY = (iv1 + iv3) / 2;
        extentX = centerX + centerX;
        extentY = centerY + centerY;

        // Discards digits gathered from an earlier start on the same line.
        decodedCount = 0;
        return true;
    }

    /**
     * Backward form of detectStartForward: the guard is runIndex down to runIndex - 3, the blank
     * run is at runIndex + 1, and runIndex must exceed 15.
     */
    private boolean detectStartBackward(int runIndex, ScanLine src)
    {
        int maxRun = src.runIndex;
        if (runIndex - 15 <= 0) return false;
        int infoIndex = runIndex + 1;

        if (infoIndex >= maxRun) return false;

        IntPoint i0 = src.runs[runIndex];
        if (i0.x != 2) return false;
        IntPoint i1 = src.runs[runIndex - 1];
        if (i1.x != 1) return false;
        IntPoint i2 = src.runs[runIndex - 2];
        if (i2.x != 2) return false;
        IntPoint i3 = src.runs[runIndex - 3];
        if (i3.x != 1) return false;

        float iv0 = i0.y;
        float iv1 = i1.y;
        float iv2 = i2.y;
        float iv3 = i3.y;
        if (iv0 >= (iv2 + iv2)) return false;
        if (iv1 >= (iv3 + iv3)) return false;
        if (iv3 >= (iv1 + iv1)) return false;

        IntPoint info = src.runs[infoIndex];
        if (info.x != 1) return false;
        // A blank run under 1.7 times the guard sum is still accepted unless a kind-2 run follows
        // it that is under twice the guard's kind-2 widths; with kind-2 widths 3 and 3 that run
        // must be at least 12. If no run follows, the short blank run passes.
        if (info.y < 1.7 * (iv0 + iv1 + iv2 + iv3))
        {
            if ((runIndex + 2) < maxRun)
            {
                info = src.runs[runIndex + 2];
                if (info.x == 2 && info.y < 2*(iv0 + iv2)) return false;
            }
        }

        // The factor for large references is 0.59 here and 0.6 in detectStartForward.
        float vf = (iv0 >= 6) ? 0.59f : 0.5f;
        float vfInv = 1 / vf;

        if (iv0 > (vfInv * iv2)) return false;
        if (iv0 < (vf * iv2)) return false;
        if (iv1 > (vfInv * iv3)) return false;
        if (iv1 < (vf * iv3)) return false;
        if (iv0 < (vf * iv1)) return false;
        if (iv1 < (vf * iv2)) return false;
        if (iv2 < (vf * iv3)) return false;


        centerX = (iv0 + iv2) / 2;
        centerY = (iv1 + iv3) / 2;
        extentX = centerX + centerX;
        extentY = centerY + centerY;

        decodedCount = 0;
        return true;
    }

    /**
     * Fills every slot so that copyFrom has an object to write into; decodeForward and
     * decodeBackward do not create slots.
     */
    private void initEntries()
    {
        int count = decodedDigits.length;
        for (int index = 0; index < count; index++)
        {
            decodedDigits[index] = new DigitPattern();
        }
    }

    public DigitPatternDecoder()
    {
        // Sets the flag inherited from ScannerBase, then creates the digit slots.
        enabled = true;
        initEntries();
    }

    /**
     * Returns the digit string from the first pass that reaches a closing guard after at least one
     * pair, or null. hasData, isFinished and isReady report the flags of the last pass that ran.
     */
    @Override
    public String toText(ScanLine src, boolean quietZone)
    {
        // Cleared first so that a null src or a failed read leaves nothing from the previous call.
        partialMatch = false;
        startFound = false;
        complete = false;
        result = null;
        
        if (src == null) return null;

        int runIndex = 0;
        int lineLen = src.runIndex;
        // The forward loop ends once runIndex reaches lineLen - 3.
        int max = lineLen - 3;
        int state = 0;
		int length = decodedDigits.length;

        while (true)
        {
            switch (state)
            {
                case 0: // looking for potential start
                {
                    // Too few runs remain for a guard and a pair, so it steps by one until the
                    // loop bound ends the pass.
                    if ((runIndex + 15) >= lineLen)
                    {
                        ++runIndex;
                        break;
                    }
                    IntPoint item = src.runs[runIndex];
                    if (item.x != 2)
                    {
                        ++runIndex;
                        break;
                    }

                    if (detectStartForward(runIndex, src))
                    {
                        firstIndex = runIndex;
                        decodedCount = 0;
                        state = 1;
                        // Skips the four guard runs so that state 1 starts at the first digit run.
                        runIndex += 4;
                        break;
                    }

                    // A kind-2 run that opens no guard; stepping by two lands on the next kind-2
                    // run when kinds alternate.
                    runIndex = runIndex + 2;
                    break;
                }
                case 1: // partial ok so far, try again
                {
                    // With at least one pair read, it tries another pair and then the closing
                    // guard; if neither fits, this start is dropped and the search resumes one run
                    // later.
                    if (decodedCount > 0)
                    {
                        if (decodeForward(runIndex, src))
                        {
                            runIndex += 10;
                            break;
                        }
                        if (isStartGuard(runIndex, src))
                        {
                            lastIndex = runIndex;
                            buildResult();
                            complete = true;
                            return result;
                        }
                        else
                        {
                            state = 0;
                            ++runIndex;
                            break;
                        }
                    }
                    else if (decodeForward(runIndex, src))
                    {
                        // First pair after a guard; decodedCount is now 2, so the next round takes
                        // the branch above.
                        partialMatch = true;
                        startFound = true;
                        runIndex += 10;
                        break;
                    }
                    // No pair follows the guard, so the search resumes from the next run.
                    state = 0;
                    ++runIndex;
                    break;
                }
            }
            if (runIndex >= max) break;
        }

        // The forward pass found no complete read; its flags are cleared before reading from the
        // last run toward the first.
        partialMatch = false;
        startFound = false;
        complete = false;
        result = null;

        runIndex = lineLen - 1;
        state = 0;

        do
        {
            switch (state)
            {
                case 0: // looking for new start
                    {
                        if ((runIndex - 15) < 0)
                        {
                            --runIndex;
                            break;
                        }
                        IntPoint item = src.runs[runIndex];
                        if (item.x != 2)
                        {
                            --runIndex;
                            break;
                        }

                        if (detectStartBackward(runIndex, src))
                        {
                            firstIndex = runIndex;
                            decodedCount = 0;
                            state = 1;
                            runIndex -= 4;
                            break;
                        }

                        runIndex -= 2;
                        break;
                    }
                case 1: // in a scan
                    {
                        if (decodedCount > 0)
                        {
                            if (decodeBackward(runIndex, src))
                            {
                                runIndex -= 10;
                                break;
                            }
                            // A closing guard here leaves lastIndex below firstIndex.
                            if (isEndGuard(runIndex, src))
                            {
                                lastIndex = runIndex;
                                buildResult();
                                complete = true;
                                return result;
                            }
                            else
                            {
                                state = 0;
                                --runIndex;
                                break;
                            }
                        }
                        else if (decodeBackward(runIndex, src))
                        {
                            startFound = true;
                            partialMatch = true;
                            runIndex -= 10;
                            break;
                        }
                        state = 0;
                        --runIndex;
                        break;
                    }
            }
            // The backward loop ends at run 2; detectStartBackward already rejects any start at 15
            // or below.
            if (runIndex <= 2) break;
        } while (true);

        return null;
    }

    /**
     * Joins the digits in the order they were decoded; result stays null when none were decoded or
     * when the count has reached the array length.
     */
    protected void buildResult()
    {
        result = null;
        if (decodedCount <= 0) return;
        if (decodedCount >= decodedDigits.length) return;
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < decodedCount; index++)
        {
            sb.append("" + decodedDigits[index].digit);
        }
        result = sb.toString();
    }

    /**
     * True only when the last pass reached a closing guard after reading at least one pair.
     */
    @Override
    public boolean isReady()
    {
        if (!complete) return false;
        if (!startFound) return false;
        return true;
    }

    /**
     * Accepts only format id 5, the id that getFormatId returns.
     */
    @Override
    public boolean supportsFormat(int type)
    {
        return (type == 5);
    }

    /**
     * Returns the larger of the two indices: a backward read with firstIndex 80 and lastIndex 20
     * gives an end of 80 and a start of 20.
     */
    @Override
    public int getEndOffset()
    {
        return (lastIndex < firstIndex) ? firstIndex : lastIndex;
    }

    @Override
    public int getStartOffset()
    {
        return (lastIndex < firstIndex) ? lastIndex : firstIndex;
    }

    @Override
    public int getFormatId()
    {
        return 5;
    }

    /**
     * True when the last pass decoded at least one pair, whether or not it reached a closing
     * guard.
     */
    @Override
    public boolean hasData()
    {
        return partialMatch;
    }

    /**
     * No check digit is computed, so every result is reported as valid.
     */
    @Override
    public boolean isChecksumValid()
    {
        return true;
    }

    /**
     * Can be true while isReady is false, since it is set at the first pair rather than at the
     * closing guard.
     */
    @Override
    public boolean isFinished()
    {
        return startFound;
    }
}
