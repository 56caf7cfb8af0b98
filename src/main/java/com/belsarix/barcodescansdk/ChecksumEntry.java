/*
 * Stores two seeds and a checksum. matchesSeeds compares both seeds, while matchesChecksum
 * compares the checksum and also requires xorSeed to still equal seed1 XOR seed2.
 */
package com.belsarix.barcodescansdk;

class ChecksumEntry {
    protected int seed1 = 0;
    protected int seed2 = 0;
    protected int checksum = 0;
    protected int xorSeed = 0;

    ChecksumEntry(int seed1, int seed2, int checksum) {
        this.seed1 = seed1;
        this.seed2 = seed2;
        this.checksum = checksum;
        this.xorSeed = seed1 ^ seed2;
    }

    boolean matchesChecksum(int hashValue) {
        if (checksum != hashValue) return false;
        return (seed1 ^ seed2) == xorSeed;
    }

    boolean matchesSeeds(int hash1, int hash2) {
        if (seed1 != hash1) return false;
        return seed2 == hash2;
    }
}
