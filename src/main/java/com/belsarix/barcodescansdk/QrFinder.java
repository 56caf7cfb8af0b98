/*
 * Finds a QR code in an 8-bit grayscale frame, rectifies it and decodes it. detect scans every
 * second row for dark-light-dark-light-dark runs shaped like a finder pattern. tryAddCandidate
 * confirms each hit with vertical and horizontal cross scans and keeps its centre and module size
 * in candidates. hasFinderRow pairs candidates by size and distance, and tryFormTriplet accepts
 * three that form a near right angle, completes the fourth corner, then runs orderCorners,
 * hasFinderRatio, searchTriplets and sampleMatrix in that order. sampleMatrix resamples the quad
 * into binaryImage, measures the module grid, fills sampledGrid and passes it to MatrixDecoder;
 * the text lands in label and the corners in the getters.
 */
package com.belsarix.barcodescansdk;

import java.lang.reflect.Array;

/**
 * Every buffer, candidate vector and corner is an instance field reused from frame to frame. The
 * private methods hand results to each other through these fields (corners, offsetX and offsetY,
 * sampleCount, binaryImage) rather than through return values, so one instance works on one frame
 * at a time.
 */
public class QrFinder {

    // ---- Fields ----
    protected String label;
    /**
     * Minimum gray-level step, in 0 to 255 units, that counts as an edge in every scan: a drop of
     * more than this is a darkening edge and a rise of more than this a brightening one. detect
     * cycles it through 7, 19 and 14 on successive calls.
     */
    protected int scanOffset;
    /**
     * Row-major 8-bit luminance, read unsigned through & 0xff. It must be set, with pixelCount and
     * stride, before detect runs; detect does nothing while it is null.
     */
    protected byte[] grayPixels;
    /**
     * Total bytes in grayPixels. detect derives height as pixelCount / stride, and fillBinaryRow
     * reads indexes outside 0..pixelCount as gray value 0.
     */
    protected int pixelCount;
    /**
     * Frame size in pixels, set by detect from stride and pixelCount at the start of each frame.
     */
    protected int height;
    protected int width;
    /**
     * Row length of grayPixels in bytes; detect also takes it as the frame width, so rows carry no
     * padding.
     */
    public int stride;
    /**
     * Ring buffer of the last five run lengths on the current row, written at runIndex. Dark and
     * light runs alternate, and inRun is true while the scan is inside a dark run, entered on a
     * darkening edge and left on a brightening one.
     */
    private int[] stateRuns;
    private int runIndex;
    private boolean inRun;

    /**
     * Pool of 200 preallocated vectors; only the first candidateCount are valid, with x and y the
     * pattern centre in pixels and size the module size estimate.
     */
    private Vector3f[] candidates;

    /**
     * Number of valid candidates; detect zeroes it each frame. Several thresholds tighten once it
     * passes 5, 6, 7 or 9, so later candidates face stricter checks than early ones.
     */
    private int candidateCount;
    /**
     * 200 by 200 symmetric table of squared distances between candidates, -1 where a pair was not
     * recorded. hasFinderRow clears only the candidateCount by candidateCount block it uses.
     */
    private float[][] distanceMatrix;

    protected float focus;
    /**
     * Set by detect on success and never reset in this class; the getters return -1 until it is
     * true.
     */
    protected boolean found;
    /**
     * Working corners of the current triple: P is the right-angle finder, Q and S its two
     * neighbours and R the computed fourth corner. After orderCorners they go round the quad in
     * one direction, and hasFinderRatio moves them outward from the finder centres.
     */
    private Vector3f cornerP;
    private Vector3f cornerQ;
    private Vector3f cornerR;
    private Vector3f cornerS;
    /**
     * Only written by orderCorners, which leaves it referring to the same object as cornerS after
     * a swap.
     */
    private Vector3f spareCorner;
    /**
     * Copies of P, Q, S and R taken when detect succeeds; the public getters read only these, so
     * later failed frames do not change them.
     */
    private Vector3f finderTopLeft;
    private Vector3f finderTopRight;
    private Vector3f finderBottomLeft;
    private Vector3f finderBottomRight;

    /**
     * Doubled share of 1s that probeStripe needs to call a cell 1: 0.6 while scanOffset is 7 and
     * 0.8 otherwise, so more than 30% or 40% of the inner area must be 1.
     */
    private float binarizeRatio;

    /**
     * Rectified bit image with one row per line parallel to the P-Q edge and row length
     * sampleCount. 1 marks a pixel reached after a darkening edge and 0 one after a brightening
     * edge.
     */
    protected byte[] binaryImage;
    /**
     * Per-sample unit steps (-1, 0 or 1) along the P-Q edge, built by searchTriplets and replayed
     * by fillBinaryRow from each row start; both hold 2 * min(width, height) entries.
     */
    private byte[] stepX;
    private byte[] stepY;
    /**
     * Number of valid step entries, and so the length of each binaryImage row; searchTriplets
     * resets it to 0 before rebuilding.
     */
    protected int sampleCount;

    /**
     * Up to 50 triples already tried in the current frame, so tryFormTriplet does not retry them.
     * hasFinderRow resets seedCount, and triples beyond 50 are not recorded.
     */
    private SortedTriple[] seeds;
    private int seedCount;
    /**
     * Cell x and y positions from the previous sampled row, indexed by column, used to steer the
     * next row; only the first 150 columns are stored.
     */
    private float[] xs;
    private float[] ys;
    /**
     * Sampled module bits, gridSize by gridSize in row-major order; 22500 bytes fit a 150 by 150
     * grid.
     */
    protected byte[] sampledGrid;
    /**
     * Rows sampled so far and cells per row; sampleMatrix rejects a grid whose row count does not
     * reach gridSize.
     */
    protected int gridRow;
    protected int gridSize;
    /**
     * Edge corrections in pixels set by each probeStripe call: negative when the far edge was
     * pulled in, positive when the near edge was pushed in, 0 when neither moved.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Set to 30 whenever detect locates and decodes a code.
     */
    protected int resultAge;
    /**
     * Fed a square grid by sampleMatrix; its text field becomes label after a successful decode.
     */
    protected MatrixDecoder decoder;

    /**
     * Size of binaryImage as allocated; sampleMatrix refuses quads whose rectified image needs
     * this many bytes or more.
     */
    private int binaryCapacity;
    /**
     * When true, a decoded result is kept only if the four corners pass
     * LineIntersection.segmentsIntersectHalfCoords.
     */
    protected boolean verifyGeometry;

    // ---- Constructor ----
    protected QrFinder() {
        // scanOffset starts at 14 so the first detect switches to 7; xs, ys and sampledGrid are
        // sized for grids up to 150 modules across.
        this.label = "QR test";
        this.scanOffset = 14;
        this.grayPixels = null;
        this.pixelCount = 0;
        this.height = 0;
        this.width = 0;
        this.stride = 0;
        this.stateRuns = new int[5];
        this.runIndex = 0;
        this.inRun = false;
        this.candidates = null;
        this.candidateCount = 0;
        this.distanceMatrix = null;
        this.focus = 0.0f;
        this.found = false;
        this.cornerP = new Vector3f();
        this.cornerQ = new Vector3f();
        this.cornerR = new Vector3f();
        this.cornerS = new Vector3f();
        this.spareCorner = new Vector3f();
        this.finderTopLeft = new Vector3f();
        this.finderTopRight = new Vector3f();
        this.finderBottomLeft = new Vector3f();
        this.finderBottomRight = new Vector3f();
        this.binarizeRatio = 0.8f;
        this.binaryImage = null;
        this.stepX = null;
        this.stepY = null;
        this.sampleCount = 0;
        this.binaryCapacity = 0;
        this.xs = new float[150];
        this.ys = new float[150];
        this.sampledGrid = new byte[22500];
        this.gridRow = 0;
        this.gridSize = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.resultAge = 0;
        this.decoder = new MatrixDecoder();
        this.seeds = new SortedTriple[50];
        this.seedCount = 0;
        this.verifyGeometry = false;
        initCandidates();
        initSeeds();
        initDistanceMatrix();
    }

    // ---- Methods ----
    private float darkRatio(int originX, int originY, float cellSize) {
        // Scores a 7 by 7 cell window of binaryImage, top-left at (originX, originY), against a
        // finder template by Chebyshev distance d from its centre: d up to 1.5 cells should be 1,
        // up to 2.5 cells 0 and up to 3.5 cells 1. It returns the share of window pixels holding
        // the opposite bit, so 0 is a perfect finder and sampleOK looks for the minimum. Example:
        // cellSize 4 gives a 28 by 28 window centred 14 pixels in; endX is clamped to the row
        // length sampleCount.
        float outerRadius = 3.5f * cellSize;
        int half = (int) outerRadius;
        int centerX = originX + half;
        int centerY = originY + half;
        int span = (int) (7.0f * cellSize);
        int endX = originX + span;
        int endY = originY + span;
        if (endX > this.sampleCount) {
            endX = this.sampleCount;
        }
        float innerRadius = 1.5f * cellSize;
        float ringRadius = 2.5f * cellSize;
        int matches = 0;
        int total = 0;
        int x = originX;
        for (int y = originY; y < endY; y++) {
            float dy = y - centerY;
            if (dy < 0.0f) {
                dy = -dy;
            }
            for (x = originX; x < endX; x++) {
                byte pixel = this.binaryImage[this.sampleCount * y + x];
                float dx = x - centerX;
                if (dx < 0.0f) {
                    dx = -dx;
                }
                // Chebyshev distance from the pattern centre
                float distance = dy < dx ? dx : dy;
                if (distance <= innerRadius ? pixel == 0 : distance <= ringRadius ? pixel == 1 : distance <= outerRadius && pixel == 0) {
                    matches++;
                }
                total++;
            }
        }
        return (float) matches / total;
    }

