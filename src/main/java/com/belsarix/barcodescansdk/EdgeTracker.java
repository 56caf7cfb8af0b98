/*
 * Tracks a barcode outline as a four-cornered box across frames, working on an 8-bit intensity
 * image supplied by setImage. Given a scan line and a range of its runs, setWindow turns the runs
 * into a sample window, a Bresenham walk picks one seed point near each end of that window, and
 * fitPath traces from each seed along pixels of nearly equal intensity to find two roughly
 * parallel edges, then pushes their four ends outward. updateTrack keeps the box while the key
 * repeats, rebuilds it as a parallelogram from one reference edge and drags the previous box when
 * a new fit fails, while tick clears valid after 30 calls without an update. The trace helpers
 * return their end point in one shared IntPair and report through the valid field, so their
 * callers read both at once.
 */
package com.belsarix.barcodescansdk;

/**
 * Each tracker holds one box and one set of scan values in its fields, and the methods pass
 * results through those fields rather than return values, so the order of calls matters.
 */
class EdgeTracker
{
    /**
     * Inclusive bounds on how much a traced pixel may differ from the pixel accepted before it:
     * from intensity 100 a step accepts neighbours from 94 to 106.
     */
    private int upperDelta = 6;
    private int lowerDelta = -6;
    /**
     * Backward traces also reject any pixel that differs from the seed pixel by 25 or more, so a
     * chain of small steps cannot drift far from the starting shade.
     */
    private int maxGap = 25;
    /**
     * Ends of the edge traced from the first seed: top and bottom in a row fit, left and right in
     * a column fit; fitPath and updateTrack then move them outward.
     */
    protected int startX = 0;
    protected int startY = 0;
    protected int endX = 0;
    protected int endY = 0;
    /**
     * The same for the edge traced from the second seed; with startX..endY these are the four
     * corners of the tracked box.
     */
    protected int secondStartX = 0;
    protected int secondStartY = 0;
    protected int secondEndX = 0;
    protected int secondEndY = 0;

    protected int height = 0;
    protected int width = 0;
    /**
     * Intensities addressed as stride * y + x; pixelCount bounds the indices the forward traces
     * will read.
     */
    protected byte[] pixels = null;
    protected int pixelCount = 0;
    protected int stride = 0;
    /**
     * Written by the traces, fitPath, refineEdge and updateTrack and cleared by tick; the box is
     * only meaningful while it is true.
     */
    protected boolean valid = false;

    /**
     * Sample offsets along the scan line, counted as in sampleLine, where the chosen runs begin
     * and end; set by setWindow.
     */
    protected int windowStart = 0;
    protected int windowEnd = 0;
    /**
     * Seeds for the edge traces, one near each end of the window: written by sampleLine and
     * sampleLineWide, then overwritten from bestX1..bestY2 in updateTrack.
     */
    protected int ptX1 = 0;
    protected int ptY1 = 0;
    protected int ptX2 = 0;
    protected int ptY2 = 0;

    /**
     * Edge-based seeds from sampleLineWide, written only when a qualifying edge is seen, so a
     * window without one keeps the values of an earlier call (0 at first).
     */
    protected int bestX1 = 0;
    protected int bestY1 = 0;
    protected int bestX2 = 0;
    protected int bestY2 = 0;

    /**
     * Every trace returns this one object, so each call overwrites the previous result; callers
     * copy first and second into fields before starting the next trace.
     */
    private IntPair result = new IntPair();

    /**
     * Key of the previous updateTrack call; an equal next key keeps the box instead of resetting
     * it.
     */
    private String lastKey = null;

    // whether the first sideways step of a downward row trace went to the right
    private boolean lastDirection = true;

    /**
     * Calls to tick left before valid is cleared; updateTrack sets it to 30.
     */
    private int countdown = 0;
    /**
     * Default colour, restored by updateTrack whenever the key changes; setHighlight replaces it.
     */
    protected int color = 0x22FFFFFF;
    protected String label = null;

    /**
     * Outward extensions in pixels set by fitPath from the seed spacing: stepLarge lengthens each
     * edge at both ends, stepSmall pushes the two edges apart.
     */
    int stepLarge = 0;
    int stepSmall = 0;
    /**
     * Larger squared edge length divided by the squared seed distance from the last updateTrack
     * that reached that check; a drop below 80% of it rejects the fit.
     */
    private float lastRatio = 0;
    /**
     * Output of computeIntersection: the foot of the perpendicular, truncated to int.
     */
    private int intersectX = 0;
    private int intersectY = 0;

