/*
 * Holds three ints sorted ascending and tests whether another three, given in any order, are the
 * same values.
 */
package com.belsarix.barcodescansdk;

class SortedTriple {
    protected int m_x = 0;
    protected int m_y = 0;
    protected int m_z = 0;

    protected SortedTriple()
    {
        m_x = 0;
        m_y = 0;
        m_z = 0;
    }

    /**
     * Sorts its own copies with compare-and-swap steps and stops as soon as the smallest differs
     * from m_x. For example, matches(3,1,2) against stored 1, 2, 3 is true.
     */
    protected boolean matches(int x, int y, int z) {
        int t = 0;
        if (y < x) {
            t = y; y = x; x = t;
        }
        if (z < x) {
            t = z; z = x; x = t;
        }
        if (m_x != x) return false;
        if (y > z) {
            t = y; y = z; z = t;
        }
        if (m_y != y) return false;
        if (m_z != z) return false;
        return true;
    }

    /**
     * Uses the same three swaps, so set(3,1,2) stores 1, 2, 3.
     */
    protected void set(int x, int y, int z) {
        m_x = x;
        m_y = y;
        m_z = z;
        if (m_y < m_x) {
            m_x = y;
            m_y = x;
        }
        if (m_z < m_x) {
            int t = m_x;
            m_x = m_z;
            m_z = t;
        }
        if (m_y > m_z) {
            int t = m_z;
            m_z = m_y;
            m_y = t;
        }
    }
}