    /**
     * Decides the bit of one grid cell, the stripeW by stripeH box at (startX, startY) in
     * binaryImage, and measures how far its edges should move. The bit is 1 when twice the count
     * of 1s in the inner box, trimmed by a sixth on each side, over the inner area exceeds
     * binarizeRatio. Example: a 6 by 6 cell has a 1-pixel margin and a 4 by 4 inner area; 7 ones
     * give 14 / 16 = 0.875 > 0.8, so 1.
     */
    private int probeStripe(float startX, float startY, float stripeW, float stripeH, int rowStride, int rowCount) {
        // Offsets are reset first so the early returns, for boxes under one pixel or starting past
        // rowStride or rowCount, report no edge movement and bit 0.
        this.offsetX = 0;
        this.offsetY = 0;
        if (stripeH < 1.0f) {
            return 0;
        }
        if (stripeW < 1.0f) {
            return 0;
        }
        int bottom = (int) (startY + stripeH);
        int right = (int) (startX + stripeW);
        // Boxes crossing the right or bottom edge are clipped to it instead of rejected.
        if (right > rowStride) {
            if (rowStride <= startX) {
                return 0;
            }
            right = rowStride;
        }
        if (bottom > rowCount) {
            if (rowCount <= startY) {
                return 0;
            }
            bottom = rowCount;
        }
        int marginX = (int) (stripeW / 6.0f);
        int marginY = (int) (stripeH / 6.0f);
        int left = (int) startX;
        int innerLeft = left + marginX;
        int top = (int) startY;
        int innerTop = top + marginY;
        int innerRight = right - marginX;
        int innerBottom = bottom - marginY;
        int sum = 0;
        for (int y = innerTop; y < innerBottom; y++) {
            int rowBase = y * rowStride;
            for (int x = innerLeft; x < innerRight; x++) {
                sum += this.binaryImage[rowBase + x];
            }
        }
        int value;
        if ((float) (sum * 2) / ((innerBottom - innerTop) * (innerRight - innerLeft)) > this.binarizeRatio) {
            value = 1;
        } else {
            value = 0;
        }
        int midX = (int) ((right + startX) / 2.0f);
        int midY = (int) ((bottom + startY) / 2.0f);
        int stripeHeight = bottom - top;
        // A column agrees with a 0 cell when fewer than three quarters of its pixels are 1, and
        // with a 1 cell when more than a quarter are 1; the stripe shrinks over columns that
        // disagree. Example: height 8 gives a limit of 6 and a slack of 2.
        int columnLimit = stripeHeight * 3 / 4;
        int columnSlack = stripeHeight - columnLimit;
        // Pull the right edge inwards while the columns disagree with the cell value
        int x = right - 1;
        while (x > midX) {
            int columnSum = 0;
            for (int y = top; y < bottom; y++) {
                columnSum += this.binaryImage[y * rowStride + x];
            }
            if (value == 0 ? columnSum < columnLimit : columnSum > columnSlack) {
                break;
            }
            x--;
            this.offsetX--;
        }
        // The left edge is tried only when the right edge did not move, so offsetX reports one
        // side: negative for a pulled-in right edge, positive for a pushed-in left edge. The
        // caller adds it to the cell's x.
        if (this.offsetX == 0) {
            x = left;
            while (x < midX) {
                int columnSum = 0;
                for (int y = top; y < bottom; y++) {
                    columnSum += this.binaryImage[y * rowStride + x];
                }
                if (value == 0 ? columnSum < columnLimit : columnSum > columnSlack) {
                    break;
                }
                x++;
                this.offsetX++;
            }
        }
        int stripeWidth = right - left;
        int rowLimit = stripeWidth * 3 / 4;
        int rowSlack = stripeWidth - rowLimit;
        // Rows are handled the same way against three quarters of the clipped width, giving
        // offsetY, which moves the next probe up or down.
        int y = bottom - 1;
        while (y > midY) {
            int rowBase = y * rowStride;
            int rowSum = 0;
            for (int column = left; column < right; column++) {
                rowSum += this.binaryImage[rowBase + column];
            }
            if (value == 0 ? rowSum < rowLimit : rowSum > rowSlack) {
                break;
            }
            y--;
            this.offsetY--;
        }
        if (this.offsetY == 0) {
            y = top;
            while (y < midY) {
                int rowBase = y * rowStride;
                int rowSum = 0;
                for (int column = left; column < right; column++) {
                    rowSum += this.binaryImage[rowBase + column];
                }
                if (value == 0 ? rowSum < rowLimit : rowSum > rowSlack) {
                    // Returning here gives the same result as leaving the loop; offsetY keeps the
                    // rows skipped so far.
                    return value;
                }
                y++;
                this.offsetY++;
            }
        }
        return value;
    }

    /**
     * Marks the count by count corner of distanceMatrix as unrecorded with -1, which the > 0 tests
     * in findTriplet skip.
     */
    private void clearDistances(int count) {
        for (int i = 0; i < count; i++) {
            for (int m = 0; m < count; m++) {
                this.distanceMatrix[i][m] = -1.0f;
            }
        }
    }

    /**
     * Records a tried triple in the next preallocated SortedTriple; once all 50 slots are used,
     * further triples are dropped and can be tried again.
     */
    private void addSeed(int first, int second, int third) {
        if (this.seedCount >= this.seeds.length) {
            return;
        }
        this.seeds[this.seedCount].set(first, second, third);
        this.seedCount++;
    }

