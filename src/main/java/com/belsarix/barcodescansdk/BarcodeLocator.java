package com.belsarix.barcodescansdk;

/**
 * Locates barcode candidates in image data by scanning rows and columns for
 * sequences of alternating edges.
 */
public class BarcodeLocator {
	/**
	 * Number of pixels detected as part of an edge.
	 */
	protected int edgeCount = 0;
	/**
	 * Sum of intensity differences of pixels detected as part of an edge.
	 */
	protected long edgeSum = 0;
	/**
	 * Boolean indicating whether current data is low contrast.
	 */
	protected boolean lowContrast = false;
	/**
	 * Set by a refining statistics update when the contrast dropped compared to the previous frame.
	 */
	public boolean detected = false;
	/**
	 * Average intensity of pixels classified as bright; a pixel
	 * with intensity higher than 80 is classified as a bright pixel.
	 */
	protected double brightSum = 0;
	/**
	 * Number of pixels classified as bright; a pixel
	 * with intensity higher than 80 is classified as a bright pixel.
	 */
	protected int brightCount = 0;

	private int dataLength = 0;

	/**
	 * Stride of the data (image-width of image data) can be fixed before any locator processing.<br>
	 * By default it is set to 10.<br>
	 * The height is derived from the data length and the stride.
	 */
	public int stride = 10;
	private int width = 0;
	private int height = 0;
	private int maxRunLength = 0;

	private int primaryStep = 13;
	private int secondaryStep = 13;
	/**
	 * Offset of the first row scans, advanced on every frame
	 */
	public int rowPhase = 0;
	/**
	 * Offset of the first column scans, advanced on every frame
	 */
	public int columnPhase = 0;
	/**
	 * Offset of the last row scans, advanced on every frame
	 */
	public int rowStep = 0;
	/**
	 * Offset of the last column scans, advanced on every frame
	 */
	public int columnStep = 0;

	/**
	 * Boolean indicating whether the candidate was found by the column scans
	 */
	public boolean foundBySecondary = false;
	/**
	 * Boolean indicating whether current frame is of high contrast
	 */
	public boolean highContrast = false;

	private boolean scanRowPattern(int row, byte[] image) {
		final int tolerance = 8;
		// Rounds 8*1.6 = 12.8 down to 12; a slow drift whose accumulated slope passes 12 between
		// edges ends the current run.
		final int toleranceScaled = (int)(tolerance*1.6f);
		int start = stride*row;
		int runStart = 0;
		int runEnd = 0;
		// Pixels are sampled every second byte, so each slope compares pixels two apart and the
		// scan reads about width/2 samples.
		int mark = start+2;
		int barcodeLength = 0;
		int last = image[start] & 0xff;
		int slope = 0;
		int len = 0;
		int sum = 0;
		int runLen = 0;
		int end = start + width;
		while(mark < end) {
			int next = image[mark] & 0xff;
			slope = next - last;
			// Only a step of more than 8 intensity levels between two samples counts as an edge.
			if (slope > tolerance || slope < -tolerance) {
				// This is an edge.
				if (slope > 0) {
					// This is an upwards slope
					if (runStart > 0 && len > barcodeLength) {
						// two upwards slopes in a row end the current sequence
						if (len > 4)
							return true;
						barcodeLength = len;
						len = 0;
					}
					// a downwards slope followed by an upwards slope extends the sequence
					if (runEnd > 0)
						len++;
					runEnd = 0;
					runStart = 1;
				} else {
					// This is a downwards slope
					if (runEnd > 0 && len > barcodeLength) {
						// two downwards slopes in a row end the current sequence
						if (len > 4)
							return true;
						barcodeLength = len;
						len = 0;
					}
					runStart = 0;
					runEnd = 1;
				}
				// Any edge resets the drift accumulator and the flat-run counter.
				sum = runLen = 0;
			} else if (runEnd > 0 || runStart > 0) {
				sum += slope;
				runLen++;
				// A run also ends when it stays flat longer than maxRunLength samples, which keeps
				// wide blank areas from joining two edge groups.
				if (sum > toleranceScaled || sum < -toleranceScaled  || runLen > maxRunLength) {
					if (len > barcodeLength) {
						if (len > 4)
							return true;
						barcodeLength = len;
						len = runEnd = runStart = 0;
					} else {
						runEnd = runStart = 0;
					}
				}
			}
			mark+=2;
			last = next;
		}
		// Reached only when no sequence hit the early return; a sequence still open at the row end
		// is not counted.
		return barcodeLength>4;
	}

