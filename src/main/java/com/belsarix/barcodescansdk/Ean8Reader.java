/*
 * Decodes an EAN-8 symbol from one scan line given as a sequence of runs, where each run's x holds
 * its kind (1 or 2) and y its width. toText first finds a three-run start guard behind a quiet
 * zone. It then looks for a closing three-run guard followed by a quiet zone, roughly 61
 * guard-module widths further on, and checkMiddleGuard accepts a pair only with exactly 37 runs
 * between them and a plausible total width. decodeDigits turns each four-run group into seven
 * modules, looks them up in the left or right code tables and checks the five-run middle section.
 * verifyChecksum may swap the halves of a line read backwards before testing the check digit, and
 * buildResult stores the eight digits in result. The progress flags, digit slots and
 * startIndex/endIndex are instance state overwritten by each toText call, so an instance only
 * reflects its latest line.
 */
package com.belsarix.barcodescansdk;

// first we search for a start guard, then for a matching guard pattern behind it
// then we try to decode. if it fails, we search for the next guard pattern
// if no guard pattern can be decoded, we search for the next start guard
public class Ean8Reader extends ScannerBase
{
    /**
     * One seven-module code: pattern holds one 0 or 1 per module, and digit and oddParity tell
     * which table entry it matched; instances serve both as fixed table entries and as reusable
     * scratch slots that decodeDigits refills.
     */
    static class DigitPattern
    {
        /**
         * Leaves digit at -1, oddParity true and all seven modules at 0 until a decode fills them
         * in.
         */
        public DigitPattern ()
        {
        }

        /**
         * Copies exactly the first seven values of pattern, so the caller's array must hold at
         * least seven entries and later changes to it do not reach this instance.
         */
        public DigitPattern (int digit, int[] pattern, boolean oddParity)
        {
            this.digit = digit;

            this.oddParity = oddParity;

            for (int i = 0; i < 7; ++i)
            {
                this.pattern[i] = pattern[i];
            }
        }

        /**
         * Compares the seven module values only; digit and oddParity of either side are ignored,
         * which lets a freshly decoded slot be looked up against the tables.
         */
        public boolean matches (DigitPattern p)
        {
            for (int i = 0; i < 7; ++i)
            {
                if (this.pattern[i] != p.pattern[i])
                {
                    return false;
                }
            }

            return true;
        }

        public int digit = -1;
        public int[] pattern = new int[7];
        public boolean oddParity = true;
    }

    // left patterns (they start with a zero)
    private final static int[] LEFT_ODD_0 = { 0, 0, 0, 1, 1, 0, 1 };
    private final static int[] LEFT_ODD_1 = { 0, 0, 1, 1, 0, 0, 1 };
    private final static int[] LEFT_ODD_2 = { 0, 0, 1, 0, 0, 1, 1 };
    private final static int[] LEFT_ODD_3 = { 0, 1, 1, 1, 1, 0, 1 };
    private final static int[] LEFT_ODD_4 = { 0, 1, 0, 0, 0, 1, 1 };
    private final static int[] LEFT_ODD_5 = { 0, 1, 1, 0, 0, 0, 1 };
    private final static int[] LEFT_ODD_6 = { 0, 1, 0, 1, 1, 1, 1 };
    private final static int[] LEFT_ODD_7 = { 0, 1, 1, 1, 0, 1, 1 };
    private final static int[] LEFT_ODD_8 = { 0, 1, 1, 0, 1, 1, 1 };
    private final static int[] LEFT_ODD_9 = { 0, 0, 0, 1, 0, 1, 1 };

    /**
     * Second code set for the left digits; which set a digit matched ends up in oddParity, and
     * verifyChecksum uses that of the first digit to detect a line read backwards.
     */
    private final static int[] LEFT_EVEN_0 = { 0, 1, 0, 0, 1, 1, 1 };
    private final static int[] LEFT_EVEN_1 = { 0, 1, 1, 0, 0, 1, 1 };
    private final static int[] LEFT_EVEN_2 = { 0, 0, 1, 1, 0, 1, 1 };
    private final static int[] LEFT_EVEN_3 = { 0, 1, 0, 0, 0, 0, 1 };
    private final static int[] LEFT_EVEN_4 = { 0, 0, 1, 1, 1, 0, 1 };
    private final static int[] LEFT_EVEN_5 = { 0, 1, 1, 1, 0, 0, 1 };
    private final static int[] LEFT_EVEN_6 = { 0, 0, 0, 0, 1, 0, 1 };
    private final static int[] LEFT_EVEN_7 = { 0, 0, 1, 0, 0, 0, 1 };
    private final static int[] LEFT_EVEN_8 = { 0, 0, 0, 1, 0, 0, 1 };
    private final static int[] LEFT_EVEN_9 = { 0, 0, 1, 0, 1, 1, 1 };

    // right patterns (they start with a one)
    private final static int[] RIGHT_EVEN_0 = { 1, 1, 1, 0, 0, 1, 0 };
    private final static int[] RIGHT_EVEN_1 = { 1, 1, 0, 0, 1, 1, 0 };
    private final static int[] RIGHT_EVEN_2 = { 1, 1, 0, 1, 1, 0, 0 };
    private final static int[] RIGHT_EVEN_3 = { 1, 0, 0, 0, 0, 1, 0 };
    private final static int[] RIGHT_EVEN_4 = { 1, 0, 1, 1, 1, 0, 0 };
    private final static int[] RIGHT_EVEN_5 = { 1, 0, 0, 1, 1, 1, 0 };
    private final static int[] RIGHT_EVEN_6 = { 1, 0, 1, 0, 0, 0, 0 };
    private final static int[] RIGHT_EVEN_7 = { 1, 0, 0, 0, 1, 0, 0 };
    private final static int[] RIGHT_EVEN_8 = { 1, 0, 0, 1, 0, 0, 0 };
    private final static int[] RIGHT_EVEN_9 = { 1, 1, 1, 0, 1, 0, 0 };

    private final static int[] RIGHT_ODD_0 = { 1, 0, 1, 1, 0, 0, 0 };
    private final static int[] RIGHT_ODD_1 = { 1, 0, 0, 1, 1, 0, 0 };
    private final static int[] RIGHT_ODD_2 = { 1, 1, 0, 0, 1, 0, 0 };
    private final static int[] RIGHT_ODD_3 = { 1, 0, 1, 1, 1, 1, 0 };
    private final static int[] RIGHT_ODD_4 = { 1, 1, 0, 0, 0, 1, 0 };
    private final static int[] RIGHT_ODD_5 = { 1, 0, 0, 0, 1, 1, 0 };
    private final static int[] RIGHT_ODD_6 = { 1, 1, 1, 1, 0, 1, 0 };
    private final static int[] RIGHT_ODD_7 = { 1, 1, 0, 1, 1, 1, 0 };
    private final static int[] RIGHT_ODD_8 = { 1, 1, 1, 0, 1, 1, 0 };
    private final static int[] RIGHT_ODD_9 = { 1, 1, 0, 1, 0, 0, 0 };

