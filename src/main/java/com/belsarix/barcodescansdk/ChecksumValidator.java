/*
 * Hashes two strings with a table-driven shift-and-XOR routine and compares the results with three
 * fixed entries. The constructor fills the table, then computeHashes sets all three hashes, and
 * both match methods read them. Before computeHashes runs, every hash is 0.
 */
package com.belsarix.barcodescansdk;

public class ChecksumValidator {
    private int [] m_crcTable = new int[256];
    private int m_hash1 = 0;
    private int m_hash2 = 0;
    private int m_hash3 = 0;
    private ChecksumEntry[] m_entries = new ChecksumEntry[] {
            new ChecksumEntry(-217484922, -561781249, 1705294240),
            new ChecksumEntry(177113680, 353774107, -115779424),
            new ChecksumEntry(1461990269, -2068938501, -685728986)
    };

    /**
     * For each char only the low 8 bits are used: they are XORed with the top byte of crc to pick
     * a table entry, then crc shifts left 8 bits and XORs that entry in. A null string returns the
     * seed unchanged.
     */
    private int hashString(int hash, String s) {
        if (s == null) return hash;
        int len = s.length();
        int crc = hash;
        for (int k = 0; k < len; k++) {
            int byteAtK = s.charAt(k);
            int i = ((byteAtK & 0xff) ^ ((crc >> 24) & 0xff)) & 0xff;
            crc = (crc << 8) ^ m_crcTable[i];
        }
        return crc;
    }

    /**
     * Each entry starts with i in the top byte and runs eight steps that shift left and XOR in
     * 0xAF when the bit shifted out was set. Only the low 16 bits are kept.
     */
    private void buildCrcTable() {
        for (int i = 0; i<m_crcTable.length; i++) {
            int n = i << 24;
            for (int j = 0; j<8; j++) {
                int topBit = n & 0x80000000;
                n <<= 1;
                if (topBit != 0) n ^= 0xAF;
            }
            m_crcTable[i] = n & 0xFFFF;
        }
    }

    protected int getHashPrimary() {
        return m_hash1;
    }

    protected int getHashSecondary() {
        return m_hash2;
    }

    protected ChecksumValidator() {
        buildCrcTable();
    }

    void computeHashes(String s1, String s2) {
        // A null s1 becomes "1" for both hashes. A null s2 becomes "a" only inside the combined
        // string, so m_hash2 stays at its seed, 31.
        if (s1 == null) s1 = "1";
        String s0 = s1 + (s2 == null ? "a" : s2);
        m_hash1 = hashString(71,s1);
        m_hash2 = hashString(31,s2);
        m_hash3 = hashString(15,s0);
    }

    boolean matchesAnyEntry() {
        int cnt = m_entries.length;
        if (cnt <= 0) {
            return false;
        }
        int nextEntry = 0;
        while (nextEntry < cnt) {
            ChecksumEntry entry = m_entries[nextEntry++];
            if (entry.matchesSeeds(m_hash1, m_hash2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both seeds and the combined-string hash must match the same entry; an entry whose seeds
     * match but whose checksum differs does not stop the search.
     */
    boolean matchesEntryWithCombined() {
        int cnt = m_entries.length;
        if (cnt <= 0) {
            return false;
        }
        int nextEntry = 0;
        while (nextEntry < cnt) {
            ChecksumEntry entry = m_entries[nextEntry++];
            if (entry.matchesSeeds(m_hash1, m_hash2)) {
                if (entry.matchesChecksum(m_hash3)) {
                    return true;
                }
            }
        }
        return false;
    }
}