    /**
     * Stores the squared distance in both [i][j] and [j][i], but only when it lies within
     * [minDistSq, maxDistSq]; otherwise the -1 from clearDistances stays and the pair is never
     * used.
     */
    private void recordDistance(Vector3f start, Vector3f end, float minDistSq, float maxDistSq, int i, int j) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float dist2 = dx * dx + dy * dy;
        if (dist2 < minDistSq) {
            return;
        }
        if (dist2 > maxDistSq) {
            return;
        }
        this.distanceMatrix[i][j] = dist2;
        this.distanceMatrix[j][i] = dist2;
    }

    /**
     * True when (x, y) lies within a square of half-width four module sizes around any accepted
     * candidate. detect crosses the same finder on several rows, and this keeps one candidate per
     * pattern; e.g. a candidate at (100, 80) with size 5 blocks x 80..120 and y 60..100.
     */
    private boolean isNearCandidate(int x, int y) {
        if (this.candidateCount <= 0) {
            return false;
        }
        for (int i = 0; i < this.candidateCount; i++) {
            Vector3f cand = this.candidates[i];
            float radius = cand.size * 4.0f;
            if (((float) y) >= cand.y - radius && ((float) y) <= cand.y + radius && ((float) x) >= cand.x - radius && ((float) x) <= cand.x + radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a linear margin from binaryImage in place. Each column x moves up by topLine + x /
     * columns * (bottomLine - topLine) rows, then each row y moves left by leftLine + y / rows *
     * (rightLine - leftLine) columns, and vacated cells become 0. Example: topLine 4, bottomLine 8
     * and 100 columns move column 50 up by 6 rows. Columns and rows go in pairs sharing one shift,
     * and the row pass works on the output of the column pass.
     */
    private void cropBinary(float leftLine, float rightLine, float topLine, float bottomLine, int columns, int rows) {
        int w = columns - 1;
        int x = 0;
        while (x < w) {
            int y = (int) (topLine + (((float) x) / ((float) columns) * (bottomLine - topLine)));
            // A shift of 0, or of rows or more, leaves the column pair as it is.
            if (y > 0 && y < rows) {
                int idxTo = y * columns;
                for (int yy = y; yy < rows; yy++) {
                    int idxFrom = (yy * columns) + x;
                    this.binaryImage[idxFrom - idxTo] = this.binaryImage[idxFrom];
                    this.binaryImage[(idxFrom - idxTo) + 1] = this.binaryImage[idxFrom + 1];
                }
                // The bottom y rows uncovered by the shift are cleared.
                for (int yy2 = rows - y; yy2 < rows; yy2++) {
                    int idxFrom2 = (yy2 * columns) + x;
                    this.binaryImage[idxFrom2] = 0;
                    this.binaryImage[idxFrom2 + 1] = 0;
                }
            }
            x += 2;
        }
        // With an odd column count the pair loop stops on the last column, which is shifted alone
        // here; the row pass below does the same for an odd row count.
        if (x == w) {
            int y2 = (int) (topLine + (((float) x) / ((float) columns) * (bottomLine - topLine)));
            int idxTo2 = y2 * columns;
            if (idxTo2 > 0 && y2 < rows) {
                for (int yy3 = y2; yy3 < rows; yy3++) {
                    int idxFrom3 = (yy3 * columns) + x;
                    this.binaryImage[idxFrom3 - idxTo2] = this.binaryImage[idxFrom3];
                }
                for (int yy4 = rows - y2; yy4 < rows; yy4++) {
                    this.binaryImage[(yy4 * columns) + x] = 0;
                }
            }
        }
        int yLimit = rows - 1;
        int y3 = 0;
        while (y3 < yLimit) {
            int x2 = (int) (leftLine + (((float) y3) / ((float) rows) * (rightLine - leftLine)));
            if (x2 > 0 && x2 < columns) {
                int scanLine1 = y3 * columns;
                int scanLine2 = scanLine1 + columns;
                int shiftDest1 = scanLine1 - x2;
                int shiftSrc2 = scanLine2 - x2;
                for (int xx = x2; xx < columns; xx++) {
                    this.binaryImage[shiftDest1 + xx] = this.binaryImage[scanLine1 + xx];
                    this.binaryImage[shiftSrc2 + xx] = this.binaryImage[scanLine2 + xx];
                }
                for (int xx2 = columns - x2; xx2 < columns; xx2++) {
                    this.binaryImage[scanLine1 + xx2] = 0;
                    this.binaryImage[scanLine2 + xx2] = 0;
                }
            }
            y3 += 2;
        }
        if (y3 == yLimit) {
            int x3 = (int) (leftLine + (((float) y3) / ((float) rows) * (rightLine - leftLine)));
            if (x3 > 0 && x3 < columns) {
                int scanLine = y3 * columns;
                for (int xx3 = x3; xx3 < columns; xx3++) {
                    this.binaryImage[(scanLine + xx3) - x3] = this.binaryImage[scanLine + xx3];
                }
                for (int xx4 = columns - x3; xx4 < columns; xx4++) {
                    this.binaryImage[scanLine + xx4] = 0;
                }
            }
        }
    }

    /**
     * Looks for a third candidate to go with i and each recorded partner j. The other's squared
     * distance to i must lie strictly between 0.42249995 and 2.3668642 times d(i, j), and its
     * squared distance to j must exceed the lower bound; the first triple tryFormTriplet accepts
     * ends the search. Rows above i are filled only in later hasFinderRow steps, so d(j, other) is
     * still -1 when both j and other are above i.
     */
    private boolean findTriplet(int i) {
        for (int j = 0; j < this.candidateCount; j++) {
            if (this.distanceMatrix[i][j] > 0.0f) {
                float minT = this.distanceMatrix[i][j] * 0.42249995f;
                float maxT = this.distanceMatrix[i][j] * 2.3668642f;
                for (int other = 0; other < this.candidateCount; other++) {
                    if (this.distanceMatrix[i][other] > minT && this.distanceMatrix[i][other] < maxT && other != j && this.distanceMatrix[j][other] > minT && tryFormTriplet(i, j, other)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called by detect when the runs ending at column runEndX of row match a finder band; returns
     * true only when a new candidate is stored. It locates the centre dark run, rejects spots near
     * existing candidates, scans each column of that run vertically, averages the hits into a
     * centre and module size, refines x over the next rows, cross-checks horizontally and, past
     * five candidates, compares ring averages.
     */
    private boolean tryAddCandidate(int runEndX, int row) {
        int current = this.runIndex;
        float run1 = this.stateRuns[current];
        int prevIndex = current - 1;
        if (prevIndex < 0) {
            prevIndex = this.stateRuns.length - 1;
        }
        float run2 = this.stateRuns[prevIndex];
        int prevPrevIndex = prevIndex - 1;
        if (prevPrevIndex < 0) {
            prevPrevIndex = this.stateRuns.length - 1;
        }
        float run3 = this.stateRuns[prevPrevIndex];
        float lastThreeRuns = run1 + run2 + run3;
        // x and xEnd bound the centre dark run: runEndX minus the latest dark, light and centre
        // runs is its start. Example: runs of 4, 4 and 12 ending at column 200 give x = 180, xEnd
        // = 192 and xMid = 186.
        int x = runEndX - (int) lastThreeRuns;
        int xEnd = (int) run3 + x;
        int xMid = (xEnd + x) / 2;
        if (isNearCandidate(xMid, row)) {
            return false;
        }
        // Module estimate from the four outer runs; e.g. runs 4, 4, 12, 4, 4 give (28 - 12) / 4 =
        // 4.
        float moduleSize = (this.stateRuns[0] + this.stateRuns[1] + this.stateRuns[2] + this.stateRuns[3] + this.stateRuns[4] - run3) / 4.0f;
        int count = this.candidateCount;
        float tolerance = 0.5f;
        // From seven candidates on, the tolerance rises for modules of 4 pixels or more; smaller
        // modules keep 0.5. A side run must lie in [tolerance, 1 / tolerance] modules and the
        // centre in three times that, clamped to 1.2 to 4.2 modules. Example: module 4 at 0.5
        // allows side runs of 2 to 8 and a centre of 6 to 16.8.
        if (count >= 7) {
            if (count < 9) {
                tolerance = moduleSize < 6.0f ? 0.5f : 0.6f;
                if (moduleSize >= 4.0f) {
                    tolerance = 0.57f;
                }
            } else {
                tolerance = moduleSize < 6.0f ? 0.5f : 0.6f;
                if (moduleSize >= 4.0f) {
                    tolerance = 0.65f;
                }
            }
        }
        float minRun = tolerance * moduleSize;
        float maxRun = 1.0f / tolerance * moduleSize;
        float minCenterRun = minRun * 3.0f;
        float maxCenterRun = maxRun * 3.0f;
        float centerLower = 1.2f * moduleSize;
        float centerUpper = 4.2f * moduleSize;
        if (minCenterRun < centerLower) {
            minCenterRun = centerLower;
        }
        if (maxCenterRun > centerUpper) {
            maxCenterRun = centerUpper;
        }
        // Patterns within five modules of the top or bottom row are skipped so the vertical scans
        // have room.
        int margin = (int) (moduleSize * 5.0f);
        if (row < margin) {
            return false;
        }
        if (row >= this.height - margin) {
            return false;
        }
        int contrast = this.scanOffset;
        int negContrast = -contrast;
        // Downward scans stop before the last row; upward scans stop on reaching row 1.
        int lastRowIndex = (this.height - 2) * this.stride;
        int hits = 0;
        float centerYSum = 0.0f;
        float aboveWhite = 0.0f;
        float aboveBlack = 0.0f;
        float belowWhite = 0.0f;
        float belowBlack = 0.0f;
        // Vertical scan through every column of the candidate's centre run
        for (; x < xEnd; x++) {
            int index = this.stride * row;
            int downPixel = this.grayPixels[index + x] & 0xff;
            int upPixel = downPixel;
            float centerRun = 1.0f;
            // Upward from row: first the rest of the centre dark run up to a brightening edge,
            // then the light run up to a darkening edge, then the outer dark run up to a
            // brightening edge. A run outside its bounds drops this column.
            do {
                if (index <= this.stride) {
                    break;
                }
                index -= this.stride;
                int pixel = this.grayPixels[index + x] & 0xff;
                if (upPixel - pixel < negContrast) {
                    upPixel = pixel;
                    aboveWhite = 1.0f;
                    break;
                }
                centerRun += 1.0f;
                upPixel = pixel;
            } while (!(centerRun > maxCenterRun));
            if (centerRun > maxCenterRun) {
                continue;
            }
            do {
                if (index <= this.stride) {
                    break;
                }
                index -= this.stride;
                int pixel = this.grayPixels[index + x] & 0xff;
                if (upPixel - pixel > contrast) {
                    upPixel = pixel;
                    aboveBlack = 1.0f;
                    break;
                }
                aboveWhite += 1.0f;
                upPixel = pixel;
            } while (!(aboveWhite > maxRun));
            if (aboveWhite > maxRun || aboveWhite < minRun) {
                continue;
            }
            while (true) {
                if (index <= this.stride) {
                    break;
                }
                index -= this.stride;
                int pixel = this.grayPixels[index + x] & 0xff;
                if (upPixel - pixel < negContrast) {
                    break;
                }
                aboveBlack += 1.0f;
                if (aboveBlack > maxRun) {
                    break;
                }
                upPixel = pixel;
            }
            if (aboveBlack > maxRun || aboveBlack < minRun) {
                continue;
            }
            // patternTop is the top edge, taken before the downward scan; centerY then advances
            // with each dark pixel below row, so the hit's centre is the midpoint of the top and
            // bottom edges.
            float centerY = row;
            float aboveRuns = aboveBlack + aboveWhite;
            float patternTop = centerY - (aboveRuns + centerRun);
            int downIndex = this.stride * row;
            while (downIndex < lastRowIndex) {
                downIndex += this.stride;
                int pixel = this.grayPixels[downIndex + x] & 0xff;
                if (downPixel - pixel < negContrast) {
                    downPixel = pixel;
                    belowWhite = 1.0f;
                    break;
                }
                centerRun += 1.0f;
                if (centerRun > maxCenterRun) {
                    downPixel = pixel;
                    break;
                }
                centerY += 1.0f;
                downPixel = pixel;
            }
            if (centerRun > maxCenterRun || centerRun < minCenterRun) {
                continue;
            }
            while (downIndex < lastRowIndex) {
                downIndex += this.stride;
                int pixel = this.grayPixels[downIndex + x] & 0xff;
                if (downPixel - pixel > contrast) {
                    downPixel = pixel;
                    belowBlack = 1.0f;
                    break;
                }
                belowWhite += 1.0f;
                if (belowWhite > maxRun) {
                    downPixel = pixel;
                    break;
                }
                downPixel = pixel;
            }
            if (belowWhite > maxRun || belowWhite < minRun) {
                continue;
            }
            while (downIndex < lastRowIndex) {
                downIndex += this.stride;
                int pixel = this.grayPixels[downIndex + x] & 0xff;
                if (downPixel - pixel < negContrast) {
                    break;
                }
                belowBlack += 1.0f;
                if (belowBlack > maxRun) {
                    break;
                }
                downPixel = pixel;
            }
            // The centre run must also be longer than each of the four side runs, as in a finder
            // pattern.
            if (belowBlack > maxRun || belowBlack < minRun || centerRun <= aboveBlack || centerRun <= aboveWhite || centerRun <= belowWhite || centerRun <= belowBlack) {
                continue;
            }
            // Each hit adds its vertical total over 7 to moduleSize, which started as the
            // horizontal estimate, so the average divides by hits + 1. Example: horizontal 4 and
            // hits of 28 and 35 pixels give (4 + 4 + 5) / 3, about 4.33.
            centerYSum += (patternTop + (centerY + (belowBlack + belowWhite))) / 2.0f;
            hits++;
            moduleSize += (aboveRuns + centerRun + belowWhite + belowBlack) / 7.0f;
        }
        if (hits <= 0) {
            return false;
        }
        float hitCount = hits;
        float centerYAvg = centerYSum / hitCount;
        float averageModule = moduleSize / (hits + 1);
        // The number of passing columns must reach 0.8 module sizes, or 0.4 for modules of 5
        // pixels or more while fewer than seven candidates exist; e.g. a 4-pixel module needs at
        // least 4 columns.
        if (this.candidateCount < 7) {
            if (averageModule < 5.0f) {
                if (hitCount < 0.8f * averageModule) {
                    return false;
                }
            } else if (hitCount < 0.4f * averageModule) {
                return false;
            }
        } else if (hitCount < 0.8f * averageModule) {
            return false;
        }
        int index = this.candidateCount;
        // The pool holds 200 candidates; further hits are dropped.
        if (index >= 200) {
            return false;
        }
        Vector3f candidate = this.candidates[index];
        int fourthIndex = prevPrevIndex - 1;
        if (fourthIndex < 0) {
            fourthIndex = this.stateRuns.length - 1;
        }
        float run4 = this.stateRuns[fourthIndex];
        int fifthIndex = fourthIndex - 1;
        if (fifthIndex < 0) {
            fifthIndex = this.stateRuns.length - 1;
        }
        // Starting x is the middle of all five runs, runEndX minus half their total; e.g. 200 - 28
        // / 2 = 186.
        float centerXSum = runEndX - (lastThreeRuns + run4 + this.stateRuns[fifthIndex]) / 2.0f;
        int scanEnd = (int) (1.5f * averageModule) + row;
        if (scanEnd > this.height) {
            scanEnd = this.height;
        }
        int searchRadius = (int) (4.0f * averageModule);
        int searchRight = xMid + searchRadius;
        int searchLeft = xMid - searchRadius;
        if (searchRight > this.width) {
            searchRight = this.width;
        }
        if (searchLeft < 0) {
            searchLeft = 0;
        }
        // Refine the horizontal centre over the rows below the hit
        int samples = 1;
        // Each row from row to 1.5 modules below walks out from xMid both ways until a brightening
        // edge or the 4-module search limit, and its integer midpoint joins the sum; samples
        // starts at 1 for the run-based estimate.
        for (int y = row; y < scanEnd; y++) {
            int rowBase = this.stride * y;
            int leftPixel = this.grayPixels[rowBase + xMid] & 0xff;
            int rightPixel = leftPixel;
            int rightX = xMid;
            while (rightX < searchRight) {
                int pixel = this.grayPixels[rowBase + rightX] & 0xff;
                if (rightPixel - pixel < negContrast) {
                    break;
                }
                rightX++;
                rightPixel = pixel;
            }
            int leftX = xMid;
            while (leftX > searchLeft) {
                int pixel = this.grayPixels[rowBase + leftX] & 0xff;
                if (leftPixel - pixel < negContrast) {
                    break;
                }
                leftX--;
                leftPixel = pixel;
            }
            centerXSum += (float) ((leftX + rightX) / 2);
            samples++;
        }
        float centerX = centerXSum / samples;
        // The 4.5-module reach keeps the ring samples below, at most 4 modules out, inside the
        // frame vertically; tryCrossCheck checks the same 4 modules horizontally.
        float reach = 4.5f * averageModule;
        if (centerYAvg - reach < 0.0f) {
            return false;
        }
        if (reach + centerYAvg >= this.height) {
            return false;
        }
        int cx = (int) centerX;
        int cy = (int) centerYAvg;
        if (!tryCrossCheck(cx, cy, averageModule)) {
            return false;
        }
        // With more than five candidates, rings of 1, 2, 3 and 4 modules are compared: the 1- and
        // 3-module rings must each be at least 8 gray levels darker than both the 2- and 4-module
        // rings, as the alternating rings of a finder would be.
        if (this.candidateCount > 5) {
            int innerAvg = ringAverage(cx, cy, (int) (averageModule * 2.0f));
            int midAvg = ringAverage(cx, cy, (int) (averageModule * 3.0f));
            int outerAvg = ringAverage(cx, cy, searchRadius);
            if (midAvg > innerAvg || midAvg > outerAvg) {
                return false;
            }
            if (innerAvg - midAvg < 8) {
                return false;
            }
            if (outerAvg - midAvg < 8) {
                return false;
            }
            int coreAvg = ringAverage(cx, cy, (int) averageModule);
            if (coreAvg > innerAvg || coreAvg > outerAvg) {
                return false;
            }
            if (innerAvg - coreAvg < 8) {
                return false;
            }
            if (outerAvg - coreAvg < 8) {
                return false;
            }
        }
        // Only now is the pool slot filled and counted, so rejected hits leave no trace.
        candidate.x = centerX;
        candidate.y = centerYAvg;
        candidate.size = averageModule;
        this.candidateCount++;
        return true;
    }

    /**
     * Confirms a candidate centre by scanning rows through it horizontally for the
     * dark-light-dark-light-dark sequence, with the run bounds of tryAddCandidate except 0.55 in
     * place of 0.57. The centre must lie at least 4 modules from the left and right edges and 1.5
     * modules from the top and bottom.
     */
    private boolean tryCrossCheck(int centerX, int centerY, float moduleSize) {
        int contrast = this.scanOffset;
        int negContrast = -contrast;
        int reach = (int) (moduleSize * 4.0f);
        int left = centerX - reach;
        if (left < 0) {
            return false;
        }
        int right = centerX + reach;
        if (right >= this.width) {
            return false;
        }
        int index = this.stride * centerY + centerX;
        int prevPixel = this.grayPixels[index] & 0xff;
        // top moves up from centerY while no brightening edge appears, at most 1.5 modules.
        int verticalReach = (int) (1.5f * moduleSize);
        int topLimit = centerY - verticalReach;
        if (topLimit <= 0) {
            return false;
        }
        int top = centerY;
        while (top > topLimit) {
            index -= this.stride;
            int pixel = this.grayPixels[index] & 0xff;
            if (prevPixel - pixel < negContrast) {
                break;
            }
            top--;
            prevPixel = pixel;
        }
        int bottomLimit = centerY + verticalReach;
        if (bottomLimit >= this.height - 1) {
            return false;
        }
        // bottom counts up from centerY for each downward step taken from row top that shows no
        // brightening edge, capped at 1.5 modules below centerY; rows top to bottom - 1 are then
        // scanned.
        index = this.stride * top + centerX;
        prevPixel = this.grayPixels[index] & 0xff;
        int bottom = centerY;
        while (bottom < bottomLimit) {
            index += this.stride;
            int pixel = this.grayPixels[index] & 0xff;
            if (prevPixel - pixel < negContrast) {
                break;
            }
            bottom++;
            prevPixel = pixel;
        }
        int count = this.candidateCount;
        float tolerance = 0.5f;
        if (count >= 7) {
            if (count < 9) {
                if (!(moduleSize < 6.0f)) {
                    tolerance = 0.6f;
                }
                if (moduleSize >= 4.0f) {
                    tolerance = 0.55f;
                }
            } else {
                if (!(moduleSize < 6.0f)) {
                    tolerance = 0.6f;
                }
                if (moduleSize >= 4.0f) {
                    tolerance = 0.65f;
                }
            }
        }
        float minRun = tolerance * moduleSize;
        float maxRun = 1.0f / tolerance * moduleSize;
        float minCenterRun = minRun * 3.0f;
        float maxCenterRun = 3.0f * maxRun;
        float centerLower = 1.2f * moduleSize;
        float centerUpper = 4.2f * moduleSize;
        if (minCenterRun < centerLower) {
            minCenterRun = centerLower;
        }
        if (maxCenterRun > centerUpper) {
            maxCenterRun = centerUpper;
        }
        float leftWhite = 0.0f;
        int hits = 0;
        float leftBlack = 0.0f;
        float rightWhite = 0.0f;
        float rightBlack = 0.0f;
        // Horizontal scan of each row of the pattern centre
        for (int y = top; y < bottom; y++) {
            int rowBase = this.stride * y;
            int rightPixel = this.grayPixels[rowBase + centerX] & 0xff;
            int leftX = centerX;
            int leftPixel = rightPixel;
            float centerRun = 1.0f;
            while (leftX >= left) {
                leftX--;
                int pixel = this.grayPixels[rowBase + leftX] & 0xff;
                if (leftPixel - pixel < negContrast) {
                    leftPixel = pixel;
                    leftWhite = 1.0f;
                    break;
                }
                centerRun += 1.0f;
                leftPixel = pixel;
                if (centerRun > maxCenterRun) {
                    break;
                }
            }
            if (centerRun > maxCenterRun) {
                continue;
            }
            while (leftX >= left) {
                leftX--;
                int pixel = this.grayPixels[rowBase + leftX] & 0xff;
                if (leftPixel - pixel > contrast) {
                    leftPixel = pixel;
                    leftBlack = 1.0f;
                    break;
                }
                leftWhite += 1.0f;
                leftPixel = pixel;
                if (leftWhite > maxRun) {
                    break;
                }
            }
            if (leftWhite > maxRun || leftWhite < minRun) {
                continue;
            }
            while (leftX >= left) {
                leftX--;
                int pixel = this.grayPixels[rowBase + leftX] & 0xff;
                if (leftPixel - pixel < negContrast) {
                    break;
                }
                leftBlack += 1.0f;
                if (leftBlack > maxRun) {
                    break;
                }
                leftPixel = pixel;
            }
            if (leftBlack > maxRun || leftBlack < minRun) {
                continue;
            }
            int rightX = centerX;
            while (rightX <= right) {
                rightX++;
                int pixel = this.grayPixels[rowBase + rightX] & 0xff;
                if (rightPixel - pixel < negContrast) {
                    rightPixel = pixel;
                    rightWhite = 1.0f;
                    break;
                }
                centerRun += 1.0f;
                if (centerRun > maxCenterRun) {
                    rightPixel = pixel;
                    break;
                }
                rightPixel = pixel;
            }
            if (centerRun > maxCenterRun || centerRun < minCenterRun) {
                continue;
            }
            while (rightX <= right) {
                rightX++;
                int pixel = this.grayPixels[rowBase + rightX] & 0xff;
                if (rightPixel - pixel > contrast) {
                    rightPixel = pixel;
                    rightBlack = 1.0f;
                    break;
                }
                rightWhite += 1.0f;
                if (rightWhite > maxRun) {
                    rightPixel = pixel;
                    break;
                }
                rightPixel = pixel;
            }
            if (rightWhite > maxRun || rightWhite < minRun) {
                continue;
            }
            while (rightX <= right) {
                rightX++;
                int pixel = this.grayPixels[rowBase + rightX] & 0xff;
                if (rightPixel - pixel < negContrast) {
                    break;
                }
                rightBlack += 1.0f;
                if (rightBlack > maxRun) {
                    break;
                }
                rightPixel = pixel;
            }
            if (rightBlack > maxRun || rightBlack < minRun || centerRun <= leftBlack || centerRun <= leftWhite || centerRun <= rightWhite || centerRun <= rightBlack) {
                continue;
            }
            hits++;
        }
        // At least two rows must pass, and their count must reach a share of the module size: 0.9
        // or 0.6 with fewer than seven candidates, 1.0 or 0.8 otherwise, the larger share for
        // modules under 5 pixels. Example: module 4 with three candidates needs 3.6, so 4 rows.
        if (hits <= 1) {
            return false;
        }
        if (this.candidateCount < 7) {
            if (moduleSize < 5.0f) {
                if (hits < 0.9f * moduleSize) {
                    return false;
                }
            } else if (hits < 0.6f * moduleSize) {
                return false;
            }
        } else if (moduleSize < 5.0f) {
            if (hits < 1.0f * moduleSize) {
                return false;
            }
        } else if (hits < 0.8f * moduleSize) {
            return false;
        }
        return true;
    }

    /**
     * Tests whether candidates first, second and third sit at three corners of a square and, if
     * so, runs the whole sampling and decode chain; returns true only when sampleMatrix decoded.
     * Each triple is tried once per frame through the seeds.
     */
    private boolean tryFormTriplet(int first, int second, int third) {
        if (isNearSeed(first, second, third)) {
            return false;
        }
        addSeed(first, second, third);
        Vector3f pointA = this.candidates[first];
        Vector3f pointB = this.candidates[second];
        Vector3f pointC = this.candidates[third];
        float abX = pointB.x - pointA.x;
        float abY = pointB.y - pointA.y;
        float distAB = abY * abY + abX * abX;
        float acX = pointC.x - pointA.x;
        float acY = pointC.y - pointA.y;
        float distAC = acY * acY + acX * acX;
        float bcX = pointC.x - pointB.x;
        float bcY = pointC.y - pointB.y;
        float distBC = bcY * bcY + bcX * bcX;
        // The longest side must be close to the hypotenuse of a right triangle
        float otherSides = distAC + distAB;
        float longest;
        int corner;
        // corner names the vertex opposite the longest side, which is the right-angle finder: 1
        // for A, 2 for B, 3 for C; otherSides holds the two shorter squared sides.
        if (distBC < distAC) {
            otherSides = distBC + distAB;
            longest = distAC;
            corner = 2;
        } else {
            longest = distBC;
            corner = 1;
        }
        float hypotenuse;
        if (longest < distAB) {
            otherSides = distBC + distAC;
            corner = 3;
            hypotenuse = distAB;
        } else {
            hypotenuse = longest;
        }
        // For a right angle the squared hypotenuse equals the sum of the other two, so the ratio
        // is 1; it must stay within 0.5625 to 1.5625. Example: A(0,0), B(100,0), C(0,100) give
        // 20000 / 20000 = 1 with corner 1, and R becomes (100,100).
        float rightAngleRatio = hypotenuse / otherSides;
        if (rightAngleRatio < 0.5625f) {
            return false;
        }
        if (rightAngleRatio > 1.5625f) {
            return false;
        }
        // P takes the right-angle vertex and R = Q + S - P completes the parallelogram; R takes
        // A's module size whatever the corner.
        if (corner == 1) {
            this.cornerP.copyFrom(pointA);
            this.cornerQ.copyFrom(pointB);
            this.cornerS.copyFrom(pointC);
            this.cornerR.size = pointA.size;
            this.cornerR.x = pointB.x + pointC.x - pointA.x;
            this.cornerR.y = pointB.y + pointC.y - pointA.y;
        } else if (corner == 2) {
            this.cornerS.copyFrom(pointA);
            this.cornerP.copyFrom(pointB);
            this.cornerQ.copyFrom(pointC);
            this.cornerR.size = pointA.size;
            this.cornerR.x = pointA.x + pointC.x - pointB.x;
            this.cornerR.y = pointA.y + pointC.y - pointB.y;
        } else {
            this.cornerS.copyFrom(pointB);
            this.cornerP.copyFrom(pointC);
            this.cornerQ.copyFrom(pointA);
            this.cornerR.size = pointA.size;
            this.cornerR.x = pointA.x + pointB.x - pointC.x;
            this.cornerR.y = pointA.y + pointB.y - pointC.y;
        }
        // A fourth corner left of or above the frame rejects the triple; the other bounds are
        // checked by hasFinderRatio after widening.
        if (this.cornerR.x < 0.0f) {
            return false;
        }
        if (this.cornerR.y < 0.0f) {
            return false;
        }
        // The order matters: orderCorners fixes which neighbour is Q, hasFinderRatio moves the
        // corners, searchTriplets needs the moved P and Q, and sampleMatrix needs the step table.
        orderCorners();
        if (!hasFinderRatio()) {
            return false;
        }
        if (!searchTriplets()) {
            return false;
        }
        if (!sampleMatrix()) {
            return false;
        }
        return true;
    }

    /**
     * Mean gray value of pixels on a circle of the given radius around (centerX, centerY). Every
     * index is read directly, so callers must keep the circle inside the frame. Points repeated by
     * symmetry, such as the four axis points each counted twice at the start, go into both sum and
     * samples.
     */
    private int ringAverage(int centerX, int centerY, int radius) {
        // Midpoint circle walk summing the pixels on the ring
        int decision = 3 - radius * 2;
        byte[] pixels = this.grayPixels;
        int rowStride = this.stride;
        int dx = 0;
        int base = (centerY + radius) * rowStride + centerX;
        int sum = (pixels[base + dx] & 0xff) + (pixels[base - dx] & 0xff);
        base = (centerY - radius) * rowStride + centerX;
        sum += (pixels[base + dx] & 0xff) + (pixels[base - dx] & 0xff);
        base = (centerY + dx) * rowStride + centerX;
        sum += (pixels[base + radius] & 0xff) + (pixels[base - radius] & 0xff);
        base = (centerY - dx) * rowStride + centerX;
        sum += (pixels[base + radius] & 0xff) + (pixels[base - radius] & 0xff);
        int samples = 8;
        // Each step advances dx and moves the radius in by one when the midpoint decision is
        // positive, adding eight mirrored points; it ends once dx passes the radius.
        while (radius >= dx) {
            dx++;
            if (decision > 0) {
                radius--;
                decision = decision + (dx - radius) * 4 + 10;
            } else {
                decision = decision + dx * 4 + 6;
            }
            base = (centerY + radius) * rowStride + centerX;
            sum += (pixels[base + dx] & 0xff) + (pixels[base - dx] & 0xff);
            base = (centerY - radius) * rowStride + centerX;
            sum += (pixels[base + dx] & 0xff) + (pixels[base - dx] & 0xff);
            base = (centerY + dx) * rowStride + centerX;
            sum += (pixels[base + radius] & 0xff) + (pixels[base - radius] & 0xff);
            base = (centerY - dx) * rowStride + centerX;
            sum += (pixels[base + radius] & 0xff) + (pixels[base - radius] & 0xff);
            samples += 8;
        }
        return sum / samples;
    }

    /**
     * Writes one row of sampleCount bits into binaryImage at destStartIdx by walking from (startX,
     * startY) through the stepX and stepY table, a line parallel to the P-Q edge. The bit latches:
     * a step darker by more than scanOffset sets 1, brighter by more sets 0, smaller changes
     * repeat the last bit, and the row starts from 0.
     */
    private void fillBinaryRow(int destStartIdx, int startX, int startY) {
        int contrast = this.scanOffset;
        int negContrast = -contrast;
        int xOffset = (this.stride * startY) + startX;
        int prevPixel = this.grayPixels[xOffset] & 255;
        int bit = 0;
        for (int i = 0; i < this.sampleCount; i++) {
            // The start pixel is only the reference; entry i is the pixel reached after i + 1
            // steps, and positions outside grayPixels read as gray value 0.
            xOffset += (this.stride * this.stepY[i]) + this.stepX[i];
            int pixel;
            if (xOffset >= 0 && xOffset < this.pixelCount) {
                pixel = this.grayPixels[xOffset] & 255;
            } else {
                pixel = 0;
            }
            int diff = prevPixel - pixel;
            if (diff > contrast) {
                bit = 1;
            } else if (diff < negContrast) {
                bit = 0;
            }
            this.binaryImage[destStartIdx + i] = (byte) bit;
            prevPixel = pixel;
        }
    }

    /**
     * True when any recorded seed's matches accepts the three indexes; tryFormTriplet uses it to
     * skip triples already tried this frame.
     */
    private boolean isNearSeed(int first, int second, int third) {
        if (this.seedCount <= 0) {
            return false;
        }
        for (int i = 0; i < this.seedCount; i++) {
            if (this.seeds[i].matches(first, second, third)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills all 50 seed slots so addSeed can set them without allocating.
     */
    private void initSeeds() {
        for (int i = 0; i < this.seeds.length; i++) {
            this.seeds[i] = new SortedTriple();
        }
    }

    /**
     * Allocates the full 200 by 200 table, matching the candidate pool, and marks every entry
     * unrecorded.
     */
    private void initDistanceMatrix() {
        this.distanceMatrix = (float[][]) Array.newInstance(Float.TYPE, 200, 200);
        clearDistances(200);
    }

    /**
     * Preallocates all 200 candidate vectors; tryAddCandidate overwrites them in place.
     */
    private void initCandidates() {
        this.candidates = new Vector3f[200];
        for (int i = 0; i < 200; i++) {
            this.candidates[i] = new Vector3f();
        }
        this.candidateCount = 0;
    }

    /**
     * Returns true only when all four widened corners lie inside the frame; it checks bounds, not
     * ratios. Along P to Q, P and S move back by 4 of P's modules and Q and R forward by 4 of Q's;
     * along S to P, P and Q move back by 4 of P's and S and R forward by 4 of S's. Since P and S
     * move by the same vector first, the S-P direction is unchanged by that move. Example: module
     * 5, P(100,100), Q(300,100) puts P at 80 and Q at 320.
     */
    private boolean hasFinderRatio() {
        // Push the corners outwards by four modules along both edges
        float dxPQ = this.cornerQ.x - this.cornerP.x;
        float dyPQ = this.cornerQ.y - this.cornerP.y;
        float distPQ = (float) Math.sqrt(dxPQ * dxPQ + dyPQ * dyPQ);
        float shift = this.cornerP.size * 4.0f;
        float shiftX = shift * dxPQ / distPQ;
        float shiftY = shift * dyPQ / distPQ;
        this.cornerP.x -= shiftX;
        this.cornerP.y -= shiftY;
        this.cornerS.x -= shiftX;
        this.cornerS.y -= shiftY;
        shift = this.cornerQ.size * 4.0f;
        shiftX = dxPQ * shift / distPQ;
        shiftY = shift * dyPQ / distPQ;
        this.cornerQ.x += shiftX;
        this.cornerQ.y += shiftY;
        this.cornerR.x += shiftX;
        this.cornerR.y += shiftY;
        float dxSP = this.cornerS.x - this.cornerP.x;
        float dySP = this.cornerS.y - this.cornerP.y;
        float distSP = (float) Math.sqrt(dxSP * dxSP + dySP * dySP);
        shift = this.cornerP.size * 4.0f;
        shiftX = shift * dxSP / distSP;
        shiftY = shift * dySP / distSP;
        this.cornerP.x -= shiftX;
        this.cornerP.y -= shiftY;
        this.cornerQ.x -= shiftX;
        this.cornerQ.y -= shiftY;
        shift = this.cornerS.size * 4.0f;
        shiftX = dxSP * shift / distSP;
        shiftY = shift * dySP / distSP;
        this.cornerS.x += shiftX;
        this.cornerS.y += shiftY;
        this.cornerR.x += shiftX;
        this.cornerR.y += shiftY;
        if (this.cornerP.x < 0.0f || this.cornerP.x >= ((float) this.width) || this.cornerP.y < 0.0f || this.cornerP.y >= ((float) this.height) || this.cornerQ.x < 0.0f || this.cornerQ.x >= ((float) this.width) || this.cornerQ.y < 0.0f || this.cornerQ.y >= ((float) this.height) || this.cornerR.x < 0.0f || this.cornerR.x >= ((float) this.width) || this.cornerR.y < 0.0f || this.cornerR.y >= ((float) this.height) || this.cornerS.x < 0.0f || this.cornerS.x >= ((float) this.width) || this.cornerS.y < 0.0f || this.cornerS.y >= ((float) this.height)) {
            return false;
        }
        return true;
    }

    /**
     * Swaps Q and S when needed so that, on screen with y pointing down, P, Q, R and S run
     * clockwise. Where P lies relative to the Q-S midpoint picks the test: above needs Q right of
     * S, below needs Q left of S, left needs Q above S, right needs Q below S.
     */
    private void orderCorners() {
        float centerX = (this.cornerQ.x + this.cornerS.x) / 2.0f;
        float centerY = (this.cornerQ.y + this.cornerS.y) / 2.0f;
        float diffX = this.cornerP.x - centerX;
        float diffY = this.cornerP.y - centerY;
        boolean swapped = false;
        if ((diffY < 0.0f ? -diffY : diffY) > (diffX < 0.0f ? -diffX : diffX)) {
            if (this.cornerP.y < centerY) {
                if (this.cornerQ.x < this.cornerS.x) {
                    swapped = true;
                }
            } else if (this.cornerQ.x > this.cornerS.x) {
                swapped = true;
            }
        } else if (this.cornerP.x < centerX) {
            if (this.cornerQ.y > this.cornerS.y) {
                swapped = true;
            }
        } else if (this.cornerQ.y < this.cornerS.y) {
            swapped = true;
        }
        // Only references are exchanged; both vectors keep their values and sizes.
        if (swapped) {
            Vector3f srcQ = this.cornerQ;
            this.spareCorner = srcQ;
            this.cornerQ = this.cornerS;
            this.cornerS = srcQ;
        }
    }

    /**
     * Rectifies the quad into binaryImage, finds the module grid, samples it and decodes. Each row
     * starts at the next point of the P to S edge and follows the P-Q step table, so the image has
     * sampleCount columns and one row per P-S step. After sampleOK accepts the early rows, the
     * rest are filled, cropBinary trims the margins, the module count comes from finder sizes and
     * the timing row, and sampledGrid goes to the decoder.
     */
    private boolean sampleMatrix() {
        // An empty P-Q step table leaves nothing to sample.
        if (this.sampleCount <= 0) {
            return false;
        }
        int startX = (int) this.cornerP.x;
        int endX = (int) this.cornerS.x;
        int startY = (int) this.cornerP.y;
        int endY = (int) this.cornerS.y;
        // patternSize, the larger module size of P and Q, bounds the first fill pass.
        float patternSize = this.cornerP.size;
        if (this.cornerQ.size > patternSize) {
            patternSize = this.cornerQ.size;
        }
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int absX = deltaX < 0 ? -deltaX : deltaX;
        int absY = deltaY < 0 ? -deltaY : deltaY;
        boolean steep;
        int majorLength;
        int minorLength;
        int major;
        int majorEnd;
        int minor;
        int minorEnd;
        if (absY > absX) {
            steep = true;
            majorLength = absY;
            minorLength = absX;
            major = startY;
            majorEnd = endY;
            minor = startX;
            minorEnd = endX;
        } else {
            steep = false;
            majorLength = absX;
            minorLength = absY;
            major = startX;
            majorEnd = endX;
            minor = startY;
            minorEnd = endY;
        }
        int majorStep = major > majorEnd ? -1 : 1;
        int minorStep = minorEnd >= minor ? 1 : -1;
        float span = majorLength;
        float error = span / 2.0f;
        int rowLength = this.sampleCount;
        // The whole rectified image must fit in binaryImage; e.g. 200 columns by 300 rows needs
        // 60000 bytes.
        if (majorLength * rowLength >= this.binaryCapacity) {
            return false;
        }
        // Rectify the code area row by row along the P-S edge (Bresenham)
        int checkLimit = (int) (patternSize * 8.0f) * rowLength;
        int offset = 0;
        while (major != majorEnd) {
            error -= (float) minorLength;
            if (error < 0.0f) {
                minor += minorStep;
                error += span;
            }
            if (steep) {
                fillBinaryRow(offset, minor, major);
            } else {
                fillBinaryRow(offset, major, minor);
            }
            offset += this.sampleCount;
            major += majorStep;
            if (offset >= checkLimit) {
                break;
            }
        }
        if (!sampleOK()) {
            return false;
        }
        // The second pass continues from the same major, minor and error, so its rows follow on
        // from the first pass.
        for (; major != majorEnd; major += majorStep) {
            error -= (float) minorLength;
            if (error < 0.0f) {
                minor += minorStep;
                error += span;
            }
            if (steep) {
                fillBinaryRow(offset, minor, major);
            } else {
                fillBinaryRow(offset, major, minor);
            }
            offset += this.sampleCount;
        }
        int columns = this.sampleCount;
        int rows = majorLength;
        if (rows * columns >= this.binaryImage.length) {
            return false;
        }
        // These loops measure the blank margin in the band about 3 to 4 modules in from each
        // corner finder: top and left from P, top-right from Q, bottom-left from S. The
        // differences feed cropBinary to correct skew. Each while loop stops on the first 1, or at
        // the end of the rectified column or row.
        float sizeP = this.cornerP.size;
        int from = (int) (sizeP * 3.0f);
        int to = (int) (from + sizeP);
        if (to == from) {
            to = from + 1;
        }
        float topSum = 0.0f;
        for (int column = from; column < to; column++) {
            byte bit = this.binaryImage[column];
            int rowIndex = 0;
            while (bit == 0 && rowIndex < rows) {
                bit = this.binaryImage[rowIndex * columns + column];
                topSum += 1.0f;
                rowIndex++;
            }
        }
        float spanP = to - from;
        float topMargin = topSum / spanP;
        float leftSum = 0.0f;
        for (int rowIndex = from; rowIndex < to; rowIndex++) {
            int rowBase = rowIndex * columns;
            byte bit = this.binaryImage[rowBase];
            int column = 0;
            while (bit == 0 && column < columns) {
                bit = this.binaryImage[rowBase + column];
                leftSum += 1.0f;
                column++;
            }
        }
        float leftMargin = leftSum / spanP;
        float sizeQ = this.cornerQ.size;
        int qFrom = columns - (int) (sizeQ * 4.0f);
        int qTo = (int) sizeQ + qFrom;
        if (qTo == qFrom) {
            qTo = qFrom + 1;
        }
        float topRightSum = 0.0f;
        for (int column = qFrom; column < qTo; column++) {
            byte bit = this.binaryImage[column];
            int rowIndex = 0;
            while (bit == 0 && rowIndex < rows) {
                bit = this.binaryImage[rowIndex * columns + column];
                topRightSum += 1.0f;
                rowIndex++;
            }
        }
        float topRightMargin = topRightSum / (qTo - qFrom);
        float sizeS = this.cornerS.size;
        int sFrom = rows - (int) (4.0f * sizeS);
        int sTo = (int) sizeS + sFrom;
        float bottomLeftSum = 0.0f;
        for (int rowIndex = sFrom; rowIndex < sTo; rowIndex++) {
            int rowBase = rowIndex * columns;
            byte bit = this.binaryImage[rowBase];
            int column = 0;
            while (bit == 0 && column < columns) {
                bit = this.binaryImage[rowBase + column];
                bottomLeftSum += 1.0f;
                column++;
            }
        }
        // The margins become the shifts: leftMargin at the top and the bottom-left margin at the
        // bottom for rows, topMargin at the left and the top-right margin at the right for
        // columns.
        cropBinary(leftMargin, bottomLeftSum / (sTo - sFrom), topMargin, topRightMargin, columns, rows);
        float sizeS2 = this.cornerS.size;
        int sFrom2 = (int) (sizeS2 * 3.0f);
        int sTo2 = (int) (sFrom2 + sizeS2);
        if (sTo2 == sFrom2) {
            sTo2 = sFrom2 + 1;
        }
        // After cropping, blank rows at the bottom are counted in columns 3 to 4 S-modules in from
        // the left, stopping at the first 1 or 3 S-modules above the bottom; their average comes
        // off rows to give matrixHeight. Blank columns at the right are counted the same way in
        // rows 3 to 4 Q-modules down to give matrixWidth.
        int bottomLimit = rows - sFrom2;
        int bottomSum = 0;
        for (int column = sFrom2; column < sTo2; column++) {
            int rowIndex = rows - 1;
            while (rowIndex > bottomLimit && this.binaryImage[rowIndex * columns + column] == 0) {
                rowIndex--;
                bottomSum++;
            }
        }
        int matrixHeight = rows - bottomSum / (sTo2 - sFrom2);
        float sizeQ2 = this.cornerQ.size;
        int qFrom2 = (int) (sizeQ2 * 3.0f);
        int qTo2 = (int) (qFrom2 + sizeQ2);
        if (qTo2 == qFrom2) {
            qTo2 = qFrom2 + 1;
        }
        int rightLimit = columns - qFrom2;
        int rightSum = 0;
        int lastBit = 0;
        for (int rowIndex = qFrom2; rowIndex < qTo2; rowIndex++) {
            int column = columns - 1;
            int rowBase = rowIndex * columns;
            while (column > rightLimit) {
                lastBit = this.binaryImage[rowBase + column];
                if (lastBit != 0) {
                    break;
                }
                column--;
                rightSum++;
            }
        }
        int matrixWidth = columns - rightSum / (qTo2 - qFrom2);
        float averageSize = (this.cornerP.size + this.cornerQ.size + this.cornerS.size) / 3.0f;
        float spanX = matrixWidth;
        // Module counts are the rectified size over the mean finder module size; at least one axis
        // must reach 21 and the two must differ by at most 25% of the x count. Example: 260 by 270
        // pixels at 10-pixel modules gives 26 and 27.
        int modulesX = Math.round(spanX / averageSize);
        float spanY = matrixHeight;
        int modulesY = Math.round(spanY / averageSize);
        if (modulesX < 21 && modulesY < 21) {
            return false;
        }
        int dim = modulesX - modulesY;
        if ((dim < 0 ? -dim : dim) > modulesX * 25 / 100) {
            return false;
        }
        // Snap to the nearest valid QR dimension (21 + 4 * version step)
        int versionX = (modulesX - 21 + 2) / 4;
        int versionY = (modulesY - 21 + 2) / 4;
        int dimension = versionX * 4 + 21;
        int dimensionY = versionY * 4 + 21;
        // The axis whose snap moved less wins, x on a tie. Example: 26 and 27 snap to 25 and 29
        // with errors 1 and 2, so 25 is used.
        int errorX = dimension - modulesX;
        int errorY = dimensionY - modulesY;
        if ((errorX < 0 ? -errorX : errorX) > (errorY < 0 ? -errorY : errorY)) {
            dimension = dimensionY;
        }
        if (dimension > 144) {
            return false;
        }
        float dimensionF = dimension;
        // cellHeight and cellWidth are only a first guess; the timing-row walk below decides
        // gridSize.
        float cellHeight = spanY / dimensionF;
        float cellWidth = spanX / dimensionF;
        this.offsetX = 0;
        this.offsetY = 0;
        this.gridRow = 0;
        this.gridSize = 0;
        // Count the cells along the timing row
        float probeY = 6.0f * cellHeight;
        float probeX = 0.0f;
        int cellCount = 0;
        // probeY starts on grid row 6, the horizontal timing row in the QR standard; each probe
        // shifts the next cell by probeStripe's offsets, so the walk follows drifting module
        // edges, and a negative y rejects the quad.
        while (probeX < spanX) {
            lastBit = probeStripe(probeX, probeY, cellWidth, cellHeight, columns, rows);
            float shiftedX = probeX + this.offsetX;
            probeY += (float) this.offsetY;
            if (probeY < 0.0f) {
                return false;
            }
            probeX = shiftedX + cellWidth;
            cellCount++;
        }
        if (lastBit == 0) {
            cellCount--;
        }
        // The count is then snapped to 21 plus a multiple of 4: remainder 1 rounds down, 2 or 3
        // round up. Example: 27 gives (27 - 21) % 4 = 2 and becomes 29; 26 becomes 25. Counts
        // under 21 give a zero or negative remainder and are kept.
        int remainder = (cellCount - 21) % 4;
        if (remainder == 1) {
            cellCount--;
        } else if (remainder > 1) {
            cellCount += 4 - remainder;
        }
        this.gridSize = cellCount;
        float gridF = cellCount;
        float rowHeight = spanY / gridF;
        float colWidth = spanX / gridF;
        // Rows are sampled top to bottom, cell size now taken from the snapped count.
        float rowY = 0.0f;
        while (rowY < spanY) {
            int cellIndex = this.gridRow * this.gridSize;
            float nextRowY = rowY;
            float cellX = 0.0f;
            int column = 0;
            boolean rowShifted = false;
            while (cellX < spanX) {
                // From the second row on, each cell's x is averaged with the same column's x in
                // the previous row, and its y with the previous row's y plus one row height.
                // Example: rowY 10, previous y 6 and rowHeight 5 give (10 + 5 + 6) / 2 = 10.5.
                if (this.gridRow > 0 && column < this.gridSize) {
                    cellX = (cellX + this.xs[column]) / 2.0f;
                    rowY = (rowY + rowHeight + this.ys[column]) / 2.0f;
                }
                int bit = probeStripe(cellX, rowY, colWidth, rowHeight, columns, rows);
                float shiftedX = cellX + this.offsetX;
                // Only the first cell's vertical offset carries into the next row's starting y.
                if (!rowShifted) {
                    nextRowY += (float) this.offsetY;
                    rowShifted = true;
                }
                rowY += (float) this.offsetY;
                // Positions are kept only for the first 150 columns, the size of xs and ys.
                if (column < 150) {
                    this.xs[column] = shiftedX;
                    this.ys[column] = rowY;
                }
                if (rowY < 0.0f) {
                    rowY = 0.0f;
                }
                cellX = shiftedX + colWidth;
                this.sampledGrid[cellIndex] = (byte) bit;
                cellIndex++;
                column++;
            }
            this.gridRow++;
            rowY = nextRowY + rowHeight;
            if (this.gridRow >= this.gridSize) {
                break;
            }
        }
        int size = this.gridSize;
        // All gridSize rows must be sampled before the height runs out; a shortfall rejects the
        // quad.
        if (size != this.gridRow) {
            return false;
        }
        if (!this.decoder.decode(this.sampledGrid, size, size)) {
            return false;
        }
        this.label = this.decoder.text;
        if (this.verifyGeometry) {
            // With verifyGeometry set, a quad failing segmentsIntersectHalfCoords clears label and
            // counts as no result.
            if (!LineIntersection.segmentsIntersectHalfCoords(this.width, this.height, (int) this.cornerP.x, (int) this.cornerP.y, (int) this.cornerQ.x, (int) this.cornerQ.y, (int) this.cornerR.x, (int) this.cornerR.y, (int) this.cornerS.x, (int) this.cornerS.y)) {
                this.label = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the Bresenham step table for the widened P to Q edge in stepX and stepY and sets
     * sampleCount to its length. Each entry is a unit step along the longer axis plus, when the
     * error term goes negative, a unit step along the shorter one. Example: P(0,0) to Q(10,3)
     * gives 10 entries stepping x by 1, three of which also step y by 1.
     */
    private boolean searchTriplets() {
        this.sampleCount = 0;
        int major = (int) this.cornerP.x;
        int majorEnd = (int) this.cornerQ.x;
        int minor = (int) this.cornerP.y;
        int minorEnd = (int) this.cornerQ.y;
        int w = majorEnd - major;
        int h = minorEnd - minor;
        int dx = w < 0 ? -w : w;
        int dy = h < 0 ? -h : h;
        boolean steep;
        int majorLength;
        int minorLength;
        if (dy > dx) {
            steep = true;
            majorLength = dy;
            minorLength = dx;
            int swap = major;
            major = minor;
            minor = swap;
            swap = majorEnd;
            majorEnd = minorEnd;
            minorEnd = swap;
        } else {
            steep = false;
            majorLength = dx;
            minorLength = dy;
        }
        int majorStep = major > majorEnd ? -1 : 1;
        int minorStep = minorEnd >= minor ? 1 : -1;
        float span = majorLength;
        float err = span / 2.0f;
        // The table holds 2 * min(width, height) entries; longer edges reject the triple.
        if (majorLength >= this.stepX.length) {
            return false;
        }
        // Record the per-sample step of the P-Q edge for fillBinaryRow
        for (; major != majorEnd; major += majorStep) {
            if (steep) {
                this.stepY[this.sampleCount] = (byte) majorStep;
                this.stepX[this.sampleCount] = 0;
            } else {
                this.stepX[this.sampleCount] = (byte) majorStep;
                this.stepY[this.sampleCount] = 0;
            }
            err -= (float) minorLength;
            if (err < 0.0f) {
                err += span;
                if (steep) {
                    this.stepX[this.sampleCount] = (byte) minorStep;
                } else {
                    this.stepY[this.sampleCount] = (byte) minorStep;
                }
            }
            this.sampleCount++;
        }
        return true;
    }

    /**
     * Builds the distance table one row at a time and searches for a triple after each row. A
     * later candidate k is recorded against i only when its module size is within 0.6 to 1.6666666
     * times i's and its squared distance lies between (14 * 0.6 * size)^2 and (169 * 1.6666666 *
     * size)^2. Example: size 4 allows distances from 33.6 to about 1127 pixels.
     */
    private boolean hasFinderRow() {
        // Seeds are forgotten so triples from an earlier frame can be tried again.
        this.seedCount = 0;
        clearDistances(this.candidateCount);
        for (int i = 0; i < this.candidateCount; i++) {
            Vector3f candidate = this.candidates[i];
            float size = candidate.size;
            float minD = 14.0f * size * 0.6f;
            float maxD = 169.0f * size * 1.6666666f;
            float minDSq = minD * minD;
            float maxDSq = maxD * maxD;
            float minSize = size * 0.6f;
            float maxSize = size * 1.6666666f;
            for (int k = i + 1; k < this.candidateCount; k++) {
                Vector3f other = this.candidates[k];
                float otherSize = other.size;
                if (otherSize > minSize && otherSize < maxSize) {
                    recordDistance(candidate, other, minDSq, maxDSq, i, k);
                }
            }
            if (findTriplet(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the five runs ending at runIndex form a finder band: dark, light, dark
     * centre, light, dark, with runIndex on the newest dark run. The module is the four outer runs
     * over 4 and must be at least 2; the light runs and the oldest dark run must lie in [min, 1 /
     * min] modules; the newest dark run needs at least 3 pixels; the centre must lie in both [3
     * min, 3 / min] and [2, 4.5] modules and be longer than each of the others.
     */
    private boolean verifyAlignmentBand() {
        int prevPrevIndex = this.runIndex - 2;
        if (prevPrevIndex < 0) {
            prevPrevIndex = this.stateRuns.length + prevPrevIndex;
        }
        float modSize = ((float) (((((this.stateRuns[0] + this.stateRuns[1]) + this.stateRuns[2]) + this.stateRuns[3]) + this.stateRuns[4]) - this.stateRuns[prevPrevIndex])) / 4.0f;
        if (modSize < 2.0f) {
            return false;
        }
        if (((float) this.stateRuns[prevPrevIndex]) < 1.5f * modSize) {
            return false;
        }
        // min is 0.5 for modules under 6 pixels, otherwise 0.51, or 0.55 past six candidates.
        // Example: runs 4, 4, 12, 4, 4 give a module of 4, so light runs of 2 to 8 and a centre of
        // 8 to 18 pass.
        float min = this.candidateCount > 6 ? 0.55f : 0.51f;
        if (modSize < 6.0f) {
            min = 0.5f;
        }
        float minETd = min * modSize;
        float maxETd = (1.0f / min) * modSize;
        if (((float) this.stateRuns[this.runIndex]) < 3.0f) {
            return false;
        }
        int nextIndex = this.runIndex - 1;
        if (nextIndex < 0) {
            nextIndex = this.stateRuns.length - 1;
        }
        if (((float) this.stateRuns[nextIndex]) > maxETd) {
            return false;
        }
        if (((float) this.stateRuns[nextIndex]) < minETd) {
            return false;
        }
        int prevIndex = nextIndex - 1;
        if (prevIndex < 0) {
            prevIndex = this.stateRuns.length - 1;
        }
        float minDiff = 3.0f * minETd;
        float maxDiff = 3.0f * maxETd;
        float minDiffTh = 2.0f * modSize;
        float maxDiffTh = 4.5f * modSize;
        float minDiff2 = minDiff < minDiffTh ? minDiffTh : minDiff;
        float maxDiff2 = maxDiff > maxDiffTh ? maxDiffTh : maxDiff;
        if (((float) this.stateRuns[prevIndex]) > maxDiff2) {
            return false;
        }
        if (((float) this.stateRuns[prevIndex]) < minDiff2) {
            return false;
        }
        if (((float) this.stateRuns[prevIndex]) <= this.stateRuns[this.runIndex]) {
            return false;
        }
        if (((float) this.stateRuns[prevIndex]) <= this.stateRuns[nextIndex]) {
            return false;
        }
        int nextNextIndex = prevIndex - 1;
        if (nextNextIndex < 0) {
            nextNextIndex = this.stateRuns.length - 1;
        }
        if (((float) this.stateRuns[nextNextIndex]) < minETd) {
            return false;
        }
        if (((float) this.stateRuns[nextNextIndex]) > maxETd) {
            return false;
        }
        if (((float) this.stateRuns[prevIndex]) <= ((float) this.stateRuns[nextNextIndex])) {
            return false;
        }
        int lastIndex = nextNextIndex - 1;
        if (lastIndex < 0) {
            lastIndex = this.stateRuns.length - 1;
        }
        if (((float) this.stateRuns[lastIndex]) < minETd) {
            return false;
        }
        if (((float) this.stateRuns[lastIndex]) > maxETd) {
            return false;
        }
        if (((float) this.stateRuns[prevIndex]) > ((float) this.stateRuns[lastIndex])) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the rectified top rows when both top corners hold finder patterns; with five or
     * fewer candidates it accepts without looking. darkRatio's window slides over offsets 0 to 1.2
     * modules at the top-left with P's size and at the top-right with Q's, keeping the lowest
     * mismatch of each. The top-left minimum and the mean of both minima must not exceed maxT.
     */
    private boolean sampleOK() {
        int count = this.candidateCount;
        if (count <= 5) {
            return true;
        }
        float sizeP = this.cornerP.size;
        int sampleSize = (int) (sizeP * 1.2f);
        float countB = -1.0f;
        // maxT grows with the module size: 0.09 up to 3 pixels, 0.1 up to 6, 0.107 up to 10 and
        // 0.115 beyond, relaxed to 0.2 above 6 pixels while there are at most seven candidates.
        float maxT;
        if (sizeP > 10.0f) {
            maxT = 0.115f;
            if (count <= 7) {
                maxT = 0.2f;
            }
        } else if (!(sizeP > 6.0f)) {
            maxT = sizeP > 3.0f ? 0.1f : 0.09f;
        } else {
            maxT = 0.107f;
            if (count <= 7) {
                maxT = 0.2f;
            }
        }
        float countA = -1.0f;
        for (int x = 0; x <= sampleSize; x++) {
            for (int y = 0; y <= sampleSize; y++) {
                float er = darkRatio(x, y, sizeP);
                if (countA < 0.0f || countA > er) {
                    countA = er;
                }
            }
        }
        if (countA > maxT) {
            return false;
        }
        float sizeQ = this.cornerQ.size;
        // The top-right window starts 7 Q-modules plus the slide range in from the row end, so its
        // last position ends at the row end.
        int baseX = this.sampleCount - ((int) (7.0f * sizeQ)) - sampleSize;
        int y2 = 0;
        for (int x2 = 0; x2 <= sampleSize; x2++) {
            for (y2 = 0; y2 <= sampleSize; y2++) {
                float er2 = darkRatio(baseX + x2, y2, sizeQ);
                if (countB < 0.0f || countB > er2) {
                    countB = er2;
                }
            }
        }
        return !(((countA + countB) / 2.0f) > maxT);
    }

    /**
     * Runs one full pass over the current frame; on success found is set, the four corners are
     * published and label holds the text. found is never cleared here, so the getters keep the
     * last located quad across later frames.
     */
    protected void detect() {
        if (this.grayPixels == null) {
            return;
        }
        // Candidates and label are reset per frame; distances and seeds are reset later by
        // hasFinderRow.
        this.candidateCount = 0;
        this.label = null;
        int side = this.stride;
        this.width = side;
        int rows = this.pixelCount / side;
        this.height = rows;
        // The binary buffers are allocated once, on the first frame wider than 100 pixels, and
        // sized from that frame. binaryImage is min(width, height) squared; for 640x480 that is
        // 480*480 = 230400 bytes. The step tables hold 2 * 480 = 960 entries. Later frames reuse
        // them, and sampleMatrix and searchTriplets check their lengths before writing. Until they
        // exist, no triplet is searched.
        if (this.binaryImage == null && side > 100) {
            if (side > rows) {
                side = rows;
            }
            this.binaryCapacity = side * side;
            this.binaryImage = new byte[this.binaryCapacity];
            this.stepX = new byte[side * 2];
            this.stepY = new byte[side * 2];
        }
        // Cycle the contrast threshold between calls
        if (this.scanOffset == 14) {
            this.scanOffset = 7;
            this.binarizeRatio = 0.6f;
        } else {
            if (this.scanOffset == 7) {
                this.scanOffset = 19;
            } else {
                this.scanOffset = 14;
            }
            this.binarizeRatio = 0.8f;
        }
        int contrast = this.scanOffset;
        int threshold = -contrast;
        int stateLen = this.stateRuns.length;
        // Every second row is scanned with a fresh run sequence; saved turns true once five runs
        // of this row fill the ring, so verifyAlignmentBand never mixes rows.
        for (int y = 0; y < this.height; y += 2) {
            int idx = this.stride * y;
            int pixelLeft = this.grayPixels[idx] & 255;
            this.runIndex = 0;
            this.inRun = false;
            int xEnd = this.width + idx;
            boolean saved = false;
            int stateCount = 0;
            for (int i = idx; i < xEnd; i++) {
                int pixel = this.grayPixels[i] & 255;
                int diff = pixelLeft - pixel;
                // A step darker by more than contrast ends a light run, which is stored before a
                // dark run starts; further darkening inside a dark run only lengthens it.
                if (diff > contrast) {
                    if (this.inRun) {
                        stateCount++;
                    } else {
                        this.stateRuns[this.runIndex] = stateCount;
                        this.runIndex++;
                        if (this.runIndex >= stateLen) {
                            this.runIndex = 0;
                            saved = true;
                        }
                        this.inRun = true;
                        stateCount = 1;
                    }
                } else if (diff >= threshold || !this.inRun) {
                    stateCount++;
                } else {
                    // A brightening step inside a dark run stores that run; the band is tested
                    // before runIndex moves, so runIndex points at this newest dark run, and i -
                    // idx is the column of the first lighter pixel.
                    this.stateRuns[this.runIndex] = stateCount;
                    if (saved && verifyAlignmentBand()) {
                        tryAddCandidate(i - idx, y);
                    }
                    this.inRun = false;
                    this.runIndex++;
                    if (this.runIndex >= stateLen) {
                        this.runIndex = 0;
                        saved = true;
                    }
                    stateCount = 1;
                }
                pixelLeft = pixel;
            }
        }
        // Triples are searched only with at least three candidates and once the binary buffers
        // exist.
        if (this.candidateCount >= 3 && this.binaryImage != null && hasFinderRow()) {
            this.resultAge = 30;
            this.found = true;
            this.finderTopLeft.copyFrom(this.cornerP);
            this.finderTopRight.copyFrom(this.cornerQ);
            // cornerS is published as the bottom-left and cornerR, the computed fourth corner, as
            // the bottom-right.
            this.finderBottomLeft.copyFrom(this.cornerS);
            this.finderBottomRight.copyFrom(this.cornerR);
        }
    }

    /**
     * Corner getters return -1 until a frame has succeeded, then the stored corner truncated to
     * whole pixels; the top-left is P, the right-angle finder, widened outward.
     */
    public int getTopLeftX() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderTopLeft.x;
    }

    public int getTopLeftY() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderTopLeft.y;
    }

    public int getTopRightX() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderTopRight.x;
    }

    public int getTopRightY() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderTopRight.y;
    }

    public int getBottomLeftX() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderBottomLeft.x;
    }

    public int getBottomLeftY() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderBottomLeft.y;
    }

    /**
     * The bottom-right corner is computed rather than detected: R = Q + S - P, widened with the
     * others.
     */
    public int getBottomRightX() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderBottomRight.x;
    }

    public int getBottomRightY() {
        if (!this.found) {
            return -1;
        }
        return (int) this.finderBottomRight.y;
    }
}
