/*
 * Decodes one scan line of alternating runs into text by finding a start character, then reading
 * nine-run characters until a stop character. toText first walks the runs from low to high index;
 * if that finds no complete symbol, it walks again from high to low using the mirrored helpers.
 * findStartForward and findStartBackward match the start pattern and record four width bounds.
 * decodeForward and decodeBackward use those bounds to class each bar and space as narrow or wide,
 * then look the result up in the patterns table. Decoded characters build up in patternBuffer
 * until the stop is seen, buildResult joins them, and the flags and startIndex/endIndex left
 * behind answer the overridden query methods.
 */
package com.belsarix.barcodescansdk;

/**
 * All decoding state lives in instance fields that toText resets and rewrites, so concurrent
 * toText calls on one instance share and overwrite it.
 */
public class BarcodeDecoder extends ScannerBase
{
     public BarcodeDecoder()
    {
        enabled=true;
        // initBuffer has to run before any decode, because decodeForward and decodeBackward copy
        // into existing patternBuffer slots rather than allocating them.
        initBuffer();
    }

    /**
     * One character template or decoded candidate: nine element flags in run order, with bars at
     * even slots and spaces at odd slots, 0 for narrow and 1 for wide.
     */
    static class CharPattern
    {
        /**
         * Position of the matching entry in patterns, set only by matchCharacter; copyFrom does
         * not copy it.
         */
        protected int index;
        protected String character;
        protected int widths[];

        protected CharPattern()
        {
            widths=new int[9];
            index=0;
            character="";
            widths[0]=0;widths[1]=0;widths[2]=0;
            widths[3]=0;widths[4]=0;widths[5]=0;
            widths[6]=0;widths[7]=0;widths[8]=0;
        }

        protected CharPattern(String c,int a, int b, int c1, int d, int e, int f, int g, int h, int i)
        {
            widths=new int[9];
            character=c;
            widths[0]=a;widths[1]=b;widths[2]=c1;
            widths[3]=d;widths[4]=e;widths[5]=f;
            widths[6]=g;widths[7]=h;widths[8]=i;
        }

        /**
         * Compares all nine flags against foreign, whose widths array must be at least as long;
         * character and index are ignored.
         */
        protected boolean matches(CharPattern foreign)
        {
            int c=widths.length;
            for (int i=0;i<c; i++)
            {
                if (widths[i]!=foreign.widths[i])
                    return false;
            }
            return true;
        }