    /**
     * Follows a contour of near-constant intensity downward from (x, y), one row per step, and
     * returns where it stops. Each step takes the lower-left, lower-right or lower pixel whose
     * change from the last accepted pixel lies in [lowerDelta, upperDelta], choosing the most
     * negative change and, on ties, the earlier of those three. valid ends true only if the walk
     * stopped because no neighbour matched; reaching the last row or the end of the buffer leaves
     * it false.
     */
    private IntPair traceRowForward(int x, int y) {
        valid = false;
        int lastPixel = pixels[stride * y + x] & 0xff;
        int lastRow = height - 1;
        int row = y;
        int nextPixel = 0;
        // directions still allowed for a sideways step along the current row
        boolean allowLeft = false;
        boolean allowRight = false;
        int nextX = 0;
        int nextY = 0;
        // row advances through nextY, which equals row after a sideways step, so such a step uses
        // an iteration without moving down.
        for (; row < lastRow; row = nextY) {
            int lowerY = row + 1;
            int lowerIndex = stride * lowerY + x;
            if (lowerIndex >= pixelCount) {
                // no more pixels to process, so stop
                break;
            }
            // -1 marks a neighbour outside the image, and the p1 >= 0 and p2 >= 0 tests skip it;
            // the pixel straight below always exists, so p3 needs no such test.
            int p1 = -1; // lower left
            if (x > 0) p1 = pixels[lowerIndex - 1] & 0xff;
            int p2 = -1; // lower right
            if (x < width - 1) p2 = pixels[lowerIndex + 1] & 0xff;
            int p3 = pixels[lowerIndex] & 0xff; // lower

            boolean found = false;
            int minDiff = -1;
            // Example: lastPixel 120 with lower-left 118, lower-right 125 and lower 117 gives
            // changes -2, 5 and -3; 5 is in range but not below -2, and the lower pixel wins with
            // -3.
            int diff = p1 - lastPixel;
            if (p1 >= 0 && diff <= upperDelta && diff >= lowerDelta) {
                nextX = x - 1;
                nextY = lowerY;
                nextPixel = p1;
                found = true;
                minDiff = diff;
            }
            diff = p2 - lastPixel;
            if (p2 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                nextX = x + 1;
                nextY = lowerY;
                nextPixel = p2;
                found = true;
                minDiff = diff;
            }
            diff = p3 - lastPixel;
            if (diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                nextX = x;
                nextY = lowerY;
                nextPixel = p3;
                found = true;
                minDiff = diff;
            }
            // No pixel below matched. The two-pixel jump is tried only on the first step; later,
            // sideways moves are allowed because a successful step always leaves at least one
            // direction flag set.
            if (!found) {
                if (row == y) {
                    // first step: look two pixels to either side
                    int p4 = -1;
                    if (x > 1) p4 = pixels[lowerIndex - 2] & 0xff;
                    int p5 = -1;
                    if (x < width - 2) p5 = pixels[lowerIndex + 2] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x - 2;
                        nextY = lowerY;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                        // The flags record which side the jump went, so a later sideways search
                        // looks only that way.
                        allowLeft = true;
                        allowRight = false;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x + 2;
                        nextY = lowerY;
                        nextPixel = p5;
                        found = true;
                        allowLeft = false;
                        allowRight = true;
                    }
                }
                else if (allowLeft || allowRight) {
                    // not on the first row, so step sideways along the current row
                    int p4 = -1;
                    // lowerIndex - stride is the current row, so these read the pixels beside (x,
                    // row) rather than below it.
                    if (x > 0 && allowLeft) p4 = pixels[lowerIndex - 1 - stride] & 0xff;
                    int p5 = -1;
                    if (x < width - 1 && allowRight) p5 = pixels[lowerIndex + 1 - stride] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x - 1;
                        nextY = row;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                        // A left step closes the right side and a right step closes the left, so a
                        // run of sideways steps keeps one direction until a downward step reopens
                        // both; without this the walk could bounce between two pixels forever.
                        allowRight = false;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x + 1;
                        nextY = row;
                        nextPixel = p5;
                        found = true;
                        allowLeft = false;
                        allowRight = true;
                    }
                }
                // Nothing matched at all: the contour ends here, which is the one stop that marks
                // the trace valid.
                if (!found) {
                    valid = true;
                    break;
                }
                // Only the first-row jump reaches this point with one-sided flags, so
                // lastDirection records whether that jump went right.
                if (row == y) lastDirection = allowRight;
            }
            else {
                // A downward step reopens both sideways directions for the next dead end.
                allowLeft = true;
                allowRight = true;
            }
            lastPixel = nextPixel;
            x = nextX;
        }
        // x and row are the last accepted pixel, because a step that finds nothing changes
        // neither.
        result.first = x;
        result.second = row;
        return result;
    }

    /**
     * Projects T = (tx, ty) onto the line through B = (bx, by) and C = (cx, cy) and stores the
     * foot of the perpendicular, truncated toward zero. The line is y = m1 x + b1 and the
     * perpendicular through T has slope m2 = -1/m1. A zero run or rise is replaced by 1 to keep
     * the divisions finite, so level and upright lines are approximated: B (0,0), C (10,0), T
     * (5,5) gives m1 0.1, m2 -10, x = 55 / 10.1 ≈ 5.45 and y ≈ 0.54, stored as (5, 0).
     */
    private void computeIntersection(int tx, int ty, int bx, int by, int cx, int cy) {
        float deltaX = cx - bx;
        float deltaY = cy - by;
        if (deltaX == 0) deltaX = 1;
        if (deltaY == 0) deltaY = 1;
        float m1 = (deltaY / deltaX);
        // b1 is built from the real coordinates, so only the slopes are affected by the
        // substitution of 1.
        float b1 = ((float) (by*cx) - cy*bx) / deltaX;
        float m2 = deltaX / -deltaY;
        float x3 = tx;
        float y3 = ty;
        x3 = (y3 - x3 * m2 - b1) / (m1 - m2);
        y3 = m1 * x3 + b1;
        intersectX = (int)x3;
        intersectY = (int)y3;
    }

    /**
     * Walks the scan line with Bresenham stepping. The fields startX/startY hold one end point
     * (x, y) and endX/endY the other. It records the darkest pixel near the start of the
     * window in ptX1/ptY1 and near its end in ptX2/ptY2. count indexes only pixels that lie
     * strictly inside the image border.
     */
    private void sampleLine(ScanLine line) {
        int x0 = line.startX;
        int y0 = line.startY;
        int x1 = line.endX;
        int y1 = line.endY;
        int deltaX = x1 - x0;
        int deltaY = y1 - y0;
        int count = 0;
        boolean steep = false;

        int value;
        // When the line is steeper than 45 degrees the x and y roles are swapped so the loop
        // always steps one pixel along the longer axis; steep records the swap for indexing.
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            // need to swap x/y's
            value = x1;
            x1 = y1;
            y1 = value;

            value = y0;
            y0 = x0;
            x0 = value;

            value = deltaY;
            deltaY = deltaX;
            deltaX = value;

            steep = true;
        }
        // walk from the smaller major coordinate to the larger one
        int from;
        int to;
        int minor;
        int endMinor;
        // Because the walk starts at the smaller major coordinate, count starts at whichever end
        // point has it, not necessarily at line.startX/startY.
        if (x0 > x1) {
            deltaX = x0 - x1;
            deltaY = y0 - y1;
            from = x1;
            to = x0;
            minor = y1;
            endMinor = y0;
        }
        else {
            from = x0;
            to = x1;
            minor = y0;
            endMinor = y1;
        }
        int ystep;
        // deltaY becomes the positive minor distance and ystep carries the sign, as the error
        // update below needs.
        if (endMinor < minor) {
            deltaY = minor - endMinor;
            ystep = -1;
        }
        else {
            ystep = 1;
        }
        // Bresenham error term: start at half the major distance, subtract the minor distance per
        // step and move one minor pixel when it goes negative. For a run of 10 and a rise of 3 the
        // error goes 5, 2, -1→9, 6, 3, 0, -3→7, 4, 1, -2→8, so the minor coordinate advances after
        // the 2nd, 6th and 9th samples.
        float fullError = deltaX;
        float error = fullError / 2.0f;
        int lastRow = height - 1;
        int lastCol = width - 1;
        // Each seed is searched from two samples before a window boundary to a seventh of the
        // window inside it. Example: windowStart 40 and windowEnd 110 give margin 10, a first band
        // of counts 38 to 50 and a second of 100 to 112.
        int margin = (windowEnd - windowStart) / 7;
        // subtract 2 to keep inside the start
        int firstFrom = windowStart - 2;
        int firstTo = windowStart + margin;
        int secondFrom = windowEnd - margin;
        int secondTo = windowEnd + 2;
        // minimum holds the darkest value seen in the current band, -1 meaning none yet; both
        // bands share it.
        int minimum = -1;
        if (steep) {
            for (int major = from; major <= to; ++major) {
                // major is the row here, so the walk ends once it passes the bottom of the image.
                if (major > height) return;
                if (major > 0 && major < lastRow && minor > 0 && minor < lastCol) {
                    // darkest pixel near the first transition
                    if (count >= firstFrom && count <= firstTo) {
                        int pixel = pixels[stride * major + minor] & 0xff;
                        if (minimum < 0 || pixel < minimum) {
                            ptX1 = minor;
                            ptY1 = major;
                            minimum = pixel;
                        }
                        // Clearing minimum at the last count of the first band makes the second
                        // band search from scratch.
                        if (count == firstTo) minimum = -1;
                    }
                    // darkest pixel near the last transition
                    if (count >= secondFrom && count <= secondTo) {
                        int pixel = pixels[stride * major + minor] & 0xff;
                        if (minimum < 0 || pixel < minimum) {
                            ptX2 = minor;
                            ptY2 = major;
                            minimum = pixel;
                        }
                    }
                    count++;
                }
                // The minor step comes after sampling, so a new minor coordinate applies from the
                // next major pixel.
                error -= deltaY;
                if (error < 0) {
                    minor += ystep;
                    error += fullError;
                }
            }
        }
        else {
            // major is the column here, and the loop also stops once it passes width.
            for (int major = from; major <= to && major <= width; ++major) {
                if (major > 0 && major < lastCol && minor > 0 && minor < lastRow) {
                    if (count >= firstFrom && count <= firstTo) {
                        int pixel = pixels[stride * minor + major] & 0xff;
                        if (minimum < 0 || pixel < minimum) {
                            ptX1 = major;
                            ptY1 = minor;
                            minimum = pixel;
                        }
                        if (count == firstTo) minimum = -1;
                    }
                    if (count >= secondFrom && count <= secondTo) {
                        int pixel = pixels[stride * minor + major] & 0xff;
                        if (minimum < 0 || pixel < minimum) {
                            ptX2 = major;
                            ptY2 = minor;
                            minimum = pixel;
                        }
                    }
                    count++;
                }
                error -= deltaY;
                if (error < 0) {
                    minor += ystep;
                    error += fullError;
                }
            }
        }
    }

    /**
     * Traces the two edges through the seeds ptX1/ptY1 and ptX2/ptY2 and widens them into a box.
     * When the seeds lie further apart in x than in y it traces up and down, otherwise left and
     * right, and reverse swaps that choice. Each edge is then lengthened by stepLarge at both ends
     * and the two edges are pushed apart by stepSmall. valid ends false only if one of the four
     * lengths it divides by is zero, and corners adjusted before that point keep their changes.
     */
    private void fitPath(boolean reverse) {
        int deltaX = ptX2 - ptX1;
        int deltaY = ptY2 - ptY1;
        if (deltaX < 0) deltaX = 0 - deltaX;
        if (deltaY < 0) deltaY = 0 - deltaY;
        float lineX;
        float lineY;
        float length;
        int offsetX;
        int offsetY;

        valid = true;
        stepLarge = 0;
        stepSmall = 0;
        // Example: seeds at (40, 100) and (110, 104) give deltaX 70 and deltaY 4, so rows are
        // traced, with stepLarge 10 and stepSmall 14.
        boolean direction = deltaX > deltaY;
        if (reverse) direction = !direction;
        if (direction) {
            // fill in a row at a time
            stepLarge = deltaX / 7;
            stepSmall = deltaX / 5;

            // fill in Row 1
            lastDirection = true;
            // The backward result must be copied into startX/startY before the forward trace runs,
            // since both return the same object.
            IntPair backward = traceRowBackward(ptX1, ptY1);
            startX = backward.first;
            startY = backward.second;
            IntPair forward = traceRowForward(ptX1, ptY1);
            endX = forward.first;
            endY = forward.second;

            // fill in last row
            lastDirection = true;
            backward = traceRowBackward(ptX2, ptY2);
            secondStartX = backward.first;
            secondStartY = backward.second;
            forward = traceRowForward(ptX2, ptY2);
            secondEndX = forward.first;
            secondEndY = forward.second;
            // The traces leave valid as their own end state; the fit fails only on a zero side.
            valid = true;

            lineX = endX - startX;
            lineY = endY - startY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            // offsetX is the edge's x direction scaled to stepLarge and offsetY the rest of that
            // length, never negative because |offsetX| <= stepLarge, so start always moves up and
            // end down. Example: an edge from (100, 50) to (106, 130) with stepLarge 10 has length
            // about 80.2, offsetX (int)0.75 = 0 and offsetY 10, giving (100, 40) and (106, 140).
            offsetX = (int)(stepLarge * lineX / length);
            offsetY = (int)Math.sqrt(stepLarge*stepLarge - offsetX*offsetX);
            startX -= offsetX;
            endX += offsetX;
            startY -= offsetY;
            endY += offsetY;

            lineX = secondEndX - secondStartX;
            lineY = secondEndY - secondStartY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            offsetX = (int)(stepLarge * lineX / length);
            offsetY = (int)Math.sqrt(stepLarge*stepLarge - offsetX*offsetX);
            secondStartX -= offsetX;
            secondEndX += offsetX;
            secondStartY -= offsetY;
            secondEndY += offsetY;

            // This vector runs from the first edge's start to the second's; its y share becomes
            // offsetY and the non-negative rest offsetX, so the first edge moves toward smaller x
            // and the second toward larger x.
            lineX = secondStartX - startX;
            lineY = secondStartY - startY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            offsetY = (int)(stepSmall * lineY / length);
            offsetX = (int)Math.sqrt(stepSmall*stepSmall - offsetY*offsetY);
            startX -= offsetX;
            secondStartX += offsetX;
            startY -= offsetY;
            secondStartY += offsetY;

            // The far ends get the same treatment along the vector between the two end points:
            // endX moves toward smaller x, and endY and secondEndY move by the signed offsetY in
            // opposite directions.
            lineX = secondEndX - endX;
            lineY = secondEndY - endY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            offsetY = (int)(stepSmall * lineY / length);
            offsetX = (int)Math.sqrt(stepSmall*stepSmall - offsetY*offsetY);
            endX -= offsetX;
            secondEndX += offsetX;
            endY -= offsetY;
            secondEndY += offsetY;
        }
        else {
            // column fit
            stepLarge = deltaY / 7;
            stepSmall = deltaY / 5;

            // Here the edges run sideways, so each seed is traced left and right and x and y trade
            // roles in all the extensions below; the copy-before-next-trace order still applies.
            IntPair backward = traceColBackward(ptX1, ptY1);
            startX = backward.first;
            startY = backward.second;
            IntPair forward = traceColForward(ptX1, ptY1);
            endX = forward.first;
            endY = forward.second;
            backward = traceColBackward(ptX2, ptY2);
            secondStartX = backward.first;
            secondStartY = backward.second;
            forward = traceColForward(ptX2, ptY2);
            secondEndX = forward.first;
            secondEndY = forward.second;
            valid = true;

            lineX = endX - startX;
            lineY = endY - startY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            // Mirror of the row case: offsetX is the non-negative part, so each edge grows toward
            // smaller x at its start and larger x at its end.
            offsetY = (int)(stepLarge * lineY / length);
            offsetX = (int)Math.sqrt(stepLarge*stepLarge - offsetY*offsetY);
            startX -= offsetX;
            endX += offsetX;
            startY -= offsetY;
            endY += offsetY;

            lineX = secondEndX - secondStartX;
            lineY = secondEndY - secondStartY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            offsetY = (int)(stepLarge * lineY / length);
            offsetX = (int)Math.sqrt(stepLarge*stepLarge - offsetY*offsetY);
            secondStartX -= offsetX;
            secondEndX += offsetX;
            secondStartY -= offsetY;
            secondEndY += offsetY;

            lineX = secondStartX - startX;
            lineY = secondStartY - startY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            // offsetY is the non-negative part here, so the first edge moves toward smaller y and
            // the second toward larger y.
            offsetX = (int)(stepSmall * lineX / length);
            offsetY = (int)Math.sqrt(stepSmall*stepSmall - offsetX*offsetX);
            startX -= offsetX;
            secondStartX += offsetX;
            startY -= offsetY;
            secondStartY += offsetY;

            lineX = secondEndX - endX;
            lineY = secondEndY - endY;
            length = (float)Math.sqrt(lineX*lineX + lineY*lineY);
            if (length == 0) {
                valid = false;
                return;
            }
            offsetX = (int)(stepSmall * lineX / length);
            offsetY = (int)Math.sqrt(stepSmall*stepSmall - offsetX*offsetX);
            endX -= offsetX;
            secondEndX += offsetX;
            endY -= offsetY;
            secondEndY += offsetY;
        }
    }

    /**
     * Follows a contour of near-constant intensity leftward from (x, y), one column per step, and
     * returns where it stops. Candidates are the upper-left, lower-left and left pixels; each must
     * change from the last accepted pixel by an amount in [lowerDelta, upperDelta] and stay within
     * maxGap of the seed pixel, and the most negative change wins. valid ends true only when no
     * candidate matched.
     */
    private IntPair traceColBackward(int x, int y) {
        valid = false;
        int pixel = pixels[stride * y + x] & 0xff;
        int lastRow = height - 1;
        int lastPixel = pixel;
        int nextPixel = 0;
        int nextX = 0;
        int nextY = 0;
        boolean allowDiagonal = true;
        // x > 1 means the walk never steps into column 0; with column inside a row, pixelIndex
        // below stride can only occur on row 0, where the walk also stops.
        while (x > 1) {
            int column = x - 1;
            int pixelIndex = stride * y + column;
            if (pixelIndex < stride) break;
            int p1 = -1; // upper
            if (y > 0) p1 = pixels[pixelIndex - stride] & 0xff;
            int p2 = -1; // lower
            if (y < lastRow) p2 = pixels[pixelIndex + stride] & 0xff;
            int p3 = pixels[pixelIndex] & 0xff; // middle

            boolean found = false;
            int minDiff = -1;
            int diff = p1 - lastPixel;
            // Unlike the forward traces, each candidate is also compared with the seed value, not
            // just with the previous pixel.
            if (p1 >= 0 && diff <= upperDelta && diff >= lowerDelta
                    && Math.abs(p1 - pixel) < maxGap) {
                nextX = column;
                nextY = y - 1;
                nextPixel = p1;
                found = true;
                minDiff = diff;
            }
            diff = p2 - lastPixel;
            if (p2 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                    && Math.abs(p2 - pixel) < maxGap) {
                nextX = column;
                nextY = y + 1;
                nextPixel = p2;
                found = true;
                minDiff = diff;
            }
            diff = p3 - lastPixel;
            if (diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                    && Math.abs(p3 - pixel) < maxGap) {
                nextX = column;
                nextY = y;
                nextPixel = p3;
                found = true;
                minDiff = diff;
            }
            // allowDiagonal permits one vertical step within a column after each leftward step;
            // clearing it after the attempt stops the walk from moving up and down the same column
            // without end.
            if (!found) {
                if (allowDiagonal) {
                    // try straight above and below the current pixel
                    int p4 = -1;
                    if (y > 0) p4 = pixels[pixelIndex - stride + 1] & 0xff;
                    int p5 = -1;
                    if (y < lastRow) p5 = pixels[pixelIndex + stride + 1] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p4 - pixel) < maxGap) {
                        nextX = x;
                        nextY = y - 1;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p5 - pixel) < maxGap) {
                        nextX = x;
                        nextY = y + 1;
                        nextPixel = p5;
                        found = true;
                    }
                    allowDiagonal = false;
                }
                if (!found) {
                    valid = true;
                    break;
                }
            }
            else {
                allowDiagonal = true;
            }
            lastPixel = nextPixel;
            x = nextX;
            y = nextY;
        }
        result.first = x;
        result.second = y;
        return result;
    }

    /**
     * Walks the scan line like sampleLine, filling ptX1/ptY1 and ptX2/ptY2 with the darkest pixels
     * of the two bands, and also looks for edges between consecutive samples. A change of at least
     * BarcodeAnalyzer.edgeThreshold up or down counts as a rising or falling edge. In the first
     * band the sample just before a rise that follows a fall goes to bestX1/bestY1, but only once
     * two falls after rises have been counted; in the second band every such sample goes to
     * bestX2/bestY2, so the last one wins.
     */
    private void sampleLineWide(ScanLine line) {
        int x0 = line.startX;
        int y0 = line.startY;
        int x1 = line.endX;
        int y1 = line.endY;
        int deltaX = x1 - x0;
        int deltaY = y1 - y0;
        boolean steep = false;

        int value;
        if (Math.abs(deltaY) > Math.abs(deltaX)) {
            // need to swap x/y's
            value = x1;
            x1 = y1;
            y1 = value;

            value = y0;
            y0 = x0;
            x0 = value;

            value = deltaY;
            deltaY = deltaX;
            deltaX = value;

            steep = true;
        }
        // walk from the smaller major coordinate to the larger one
        int from;
        int to;
        int minor;
        int endMinor;
        if (x0 > x1) {
            deltaX = x0 - x1;
            deltaY = y0 - y1;
            from = x1;
            to = x0;
            minor = y1;
            endMinor = y0;
        }
        else {
            from = x0;
            to = x1;
            minor = y0;
            endMinor = y1;
        }
        int ystep;
        if (endMinor < minor) {
            deltaY = minor - endMinor;
            ystep = -1;
        }
        else {
            ystep = 1;
        }
        float fullError = deltaX;
        float error = fullError / 2.0f;
        int lastRow = height - 1;
        int lastCol = width - 1;
        int margin = (windowEnd - windowStart) / 7;
        // subtract 2 to keep inside the start
        int firstFrom = windowStart - 2;
        int firstTo = windowStart + margin;
        int secondFrom = windowEnd - margin;
        int secondTo = windowEnd + 2;
        // The threshold is read on every call, so a change to it applies from the next scan.
        int dropUpLevel = BarcodeAnalyzer.edgeThreshold;
        int dropDownLevel = -dropUpLevel;

        int count = 0;
        int minimum = -1;
        // lastPixel starts at 0, so the first sample of a band registers as a rising edge whenever
        // its value is at least the threshold.
        int lastPixel = 0;
        int lastPointX = 0;
        int lastPointY = 0;
        // 1 after a rising edge, 2 after a falling edge
        int lastSlope = 0;
        // slope keeps its value across samples whose change is below the threshold, so lastSlope
        // is the most recent edge seen, not necessarily one at the previous sample.
        int slope = 0;
        // Example with every change past the threshold, samples bright, dark, bright, dark,
        // bright: the first bright rises from 0, the first dark makes gapCount 1, the next bright
        // records nothing, the second dark makes gapCount 2, and the last bright stores the second
        // dark sample; a further fall makes gapCount 3, so the first band records at most once.
        int gapCount = 0;
        if (steep) {
            for (int major = from; major <= to; ++major) {
                if (major > height) return;
                if (major > 0 && major < lastRow && minor > 0 && minor < lastCol) {
                    if (count >= firstFrom && count <= firstTo) {
                        int pointX = pixels[stride * major + minor] & 0xff;
                        int diff = pointX - lastPixel;
                        if (diff <= dropDownLevel) {
                            if (lastSlope == 1) gapCount++;
                            slope = 2;
                        }
                        else if (diff >= dropUpLevel) {
                            if (lastSlope == 2 && gapCount == 2) {
                                bestX1 = lastPointX;
                                bestY1 = lastPointY;
                            }
                            slope = 1;
                        }
                        if (minimum < 0 || pointX < minimum) {
                            ptX1 = minor;
                            ptY1 = major;
                            minimum = pointX;
                        }
                        lastPointX = minor;
                        lastPointY = major;
                        // At the last count of the first band all edge state is cleared so the
                        // second band starts fresh; samples between the bands change nothing.
                        if (count == firstTo) {
                            minimum = -1;
                            lastSlope = 0;
                            gapCount = 0;
                            lastPixel = 0;
                            slope = 0;
                        }
                        else {
                            lastPixel = pointX;
                            lastSlope = slope;
                        }
                    }
                    if (count >= secondFrom && count <= secondTo) {
                        int pointX = pixels[stride * major + minor] & 0xff;
                        int diff = pointX - lastPixel;
                        if (diff <= dropDownLevel) {
                            slope = 2;
                        }
                        else if (diff >= dropUpLevel) {
                            // The second band has no gapCount test and no reset, so every
                            // fall-then-rise overwrites bestX2/bestY2.
                            if (lastSlope == 2) {
                                bestX2 = lastPointX;
                                bestY2 = lastPointY;
                            }
                            slope = 1;
                        }
                        if (minimum < 0 || pointX < minimum) {
                            ptX2 = minor;
                            ptY2 = major;
                            minimum = pointX;
                        }
                        lastPixel = pointX;
                        lastPointX = minor;
                        lastPointY = major;
                        lastSlope = slope;
                    }
                    count++;
                }
                error -= deltaY;
                if (error < 0) {
                    minor += ystep;
                    error += fullError;
                }
            }
        }
        else {
            // Same checks with major as the column and minor as the row; the loop breaks once
            // major passes width.
            for (int major = from; major <= to; ++major) {
                if (major > width) break;
                if (major > 0 && major < lastCol && minor > 0 && minor < lastRow) {
                    if (count >= firstFrom && count <= firstTo) {
                        int pointX = pixels[stride * minor + major] & 0xff;
                        int diff = pointX - lastPixel;
                        if (diff <= dropDownLevel) {
                            if (lastSlope == 1) gapCount++;
                            slope = 2;
                        }
                        else if (diff >= dropUpLevel) {
                            if (lastSlope == 2 && gapCount == 2) {
                                bestX1 = lastPointX;
                                bestY1 = lastPointY;
                            }
                            slope = 1;
                        }
                        if (minimum < 0 || pointX < minimum) {
                            ptX1 = major;
                            ptY1 = minor;
                            minimum = pointX;
                        }
                        lastPointX = major;
                        lastPointY = minor;
                        if (count == firstTo) {
                            lastPixel = 0;
                            lastSlope = 0;
                            gapCount = 0;
                            slope = 0;
                            minimum = -1;
                        }
                        else {
                            lastPixel = pointX;
                            lastSlope = slope;
                        }
                    }
                    if (count >= secondFrom && count <= secondTo) {
                        int pointX = pixels[stride * minor + major] & 0xff;
                        int diff = pointX - lastPixel;
                        if (diff <= dropDownLevel) {
                            slope = 2;
                        }
                        else if (diff >= dropUpLevel) {
                            if (lastSlope == 2) {
                                bestX2 = lastPointX;
                                bestY2 = lastPointY;
                            }
                            slope = 1;
                        }
                        if (minimum < 0 || pointX < minimum) {
                            ptX2 = major;
                            ptY2 = minor;
                            minimum = pointX;
                        }
                        lastPixel = pointX;
                        lastPointX = major;
                        lastPointY = minor;
                        lastSlope = slope;
                    }
                    count++;
                }
                error -= deltaY;
                if (error < 0) {
                    minor += ystep;
                    error += fullError;
                }
            }
        }
    }

    /**
     * Turns run indices into sample offsets: windowStart sums the y values of runs 0 to w1 - 1 and
     * windowEnd adds runs w1 to w2 - 1. Example: run values 5, 3, 4, 6 with w1 1 and w2 3 give
     * windowStart 5 and windowEnd 12. w2 must not exceed the number of runs.
     */
    private void setWindow(ScanLine line, int w1, int w2) {
        windowStart = 0;
        for (int i = 0; i < w1; ++i) {
            windowStart += line.runs[i].y;
        }
        windowEnd = windowStart;
        for (int i = w1; i < w2; ++i) {
            windowEnd += line.runs[i].y;
        }
    }

    /**
     * Rightward counterpart of traceColBackward: steps to column x + 1 through the upper-right,
     * lower-right or right pixel with the most negative change in [lowerDelta, upperDelta], with
     * one vertical step allowed after each rightward step. It has no maxGap test and stops at the
     * last column or when the index reaches pixelCount; only a stop for lack of a match sets
     * valid.
     */
    private IntPair traceColForward(int x, int y) {
        valid = false;
        int lastPixel = pixels[stride * y + x] & 0xff;
        int lastRow = height - 1;
        int lastCol = width - 1;
        int nextPixel = 0;
        boolean allowDiagonal = true;
        int nextX = 0;
        int nextY = 0;
        while (x < lastCol) {
            int column = x + 1;
            int pixelIndex = stride * y + column;
            if (pixelIndex >= pixelCount) {
                // no more pixels to process, so stop
                break;
            }
            int p1 = -1; // upper
            if (y > 0) p1 = pixels[pixelIndex - stride] & 0xff;
            int p2 = -1; // lower
            if (y < lastRow) p2 = pixels[pixelIndex + stride] & 0xff;
            int p3 = pixels[pixelIndex] & 0xff; // middle

            boolean found = false;
            int minDiff = -1;
            int diff = p1 - lastPixel;
            if (p1 >= 0 && diff <= upperDelta && diff >= lowerDelta) {
                nextX = column;
                nextY = y - 1;
                nextPixel = p1;
                found = true;
                minDiff = diff;
            }
            diff = p2 - lastPixel;
            if (p2 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                nextX = column;
                nextY = y + 1;
                nextPixel = p2;
                found = true;
                minDiff = diff;
            }
            diff = p3 - lastPixel;
            if (diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                nextX = column;
                nextY = y;
                nextPixel = p3;
                found = true;
                minDiff = diff;
            }
            if (!found) {
                if (allowDiagonal) {
                    // try straight above and below the current pixel
                    int p4 = -1;
                    if (y > 0) p4 = pixels[pixelIndex - 1 - stride] & 0xff;
                    int p5 = -1;
                    if (y < lastRow) p5 = pixels[pixelIndex - 1 + stride] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x;
                        nextY = y - 1;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)) {
                        nextX = x;
                        nextY = y + 1;
                        nextPixel = p5;
                        found = true;
                    }
                }
                if (!found) {
                    valid = true;
                    break;
                }
                // After a vertical step the next dead end in this column ends the trace.
                allowDiagonal = false;
            }
            else {
                allowDiagonal = true;
            }
            lastPixel = nextPixel;
            x = nextX;
            y = nextY;
        }
        result.first = x;
        result.second = y;
        return result;
    }

    /**
     * Upward counterpart of traceRowForward with the maxGap test of traceColBackward: each step
     * moves to row - 1 through the upper-left, upper-right or upper pixel, with the same two-pixel
     * jump on the first step and one-way sideways steps after a dead end. The loop needs row > 1,
     * so the smallest row it can reach is 1.
     */
    private IntPair traceRowBackward(int x, int y) {
        valid = false;
        int pixel = pixels[stride * y + x] & 0xff;
        int row = y;
        int lastPixel = pixel;
        int nextPixel = 0;
        // directions still allowed for a sideways step along the current row
        boolean allowLeft = false;
        boolean allowRight = false;
        int nextX = 0;
        int nextY = 0;
        for (; row > 1; row = nextY) {
            int upperY = row - 1;
            int pixelIndex = stride * upperY + x;
            if (pixelIndex < 1) break;
            int p1 = -1; // upper left
            if (x > 0) p1 = pixels[pixelIndex - 1] & 0xff;
            int p2 = -1; // upper right
            if (x < width - 1) p2 = pixels[pixelIndex + 1] & 0xff;
            int p3 = pixels[pixelIndex] & 0xff; // upper

            boolean found = false;
            int minDiff = -1;
            int diff = p1 - lastPixel;
            if (p1 >= 0 && diff <= upperDelta && diff >= lowerDelta
                    && Math.abs(p1 - pixel) < maxGap) {
                nextX = x - 1;
                nextY = upperY;
                nextPixel = p1;
                found = true;
                minDiff = diff;
            }
            diff = p2 - lastPixel;
            if (p2 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                    && Math.abs(p2 - pixel) < maxGap) {
                nextX = x + 1;
                nextY = upperY;
                nextPixel = p2;
                found = true;
                minDiff = diff;
            }
            diff = p3 - lastPixel;
            if (diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                    && Math.abs(p3 - pixel) < maxGap) {
                nextX = x;
                nextY = upperY;
                nextPixel = p3;
                found = true;
                minDiff = diff;
            }
            if (!found) {
                if (row == y) {
                    // first step: look two pixels to either side
                    int p4 = -1;
                    if (x > 1) p4 = pixels[pixelIndex - 2] & 0xff;
                    int p5 = -1;
                    if (x < width - 2) p5 = pixels[pixelIndex + 2] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p4 - pixel) < maxGap) {
                        nextX = x - 2;
                        nextY = upperY;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                        allowLeft = true;
                        allowRight = false;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p5 - pixel) < maxGap) {
                        nextX = x + 2;
                        nextY = upperY;
                        nextPixel = p5;
                        found = true;
                        allowLeft = false;
                        allowRight = true;
                    }
                }
                else if (allowLeft || allowRight) {
                    // not on the first row, so step sideways along the current row
                    int p4 = -1;
                    // pixelIndex + stride is the current row, so these look beside (x, row) rather
                    // than above it.
                    if (x > 0 && allowLeft) p4 = pixels[pixelIndex - 1 + stride] & 0xff;
                    int p5 = -1;
                    if (x < width - 1 && allowRight) p5 = pixels[pixelIndex + 1 + stride] & 0xff;

                    diff = p4 - lastPixel;
                    if (p4 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p4 - pixel) < maxGap) {
                        nextX = x - 1;
                        nextY = row;
                        nextPixel = p4;
                        found = true;
                        minDiff = diff;
                        allowRight = false;
                    }
                    diff = p5 - lastPixel;
                    if (p5 >= 0 && diff <= upperDelta && diff >= lowerDelta && (!found || diff < minDiff)
                            && Math.abs(p5 - pixel) < maxGap) {
                        nextX = x + 1;
                        nextY = row;
                        nextPixel = p5;
                        found = true;
                        allowLeft = false;
                        allowRight = true;
                    }
                }
                if (!found) {
                    valid = true;
                    break;
                }
                // As in traceRowForward, only the first-row jump records its direction in
                // lastDirection.
                if (row == y) lastDirection = allowRight;
            }
            else {
                allowLeft = true;
                allowRight = true;
            }
            lastPixel = nextPixel;
            x = nextX;
        }
        result.first = x;
        result.second = row;
        return result;
    }

    /**
     * After 30 calls without updateTrack, countdown reaches 0 and valid is cleared; countdown
     * stops falling at -1 and valid stays false on every later call until updateTrack runs again.
     */
    public void tick() {
        if (countdown >= 0) countdown--;
        if (countdown<= 0) valid = false;
    }

    /**
     * Fits a box around the darkest-pixel seeds from sampleLine, then, if the two edges differ a
     * lot in length, replaces the shorter edge with the longer one shifted by the seed vector. It
     * leaves countdown, lastKey and lastRatio untouched.
     */
    void refineEdge(ScanLine line, int w1, int w2) {
        // A negative index, an empty or reversed window or a null line returns before any field
        // changes.
        if (w1 < 0) return;
        if (w2 < 0) return;
        if (w2 <= w1) return;
        if (line == null) return;

        setWindow(line, w1, w2);
        sampleLine(line);
        boolean fixup = false;
        fitPath(false);
        float dx1 = startX - endX;
        float dy1 = startY - endY;
        if (dx1 < 0) dx1 = 0 - dx1;
        if (dy1 < 0) dy1 = 0 - dy1;
        float dx2 = secondStartX - secondEndX;
        float dy2 = secondStartY - secondEndY;
        if (dx2 < 0) dx2 = 0 - dx2;
        if (dy2 < 0) dy2 = 0 - dy2;

        // Squared edge lengths, so a ratio of 0.5 means the shorter edge is about 71% as long as
        // the longer.
        dx1 = dx1 * dx1 + dy1 * dy1;
        dx2 = dx2 * dx2 + dy2 * dy2;

        // Float division: a zero-length second edge gives infinity, which the inversion turns into
        // 0 so realignment runs; two zero-length edges give NaN, which fails both comparisons and
        // changes nothing.
        float ratio = dx1 / dx2;
        if (ratio > 1) ratio = 1 / ratio;
        if (ratio < 0.5) {
            // re-align the larger to the smaller.  It should be the same value
            ratio = (float)Math.sqrt(dx1);
            // ratio now holds the first edge's length and b2 the second's.
            float b2 = (float)Math.sqrt(dx2);
            float lx = ptX2 - ptX1;
            float ly = ptY2 - ptY1;
            float length = (float)Math.sqrt(lx*lx + ly*ly);
            // Coincident seeds give length and limit 0, so neither test can pass and the division
            // by length below is never reached with 0.
            float limit = 0.7f * length;

            boolean success = false;
            // The longer traced edge must be shorter than 70% of the distance between the seeds.
            // fixup marks the second edge as the shorter one, rebuilt from the first.
            if (ratio < b2) success = b2 < limit;
            else {
                success = ratio < limit;
                fixup = true;
            }
            if (!success) {
                fixup = true;
                valid = false;
            }
            // When the check fails, valid is already false, so this block runs only on success.
            if (valid) {
                // since we aren't really re-scanning the bar-code, but rather using the previous curve
                // we need to extend the length of this line to make it look like
                // the other
                lx += (stepSmall * lx / length)*2;
                ly += (stepSmall * ly / length)*2;
                // Example: seeds 60 apart on a level line with stepSmall 12 give lx 60 + 24 = 84
                // and ly 0, matching the extra 12 pixels fitPath pushed each edge outward.
                if (fixup) { // only have to adjust the second
                    secondStartX = startX + (int)lx;
                    secondStartY = startY + (int)ly;
                    secondEndX = endX + (int)lx;
                    secondEndY = endY + (int)ly;
                }
                else {
                    startX = secondStartX - (int)lx;
                    startY = secondStartY - (int)ly;
                    endX = secondEndX - (int)lx;
                    endY = secondEndY - (int)ly;
                }
            }
        }
    }

    /**
     * Updates the tracked box from one scan line and run range. A key equal to the previous one
     * continues the track; any other key, including null, first resets the box, colour, label and
     * lastRatio. Seeds come from the edges found by sampleLineWide; the box is fitted in one
     * orientation and then the other, rebuilt as a parallelogram from one reference edge and
     * checked against lastRatio. If a continued track fails the fit or the checks, the previous
     * box is restored or moved onto the new scan line and valid is set true.
     */
    void updateTrack(ScanLine line, int w1, int w2, String key) {
        // Every call, even one the guards below reject, restarts the 30-call expiry.
        countdown = 30;
        // compareTo(key) == 0 is string equality here; a null key on either side never continues a
        // track.
        boolean groupAndUpdate = lastKey != null && key != null && lastKey.compareTo(key) == 0;
        lastKey = key;
        if (!groupAndUpdate) {
            lastRatio = 0;
            valid = false;
            color = 0x22FFFFFF;
            label = null;
            startX = 0;
            startY = 0;
            endX = 0;
            endY = 0;
            secondStartX = 0;
            secondStartY = 0;
            secondEndX = 0;
            secondEndY = 0;
        }

        // The guards come after the reset, so a new key with an unusable window still clears the
        // box, while a repeated key keeps everything.
        if (w1 < 0) return;
        if (w2 < 0) return;
        if (w2 <= w1) return;
        if (line == null) return;

        // save the original data
        int oldStartX = startX;
        // These saved corners are used twice: to restore the box when no fit is found and to drag
        // it when the checks fail.
        int oldStartY = startY;
        int oldEndX = endX;
        int oldEndY = endY;
        int oldSecondStartX = secondStartX;
        int oldSecondStartY = secondStartY;
        int oldSecondEndX = secondEndX;
        int oldSecondEndY = secondEndY;

        setWindow(line, w1, w2);
        sampleLineWide(line);
        // The edge-based seeds replace the darkest-pixel ones; they may still hold an earlier
        // call's values if this window had no qualifying edge.
        ptX1 = bestX1;
        ptY1 = bestY1;
        ptX2 = bestX2;
        ptY2 = bestY2;

        fitPath(false);
        // A zero-length side in one orientation triggers a second fit with rows and columns
        // swapped.
        if (valid == false) fitPath(true);
        // Both orientations hit a zero-length side: a continued track keeps its previous box as
        // valid, a new track stays invalid.
        if (!valid)
        {
            if (groupAndUpdate) {
                // restore
                startX = oldStartX;
                startY = oldStartY;
                endX = oldEndX;
                endY = oldEndY;
                secondStartX = oldSecondStartX;
                secondStartY = oldSecondStartY;
                secondEndX = oldSecondEndX;
                secondEndY = oldSecondEndY;
                valid = true;
            }
            return;
        }

        float dx1 = startX - endX;
        float dy1 = startY - endY;
        if (dx1 < 0) dx1 = 0 - dx1;
        if (dy1 < 0) dy1 = 0 - dy1;
        float dx2 = secondStartX - secondEndX;
        float dy2= secondStartY - secondEndY;
        if (dx2 < 0) dx2 = 0 - dx2;
        if (dy2 < 0) dy2 = 0 - dy2;

        // b1 and b2 are the lengths of the first and second edge, length the distance between the
        // seeds.
        float b1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float b2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
        float lx = ptX2 - ptX1;
        float ly = ptY2 - ptY1;
        float lengthSquared = ly*ly + lx*lx;
        float length = (float)Math.sqrt(lengthSquared);
        float limit = 0.9f * length;

        // an edge longer than the scan line means the fit is wrong
        boolean needReverse = true;
        // The second edge becomes the reference only when it is longer and under 90% of the seed
        // distance; otherwise the first edge is the reference. Example: seeds 100 apart, b1 60 and
        // b2 85 give limit 90, so the second edge is the reference; with b2 95 the first would be.
        if (b1 < b2) {
            if (b2 > length) valid = false;
            else if (b2 < limit) needReverse = false;
        }
        else if (b1 > length) valid = false;
        if (valid) {
            // Both second-edge corners are projected onto the line of the first edge; the larger
            // perpendicular offset becomes the spacing, and the first edge is stretched along its
            // main axis to cover both projections.
            if (needReverse) {
                // determine the difference between the intersection points
                computeIntersection(secondStartX, secondStartY, startX, startY, endX, endY);
                int ix1 = intersectX;
                int iy1 = intersectY;
                float x0 = secondStartX - ix1;
                float y0 = secondStartY - iy1;
                float x0y0 = x0*x0 + y0*y0;
                computeIntersection(secondEndX, secondEndY, startX, startY, endX, endY);
                int ix2 = intersectX;
                int iy2 = intersectY;
                float x1 = secondEndX - ix2;
                float y1 = secondEndY - iy2;
                float x1y1 = x1*x1 + y1*y1;
                // Keep the offset of whichever corner lies farther from the first edge, so the
                // rebuilt box takes the wider end.
                if (x1y1 < x0y0) {
                    x1 = secondStartX - ix1;
                    y1 = secondStartY - iy1;
                    x1y1 = x0y0;
                }
                Math.sqrt(x1y1);
                int minX = startX;
                int minY = startY;
                int maxX = endX;
                int maxY = endY;
                // dx1 > dy1 picks the comparison axis: extremes by x for a mostly level edge, by y
                // otherwise, each extreme keeping its own partner coordinate.
                if (dx1 > dy1) {
                    // horizontal
                    if (endX < minX) {
                        minX = endX;
                        minY = endY;
                    }
                    if (ix1 < minX) {
                        minX = ix1;
                        minY = iy1;
                    }
                    if (ix2 < minX) {
                        minX = ix2;
                        minY = iy2;
                    }

                    if (maxX < startX) {
                        maxX = startX;
                        maxY = startY;
                    }
                    if (maxX < ix1) {
                        maxX = ix1;
                        maxY = iy1;
                    }
                    if (maxX < ix2) {
                        maxX = ix2;
                        maxY = iy2;
                    }
                }
                else { // vertical
                    if (endY < minY) {
                        minX = endX;
                        minY = endY;
                    }
                    if (iy1 < minY) {
                        minX = ix1;
                        minY = iy1;
                    }
                    if (iy2 < minY) {
                        minX = ix2;
                        minY = iy2;
                    }

                    if (maxY < startY) {
                        maxX = startX;
                        maxY = startY;
                    }
                    if (maxY < iy1) {
                        maxX = ix1;
                        maxY = iy1;
                    }
                    if (maxY < iy2) {
                        maxX = ix2;
                        maxY = iy2;
                    }
                }
                // The first edge now spans its old ends and both projections, and the second edge
                // becomes this edge shifted by the chosen offset, giving a parallelogram.
                startX = minX;
                startY = minY;
                endX = maxX;
                endY = maxY;

                secondStartX = startX + (int)x1;
                secondStartY = startY + (int)y1;
                secondEndX = endX + (int)x1;
                secondEndY = endY + (int)y1;
            }
            else {
                // determine the difference between the intersection points
                computeIntersection(startX, startY, secondStartX, secondStartY, secondEndX, secondEndY);
                // Mirror of the branch above: the first edge's corners were projected onto the
                // second edge, which is stretched here, and the first edge becomes its shifted
                // copy.
                int ix1 = intersectX;
                int iy1 = intersectY;
                float x0 = startX - ix1;
                float y0 = startY - iy1;
                float x0y0 = x0*x0 + y0*y0;
                computeIntersection(endX, endY, secondStartX, secondStartY, secondEndX, secondEndY);
                int ix2 = intersectX;
                int iy2 = intersectY;
                float x1 = endX - ix2;
                float y1 = endY - iy2;
                float x1y1 = x1*x1 + y1*y1;
                // Keep the offset of whichever first-edge corner lies farther from the second
                // edge.
                if (x1y1 < x0y0) {
                    x1 = startX - ix1;
                    y1 = startY - iy1;
                }
                else x0y0 = x1y1;
                Math.sqrt(x0y0);

                int minX = secondStartX;
                int minY = secondStartY;
                int maxX = secondEndX;
                int maxY = secondEndY;
                if (dx2 > dy2) {
                    // horizontal
                    if (secondEndX < minX) {
                        minX = secondEndX;
                        minY = secondEndY;
                    }
                    if (ix1 < minX) {
                        minX = ix1;
                        minY = iy1;
                    }
                    if (ix2 < minX) {
                        minX = ix2;
                        minY = iy2;
                    }

                    if (maxX < secondStartX) {
                        maxX = secondStartX;
                        maxY = secondStartY;
                    }
                    if (maxX < ix1) {
                        maxX = ix1;
                        maxY = iy1;
                    }
                    if (maxX < ix2) {
                        maxX = ix2;
                        maxY = iy2;
                    }
                }
                else { // vertical
                    if (secondEndY < minY) {
                        minX = secondEndX;
                        minY = secondEndY;
                    }
                    if (iy1 < minY) {
                        minX = ix1;
                        minY = iy1;
                    }
                    if (iy2 < minY) {
                        minX = ix2;
                        minY = iy2;
                    }

                    if (maxY < secondStartY) {
                        maxX = secondStartX;
                        maxY = secondStartY;
                    }
                    if (maxY < iy1) {
                        maxX = ix1;
                        maxY = iy1;
                    }
                    if (maxY < iy2) {
                        maxX = ix2;
                        maxY = iy2;
                    }
                }
                secondStartX = minX;
                secondStartY = minY;
                secondEndX = maxX;
                secondEndY = maxY;

                startX = secondStartX + (int) x1;
                startY = secondStartY + (int) y1;
                endX = secondEndX + (int) x1;
                endY = secondEndY + (int) y1;
            }
        }
        if (valid) {
            // recalculate the widths
            dx1 = startX - endX;
            // b1 ends as the larger squared edge length after the rebuild, and dividing by the
            // squared seed distance makes the ratio independent of how large the code appears.
            dy1 = startY - endY;
            b1 = dx1*dx1 + dy1*dy1;
            dx2 = secondStartX - secondEndX;
            dy2 = secondStartY - secondEndY;
            b2 = dx2*dx2 + dy2*dy2;
            if (b1 < b2)
                b1 = b2;
            if (lengthSquared <= 0) {
                dx1 = ptX2 - ptX1;
                dy1 = ptY2 - ptY1;
                lengthSquared = dx1*dx1 + dy1*dy1;
            }
            // Coincident seeds leave lengthSquared at 0, and then the ratio check and the
            // lastRatio update are both skipped.
            if (lengthSquared != 0)
            {
                b1 = b1 / lengthSquared;
                // Example: lastRatio 0.5 and a new ratio 0.35 below 0.4 rejects the fit, yet
                // lastRatio still becomes 0.35 for the next call.
                if (b1 < lastRatio * 0.8) valid = false;
                lastRatio = b1;
            }
        }
        if (!valid && groupAndUpdate) {
            // try to drag or pull this to the proper location:
            // move the previous box so that its diagonals cross at the centre of the scan line
            float cx = (ptX1 + ptX2) / 2;
            // Both halvings use integer division before the float conversion, so seeds at x 3 and
            // 4 give a centre x of 3.0.
            float cy = (ptY1 + ptY2) / 2;

            // Diagonal 1 runs from the old start to the old second end, diagonal 2 from the old
            // end to the old second start; a zero run becomes 1 so an upright diagonal still gets
            // a finite slope.
            float run1 = oldSecondEndX - oldStartX;
            float run2 = oldSecondStartX - oldEndX;
            if (run1 == 0) run1 = 1;
            if (run2 == 0) run2 = 1;

            float slope1 = (oldSecondEndY - oldStartY) / run1;
            float intercept1 = (oldStartY*oldSecondEndX - oldSecondEndY*oldStartX) / run1;
            float slope2 = (oldSecondStartY - oldEndY) / run2;
            float intercept2 = (oldEndY*oldSecondStartX - oldSecondStartY*oldEndX) / run2;
            float slopeDelta = slope1 - slope2;
            // The diagonals cross at x = (intercept2 - intercept1) / slopeDelta, y = (slope1 *
            // intercept2 - slope2 * intercept1) / slopeDelta, and the offset moves that point onto
            // the centre. Example: old corners (0,0), (0,10), (20,0), (20,10) give diagonals y =
            // 0.5x and y = 10 - 0.5x crossing at (10, 5); a centre of (30, 45) shifts every corner
            // by (20, 40).
            int offsetX = (int)(cx - (intercept2 - intercept1) / slopeDelta);
            int offsetY = (int)(cy - (slope1*intercept2 - slope2*intercept1) / slopeDelta);

            startX = oldStartX + offsetX;
            startY = oldStartY + offsetY;
            endX = oldEndX + offsetX;
            endY = oldEndY + offsetY;
            secondStartX = oldSecondStartX + offsetX;
            secondStartY = oldSecondStartY + offsetY;
            secondEndX = oldSecondEndX + offsetX;
            secondEndY = oldSecondEndY + offsetY;
            valid = true;
        }
    }

    /**
     * Picks one of two fixed colours by value and sets the label; both last until a key change in
     * updateTrack resets them.
     */
    public void setHighlight(boolean value, String text) {
        color = 0x77FF0000;
        if (value) color = 0x7700FF00;
        label = text;
    }

    /**
     * Points the tracker at a frame by keeping the array reference and its geometry, so later
     * writes to that array are seen by the next scan. Pixels are read as stride * y + x and
     * pixelCount limits the forward traces; it must be called before any scan method, since all of
     * them index pixels.
     */
    void setImage(byte[] data, int dataLength, int dataStride, int width1, int height1) {
        pixels = data;
        pixelCount = dataLength;
        stride = dataStride;
        width = width1;
        height = height1;
    }
}