    // ordered array of detectable digit patterns
    private DigitPattern[] leftPatterns = new DigitPattern[]
    {
        new DigitPattern (0, LEFT_ODD_0, true),
        new DigitPattern (1, LEFT_ODD_1, true),
        new DigitPattern (2, LEFT_ODD_2, true),
        new DigitPattern (3, LEFT_ODD_3, true),
        new DigitPattern (4, LEFT_ODD_4, true),
        new DigitPattern (5, LEFT_ODD_5, true),
        new DigitPattern (6, LEFT_ODD_6, true),
        new DigitPattern (7, LEFT_ODD_7, true),
        new DigitPattern (8, LEFT_ODD_8, true),
        new DigitPattern (9, LEFT_ODD_9, true),

        new DigitPattern (0, LEFT_EVEN_0, false),
        new DigitPattern (1, LEFT_EVEN_1, false),
        new DigitPattern (2, LEFT_EVEN_2, false),
        new DigitPattern (3, LEFT_EVEN_3, false),
        new DigitPattern (4, LEFT_EVEN_4, false),
        new DigitPattern (5, LEFT_EVEN_5, false),
        new DigitPattern (6, LEFT_EVEN_6, false),
        new DigitPattern (7, LEFT_EVEN_7, false),
        new DigitPattern (8, LEFT_EVEN_8, false),
        new DigitPattern (9, LEFT_EVEN_9, false),
    };

    /**
     * Even-parity right codes come first, then odd ones; matchRightPattern takes the first entry
     * whose modules equal the decoded ones. Each RIGHT_EVEN code is the LEFT_EVEN code of the same
     * digit read backwards, and each RIGHT_ODD code is the LEFT_ODD code read backwards, so a line
     * read in the opposite direction still matches, only with the parities swapped between the
     * halves, which verifyChecksum relies on.
     */
    private DigitPattern[] rightPatterns = new DigitPattern[]
    {
        new DigitPattern (0, RIGHT_EVEN_0, false),
        new DigitPattern (1, RIGHT_EVEN_1, false),
        new DigitPattern (2, RIGHT_EVEN_2, false),
        new DigitPattern (3, RIGHT_EVEN_3, false),
        new DigitPattern (4, RIGHT_EVEN_4, false),
        new DigitPattern (5, RIGHT_EVEN_5, false),
        new DigitPattern (6, RIGHT_EVEN_6, false),
        new DigitPattern (7, RIGHT_EVEN_7, false),
        new DigitPattern (8, RIGHT_EVEN_8, false),
        new DigitPattern (9, RIGHT_EVEN_9, false),

        new DigitPattern (0, RIGHT_ODD_0, true),
        new DigitPattern (1, RIGHT_ODD_1, true),
        new DigitPattern (2, RIGHT_ODD_2, true),
        new DigitPattern (3, RIGHT_ODD_3, true),
        new DigitPattern (4, RIGHT_ODD_4, true),
        new DigitPattern (5, RIGHT_ODD_5, true),
        new DigitPattern (6, RIGHT_ODD_6, true),
        new DigitPattern (7, RIGHT_ODD_7, true),
        new DigitPattern (8, RIGHT_ODD_8, true),
        new DigitPattern (9, RIGHT_ODD_9, true),
    };

    /**
     * Scratch slots for the four digits of each half, allocated once in the constructor and
     * overwritten by every decodeDigits call; verifyChecksum may exchange slots between the two
     * arrays.
     */
    private DigitPattern[] leftDigits = null;
    private DigitPattern[] rightDigits = null;
    /**
     * Eight-digit text written by buildResult; toText returns it only right after a successful
     * decode and otherwise it keeps the last good value.
     */
    private String result = null;

    /**
     * Progress flags, reset at the start of each toText call and read by isReady, hasData and
     * isFinished.
     */
    private boolean endGuardFound = false;
    private boolean startGuardFound = false;
    private boolean middleGuardFound = false;

    /**
     * Multiplier for the guard run width when findGuardPattern bounds the span between guards; the
     * constructor sets it to 61, the module count between the outer EAN-8 guards (eight digits of
     * seven modules plus the five-module middle).
     */
    private int scale = 1;
    /**
     * Fewest runs findGuardPattern must walk past from its start position before a closing guard
     * may be accepted.
     */
    private int minRunSpan = 35;
    /**
     * Exact run count checkMiddleGuard requires between the two guards: four digits of four runs,
     * five middle runs and four more digits, 16 + 5 + 16 = 37.
     */
    private int middleRunCount = 37;

    /**
     * Run indices of the start guard and closing guard of the last decode that got through all
     * eight digits; they are written before the checksum test, so a line failing only the checksum
     * still updates them.
     */
    public int startIndex = -1;
    public int endIndex = -1;

    /**
     * Allocates the digit slots once and takes scale from getDefaultScale, which a subclass can
     * override to change the expected guard span.
     */
    public Ean8Reader ()
    {
        allocateDigits();
        scale = getDefaultScale();
    }

    /**
     * Lowest allowed ratio between a neighbouring guard run and a guard run of width w: it grows
     * linearly from 0.45 at w = 1 through 0.55 at w = 6 to 0.73 at w = 15, so wider runs get
     * tighter bounds; above 15 it falls to a loose 0.25.
     */
    protected float ratioFor (float w)
    {
        float maxRatio = 0.55f;

        if (w > 15)
        {
            return 0.25f; // too wide
        }

        return 1.0f - (maxRatio - (w-1) * 0.3f / 15.0f); // get ratio to scan
    }

    /**
     * Mean width of the three runs starting at pos, used as the module width of a guard; the
     * caller must keep pos + 2 inside the runs array.
     */
    protected float averageWidth (ScanLine line, int pos)
    {
        float a = (float)line.runs[pos].y;
        float b = (float)line.runs[pos+1].y;
        float c = (float)line.runs[pos+2].y;

        return (a+b+c)/3.0f;
    }

    /**
     * Returns the run index of a guard candidate that starts after skip, or -1. quietZone selects
     * a trailing quiet zone of at least 5.5 bar widths instead of 1.5.
     */
    protected int findGuardPattern (int fromPos, int skip, ScanLine line, float defaultWidth, boolean quietZone)
    {
        // Fewer than four runs from fromPos leaves no room for a guard plus its trailing quiet
        // run.
        if (fromPos + 3 >= line.runIndex)
        {
            return -1;
        }

        float w;
        float b;
        int pos = fromPos;
        float width = 0.0f;
        // With guard runs averaging 3 and scale 61, the runs walked past must total at least
        // 137.25 and stay under 261.69 before a candidate is considered.
        float minWidth = defaultWidth * (float)scale * 0.75f; // at least 75 percent of the expected width
        float maxWidth = defaultWidth * (float)scale * 1.43f;
        float quiet = quietZone ? 5.5f : 1.5f; // minimum quiet zone in multiples of the bar width

        // width is the sum of every run from fromPos up to the one before pos, since each rejected
        // position adds its own width; once it reaches maxWidth no later position can pass.
        for (; pos + 3 < line.runIndex; ++pos)
        {
            b = line.runs[pos].y;

            // A candidate must lie past skip, start with a kind-2 run, and sit at least minRunSpan
            // runs and a plausible total width after fromPos.
            if ((pos <= skip) || (width < minWidth) || (width >= maxWidth) || (pos - fromPos < minRunSpan) || (line.runs[pos].x != 2))
            {
                width += b;
                continue;
            }

            w = line.runs[pos].y;
            
            // For w = 6, r1 = 0.55, so the third run must be 3.3 to about 10.9 wide, and r2 =
            // 0.33, so the second run must be about 2.0 to 18.2 wide.
            float r1 = ratioFor (w);
            float r1i = 1.0f / r1;

            float r2 = 0.6f*r1;
            float r2i = 1.0f / r2;

            // Besides alternating kinds and width ratios, the run after the guard must be a quiet
            // zone at least quiet times w wide, and the run just before it, the end of the data,
            // may be at most 7w.
            if ((line.runs[pos+1].x != 1) || (line.runs[pos+1].y < w*r2) || (line.runs[pos+1].y > w*r2i)
                || (line.runs[pos+2].x != 2) || (line.runs[pos+2].y < w*r1) || (line.runs[pos+2].y > w*r1i)
                || (pos <= 0)
                || (line.runs[pos+3].x != 1) || (line.runs[pos+3].y < w*quiet)
                || (line.runs[pos-1].x != 1) || (line.runs[pos-1].y > 7.0f*w))
            {
                width += b;
                continue;
            }

            return pos;
        }

        return -1;
    }

