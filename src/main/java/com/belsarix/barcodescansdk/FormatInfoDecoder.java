/*
 * Matches a read format value against a fixed table of 32 candidates by counting differing bits
 * and, when close enough, extracts an error correction field and a mask pattern field.
 * decodeFormatInfo must return true before those fields hold a result.
 */
package com.belsarix.barcodescansdk;

/**
 * Helper class used to decode format info.
 */
class FormatInfoDecoder {
    protected int[] formatInfoTable = {
            0x5412,  0x5125,  0x5E7C,  0x5B4B,  0x45F9,  0x40CE,  0x4F97,  0x4AA0,  0x77C4,  0x72F3,
            0x7DAA,  0x789D,  0x662F,  0x6318,  0x6C41,  0x6976,  0x1689,  0x13BE,  0x1CE7,  0x19D0,
            0x0762,  0x0255,  0x0D0C,  0x083B,  0x355F,  0x3068,  0x3F31,  0x3A06,  0x24B4,  0x2183,
            0x2EDA,  0x2BED
    };

    /**
     * Results of the last successful decode; both start at 0.
     */
    protected int errorCorrection = 0;
    protected int maskPattern     = 0;

    protected FormatInfoDecoder() {
        errorCorrection = 0;
        maskPattern     = 0;
    }

    /**
     * Counts differing bits among the lowest 14 only; 0x5412 against 0x5413 gives 1.
     */
    private int hammingDistance(int a, int b) {
        int distance = 0, mask = 1;
        int xor = a ^ b;
        for (int i = 0; i < 14; i++, mask <<= 1) {
            if((xor & mask) != 0) {
                distance++;
            }
        }
        return distance;
    }

    protected boolean decodeFormatInfo(int mask) {
        // The start value exceeds any 14-bit distance, so the first entry is always taken and
        // correctId is never -1 below; ties keep the lower index.
        int mostSimilar = 30, correctId = -1,
                tableSize = formatInfoTable.length;

        for (int i = 0; i < tableSize; i++) {
            int distance = hammingDistance(formatInfoTable[i], mask);
            if (distance < mostSimilar) {
                mostSimilar = distance;
                correctId = i;
            }
        }

        // More than 3 differing bits rejects the value and leaves both fields unchanged.
        if(mostSimilar > 3) {
            return false;
        }

        // XOR with the first table entry, then bits 13-14 and 10-12 are read; a match on entry 0
        // gives 0 for both fields.
        int formatInfo = formatInfoTable[correctId] ^ 0x5412;

        errorCorrection = (formatInfo >> 13) & 0x03;
        maskPattern = (formatInfo >> 10) & 0x07;
        return true;
    }

}