	protected boolean scanColumnPattern(int col, byte[] image) {
		final int tolerance = 8;
		final int toleranceScaled = (int)(tolerance*1.6f);
		// Despite its name this is the step of two image rows, so the column is sampled every
		// second row.
		int start = stride*2;
		int runStart = 0;
		int runEnd = 0;
		int mark = col;
		int barcodeLength = 0;
		int last = image[mark] & 0xff;
		int slope = 0;
		int len = 0;
		int sum = 0;
		int runLen = 0;
		int end = height;
		// Each step adds 2*stride before reading, so row tracks mark and the last read is at row
		// height-1 or height-2 for odd or even heights.
		for(int row=2; row<end;) {
			mark+=start;
			int next = image[mark] & 0xff;
			slope = next - last;
			if (slope > tolerance || slope < -tolerance) {
				// This is an edge.
				if (slope > 0) {
					// This is an upwards slope
					if (runStart > 0 && len > barcodeLength) {
						// two upwards slopes in a row end the current sequence
						if (len > 4)
							return true;
						barcodeLength = len;
						len = 0;
					}
					// a downwards slope followed by an upwards slope extends the sequence
					if (runEnd > 0)
						len++;
					runEnd = 0;
					runStart = 1;
				} else {
					// This is a downwards slope
					if (runEnd > 0 && len > barcodeLength) {
						// two downwards slopes in a row end the current sequence
						if (len > 4)
							return true;
						barcodeLength = len;
						len = 0;
					}
					runStart = 0;
					runEnd = 1;
				}
				sum = runLen = 0;
			} else if (runEnd > 0 || runStart > 0) {
				sum += slope;
				runLen++;
				if (sum > toleranceScaled || sum < -toleranceScaled  || runLen > maxRunLength) {
					if (len > barcodeLength) {
						if (len > 4)
							return true;
						barcodeLength = len;
						len = runEnd = runStart = 0;
					} else {
						runEnd = runStart = 0;
					}
				}
			}
			last = next;
			row+=2;
		}
		return barcodeLength>4;
	}

	/**
	 * Locates barcode in data
	 * @param image data that is to be scanned
	 * @param refine	passed on to validateCandidate() and updateStatistics()
	 * @return Boolean indicating whether a barcode was located
	 * <br>After locating this method calls updateStatistics()
	 */
	public boolean locate(byte[] image, boolean refine) {
		if(image==null)
			return false;
		dataLength = image.length;
		detected = false;
		width = stride;
		// Any trailing partial row is dropped by the integer division; for example 1000 bytes at
		// stride 30 give height 33.
		height = dataLength/width;
		// The scan spacing follows the orientation: 10 for a landscape image, 17 for a portrait
		// one.
		if (width > height) {
			primaryStep = 10;
			secondaryStep = 17;
		} else {
			primaryStep = 17;
			secondaryStep = 10;
		}
		// For example 640x480 gives 480/30 = 16 flat samples at most inside a run.
		maxRunLength = Math.min(width, height)/30;
		int scaledWidth = width/2;
		int scaledHeight = height/2;
		int secondary = primaryStep-4;

		int stepRow = scaledHeight/5;
		// secondary is primaryStep-4, either 6 or 13, so stepRow2 is half the height divided by
		// that.
		int stepRow2 = scaledHeight/secondary;

		int centerRow = stepRow/2;
		// The phase moves the scan rows a little every frame, so over several frames rows between
		// the fixed grid lines are also tried.
		int row = centerRow+rowPhase;
		if(row >= stepRow) {
			row -= stepRow;
		}

		int i=0;
		boolean found = foundBySecondary = false;
		for(i=0; i<2; i++) {
			if(scanRowPattern(row, image)) {
				found = true;
				break;
			}
			row+=stepRow;
			if(row >= height) {
				break;
			}
		}

		if(!found) {
			// The second pass starts half the height lower, covering the lower part of the image.
			row+=scaledHeight;
			for(i=secondary-2; i<secondary; i++) {
				if(scanRowPattern(row, image)) {
					found = true;
					break;
				}
				row+=stepRow;
				if(row >= height) {
					break;
				}
			}
			if(!found) {
				// The third pass uses the finer stepRow2 grid starting a quarter of the height
				// down, phased by rowStep.
				row = stepRow2/2+rowStep;
				if(row >= stepRow2) {
					row -= stepRow2;
				}
				row += scaledHeight/2;
				for(i=2; i<primaryStep-2; i++) {
					if(scanRowPattern(row, image)) {
						found = true;
						break;
					}
					row+=stepRow2;
					if(row >= height) {
						break;
					}
				}
			}
		}

		// Phases advance by a fifth of their step and wrap, so the grid position repeats about
		// every five frames.
		rowPhase += stepRow/5;
		if(rowPhase >= stepRow)
			rowPhase -= stepRow;
		rowStep += stepRow2/5;
		if(rowStep >= stepRow2)
			rowStep -= stepRow2;

		// without a row hit the candidate row is the center
		if(!found)
			row = scaledHeight;
		int col = scaledWidth;
		// from here on scaledWidth and scaledHeight hold the column scan steps
		scaledWidth /= 5;
		scaledHeight = col/secondary;
		// Column scans run only when no row scan succeeded, and then mirror the three row passes
		// with horizontal steps.
		if(!found) {
			// stepRow is reused here to hold secondaryStep, the number of column-pass iterations.
			stepRow = secondaryStep;
			centerRow = scaledWidth/2;
			int mark = centerRow+columnPhase;
			if(mark >= scaledWidth) {
				mark -= scaledWidth;
			}
			for(i=0; i<2; i++) {
				if(scanColumnPattern(mark, image)) {
					found = foundBySecondary = true;
					break;
				}
				mark += scaledWidth;
				if(mark >= width) {
					break;
				}
			}
			if(!found) {
				mark+=col;
				for(i=stepRow-2; i<stepRow; i++) {
					if(scanColumnPattern(mark, image)) {
						found = foundBySecondary = true;
						break;
					}
					mark+=scaledWidth;
					if(mark >= width) {
						break;
					}
				}
				if(!found) {
					mark = scaledHeight/2+columnStep;
					if(mark >= scaledHeight) {
						mark -= scaledHeight;
					}
					mark += col/2;
					for(i=2; i<stepRow-2; i++) {
						if(scanColumnPattern(mark, image)) {
							found = foundBySecondary = true;
							break;
						}
						mark+=scaledHeight;
						if(mark >= width) {
							break;
						}
					}
				}
			}
			if(found)
				col=mark;
		}

		columnPhase += scaledWidth/5;
		if(columnPhase >= scaledWidth)
			columnPhase -= scaledWidth;
		columnStep += scaledHeight/5;
		if(columnStep >= scaledHeight)
			columnStep -= scaledHeight;

		// validateCandidate is evaluated first, so it runs even when nothing was found and row/col
		// are then the center.
		found = validateCandidate(image, refine, col, row) && found;
		// Statistics are updated every frame, whatever the result.
		updateStatistics(image, refine);
		return found;
	}

