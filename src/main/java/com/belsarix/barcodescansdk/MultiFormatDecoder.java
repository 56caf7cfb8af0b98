/*
 * Tries an ordered list of scanners on one scan line and keeps the first decoded text, copying
 * that scanner's format id, checksum result and offsets into public fields. Two sticky flags
 * collected from failed scanners feed into later attempts, and a ready scanner can cut the search
 * short. describe and setEnabled route a format id to the first scanner that supports it.
 */
package com.belsarix.barcodescansdk;

public class MultiFormatDecoder {

    /**
     * Order matters: decode tries the scanners from first to last, and a ready scanner in one of
     * the first two slots jumps ahead to the fourth.
     */
    private ScannerBase scanners [] = new ScannerBase [] {

            new Ean13Reader (),
            new Ean8Reader (),
            new ProductCodeReader (),
            new Code128Reader (),
            new BarcodeDecoder (),
            new DigitPatternDecoder (),
    };

    /**
     * Neither flag is ever reset in this class, so once true it carries over into every later
     * decode call.
     */
    public boolean guardSeen = false;
    public boolean extendedSeen = false;
    /**
     * These fields and the offsets change only on a successful decode; a failed call leaves the
     * previous values in place.
     */
    public int formatId = 0;
    public boolean checksumValid = false;

    public int startOffset = -1;
    public int endOffset = -1;

    public String formatName (int id) {

        switch (id) {

            case 0: return "EAN13";
            case 1: return "EAN8";
            case 2: return "UPCA";
            case 3: return "UPCE";
            case 4: return "CODE128";
            case 5: return "INTERLEAVED2of5";
            case 6: return "CODE39";
            default: return null;
        }
    }

    public String decode (ScanLine scanLine) {

        String decodedText = null;

        int index = 0;
        int limit = scanners.length;

        while (index < limit) {

            ScannerBase scanner = scanners [index];
            if (!scanner.enabled) {

                ++index;
                continue;
            }

            decodedText = scanner.toText (scanLine, guardSeen);
            if (decodedText != null) {

                formatId = scanner.getFormatId ();
                checksumValid = scanner.isChecksumValid ();

                startOffset = scanner.getStartOffset ();
                endOffset = scanner.getEndOffset ();

                break;
            }

            if ((!guardSeen) && (scanner.isFinished ()))
                guardSeen = true;
            if ((!extendedSeen) && (scanner.hasData ()))
                extendedSeen = true;

            // The index is incremented before the ready test, so a ready scanner in slot 0 or 1
            // jumps to slot 3, while a ready scanner in slot 2 or later stops the loop.
            ++index;

            if (!scanner.isReady ())
                continue;

            // a ready scanner below index 3 skips ahead to index 3, from there on it ends the search
            if (index >= 3)
                break;

            index = 3;
        }

        return decodedText;
    }

    public String describe (String text, int formatId) {

        String description = null;

        // Returns null when no scanner supports the id.
        for (int index = 0, limit = scanners.length; index < limit; ++index) {

            ScannerBase scanner = scanners [index];
            if (!scanner.supportsFormat (formatId))
            	continue;

            description = scanner.describe (text, formatId);
            break;
        }

        return description;
    }

    public void setEnabled (boolean b, int id) {

        // Only the first scanner that supports the id is switched; an unsupported id changes
        // nothing.
        for (int index = 0, limit = scanners.length; index < limit; ++index) {

            ScannerBase scanner = scanners [index];
            if (!scanner.supportsFormat (id))
            	continue;

            scanner.enabled = b;
            break;
        }

        return;
    }
}
