/*
 * Decodes Code 128 characters from a ScanLine's runs, where each run is an IntPoint whose x marks
 * a bar (2) or space (1) and whose y is its width. toText slides forward one run at a time until
 * matchStartPattern accepts a start character, which seeds the width references and the active
 * code set. decodeSymbol then reads six runs at a time, sorts each width into one to four modules,
 * looks the digit code up in patterns, and repeats until the stop character appears. If the
 * forward pass sees what looks like a stop character read from its end, a second pass from the
 * last run uses matchStopPattern and decodeSymbolBackward. On a stop, verifyChecksum and
 * buildResult turn the symbols array into text; the references, codeSet and symbols are instance
 * fields rewritten on every call.
 */
package com.belsarix.barcodescansdk;

/**
 * Decoder for Code 128 barcodes, read from the bar and space runs of a scan line. Code 128 has the three
 * character sets A, B and C; the start character selects the first set and the shift codes switch between them.
 */
public class Code128Reader extends ScannerBase {
	/**
	 * After a start match, meanWidth, minWidth, midWidth and maxWidth hold the bar widths of one,
	 * two, three and four modules, and each decoded character moves them.
	 */
	protected float meanWidth = 0.0f;
	protected float minWidth = 0.0f;
	protected float midWidth = 0.0f;
	protected float maxWidth = 0.0f;
	/**
	 * Space references on the same scale: barWidthRef is one module, spaceWidthRef two, spaceMid
	 * three and spaceMax four.
	 */
	protected float barWidthRef = 0.0f;
	protected float spaceWidthRef = 0.0f;
	protected float spaceMid = 0.0f;
	protected float spaceMax = 0.0f;
	/**
	 * Six-run width of the matched start character; every later character must be of similar
	 * width, since all of them span 11 modules.
	 */
	protected float totalWidth = 0.0f;
	protected boolean stopFound = false;
	/**
	 * Code set for the next decoded character: 0 reads charSetA, 1 charSetB and 2 charSetC in
	 * buildResult.
	 */
	protected int codeSet = 0;
	/**
	 * Set when the forward scan meets runs shaped like a reversed stop character; toText then
	 * tries the backward pass.
	 */
	protected boolean needsReverse = false;
	/**
	 * Run indexes of the start character and of the stop character's first run; the backward pass
	 * stores them high to low.
	 */
	public int startIndex = -1;
	public int endIndex = -1;

	/**
	 * enabled is inherited, and initSymbols must run before any decode because the helpers write
	 * straight into the symbols slots.
	 */
	public Code128Reader() {
		enabled = true;
		initSymbols();
	}

	@Override
	public String toText(ScanLine line, boolean quietZone) {
		// Every flag and the result are cleared on each call, so the getters below describe only
		// this line; startIndex and endIndex keep their old values until a stop is found.
		started = false;
		complete = false;
		ended = false;
		stopFound = false;
		result = null;
		needsReverse = false;

		if (line == null)
			return null;

		int pos = 0;
		int step = 1;
		// runIndex serves as the count of filled entries in line.runs here and in every match and
		// decode helper.
		int runCount = line.runIndex;
		int endForward = runCount - 5;
		int s = 0;
		// The size of symbols caps how many characters, start and stop included, one decode can
		// hold.
		int ns = symbols.length;

		do {
			if (s == 0) { // start-pattern
				if (matchStartPattern(pos, line)) {
					// needsReverse can be left set by an earlier rejected position; once it is,
					// the next accepted start character ends the forward pass instead of starting
					// a decode.
					if (needsReverse)
						break;
					startIndex = pos;
					started = true;
					stopFound = false;
					// Slot 0 already holds the start character, so decoding fills from slot 1, and
					// the first character begins six runs later because a start character is three
					// bars and three spaces.
					s = 1;
					step = 6;
				}
			} else { // symbol
				if (decodeSymbol(pos, line, s)) {
					if (stopFound) {
						endIndex = pos;
						// With the stop in slot s, slot s-1 is the check character, so symbolCount
						// becomes its index; verifyChecksum compares against it and buildResult
						// stops before it.
						symbolCount = s - 1; // don't include STOP
						if (!verifyChecksum())
							return null;
						complete = true;
						ended = true;
						buildResult();
						return result;
					}
					// Slots run 0 to 29, so a line with no stop by slot 29 is given up instead of
					// running past the array.
					if (++s >= ns)
						return null;
				} else {
					// retry the start pattern from this run
					pos--;
					// Dropping s to zero discards the partial decode; its slots are overwritten by
					// the next attempt and the next start match reseeds the width references.
					s = 0;
					step = 1;
				}
			}

			pos += step;
		} while (pos < endForward);

		// repeat going backwards
		if (!needsReverse)
			return null;
		// The backward pass clears the same flags and walks down from the last run, matching a
		// start character whose runs appear in reverse order and then stepping six runs lower per
		// character.
		step = 1;
		s = 0;
		started = false;
		complete = false;
		ended = false;
		stopFound = false;
		result = null;
		pos = runCount - 1;
		do {
			if (s == 0) { // stop-pattern
				if (matchStopPattern(pos, line)) {
					startIndex = pos;
					started = true;
					stopFound = false;
					s = 1;
					step = 6;
				}
			} else { // symbol
				if (decodeSymbolBackward(pos, line, s)) {
					if (stopFound) {
						endIndex = pos;
						symbolCount = s - 1; // don't include STOP
						if (!verifyChecksum())
							return null;
						complete = true;
						ended = true;
						buildResult();
						return result;
					}
					if (++s >= ns)
						return null;
				} else {
					// retry the start pattern from this run
					pos++;
					s = 0;
					step = 1;
				}
			}

			// The loop keeps pos at 6 or more, which is what decodeSymbolBackward needs to read
			// down to pos - 6.
			pos -= step;
		} while (pos > 5);
		return null;
	}