	/**
	 * Validates candidate found at position col,row<br>
	 * The implementation provided here simply checks the number of edges
	 * and their average differences.
	 * @param image data to be scanned
	 * @param refine Not used here.
	 * @param col	x position of candidate
	 * @param row	y position of candidate
	 * @return true if candidate is valid
	 */
	protected boolean validateCandidate(byte[] image, boolean refine, int col, int row) {
		int offsetH = 2;
		int offsetV = 2;
		int scanWidth;
		int scanHeight;
		// The checked window is half of the short side and a third of the long side, centered on
		// the candidate.
		if (width < height) {
			scanWidth = width/2;
			scanHeight = height/3;
		} else {
			scanWidth = width/3;
			scanHeight = height/2;
		}
		int x = col - (scanWidth/2);
		if(x<offsetH)
			x=offsetH;
		// Clamped so the window stays 2 to 3 pixels inside the border; image[start-1] and the
		// column reads a step above rely on that margin.
		int l = x+scanWidth;
		int r = width-3;
		if(l>r) {
			l=r;
			x=l-scanWidth;
		}
		int y = row - (scanHeight/2);
		if(y<offsetV)
			y=offsetV;
		int b = y+scanHeight;
		r = height-3;
		if(b>r) {
			b=r;
			y=b-scanHeight;
		}
		// Three rows at quarters of the window height and two columns at thirds of its width are
		// sampled.
		int vStep = (b-y)/4;
		int hStep = (l-x)/3;

		brightSum = 0;
		brightCount = 0;
		row = y+vStep;
		int edgeCount = 0;
		long edgeSum = 0;

		for(int i=0; i<3; i++) {
			int next = 0;
			int slope = 0;
			int start = stride*row+x;
			int last = image[start-1] & 0xff;
			int end = stride*row+l;
			while(start<end) {
				next = image[start] & 0xff;
				slope = next-last;
				if(slope<0)
					slope=-slope;
				if(slope>5) {
					edgeCount++;
					edgeSum += slope;
				}
				start+=2;
				last = next;
			}
			row+=vStep;
		}

		col = x+hStep;
		col = col + stride*y;
		l = stride*2;
		for (int i = 0; i < 2; i++) {
			int next = 0;
			int slope = 0;
			int start = col;
			int last = image[start - l] & 0xff;
			// k advances by 2 per iteration in total, matching the two-row step of the sample
			// position.
			for (int k = y; k < b; k++) {
				start += l;
				next = image[start] & 0xff;
				slope = next - last;
				if (slope < 0)
					slope = -slope;
				if (slope > 5) {
					edgeCount++;
					edgeSum += slope;
				}
				last = next;
				k++;
			}
			col+=hStep;
		}

		double importance = 0.0;
		if(edgeCount>0)
			importance = (double)edgeSum/(double)edgeCount;
		// Needs at least 70 edges of more than 5 levels, with an average step of at least 10.5.
		if(edgeCount<70)
			return false;
		return importance>=10.5;
	}

