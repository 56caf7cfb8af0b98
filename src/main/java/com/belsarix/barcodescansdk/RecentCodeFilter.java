/*
 * Remembers up to five recent code strings with uptime timestamps, so callers can suppress repeats
 * within a 900 ms window. record appends entries and shifts out the oldest once full, keeping the
 * newest at index count-1. isNewCode checks every stored entry, while isDuplicatePair looks only
 * at that newest one.
 */
package com.belsarix.barcodescansdk;

import android.os.SystemClock;

/**
 * Can be used to block same code results from being processed a certain amount of time
 */
public class RecentCodeFilter {
	/**
	 * Time in milliseconds that a code is blocked.<br>
	 * initial value: 900
	 */
	private long windowMillis = 900;

	private String[] codes = new String[5];
	private long[] timestamps = new long[5];
	private int count = 0;

	public RecentCodeFilter() {
	}

	public boolean isNewCode(String data) {
		if (data == null) {
			return false;
		}

		if(count<=0) {
			return true;
		}

		int num = count;
		int i, j = codes.length;
		if(num>j)
			num=j;
		j=num;

		long timestamp;
		// A match blocks only if it was recorded less than windowMillis ago; for example, recorded
		// at 1000 and checked at 1800 gives 800 < 900, so the result is false.
		for(i=0; i<j; i++) {
			if(data.compareTo(codes[i])==0) {
				timestamp = SystemClock.uptimeMillis();
				if(timestamp-timestamps[i] < windowMillis)
					return false;
			}
		}

		return true;
	}

	public boolean isDuplicatePair(String result1, String result2) {
		if (result1 == null || result2 == null) {
			return false;
		}
		int i = this.codes.length;
		if (i > this.count) {
			i = this.count;
		}
		if(i<=0)
			return false;
		i--;
		long timestamp = SystemClock.uptimeMillis();
		if(timestamp-this.timestamps[i] > this.windowMillis) {
			return false;
		}

		if (result2.compareTo(this.codes[i]) == 0) {
			return true;
		}
		if (result1.compareTo(this.codes[i]) != 0) {
			return true;
		}
		return false;
	}

	public void record(String result) {
		if (result == null) {
			return;
		}
		int len = codes.length;
		int c = count;
		if(c<len) {
			codes[c] = result;
			timestamps[c] = SystemClock.uptimeMillis();
			count = c+1;
			return;
		}
		int i;
		// When the buffer is full, each entry moves down one slot and the oldest at index 0 is
		// dropped; count stays at capacity.
		for(i=0; i<len-1; i++) {
			codes[i] = codes[i+1];
			timestamps[i] = timestamps[i+1];
		}
		codes[i] = result;
		timestamps[i] = SystemClock.uptimeMillis();
	}
}