    /**
     * Same three-run shape and ratio test as findGuardPattern, mirrored: the quiet zone of at
     * least quiet times w must be the run before the guard and the run after it may be at most 7w;
     * there is no width or distance bound, so the first match from fromPos wins.
     */
    protected int findStartGuard (int fromPos, ScanLine line, boolean quietZone)
    {
        if (fromPos + 3 >= line.runIndex)
        {
            return -1;
        }

        float w;
        int pos = fromPos;
        float quiet = quietZone ? 5.5f : 1.5f; // minimum quiet zone in multiples of the bar width

        for (; pos + 3 < line.runIndex; ++pos)
        {
            // Guards start with a kind-2 run; pos must also be above 0 so the quiet zone run
            // before it exists.
            if (line.runs[pos].x != 2)
            {
                continue;
            }

            w = line.runs[pos].y;

            float r1 = ratioFor (w);
            float r1i = 1.0f / r1;

            float r2 = 0.6f*r1;
            float r2i = 1.0f / r2;

            if ((line.runs[pos+1].x != 1) || (line.runs[pos+1].y < w*r2) || (line.runs[pos+1].y > w*r2i)
                || (line.runs[pos+2].x != 2) || (line.runs[pos+2].y < w*r1) || (line.runs[pos+2].y > w*r1i)
                || (pos <= 0)
                || (line.runs[pos-1].x != 1) || (line.runs[pos-1].y < w*quiet)
                || (line.runs[pos+3].x != 1) || (line.runs[pos+3].y > 7.0f*w))
            {
                continue;
            }

            return pos;
        }

        return -1;
    }

    /**
     * Searches one scan line for a decodable EAN-8 and returns its eight digits, or null when the
     * line is null or no guard pair decodes. For the current start guard it tries each closing
     * guard candidate in order, testing geometry before decoding; when candidates run out it moves
     * to the next start guard at least three runs further on. Each retry moves skipPos or the
     * start guard forward, so the search ends once the runs are used up.
     */
    @Override
    public String toText (ScanLine line, boolean quietZone)
    {
        // Reset per call, so the flags describe only this line.
        middleGuardFound = false;
        startGuardFound = false;
        endGuardFound = false;

        if (line == null)
        {
            return null;
        }

        int startPos = 0;
        int startGuardPos = findStartGuard (startPos, line, quietZone);

        if (startGuardPos < 0)
        {
            return null; // no start found
        }

        startGuardFound = true;

        // Guard module width estimate; guard runs 4, 3, 4 give 3.67, which findGuardPattern scales
        // by 61 to the expected span.
        float defaultWidth = averageWidth (line, startGuardPos); // start guard width
        int startItemPos = startGuardPos + 3; // scan range start pos

        int searchStartPos = startItemPos;
        int skipPos = startItemPos; // left part is not a guard!
        int middleGuardPos = findGuardPattern (searchStartPos, skipPos, line, defaultWidth, quietZone);

        if (middleGuardPos < 0)
        {
            return null; // no middle guard found
        }

        // Later searches continue past this candidate, so each candidate is tried once per start
        // guard.
        skipPos = middleGuardPos + 1;

        while (true) // as long as we find guard patterns
        {
            while (true) // as long as we find middle guard patterns
            {
                // Geometry test first: guard width ratio, total span and exact run count; a
                // failing pair moves on to the next closing guard candidate.
                if (checkMiddleGuard (line, startGuardPos, middleGuardPos))
                {
                    break;
                }

                middleGuardPos = findGuardPattern (searchStartPos, skipPos, line, defaultWidth, quietZone);
                // When no candidate is left skipPos becomes 0, but the check below then sends
                // control to a new start guard, where skipPos is set again.
                skipPos = middleGuardPos + 1;

                if (middleGuardPos < 0)
                {
                    break;
                }
            }

            if (middleGuardPos < 0)
            {
                // we need a new start guard
                startPos = startGuardPos + 3;
                // Searching from three runs after the old start guard steps over its own runs, so
                // the same guard is not found again.
                startGuardPos = findStartGuard (startPos, line, quietZone);

                if (startGuardPos < 0)
                {
                    return null; // no start found
                }

                // The new start guard brings its own width estimate, so the expected span and the
                // closing guard search restart from scratch.
                defaultWidth = averageWidth (line, startGuardPos); // start guard width
                startItemPos = startGuardPos + 3; // scan range start pos

                searchStartPos = startItemPos;
                skipPos = startItemPos; // left part is not a guard!
                middleGuardPos = findGuardPattern (searchStartPos, skipPos, line, defaultWidth, quietZone);

                if (middleGuardPos < 0)
                {
                    return null; // no middle guard found
                }

                skipPos = middleGuardPos + 1;

                continue; // next start/middle pair
            }

            // decode data
            if (decodeDigits (line, startGuardPos, middleGuardPos))
            {
                return result; // OK, done here.
            }

            // Decoding failed for this pair: try the next closing guard candidate with the same
            // start guard before moving the start guard.
            middleGuardPos = findGuardPattern (searchStartPos, skipPos, line, defaultWidth, quietZone);
            skipPos = middleGuardPos + 1;

            if (middleGuardPos < 0)
            {
                // we need a new start guard
                startPos = startGuardPos + 3;
                startGuardPos = findStartGuard (startPos, line, quietZone);
                
                if (startGuardPos < 0)
                {
                    return null; // no start found
                }

                defaultWidth = averageWidth (line, startGuardPos); // start guard width
                startItemPos = startGuardPos + 3; // scan range start pos
                searchStartPos = startItemPos;
                skipPos = startItemPos; // left part is not a guard!
                middleGuardPos = findGuardPattern (searchStartPos, skipPos, line, defaultWidth, quietZone);

                if (middleGuardPos < 0)
                {
                    return null; // no middle guard found => no further searching
                }

                skipPos = middleGuardPos + 1;
            }
        }
    }