	/**
	 * Updates statistics of current data based on current stride value.<br>
	 * This includes the edge statistics and the average intensity of bright pixels
	 * in the center of the image.
	 * @param image data to be processed
	 * @param refine Boolean indicating whether the new edge statistics are compared with the previous ones;
	 * 					they are kept only if the contrast dropped or did not decrease, otherwise the previous ones are restored.
	 */
	protected void updateStatistics(byte[] image, boolean refine) {
		int i, k, row, col, mark, last, slope, next, end;
		detected = false;
		int prevEdgeCount = edgeCount;
		long prevEdgeSum = edgeSum;
		edgeCount = 0;
		edgeSum = 0;
		lowContrast = false;

		int scanWidth;
		int scanHeight;
		if (width < height) {
			scanWidth = width/2;
			scanHeight = height/3;
		} else {
			scanWidth = width/3;
			scanHeight = height/2;
		}
		// Unlike validateCandidate, this window is always centered on the image, independent of
		// the candidate.
		int x = (width - scanWidth)/2;
		int l = x + scanWidth;
		int y = (height - scanHeight)/2;
		int b = y + scanHeight;
		int r = height - 3;
		if(b>r) {
			b=r;
			y=b-scanHeight;
		}
		int vStep = (b - y)/4;
		int hStep = (l - x)/3;

		brightSum = 0;
		brightCount = 0;
		row = y + vStep;
		for (i=0; i<3; i++) {
			mark = stride*row+x;
			last = image[mark-1] & 0xff;
			end = stride*row+l;
			while(mark<end) {
				next = image[mark] & 0xff;
				slope = next - last;
				if(slope<0)
					slope=-slope;
				// The edge threshold here is 4, lower than the 5 used in validateCandidate.
				if (slope > 4) {
					edgeCount++;
					edgeSum += slope;
				}
				if(next>80) {
					brightSum += next;
					brightCount++;
				}
				mark+=2;
				last = next;
			}
			row+=vStep;
		}

		col = x+hStep;
		col = col + stride*y;
		l = stride * 2;
		for(i=0; i<2; i++) {
			last = image[col-l] & 0xff;
			mark = col;
			for(k=y; k<b; k++) {
				mark+=l;
				next = image[mark] & 0xff;
				slope = next-last;
				if(slope<0)
					slope=-slope;
				if(slope>4) {
					edgeCount++;
					edgeSum += slope;
				}
				if(next>80) {
					brightSum += next;
					brightCount++;
				}
				k++;
				last = next;
			}
			col+=hStep;
		}

		// brightSum turns from a sum into an average here.
		if(brightCount>0)
			brightSum /= brightCount;
		else
			brightSum = 0;
		double importance = 0.0;
		if(edgeCount>0)
			importance = (double)edgeSum/(double)edgeCount;
		
		highContrast = false;
		// An average edge step above 31 marks the frame as high contrast.
		if(importance>31.0)
			highContrast = true;

		if(refine) {
			double prevContrast = 0;
			if(prevEdgeCount>0) {
				// Low contrast when fewer than half the previous edges were found or the average
				// step fell below 85% of the previous one.
				if(edgeCount*2<prevEdgeCount) {
					lowContrast = true;
				}
				if(prevEdgeCount>0)
					prevContrast = (double)prevEdgeSum/prevEdgeCount;
				if(importance<0.85*prevContrast) {
					lowContrast = true;
				}
			}
			detected = lowContrast;
			// The new statistics are kept when refining shows a drop or no decrease; in every
			// other case, including refine false, the previous values are restored.
			if(detected || importance>=prevContrast)
				return;
		}
		edgeCount = prevEdgeCount;
		edgeSum = prevEdgeSum;
	}
}