	@Override
	public boolean isReady() {
		// Both flags are set together only after a checksum-verified decode.
		return ended && complete;
	}

	@Override
	public boolean supportsFormat(int type) {
		// Only format id 4 is accepted, the same id getFormatId reports.
		if (type != 4) {
			return false;
		}
		return true;
	}

	@Override
	public int getEndOffset() {
		// startIndex and endIndex are in reverse order after a backward decode. Taking the larger
		// value as the end offset and the smaller as the start offset keeps the span the same in both
		// directions.
		return endIndex < startIndex ? startIndex : endIndex;
	}

	@Override
	public int getStartOffset() {
		return endIndex < startIndex ? endIndex : startIndex;
	}

	@Override
	public int getFormatId() {
		return 4;
	}

	@Override
	public boolean hasData() {
		// started stays true once a start character matched, even when the decode later failed, so
		// this can be true while toText returned null.
		return started;
	}

	@Override
	public boolean isFinished() {
		return complete;
	}

	// if passes, symbolCount > 1
	protected boolean verifyChecksum() {
		// At least one data character must come before the check character: symbolCount 0 means
		// the stop followed the start directly, and 1 means only a check character was read.
		if (symbolCount <= 1 || symbolCount >= symbols.length)
			return false;

		// The start value has weight one and each data value is weighted by its slot; e.g. start B
		// (104), one data value 33 and a check slot give 104 + 33 = 137, and 137 % 103 = 34, so
		// the check character must decode to 34.
		int checksum = symbols[0].value;
		for (int i = 1; i < symbolCount; ++i)
			checksum += symbols[i].value * i;
		return (checksum % 103) == symbols[symbolCount].value;
	}