    /**
     * Names the prefix range of a format 1 text: the first three characters are parsed as a number
     * and looked up, so "40170725" gives 401, inside 400 to 449, hence "Germany". Texts shorter
     * than three characters, non-numeric prefixes and prefixes without an entry give null.
     */
    @Override
    public String describe (String barCode, int barCodeFormat)
    {
        if (barCode == null)
        {
            return null;
        }

        if (barCodeFormat != 1)
        {
            return null;
        }

        String ccs = null;

        try
        {
            ccs = barCode.substring (0, 3);
        }
        catch (Throwable t_)
        {
            return null;
        }

        int cc = 0;

        try
        {
            cc = Integer.parseInt (ccs);
        }
        catch (Throwable t)
        {
            return null;
        }

        // Tests run in order, so each may rely on the earlier ones failing: after cc < 300 fails,
        // cc < 380 means 300 to 379.
        if (cc < 140) return "USA";
        if (cc < 200) return null;
        if (cc < 300) return "internal use";
        if (cc < 380) return "France";
        if (cc == 380) return "Bulgaria";
        if (cc == 383) return "Slovenia";
        if (cc == 385) return "Croatia";
        if (cc == 387) return "Bosnia-Herzegowina";

        // Prefixes 381 to 399 not listed just above end here with null.
        if (cc < 400) return null;

        if ((cc >= 400) && (cc < 450)) return "Germany";

        if ((cc >= 450) && (cc < 460)) return "Japan";

        if ((cc >= 460) && (cc < 470)) return "Russia";

        if ((cc >= 500) && (cc < 510)) return "Great Britain";

        if ((cc >= 490) && (cc < 500)) return "Japan";

        if ((cc >= 540) && (cc < 550)) return "Belgium";

        if ((cc >= 570) && (cc < 580)) return "Denmark";

        if ((cc >= 640) && (cc < 650)) return "Finland";

        if ((cc >= 690) && (cc < 696)) return "China";

        if ((cc >= 700) && (cc < 710)) return "Norway";

        if ((cc >= 730) && (cc < 740)) return "Sweden";

        if ((cc >= 740) && (cc < 746)) return "Central America";

        if ((cc >= 760) && (cc < 770)) return "Switzerland";

        if ((cc >= 800) && (cc < 840)) return "Italy";

        if ((cc >= 840) && (cc < 850)) return "Spain";

        if ((cc >= 870) && (cc < 880)) return "Netherlands";

        if ((cc >= 900) && (cc < 920)) return "Austria";

        if ((cc >= 930) && (cc < 940)) return "Australia";

        if ((cc >= 940) && (cc < 950)) return "New Zealand";

        if ((cc >= 980) && (cc < 1000)) return "voucher";

        // Single prefixes not covered by a range above, for instance within 471 to 489 or 520 to
        // 629, are resolved here; anything else returns null.
        switch(cc)
        {
            case 471: return "Taiwan";
            case 474: return "Estonia";
            case 475: return "Latvia";
            case 476: return "Aserbeidjan";
            case 477: return "Lithuania";
            case 478: return "Usbekistan";
            case 479: return "Sri Lanka";
            case 480: return "Philippines";
            case 481: return "Belorussia";
            case 482: return "Ukraine";
            case 484: return "Moldawien";
            case 485: return "Armenien";
            case 486: return "Georgien";
            case 487: return "Kazakhstan";
            case 489: return "Hong Kong";
            case 520: return "Greece";
            case 528: return "Lebanons";
            case 529: return "Cyprus";
            case 531: return "Macedonia";
            case 535: return "Malta";
            case 539: return "Ireland";
            case 560: return "Portugal";
            case 569: return "Iceland";
            case 590: return "Poland";
            case 594: return "Rumania";
            case 599: return "Hungary";
            case 600:
            case 601: return "South Africa";
            case 611: return "Morocco";
            case 613: return "Algeria";
            case 616: return "Kenya";
            case 619: return "Tunisia";
            case 621: return "Syria";
            case 622: return "Egypt";
            case 624: return "Lybien";
            case 625: return "Jordan";
            case 626: return "Irans";
            case 627: return "Kuwait";
            case 628: return "Saudi-Arabien";
            case 629: return "United Arab Emirates";
            case 729: return "Israel";
            case 746: return "Dominican Republic";
            case 750: return "Mexico";
            case 759: return "Venezuela";
            case 770: return "Colombia";
            case 773: return "Uruguay";
            case 775: return "Peru";
            case 777: return "Bolivia";
            case 779: return "Argentina";
            case 780: return "Chile";
            case 784: return "Paraguay";
            case 786: return "Ecuador";
            case 789: return "Brazil";
            case 790: return "Brazil";
            case 850: return "Cuba";
            case 858: return "Slovakia";
            case 859: return "Czech Republic";
            case 860: return "Yugoslavia";
            case 867: return "Nord-Korea";
            case 869: return "Turkey";
            case 880: return "South Korea";
            case 885: return "Thailand";
            case 888: return "Singapore";
            case 890: return "India";
            case 893: return "Vietnam";
            case 899: return "Indonesia";
            case 955: return "Malaysia";
            case 958: return "Makao";
            case 977: return "Magazine";
            case 978: return "book";
            case 979: return "book";
            case 608: return "Bahrein";
            case 609: return "Mauritius";
        }

        return null;
    }

    /**
     * Needs both a guard pair that passed checkMiddleGuard and endGuardFound, which decodeDigits
     * sets once a left digit has been compared against the tables.
     */
    @Override
    public boolean isReady ()
    {
        if (!middleGuardFound)
        {
            return false;
        }

        if (!endGuardFound)
        {
            return false;
        }

        return true;
    }

    /**
     * Only format id 1, the same id getFormatId returns and describe accepts.
     */
    @Override
    public boolean supportsFormat (int barCodeFormat)
    {
        return (barCodeFormat == 1);
    }

    /**
     * Accepts a guard pair when their average run widths are within a ratio of 0.33 to 2.5, the
     * runs between them total 0.7 times 61 smaller-guard widths up to 1.4 times 61 larger-guard
     * widths, and exactly middleRunCount runs lie between them. With guard averages 3 and 4 the
     * span must lie between 128.1 and 341.6.
     */
    protected boolean checkMiddleGuard (ScanLine line, int startGuardPos, int middleGuardPos)
    {
        float guardWidth = averageWidth (line, startGuardPos);

        float deltaWidth = averageWidth (line, middleGuardPos);

        double dr = deltaWidth / guardWidth;

        if (dr > 2.5)
        {
            return false; // too much distortion
        }

        if (dr < 0.33)
        {
            return false; // too much distortion
        }

        float ml = sumWidths (line, startGuardPos + 3, middleGuardPos);
        float thefirst = guardWidth;
        float thesecond = deltaWidth;

        if (deltaWidth < guardWidth)
        {
            thefirst = deltaWidth;
            thesecond = guardWidth;
        }

        // 2*28 + 5 is 61 modules; the smaller guard width bounds the span from below and the
        // larger from above, so the two ends may be printed or seen at different scales.
        float maxw = thesecond*(float)(2*28) + 5.0f*thesecond;

        if (ml < (thefirst*(float)(2*28) + 5.0f*thefirst)*0.7f) // allow some distortion
        {
            return false;
        }

        if (ml > maxw*1.4f) // allow some distortion
        {
            return false;
        }

        if ((middleGuardPos - startGuardPos - 3) != middleRunCount)
        {
            return false; // out of count. it seems bogus
        }

        // Stays set for the rest of this toText call even if decoding this pair fails later.
        middleGuardFound = true;

        return true;
    }

    /**
     * Looks the seven decoded modules up in leftPatterns and, on the first equal entry, copies its
     * digit and parity into p; p keeps its old digit and parity when nothing matches.
     */
    protected boolean matchLeftPattern (DigitPattern p)
    {
        int limit = leftPatterns.length;

        for (int i = 0; i < limit; ++i)
        {
            if (p.matches (leftPatterns[i]))
            {
                p.digit = leftPatterns[i].digit;
                p.oddParity = leftPatterns[i].oddParity;
                return true;
            }
        }

        return false;
    }

    /**
     * Total width of the runs from fromPos up to but not including toPos; 0 when toPos is not
     * above fromPos.
     */
    protected float sumWidths (ScanLine line, int fromPos, int toPos)
    {
        float sum = 0.0f;

        int pos;

        for (pos = fromPos; pos < toPos; ++pos)
        {
            sum += (float)line.runs[pos].y;
        }

        return sum;
    }