        /**
         * Copies flags and character into this object's own array, so a buffered slot stays
         * unchanged when currentPattern is rewritten; a null source leaves this object as it was.
         */
        protected void copyFrom(CharPattern source)
        {
            if (source==null)
                return;
            int c=widths.length;
            for (int i=0;i<c;i++)
            {
                widths[i]=source.widths[i];
            }
            character=source.character;
        }
    }
    /**
     * Lookup table of 44 templates, each with exactly three wide elements; entry 43 is "*", which
     * findStart* recognises as the start and decode* treats as the stop. Order matters because
     * matchCharacter takes the first match and stores its position.
     */
    protected CharPattern patterns[]={new CharPattern("0",0,0,0,1,1,0,1,0,0),new CharPattern("1",1,0,0,1,0,0,0,0,1),
                                                   new CharPattern("2",0,0,1,1,0,0,0,0,1),new CharPattern("3",1,0,1,1,0,0,0,0,0),
                                                   new CharPattern("4",0,0,0,1,1,0,0,0,1),new CharPattern("5",1,0,0,1,1,0,0,0,0),
                                                   new CharPattern("6",0,0,1,1,1,0,0,0,0),new CharPattern("7",0,0,0,1,0,0,1,0,1),
                                                   new CharPattern("8",1,0,0,1,0,0,1,0,0),new CharPattern("9",0,0,1,1,0,0,1,0,0),
                                                   new CharPattern("A",1,0,0,0,0,1,0,0,1),new CharPattern("B",0,0,1,0,0,1,0,0,1),
                                                   new CharPattern("C",1,0,1,0,0,1,0,0,0),new CharPattern("D",0,0,0,0,1,1,0,0,1),
                                                   new CharPattern("E",1,0,0,0,1,1,0,0,0),new CharPattern("F",0,0,1,0,1,1,0,0,0),
                                                   new CharPattern("G",0,0,0,0,0,1,1,0,1),new CharPattern("H",1,0,0,0,0,1,1,0,0),
                                                   new CharPattern("I",0,0,1,0,0,1,1,0,0),new CharPattern("J",0,0,0,0,1,1,1,0,0),
                                                   new CharPattern("K",1,0,0,0,0,0,0,1,1),new CharPattern("L",0,0,1,0,0,0,0,1,1),
                                                   new CharPattern("M",1,0,1,0,0,0,0,1,0),new CharPattern("N",0,0,0,0,1,0,0,1,1),
                                                   new CharPattern("O",1,0,0,0,1,0,0,1,0),new CharPattern("P",0,0,1,0,1,0,0,1,0),
                                                   new CharPattern("Q",0,0,0,0,0,0,1,1,1),new CharPattern("R",1,0,0,0,0,0,1,1,0),
                                                   new CharPattern("S",0,0,1,0,0,0,1,1,0),new CharPattern("T",0,0,0,0,1,0,1,1,0),
                                                   new CharPattern("U",1,1,0,0,0,0,0,0,1),new CharPattern("V",0,1,1,0,0,0,0,0,1),
                                                   new CharPattern("W",1,1,1,0,0,0,0,0,0),new CharPattern("X",0,1,0,0,1,0,0,0,1),
                                                   new CharPattern("Y",1,1,0,0,1,0,0,0,0),new CharPattern("Z",0,1,1,0,1,0,0,0,0),
                                                   new CharPattern("-",0,1,0,0,0,0,1,0,1),new CharPattern(".",1,1,0,0,0,0,1,0,0),
                                                   new CharPattern(" ",0,1,1,0,0,0,1,0,0),new CharPattern("$",0,1,0,1,0,1,0,0,0),
                                                   new CharPattern("/",0,1,0,1,0,0,0,1,0),new CharPattern("+",0,1,0,0,0,1,0,1,0),
                                                   new CharPattern("%",0,0,0,1,0,1,0,1,0),new CharPattern("*",0,1,0,0,1,0,1,0,0)
    };

    /**
     * Scratch template that each decode call rewrites and then matches; it is never stored itself,
     * only copied into patternBuffer.
     */
    protected CharPattern currentPattern=new CharPattern();
    /**
     * Decoded data characters in order; initBuffer fills all 40 slots, and decoding uses at most
     * 39 of them.
     */
    protected CharPattern patternBuffer[]=new CharPattern[40];
    /**
     * Number of buffered characters; reset whenever a new start is found.
     */
    protected int patternCount=0;

    /**
     * Calibration bounds set from the start character by findStart*; a bar or space of width w
     * counts as wide when w lies closer to the max than to the min.
     */
    float barMinWidth=0.0f;
    float spaceMinWidth=0.0f;
    float barMaxWidth=0.0f;
    float spaceMaxWidth=0.0f;
    private String resultText=null;

    /**
     * startFound and inPattern become true once any character after a start decodes, and finished
     * becomes true only once the stop decodes; toText clears all three before each pass.
     */
    private boolean startFound=false;
    private boolean inPattern=false;
    private boolean finished=false;

    /**
     * Run index of the start character's outer bar and of the stop character's outer bar; after a
     * backward decode endIndex is below startIndex, and both keep their earlier values when a call
     * finds no start.
     */
    public int startIndex=-1;
    public int endIndex=-1;

    /**
     * Set by decode* when it matches "*" with at least one data character already buffered; toText
     * checks it after every successful decode.
     */
    protected boolean stopFound=false;

    /**
     * Linear search of patterns; on a hit it writes the entry's character and position into
     * pattern and returns true, otherwise it returns false.
     */
    private boolean matchCharacter(CharPattern pattern)
    {
        if (pattern==null)
            return false;
        int c=patterns.length;
        for (int i=0;i<c;i++)
            if (patterns[i].matches(pattern))
            {
                pattern.character=patterns[i].character;
                pattern.index=i;
                return true;
            }
        return false;
    }