	// NOTE! start-pattern has been consumed so need to look for symbol-pattern
	private boolean decodeSymbol(int from, ScanLine line, int index) {
		// A symbol is three bars and three spaces, 11 modules wide in total.
		int pos = from;
		int limit = line.runIndex;
		// pos + 6 must still be a filled run, so the stop character's trailing bar at pos + 6 can
		// be read.
		if (pos + 6 >= limit)
			return false;

		// Each kind ends up as the module count 1 to 4 chosen for a run, and the six kinds become
		// the digits of the lookup code.
		float w = 0;
		float common = 0;

		int[] kind = new int[6]; // 0=unknown, 1=normal, 2=minWidth, 3=midWidth, 4=maxWidth
		float[] widths = new float[6];
		IntPoint b = null;

		// Read bars/spaces, bar first-> b0, s1, b2, s3, b4, s5
		final int[] types = { 2, 1, 2, 1, 2, 1 };
		// i and k advance together; runs must alternate bar, space, bar, space, bar, space from
		// pos or this position is rejected.
		for (int i = 0, k = 0, runIndex = pos; k < 6; ++k, ++i) {
			b = line.runs[runIndex + k];
			if (b.x != types[i]) // not expected type?
				return false;
			w = widths[k] = b.y;
			common += w;
		}

		// The six runs must total 0.70 to 1.45 times totalWidth.
		if (common > totalWidth * 1.45f)
			return false;
		if (common < totalWidth * 0.70f)
			return false;

		// b0 - minWidth
		if (widths[0] < minWidth) {
			// A run is placed in the band between two references and takes the nearer one. With a
			// three-pixel module the bar references are 3, 6, 9 and 12: a bar of 5 gives kind 2
			// because 6 - 5 ≤ 5 - 3, a bar of 4 gives kind 1, a bar of 8 gives kind 3, and a bar
			// of 12 or more gives kind 4. Below meanWidth a run is always kind 1; a tie in the
			// upper bands goes to the larger kind.
			common = widths[0];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[0] = 2;
			else
				kind[0] = 1;
		} else if (widths[0] < midWidth) {
			common = widths[0];
			if ((midWidth - common) > (common - minWidth))
				kind[0] = 2;
			else
				kind[0] = 3;
		} else if (widths[0] < maxWidth) {
			common = widths[0];
			if ((maxWidth - common) > (common - midWidth))
				kind[0] = 3;
			else
				kind[0] = 4;
		} else
			kind[0] = 4;

		// b2 - minWidth
		if (widths[2] < minWidth) {
			common = widths[2];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[2] = 2;
			else
				kind[2] = 1;
		} else if (widths[2] < midWidth) {
			common = widths[2];
			if ((midWidth - common) > (common - minWidth))
				kind[2] = 2;
			else
				kind[2] = 3;
		} else if (widths[2] < maxWidth) {
			common = widths[2];
			if ((maxWidth - common) > (common - midWidth))
				kind[2] = 3;
			else
				kind[2] = 4;
		} else
			kind[2] = 4;

		// b4 - minWidth
		if (widths[4] < minWidth) {
			common = widths[4];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[4] = 2;
			else
				kind[4] = 1;
		} else if (widths[4] < midWidth) {
			common = widths[4];
			if ((midWidth - common) > (common - minWidth))
				kind[4] = 2;
			else
				kind[4] = 3;
		} else if (widths[4] < maxWidth) {
			common = widths[4];
			if ((maxWidth - common) > (common - midWidth))
				kind[4] = 3;
			else
				kind[4] = 4;
		} else
			kind[4] = 4;

		// s1 - spaceWidthRef
		if (widths[1] < spaceWidthRef) {
			// Spaces use the space references on the same scale, so their module counts come out
			// the same way as the bars'.
			common = widths[1];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[1] = 2;
			else
				kind[1] = 1;
		} else if (widths[1] < spaceMid) {
			common = widths[1];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[1] = 2;
			else
				kind[1] = 3;
		} else if (widths[1] < spaceMax) {
			common = widths[1];
			if ((spaceMax - common) > (common - spaceMid))
				kind[1] = 3;
			else
				kind[1] = 4;
		} else
			kind[1] = 4;

		// s3 - spaceWidthRef
		if (widths[3] < spaceWidthRef) {
			common = widths[3];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[3] = 2;
			else
				kind[3] = 1;
		} else if (widths[3] < spaceMid) {
			common = widths[3];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[3] = 2;
			else
				kind[3] = 3;
		} else if (widths[3] < spaceMax) {
			common = widths[3];
			if ((spaceMax - common) > (common - spaceMid))
				kind[3] = 3;
			else
				kind[3] = 4;
		} else
			kind[3] = 4;

		// s5 - spaceWidthRef
		if (widths[5] < spaceWidthRef) {
			common = widths[5];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[5] = 2;
			else
				kind[5] = 1;
		} else if (widths[5] < spaceMid) {
			common = widths[5];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[5] = 2;
			else
				kind[5] = 3;
		} else if (widths[5] < spaceMax) {
			common = widths[5];
			if ((spaceMax - common) > (common - spaceMid))
				kind[5] = 3;
			else
				kind[5] = 4;
		} else
			kind[5] = 4;

		// Adjustment rules
		// b0, b2, b4
		if (kind[0] == 1) {
			// Only the first run of each kind, in the order b0, b2, b4, is averaged into that
			// kind's reference, moving it halfway toward the measured width. These updates happen
			// before the module-sum and table checks below, so a run group rejected there has
			// already shifted the references.
			meanWidth = (meanWidth + widths[0]) / 2;
		} else if (kind[2] == 1) {
			meanWidth = (meanWidth + widths[2]) / 2;
		} else if (kind[4] == 1) {
			meanWidth = (meanWidth + widths[4]) / 2;
		}

		if (kind[0] == 2) {
			minWidth = (minWidth + widths[0]) / 2;
		} else if (kind[2] == 2) {
			minWidth = (minWidth + widths[2]) / 2;
		} else if (kind[4] == 2) {
			minWidth = (minWidth + widths[4]) / 2;
		}

		if (kind[0] == 3) {
			midWidth = (midWidth + widths[0]) / 2;
		} else if (kind[2] == 3) {
			midWidth = (midWidth + widths[2]) / 2;
		} else if (kind[4] == 3) {
			midWidth = (midWidth + widths[4]) / 2;
		}

		if (kind[0] == 4) {
			maxWidth = (maxWidth + widths[0]) / 2;
		} else if (kind[2] == 4) {
			maxWidth = (maxWidth + widths[2]) / 2;
		} else if (kind[4] == 4) {
			maxWidth = (maxWidth + widths[4]) / 2;
		}

		// s1, s3, s5
		if (kind[1] == 1) {
			// Spaces are averaged the same way, first of s1, s3, s5 per kind.
			barWidthRef = (barWidthRef + widths[1]) / 2;
		} else if (kind[3] == 1) {
			barWidthRef = (barWidthRef + widths[3]) / 2;
		} else if (kind[5] == 1) {
			barWidthRef = (barWidthRef + widths[5]) / 2;
		}

		if (kind[1] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[1]) / 2;
		} else if (kind[3] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[3]) / 2;
		} else if (kind[5] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[5]) / 2;
		}

		if (kind[1] == 3) {
			spaceMid = (spaceMid + widths[1]) / 2;
		} else if (kind[3] == 3) {
			spaceMid = (spaceMid + widths[3]) / 2;
		} else if (kind[5] == 3) {
			spaceMid = (spaceMid + widths[5]) / 2;
		}

		if (kind[1] == 4) {
			spaceMax = (spaceMax + widths[1]) / 2;
		} else if (kind[3] == 4) {
			spaceMax = (spaceMax + widths[3]) / 2;
		} else if (kind[5] == 4) {
			spaceMax = (spaceMax + widths[5]) / 2;
		}

		// Should find a valid symbol
		if ((kind[0] + kind[1] + kind[2] + kind[3] + kind[4] + kind[5]) != 11)
			return false;

		// Every table code sums to 11 modules, so other sums were rejected above. The kinds b0,
		// s1, b2, s3, b4, s5 become six decimal digits, e.g. kinds 1,1,1,3,2,3 give 111323, the
		// entry with value 33.
		int code = ((kind[0] * 10 + kind[1]) * 10 + kind[2]) * 10 + kind[3];
		code = (code * 10 + kind[4]) * 10 + kind[5];
		// The code is stored even when the lookup below fails.
		symbols[index].pattern = code;
		int search = findPatternIndex(code);
		if (search < 0)
			return false;

		symbols[index].value = patterns[search].index;
		// Value 106 is the stop, which has a seventh run: a bar at pos + 6 whose width must lie
		// from meanWidth up to below midWidth, the one- and three-module bar references.
		if (symbols[index].value == 106) {
			b = line.runs[pos + 6];
			if (b.x != 2)
				return false;
			common = b.y;
			if (common < meanWidth || common >= midWidth)
				return false;
			stopFound = true;
		}
		// The set is recorded before the switch below, so a switch character carries the old set
		// and only the characters after it use the new one. Value 99 moves to set C, 100 to set B
		// and 101 to set A; e.g. in set C value 99 leaves the set at C and its text is "99".
		symbols[index].set = codeSet; // this symbol is in this codeset
		// may change the codeset for next iterations
		if (symbols[index].value == 99)
			codeSet = codeSet != 2 ? 2 : codeSet;
		else if (symbols[index].value == 100)
			codeSet = codeSet != 1 ? 1 : codeSet;
		else if (symbols[index].value == 101)
			codeSet = codeSet != 0 ? 0 : codeSet;
		return true;
	}

	protected void buildResult() {
		// Slot 0 (start) and slot symbolCount (check) are left out of the text. Each value indexes
		// patterns directly, which relies on position n of the table holding index n. Entries with
		// empty strings, such as most set A values from 64 on and values 100 and 101, add nothing.
		result = null;
		if (symbolCount <= 1 || symbolCount >= symbols.length)
			return;

		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < symbolCount; ++i) {
			Symbol s = symbols[i];
			String v = s.set == 0 ? patterns[s.value].charSetA : (s.set == 1 ? patterns[s.value].charSetB
					: patterns[s.value].charSetC);
			sb.append(v);
		}

		result = sb.toString();
	}

	// Looks for a start pattern (A, B or C) while scanning the runs forwards.
	private boolean matchStartPattern(int from, ScanLine line) {
		// Needs at least 21 runs from pos on, e.g. with runIndex 30 only pos 0 to 9 can match.
		int pos = from;
		int limit = line.runIndex;
		IntPoint b0, s1, b2, s3, b4, s5;
		if (pos + 20 >= limit)
			return false;
		b0 = line.runs[pos];
		if (b0.x != 2)
			return false;
		s1 = line.runs[pos + 1];
		if (s1.x != 1)
			return false;
		float bw = b0.y;
		float sw = s1.y;
		// Every start character opens with a two-module bar, a one-module space and a one-module
		// bar (2,1,1), so s1 and b2 may not be wider than b0.
		if (sw > bw)
			return false;

		b2 = line.runs[pos + 2];
		if (b2.x != 2)
			return false;
		s3 = line.runs[pos + 3];
		if (s3.x != 1)
			return false;
		float bw2 = b2.y;
		float sw3 = s3.y;
		if (bw2 > bw)
			return false;

		b4 = line.runs[pos + 4];
		if (b4.x != 2)
			return false;
		s5 = line.runs[pos + 5];
		if (s5.x != 1)
			return false;
		float bw4 = b4.y;
		float sw5 = s5.y;

		// Tolerance is looser for narrow bars.
		float minRatio = 0.60f;
		// Below a bar width of 6 the allowed ratio widens from 0.60–1.67 to 0.50–2.0, e.g. bw 4
		// lets sw range from half to twice bw2.
		if (bw < 6.0f)
			minRatio = 0.50f;
		float maxRatio = 1.0f / minRatio;

		// sw and bw2 are both one module, and bw must be about twice bw2.
		if (sw > bw2 * maxRatio)
			return false;
		if (sw < bw2 * minRatio)
			return false;

		if (bw < bw2 * 2.0f * minRatio)
			return false;
		if (bw > bw2 * 2.0f * maxRatio)
			return false;

		// total spans the four modules of 2,1,1, so baseTotal estimates 11 modules; e.g. bw 6, sw
		// 3, bw2 3 give total 12 and baseTotal 33, and totalLong must lie between 21.45 and 49.5.
		float total = bw + sw + bw2;
		float totalLong = total + sw3 + bw4 + sw5;
		float baseTotal = total / 4.0f * 11;

		if (totalLong > baseTotal * 1.50f)
			return false; // too wide?

		if (totalLong < baseTotal * 0.65f)
			return false;

		// Looks like the barcode is read in reverse: scan backwards instead
		if (bw4 > bw && sw5 > sw && sw5 > 1.9f * sw3 && sw3 <= sw * maxRatio) {
			// In module units the runs 2,1,1,1,3,3 followed by a bar of 2 pass these tests, the
			// stop character's seven runs read from the end. Setting needsReverse and rejecting
			// this position sends toText to the backward pass once the forward loop ends.
			IntPoint b6 = line.runs[pos + 6];
			if (b6.x == 2) {
				float bw6 = b6.y;
				if (bw6 > bw2 && bw6 < bw4) {
					needsReverse = true;
					return false;
				}
			}
		}

		// In all three start characters s3 spans two or four modules against one for s1.
		if (sw3 < sw)
			return false;

		// Check start-pattern A, B or C
		// Start code A
		if (sw3 >= sw * 4 * 0.65f && sw3 <= sw * 4 * 1.45f) {
			// Start A is 2,1,1,4,1,2: s3 must be 2.6 to 5.8 times s1, b4 about b2, and s5 about
			// twice s1.
			if (bw4 > bw2 * maxRatio)
				return false;
			if (bw4 < bw2 * minRatio)
				return false;

			if (sw5 < sw)
				return false;
			if (sw5 > sw * 2 * maxRatio)
				return false;
			if (sw5 < sw * 2 * minRatio)
				return false;

			// b0 plus b2 span three modules, so one module is (bw + bw2) / 3, two is bw, three is
			// their sum and four is twice bw; e.g. bw 6 and bw2 3 give 3, 6, 9 and 12. The
			// two-module space is s5 in start A, so it seeds spaceWidthRef here.
			meanWidth = (bw + bw2) / 3.0f;
			minWidth = bw;
			barWidthRef = sw;
			spaceWidthRef = sw5;
			totalWidth = totalLong;
			midWidth = meanWidth + minWidth;
			maxWidth = minWidth + minWidth;
			spaceMid = spaceWidthRef + barWidthRef;
			spaceMax = spaceWidthRef + spaceWidthRef;

			// NOTE! Uses 1st symbol's structure to hold the start character
			symbols[0].value = 103;
			// Slot 0 always carries set 0 with value 103, 104 or 105; codeSet selects the set from
			// slot 1 on.
			symbols[0].set = 0;
			codeSet = 0;
			return true;
		}

		// Start code B
		if (sw3 > sw * 2 * maxRatio)
			return false;
		if (sw3 < sw * 2 * minRatio)
			return false;

		// A one-module b4, no wider than the two-module b0, means start B, whose s5 must be 1.4 to
		// 2.8 times s3 and wider than it.
		if (bw4 <= bw) {
			if (sw5 <= sw3)
				return false;
			if (sw5 > 1.4 * (2 * sw3))
				return false;
			if (sw5 < (2 * sw3) * 0.7)
				return false;

			meanWidth = (bw + bw2) / 3.0f;
			minWidth = bw;
			barWidthRef = sw;
			// In starts B and C the two-module space is s3.
			spaceWidthRef = sw3;
			totalWidth = totalLong;
			midWidth = meanWidth + minWidth;
			maxWidth = minWidth + minWidth;
			spaceMid = spaceWidthRef + barWidthRef;
			spaceMax = spaceWidthRef + spaceWidthRef;

			symbols[0].value = 104;
			symbols[0].set = 0;
			codeSet = 1;
			return true;
		}

		// Start code C
		if (bw4 < bw)
			return false;

		// Start C needs b4 at 2.1 to 4.2 times bw2, three modules against one, and s5 about as
		// wide as s3.
		if (bw4 > 1.4 * (bw2 * 3))
			return false;
		if (bw4 < (bw2 * 3) * 0.7)
			return false;

		if (sw5 > sw3 * maxRatio)
			return false;
		if (sw5 < sw3 * minRatio)
			return false;

		meanWidth = (bw + bw2) / 3.0f;
		minWidth = bw;
		barWidthRef = sw;
		spaceWidthRef = sw3;
		totalWidth = totalLong;
		midWidth = meanWidth + minWidth;
		maxWidth = minWidth + minWidth;
		spaceMid = spaceWidthRef + barWidthRef;
		spaceMax = spaceWidthRef + spaceWidthRef;

		symbols[0].value = 105;
		symbols[0].set = 0;
		codeSet = 2;
		return true;
	}

	// Looks for a start pattern (A, B or C) while scanning the runs backwards.
	private boolean matchStopPattern(int from, ScanLine line) {
		// Same tests as matchStartPattern but reading from pos downward, so it finds a start
		// character stored in reverse order at the end of the runs; it needs pos of 20 or more and
		// never sets needsReverse.
		int pos = from;
		int limit = line.runIndex;
		IntPoint b0, s1, b2, s3, b4, s5;
		if (pos - 20 < 0)
			return false;

		b0 = line.runs[pos];
		if (b0.x != 2)
			return false;
		s1 = line.runs[pos - 1];
		if (s1.x != 1)
			return false;
		float bw = b0.y;
		float sw = s1.y;
		if (sw > bw)
			return false;

		b2 = line.runs[pos - 2];
		if (b2.x != 2)
			return false;
		s3 = line.runs[pos - 3];
		if (s3.x != 1)
			return false;
		float bw2 = b2.y;
		float sw3 = s3.y;
		if (bw2 > bw)
			return false;

		b4 = line.runs[pos - 4];
		if (b4.x != 2)
			return false;
		s5 = line.runs[pos - 5];
		if (s5.x != 1)
			return false;
		float bw4 = b4.y;
		float sw5 = s5.y;

		if (sw3 < sw)
			return false;

		float minRatio = 0.60f;
		if (bw < 6.0f)
			minRatio = 0.50f;
		float maxRatio = 1.0f / minRatio;

		if (sw > bw2 * maxRatio)
			return false;
		if (sw < bw2 * minRatio)
			return false;

		if (bw < bw2 * 2.0f * minRatio)
			return false;
		if (bw > bw2 * 2.0f * maxRatio)
			return false;

		float total = bw + sw + bw2;
		float totalLong = total + sw3 + bw4 + sw5;
		float baseTotal = total / 4.0f * 11;

		if (totalLong > baseTotal * 1.50f)
			return false; // too wide?

		if (totalLong < baseTotal * 0.65f)
			return false;

		// Check start-pattern A, B or C
		// Start code A
		if (sw3 >= sw * 4 * 0.65f && sw3 <= sw * 4 * 1.45f) {
			if (bw4 > bw2 * maxRatio)
				return false;
			if (bw4 < bw2 * minRatio)
				return false;

			if (sw5 < sw)
				return false;
			if (sw5 > sw * 2 * maxRatio)
				return false;
			if (sw5 < sw * 2 * minRatio)
				return false;

			meanWidth = (bw + bw2) / 3.0f;
			minWidth = bw;
			barWidthRef = sw;
			spaceWidthRef = sw5;
			totalWidth = totalLong;
			midWidth = meanWidth + minWidth;
			maxWidth = minWidth + minWidth;
			spaceMid = spaceWidthRef + barWidthRef;
			spaceMax = spaceWidthRef + spaceWidthRef;

			// NOTE! Uses 1st symbol's structure to hold the start character.
			symbols[0].value = 103;
			symbols[0].set = 0;
			codeSet = 0;
			return true;
		}

		// Start code B
		if (sw3 > sw * 2 * maxRatio)
			return false;
		if (sw3 < sw * 2 * minRatio)
			return false;

		if (bw4 <= bw) {
			if (sw5 <= sw3)
				return false;
			if (sw5 > 1.4 * (2 * sw3))
				return false;
			if (sw5 < (2 * sw3) * 0.7)
				return false;

			meanWidth = (bw + bw2) / 3.0f;
			minWidth = bw;
			barWidthRef = sw;
			spaceWidthRef = sw3;
			totalWidth = totalLong;
			midWidth = meanWidth + minWidth;
			maxWidth = minWidth + minWidth;
			spaceMid = spaceWidthRef + barWidthRef;
			spaceMax = spaceWidthRef + spaceWidthRef;

			symbols[0].value = 104;
			symbols[0].set = 0;
			codeSet = 1;
			return true;
		}

		// Start code C
		if (bw4 < bw)
			return false;

		if (bw4 > 1.4 * (bw2 * 3))
			return false;
		if (bw4 < (bw2 * 3) * 0.7)
			return false;

		if (sw5 > sw3 * maxRatio)
			return false;
		if (sw5 < sw3 * minRatio)
			return false;

		meanWidth = (bw + bw2) / 3.0f;
		minWidth = bw;
		barWidthRef = sw;
		spaceWidthRef = sw3;
		totalWidth = totalLong;
		midWidth = meanWidth + minWidth;
		maxWidth = minWidth + minWidth;
		spaceMid = spaceWidthRef + barWidthRef;
		spaceMax = spaceWidthRef + spaceWidthRef;

		symbols[0].value = 105;
		symbols[0].set = 0;
		codeSet = 2;
		return true;
	}

	/**
	 * Same classification, reference updates and lookup as decodeSymbol, but b0 is runs[pos], the
	 * other runs sit at pos - 1 down to pos - 5, and the stop's trailing bar is at pos - 6. Its
	 * width window is 0.65 to 1.50 of totalWidth, against 0.70 to 1.45 forward.
	 */
	private boolean decodeSymbolBackward(int from, ScanLine line, int index) {
		// A symbol is three bars and three spaces, 11 modules wide in total.
		int pos = from;
		int limit = line.runIndex;
		// pos - 6 must be a valid index so the stop's trailing bar can be read.
		if (pos - 6 < 0)
			return false;

		float w = 0;
		float common = 0;

		int[] kind = new int[6]; // 0=unknown 1=normal 2=minWidth // 3=midWidth
		// 4=maxWidth

		float[] widths = new float[6];

		IntPoint b0 = line.runs[pos];
		if (b0.x != 2)
			return false;

		IntPoint s1 = line.runs[pos - 1];
		if (s1.x != 1)
			return false;

		IntPoint b2 = line.runs[pos - 2];
		if (b2.x != 2)
			return false;

		IntPoint s3 = line.runs[pos - 3];
		if (s3.x != 1)
			return false;

		IntPoint b4 = line.runs[pos - 4];
		if (b4.x != 2)
			return false;

		IntPoint s5 = line.runs[pos - 5];
		if (s5.x != 1)
			return false;

		// This is a candidat symbol which probably is correct. Needs further
		// actions before adding.
		widths[0] = w = b0.y;
		common += w;
		widths[1] = w = s1.y;
		common += w;
		widths[2] = w = b2.y;
		common += w;
		widths[3] = w = s3.y;
		common += w;
		widths[4] = w = b4.y;
		common += w;
		widths[5] = w = s5.y;
		common += w;

		if (common > totalWidth * 1.50f)
			return false; // too wide?

		if (common < totalWidth * 0.65f)
			return false; // too slim?

		// b0 - minWidth
		if (widths[0] < minWidth) {
			common = widths[0];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[0] = 2;
			else
				kind[0] = 1;
		} else if (widths[0] < midWidth) {
			common = widths[0];
			if ((midWidth - common) > (common - minWidth))
				kind[0] = 2;
			else
				kind[0] = 3;
		} else if (widths[0] < maxWidth) {
			common = widths[0];
			if ((maxWidth - common) > (common - midWidth))
				kind[0] = 3;
			else
				kind[0] = 4;
		} else
			kind[0] = 4;

		// b2 - minWidth
		if (widths[2] < minWidth) {
			common = widths[2];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[2] = 2;
			else
				kind[2] = 1;
		} else if (widths[2] < midWidth) {
			common = widths[2];
			if ((midWidth - common) > (common - minWidth))
				kind[2] = 2;
			else
				kind[2] = 3;
		} else if (widths[2] < maxWidth) {
			common = widths[2];
			if ((maxWidth - common) > (common - midWidth))
				kind[2] = 3;
			else
				kind[2] = 4;
		} else
			kind[2] = 4;

		// b4 - minWidth
		if (widths[4] < minWidth) {
			common = widths[4];
			if (common > meanWidth && (minWidth - common) <= (common - meanWidth))
				kind[4] = 2;
			else
				kind[4] = 1;
		} else if (widths[4] < midWidth) {
			common = widths[4];
			if ((midWidth - common) > (common - minWidth))
				kind[4] = 2;
			else
				kind[4] = 3;
		} else if (widths[4] < maxWidth) {
			common = widths[4];
			if ((maxWidth - common) > (common - midWidth))
				kind[4] = 3;
			else
				kind[4] = 4;
		} else
			kind[4] = 4;

		// s1 - spaceWidthRef
		if (widths[1] < spaceWidthRef) {
			common = widths[1];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[1] = 2;
			else
				kind[1] = 1;
		} else if (widths[1] < spaceMid) {
			common = widths[1];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[1] = 2;
			else
				kind[1] = 3;
		} else if (widths[1] < spaceMax) {
			common = widths[1];
			if ((spaceMax - common) > (common - spaceMid))
				kind[1] = 3;
			else
				kind[1] = 4;
		} else
			kind[1] = 4;

		// s3 - spaceWidthRef
		if (widths[3] < spaceWidthRef) {
			common = widths[3];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[3] = 2;
			else
				kind[3] = 1;
		} else if (widths[3] < spaceMid) {
			common = widths[3];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[3] = 2;
			else
				kind[3] = 3;
		} else if (widths[3] < spaceMax) {
			common = widths[3];
			if ((spaceMax - common) > (common - spaceMid))
				kind[3] = 3;
			else
				kind[3] = 4;
		} else
			kind[3] = 4;

		// s5 - spaceWidthRef
		if (widths[5] < spaceWidthRef) {
			common = widths[5];
			if (common > barWidthRef && (spaceWidthRef - common) <= (common - barWidthRef))
				kind[5] = 2;
			else
				kind[5] = 1;
		} else if (widths[5] < spaceMid) {
			common = widths[5];
			if ((spaceMid - common) > (common - spaceWidthRef))
				kind[5] = 2;
			else
				kind[5] = 3;
		} else if (widths[5] < spaceMax) {
			common = widths[5];
			if ((spaceMax - common) > (common - spaceMid))
				kind[5] = 3;
			else
				kind[5] = 4;
		} else
			kind[5] = 4;

		// Adjustment rules
		// b0, b2, b4
		if (kind[0] == 1) {
			meanWidth = (meanWidth + widths[0]) / 2;
		} else if (kind[2] == 1) {
			meanWidth = (meanWidth + widths[2]) / 2;
		} else if (kind[4] == 1) {
			meanWidth = (meanWidth + widths[4]) / 2;
		}

		if (kind[0] == 2) {
			minWidth = (minWidth + widths[0]) / 2;
		} else if (kind[2] == 2) {
			minWidth = (minWidth + widths[2]) / 2;
		} else if (kind[4] == 2) {
			minWidth = (minWidth + widths[4]) / 2;
		}

		if (kind[0] == 3) {
			midWidth = (midWidth + widths[0]) / 2;
		} else if (kind[2] == 3) {
			midWidth = (midWidth + widths[2]) / 2;
		} else if (kind[4] == 3) {
			midWidth = (midWidth + widths[4]) / 2;
		}

		if (kind[0] == 4) {
			maxWidth = (maxWidth + widths[0]) / 2;
		} else if (kind[2] == 4) {
			maxWidth = (maxWidth + widths[2]) / 2;
		} else if (kind[4] == 4) {
			maxWidth = (maxWidth + widths[4]) / 2;
		}

		// s1, s3, s5
		if (kind[1] == 1) {
			barWidthRef = (barWidthRef + widths[1]) / 2;
		} else if (kind[3] == 1) {
			barWidthRef = (barWidthRef + widths[3]) / 2;
		} else if (kind[5] == 1) {
			barWidthRef = (barWidthRef + widths[5]) / 2;
		}

		if (kind[1] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[1]) / 2;
		} else if (kind[3] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[3]) / 2;
		} else if (kind[5] == 2) {
			spaceWidthRef = (spaceWidthRef + widths[5]) / 2;
		}

		if (kind[1] == 3) {
			spaceMid = (spaceMid + widths[1]) / 2;
		} else if (kind[3] == 3) {
			spaceMid = (spaceMid + widths[3]) / 2;
		} else if (kind[5] == 3) {
			spaceMid = (spaceMid + widths[5]) / 2;
		}

		if (kind[1] == 4) {
			spaceMax = (spaceMax + widths[1]) / 2;
		} else if (kind[3] == 4) {
			spaceMax = (spaceMax + widths[3]) / 2;
		} else if (kind[5] == 4) {
			spaceMax = (spaceMax + widths[5]) / 2;
		}

		// Should find a valid symbol
		if ((kind[0] + kind[1] + kind[2] + kind[3] + kind[4] + kind[5]) != 11)
			return false;

		int code = ((kind[0] * 10 + kind[1]) * 10 + kind[2]) * 10 + kind[3];
		code = (code * 10 + kind[4]) * 10 + kind[5];
		symbols[index].pattern = code;
		int search = findPatternIndex(code);
		if (search < 0)
			return false;

		symbols[index].value = patterns[search].index;
		if (symbols[index].value == 106) {

			// The stop's trailing bar lies below the six runs when reading backwards.
			IntPoint b6 = line.runs[pos - 6];
			if (b6.x != 2)
				return false;
			common = b6.y;
			if (common < meanWidth || common >= midWidth)
				return false;
			stopFound = true;
		}
		// As in decodeSymbol, the switch takes effect for later characters only, and those are
		// still read in logical order from the start character on.
		symbols[index].set = codeSet; // this symbol is in this codeset
		// may change the codeset for next iterations
		if (symbols[index].value == 99)
			codeSet = codeSet != 2 ? 2 : codeSet;
		else if (symbols[index].value == 100)
			codeSet = codeSet != 1 ? 1 : codeSet;
		else if (symbols[index].value == 101)
			codeSet = codeSet != 0 ? 0 : codeSet;
		return true;
	}

	/**
	 * Linear search over the table that returns the array position of the first entry whose digits
	 * equal code, or -1 when no entry matches.
	 */
	protected int findPatternIndex(int code) {
		int ns = patterns.length;
		for (int i = 0; i < ns; ++i) {
			if (patterns[i].widthPattern == code)
				return i;
		}
		return -1;
	}

	/**
	 * The symbols field initializer has already created the array when the constructor calls this,
	 * since Java runs field initializers before the constructor body.
	 */
	protected void initSymbols() {
		for (int i = 0, ns = symbols.length; i < ns; ++i)
			symbols[i] = new Symbol();
	}

	// Aux. class
	static class Symbol {
		/**
		 * value is -1 until a decode writes it; set is the code set the character was read under;
		 * pattern is the six-digit code last read into this slot.
		 */
		public int value = -1;
		public int set = 0;
		public int pattern;

		public Symbol() {}
	}

	/**
	 * widthPattern digits are module counts alternating bar and space, starting with a bar, and
	 * add to 11; e.g. 212222 is 2+1+2+2+2+2.
	 */
	static class Pattern {
		public int index = 0;
		public int widthPattern = 0;
		public String charSetA = "";
		public String charSetB = "";
		public String charSetC = "";

		public Pattern(int index, int pattern, String a, String b, String c) {
			widthPattern = pattern;
			this.index = index;
			charSetA = a;
			charSetB = b;
			charSetC = c;
		}
	}

	/**
	 * Entries are kept in index order, so position n holds index n; buildResult depends on this by
	 * indexing patterns with a decoded value.
	 */
	private Pattern[] patterns = {
			// Code 128 reference patterns
			// 0, Index Value for Symbol code in Code128A, 128B and 128C. Three
			// elements
			// 1, width pattern for finding matching pattern.
			// 2, Character in Code-128 character set A
			// 3, Character in Code-128 character set B
			// 4, Character in Code-128 character set C
			new Pattern(0, 212222, " ", " ", "00"),
			new Pattern(1, 222122, "!", "!", "01"),
			new Pattern(2, 222221, "\"", "\"", "02"),
			new Pattern(3, 121223, "#", "#", "03"),
			new Pattern(4, 121322, "$", "$", "04"),
			new Pattern(5, 131222, "%", "%", "05"),
			new Pattern(6, 122213, "&", "&", "06"), new Pattern(7, 122312, "'", "'", "07"),
			new Pattern(8, 132212, "(", "(", "08"), new Pattern(9, 221213, ")", ")", "09"),
			new Pattern(10, 221312, "*", "*", "10"), new Pattern(11, 231212, "+", "+", "11"),
			new Pattern(12, 112232, ",", ",", "12"), new Pattern(13, 122132, "-", "-", "13"),
			new Pattern(14, 122231, ".", ".", "14"), new Pattern(15, 113222, "/", "/", "15"),
			new Pattern(16, 123122, "0", "0", "16"), new Pattern(17, 123221, "1", "1", "17"),
			new Pattern(18, 223211, "2", "2", "18"), new Pattern(19, 221132, "3", "3", "19"),
			new Pattern(20, 221231, "4", "4", "20"), new Pattern(21, 213212, "5", "5", "21"),
			new Pattern(22, 223112, "6", "6", "22"), new Pattern(23, 312131, "7", "7", "23"),
			new Pattern(24, 311222, "8", "8", "24"), new Pattern(25, 321122, "9", "9", "25"),
			new Pattern(26, 321221, ":", ":", "26"), new Pattern(27, 312212, ";", ";", "27"),
			new Pattern(28, 322112, "<", "<", "28"), new Pattern(29, 322211, "=", "=", "29"),
			new Pattern(30, 212123, ">", ">", "30"), new Pattern(31, 212321, "?", "?", "31"),
			new Pattern(32, 232121, "@", "@", "32"), new Pattern(33, 111323, "A", "A", "33"),
			new Pattern(34, 131123, "B", "B", "34"), new Pattern(35, 131321, "C", "C", "35"),
			new Pattern(36, 112313, "D", "D", "36"), new Pattern(37, 132113, "E", "E", "37"),
			new Pattern(38, 132311, "F", "F", "38"), new Pattern(39, 211313, "G", "G", "39"),
			new Pattern(40, 231113, "H", "H", "40"), new Pattern(41, 231311, "I", "I", "41"),
			new Pattern(42, 112133, "J", "J", "42"), new Pattern(43, 112331, "K", "K", "43"),
			new Pattern(44, 132131, "L", "L", "44"), new Pattern(45, 113123, "M", "M", "45"),
			new Pattern(46, 113321, "N", "N", "46"), new Pattern(47, 133121, "O", "O", "47"),
			new Pattern(48, 313121, "P", "P", "48"), new Pattern(49, 211331, "Q", "Q", "49"),
			new Pattern(50, 231131, "R", "R", "50"), new Pattern(51, 213113, "S", "S", "51"),
			new Pattern(52, 213311, "T", "T", "52"), new Pattern(53, 213131, "U", "U", "53"),
			new Pattern(54, 311123, "V", "V", "54"), new Pattern(55, 311321, "W", "W", "55"),
			new Pattern(56, 331121, "X", "X", "56"), new Pattern(57, 312113, "Y", "Y", "57"),
			new Pattern(58, 312311, "Z", "Z", "58"), new Pattern(59, 332111, "[", "[", "59"),
			new Pattern(60, 314111, "\\", "\\", "60"), new Pattern(61, 221411, "]", "]", "61"),
			new Pattern(62, 431111, "^", "^", "62"), new Pattern(63, 111224, "_", "_", "63"),
			new Pattern(64, 111422, "", "`", "64"),
			new Pattern(65, 121124, "", "a", "65"), new Pattern(66, 121421, "", "b", "66"),
			new Pattern(67, 141122, "", "c", "67"), new Pattern(68, 141221, "", "d", "68"),
			new Pattern(69, 112214, "", "e", "69"), new Pattern(70, 112412, "", "f", "70"),
			new Pattern(71, 122114, "", "g", "71"), new Pattern(72, 122411, "", "h", "72"),
			new Pattern(73, 142112, "\t", "i", "73"), new Pattern(74, 142211, "\n", "j", "74"),
			new Pattern(75, 241211, "", "k", "75"), new Pattern(76, 221114, "", "l", "76"),
			new Pattern(77, 413111, "", "m", "77"), new Pattern(78, 241112, "", "n", "78"),
			new Pattern(79, 134111, "", "o", "79"), new Pattern(80, 111242, "", "p", "80"),
			new Pattern(81, 121142, "", "q", "81"), new Pattern(82, 121241, "", "r", "82"),
			new Pattern(83, 114212, "", "s", "83"), new Pattern(84, 124112, "", "t", "84"),
			new Pattern(85, 124211, "", "u", "85"), new Pattern(86, 411212, "", "v", "86"),
			new Pattern(87, 421112, "", "w", "87"), new Pattern(88, 421211, "", "x", "88"),
			new Pattern(89, 212141, "", "y", "89"), new Pattern(90, 214121, "", "z", "90"),
			new Pattern(91, 412121, "", "{", "91"), new Pattern(92, 111143, "", "|", "92"),
			new Pattern(93, 111341, "", "}", "93"), new Pattern(94, 131141, "", "~", "94"),
			new Pattern(95, 114113, "", "", "95"), new Pattern(96, 114311, "", "", "96"),
			new Pattern(97, 411113, "", "", "97"), new Pattern(98, 411311, "", "", "98"),
			new Pattern(99, 113141, "", "", "99"), new Pattern(100, 114131, "", "", ""),
			new Pattern(101, 311141, "", "", ""), new Pattern(102, 411131, "", "", ""),
			new Pattern(103, 211412, "", "", ""), new Pattern(104, 211214, "", "", ""),
			new Pattern(105, 211232, "", "", ""), new Pattern(106, 233111, "", "", "")

	}; // end patterns[]

	/**
	 * Slot 0 holds the start character, then data characters, the check character and finally the
	 * stop.
	 */
	private Symbol[] symbols = new Symbol[30];
	/**
	 * Index of the check character after a successful decode, which is also the number of slots
	 * before it.
	 */
	private int symbolCount = 0;

	private String result = null;

	/**
	 * complete and ended are set only together, after the checksum passes; started is set by any
	 * start match.
	 */
	private boolean complete = false;
	private boolean started = false;
	private boolean ended = false;
}
