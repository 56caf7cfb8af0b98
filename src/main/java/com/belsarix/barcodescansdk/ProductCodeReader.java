package com.belsarix.barcodescansdk;

public class ProductCodeReader extends ScannerBase {
	private static final int[] LEFT_ODD_PATTERN_0   = { 0, 0, 0, 1, 1, 0, 1 };
	private static final int[] LEFT_ODD_PATTERN_1   = { 0, 0, 1, 1, 0, 0, 1 };
	private static final int[] LEFT_ODD_PATTERN_2   = { 0, 0, 1, 0, 0, 1, 1 };
	private static final int[] LEFT_ODD_PATTERN_3   = { 0, 1, 1, 1, 1, 0, 1 };
	private static final int[] LEFT_ODD_PATTERN_4   = { 0, 1, 0, 0, 0, 1, 1 };
	private static final int[] LEFT_ODD_PATTERN_5   = { 0, 1, 1, 0, 0, 0, 1 };
	private static final int[] LEFT_ODD_PATTERN_6   = { 0, 1, 0, 1, 1, 1, 1 };
	private static final int[] LEFT_ODD_PATTERN_7   = { 0, 1, 1, 1, 0, 1, 1 };
	private static final int[] LEFT_ODD_PATTERN_8   = { 0, 1, 1, 0, 1, 1, 1 };
	private static final int[] LEFT_ODD_PATTERN_9   = { 0, 0, 0, 1, 0, 1, 1 };
	private static final int[] LEFT_EVEN_PATTERN_0  = { 0, 1, 0, 0, 1, 1, 1 };
	private static final int[] LEFT_EVEN_PATTERN_1  = { 0, 1, 1, 0, 0, 1, 1 };
	private static final int[] LEFT_EVEN_PATTERN_2  = { 0, 0, 1, 1, 0, 1, 1 };
	private static final int[] LEFT_EVEN_PATTERN_3  = { 0, 1, 0, 0, 0, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_4  = { 0, 0, 1, 1, 1, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_5  = { 0, 1, 1, 1, 0, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_6  = { 0, 0, 0, 0, 1, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_7  = { 0, 0, 1, 0, 0, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_8  = { 0, 0, 0, 1, 0, 0, 1 };
	private static final int[] LEFT_EVEN_PATTERN_9  = { 0, 0, 1, 0, 1, 1, 1 };
	private static final int[] RIGHT_PATTERN_0      = { 1, 1, 1, 0, 0, 1, 0 };
	private static final int[] RIGHT_PATTERN_1      = { 1, 1, 0, 0, 1, 1, 0 };
	private static final int[] RIGHT_PATTERN_2      = { 1, 1, 0, 1, 1, 0, 0 };
	private static final int[] RIGHT_PATTERN_3      = { 1, 0, 0, 0, 0, 1, 0 };
	private static final int[] RIGHT_PATTERN_4      = { 1, 0, 1, 1, 1, 0, 0 };
	private static final int[] RIGHT_PATTERN_5      = { 1, 0, 0, 1, 1, 1, 0 };
	private static final int[] RIGHT_PATTERN_6      = { 1, 0, 1, 0, 0, 0, 0 };
	private static final int[] RIGHT_PATTERN_7      = { 1, 0, 0, 0, 1, 0, 0 };
	private static final int[] RIGHT_PATTERN_8      = { 1, 0, 0, 1, 0, 0, 0 };
	private static final int[] RIGHT_PATTERN_9      = { 1, 1, 1, 0, 1, 0, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_0  = { 1, 0, 1, 1, 0, 0, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_1  = { 1, 0, 0, 1, 1, 0, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_2  = { 1, 1, 0, 0, 1, 0, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_3  = { 1, 0, 1, 1, 1, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_4  = { 1, 1, 0, 0, 0, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_5  = { 1, 0, 0, 0, 1, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_6  = { 1, 1, 1, 1, 0, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_7  = { 1, 1, 0, 1, 1, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_8  = { 1, 1, 1, 0, 1, 1, 0 };
	private static final int[] RIGHT_INVERSE_PATTERN_9  = { 1, 1, 0, 1, 0, 0, 0 };

	private DigitPattern[] leftPatterns = new DigitPattern[] {
			new DigitPattern(0, LEFT_ODD_PATTERN_0, true),
			new DigitPattern(1, LEFT_ODD_PATTERN_1, true),
			new DigitPattern(2, LEFT_ODD_PATTERN_2, true),
			new DigitPattern(3, LEFT_ODD_PATTERN_3, true),
			new DigitPattern(4, LEFT_ODD_PATTERN_4, true),
			new DigitPattern(5, LEFT_ODD_PATTERN_5, true),
			new DigitPattern(6, LEFT_ODD_PATTERN_6, true),
			new DigitPattern(7, LEFT_ODD_PATTERN_7, true),
			new DigitPattern(8, LEFT_ODD_PATTERN_8, true),
			new DigitPattern(9, LEFT_ODD_PATTERN_9, true),
			new DigitPattern(0, LEFT_EVEN_PATTERN_0, false),
			new DigitPattern(1, LEFT_EVEN_PATTERN_1, false),
			new DigitPattern(2, LEFT_EVEN_PATTERN_2, false),
			new DigitPattern(3, LEFT_EVEN_PATTERN_3, false),
			new DigitPattern(4, LEFT_EVEN_PATTERN_4, false),
			new DigitPattern(5, LEFT_EVEN_PATTERN_5, false),
			new DigitPattern(6, LEFT_EVEN_PATTERN_6, false),
			new DigitPattern(7, LEFT_EVEN_PATTERN_7, false),
			new DigitPattern(8, LEFT_EVEN_PATTERN_8, false),
			new DigitPattern(9, LEFT_EVEN_PATTERN_9, false)
		};
	private DigitPattern[] rightPatterns = new DigitPattern[] {
			new DigitPattern(0, RIGHT_PATTERN_0, false),
			new DigitPattern(1, RIGHT_PATTERN_1, false),
			new DigitPattern(2, RIGHT_PATTERN_2, false),
			new DigitPattern(3, RIGHT_PATTERN_3, false),
			new DigitPattern(4, RIGHT_PATTERN_4, false),
			new DigitPattern(5, RIGHT_PATTERN_5, false),
			new DigitPattern(6, RIGHT_PATTERN_6, false),
			new DigitPattern(7, RIGHT_PATTERN_7, false),
			new DigitPattern(8, RIGHT_PATTERN_8, false),
			new DigitPattern(9, RIGHT_PATTERN_9, false),
			new DigitPattern(0, RIGHT_INVERSE_PATTERN_0, true),
			new DigitPattern(1, RIGHT_INVERSE_PATTERN_1, true),
			new DigitPattern(2, RIGHT_INVERSE_PATTERN_2, true),
			new DigitPattern(3, RIGHT_INVERSE_PATTERN_3, true),
			new DigitPattern(4, RIGHT_INVERSE_PATTERN_4, true),
			new DigitPattern(5, RIGHT_INVERSE_PATTERN_5, true),
			new DigitPattern(6, RIGHT_INVERSE_PATTERN_6, true),
			new DigitPattern(7, RIGHT_INVERSE_PATTERN_7, true),
			new DigitPattern(8, RIGHT_INVERSE_PATTERN_8, true),
			new DigitPattern(9, RIGHT_INVERSE_PATTERN_9, true)
		};

	private DigitPattern[] sixDigits = null;
	private int checkDigit = 0;
	private int leadingDigit = 0;
	private String result = null;
	private boolean complete = false;
	private boolean startFound = false;

	private int scale = 1;
	private int minGap = 25;
	private int expectedLength = 24;

	private int[] checkDigits = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public int startOffset = -1;
	public int endOffset = -1;

	public ProductCodeReader() {
		super();

		initPatterns();

		scale = getNominalScale();
	}

	// Attempt to find first guard pattern, starting from offset.  Start pattern
	// is bar, space, bar of similar widths, preceded by a wide space.
	protected int findFirstGuard(int _offset, ScanLine line, boolean quietZone) {
		// Runs are (colour, width) pairs: x == 2 is a bar and x == 1 a space, and y is the width.
		// Only the first runIndex entries of runs are valid.
		int lineSize = line.runIndex;
		float ratioLowLimit = 0.6f;    // Acceptable variation of space width.  It's very high for all barcode types, cuz
		// we need to deal with variable device characteristics.

		float ratioBegin = quietZone ? 5.5f : 1.5f;

		int offset = _offset;
		float ratio = 1.0f;
		// As we are looking for initial patterns offset is increased in loop
		// by 1 until we find a match.
		for(; offset+3 < lineSize; ++offset) {
			IntPoint run = line.runs[offset];
			if(run.x == 2) {
				float refBar = run.y;
				ratio = getRatio(refBar);
				float ratioInv = 1.0f / ratio;
				float ratioLow = ratioLowLimit * ratio;
				float ratioLowInv = 1.0f / ratioLow;
				// The second bar is bounded by ratio * refBar below and refBar / ratio above. For
				// example, with refBar = 5, getRatio gives about 0.52, so the bar may be about 2.6
				// to 9.6 wide.
				float minBar = ratio * refBar;             // these are minimum / maximum acceptable widths of second bar.
				float maxBar = ratioInv * refBar;
				float minSpace = ratioLow * refBar;          // these are minimum / maximum acceptable widths of space.
				float maxSpace = ratioLowInv * refBar;

				IntPoint run1 = line.runs[offset + 1];
				if(run1.x != 1)  continue;
				float minQuietSpace = ratioBegin * refBar;
				float maxTrailingSpace = 7.0f * refBar;   // should not have wide space here.

				// The space inside the guard uses a tolerance widened by ratioLowLimit. With ratio
				// 0.52, ratioLow is about 0.31, so a 5-wide bar accepts spaces of about 1.6 to 16.
				if(run1.y < minSpace || run1.y > maxSpace) continue;

				IntPoint run2 = line.runs[offset + 2];
				if(run2.x != 2)  continue;
				if(run2.y < minBar || run2.y > maxBar)  continue;

				// Offset 0 has no preceding run, so it cannot satisfy the leading quiet-space
				// test.
				if(offset == 0) continue;
				run1 = line.runs[offset - 1];
				if(run1.x != 1)  continue;
				// The run before the guard must be a wide space, at least ratioBegin times the
				// first bar.
				if(run1.y < minQuietSpace)   continue;

				run1 = line.runs[offset + 3];
				if(run1.x != 1)  continue;
				// The run after the guard must be a space no wider than 7 bars. This rejects a
				// guard that is followed by another quiet zone.
				if(run1.y > maxTrailingSpace)   continue;
				break;
			}
		}
		if(offset >= lineSize-3) return -1;   // not found.

		return offset;
	}

	/**
	 * Returns the tolerance factor (below 1) used as the low bound. Its inverse is the high bound.
	 * Widths 0 to 15 map linearly: 1 gives 0.45, 8 gives 0.59, 15 gives 0.75. Anything above 15
	 * jumps to 0.25, so wide runs get a very loose tolerance.
	 */
	protected float getRatio(float bar0) {
		final float _0 = 1.0f;
		final float _15 = 15.0f;
		final float finalValue = 0.25f;
		final float b0 = 0.55f;      // first value.
		final float delta = 0.3f;

		if(bar0 > _15) return finalValue;
		return 1.0f - (b0 - (bar0 - _0) * delta / _15);
	}

	// Calculates average width of first 3 bars in run.
	protected float averageWidth(ScanLine srcLine, int start) {
		IntPoint[] p = srcLine.runs;
		// The first operand is cast to float, so the sum cannot overflow int. The caller must
		// ensure that start + 2 < runIndex.
		float ret = (float)p[start].y + p[start + 1].y + p[start + 2].y;
		ret = ret / 3.0f;
		return ret;
	}

	// Attempt to find next guard pattern, starting from offset.  Total width of bars
	// before it must match the width of first 3 bars multiplied by nominal scale.
	protected int findGuardPattern(int _offset, int barOffset, ScanLine srcLine, float firstBars, boolean quietZone)
	{
		int lineSize = srcLine.runIndex;
		// With the nominal scale of 45 and an average guard run width of 3, the bars before the
		// closing guard are expected to sum to about 135. The 0.75 to 1.43 window accepts about
		// 101 to 193.
		float firstBarsWidth = scale * firstBars;   // expected width of all bars before the guard.
		float minBarsWidth = 0.75f * firstBarsWidth;    // min acceptable width of all bars in compared sequence.
		float maxBarsWidth = 1.43f * firstBarsWidth;    // max acceptable width of all bars in compared sequence.
		float ratioBegin = quietZone ? 5.5f : 1.5f;    // minimum acceptable ratio between 1st and 4th bar.
		int offset = _offset;
		float barsWidth = 0.0f;

		for(; offset+3 < lineSize; ++offset) {
			IntPoint run = srcLine.runs[offset];
			int runWidth = run.y;
			float prevBarsWidth = barsWidth;
			barsWidth += runWidth;
			// The running width counts every run from _offset, including the ones skipped here. A
			// candidate is tested only after barOffset, within the width window, and at least
			// minGap runs past the start.
			if(offset <= barOffset || prevBarsWidth < minBarsWidth
					|| prevBarsWidth >= maxBarsWidth || offset - _offset < minGap)
			{
				continue;
			}
			if(run.x != 2){
				continue;
			}
			float barRatio = getRatio(runWidth);
			float barRatioInv = 1.0f / barRatio;
			// Unlike findFirstGuard, here the space gets the tighter bound (0.6 * ratio) and the
			// second bar the looser one.
			float spaceRatio = 0.6f * barRatio;
			float spaceRatioInv = 1.0f / spaceRatio;
			float minQuietSpace = ratioBegin * runWidth;
			float maxLeadingSpace = 7.0f * runWidth;   // should not have wide space here.

			IntPoint run1 = srcLine.runs[offset + 1];
			if(run1.x != 1)  continue;
			if(run1.y < spaceRatio* runWidth || run1.y > spaceRatioInv* runWidth) continue;

			IntPoint run2 = srcLine.runs[offset + 2];
			if(run2.x != 2)  continue;
			if(run2.y < barRatio* runWidth || run2.y > barRatioInv* runWidth)  continue;

			if(offset == 0) continue;
			run1 = srcLine.runs[offset - 1];
			if(run1.x != 1)  continue;
			// The direction is mirrored from findFirstGuard. The space before this guard must not
			// be huge, and the space after it must be wide, because this is the trailing guard.
			if(run1.y > maxLeadingSpace)   continue;

			run1 = srcLine.runs[offset + 3];
			if(run1.x != 1)  continue;
			if(run1.y < minQuietSpace)   continue;
			// If got here - found matching run.
			break;
		}
		// Reaching the end of the loop without a break leaves offset + 3 == lineSize, so -1 is
		// returned.
		if(offset+3 >= lineSize)  return -1;   // pattern not found.
		return offset;
	}

	@Override
	public String describe(String srcCode, int format) {
		if(srcCode == null)  return null;
		// Only format 3 is described. For any other format, or a first character that is not a
		// digit (or an empty string, which makes substring throw), this returns null.
		if(format != 3) return null;
		int prefix;
		try {
			String p = srcCode.substring(0, 1);
			prefix = Integer.parseInt(p);
		}catch(Throwable err) {return null;}

		if(prefix == 2) return "weight items";
		if(prefix == 3) return "drug/health";
		if(prefix == 4) return "non-food";
		if(prefix == 5) return "coupons";
		// Prefixes 1, 6, 8 and 9 fall through to "reserved".
		if(prefix == 0 || prefix == 7) return "product";
		return "reserved";
	}

	protected int getNominalScale() {
		return 45;
	}

	@Override
	public String toText(ScanLine line, boolean quietZone) {
		// These flags are reset on every call, so hasData and isFinished describe only the latest
		// line.
		startFound = false;
		complete = false;
		if(line == null)  return null;

		int offset = 0;
		offset = findFirstGuard(offset, line, true);
		if(offset < 0) return null;
		startFound = true;
		float firstBars = averageWidth(line, offset);
		// This local shadows the public startOffset field. The fields are set only by the decoders
		// on a successful structural match.
		int startOffset = offset;
		int searchOffset = startOffset + 3;
		offset = findGuardPattern(searchOffset, searchOffset, line, firstBars, true);
		if(offset < 0) return null;

		// The outer loop advances the start guard and the inner loop advances the end guard. Every
		// pair (start, end) is tried until one decodes. The first success returns, so an earlier
		// start guard wins.
		for(;;) {
			for (;;) {
				if(isValidGap(line, startOffset, offset)) {
					boolean result = false;
					// The compact decoder is tried first, only when the runs after the start guard
					// look like its six-run start code. If that fails, the same pair is retried as
					// a left-side-only decode.
					if(isMiddleGuard(line, startOffset, offset) && decodeCompact(line, startOffset, offset)) {
						result = true;
					}else
					if(decodeEan13(line, startOffset, offset))  {
						result = true;
					}
					if(result)  return this.result;
				}
				// The width accumulation still begins at searchOffset. Only candidates beyond the
				// previous end guard are considered, so the window test stays tied to the same
				// start.
				offset = findGuardPattern(searchOffset, offset+1, line, firstBars, true);
				if(offset < 0)   break;
			}
			// The search moves one run forward so findFirstGuard cannot return the same guard
			// again.
			++startOffset;
			startOffset = findFirstGuard(startOffset, line, true);
			if(startOffset < 0)  return null;   // not found - nothing to parse.
			firstBars = averageWidth(line, startOffset);
			searchOffset = startOffset + 3;
			offset = findGuardPattern(searchOffset, searchOffset, line, firstBars, true);
			if(offset < 0) return null;
		}
	}

	@Override
	public int getEndOffset() {
		// This returns the larger of the two offsets, and getStartOffset returns the smaller. Both stay
		// -1 until a decoder reaches its final stage.
		if(endOffset < startOffset) return startOffset;
		return endOffset;
	}

	@Override
	public int getStartOffset() {
		if(endOffset < startOffset) return endOffset;
		return startOffset;
	}

	@Override
	public boolean supportsFormat(int format) {
		if(format == 3) return true;
		return false;
	}

	@Override
	public int getFormatId() {
		return 3;
	}

	@Override
	public boolean hasData() {
		return startFound;
	}

	@Override
	public boolean isChecksumValid() {
		return true;
	}

	@Override
	public boolean isFinished() {
		return complete;
	}

	/**
	 * Checks whether the runs at _offs0 + 3 to + 5 are space, bar, space with widths close to the
	 * guard's first bar and first space. This is the shape decodeCompact expects at the start.
	 * _offs6 is not read, and the caller must ensure _offs0 + 5 is in range.
	 */
	protected boolean isMiddleGuard(ScanLine line, int _offs0, int _offs6) {
		int offs0 = _offs0;
		int offs1 = offs0 + 1;
		int offs2 = offs0 + 2;
		int offs3 = offs0 + 3;
		int offs4 = offs0 + 4;
		int offs5 = offs0 + 5;
		IntPoint p0 = line.runs[offs0];
		IntPoint p1 = line.runs[offs1];
		IntPoint p2 = line.runs[offs2];
		IntPoint p3 = line.runs[offs3];
		IntPoint p4 = line.runs[offs4];
		IntPoint p5 = line.runs[offs5];

		float w0 = p0.y;
		float w1 = p1.y;
		float w2 = p2.y;
		float w3 = p3.y;
		float w4 = p4.y;
		float w5 = p5.y;
		if(p3.x != 1)  return false;     // error in bar structure.
		if(p5.x != 1)  return false;
		if(p4.x != 2)  return false;

		float ratioLow = getRatio(w0);
		float ratioHigh = 1.0f / ratioLow;
		float ratioLow1 = ratioLow * w1;
		float ratioHigh1 = ratioHigh * w1;

		// Widths are compared through getRatio of the first bar. For w0 = 4, the factor is about
		// 0.47, so the bar at +4 must be between about 1.9 and 8.5.
		if(w4 < w0 * ratioLow) return false;
		if(w4 > w0 * ratioHigh) return false;

		if(w3 < ratioLow1) return false;
		if(w3 > ratioHigh1) return false;

		if(w5 < ratioLow1) return false;
		if(w5 > ratioHigh1) return false;

		return true;
	}

	/**
	 * Accepts a start/end guard pair only if both guards have similar run widths (ratio between
	 * 0.33 and 2.5). The data between them must also be about 42 units plus 3 guard runs wide, and
	 * there must be exactly expectedLength + 6 runs.
	 */
	protected boolean isValidGap(ScanLine line, int _offset1, int _offset2) {
		float pad = 1.4f;
		float cut = 0.7f;
		float w1 = averageWidth(line, _offset1);
		float w2 = averageWidth(line, _offset2);
		double ratioApprox = w2 / w1;
		if(ratioApprox > 2.5)  return false;
		else
			if(ratioApprox < 0.33)  return false;

		float sum = sumWidths(line, _offset1 + 3, _offset2);
		float barMin = w1;
		float barMax = w2;
		if(w2 < w1) {
			barMin = w2;
			barMax = w1;
		}
		// Worked example with guard widths 3 and 4: sumMin = (126 + 9) * 0.7 = 94.5 and sumMax =
		// (168 + 12) * 1.4 = 252.
		float wMax = barMax * 42.0f;
		float wMin = barMin * 42.0f;
		float leftSideSum = 3.0f * barMin;
		float leftSideSumMax = 3.0f * barMax;

		// middle code + left and right guards.
		float sumMin = (wMin + leftSideSum) * cut;
		float sumMax = (wMax + leftSideSumMax) * pad;
		if(sum < sumMin)  return false;
		if(sum > sumMax)  return false;

		int barsMean =	_offset2 - _offset1;
		// With expectedLength 24 (six digits of four runs), the end guard must sit exactly 30 runs
		// after the start guard. Any other distance is rejected regardless of width.
		int checkBar = expectedLength + 6;
		if(barsMean != checkBar)  return false;

		return true;
	}

	/**
	 * fillCheckDigits must run first because it rebuilds checkDigits from sixDigits, leadingDigit
	 * and checkDigit. checkDigit must already be 0 to 9 from decodeParity.
	 */
	protected boolean verifyChecksum() {
		fillCheckDigits();
		int weight1Sum = 0;
		int weight3Sum = 0;
		int offset = checkDigits.length - 2;    // skip last digit - it's checkdigit.
		int def1 = 1;
		// The walk goes from checkDigits[10] down to [1]. def1 starts at 1, so [10], [8], ... [2]
		// go to weight3Sum and [9], ... [1] go to weight1Sum. After the loop def1 is 11, so
		// leadingDigit, which checkDigits[0] holds, is added to weight3Sum.
		for(; offset >= 1; --offset, ++def1) {
			int intValue = checkDigits[offset];
			if(def1 % 2 == 0) {
				weight1Sum += intValue;
			}else {
				weight3Sum += intValue;
			}
		}
		if(def1 % 2 == 0) {
			weight1Sum += leadingDigit;
		}else {
			weight3Sum += leadingDigit;
		}
		int totalVal = weight3Sum * 3 + weight1Sum;
		// Example: totalVal 57 gives 10 - 7 = 3. totalVal 60 gives 10, which is mapped to 0 on the
		// next line.
		int checkDgt = 10 - totalVal % 10;
		if(checkDgt == 10) checkDgt = 0;
		return checkDgt == checkDigit;
	}

	// Expands six decoded digits into the full 12-digit code, depending on the last digit.
	protected void fillCheckDigits() {
		// The last decoded digit selects where the zero padding goes. Values 0 to 2, 3, 4, and 5
		// to 9 each have their own layout. checkDigits[11] always holds checkDigit.
		int offset = sixDigits[5].digit;
		if(offset == 0 || offset == 1 || offset == 2) {
			checkDigits[0] = leadingDigit;
			checkDigits[1] = sixDigits[0].digit;
			checkDigits[2] = sixDigits[1].digit;
			checkDigits[3] = sixDigits[5].digit;
			checkDigits[4] = 0;
			checkDigits[5] = 0;
			checkDigits[6] = 0;
			checkDigits[7] = 0;
			checkDigits[8] = sixDigits[2].digit;
			checkDigits[9] = sixDigits[3].digit;
			checkDigits[10] = sixDigits[4].digit;
			checkDigits[11] = checkDigit;
			return;
		}
		if(offset == 3) {
			checkDigits[0] = leadingDigit;
			checkDigits[1] = sixDigits[0].digit;
			checkDigits[2] = sixDigits[1].digit;
			checkDigits[3] = sixDigits[2].digit;
			checkDigits[4] = 0;
			checkDigits[5] = 0;
			checkDigits[6] = 0;
			checkDigits[7] = 0;
			checkDigits[8] = 0;
			checkDigits[9] = sixDigits[3].digit;
			checkDigits[10] = sixDigits[4].digit;
			checkDigits[11] = checkDigit;
			return;
		}
		if(offset == 4) {
			checkDigits[0] = leadingDigit;
			checkDigits[1] = sixDigits[0].digit;
			checkDigits[2] = sixDigits[1].digit;
			checkDigits[3] = sixDigits[2].digit;
			checkDigits[4] = sixDigits[3].digit;
			checkDigits[5] = 0;
			checkDigits[6] = 0;
			checkDigits[7] = 0;
			checkDigits[8] = 0;
			checkDigits[9] = 0;
			checkDigits[10] = sixDigits[4].digit;
			checkDigits[11] = checkDigit;
			return;
		}
		checkDigits[0] = leadingDigit;
		checkDigits[1] = sixDigits[0].digit;
		checkDigits[2] = sixDigits[1].digit;
		checkDigits[3] = sixDigits[2].digit;
		checkDigits[4] = sixDigits[3].digit;
		checkDigits[5] = sixDigits[4].digit;
		checkDigits[6] = 0;
		checkDigits[7] = 0;
		checkDigits[8] = 0;
		checkDigits[9] = 0;
		checkDigits[10] = sixDigits[5].digit;
		checkDigits[11] = checkDigit;
	}

	protected float sumWidths(ScanLine line, int offset0, int offset1) {
		float sum = 0.0f;
		// An empty range (offset0 >= offset1) gives 0.
		for(int offset = offset0; offset < offset1; ++offset) {
			sum += line.runs[offset].y;
		}
		return sum;
	}

	/**
	 * Decodes six left-hand digits of four runs each, starting right after the three-run start
	 * guard. It then checks the central five-run guard that ends at _offset2 + 2. w0 tracks the
	 * space unit and w1d0 the bar unit, and both are refined after every digit.
	 */
	protected boolean decodeEan13(ScanLine line, int _offset1, int _offset2) {
		int offset1 = _offset1 + 3;    // first guard size.
		int offset2 = _offset2;
		float w0 = averageWidth(line, _offset1);
		float w1 = averageWidth(line, _offset2);
		float totalWidth = sumWidths(line, offset1, offset2);
		IntPoint pp0 = line.runs[_offset1];
		IntPoint pp1 = line.runs[_offset1 + 1];
		IntPoint pp2 = line.runs[_offset1 + 2];
		float w0d0 = pp0.y;
		float w0d1 = pp1.y;
		float w0d2 = pp2.y;
		// Initial unit widths derived from the first guard.
		w0 = (w0d1 + (w0d0 + w0d1 + w0d2) / 3.0f) / 2.0f;
		float w1d0 = (w0d0 + w0d2) / 2.0f;

		float width = 0.0f;

		// Calculate width of each digit, load result, then proceed to next digit.
		for(int offset = 0; offset < 6; ++offset) {
			// Need to check if data is available.
			DigitPattern dp0 = sixDigits[offset];
			// The digit needs four runs, so offset1 + 3 must stay before the end guard.
			if(offset1+3 >= offset2)  return false;   // data is over.
			pp0 = line.runs[offset1];
			pp1 = line.runs[offset1 + 1];
			pp2 = line.runs[offset1+2];
			IntPoint pp3 = line.runs[offset1+3];

			// Each left digit must begin with a space and end with a bar. Other shapes are
			// rejected before any unit counting.
			if(pp0.x != 1)  return false;
			if(pp3.x != 2)  return false;

			w0d0 = pp0.y;
			w0d1 = pp1.y;
			w0d2 = pp2.y;
			float w0d3 = pp3.y;

			float digitWidth = w0d0 + w0d1 + w0d2 + w0d3;
			// Sum of all 4 bars should be close to 7*avg(w0, w1d0).
			// Note for first digit rate is slightly different.
			float avgw0w1d = (w0 + w1d0) / 2.0f;
			float expectedWidth = avgw0w1d * 7.0f;   // max acceptable sum of bars should be considered.
			float maxWidthRatio = 2.1f;   // max ratio to expected sum.
			// The first digit gets a looser upper limit (2.45x instead of 2.1x) because the units
			// come from the guard only. Later digits use units refined from the previous digit.
			if(offset == 0) maxWidthRatio = 2.45f;
			float minDigitWidth = expectedWidth * 0.68f;    // min acceptable sum of bars.
			// For narrow bars the window shifts. With avgw0w1d = 3, the expected sum is 21 * 1.12
			// = 23.5 and the minimum is 0.92 * 21 * 0.68 ≈ 13.1.
			if(avgw0w1d < 5.0f) {
				// adaptive adjustment for narrow bars.
				minDigitWidth = (avgw0w1d * 0.04f + 0.8f) * expectedWidth * 0.68f;
				expectedWidth *= avgw0w1d * 0.04f + 1.0f;
			}
			if(digitWidth < minDigitWidth) {return false;}
			if(digitWidth > expectedWidth * maxWidthRatio) { return false; }

			if(offset > 0) {
				// compare sum acceptable range to previous sum.
				float maxPreviousRatio = 1.37f;
				double minCurrentRatio = 0.7;
				// Digits must be similar in total width to their neighbour. The next sum may be
				// between 0.7x and about 1.37x... more precisely, the previous sum may not exceed
				// 1.37x the current one. The width > 1 check skips this test for the first digit,
				// which has width 0.
				if(width > 1.0f && (width > maxPreviousRatio * digitWidth || digitWidth < width * minCurrentRatio)) { return false; }  // abnormal difference or less than 70% of previous digit
			}
			width = digitWidth;  // Save sum widths for next digit.

			// We have 4 bars widths here.  Derive approximated bar widths in units.
			float avgw = digitWidth / 7.0f;    // calculate width of each bar - total pattern is 7 units wide

			// Integer truncation rounds down. The loop below adds back units, so estimates only
			// ever grow toward 7 from below, and a zero becomes 1 because every run is at least
			// one unit.
			int w0dn0 = (int)(w0d0 / w0);
			int w0dn1  = (int)(w0d1 / w1d0);
			int w0dn2 = (int)(w0d2 / w0);
			int w0dn3 = (int)(w0d3 / w1d0);

			if(w0dn0 == 0) w0dn0 = 1;
			if(w0dn1 == 0) w0dn1 = 1;
			if(w0dn2 == 0) w0dn2 = 1;
			if(w0dn3 == 0) w0dn3 = 1;

			// We use heuristics - it can only be 1 bar that exceeds max acceptable value, and no
			// bar less than 1.
			if(w0dn0 == 4) {
				if(w0dn1 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn0 = 3;
			}
			if(w0dn1 == 4) {
				if(w0dn0 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn1 = 3;
			}
			if(w0dn2 == 4) {
				if(w0dn0 > 1 || w0dn1 > 1 || w0dn3 > 1) w0dn2 = 3;
			}
			if(w0dn3 == 4) {
				if(w0dn0 > 1 || w0dn1 > 1 || w0dn2 > 1) w0dn3 = 3;
			}
			if(w0dn0 == 5) w0dn0 = 4;
			if(w0dn1 == 5) w0dn1 = 4;
			if(w0dn2 == 5) w0dn2 = 4;
			if(w0dn3 == 5) w0dn3 = 4;

			int bitSum = w0dn0 + w0dn1 + w0dn2 + w0dn3;

			// If sum of units is greater than 7, recalculate using average unit width of the pattern.
			if(bitSum > 7) {
				w0dn0 = (int)(w0d0 / avgw);
				w0dn1 = (int)(w0d1 / avgw);
				w0dn2 = (int)(w0d2 / avgw);
				w0dn3 = (int)(w0d3 / avgw);
				if(w0dn0 == 0) w0dn0 = 1;
				if(w0dn1 == 0) w0dn1 = 1;
				if(w0dn2 == 0) w0dn2 = 1;
				if(w0dn3 == 0) w0dn3 = 1;
				// Note these are heuristics.
				if(w0dn0 == 4) {
					if(w0dn1 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn0 = 3;
				}
				if(w0dn1 == 4) {
					if(w0dn0 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn1 = 3;
				}
				if(w0dn2 == 4) {
					if(w0dn0 > 1 || w0dn1 > 1 || w0dn3 > 1) w0dn2 = 3;
				}
				if(w0dn3 == 4) {
					if(w0dn0 > 1 || w0dn1 > 1 || w0dn2 > 1) w0dn3 = 3;
				}
				if(w0dn0 == 5) w0dn0 = 4;
				if(w0dn1 == 5) w0dn1 = 4;
				if(w0dn2 == 5) w0dn2 = 4;
				if(w0dn3 == 5) w0dn3 = 4;

				bitSum = w0dn0 + w0dn1 + w0dn2 + w0dn3;
				if(bitSum > 7) return false;
				w0 = avgw;
				w1d0 = avgw;
			}

			// Each step adds one unit to the run whose width per unit would remain highest. The
			// candidate must still be at least 0.6 of the current unit, or the digit is rejected.
			// Example: a 10-wide run at 2 units with unit 3 gives t = 10 / 9 ≈ 1.11.
			while(bitSum < 7) {
				// Total pattern doesn't equal 7 units wide.
				// Add one unit to the bar whose width per unit stays highest after increase.

				float t0 = w0d0 / (w0 * (w0dn0 + 1));
				float t1 = w0d1 / (w1d0 * (w0dn1 + 1));
				float t2 = w0d2 / (w0 * (w0dn2 + 1));
				float t3 = w0d3 / (w1d0 * (w0dn3 + 1));
				if(t0 >= t1 && t0 >= t2 && t0 >= t3) {
					++bitSum;
					if(t0 < 0.6)
						return false;
					++w0dn0;
				}else
				if(t1 >= t0 && t1 >= t2 && t1 >= t3) {
					++bitSum;
					if(t1 < 0.6)
						return false;
					++w0dn1;
				}else
				if(t2 >= t0 && t2 >= t1 && t2 >= t3) {
					++bitSum;
					if(t2 < 0.6)
						return false;
					++w0dn2;
				}else
				if(t3 >= t0 && t3 >= t1 && t3 >= t2) {
					++bitSum;
					if(t3 < 0.6)
						return false;
					++w0dn3;
				}else
					return false;
			}

			// Now we know widths of all bars.
			// We'll use these values to get more accurate width value.
			w0 = (w0d0 + w0d2) / (float)(w0dn0 + w0dn2);
			w1d0 = (w0d1 + w0d3) / (float)(w0dn1 + w0dn3);

			int digitInt = 0;
			if(pp0.x == 1)  digitInt = 0;
			else digitInt = 1;

			// The unit counts now sum to exactly 7, so these writes fill dp0.widths[0..6] with 0
			// for space and 1 for bar.
			for(int bar = 0; bar < w0dn0; ++bar) {
				dp0.widths[bar] = digitInt;
			}
			int barStart = w0dn0;

			if(pp1.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn1; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}
			barStart = w0dn0 + w0dn1;

			if(pp2.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn2; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}
			barStart = w0dn0 + w0dn1 + w0dn2;

			if(pp3.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn3; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}

			// Now compare results to pattern.

			// First - check if left-side, and if so, try to decode.
			if(!matchLeft(dp0)) {
				complete = true;
				return false;    // pattern either invalid or right side.
			}
			complete = true;

			// Now we have match of left side pattern.  Proceed to next digit.
			offset1 += 4;
			// Reaching the end guard before six digits are read clears complete.
			if(offset1 >= offset2) {
				complete = false;
				return false;    // data is over.
			}
		}

		complete = true;
		// Now we need to process central guard pattern consisting of 5 bars.
		int guard0 = offset1;
		int guard1 = guard0 + 1;
		int guard2 = guard0 + 2;
		int guard3 = guard0 + 3;
		int guard4 = guard0 + 4;
		int guard5 = guard0 + 5;
		// The central guard is five runs plus one bar, starting right after the last digit. It
		// must end exactly at offset2 + 2, which is inside the end guard found by
		// findGuardPattern.
		if(guard5 != offset2+2) return false;    // invalid number of bars.

		pp0 = line.runs[guard0];
		pp1 = line.runs[guard1];
		pp2 = line.runs[guard2];
		IntPoint pp3 = line.runs[guard3];
		IntPoint pp4 = line.runs[guard4];
		IntPoint pp5 = line.runs[guard5];

		if(pp0.x != 1)  return false;
		if(pp1.x != 2)  return false;
		if(pp2.x != 1)  return false;
		if(pp3.x != 2)  return false;
		if(pp4.x != 1)  return false;
		if(pp5.x != 2)  return false;

		w0d0 = pp0.y;
		w0d1 = pp1.y;
		w0d2 = pp2.y;
		float w0d3 = pp3.y;
		float w0d4 = pp4.y;
		float w0d5 = pp5.y;

		float guardWidth = w0d0 + w0d1 + w0d2 + w0d3 + w0d4;
		// Total width is about 5 * ((w0 + w1d0)/2.0).
		float avgw0w0d = (w0 + w1d0) / 2.0f;
		float expectedWidth = avgw0w0d * 5.0f;
		float maxWidthRatio = 2.1f;
		float narrowLimit = 5.0f;
		float minGuardWidth = 0.65f * expectedWidth;
		if(avgw0w0d < narrowLimit) {
			float narrowAdjust = avgw0w0d * 0.06f;
			minGuardWidth = (0.7f + narrowAdjust) * expectedWidth * 0.68f;
			expectedWidth *= narrowAdjust + 1.0f;
			maxWidthRatio = 1.95f;
		}
		if(guardWidth < minGuardWidth)  return false;
		if(guardWidth > expectedWidth * maxWidthRatio ) return false;

		// Check there are no wide bars in guard section.
		if(w0d3 > 2.0f * w0d1)  return false;    // unexpected value of wide bar.
		if(w0d1 > 2.0f * w0d3)  return false;    // unexpected value of wide bar.
		if(w0d5 > 2.0f * w0d1)  return false;    // unexpected value of wide bar.
		if(w0d1 > 2.0f * w0d5)  return false;    // unexpected value of wide bar.

		// Everything seems correct.  Make final decoding.
		startOffset = _offset1;
		endOffset = _offset2;

		decodeParity();
		if(checkDigit < 0) return false;    // invalid parity pattern.

		// Verify checksum.
		if(!verifyChecksum())  return false;  // invalid checksum.
		// It's OK. Build result.
		buildResult();
		return true;
	}


	/**
	 * The result is eight characters: the leading digit, the six decoded digits, and the digit
	 * derived from the parity pattern.
	 */
	protected void buildResult() {
		StringBuilder b0 = new StringBuilder();
		b0.append(leadingDigit);
		for(int offset = 0; offset < 6; ++offset) {
			b0.append(sixDigits[offset].digit);
		}
		b0.append(checkDigit);
		result = b0.toString();
	}

	/**
	 * Patterns are tried in table order. The first exact 7-module match sets both digit and
	 * parity. Odd-parity entries come first, but no two entries share widths, so order does not
	 * change the outcome.
	 */
	protected boolean matchLeft(DigitPattern pp) {
		int lim = leftPatterns.length;
		for(int offset = 0; offset < lim; ++offset) {
			if(pp.sameWidths(leftPatterns[offset])) {
				// Found pattern match.
				pp.digit = leftPatterns[offset].digit;
				pp.parity = leftPatterns[offset].parity;
				return true;
			}
		}
		return false;    // not found.
	}

	protected boolean matchRight(DigitPattern pp) {
		int lim = rightPatterns.length;
		for(int offset = 0; offset < lim; ++offset) {
			if(pp.sameWidths(rightPatterns[offset])) {
				// Found pattern match.
				pp.digit = rightPatterns[offset].digit;
				pp.parity = rightPatterns[offset].parity;
				return true;
			}
		}
		return false;    // not found.
	}

	/**
	 * widths holds one entry per module, 1 for bar and 0 for space. parity records which table set
	 * a digit came from.
	 */
	static class DigitPattern
	{
		public int digit = -1;
		public int[] widths = new int[7];
		public boolean parity = true;

		public DigitPattern() {
		}
		/**
		 * The widths are copied, so later edits to the source array do not affect the pattern.
		 */
		public DigitPattern(int _digit, int[] _widths, boolean _parity) {
			digit = _digit;
			parity = _parity;
			for(int offset = 0; offset < 7; ++offset) {
				widths[offset] = _widths[offset];
			}
		}
		public boolean sameWidths(DigitPattern pattern) {
			for(int offset = 0; offset < 7; ++offset) {
				if(widths[offset] != pattern.widths[offset]) return false;
			}
			return true;
		}
	}

	/**
	 * The six patterns are allocated once and reused. Every decode overwrites their widths, digit
	 * and parity.
	 */
	protected void initPatterns() {
		sixDigits = new DigitPattern[6];
		for(int offset = 0; offset < 6; ++offset) {
			sixDigits[offset] = new DigitPattern();
		}
	}

	/**
	 * Decodes a compact code: a six-run start code, six right-hand digits, and the end guard at
	 * _offset2. Unlike decodeEan13, each digit here starts with a bar and ends with a space.
	 */
	protected boolean decodeCompact(ScanLine line, int _offset1, int _offset2) {
		int offset5 = _offset2;
		int offset1 = _offset1 + 6;                 // first six bars are start code.
		float w0 = averageWidth(line, _offset1);
		float w1 = averageWidth(line, _offset2);

		IntPoint run0 = line.runs[_offset1];
		IntPoint run1 = line.runs[_offset1+1];
		IntPoint run2 = line.runs[_offset1+2];
		IntPoint run3 = line.runs[_offset1+3];
		IntPoint run4 = line.runs[_offset1+4];
		IntPoint run5 = line.runs[_offset1+5];
		float w0_0 = run0.y;
		float w0_1 = run1.y;
		float w0_2 = run2.y;
		float w0_3 = run3.y;
		float w0_4 = run4.y;
		float w0_5 = run5.y;

		if(run3.x != 1)  return false;     // error in bar structure.
		if(run5.x != 1)  return false;
		if(run4.x != 2)  return false;

		float ratioLow = getRatio(w0_0);
		float ratioHigh = 1.0f / ratioLow;
		float ratioLow1 = ratioLow * w0_1;
		float ratioHigh1 = ratioHigh * w0_1;

		// These are the same structural tests as isMiddleGuard. They are repeated because this
		// method is also the one that commits the result.
		if(w0_4 < w0_0 * ratioLow) return false;
		if(w0_4 > w0_0 * ratioHigh) return false;

		if(w0_3 < ratioLow1) return false;
		if(w0_3 > ratioHigh1) return false;

		if(w0_5 < ratioLow1) return false;
		if(w0_5 > ratioHigh1) return false;

		// Initial unit widths derived from the start code.
		w0 = (w0_0 + w0_2) / 2.0f;
		w1 = w0_1;

		float width = 0.0f;

		// Here - start calculation.
		for(int offset = 0; offset < 6; ++offset) {
			DigitPattern dp0 = sixDigits[offset];
			// Each right digit needs four runs before offset5.
			if(offset1+3 >= offset5)  return false;   // data is over.
			IntPoint p0 = line.runs[offset1];
			IntPoint p1 = line.runs[offset1 + 1];
			IntPoint p2 = line.runs[offset1+2];
			IntPoint p3 = line.runs[offset1+3];

			if(p0.x != 2)  return false;
			if(p3.x != 1)  return false;

			w0_0 = p0.y;
			w0_1 = p1.y;
			w0_2 = p2.y;
			float w0_3d = p3.y;

			float digitWidth = w0_0 + w0_1 + w0_2 + w0_3d;
			// Sum of all 4 bars should be close to 7*avg(w0, w1).
			float avgw0w1d = (w0 + w1) / 2.0f;
			float expectedWidth = avgw0w1d * 7.0f;   // max acceptable sum of bars should be considered.
			float maxWidthRatio = 2.1f;   // max ratio to expected sum.
			if(offset == 0) maxWidthRatio = 2.45f;
			float minDigitWidth = expectedWidth * 0.65f;    // min acceptable sum of bars.
			if(avgw0w1d < 5.0f) {
				// adaptive adjustment for narrow bars.
				minDigitWidth = (avgw0w1d * 0.04f + 0.8f) * expectedWidth * 0.65f;
				expectedWidth *= avgw0w1d * 0.04f + 1.0f;
			}
			if(digitWidth < minDigitWidth) {return false;}
			if(digitWidth > expectedWidth * maxWidthRatio) { return false; }

			if(offset > 0) {
				// compare sum acceptable range to previous sum.
				float maxPreviousRatio = 1.4f;
				double minCurrentRatio = 0.7;
				if(width > 1.0f && (width > maxPreviousRatio * digitWidth || digitWidth < width * minCurrentRatio)) { return false; }  // abnormal difference or less than 70%
			}
			width = digitWidth;

			// We have 4 bars widths here.  Derive approximated bar widths in units.
			float avgw = digitWidth / 7.0f;    // calculate width of each bar - total pattern is 7 units wide

			int w0dn0 = (int)(w0_0 / w0);
			int w0dn1  = (int)(w0_1 / w1);
			int w0dn2 = (int)(w0_2 / w0);
			int w0dn3 = (int)(w0_3d / w1);

			if(w0dn0 == 0) w0dn0 = 1;
			if(w0dn1 == 0) w0dn1 = 1;
			if(w0dn2 == 0) w0dn2 = 1;
			if(w0dn3 == 0) w0dn3 = 1;

			// We use heuristics - it can only be 1 bar that exceeds max acceptable value, and no
			// bar less than 1.
			if(w0dn0 == 4) {
				if(w0dn1 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn0 = 3;
			}
			if(w0dn1 == 4) {
				if(w0dn0 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn1 = 3;
			}
			if(w0dn2 == 4) {
				if(w0dn0 > 1 || w0dn1 > 1 || w0dn3 > 1) w0dn2 = 3;
			}
			if(w0dn3 == 4) {
				if(w0dn0 > 1 || w0dn1 > 1 || w0dn2 > 1) w0dn3 = 3;
			}
			if(w0dn0 == 5) w0dn0 = 4;
			if(w0dn1 == 5) w0dn1 = 4;
			if(w0dn2 == 5) w0dn2 = 4;
			if(w0dn3 == 5) w0dn3 = 4;

			int bitSum = w0dn0 + w0dn1 + w0dn2 + w0dn3;

			// If sum of units is greater than 7, recalculate using average unit width of the pattern.
			if(bitSum > 7) {
				// This branch overwrites w1 with the average unit as well, so both units start
				// from the same value for the refinement below.
				w1 = avgw;
				w0dn0 = (int)(w0_0 / w1);
				w0dn1 = (int)(w0_1 / w1);
				w0dn2 = (int)(w0_2 / w1);
				w0dn3 = (int)(w0_3d / w1);
				if(w0dn0 == 0) w0dn0 = 1;
				if(w0dn1 == 0) w0dn1 = 1;
				if(w0dn2 == 0) w0dn2 = 1;
				if(w0dn3 == 0) w0dn3 = 1;
				// Note these are heuristics.
				if(w0dn0 == 4) {
					if(w0dn1 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn0 = 3;
				}
				if(w0dn1 == 4) {
					if(w0dn0 > 1 || w0dn2 > 1 || w0dn3 > 1) w0dn1 = 3;
				}
				if(w0dn2 == 4) {
					if(w0dn0 > 1 || w0dn1 > 1 || w0dn3 > 1) w0dn2 = 3;
				}
				if(w0dn3 == 4) {
					if(w0dn0 > 1 || w0dn1 > 1 || w0dn2 > 1) w0dn3 = 3;
				}
				if(w0dn0 == 5) w0dn0 = 4;
				if(w0dn1 == 5) w0dn1 = 4;
				if(w0dn2 == 5) w0dn2 = 4;
				if(w0dn3 == 5) w0dn3 = 4;

				bitSum = w0dn0 + w0dn1 + w0dn2 + w0dn3;
				if(bitSum > 7) return false;
				w0 = w1;
			}

			while(bitSum < 7) {
				// Total pattern doesn't equal 7 units wide.
				// Add one unit to the bar whose width per unit stays highest after increase.

				float t0 = w0_0 / (w0 * (w0dn0 + 1));
				float t1 = w0_1 / (w1 * (w0dn1 + 1));
				float t2 = w0_2 / (w0 * (w0dn2 + 1));
				float t3 = w0_3d / (w1 * (w0dn3 + 1));
				if(t0 >= t1 && t0 >= t2 && t0 >= t3) {
					++bitSum;
					if(t0 < 0.6)
						return false;
					++w0dn0;
				}else
				if(t1 >= t0 && t1 >= t2 && t1 >= t3) {
					++bitSum;
					if(t1 < 0.6)
						return false;
					++w0dn1;
				}else
				if(t2 >= t0 && t2 >= t1 && t2 >= t3) {
					++bitSum;
					if(t2 < 0.6)
						return false;
					++w0dn2;
				}else
				if(t3 >= t0 && t3 >= t1 && t3 >= t2) {
					++bitSum;
					if(t3 < 0.6)
						return false;
					++w0dn3;
				}else
					return false;
			}

			// Now we know widths of all bars.
			// We'll use these values to get more accurate width value.
			w0 = (w0_0 + w0_2) / (float)(w0dn0 + w0dn2);
			w1 = (w0_1 + w0_3d) / (float)(w0dn1 + w0dn3);

			int digitInt = 0;
			if(p0.x == 1)  digitInt = 0;
			else digitInt = 1;

			for(int bar = 0; bar < w0dn0; ++bar) {
				dp0.widths[bar] = digitInt;
			}
			int barStart = w0dn0;

			if(p1.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn1; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}
			barStart = w0dn0 + w0dn1;

			if(p2.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn2; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}
			barStart = w0dn0 + w0dn1 + w0dn2;

			if(p3.x == 1)  digitInt = 0;
			else digitInt = 1;
			for(int bar = 0; bar < w0dn3; ++bar) {
				dp0.widths[barStart + bar] = digitInt;
			}

			// Now compare results to pattern.
			if(!matchRight(dp0))  return false;    // pattern either invalid or left side.

			// Proceed to next digit.
			offset1 += 4;
		}

		// Now we need to decode parity digit.
		if(offset1 != _offset2)  return false;    // too many characters.
		// The digits are reversed in place, swapping 0↔5, 1↔4 and 2↔3. After this, sixDigits[5] is
		// the first digit read, and fillCheckDigits and buildResult see that order.
		for(int offset = 0; offset < 3; ++offset)
		{
			// ...and need to reverse array containing digits.
			DigitPattern tt = sixDigits[offset];
			sixDigits[offset] = sixDigits[5 - offset];
			sixDigits[5 - offset] = tt;
		}
		decodeParity();
		startOffset = _offset1;
		endOffset = _offset2;
		if(checkDigit < 0) return false;    // invalid parity pattern.

		// Verify checksum.
		if(!verifyChecksum())  return false;  // invalid checksum.
		// It's OK. Build result.
		buildResult();
		return true;
	}

	/**
	 * Derives leadingDigit (0 or 1) and checkDigit from the six parity flags. checkDigit stays -1
	 * when no pattern matches, which callers treat as failure.
	 */
	protected void decodeParity() {
		leadingDigit = 0;
		checkDigit = -1;    // impossible value.

		DigitPattern p0 = sixDigits[0];
		DigitPattern p1 = sixDigits[1];
		DigitPattern p2 = sixDigits[2];
		DigitPattern p3 = sixDigits[3];
		DigitPattern p4 = sixDigits[4];
		DigitPattern p5 = sixDigits[5];

		boolean par0 = !p0.parity;
		boolean par1 = !p1.parity;
		boolean par2 = !p2.parity;
		boolean par3 = !p3.parity;
		boolean par4 = !p4.parity;
		boolean par5 = !p5.parity;

		// If the first flag is inverted, the whole pattern is read with leadingDigit 1. This
		// mirrors the table below, so both polarities map to the same ten digits.
		if(!par0) {
			// leading digit is 1, parities are inverted.
			leadingDigit = 1;
			par0 = ! par0;
			par1 = ! par1;
			par2 = ! par2;
			par3 = ! par3;
			par4 = ! par4;
			par5 = ! par5;
		}

		// Each accepted pattern has exactly three true flags, and the first one is always true
		// after normalisation.
		if(par0 && par1 && par2 && !par3 && !par4 && !par5) {
			checkDigit = 0;
			return;
		}
		if(par0 && par1 && !par2 && par3 && !par4 && !par5) {
			checkDigit = 1;
			return;
		}
		if(par0 && par1 && !par2 && !par3 && par4 && !par5 ) {
			checkDigit = 2;
			return;
		}
		if(par0 && par1 && !par2 && !par3 && !par4 && par5) {
			checkDigit = 3;
			return;
		}
		if(par0 && !par1 && par2 && par3 && !par4 && !par5) {
			checkDigit = 4;
			return;
		}
		if(par0 && !par1 && !par2 && par3 && par4 && !par5) {
			checkDigit = 5;
			return;
		}
		if(par0 && !par1 && !par2 && !par3 && par4 && par5) {
			checkDigit = 6;
			return;
		}
		if(par0 && !par1 && par2 && !par3 && par4 && !par5) {
			checkDigit = 7;
			return;
		}
		if(par0 && !par1 && par2 && !par3 && !par4 && par5) {
			checkDigit = 8;
			return;
		}
		if(par0 && !par1 && !par2 && par3 && !par4 && par5) {
			checkDigit = 9;
			return;
		}
	}
}