    /**
     * Reads one character of nine runs from index upward. The runs must alternate kinds
     * 2,1,2,...,2 and each width must lie in the calibrated band; each element is then classed
     * narrow or wide and looked up. A data character is buffered only if the run at index+9 is
     * kind 1 and no wider than spaceMaxWidth, while "*" sets stopFound instead and is not
     * buffered.
     */
    private  boolean decodeForward(int index, ScanLine line)
    {
        int c=line.runIndex;
        // index+9 is the gap after the character, so it must exist even for a stop character,
        // whose gap is never read.
        int stop=index+9;
        if (stop>=c)
            return false;

        int b1=line.runs[index].x;
        if (b1!=2)
            return false;

        b1=line.runs[index+1].x;
        if (b1!=1)
            return false;

        b1=line.runs[index+2].x;
        if (b1!=2)
            return false;

        b1=line.runs[index+3].x;
        if (b1!=1)
            return false;

        b1=line.runs[index+4].x;
        if (b1!=2)
            return false;

        b1=line.runs[index+5].x;
        if (b1!=1)
            return false;

        b1=line.runs[index+6].x;
        if (b1!=2)
            return false;

        b1=line.runs[index+7].x;
        if (b1!=1)
            return false;

        b1=line.runs[index+8].x;
        if (b1!=2)
            return false;

        float bw1=line.runs[index].y;
        float sw1=line.runs[index+1].y;
        float bw2=line.runs[index+2].y;
        float sw2=line.runs[index+3].y;
        float bw3=line.runs[index+4].y;
        float sw3=line.runs[index+5].y;
        float bw4=line.runs[index+6].y;
        float sw4=line.runs[index+7].y;
        float bw5=line.runs[index+8].y;
        // Tolerance factor: 0.50 when the narrowest start bar is under 6, else 0.53. Bars must lie
        // in [barMinWidth*ratio, barMaxWidth/ratio]; for example, barMinWidth 4 and barMaxWidth 10
        // give ratio 0.50 and a band of 2 to 20.
        float idealRatio=0.5f;
        if (barMinWidth<6.0f)
            idealRatio=0.50f;
        else
            idealRatio=0.53f;
        float inverseRatio=1.0f/idealRatio;
        if (bw1>barMaxWidth*inverseRatio)
            return false;
        if (bw2>barMaxWidth*inverseRatio)
            return false;
        if (bw3>barMaxWidth*inverseRatio)
            return false;
        if (bw4>barMaxWidth*inverseRatio)
            return false;
        if (bw5>barMaxWidth*inverseRatio)
            return false;
        if (bw1<barMinWidth*idealRatio)
            return false;
        if (bw2<barMinWidth*idealRatio)
            return false;
        if (bw3<barMinWidth*idealRatio)
            return false;
        if (bw4<barMinWidth*idealRatio)
            return false;
        if (bw5<barMinWidth*idealRatio)
            return false;
        if (sw1>spaceMaxWidth*inverseRatio)
            return false;
        if (sw2>spaceMaxWidth*inverseRatio)
            return false;
        if (sw3>spaceMaxWidth*inverseRatio)
            return false;
        if (sw4>spaceMaxWidth*inverseRatio)
            return false;
        if (sw1<spaceMinWidth*idealRatio)
            return false;
        if (sw2<spaceMinWidth*idealRatio)
            return false;
        if (sw3<spaceMinWidth*idealRatio)
            return false;
        if (sw4<spaceMinWidth*idealRatio)
            return false;

        // build the pattern
        if ((bw1-barMinWidth)<=((float)barMaxWidth-bw1))
            currentPattern.widths[0]=0;
        else currentPattern.widths[0]=1;

        // Each bar, including the first one just above, is wide when (w - barMinWidth) >
        // (barMaxWidth - w), that is when w exceeds the midpoint, and ties count as narrow. With
        // barMinWidth 4 and barMaxWidth 10 the midpoint is 7, so a width of 7 is narrow and 8 is
        // wide; the spaces below use the space bounds the same way.
        if ((bw2-barMinWidth)<=((float)barMaxWidth-bw2))
            currentPattern.widths[2]=0;
        else currentPattern.widths[2]=1;

        if ((bw3-barMinWidth)<=((float)barMaxWidth-bw3))
            currentPattern.widths[4]=0;
        else currentPattern.widths[4]=1;

        if ((bw4-barMinWidth)<=((float)barMaxWidth-bw4))
            currentPattern.widths[6]=0;
        else currentPattern.widths[6]=1;

        if ((bw5-barMinWidth)<=((float)barMaxWidth-bw5))
            currentPattern.widths[8]=0;
        else currentPattern.widths[8]=1;

        if ((sw1-spaceMinWidth)<=((float) spaceMaxWidth -sw1))
            currentPattern.widths[1]=0;
        else currentPattern.widths[1]=1;

        if ((sw2-spaceMinWidth)<=((float) spaceMaxWidth -sw2))
            currentPattern.widths[3]=0;
        else currentPattern.widths[3]=1;

        if ((sw3-spaceMinWidth)<=((float) spaceMaxWidth -sw3))
            currentPattern.widths[5]=0;
        else currentPattern.widths[5]=1;

        if ((sw4-spaceMinWidth)<=((float) spaceMaxWidth -sw4))
            currentPattern.widths[7]=0;
        else currentPattern.widths[7]=1;

        // matchCharacter also fills currentPattern.index, which the checks below compare against
        // 43, the position of "*".
        if (!matchCharacter(currentPattern))
            return false;
        // A data character is rejected once 39 are held, so the buffer never overflows; the stop
        // still ends the symbol.
        if ((patternCount+1)>=patternBuffer.length && 43!=currentPattern.index)
        {
            return false;
        }
        // A stop with nothing buffered, such as "*" right after the start, is rejected so that
        // toText falls back to searching for a start.
        if (43==currentPattern.index)
        {
            if (patternCount>0)
            {
                stopFound = true;
                return true;
            }
            else
            {
                return false;
            }
        } else {

            // verify that next character is a space and its width is OK
            IntPoint nextPoint = line.runs[stop];
            // The gap run after a data character must be kind 1 and no wider than the start's wide
            // space.
            b1 = nextPoint.x;
            if (b1 != 1)
                return false;
            if (nextPoint.y > spaceMaxWidth)
                return false;
            // copyFrom keeps the buffered slot independent of currentPattern, which the next call
            // overwrites.
            patternBuffer[patternCount].copyFrom(currentPattern);
            patternCount++;
        }

        return true;
    }