    @Override
    public int getEndOffset ()
    {
        // getEndOffset and getStartOffset return the larger and the smaller of the two guard
        // indices, so they still hold when endIndex precedes startIndex.
        return (endIndex < startIndex) ? startIndex : endIndex;
    }

    /**
     * Right-half counterpart of matchLeftPattern, searching rightPatterns the same way.
     */
    protected boolean matchRightPattern (DigitPattern p)
    {
        int limit = rightPatterns.length;

        for (int i = 0; i < limit; ++i)
        {
            if (p.matches (rightPatterns[i]))
            {
                p.digit = rightPatterns[i].digit;
                p.oddParity = rightPatterns[i].oddParity;
                return true;
            }
        }

        return false;
    }

    @Override
    public int getStartOffset ()
    {
        return (endIndex < startIndex) ? endIndex : startIndex;
    }

    /**
     * Decodes the 37 runs between the guards: four left digits of four runs, the five-run middle
     * section, then four right digits, each digit turned into seven modules and looked up in the
     * tables. Module widths are tracked separately for kind-1 and kind-2 runs and refitted after
     * every digit, so the decoder can follow a code where one kind prints wider than the other.
     * Returns true only when all eight digits match and the check digit holds, with result then
     * updated.
     */
    protected boolean decodeDigits (ScanLine line, int startGuardPos, int middleGuardPos)
    {
        int leftPos = startGuardPos + 3; // the first run of the first digit
        int rightPos = middleGuardPos;
        int idx;

        // first borders
        averageWidth (line, startGuardPos); // start border run widths (we ignore them)
        averageWidth (line, middleGuardPos); // end border run widths (we ignore them)
        sumWidths (line, leftPos, rightPos); // content

        // we have two surrounding guard spans which are a bit short or a bit long,
        // the module widths are estimated from the start guard and refined digit by digit
        IntPoint p1 = line.runs[startGuardPos];
        IntPoint p2b = line.runs[startGuardPos + 1];
        IntPoint p2 = line.runs[startGuardPos + 2];
        // avg_b_odd estimates the module width of kind-1 runs, leaning on the kind-1 middle guard
        // run, and avg_b_even that of kind-2 runs from the two outer guard runs; guard runs 4, 3,
        // 4 give (3.67 + 3) / 2 = 3.33 and 4.
        float avg_b_odd = (((float)p1.y + (float)p2b.y + (float)p2.y) / 3.0f + (float)p2b.y) / 2.0f;
        float avg_b_even = ((float)p1.y + (float)p2.y) / 2.0f;

        final float MinNormalBand = 0.56f;
        final float MinWideBand = 0.53f;
        // Lowest accepted ratio of a run's width to the width it would need after gaining a
        // module; thin guards, under 5 wide, get the looser 0.53 since rounding weighs more there.
        float minAmplitude = MinNormalBand;

        if ((p2b.y < 5) || (p1.y < 5))
        {
            minAmplitude = MinWideBand;
        }

        // Width of the previous digit, 0 before the first, so the first digit skips the neighbour
        // check.
        float prevbarTotalWidth = 0.0f;

        // left digit patterns: bar, space, bar, space
        for (idx = 0; idx < 4; idx++)
        {
            int digit = idx;
            DigitPattern p = leftDigits[digit];
            int k = 0;

            // A digit needs its four runs, leftPos to leftPos + 3, all before the closing guard.
            rightPos = leftPos + 3;

            if (rightPos >= middleGuardPos)
            {
                return false; // not enough data
            }

            p1 = line.runs[leftPos]; // bar
            p2b = line.runs[leftPos+1]; // space
            p2 = line.runs[leftPos+2]; // bar
            IntPoint tmpb = line.runs[rightPos]; // last space

            // Left digits must start with a kind-1 run and end with a kind-2 run; the third run's
            // kind is not checked here but is written into the pattern as read.
            if (p1.x != 1) // should be a bar
            {
                return false;
            }

            if (tmpb.x != 2) // should be a space
            {
                return false;
            }

            float w0 = (float)p1.y;
            float w1 = (float)p2b.y;
            float w2 = (float)p2.y;
            float w3 = (float)tmpb.y;
            float candidateWidth = w0 + w1 + w2 + w3;

            float singleBarWidth = (avg_b_odd + avg_b_even)/2.0f;
            float theWidth = singleBarWidth*7.0f;
            // Upper bound factor on the digit width: the first digit gets more slack (2.75 times
            // seven modules) than later ones (2.3).
            float leftSidePattern = idx == 0 ? 2.75f : 2.3f;

            float minwidth = 0.0f; // need to figure out
            float maxwidth = 0.0f; // need to figure out

            // At singleBarWidth 3, seven modules are 21 and a digit must be 11.59 to 64.68 wide
            // for the first digit and at most 54.10 for the others; at 6 the bounds are 25.2 and
            // 115.5 or 96.6.
            if (singleBarWidth < 5.0f) // low scale
            {
                minwidth = (singleBarWidth*0.04f + 0.8f)*theWidth*0.6f; // rounding errors matter at low scale
                maxwidth = theWidth*(singleBarWidth*0.04f + 1.0f)*leftSidePattern;
            }
            else
            {
                minwidth = theWidth*0.6f;
                maxwidth = theWidth*leftSidePattern;
            }            

            if ((candidateWidth < minwidth) || (candidateWidth > maxwidth)) // too wide or narrow
            {
                return false;
            }

            // The previous digit must be 0.7 to 1.4 times this one, so after a digit 21 wide the
            // next must be 15 to 30 wide.
            if (prevbarTotalWidth > 1)
            {
                if ((prevbarTotalWidth > candidateWidth * 1.4f) || (prevbarTotalWidth < candidateWidth * 0.7)) // allow for some miscalculation, base on the former digit
                {
                    return false;
                }
            }

            prevbarTotalWidth = candidateWidth;

            float unit_sum = candidateWidth/7.0f; // 1 unit
            // Truncating division rounds each module count down, so counts usually come out short
            // and the loop below adds the missing modules.
            int run00 = (int)(w0/avg_b_odd); // primary one
            int run10 = (int)(w1/avg_b_even);
            int run20 = (int)(w2/avg_b_odd);
            int run30 = (int)(w3/avg_b_even); // primary one

            // Every run covers at least one module.
            if (run00 == 0) run00 = 1;

            if (run10 == 0) run10 = 1;

            if (run20 == 0) run20 = 1;

            if (run30 == 0) run30 = 1;

            // A run of 4 modules leaves room only for three single-module runs, so if another run
            // is already wider the 4 becomes 3; four runs of at least one module cannot fit a 5
            // into seven, so 5 becomes 4.
            if ((run00 == 4) && ((run10 > 1) || (run20 > 1) || (run30 > 1))) --run00;

            if ((run10 == 4) && ((run00 > 1) || (run20 > 1) || (run30 > 1))) --run10;

            if ((run20 == 4) && ((run00 > 1) || (run10 > 1) || (run30 > 1))) --run20;

            if ((run30 == 4) && ((run00 > 1) || (run10 > 1) || (run20 > 1))) --run30;

            if (run00 == 5) --run00;

            if (run10 == 5) --run10;

            if (run20 == 5) --run20;

            if (run30 == 5) --run30;

            // Too many modules means the running estimates are too small; counts are redone with
            // the digit's width over seven for both kinds, and the digit fails if they still
            // exceed seven. The new estimates stay in place for later digits.
            if (run00 + run10 + run20 + run30 > 7)
            {
                avg_b_even = unit_sum;
                avg_b_odd = unit_sum;

                run00 = (int)(w0/avg_b_odd); // primary one
                run10 = (int)(w1/avg_b_even);
                run20 = (int)(w2/avg_b_odd);
                run30 = (int)(w3/avg_b_even); // primary one

                if (run00 == 0) run00 = 1;

                if (run10 == 0) run10 = 1;

                if (run20 == 0) run20 = 1;

                if (run30 == 0) run30 = 1;

                if ((run00 == 4) && ((run10 > 1) || (run20 > 1) || (run30 > 1))) --run00;

                if ((run10 == 4) && ((run00 > 1) || (run20 > 1) || (run30 > 1))) --run10;

                if ((run20 == 4) && ((run00 > 1) || (run10 > 1) || (run30 > 1))) --run20;

                if ((run30 == 4) && ((run00 > 1) || (run10 > 1) || (run20 > 1))) --run30;

                if (run00 == 5) --run00;

                if (run10 == 5) --run10;

                if (run20 == 5) --run20;

                if (run30 == 5) --run30;

                if (run00 + run10 + run20 + run30 > 7)
                {
                    return false;
                }
            }

            // sum is at most 7 here and the loop below raises it one at a time to exactly 7, so
            // every slot of p.pattern gets written.
            int sum = run00 + run10 + run20 + run30;
            int rest = 7 - run00 - run10 - run20 - run30;

            while (rest > 0) // give the missing modules to the run that fits best
            {
                // dw is the run's width over the width it would have with one more module; near or
                // above 1 means the run can take another module.
                float dw00 = w0 / ((float)(run00 + 1) * avg_b_odd);
                float dw10 = w1 / ((float)(run10 + 1) * avg_b_even);
                float dw20 = w2 / ((float)(run20 + 1) * avg_b_odd);
                float dw30 = w3 / ((float)(run30 + 1) * avg_b_even);

                // wider runs are weighted by a power of their ratio
                float pw00 = dw00;
                float pw10 = dw10;
                float pw20 = dw20;
                float pw30 = dw30;

                // Raising a dw below 1 to a higher power lowers it, so a run that already has two
                // or more modules wins only with a clearly better ratio than a thinner run.
                if (run00 == 2)
                {
                    pw00 = dw00*dw00;
                }
                else if (run00 > 2)
                {
                    pw00 = dw00*dw00*dw00;
                }

                if (run10 == 2)
                {
                    pw10 = dw10*dw10;
                }
                else if (run10 > 2)
                {
                    pw10 = dw10*dw10*dw10;
                }

                if (run20 == 2)
                {
                    pw20 = dw20*dw20;
                }
                else if (run20 > 2)
                {
                    pw20 = dw20*dw20*dw20;
                }

                if (run30 == 2)
                {
                    pw30 = dw30*dw30;
                }
                else if (run30 > 2)
                {
                    pw30 = dw30*dw30*dw30;
                }

                // Ties go to the earliest run, in order run0 to run3. With both estimates 3 and
                // widths 8, 5, 4, 5, counts start 2, 1, 1, 1; the first pass picks run1 (0.83
                // against 0.79, 0.67, 0.83), the second run3 (0.83 against 0.79, 0.31, 0.67),
                // giving 2, 2, 1, 2, the code 0011011, digit 2 with even parity.
                if ((pw00 >= pw10) && (pw00 >= pw20) && (pw00 >= pw30)) // run0 is the best alternative
                {
                    run00 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    // Fails when the chosen run would be stretched past about 1.8 times its
                    // measured width (1 / 0.56); a run 7 wide taking a third module of 3.5 gives
                    // 0.67 and passes.
                    if (dw00 < minAmplitude)
                    {
                        return false; // we assume something is broken
                    }
                }
                else if ((pw10 >= pw00) && (pw10 >= pw20) && (pw10 >= pw30)) // run1 is the best alternative
                {
                    run10 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw10 < minAmplitude)
                    {
                        return false; // we assume something is broken
                    }
                }
                else if ((pw20 >= pw00) && (pw20 >= pw10) && (pw20 >= pw30)) // run2 is the best alternative
                {
                    run20 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw20 < minAmplitude)
                    {
                        return false; // we assume something is broken
                    }
                }
                else if ((pw30 >= pw00) && (pw30 >= pw10) && (pw30 >= pw20)) // run3 is the best alternative
                {
                    run30 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw30 < minAmplitude)
                    {
                        return false; // we assume something is broken
                    }
                }
                else
                {
                    return false; // should not occur!
                }
            }

            // Refit the estimates from this digit: twice each kind's measured per-module width
            // plus the plain seven-module unit, over three. For widths 8, 5, 4, 5 counted 2, 2, 1,
            // 2, kind 1 gives 12 / 3 = 4 and kind 2 gives 10 / 4 = 2.5, so with unit 22 / 7 = 3.14
            // the new estimates are 3.71 and 2.71.
            float smallone = (w0 + w2)/(float)(run00+run20);
            float wideone = (w1 + w3)/(float)(run10+run30);

            avg_b_odd = (smallone + smallone + unit_sum)/3.0f;
            avg_b_even = (wideone + wideone + unit_sum)/3.0f;

            // Kind-1 runs write 0 and kind-2 runs write 1, so the module values follow the runs'
            // actual kinds.
            int textval = p1.x == 1 ? 0 : 1; // p1 is always black (0)
            
            for (k=0 ; k<run00; ++ k) // bars (= 0)
            {
                p.pattern[k] = textval;  
            }
            
            textval = p2b.x == 1 ? 0 : 1; // p2b is always white (1)

            for (k=0 ; k<run10; ++ k) // spaces (= 1)
            {
                p.pattern[run00 + k] = textval;
            }
            
            textval = p2.x == 1 ? 0 : 1; // p2 is always black (0)

            for (k=0 ; k<run20; ++ k) // bars (= 0)
            {
                p.pattern[run00 + run10 + k] = textval;
            }

            textval = tmpb.x == 1 ? 0 : 1; // tmpb is always white (1)
            
            for (k=0 ; k<run30; ++ k) // spaces (= 1)
            {
                p.pattern[run00 + run10 + run20 + k] = textval;
            }

            // endGuardFound is set whether or not the code matched, so isFinished reports that
            // decoding reached the tables even for a line that then fails.
            if (!matchLeftPattern (p))
            {
                endGuardFound = true;
                return false; // invalid left pattern detected
            }

            endGuardFound = true;
            leftPos += 4;

            // Running out of runs in the left half clears the flag again before failing.
            if (leftPos >= middleGuardPos)
            {
                endGuardFound = false;
                return false; // not enough data
            }
        }

        // intermediate region
        endGuardFound = true;
        // The middle section is the five runs leftPos to leftPos + 4, with kind 1 at both ends and
        // kind 2 in second and fourth place.
        rightPos = leftPos + 4;

        if (rightPos >= middleGuardPos)
        {
            return false; // not enough data
        }

        p1 = line.runs[leftPos]; // first
        p2b = line.runs[leftPos + 1]; // second
        p2 = line.runs[leftPos + 2]; // third
        IntPoint tmpb = line.runs[leftPos + 3]; // fourth
        IntPoint last = line.runs[rightPos]; // last

        if (p1.x != 1) // should be a bar
        {
            return false;
        }

        if (p2b.x != 2) // should be a space
        {
            return false;
        }

        if (tmpb.x != 2) // should be a space
        {
            return false;
        }

        if (last.x != 1) // should be a bar
        {
            return false;
        }

        float w0 = (float)p1.y;
        float w1 = (float)p2b.y;
        float w2 = (float)p2.y;
        float w3 = (float)tmpb.y;
        float w4 = (float)last.y;
        float candidateWidth = w0 + w1 + w2 + w3 + w4;

        // Width bounds here use the estimates left by the fourth left digit.
        float singleBarWidth = (avg_b_odd + avg_b_even)/2.0f; // check both bars
        float theWidth = singleBarWidth*5.0f;
        float minwidth = 0.0f; // needs to be determined
        float maxwidth = 0.0f; // needs to be determined

        // At singleBarWidth 3, five modules are 15 and the section must be 7.92 to 37.17 wide once
        // the 2.1 factor below is applied.
        if (singleBarWidth < 5.0f) // low scale
        {
            minwidth = (0.7f + singleBarWidth*0.06f)*theWidth*0.6f; // rounding errors matter at low scale
            maxwidth = theWidth*(1.0f + singleBarWidth*0.06f);
        }
        else
        {
            minwidth = theWidth*0.6f;
            maxwidth = theWidth;
        }

        if (candidateWidth < minwidth) // too narrow
        {
            return false;
        }

        float normal = 2.1f;

        if (candidateWidth > maxwidth*normal) // too wide
        {
            return false;
        }

        // The two kind-2 runs of the section must be within a factor of two of each other.
        if (w3 > w1*1.0f*2.0f) // there can be distortions, but not that much
        {
            return false;
        }

        if (w1 > w3*1.0f*2.0f) // there can be distortions, but not that much
        {
            return false;
        }

        // Steps over the five middle runs.
        leftPos += 5; // the first run of the first right digit

        // Refit the estimates from the section's three kind-1 and two kind-2 runs, each taken as
        // one module wide, blended with the five-module unit as after each left digit.
        float smallone = (w0 + w2 + w4)/3.0f;
        float wideone = (w1 + w3)/2.0f;

        float unit_sum = candidateWidth/5.0f; // 1 unit
        avg_b_odd = (smallone + smallone + unit_sum)/3.0f;
        avg_b_even = (wideone + wideone + unit_sum)/3.0f;

        if (leftPos >= middleGuardPos)
        {
            return false; // not enough data
        }

        // Restart the neighbour check so the first right digit is not compared with the last left
        // one.
        prevbarTotalWidth = 0.0f;

        // right digit patterns: space, bar, space, bar
        for (idx = 0; idx < 4; idx++)
        {
            int digit = idx;
            DigitPattern p = rightDigits[digit];
            int k = 0;

            rightPos = leftPos + 3;

            if (rightPos >= middleGuardPos)
            {
                return false; // not enough data
            }

            p1 = line.runs[leftPos]; // space
            p2b = line.runs[leftPos+1]; // bar
            p2 = line.runs[leftPos+2]; // space
            tmpb = line.runs[rightPos]; // last bar

            // Right digits are mirrored, kind 2 first and kind 1 last, so the kind-2 runs w0 and
            // w2 are counted against avg_b_even and the kind-1 runs against avg_b_odd.
            if (p1.x != 2) // should be a space
            {
                return false;
            }

            if (tmpb.x != 1) // should be a bar
            {
                return false;
            }

            w0 = (float)p1.y;
            w1 = (float)p2b.y;
            w2 = (float)p2.y;
            w3 = (float)tmpb.y;
            candidateWidth = w0 + w1 + w2 + w3;

            singleBarWidth = (avg_b_odd + avg_b_even)/2.0f; // average unit width
            theWidth = singleBarWidth*7.0f;
            // Same bounds as on the left, except later digits allow 2.25 rather than 2.3 times
            // seven modules.
            float leftSidePattern = idx == 0 ? 2.75f : 2.25f;
            minwidth = 0.0f; // needs to be determined
            maxwidth = 0.0f;

            if (singleBarWidth < 5.0f) // low scale
            {
                minwidth = (singleBarWidth*0.04f + 0.8f)*theWidth*0.6f; // rounding errors matter at low scale
                maxwidth = theWidth*(singleBarWidth*0.04f + 1.0f)*leftSidePattern;
            }
            else
            {
                minwidth = theWidth*0.6f;
                maxwidth = theWidth*leftSidePattern;
            }

            if ((candidateWidth < minwidth) || (candidateWidth > maxwidth)) // too wide or narrow
            {
                return false;
            }

            if (prevbarTotalWidth > 1)
            {
                if ((prevbarTotalWidth > candidateWidth * 1.4f) || (prevbarTotalWidth < candidateWidth * 0.7)) // allow for some miscalculation, base on the former digit
                {
                    return false;
                }
            }

            prevbarTotalWidth = candidateWidth;

            // This right digit's width over seven, the fallback estimate for both kinds if the
            // counts overflow.
            unit_sum = candidateWidth/7.0f; // 1 unit
            int run00 = (int)(w0/avg_b_even); // primary one
            int run10 = (int)(w1/avg_b_odd);
            int run20 = (int)(w2/avg_b_even);
            int run30 = (int)(w3/avg_b_odd); // primary one

            if (run00 == 0) run00 = 1;

            if (run10 == 0) run10 = 1;

            if (run20 == 0) run20 = 1;

            if (run30 == 0) run30 = 1;

            if ((run00 == 4) && ((run10 > 1) || (run20 > 1) || (run30 > 1))) --run00;

            if ((run10 == 4) && ((run00 > 1) || (run20 > 1) || (run30 > 1))) --run10;

            if ((run20 == 4) && ((run00 > 1) || (run10 > 1) || (run30 > 1))) --run20;

            if ((run30 == 4) && ((run00 > 1) || (run10 > 1) || (run20 > 1))) --run30;

            if (run00 == 5) --run00;

            if (run10 == 5) --run10;

            if (run20 == 5) --run20;

            if (run30 == 5) --run30;

            if (run00 + run10 + run20 + run30 > 7)
            {
                avg_b_even = unit_sum;
                avg_b_odd = unit_sum;

                run00 = (int)(w0/avg_b_even); // primary one
                run10 = (int)(w1/avg_b_odd);
                run20 = (int)(w2/avg_b_even);
                run30 = (int)(w3/avg_b_odd); // primary one

                if (run00 == 0) run00 = 1;

                if (run10 == 0) run10 = 1;

                if (run20 == 0) run20 = 1;

                if (run30 == 0) run30 = 1;

                if ((run00 == 4) && ((run10 > 1) || (run20 > 1) || (run30 > 1))) --run00;

                if ((run10 == 4) && ((run00 > 1) || (run20 > 1) || (run30 > 1))) --run10;

                if ((run20 == 4) && ((run00 > 1) || (run10 > 1) || (run30 > 1))) --run20;

                if ((run30 == 4) && ((run00 > 1) || (run10 > 1) || (run20 > 1))) --run30;

                if (run00 == 5) --run00;

                if (run10 == 5) --run10;

                if (run20 == 5) --run20;

                if (run30 == 5) --run30;

                if (run00 + run10 + run20 + run30 > 7)
                {
                    return false;
                }
            }

            int sum = run00 + run10 + run20 + run30;
            int rest = 7 - run00 - run10 - run20 - run30;

            while (rest > 0) // give the missing modules to the run that fits best
            {
                float dw00 = w0 / ((float)(run00 + 1) * avg_b_even);
                float dw10 = w1 / ((float)(run10 + 1) * avg_b_odd);
                float dw20 = w2 / ((float)(run20 + 1) * avg_b_even);

                float dw30 = w3 / ((float)(run30 + 1) * avg_b_odd);

                // wider runs are weighted by a power of their ratio
                float pw00 = dw00;
                float pw10 = dw10;
                float pw20 = dw20;
                float pw30 = dw30;

                if (run00 == 2)
                {
                    pw00 = dw00*dw00;
                }
                else if (run00 > 2)
                {
                    pw00 = dw00*dw00*dw00;
                }

                if (run10 == 2)
                {
                    pw10 = dw10*dw10;
                }
                else if (run10 > 2)
                {
                    pw10 = dw10*dw10*dw10;
                }

                if (run20 == 2)
                {
                    pw20 = dw20*dw20;
                }
                else if (run20 > 2)
                {
                    pw20 = dw20*dw20*dw20;
                }

                if (run30 == 2)
                {
                    pw30 = dw30*dw30;
                }
                else if (run30 > 2)
                {
                    pw30 = dw30*dw30*dw30;
                }

                if ((pw00 >= pw10) && (pw00 >= pw20) && (pw00 >= pw30)) // run0 is the best alternative
                {
                    run00 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw00 < minAmplitude)
                    {
                        return false;
                    }
                }
                else if ((pw10 >= pw00) && (pw10 >= pw20) && (pw10 >= pw30)) // run1 is the best alternative
                {
                    run10 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw10 < minAmplitude)
                    {
                        return false;
                    }
                }
                else if ((pw20 >= pw00) && (pw20 >= pw10) && (pw20 >= pw30)) // run2 is the best alternative
                {
                    run20 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw20 < minAmplitude)
                    {
                        return false;
                    }
                }
                else if ((pw30 >= pw00) && (pw30 >= pw10) && (pw30 >= pw20)) // run3 is the best alternative
                {
                    run30 += 1; // best guess
                    sum += 1;
                    rest = 7 - sum;

                    if (dw30 < minAmplitude)
                    {
                        return false;
                    }
                }
                else
                {
                    return false; // should not occur!
                }
            }

            // Here smallone is the per-module width of the kind-2 runs and wideone that of the
            // kind-1 runs, so they feed avg_b_even and avg_b_odd respectively.
            smallone = (w0 + w2)/(float)(run00+run20);
            wideone = (w1 + w3)/(float)(run10+run30);

            avg_b_odd = (wideone + wideone + (candidateWidth/7.0f))/3.0f;
            avg_b_even = (smallone + smallone + (candidateWidth/7.0f))/3.0f;
                
            int textval = p1.x == 1 ? 0 : 1; // p1 is always white (1)
            
            for (k=0 ; k<run00; ++ k) // spaces (= 1)
            {
                p.pattern[k] = textval;  
            }
            
            textval = p2b.x == 1 ? 0 : 1; // p2b is always black (0)

            for (k=0 ; k<run10; ++ k) // bars (= 0)
            {
                p.pattern[run00 + k] = textval;
            }
            
            textval = p2.x == 1 ? 0 : 1;

            for (k=0 ; k<run20; ++ k)
            {
                p.pattern[run00 + run10 + k] = textval;
            }

            textval = tmpb.x == 1 ? 0 : 1; // tmpb is always black (0)
            
            for (k=0 ; k<run30; ++ k) // bars (= 0)
            {
                p.pattern[run00 + run10 + run20 + k] = textval;
            }

            // A right digit matching no table entry fails the whole pair; unlike the left side,
            // endGuardFound is not touched.
            if (!matchRightPattern (p))
            {
                return false; // invalid right pattern detected
            }

            leftPos += 4;
        }

        // finally
        startIndex = startGuardPos;
        endIndex = middleGuardPos;

        // verify the check digit
        if (!verifyChecksum())
        {
            return false;
        }

        // Only reached with a valid check digit, so result only ever holds eight digits that
        // passed the checksum.
        buildResult();

        return true; // started and finished. seems ok
    }

    @Override
    public int getFormatId ()
    {
        return 1;
    }

    /**
     * True once a start guard was found on the latest line, even if nothing decoded.
     */
    @Override
    public boolean hasData ()
    {
        return startGuardFound;
    }

    /**
     * Mirrors endGuardFound, which decodeDigits sets once a left digit has reached the tables.
     */
    @Override
    public boolean isFinished ()
    {
        return endGuardFound;
    }

    /**
     * Checks the eighth digit against the first seven, after making sure the halves are in reading
     * order. A leading left digit with even parity means the line was read in the opposite
     * direction; the halves are then swapped with their order reversed, and the first digit must
     * have odd parity afterwards.
     */
    protected boolean verifyChecksum ()
    {
        if (!leftDigits[0].oddParity) // must be odd... otherwise we decoded something wrong
        {
            // let us try it the opposite way
            int gp = 0;
 
            // Exchanging leftDigits[gp] with rightDigits[3 - gp] both swaps the halves and
            // reverses each one, so the digit met last on the line becomes the first.
            for (gp=0; gp<4; ++gp)
            {
                DigitPattern p = leftDigits[gp];
                leftDigits[gp] = rightDigits[3-gp];
                rightDigits[3-gp] = p;
            }
        }
 
        if (!leftDigits[0].oddParity) // must be odd... otherwise we decoded something wrong
        {
                return false;
        }
 
        int sum1 = 0;
        int sum2 = 0;
        int pos = 1;
        int idx;

        // the last right digit is the check digit itself
        for (idx = 2; idx >= 0; --idx)
        {
            // Positions count outwards from the check digit: right[2], right[1], right[0], then
            // left[3] to left[0]; odd positions go to sum1 with weight 3, even ones to sum2 with
            // weight 1.
            DigitPattern p = rightDigits[idx];

            if (pos % 2 == 0)
            {
                sum2 += p.digit;
            }
            else
            {
                sum1 += p.digit;
            }

            ++pos;
        }

        for (idx = 3; idx >= 0; --idx)
        {
            DigitPattern p = leftDigits[idx];

            if (pos % 2 == 0)
            {
                sum2 += p.digit;
            }
            else
            {
                sum1 += p.digit;
            }

            ++pos;
        }

        // For 96385074: sum1 = 7 + 5 + 3 + 9 = 24, sum2 = 0 + 8 + 6 = 14, 24 * 3 + 14 = 86, and 10
        // - 6 = 4 equals the last digit; a remainder of 0 gives 10, mapped to 0 below.
        int checksum = 10 - (sum1*3 + sum2) % 10;

        if (checksum == 10)
        {
            checksum = 0;
        }        

        if (checksum == rightDigits[3].digit) // ok, last digit is correct
        {
            return true;
        }

        return false;
    }

    /**
     * Creates the eight scratch slots; called once by the constructor, after which every decode
     * reuses them.
     */
    protected void allocateDigits ()
    {
        leftDigits = new DigitPattern[4];
        rightDigits = new DigitPattern[4];

        for (int i = 0; i< 4; ++i)
        {
            leftDigits[i] = new DigitPattern();
            rightDigits[i] = new DigitPattern();
        }
    }

    /**
     * Writes the left then the right digits as one eight-character decimal string, such as
     * "96385074".
     */
    protected void buildResult ()
    {
        StringBuilder sb = new StringBuilder ();

        for (int i = 0; i < 4; ++i)
        {
           sb.append (String.valueOf(leftDigits[i].digit));
        }

        for (int i = 0; i < 4; ++i)
        {
            sb.append (String.valueOf(rightDigits[i].digit));
        }

        result = sb.toString ();
    }

    /**
     * Module count between the outer guards, which findGuardPattern multiplies by the guard width
     * through scale.
     */
    protected int getDefaultScale ()
    {
        return 61;
    }
}
