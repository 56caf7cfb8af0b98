package com.belsarix.barcodescansdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames drawn from each symbology's rules, through BarcodeAnalyzer as the camera path drives it. */
@RunWith(RobolectricTestRunner.class)
public class DecodingTest {

    static void assertScan(byte[] frame, String text, String type) throws InterruptedException {
        // false turns QR off; -1 leaves every symbology on.
        Frames.Results results = Frames.scan(frame, false, -1);
        assertEquals(text, results.text);
        // The result carries the analyzer's type index, which is turned into a name here.
        assertEquals(type, new BarcodeAnalyzer().formatName(results.type));
    }

    @Test
    public void ean13() throws Exception {
        assertScan(Frames.bars(Frames.ean13("4006381333931"), 3), "4006381333931", "EAN13");
    }

    @Test
    public void upcA() throws Exception {
        // An EAN-13 with a leading 0 is reported as UPC-A, as 12 digits without that 0.
        assertScan(Frames.bars(Frames.ean13("0036000291452"), 3), "036000291452", "UPCA");
    }

    @Test
    public void ean8() throws Exception {
        assertScan(Frames.bars(Frames.ean8("96385074"), 3), "96385074", "EAN8");
    }

    @Test
    public void upcE() throws Exception {
        // 0 123456 expands to UPC-A 012345000065; its check digit 5 sets the parity.
        assertScan(Frames.bars(Frames.upce("123456", 5, 0), 4), "01234565", "UPCE");
        // 1 123456 expands to 112345000062: number system 1 inverts the parity of check digit 2.
        assertScan(Frames.bars(Frames.upce("123456", 2, 1), 4), "11234562", "UPCE");
    }

    @Test
    public void code128SwitchesCodeSetWithoutAddingASpace() throws Exception {
        // START B, "A", "B", CODE A, "C", check 30, STOP
        String modules = Frames.widths("211214" + "111323" + "131123" + "311141" + "131321" + "212123" + "2331112");
        assertScan(Frames.bars(modules, 3), "ABC", "CODE128");
    }

    @Test
    public void code39() throws Exception {
        assertScan(Frames.bars(Frames.code39("CDE123"), 2), "CDE123", "CODE39");
    }

    @Test
    public void interleaved2of5() throws Exception {
        assertScan(Frames.bars(Frames.interleaved25("1234567890"), 3), "1234567890", "INTERLEAVED2of5");
    }

    @Test
    public void symbologySwitchedOffIsNotReported() throws Exception {
        // Id 1 is EAN8 in setSymbology's list. With it off, no text arrives within the shorter
        // 1.5-second wait.
        assertNull(Frames.scan(Frames.bars(Frames.ean8("96385074"), 3), false, 1).text);
    }

    @Test
    public void typeNames() {
        // Index 7, the type that QR hits report, has no name here.
        String[] names = {"EAN13", "EAN8", "UPCA", "UPCE", "CODE128", "INTERLEAVED2of5", "CODE39", null};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], new BarcodeAnalyzer().formatName(i));
    }

    @Test
    public void qrVersion1FullOfDigits() throws Exception {
        // 34 digits fill version 1-M exactly: the last digit's 4 bits start inside the last byte.
        String digits = "1234567890123456789012345678901234";
        Frames.Results results = Frames.scan(Frames.matrix(Frames.qr(digits, 1), 8), true, -1);
        assertEquals(digits, results.text);
        assertEquals(7, results.type);

        // QR switched off while its worker runs, then on again: a new worker decodes.
        Frames.Results again = new Frames.Results();
        BarcodeAnalyzer analyzer = Frames.analyzer(again);
        analyzer.setQrEnabled(true);
        byte[] frame = Frames.matrix(Frames.qr(digits, 1), 8);
        Frames.feed(analyzer, () -> again.text != null, frame, 5000);
        analyzer.setQrEnabled(false);
        // Gives the old worker time to end before QR is switched on again.
        Thread.sleep(100);
        analyzer.setQrEnabled(true);
        // Cleared after QR is on again, so only a decode by the new worker counts.
        again.text = null;
        Frames.feed(analyzer, () -> again.text != null, frame, 5000);
        analyzer.stopThreads();
        assertEquals(digits, again.text);
    }

    @Test
    public void qrVersion2WithDamagedModules() throws Exception {
        boolean[][] grid = Frames.qr("https://belsarix.com/?q=42", 2);
        // Four flipped modules touch at most four codewords, within the 8 that 16 error-correction
        // codewords can correct.
        for (int[] p : new int[][]{{16, 22}, {20, 22}, {13, 23}, {9, 13}})
            grid[p[1]][p[0]] = !grid[p[1]][p[0]];
        Frames.Results results = Frames.scan(Frames.matrix(grid, 7), true, -1);
        assertEquals("https://belsarix.com/?q=42", results.text);

        // Finder marks elsewhere in the frame make the top-right finder window count.
        byte[] frame = Frames.matrix(Frames.qr("12345678901234", 1), 6);
        for (int[] at : new int[][]{{20, 20}, {570, 20}, {20, 410}, {570, 410}})
            for (int y = 0; y < 49; y++)
                for (int x = 0; x < 49; x++)
                    if (Math.max(Math.abs(x / 7 - 3), Math.abs(y / 7 - 3)) != 2) frame[(at[1] + y) * Frames.W + at[0] + x] = 30;
        assertEquals("12345678901234", Frames.scan(frame, true, -1).text);

        // The finder score covers the whole 7x7 window: a dark top row alone misses 26 of 49.
        QrFinder finder = new QrFinder();
        finder.binaryImage = new byte[49];
        java.util.Arrays.fill(finder.binaryImage, 0, 7, (byte) 1);
        finder.sampleCount = 7;
        // darkRatio is private, so it is reached by reflection.
        java.lang.reflect.Method darkRatio = QrFinder.class.getDeclaredMethod("darkRatio", int.class, int.class, float.class);
        darkRatio.setAccessible(true);
        assertEquals(26f / 49, (Float) darkRatio.invoke(finder, 0, 0, 1f), 1e-6);

        // A frame no wider than 100 pixels has no buffers for the triplet search.
        finder = new QrFinder();
        // 96 pixels wide, under the 100-pixel limit stated above.
        byte[] small = new byte[96 * 96];
        java.util.Arrays.fill(small, (byte) 220);
        boolean[][] smallGrid = Frames.qr("12345678901234", 1);
        for (int y = 0; y < 84; y++)
            for (int x = 0; x < 84; x++)
                if (smallGrid[y / 4][x / 4]) small[(6 + y) * 96 + 6 + x] = 30;
        finder.grayPixels = small;
        finder.pixelCount = small.length;
        finder.stride = 96;
        for (int i = 0; i < 3; i++) finder.detect();
        assertFalse(finder.found);
    }
}