    /**
     * Mirror of decodeForward: reads runs index, index-1, ..., index-8 and fills the same nine
     * slots in that reading order, with the gap at index-9. It shares currentPattern,
     * patternBuffer and the calibration bounds, so it relies on findStartBackward having run for
     * this symbol.
     */
    private  boolean decodeBackward(int index, ScanLine line)
    {
        int c=line.runIndex;
        int stop=index-9;
        if (stop<0)
            return false;

        int b1=line.runs[index].x;
        if (b1!=2)
            return false;

        b1=line.runs[index-1].x;
        if (b1!=1)
            return false;

        b1=line.runs[index-2].x;
        if (b1!=2)
            return false;

        b1=line.runs[index-3].x;
        if (b1!=1)
            return false;

        b1=line.runs[index-4].x;
        if (b1!=2)
            return false;

        b1=line.runs[index-5].x;
        if (b1!=1)
            return false;

        b1=line.runs[index-6].x;
        if (b1!=2)
            return false;

        b1=line.runs[index-7].x;
        if (b1!=1)
            return false;

        b1=line.runs[index-8].x;
        if (b1!=2)
            return false;

        float bw1=line.runs[index].y;
        float sw1=line.runs[index-1].y;
        float bw2=line.runs[index-2].y;
        float sw2=line.runs[index-3].y;
        float bw3=line.runs[index-4].y;
        float sw3=line.runs[index-5].y;
        float bw4=line.runs[index-6].y;
        float sw4=line.runs[index-7].y;
        float bw5=line.runs[index-8].y;
        float idealRatio=0.5f;
        if (barMinWidth<6.0f)
            idealRatio=0.50f;
        else
            idealRatio=0.53f;
        float inverseRatio=1.0f/idealRatio;
        if (bw1>barMaxWidth*inverseRatio)
            return false;
        if (bw2>barMaxWidth*inverseRatio)
            return false;
        if (bw3>barMaxWidth*inverseRatio)
            return false;
        if (bw4>barMaxWidth*inverseRatio)
            return false;
        if (bw5>barMaxWidth*inverseRatio)
            return false;
        if (bw1<barMinWidth*idealRatio)
            return false;
        if (bw2<barMinWidth*idealRatio)
            return false;
        if (bw3<barMinWidth*idealRatio)
            return false;
        if (bw4<barMinWidth*idealRatio)
            return false;
        if (bw5<barMinWidth*idealRatio)
            return false;
        if (sw1>spaceMaxWidth*inverseRatio)
            return false;
        if (sw2>spaceMaxWidth*inverseRatio)
            return false;
        if (sw3>spaceMaxWidth*inverseRatio)
            return false;
        if (sw4>spaceMaxWidth*inverseRatio)
            return false;
        if (sw1<spaceMinWidth*idealRatio)
            return false;
        if (sw2<spaceMinWidth*idealRatio)
            return false;
        if (sw3<spaceMinWidth*idealRatio)
            return false;
        if (sw4<spaceMinWidth*idealRatio)
            return false;

        // build the pattern
        if ((bw1-barMinWidth)<=((float)barMaxWidth-bw1))
            currentPattern.widths[0]=0;
        else currentPattern.widths[0]=1;

        if ((bw2-barMinWidth)<=((float)barMaxWidth-bw2))
            currentPattern.widths[2]=0;
        else currentPattern.widths[2]=1;

        if ((bw3-barMinWidth)<=((float)barMaxWidth-bw3))
            currentPattern.widths[4]=0;
        else currentPattern.widths[4]=1;

        if ((bw4-barMinWidth)<=((float)barMaxWidth-bw4))
            currentPattern.widths[6]=0;
        else currentPattern.widths[6]=1;

        if ((bw5-barMinWidth)<=((float)barMaxWidth-bw5))
            currentPattern.widths[8]=0;
        else currentPattern.widths[8]=1;

        if ((sw1-spaceMinWidth)<=((float) spaceMaxWidth -sw1))
            currentPattern.widths[1]=0;
        else currentPattern.widths[1]=1;

        if ((sw2-spaceMinWidth)<=((float) spaceMaxWidth -sw2))
            currentPattern.widths[3]=0;
        else currentPattern.widths[3]=1;

        if ((sw3-spaceMinWidth)<=((float) spaceMaxWidth -sw3))
            currentPattern.widths[5]=0;
        else currentPattern.widths[5]=1;

        if ((sw4-spaceMinWidth)<=((float) spaceMaxWidth -sw4))
            currentPattern.widths[7]=0;
        else currentPattern.widths[7]=1;

        if (!matchCharacter(currentPattern))
            return false;
        if ((patternCount+1)>=patternBuffer.length && 43!=currentPattern.index)
            return false;

        if (43==currentPattern.index)
        {
            if (patternCount>0)
            {
                stopFound=true;
                return true;
            } else
            {
                return false;
            }
        } else
        {

            // verify that prev character is a space and its width is OK
            IntPoint nextPoint=line.runs[stop];
            b1=nextPoint.x;
            if (b1!=1)
                return false;
            if (nextPoint.y>spaceMaxWidth)
                return false;
            patternBuffer[patternCount].copyFrom(currentPattern);
            patternCount++;
        }

        return true;
    }


