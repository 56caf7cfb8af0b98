/*
 * Tests whether lines cross by turning each into a slope and an intercept, then checking the
 * truncated crossing point against one segment's bounding box.
 */
package com.belsarix.barcodescansdk;

class LineIntersection {
    /*
        Returns whether the line through (x11,y11) and (x22,y22) crosses the
        segment (x12,y12)-(x21,y21) inside that segment's bounding box.
    */
    static boolean segmentsIntersect(int x11, int y11, int x12, int y12, int x21, int y21, int x22, int y22) {
        // A vertical line has no finite slope, so either line being vertical returns false before
        // any division by zero.
        if (x12 == x21) return false;
        if (x11 == x22) return false;
        if ((x11 < x12) && (x11 < x21) && (x11 < x22)) return false;
        if ((x11 > x12) && (x11 > x21) && (x11 > x22)) return false;
        if ((y11 < y12) && (y11 < y21) && (y11 < y22)) return false;
        if ((y11 > y12) && (y11 > y21) && (y11 > y22)) return false;
        float m1 = (float) (y21 - y12)/(x21-x12);
        float b1 = y12 - (x12) * m1;
        float m2 = (float) (y11 - y22)/(x11-x22);
        float b2 = y22 - (x22) * m2;
        if (m1 == m2) {return false; }
        // The crossing point is truncated to ints before the box check, so a crossing at x = 4.9
        // is tested as 4.
        int x = (int) ((b2 - b1)/(float) (m1 - m2));
        int y = (int) ((m1 * x) + b1);
        int t;
        if (x12 > x21) {t = x21; x21 = x12; x12 = t;  }
        if (y12 > y21) {t = y21; y21 = y12; y12 = t;  }
        if (x < x12) return false;
        if (x > x21) return false;
        if (y < y12) return false;
        if (y > y21) return false;
        return true;
    }

    /**
     * Halves only the first point. It then tests the line from that point to (x4,y4) against
     * (x2,y2)-(x3,y3), and the line to (x3,y3) against (x4,y4)-(x5,y5).
     */
    static boolean segmentsIntersectHalfCoords(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4, int x5, int y5) {
        int x = x1 / 2;
        int y = y1 / 2;
        if (segmentsIntersect(x,y,x2,y2,x3,y3,x4,y4)) return true;
        if (segmentsIntersect(x,y,x4,y4,x5,y5,x3,y3)) return true;
        return false;
    }
}
