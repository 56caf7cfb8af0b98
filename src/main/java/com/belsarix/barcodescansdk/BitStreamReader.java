package com.belsarix.barcodescansdk;

/**
 * Reads bit fields most significant bit first from an int array holding one byte per element. The
 * position persists across calls.
 */
class BitStreamReader {
    protected int m_byte = 0;
    protected int m_bit = 0;
    // value of the bits read by the last readBits call
    protected int m_value = 0;
    protected int m_b = 0;

    protected BitStreamReader() {
        reset();
    }

    protected void reset() {
        m_byte = 0;
        m_bit = 0;
        m_value = 0;
        m_b = 0;
    }

    protected boolean hasRemaining(int numBytes) {
        // Reports true only while at least two bytes remain beyond the current one. Example:
        // numBytes 10 is true for m_byte 0 through 7.
        if (m_byte < (numBytes-2)) return true;
        return false;
    }

    /**
     * Returns false if the data runs out before nbits bits are read. m_value then holds only the
     * bits gathered so far. nbits at or below 1 reads exactly one bit.
     */
    protected boolean readBits(int[] bytes, int numBytes, int nbits) {
        m_value = 0;
        int count = 0;
        while (true) {
            if (m_bit == 0) {
                if (m_byte >= numBytes) return false;
                // Only the low 8 bits of each element are used.
                m_b = (bytes[m_byte++] & 0x00ff);
            }
            while (m_bit < 8) {
                m_value = (m_value << 1) | ((m_b >> (7 - m_bit)) & 0x01);
                m_bit++;
                if (++count >= nbits) {
                    // Wraps to the next byte when the read ends on a byte boundary, so the next
                    // call loads a fresh byte.
                    if (m_bit >= 8) {
                        m_bit = 0;
                    }
                    return true;
                }
            }
            m_bit = 0;
        }
    }
}