    /**
     * Tests whether runs index..index+9 form the start character plus its trailing gap, using
     * pairwise width comparisons rather than fixed thresholds; for example, narrow bars 1, 2 and 5
     * must not exceed the wide space sw1, and wide bars 3 and 4 must exceed both of the first two
     * narrow bars. On success it calibrates the four bounds and clears patternCount; on failure it
     * leaves them untouched.
     */
    private boolean  findStartForward(int index, ScanLine line)
    {
        int c=line.runIndex;
        // Index 0 is rejected, so a start needs at least one run before it, and run index+29 must
        // exist, which leaves room for two more characters with their gaps.
        if (index<=0)
            return false;
        int stop=index+29;
        if (stop>=c)
            return false;

        int b1=line.runs[index].x;
        if (b1!=2)
            return false;

        b1=line.runs[index+1].x;
        if (b1!=1)
            return false;

        float bw1=line.runs[index].y;
        float sw1=line.runs[index+1].y;
        if (bw1>sw1)
            return false;

        b1=line.runs[index+2].x;
        if (b1!=2)
            return false;
        float bw2=line.runs[index+2].y;
        if (bw2>sw1)
            return false;

        b1=line.runs[index+3].x;
        if (b1!=1)
            return false;
        float sw2=line.runs[index+3].y;
        if (sw1<=sw2)
            return false;

        b1=line.runs[index+4].x;
        if (b1!=2)
            return false;
        float bw3=line.runs[index+4].y;
        if (bw3<=bw1 || bw3<=bw2 || sw2>bw3)
            return false;

        b1=line.runs[index+5].x;
        if (b1!=1)
            return false;
        float sw3=line.runs[index+5].y;
        if (sw1<=sw3 || sw3>bw3)
            return false;

        b1=line.runs[index+6].x;
        if (b1!=2)
            return false;
        float bw4=line.runs[index+6].y;
        if (sw2>bw4 || sw3>bw4 || bw4<=bw1 || bw4<=bw2)
            return false;

        b1=line.runs[index+7].x;
        if (b1!=1)
            return false;
        float sw4=line.runs[index+7].y;
        if (sw1<=sw4 || sw4>bw3 || sw4>bw4)
            return false;
        b1=line.runs[index+8].x;
        if (b1!=2)
            return false;
        float bw5=line.runs[index+8].y;
        if (bw5>sw1 || bw3<=bw5 || bw4<=bw5)
            return false;
        b1=line.runs[index+9].x;
        if (b1!=1)
            return false;
        float sw5=line.runs[index+9].y;
        if (sw5>sw1)
            return false;

        // Narrow bars must agree within the tolerance. For bw1 = 4, scaleFactor is 0.50 and sd is
        // 2, so bw2 must lie in [2, 8].
        float scaleFactor=0.53f;
        if (bw1<6.0f)
            scaleFactor=0.50f; // wider tolerance for narrow bars
        float sd=1.0f/scaleFactor;
        if (bw1>bw2*sd)
            return false;
        if (bw1<bw2*scaleFactor)
            return false;
        if (bw1>bw5*sd)
            return false;
        if (bw1<bw5*scaleFactor)
            return false;
        if (bw2>bw5*sd)
            return false;
        if (bw2<bw5*scaleFactor)
            return false;

        // check space dimensions
        if (sw5>sw1)
            return false;
        if (bw3>bw4*sd)
            return false;
        if (bw3<bw4*scaleFactor)
            return false;
        // The wide space must be at least 0.55 times the sum of two narrow spaces; with sw2 = sw3
        // = 3, sw1 must reach 3.3.
        if (sw1<(sw2+sw3)*0.55)
            return false;

        if (sw2>sw4*sd)
            return false;
        if (sw2<sw4*scaleFactor)
            return false;
        if (sw2>sw3*sd)
            return false;
        if (sw2<sw3*scaleFactor)
            return false;
        if (sw3>sw4*sd)
            return false;
        if (sw3<sw4*scaleFactor)
            return false;

        // on yes, we have a match!
        // init data
        barMinWidth=bw1;
        if (bw2<bw1)
            barMinWidth=bw2;
        if (bw5<barMinWidth)
            barMinWidth=bw5;

        spaceMinWidth=sw2;
        if (sw3<sw2)
            spaceMinWidth=sw3;
        if (sw4<spaceMinWidth)
            spaceMinWidth =sw4;

        // barMaxWidth averages the two wide bars, so bw3 9 and bw4 11 give 10, while spaceMaxWidth
        // is the single wide space. Together with the minimums above, these become the bands and
        // midpoints that decode* uses for every later character of this symbol.
        barMaxWidth=(bw3+bw4)/2.0f;
        spaceMaxWidth=sw1;
        patternCount=0;
        return true;
    }

    /**
     * Mirror of findStartForward that reads runs from index down to index-9 and requires run
     * index-29 to exist.
     */
    private boolean  findStartBackward(int index, ScanLine line)
    {
        int c=line.runIndex;
        if (index<=0)
            return false;
        int stop=index-29;
        if (stop<0)
            return false;

        int b1=line.runs[index].x;
        if (b1!=2)
            return false;

        b1=line.runs[index-1].x;
        if (b1!=1)
            return false;

        float bw1=line.runs[index].y;
        float sw1=line.runs[index-1].y;
        if (bw1>sw1)
            return false;

        b1=line.runs[index-2].x;
        if (b1!=2)
            return false;
        float bw2=line.runs[index-2].y;
        if (bw2>sw1)
            return false;

        b1=line.runs[index-3].x;
        if (b1!=1)
            return false;
        float sw2=line.runs[index-3].y;
        if (sw1<=sw2)
            return false;

        b1=line.runs[index-4].x;
        if (b1!=2)
            return false;
        float bw3=line.runs[index-4].y;
        if (bw3<=bw1 || bw3<=bw2 || sw2>bw3)
            return false;

        b1=line.runs[index-5].x;
        if (b1!=1)
            return false;
        float sw3=line.runs[index-5].y;
        if (sw1<=sw3 || sw3>bw3)
            return false;

        b1=line.runs[index-6].x;
        if (b1!=2)
            return false;
        float bw4=line.runs[index-6].y;
        if (sw2>bw4 || sw3>bw4 || bw4<=bw1 || bw4<=bw2)
            return false;

        b1=line.runs[index-7].x;
        if (b1!=1)
            return false;
        float sw4=line.runs[index-7].y;
        if (sw1<=sw4 || sw4>bw3 || sw4>bw4)
            return false;
        b1=line.runs[index-8].x;
        if (b1!=2)
            return false;
        float bw5=line.runs[index-8].y;
        if (bw5>sw1 || bw3<=bw5 || bw4<=bw5)
            return false;
        b1=line.runs[index-9].x;
        if (b1!=1)
            return false;
        float sw5=line.runs[index-9].y;
        if (sw5>sw1)
            return false;

        float scaleFactor=0.53f;
        if (bw1<6.0f)
            scaleFactor=0.50f; // wider tolerance for narrow bars
        float sd=1.0f/scaleFactor;
        if (bw1>bw2*sd)
            return false;
        if (bw1<bw2*scaleFactor)
            return false;
        if (bw1>bw5*sd)
            return false;
        if (bw1<bw5*scaleFactor)
            return false;
        if (bw2>bw5*sd)
            return false;
        if (bw2<bw5*scaleFactor)
            return false;

        // check space dimensions
        if (sw5>sw1)
            return false;
        if (bw3>bw4*sd)
            return false;
        if (bw3<bw4*scaleFactor)
            return false;
        if (sw1<(sw2+sw3)*scaleFactor)
            return false;

        if (sw2>sw4*sd)
            return false;
        if (sw2<sw4*scaleFactor)
            return false;
        if (sw2>sw3*sd)
            return false;
        if (sw2<sw3*scaleFactor)
            return false;
        if (sw3>sw4*sd)
            return false;
        if (sw3<sw4*scaleFactor)
            return false;

        // on yes, we have a match!
        // init data
        barMinWidth=bw1;
        if (bw2<bw1)
            barMinWidth=bw2;
        if (bw5<barMinWidth)
            barMinWidth=bw5;

        spaceMinWidth=sw2;
        if (sw3<sw2)
            spaceMinWidth=sw3;
        if (sw4<spaceMinWidth)
            spaceMinWidth=sw4;

        barMaxWidth=(bw3+bw4)/2.0f;
        spaceMaxWidth=sw1;
        patternCount=0;
        return true;
    }

    /**
     * Allocates every slot once; decode* later overwrite the slots in place.
     */
    private void initBuffer()
    {
        int c=patternBuffer.length;
        for (int i=0;i<c;i++)
        {
            patternBuffer[i]=new CharPattern();
        }
    }

    /**
     * Joins buffered characters in decode order; resultText stays null when nothing is buffered,
     * and the stop character is never part of the text.
     */
    protected void buildResult()
    {
        resultText=null;
        if (patternCount<=0)
            return;
        if (patternCount>=patternBuffer.length)
        {
            return;
        }
        StringBuilder sb=new StringBuilder();
        for (int i=0;i< patternCount;i++)
          sb.append(patternBuffer[i].character);
        resultText=sb.toString();
    }

    /**
     * Tries a forward pass, then a backward pass, and returns the text of the first symbol whose
     * stop is reached, or null if neither pass completes or line is null; quietZone is not read.
     * Each pass is a two-state loop: state 0 hunts for a start one run at a time, and state 1
     * decodes a character and steps 10 runs (nine elements plus the gap).
     */
    @Override
    public String toText(ScanLine line, boolean quietZone)
    {
        // Flags are cleared before the null check, so a null line leaves isReady and hasData
        // false.
        inPattern=false;
        startFound=false;
        finished=false;
        resultText=null;

        stopFound=false;
        if (line==null)
            return null;
        int state=0;
        int index=0;
        int c=line.runIndex;
        int stopIndex=c-9;
        int size=patternBuffer.length;

        do
        {
            if (state==0)
            {
               if (index+29<c && line.runs[index].x==2)
               {
                  if (findStartForward(index, line))
                  {
                      stopFound=false;
                      startIndex=index;
                      patternCount=0;
                      state=1;
                      // Skips the start's nine runs and its gap. For example, a start at 5 puts
                      // the first data character at 15 and the next at 25, and a stop found at 35
                      // gives endIndex 43.
                      index+=10;
                  } else {
                      index++;
                  }
               } else {
                   index++;
               }
            } else
            {

                if (decodeForward(index, line))
                {
                   inPattern=true;
                   startFound=true;
                   if (stopFound)
                   {
                      endIndex=index+8;
                      buildResult();
                      finished=true;
                      return resultText;
                   } else {
                       index+=10;
                   }
                } else {
                    // On a failed character the partial buffer is abandoned and the start search
                    // resumes one run past the failing position, not past startIndex.
                    state=0;
                    index++;
                }
            }

        } while (index<=stopIndex);

        // Forward-pass flags are cleared so that the query methods describe the backward pass
        // only.
        inPattern = false;
        startFound = false;
        finished = false;
        resultText = null;

        // no forward decoding found anything, let's try backward decoding
        state = 0;
        // The backward pass starts at the last run and steps down; a start at index 120 puts the
        // next character at 110.
        index = c - 1;
        stopIndex = 8;
        do
        {
            if (state == 0)
            {
                if (index - 29 >= 0 && line.runs[index].x == 2)
                {
                    if (findStartBackward(index, line))
                    {
                        stopFound = false;
                        startIndex = index;
                        patternCount = 0;
                        state = 1;
                        index -= 10;
                    } else
                    {
                        index--;
                    }
                } else
                {
                    index--;
                }
            } else
            {

                if (decodeBackward(index, line))
                {
                    inPattern = true;
                    startFound = true;
                    if (stopFound)
                    {
                        // endIndex lands below startIndex here; for example, a start at 120 and a
                        // stop at 90 give endIndex 82, which getStartOffset and getEndOffset put
                        // back into low/high order.
                        endIndex = index - 8;
                        buildResult();
                        finished = true;
                        return resultText;
                    } else
                    {
                        index -= 10;
                    }
                } else
                {
                    state = 0;
                    index--;
                }
            }

        } while (index >= stopIndex);

        return null;
    }
    /**
     * True only after the most recent toText call decoded a stop.
     */
    @Override
    public boolean isReady() {
        if (!finished)
            return false;
        if (!startFound)
            return false;
        return true;
    }

    /**
     * Accepts only the id that getFormatId reports.
     */
    @Override
    public boolean supportsFormat(int formatId) {
        return formatId == 6;
    }

    /**
     * Returns the higher of the two run indices, so forward and backward results report the span
     * the same way round; startIndex 120 and endIndex 82 give 120.
     */
    @Override
    public int getEndOffset() {
        if (endIndex<startIndex)
            return startIndex;
        return endIndex;
    }

    /**
     * Returns the lower run index, which is 82 in the example above.
     */
    @Override
    public int getStartOffset() {
        if (endIndex<startIndex)
            return endIndex;
        return startIndex;
    }

    @Override
    public int getFormatId() {
        return 6;
    }

    /**
     * True once any data or stop character decoded in the last pass run, even if the symbol never
     * completed.
     */
    @Override
    public boolean hasData() {
        return inPattern;
    }

    @Override
    public boolean isChecksumValid() {
        return false;
    }

    /**
     * Reports startFound, which is set by any character decoded after a start rather than only by
     * a completed symbol; isReady is the check for completion.
     */
    @Override
    public boolean isFinished() {
        return startFound;
    }
    
}
