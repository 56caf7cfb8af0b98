/*
 * Finds and decodes one-dimensional barcodes in the luminance plane of camera frames on a
 * background thread, and can also hand the same frames to a QR worker thread. submitAnalyzeFrame
 * copies each frame into a queue, and runAnalyzerLoop loads it into shared fields and calls
 * scanFrame. scanFrame gates probe rows and columns with a cheap edge count, scans the promising
 * ones for candidates, estimates each candidate's angle, samples three parallel lines through it
 * with computeScanLines and passes them to the matcher. A decoded text is reported only after it
 * agrees with earlier decodes held in lastText and pendingText, and only if recentCodes treats it
 * as new; the listener gets one onResult call per frame. configure must run before the first
 * submission, and frameData, the scan lines and the tracker are shared state used by the analyzer
 * thread while the getters read the tracker.
 */
package com.belsarix.barcodescansdk;

import android.graphics.ImageFormat;
import android.os.Process;

public class BarcodeAnalyzer {

	//for finding angles
	public static double cosTable[] = new double[90];
	/**
	 * The constructor fills both tables with angles i·π/90 for i from 0 to 89, so each index is a
	 * 2-degree step and the range covers 0 up to 178 degrees. For example, index 45 holds cos 0
	 * and sin 1. Because the tables are static, every instance shares them and each new instance
	 * rewrites them.
	 */
	public static double sinTable[] = new double[90];
	
	/**
	 * configure sets the size, but scanFrame and scanFrameFast reset it on every frame from
	 * rowStride and the frame length, so the frame is always treated as rowStride pixels wide.
	 */
	protected int imageHeight = 0;
	protected int imageWidth = 0;
	public int sensorOrientation = 0;
	/**
	 * Smallest brightness difference between successive samples that counts as an edge.
	 * runAnalyzerLoop resets it to 8 or 17 for each frame. Because it is static, all instances
	 * share the value.
	 */
	static int edgeThreshold = 8;
	public int imageFormat = ImageFormat.YUV_420_888;
	/**
	 * Luminance bytes of the frame being analysed. runAnalyzerLoop points this at the queue slot's
	 * own array instead of copying it, and rows lie rowStride bytes apart. Java bytes are signed,
	 * so every reader adds 256 or masks with 0xff to get 0..255.
	 */
	private byte frameData [] = null;
	private int frameLength = 0;
	public int rowStride = 0;
	
	/**
	 * Per-probe scan buffers, indexed by the pass numbers scanFrame hands to tryDecodeRow and
	 * tryDecodeColumn. allocateBuffers creates 17 of each, which bounds those indices.
	 */
	protected ScanLine horizontalScans [] = null;
	protected ScanLine verticalScans [] = null;
	
	//scan line buffers reused between frames
	public ScanLine centerScan = null;
	/**
	 * centerScan is the line being decoded. upperScan and lowerScan run parallel to it, shifted by
	 * moduleSize on both axes, and computeScanLines refills all three each time.
	 */
	public ScanLine upperScan = null;
	public ScanLine lowerScan = null;
	
	/**
	 * Receives a copy of centerScan's endpoints after a frame in which codeFound stayed true.
	 */
	public ScanLine lastScan = null;
	
	/**
	 * computeScanLines sets this on every sampling, and scanFrame and scanFrameFast clear it again
	 * when the frame ends without a result text.
	 */
	public boolean codeFound = false;
	public String resultText = null;
	public int resultType = 0; 
	/**
	 * lastText and pendingText hold the texts of earlier decodes, carried across frames. A text
	 * reaches resultText only when it agrees with them, so a single misread decode is not
	 * reported.
	 */
	public String lastText = null;
	public String pendingText = null;
	/**
	 * True once any decode in the current frame succeeded, even when the agreement rules withheld
	 * the text. It ends scanFrame's pass loop and is passed to onResult.
	 */
	private boolean hasDecoded = false;
	
	/**
	 * Holds the last pixel value read by traceLine or measureRun.
	 */
	private ValueHolder edgeSample = new ValueHolder();
	private ResultCallback resultListener = null;
	
	private AnalyzerThread analyzerThread = null;
	protected Object analyzerStartLock = new Object();	
	protected Object analyzerRunLock = new Object();
	
	private boolean analyzerRunning = false;
	/**
	 * Offsets that shift the probe rows and columns from frame to frame. Each frame's slot
	 * supplies them in runAnalyzerLoop, and scanFrame advances them before it finishes.
	 */
	private int rowPhase = 0;
	private int columnPhase = 0;
	private int rowStep = 0;
	private int columnStep = 0;
	/**
	 * When true, the first pass of scanFrame skips the row probes and goes straight to columns.
	 */
	private boolean foundByColumns = false;
	/**
	 * In strict mode every decode in tryDecodeCandidate must also pass decodeCandidate's outline
	 * check. setStrictMode keeps the QR decoder's geometry flag in step with this field.
	 */
	protected boolean strictMode = false;
	/**
	 * Set by scanFrame when the row probes or the column probes of the latest pass left needsRetry
	 * set.
	 */
	public boolean hadCandidate = false;
	
	protected boolean traceEnabled = false;
	private EdgeTracker tracker = new EdgeTracker();
	
	/**
	 * tryCandidate sets this when a candidate decoded or showed guard patterns. scanFrame reads it
	 * to slow the phase drift and clears it between the row and column probes.
	 */
	public boolean needsRetry = false;
	/**
	 * Set each frame to a thirtieth of the shorter frame side. The finder checks use it as the
	 * longest flat stretch allowed inside a run, and it is also passed to recordSample.
	 */
	protected int tolerance = 100;
	protected MultiFormatDecoder patternMatcher = new MultiFormatDecoder();
	/**
	 * Set each frame to a hundredth of the shorter frame side, and computeScanLines shifts the
	 * upper and lower lines by this many pixels. A frame under 100 pixels on its short side gives
	 * 0, which makes all three lines coincide.
	 */
	protected int moduleSize = 1;

	/**
	 * Hands submitted frames to the analyzer thread. configure sizes its slots to width*height
	 * bytes.
	 */
	private FrameQueue analyzeQueue = new FrameQueue();
	
	private double quarterPi = Math.PI / 4;
	private double halfPi = Math.PI / 2;
	private double twoPi = Math.PI * 2;
	/**
	 * Each of the nine sector tests compares the angle against this value, after the angle has
	 * been reduced by one more quarter turn for each earlier test.
	 */
	private double angleTolerance = 0.321750554;
	/**
	 * Decides whether a result text counts as new and records each frame's outcome. scanFrame and
	 * scanFrameFast consult it before reporting, and the confirmation step asks it about text
	 * pairs.
	 */
	private RecentCodeFilter recentCodes = new RecentCodeFilter();
	/**
	 * Cycles through 0, 1 and 2 across frames. Probes whose pass number modulo 3 matches it set
	 * minHits to 5 instead of 6.
	 */
	private int rotationCounter = 0;
	/**
	 * Lens focus of the frame being analysed, copied from its slot. It is passed to onResult and
	 * to the QR ring.
	 */
	public float frameFocus = 0;
	/**
	 * When set, scanFrame hands each frame to scanFrameFast's six fixed lines instead of the probe
	 * grid.
	 */
	protected boolean fastScanEnabled = false;

	protected boolean qrEnabled = false;
	/**
	 * Ring of frames for the QR worker. It exists only while QR decoding is enabled, and its slots
	 * are sized width*height bytes.
	 */
	private RingBuffer decodeBuffer = null;
	private QrThread qrThread = null;
	protected Object qrStartLock = new Object();
	protected Object qrRunLock = new Object();
	private boolean qrRunning = false;
	
	private QrFinder qrDecoder = null;
	
	/**
	 * Fills the shared trig tables only. configure must still run before any frame is submitted,
	 * because the scan buffers and queue slots are sized there.
	 */
	public BarcodeAnalyzer(){
		super();
		initTrigTables();
	}
	
	//checks that the refined edges of a decoded line form a plausible code outline
	private boolean decodeCandidate (ScanLine decoded){
		// The tracker refines an outline around the span between the matcher's start and end
		// offsets. The four corner points it finds are then tested by LineIntersection against the
		// frame size. valid is cleared after the corners are read, so the corner getters return -1
		// until a later refinement succeeds.
		tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
		tracker.refineEdge(decoded, patternMatcher.startOffset, patternMatcher.endOffset);
		if (tracker.valid){		
			int xa = tracker.startX;
			int ya = tracker.startY;
			int xb = tracker.secondStartX;
			int yb = tracker.secondStartY;
			int xc = tracker.secondEndX;
			int yc = tracker.secondEndY;
			int xd = tracker.endX;
			int yd = tracker.endY;
			tracker.valid = false;
			return LineIntersection.segmentsIntersectHalfCoords( imageWidth, imageHeight, xa, ya, xb, yb, xc, yc, xd, yd);
		}
		return false;
	}
	
	//scans across the whole frame along the line through the two points
	private boolean scanAlongLine (int startX, int startY, int endX, int endY){
		// Builds a full-frame line through the two points, samples it with neighbour averaging
		// chosen from its direction, decodes it, and applies the same agreement rules as
		// tryDecodeCandidate. Math.atan yields angles in (−π/2, π/2). Negative angles are moved
		// into (3π/2, 2π) so the sector chain can walk down from 0 in quarter turns.
		int deltaX = endX - startX;
		int deltaY = endY - startY;
		double dx = deltaX;
		double dy = deltaY;		
		//get the angle of the line
    	double angle = halfPi;
    	if (dx != 0){
    	   angle = Math.atan(dy/dx);
    	}
    	if (angle > twoPi) angle = angle - twoPi;
    	if (angle < 0) angle = angle + twoPi;
    	//pick the neighbour offsets for the nearest 45 degree step
		boolean found = false;
		// Example: from (100,200) to (300,250) the angle is atan(50/200) ≈ 0.245, which passes the
		// first test. The averaging neighbours are then the pixels one row below and one row above
		// each sample, perpendicular to this near-horizontal line.
		int aXAdd = 0;
		int yAdd = 0;
		int xAdd = 0;
		int aYAdd = 0;
		if (!found && angle < angleTolerance){
			found = true;
			yAdd = 1;
			aYAdd = -1;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true;
	    	xAdd = -1;
			yAdd = 1;
	    	aXAdd = 1;
			aYAdd = -1;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true;
	    	xAdd = -1;
			yAdd = 0;
	    	aXAdd = 1;
			aYAdd = 0;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true; 
	    	xAdd = -1;
			yAdd = -1;
	    	aXAdd = 1;
			aYAdd = 1;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true;
	    	xAdd = 0;
			yAdd = -1;
	    	aXAdd = 0;
			aYAdd = 1;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true;
	    	xAdd = 1;
			yAdd = -1;
	    	aXAdd = -1;
			aYAdd = 1;
	    }
	    angle = angle - quarterPi;
	    if (!found && angle < angleTolerance){
	    	found = true;
	    	xAdd = 1;
			yAdd = 0;
	    	aXAdd = -1;
			aYAdd = 0;
	    }
		angle = angle - quarterPi;
		if (!found && angle < angleTolerance){
			found = true;
			xAdd = 1;
			yAdd = 1;
			aXAdd = -1;
			aYAdd = -1;
	    }
		angle = angle - quarterPi;
		if (!found && angle < angleTolerance){
			found = true;
			xAdd = 0;
			yAdd = 1;
			aXAdd = 0;
			aYAdd = -1;
	    }
		// From here on only the magnitudes matter, to decide whether the line is flatter or
		// steeper than 45 degrees.
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
	    if (endX == startX){
	    	//vertical line
	    	centerScan.startX = startX;
	    	centerScan.startY = 0;
	    	centerScan.endX = startX;
	    	centerScan.endY = imageHeight;
	    }else if (endY == startY){
	    	//horizontal
	    	centerScan.startX = 0;
	    	centerScan.startY = startY;
	    	centerScan.endX = imageWidth;
	    	centerScan.endY = startY;
	    }else {
	    	float slopeAB = 0;
			float interceptAB = 0;
			// A flat line is written as y = slope·x + intercept and clipped to x = 0 and x =
			// imageWidth. Continuing the example: slope 0.25 and intercept (200·300 − 100·250)/200
			// = 175. centerScan therefore runs from (0,175) to (imageWidth, imageWidth·0.25 +
			// 175), passing through (100,200).
			if (dx > dy){
				slopeAB = (float)deltaY / (float)deltaX;
				interceptAB = (startY * endX - startX * endY) / (float)deltaX;    
				centerScan.startX = 0;
				centerScan.startY = (int)interceptAB;
				centerScan.endX = imageWidth;
				centerScan.endY = (int)(centerScan.endX * slopeAB + interceptAB);
				
			}else{
				//get slope and intercept by switching x and y
				slopeAB = (float)deltaX / (float)deltaY;
				// A steep line writes x as a function of y and is clipped to the top and bottom
				// rows instead. Its x endpoints can fall outside the frame; computeScanLines
				// clamps the walk and skips samples that fall outside.
				interceptAB = (startX * endY - endX * startY) / (float)deltaY;
				centerScan.startX = (int)interceptAB; 
				centerScan.startY = 0; 
				centerScan.endX = (int)(imageHeight * slopeAB + interceptAB);
				centerScan.endY = imageHeight;
			}    	
	    }
		// Fills the samples of all three lines and sets codeFound.
		computeScanLines(xAdd, yAdd, aXAdd, aYAdd);		
	    int onEdge = edgeThreshold;
	    String decoded = null;
	    // The matcher reports through guardSeen and extendedSeen whether it saw partial structure.
	    // They are cleared here so that only this line's attempts count.
	    patternMatcher.guardSeen = false;
	    patternMatcher.extendedSeen = false;
	    ScanLine scanned = null;
	    // Order of attempts: the center line first; the two shifted lines only if the matcher saw
	    // extended structure on it; then a lower edge threshold only if guard patterns were seen.
	    // Each line's buildRuns is called with the current threshold before the line is decoded.
	    while (onEdge >= edgeThreshold){
	        centerScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(centerScan);
	        if (decoded != null){
	        	scanned = centerScan;
	        	break;
	        }
	        if (!patternMatcher.extendedSeen){
	        	break;
	        }
	        upperScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(upperScan);
	        if (decoded != null){
	        	scanned = upperScan;
	        	break;
	        }
	        lowerScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(lowerScan);
	        if (decoded != null){
	        	scanned = lowerScan;
	        	break;
	        }
            if (!patternMatcher.guardSeen){
        	   break;
            }
            onEdge -= 2;
        }
        // Every return below is true. The return value means a decode happened and the caller
        // should stop searching, while resultText says whether the text is reported.
        if (decoded == null){
	      	return false;
	    }
        hasDecoded = true;
        resultType = patternMatcher.formatId;
        // The first decode ever is only remembered, not reported.
        if (lastText == null){
	          lastText = decoded;
	          resultText = null;
	          return true;
        }
        // Agreement rules, traced for decodes A, B, B in turn: A becomes lastText; B differs and
        // nothing is pending, so B waits in pendingText; the next B matches pendingText, becomes
        // lastText and is reported. A repeat of lastText is reported at once when nothing is
        // pending or the pending text agrees.
        resultText = decoded;
        if (resultText.compareTo(lastText) == 0){
        	if (pendingText == null){
        		pendingText = resultText;
        		if (traceEnabled){
        			tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        			tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        		}
        		return true;
        	}
        	if (resultText.compareTo(pendingText) == 0){
        		if (traceEnabled){
        			tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        			tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        		}
        		return true;
        	}
        	//neither match, corruption?
        	if (patternMatcher.checksumValid 
					&& pendingText.indexOf(resultText) >= 0){
    			//keep the pending text
    		}else{
    			// A text that matches lastText but not pendingText is withheld. If the matcher's
    			// checksum held and the new text occurs inside pendingText, pendingText is kept;
    			// otherwise the new text replaces it.
    			pendingText = resultText;
    		}
        	resultText = null;
        	return true;
        }
        if (pendingText == null){
        	pendingText = resultText;
        	resultText = null;
        	return true;
        }
        // A new text confirmed by pendingText replaces lastText and is reported.
        if (resultText.compareTo(pendingText) == 0){
        	lastText = resultText;
        	if (traceEnabled){
        		tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        		tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        	}
        	return true;
        }
        //neither match, corruption?
        if (patternMatcher.checksumValid 
				&& pendingText.indexOf(resultText) >= 0){
			//keep the pending text
		}else{
			// The new text disagrees with both. The older pending text moves into lastText and the
			// new text waits, unless the checksum held and the new text occurs inside pendingText.
			lastText = pendingText;
			pendingText = resultText;
		}
    	resultText = null;
    	return true;
	}
	
	//decodes along a fixed segment, used by the fast scan
	private boolean scanSegment (int startX, int startY, int endX, int endY){
		// Unlike scanAlongLine, the segment is used exactly as given, without clipping. The zero
		// neighbour offsets make each sample the average of one pixel read three times, which is
		// the pixel itself.
		centerScan.startX = startX;
		centerScan.startY = startY;
		centerScan.endX = endX;
		centerScan.endY = endY;
		computeScanLines(0, 0, 0, 0);		
	    int onEdge = edgeThreshold;
	    String decoded = null;
	    patternMatcher.guardSeen = false;
	    patternMatcher.extendedSeen = false;
	    ScanLine scanned = null;
	    while (onEdge >= edgeThreshold){
	        centerScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(centerScan);
	        if (decoded != null){
	        	scanned = centerScan;
	        	break;
	        }
	        if (!patternMatcher.extendedSeen){
	        	break;
	        }
	        upperScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(upperScan);
	        if (decoded != null){
	        	scanned = upperScan;
	        	break;
	        }
	        lowerScan.buildRuns(onEdge);
	        decoded = patternMatcher.decode(lowerScan);
	        if (decoded != null){
	        	scanned = lowerScan;
	        	break;
	        }
            if (!patternMatcher.guardSeen){
        	   break;
            }
            onEdge -= 2;
        }
        if (decoded == null){
	      	return false;
	    }
        hasDecoded = true;
        resultType = patternMatcher.formatId;
        // triangulate asks for a confirming scan across the code, through the outline the tracker
        // finds. Format ids 5 and 3 always get it and must pass it. Otherwise it is asked for when
        // the text repeats lastText with nothing pending, or when it confirms a pendingText that
        // differs from lastText; in that case recentCodes.isDuplicatePair is also asked about the
        // pair.
        boolean triangulate = false;
        boolean fullChecksum = false;
        boolean duplicate = false;
        if (resultType == 5 || resultType == 3){
        	triangulate = true;
        	fullChecksum = true;
        }else if (pendingText == null){
        	if (lastText != null && lastText.compareTo(decoded) == 0){
        		triangulate = true;
        	}
        }else if (lastText != null && pendingText.compareTo(lastText) != 0
        		&& pendingText.compareTo(decoded) == 0){
        	duplicate = recentCodes.isDuplicatePair(decoded, lastText);
        	triangulate = true;
        }
        if (triangulate){        	
        	tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        	tracker.refineEdge(scanned, patternMatcher.startOffset, patternMatcher.endOffset);
        	if (tracker.valid){
        		// Center of the tracked first edge, halfway between its start and end corners.
        		int decodeX = (tracker.startX + tracker.endX) / 2;
        		int decodeY = (tracker.startY + tracker.endY) / 2;
        		//now scan across the code in the direction of travel, using the center
        		int farX = (tracker.secondStartX + tracker.secondEndX) / 2;
        		// Midpoint of the second edge. The full-frame line through both midpoints crosses
        		// the code from one edge to the other.
        		int farY = (tracker.secondStartY + tracker.secondEndY) / 2;
        		// When scanAlongLine succeeds, it has already applied the agreement rules to its
        		// own decode, so true is returned without touching the texts again.
        		if(scanAlongLine(decodeX, decodeY, farX, farY)){
        			return true;
        		}
        		// Fallback line: with r as half the first edge's length, C, D and E describe the
        		// points p with |p − start|² − |p − center|² = r², written as E·x + D·y = C.
        		// Because start lies r from the center, the center itself satisfies this equation,
        		// so the line passes through the center perpendicular to the first edge.
        		double radius = Math.sqrt((tracker.startX - tracker.endX) * (tracker.startX - tracker.endX) +
        				 (tracker.startY - tracker.endY) * (tracker.startY - tracker.endY)) / 2.0;
        		 double radiusSquared = radius * radius;
        		 double C = radiusSquared + decodeX * decodeX + decodeY * decodeY
        				 - tracker.startX * tracker.startX - tracker.startY * tracker.startY;
        		 double D = ( 2 * (decodeY - tracker.startY) );
        		 double E = ( 2 * (decodeX - tracker.startX) );

        		 //intersect the circle around the center with the far edge
        		 int pointLayingX1 = tracker.secondStartX;
        		 int pointLayingY1 = tracker.secondStartY;
        		 int pointLayingX2 = tracker.secondEndX;
        		 int pointLayingY2 = tracker.secondEndY;
        		 // A vertical second edge has no slope form, so the fallback scan is skipped.
        		 if (pointLayingX2 != pointLayingX1){
        			 int run = pointLayingX2 - pointLayingX1;
        			 double slope = ( (double) (pointLayingY2 - pointLayingY1) / run );
            		 double yIntercept = (double)(pointLayingY1 * pointLayingX2 - pointLayingY2
            		 * pointLayingX1) / run;
            		 // Substituting the second edge's y = slope·x + yIntercept into E·x + D·y = C
            		 // gives x = (C − D·yIntercept)/(D·slope + E), the point where the
            		 // perpendicular meets the second edge.
            		 int crossX = (int)((C - D * yIntercept) /(D * slope + E));
            		 if (scanAlongLine(decodeX, decodeY, crossX, (int)(slope * crossX + yIntercept))){
            			 return true;
            		 }
            		 // For format ids 5 and 3 a failed confirmation discards the decode, and false
            		 // lets the caller keep searching.
            		 if (fullChecksum){
            			 return false;
            		 }
            		 // A failed confirmation of a pair flagged by recentCodes sets checksumValid.
            		 // That changes how the rules below treat mismatches and first repeats of
            		 // lastText.
            		 if (duplicate){
            			 patternMatcher.checksumValid = true;
            		 }        				 
        		 }else{
        			 // With a vertical second edge, format ids 5 and 3 report nothing but still
        			 // stop the search.
        			 if (fullChecksum){
        				 resultText = null;
        				 return true;
        			 }
        			 if (duplicate){
        				 patternMatcher.checksumValid = true;
        			 }
        		 }
        	}else if (duplicate){
        		patternMatcher.checksumValid = true;
        	}
        }
    	if (lastText == null){
	          lastText = decoded;
	          resultText = null;
	          return true;
        }
        resultText = decoded;
        if (resultText.compareTo(lastText) == 0){
        	if (pendingText == null){
        		pendingText = resultText;
        		// With checksumValid set, a first repeat of lastText is stored as pending but
        		// withheld.
        		if (patternMatcher.checksumValid){
        			resultText = null;
        		}else if (traceEnabled){
        			tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        			tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        		}
        		return true;
        	}
        	if (resultText.compareTo(pendingText) == 0){
        		if (traceEnabled){
        			tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        			tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        		}
        		return true;
        	}
        	//neither match, corruption?
        	if (patternMatcher.checksumValid 
					&& pendingText.indexOf(resultText) >= 0){
    			//keep the pending text
    		}else{
    			pendingText = resultText;
    		}
        	resultText = null;
        	return true;
        }
        if (pendingText == null){
        	pendingText = resultText;
        	resultText = null;
        	return true;
        }
        if (resultText.compareTo(pendingText) == 0){
        	lastText = resultText;
        	if (traceEnabled){
        		tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
        		tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
        	}
        	return true;
        }
        //neither match, corruption?
        if (patternMatcher.checksumValid 
				&& pendingText.indexOf(resultText) >= 0){
			//keep the pending text
		}else{
			lastText = pendingText;
			pendingText = resultText;
		}
    	resultText = null;
    	return true;
	}
	
	private void startQrThread (){
		// At most one worker runs per qrThread reference. qrRunning is set before the thread
		// starts so its loop is entered.
		if (qrThread != null) return;
    	synchronized (qrStartLock) {	
    		qrRunning = true; 	    		
	    	qrThread = new QrThread();
	    	qrThread.setPriority(5);
	    	qrThread.start();
    	}
	}
	
	/**
	 * Each line buffer holds imageWidth + imageHeight samples, enough for a walk along either axis
	 * of the frame. Every probe buffer has rotation 90. The vertical probes get angleOffset 90,
	 * which tryDecodeCandidate adds only for its sector choice.
	 */
	private void allocateBuffers (){
		verticalScans = new ScanLine[17];
		horizontalScans = new ScanLine[17];
		centerScan = new ScanLine();
		upperScan = new ScanLine();
		lowerScan = new ScanLine();
		lastScan = new ScanLine();
		int scanSize = (imageHeight + imageWidth);
		centerScan.allocate(scanSize);
		upperScan.allocate(scanSize);
		lowerScan.allocate(scanSize);
		int i = 0;
		while( i < verticalScans.length){
			verticalScans[i] = new ScanLine();
			verticalScans[i].allocate(scanSize);
			verticalScans[i].rotation = 90;
			verticalScans[i].angleOffset = 90;
			i = i + 1;
		}
		i = 0;
		while( i < horizontalScans.length){
			horizontalScans[i] = new ScanLine();
			horizontalScans[i].allocate(scanSize);
			horizontalScans[i].rotation = 90;
			verticalScans[i].angleOffset = 0;
			i = i + 1;
		}	
	}
	
	private void initTrigTables (){
		// Math.cos and Math.sin run once per index here, so searchAngle and refineAngleSearch can
		// step through angles by index without trig calls.
		for (int i = 0; i < 90; i = i + 1){
			double angle = (i * Math.PI) /  90;
		    cosTable[i] = Math.cos(angle);
			sinTable[i] = Math.sin(angle);
		}
	}
	
	private void startAnalyzerThread (){
		// Starts the analyzer at most once per analyzerThread reference. analyzerRunning is set
		// first so runAnalyzerLoop's loop is entered.
		if (analyzerThread != null) return;
		synchronized (analyzerStartLock) {
    		analyzerRunning = true;
	    	analyzerThread = new AnalyzerThread();
	    	analyzerThread.setPriority(5);
	    	analyzerThread.start();
    	}
	}

	//on a scan line along a frame edge, moves the point to the candidate start and refines the angle
	protected int refineAngle (int x, int y, ScanLine line, OrientationState ori){
		// Only lines spanning a whole column (starting at y = 0) or a whole row (starting at x =
		// 0) are refined; any other line keeps ori.rotation. The coordinate along the line is
		// replaced by ori.startIndex, which must be non-negative and point at a sample equal to 2.
		// refineAngleSearch then measures runs from that point.
		if (line.startX == line.endX && line.startY == 0){
			y = ori.startIndex;
			if (y < 0){
				return ori.rotation;
			}
			if (line.samples[y] != 2){
				return ori.rotation;
			}
		}else if (line.startY == line.endY && line.startX == 0){
			x = ori.startIndex;
			if (x < 0){
				return ori.rotation;
			}
			if (line.samples[x] != 2){
				return ori.rotation;
			}
		}else{
			return ori.rotation;
		}
		return refineAngleSearch (x, y, ori);
	}
	
	 public String describe(String text, int formatId){
		 return patternMatcher.describe(text, formatId);	 
	 }
	 
	/**
	 * A plain thread whose body is runAnalyzerLoop.
	 */
	protected class AnalyzerThread extends Thread{
		 public AnalyzerThread(){
		       super (new AnalyzerRunnable());
		 }
	 }
	
	 protected class AnalyzerRunnable implements Runnable{
		 @Override
         public void run() {
        	 runAnalyzerLoop();
         }
	 }
	/**
	 * Walks one row pixel by pixel and passes each pixel's edge direction to recordSample: 2 after
	 * a drop beyond edgeThreshold, 1 after a rise beyond it, and otherwise the previous direction,
	 * which stays until an opposite edge. The first pixel is compared with 0. Example with
	 * threshold 8: values 100, 95, 80 give 1, 1, 2. confirmCandidate runs once the whole row is
	 * recorded.
	 */
	public void scanRowInto (int index, ScanLine line){
		line.startX = 0;
		line.startY = index;
		line.endX = imageWidth;
		line.endY = index;
		line.reset();
		int lastValue = 0;
		int sign = 0;
		int startByte = index * rowStride;
		int edgeNeg = -edgeThreshold;
		for (int i = 0; i < imageWidth ; i++){
			int currentValue = frameData[startByte + i];
			if (currentValue < 0) currentValue = currentValue + 256; 
			int diff = currentValue - lastValue;
			if (diff < edgeNeg){
				sign = 2;
			}else if (diff > edgeThreshold){
				sign = 1;
			}
			line.recordSample(sign, this, i, index, tolerance, false);			
			lastValue = currentValue;
		}
		line.confirmCandidate();			
	}

	/**
	 * Holds analyzerRunLock for the thread's whole life and notifies waiters on it only after the
	 * loop ends, whether stopThreads cleared analyzerRunning or an exception escaped. For each
	 * frame it loads the slot's data and state into fields, picks the edge threshold, runs
	 * scanFrame, and only then releases the slot, because frameData still points into it.
	 */
	protected void runAnalyzerLoop(){
		synchronized (analyzerRunLock) {
			try {
				// On Android, thread priority −10 is higher than the default of 0, so the analyzer
				// is favoured over ordinary threads.
				Process.setThreadPriority(-10);
				while (analyzerRunning) {
					FrameSlot detFrame = analyzeQueue.peek();
					if (detFrame != null) {
						frameLength = detFrame.length;
						frameData = detFrame.data;
						// The phases scanFrame advanced on the previous frame are overwritten
						// here, so the phase carried between frames is whatever the submitter
						// stored in the slot.
						columnPhase = detFrame.columnPhase;
						rowPhase = detFrame.rowPhase;
						columnStep = detFrame.columnStep;
						rowStep = detFrame.rowStep;
						foundByColumns = detFrame.foundByColumns;
						frameFocus = detFrame.focus;
						edgeThreshold = 8;
						if (detFrame.wideThreshold) edgeThreshold = 17;
						scanFrame();
						analyzeQueue.release();
					} else {
						// When no frame is ready, the queue's pause is called before polling
						// again.
						analyzeQueue.pause();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.out.println("exception in analizer!!!");
			}
			analyzerRunLock.notifyAll();
		}
	}

	/**
	 * Column counterpart of scanRowInto. The index steps by rowStride to move down one row, and
	 * recordSample gets true as its last argument where scanRowInto passes false.
	 */
	protected void scanColumnInto (int column, ScanLine line){
		line.startX = column;
		line.startY = 0;
		line.endX = column;
		line.endY = imageHeight;
		line.reset();
		int lastValue = 0;
		int sign = 0;
		int edgeNeg = -edgeThreshold;		
		int index = column;
		for (int i = 0; i < imageHeight;i++){
			int currentValue = frameData[index];					
			if (currentValue < 0) currentValue = currentValue + 256; 
			int diff = currentValue - lastValue;
			if (diff < edgeNeg){
					sign = 2;
			}else if (diff > edgeThreshold){
					sign = 1;
			}	
			line.recordSample(sign, this, column, i, tolerance, true);
			index += rowStride;
			lastValue = currentValue;				
		}
		line.confirmCandidate();
	} 
	
	/**
	 * The QR decoder reads the dimensions of the bar code path, so the buffered frames must have
	 * the configured size. A found label is reported as type 7 with the frame's lens focus.
	 */
	protected void runQrWorker(){
		synchronized (qrRunLock) {
			try {
				Process.setThreadPriority(-10);
				while (qrRunning) {
					// Each ring frame is described to the decoder with the configured size and its
					// own focus, then decoded. The slot is released before the callback; the label
					// stays on the decoder, so releasing first does not lose it.
					FrameSlot frame = decodeBuffer.peekRead();
					if (frame != null) {
						qrDecoder.grayPixels = frame.data;
						qrDecoder.pixelCount = frame.length;
						qrDecoder.width = imageWidth;
						qrDecoder.height = imageHeight;
						qrDecoder.stride = rowStride;
						qrDecoder.focus = frame.focus;
						qrDecoder.detect();

						decodeBuffer.releaseRead();
						if (qrDecoder.label != null) {
							if (resultListener != null){
			    	    		// The QR result is reported with format id 7 and true as the last
			    	    		// argument, the position where scanFrame passes hasDecoded.
			    	    		resultListener.onResult(qrDecoder.label, 7, qrDecoder.focus, true);
			    	    	}
						}						
					} else {
						decodeBuffer.waitBriefly();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				System.out.println("QR exception");
			}
			qrRunLock.notifyAll();
		}
	}
	
	public void setResultListener(ResultCallback listener){
		// The listener receives onResult calls from both worker threads, plus postInvalidate
		// requests. With null, all of these calls are skipped.
		resultListener = listener;
	}

	
	/**
	 * The ring slots are sized width*height, so configure must have run before enabling this.
	 * Disabling stops the QR worker, so the next submission starts a fresh one, and drops the
	 * buffers and the QR decoder.
	 */
	protected void setQrEnabled(boolean enabled){
		// Setting the current value again does nothing, so the buffers are not rebuilt.
		if (enabled == this.qrEnabled) return;
		this.qrEnabled = enabled;
		if (enabled){
			decodeBuffer = new RingBuffer();
			decodeBuffer.initSlots(imageWidth * imageHeight);
			if (qrDecoder == null){
				qrDecoder = new QrFinder();	
				// verifyGeometry copies strictMode when the decoder is created, and setStrictMode
				// keeps the two in step afterwards.
				qrDecoder.verifyGeometry = strictMode;
			}
		}else{
			// Clearing qrRunning ends the worker's loop at its next check. Dropping the reference
			// lets submitQrFrame start a new worker later.
			qrRunning = false;
			qrThread = null;
			if (decodeBuffer != null){
				decodeBuffer.reset();
			}
			decodeBuffer = null;
			qrDecoder = null;
			System.gc();
		}
	}
	

	public void setFormatEnabled(boolean enabled, int formatId){
		patternMatcher.setEnabled(enabled, formatId);
	}

	/**
	 * Stores the validity and label on the tracker for the drawn outline, then asks the listener
	 * to redraw.
	 */
	public void setValidationResult(boolean valid, String label){
		tracker.setHighlight(valid, label);
		if (resultListener != null){
			resultListener.postInvalidate();
		}
	}

	//samples every second pixel of a row and looks for more than 4 alternating edges
	protected boolean hasFinderRow (int index){
		// fpThreshold is (int)(11.2) = 11, the brightness drift a flat stretch may build up before
		// it ends a run.
		int fpThreshold = (int) (8 * 1.4f);
		// A run counts dark-to-bright transitions between steps steeper than 8 over two pixels. A
		// run is judged when it ends, and a judged run above 4 returns true at once. A run ends at
		// a flat stretch that drifts past 11 or lasts more than tolerance samples, or at two steps
		// in the same direction. Example: with values alternating 200 and 50 every two pixels,
		// each 50-to-200 step adds one; after the fifth, a long flat margin returns true.
		int longestRun = 0;
		boolean dark = false;
		boolean bright = false;
		int runCount = 0;
		int drift = 0;
		int flatCount = 0;
		int startIndex = index * rowStride;
		int lastValue = frameData[startIndex];
		if (lastValue < 0) lastValue = lastValue + 256; 
		int endIndex = imageWidth + startIndex; 
		// Only every second pixel is read, so each difference compares pixels two apart.
		for (int pos = startIndex + 2; pos < endIndex; pos = pos + 2){
			int currentValue = frameData[pos];
			if (currentValue < 0) currentValue = currentValue + 256; 
			int diff = currentValue - lastValue;
			if (diff <= 8 && diff >= -8){
				if (dark || bright){
					drift += diff;
					flatCount++;
					//a drifting or too long flat stretch ends the run
					if (drift > fpThreshold || drift < -fpThreshold || flatCount > tolerance){
						// runCount restarts only when it beats longestRun; otherwise it keeps
						// counting into the next run.
						if (runCount > longestRun){
							if (runCount > 4){
								return true;
							}
							longestRun = runCount;
							runCount = 0;
						}
						dark = false;
						bright = false;
					}
				}
			}else{
				if (diff > 0){
					if (bright && runCount > longestRun){
						if (runCount > 4){
							return true;
						}
						longestRun = runCount;
						runCount = 0;
					}
					if (dark){
						runCount++;
					}
					dark = false;
					bright = true;
				}else{
					if (dark && runCount > longestRun){
						if (runCount > 4){
							return true;
						}
						longestRun = runCount;
						runCount = 0;
					}
					dark = true;
					bright = false;
				}
				drift = 0;
				flatCount = 0;
			}
			lastValue = currentValue;
		}
		return longestRun > 4;
	}
	
	/**
	 * Finder gate, then full scan, then decode. The cheap edge count rejects most columns before
	 * the costly scan. If no candidate is confirmed but more than 3 hits were seen, one more
	 * column a tenth of the spacing to the right is scanned into the same buffer; with spacing 64
	 * that is 6 pixels.
	 */
	protected boolean tryDecodeColumn (int passCount, int minorOffset, int spacing){
		ScanLine line = verticalScans[passCount];
		if (!hasFinderColumn(minorOffset)) return false;
		int min = 6; 
		if ((passCount % 3) == rotationCounter) min = 5;
		line.minHits = min;
		scanColumnInto(minorOffset, line);
		if (line.candidateIndex > 0){
			if (tryCandidate(line)) return true;
		}else{
			if (line.bestHits > 3){
				int nextMinor = minorOffset + spacing / 10;
				if (nextMinor < imageWidth){
					scanColumnInto(nextMinor, line);
					if (line.candidateIndex > 0){
						if (tryCandidate(line)) return true;
					}	
				}
			}
		}		
		return false;
	}
	
	/**
	 * Row counterpart of tryDecodeColumn. The retry row lies a tenth of the spacing lower and must
	 * still be inside the frame.
	 */
	protected boolean tryDecodeRow (int passCount, int minorOffset, int spacing){
		ScanLine line = horizontalScans[passCount];
		if (!hasFinderRow(minorOffset)) return false;
		int min = 6; 
		if ((passCount % 3) == rotationCounter) min = 5;
		line.minHits = min;
		scanRowInto(minorOffset, line);
		if (line.candidateIndex > 0){
			if (tryCandidate(line)) return true;
		}else{
			if (line.bestHits > 3){
				int nextMinor = minorOffset + spacing / 10;
				if (nextMinor < imageHeight){
					scanRowInto(nextMinor, line);
					if (line.candidateIndex > 0){
						if (tryCandidate(line)) return true;
					}	
				}
			}
		}		
		return false;
	}
	
	//walks a bresenham line and fails on the first rising step above the edge threshold
	protected boolean traceLine (int x1, int y1, int x2, int y2 ){
		 // Returns false when the end point lies outside the frame, or when any step brightens by
		 // more than edgeThreshold; only the end point is bounds-checked. The walk always starts
		 // from the endpoint with the smaller major coordinate, so after a swap the rise test runs
		 // from (x2,y2) towards (x1,y1).
		 if(x2 < 0){
		     return false;
		 }
		 if(y2 < 0){
		     return false;
		 }
		 if(x2 >= imageWidth){
		     return false;
		 }
		 if(y2 >= imageHeight){
		     return false;
		 }		
		   int dx = x2 - x1;
		   int dy = y2 - y1;
		   int major, minor, majorStart, majorEnd, minorStart, minorEnd;
		   boolean steep = false;
		   if (Math.abs(dy) > Math.abs(dx)){
		      steep = true;
		      major = dy;
		      minor = dx;
		      majorStart = y1;
		      majorEnd = y2;
		      minorStart = x1;
		      minorEnd = x2;
		   }else{
		   	  major = dx;
		   	  minor = dy;
		   	  majorStart = x1;
		   	  majorEnd = x2;
		   	  minorStart = y1;
		   	  minorEnd = y2;
		   }
		   if (majorStart > majorEnd){
		       major = majorStart - majorEnd;
		       minor = minorStart - minorEnd;
		       int temp = majorStart;
		       majorStart = majorEnd;
		       majorEnd = temp;
		       temp = minorStart;
		       minorStart = minorEnd;
		       minorEnd = temp;
		   }
		   int step = 1;
		   if (minorEnd < minorStart){
		       minor = minorStart - minorEnd;
		       step = -step;
		   }
		   // Bresenham stepping: error starts at half the major length and loses minor on each
		   // step. When it goes negative, the minor coordinate moves one step and error gains
		   // major.
		   float error = (float)major / 2.0f;
		   int across = minorStart;
		    if(steep){
		            // In a steep walk the major coordinate is the row and the minor coordinate is
		            // the column.
		            int lastValue = frameData[rowStride * majorStart + across];
		            if (lastValue < 0) lastValue = lastValue + 256; 
					edgeSample.value = lastValue;
		            error = error - minor;
		            if(error < 0){
		            	across += step;
		            	error += major;
		            }
		            int along = majorStart + 1;
		            if (along > majorEnd) return true;
		            while(along <= majorEnd){
		            	int currentValue = frameData[rowStride * along + across];
		            	if (currentValue < 0) currentValue = currentValue + 256; 
						edgeSample.value = currentValue;
		            	if (currentValue - lastValue > edgeThreshold) return false;
		            	error = error - minor;
		            	if(error < 0){
		            		across += step;
		            		error += major;
		            	}
		            	along++;
		            	lastValue = currentValue;
		            }
					return true;
		    }
		    int lastValue = frameData[rowStride * across + majorStart];		            
			if (lastValue < 0) lastValue = lastValue + 256; 
		    edgeSample.value = lastValue;
		    error = error - minor;
		    if(error < 0){
		        across += step;
		    	error += major;
		    }
		    int along = majorStart + 1;
		    // A walk of a single pixel has no step to test, so it passes.
		    if (along > majorEnd) return true;
		    while (along <= majorEnd){
		        int currentValue = frameData[rowStride * across + along];
		    	if (currentValue < 0) currentValue = currentValue + 256; 
		        edgeSample.value = currentValue;
		        if (currentValue - lastValue > edgeThreshold) return false;
		        error = error - minor;
		        if(error < 0){
		            across += step;
		            error += major;
		        }
		        along++;
		        lastValue = currentValue;
		    }
		    return true;		    
	}

	/**
	 * Tries angle indices from ori.rotation up to 89 and stores the first one whose 8-pixel ray
	 * passes traceLine. The ray ends at (centerX − 8·sin, centerY + 8·cos), so index 0 points
	 * straight down and index 45 points left. When no angle passes, it returns false and leaves
	 * ori.rotation unchanged.
	 */
	public boolean searchAngle (int centerX, int centerY, OrientationState ori){
		 boolean found = false;
		 for (int i = ori.rotation; i < 90;i++){			 
		     double sin = sinTable[i];
		     double cos = cosTable[i];
		     int y2 = (int)(centerY + (cos * 8));
		     int x2 = (int)(centerX - (sin * 8));
		     if ( traceLine (centerX, centerY, x2, y2)){
		          found = true;
		          ori.rotation = i;
		          break;
		     }			    			    	
		  }
		  return found;
	}
	
	/**
	 * Tries each candidate the scan recorded, first at its measured angle, and stops at the first
	 * decode. needsRetry tells scanFrame that a candidate was promising, which slows the probe
	 * drift. A candidate whose failed try showed extended structure, with a count of at least 6,
	 * and that saw neither guard patterns nor any decode, gets two more tries tilted by ±0.1
	 * radian.
	 */
	protected boolean tryCandidate(ScanLine line){
		int candidateIndex = line.candidateIndex;
		for (int i2 = 0; i2 < candidateIndex; i2 = i2 + 1) {
			OrientationState ori = line.candidates[i2];

			if (tryDecodeCandidate(line, ori, 0, 0, 0d)){
				needsRetry = true;
				return true;
			}
			if (hasDecoded || patternMatcher.guardSeen){
				needsRetry = true;
				patternMatcher.extendedSeen = true; 
			}
			//retry slightly rotated
			if (patternMatcher.extendedSeen && ori.count >= 6 && !patternMatcher.guardSeen && !hasDecoded){
				if (tryDecodeCandidate(line, ori, 0, 0, .1d)
				 || tryDecodeCandidate(line, ori, 0, 0, -.1d)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the candidate's center on the probe line and estimates the code's angle there. It then
	 * builds a full-frame line through the center at that angle, samples and decodes it, and may
	 * confirm the result with a crossing scan. Last, it applies the lastText/pendingText agreement
	 * rules. deltaX and deltaY shift the whole line, and deltaAngle tilts it.
	 */
	protected boolean tryDecodeCandidate (ScanLine line, OrientationState ori, int deltaX, int deltaY, double deltaAngle){
		if (!ori.found) {
			return false;
		}
		// move to the center of the candidate on the scan line
		int scanXStart = line.startX;
		int scanYStart = line.startY;
		int scanXEnd = line.endX;
		int scanYEnd = line.endY;
		// Example: on a row probe from (0,120) to (640,120) with 640 samples, index 300 and
		// lastIndex 200 give centerIndex 250, which maps to the center (250,120).
		int centerIndex = (ori.lastIndex + ori.index) / 2;
		int centerX = scanXStart
				+ ((scanXEnd - scanXStart) * centerIndex) / line.sampleCount;
		int centerY = scanYStart
				+ ((scanYEnd - scanYStart) * centerIndex) / line.sampleCount;

		// refineAngle may return a better rotation index. The angle in radians then comes from the
		// orientation state relative to the line's rotation, plus any tilt.
		ori.rotation = refineAngle(centerX, centerY, line, ori);
		double newAngle = ori.getAngle(line.rotation) + deltaAngle;
		double sin = Math.sin(newAngle);
		double cos = Math.cos(newAngle);
		// The sine and cosine are taken before angleOffset is added, so only the sector choice
		// below uses the shifted angle. The angle is folded only once, so it must be within one
		// turn of [0, 2pi).
		newAngle = newAngle + line.angleOffset;
		if (newAngle > twoPi) {
			newAngle = newAngle - twoPi;
		}
		if (newAngle < 0) {
			newAngle = newAngle + twoPi;
		}
		//pick the neighbour offsets for the nearest 45 degree step
		boolean found = false;
		int aXAdd = 0;
		int yAdd = 0;
		int xAdd = 0;
		int aYAdd = 0;
		if (!found && newAngle < angleTolerance) {
			found = true;
			yAdd = 1;
			aYAdd = -1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = -1;
			yAdd = 1;
			aXAdd = 1;
			aYAdd = -1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = -1;
			yAdd = 0;
			aXAdd = 1;
			aYAdd = 0;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = -1;
			yAdd = -1;
			aXAdd = 1;
			aYAdd = 1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = 0;
			yAdd = -1;
			aXAdd = 0;
			aYAdd = 1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = 1;
			yAdd = -1;
			aXAdd = -1;
			aYAdd = 1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = 1;
			yAdd = 0;
			aXAdd = -1;
			aYAdd = 0;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = 1;
			yAdd = 1;
			aXAdd = -1;
			aYAdd = -1;
		}
		newAngle = newAngle - quarterPi;
		if (!found && newAngle < angleTolerance) {
			found = true;
			xAdd = 0;
			yAdd = 1;
			aXAdd = 0;
			aYAdd = -1;
		}
		// A line within 0.05 of vertical or horizontal is treated as exactly vertical or
		// horizontal, which avoids dividing by a cosine or sine near zero.
		if (cos <= .05 && cos >= -.05) {
			// vertical line through the center
			centerScan.startX = centerX;
			centerScan.startY = 0;
			centerScan.endX = centerX;
			centerScan.endY = imageHeight;
		} else if (sin <= .05 && sin >= -.05) {
			// horizontal line through the center
			centerScan.startX = 0;
			centerScan.startY = centerY;
			centerScan.endX = imageWidth;
			centerScan.endY = centerY;
		} else {
			// clip the line through the center to the frame
			double slopeAtoB = sin / cos;
			// interceptAB is where the line meets x = 0. Example for a 640×480 frame with center
			// (320,240) at 45 degrees: slope 1, interceptAB −80, xStart 80, yAtRight 560,
			// xAtBottom 560. The top crossing lies inside the frame, so the start is (80,0).
			// yAtRight is past the bottom, so the end becomes (560,480), with its y stored through
			// yAtLeft.
			double interceptAB = (centerY * cos - centerX
					* sin)
					/ cos;
			int xStart = (int) (-interceptAB / slopeAtoB);
			int yAtLeft = (int) interceptAB;
			int xEnd = imageWidth;
			int yAtRight = (int) (xEnd * slopeAtoB + interceptAB);
			int xAtBottom = (int) ((imageHeight - interceptAB) / slopeAtoB);
			int yStart;
			// When the top crossing lies outside the frame, the line starts on the left or right
			// edge, whichever crossing is inside the frame and higher. If neither is inside,
			// yStart is 0 while xStart keeps its out-of-frame value.
			if (xStart < 0 || xStart > xEnd){
				if (yAtLeft > 0 && yAtLeft < imageHeight){
					if (yAtRight <= 0 || yAtRight >= yAtLeft){
						yStart = yAtLeft;
						xStart = 0;
					}else{
						xStart = xEnd;
						yStart = yAtRight;
					}
				}else if (yAtRight <= 0 || yAtRight >= imageHeight){
					yStart = 0;
				}else{
					xStart = xEnd;
					yStart = yAtRight;
				}
			}else{
				yStart = 0;
			}
			// The end is the right-edge crossing, unless that crossing lies below the frame or not
			// below the start; then the bottom crossing is used. A left-edge crossing lying
			// between start and end becomes the end point instead.
			if (yAtRight >= imageHeight || yAtRight <= yStart){
				xEnd = xAtBottom;
				yAtRight = imageHeight;
			}
			if (yAtLeft < yAtRight && yAtLeft > yStart){
				xEnd = 0;
			}else{
				yAtLeft = yAtRight;
			}
			centerScan.startX = xStart;
			centerScan.startY = yStart;
			centerScan.endX = xEnd;
			centerScan.endY = yAtLeft;
		}
		// The shift applies after clipping, so a nonzero delta can move endpoints off the frame;
		// computeScanLines then skips the samples that fall outside.
		centerScan.startX = centerScan.startX + deltaX;
		centerScan.startY = centerScan.startY + deltaY;
		centerScan.endX = centerScan.endX + deltaX;
		centerScan.endY = centerScan.endY + deltaY;		
		int onEdge = edgeThreshold;
		computeScanLines(xAdd, yAdd, aXAdd, aYAdd);
		String decoded = null;
		patternMatcher.guardSeen = false;
		patternMatcher.extendedSeen = false;
		ScanLine scanned = null;
		// Same order of attempts as in scanAlongLine. In strict mode, though, a decode whose
		// outline fails decodeCandidate is dropped and the next line or threshold is tried.
		while (onEdge >= edgeThreshold) {
		    centerScan.buildRuns(onEdge);
		    decoded = patternMatcher.decode(centerScan);
		    if (decoded != null) {
		    	scanned = centerScan;
		    	if (strictMode){
		    		if (!decodeCandidate(scanned)){
		    			decoded = null;
		    		}else{
		    			break;
		    		}
		    	}else{
		    		break;
		    	}
		    }
		    if (!patternMatcher.extendedSeen) {
		    	break;
		    }
		    upperScan.buildRuns(onEdge);
		    decoded = patternMatcher.decode(upperScan);
		    if (decoded != null) {
		    	scanned = upperScan;
		    	if (strictMode){
		    		if (!decodeCandidate(scanned)){
		    			decoded = null;
		    		}else{
		    			break;
		    		}
		    	}else{
		    		break;
		    	}
		    }
		    lowerScan.buildRuns(onEdge);
		    decoded = patternMatcher.decode(lowerScan);
		    if (decoded != null) {
		    	scanned = lowerScan;
		    	if (strictMode){
		    		if (!decodeCandidate(scanned)){
		    			decoded = null;
		    		}else{
		    			break;
		    		}
		    	}else{
		    		break;
		    	}
		    }
		    if (!patternMatcher.guardSeen) {
		    	break;
		    }
		    onEdge -= 2;
		}
		if (decoded == null) {
			return false;
		}

		hasDecoded = true;
		resultType = patternMatcher.formatId;
		boolean duplicate = false;
		boolean fullChecksum = false;
		boolean triangulate = false;

		// The same choice of confirmation scan as in scanSegment, with the same meaning for format
		// ids 5 and 3 and for a pair flagged by recentCodes.
		if (resultType == 5 || resultType == 3) {
			fullChecksum = true;
			triangulate = true;
		} else if (pendingText == null) {
			if (lastText != null && lastText.compareTo(decoded) == 0) {
				triangulate = true;
			}
		} else if (lastText != null && pendingText.compareTo(lastText) != 0
				&& pendingText.compareTo(decoded) == 0) {
			duplicate = recentCodes.isDuplicatePair(decoded, lastText);
			triangulate = true;
		}
		if (triangulate) {
			tracker.setImage(frameData, frameLength, rowStride, imageWidth,
				imageHeight);
			tracker.refineEdge(scanned, patternMatcher.startOffset,
					patternMatcher.endOffset);
			if (tracker.valid) {
				//this is the center
				int decodeX = (tracker.startX + tracker.endX) / 2;
				int decodeY = (tracker.startY + tracker.endY) / 2;
				//now scan across the code in the direction of travel, using the center
				int farX = (tracker.secondStartX + tracker.secondEndX) / 2;
				int farY = (tracker.secondStartY + tracker.secondEndY) / 2;
				// When scanAlongLine succeeds, it has already updated the texts for its own
				// decode.
				if(scanAlongLine(decodeX, decodeY, farX, farY)){
					return true;
				}
				
				double radius = Math.sqrt((tracker.startX - tracker.endX) * (tracker.startX - tracker.endX) +
						 (tracker.startY - tracker.endY) * (tracker.startY - tracker.endY)) / 2.0;
				 double radiusSquared = radius * radius;
				 double circleTerm = radiusSquared + decodeX * decodeX + decodeY * decodeY
						 - tracker.startX * tracker.startX - tracker.startY * tracker.startY;
				 double ycircle = ( 2 * (decodeY - tracker.startY) );
				 double xcircle = ( 2 * (decodeX - tracker.startX) );

				 //intersect the circle around the center with the far edge
				 int pointLayingX1 = tracker.secondStartX;
				 int pointLayingY1 = tracker.secondStartY;
				 int pointLayingX2 = tracker.secondEndX;
				 int pointLayingY2 = tracker.secondEndY;
				 if (pointLayingX2 != pointLayingX1){
					 int run = pointLayingX2 - pointLayingX1;
					 double slope = ( (double) (pointLayingY2 - pointLayingY1) / run );
	        		 double yIntercept = (double)(pointLayingY1 * pointLayingX2 - pointLayingY2
	        		 * pointLayingX1) / run;
	        		 // Same perpendicular intersection as in scanSegment: x = (circleTerm −
	        		 // ycircle·yIntercept)/(ycircle·slope + xcircle).
	        		 int crossX = (int)((circleTerm - ycircle * yIntercept) / (ycircle * slope + xcircle));
	        		 if (scanAlongLine(decodeX, decodeY, crossX, (int)(slope * crossX + yIntercept))){
	        			 return true;
	        		 }
	        		 if (fullChecksum){
	        			 return false;
	        		 }
	        		 if (duplicate){
	        			 patternMatcher.checksumValid = true;
	        		 }        				 
				 }else{
					 if (fullChecksum){
						 resultText = null;
						 return true;
					 }
					 if (duplicate){
						 patternMatcher.checksumValid = true;
					 }
				 }
			}else{
				if (duplicate){
        			 patternMatcher.checksumValid = true;
        		 }       
			}
		}
		if (lastText == null) {
				lastText = decoded;
				resultText = null;
				return true;
		} 
		resultText = decoded;
		
		// Here a repeat of lastText that also matches pendingText sets lastText again and is
		// reported; a repeat with nothing pending is reported unless checksumValid is set.
		if(resultText.compareTo(lastText) == 0){
			if (pendingText == null){
				pendingText = resultText;
				if (patternMatcher.checksumValid){
					resultText = null;
				}else{		    	    
					if (traceEnabled){
						tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
	    	    		tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
	    	    	}
				}
				return true;
	   
			}else if(resultText.compareTo(pendingText) != 0){
	    		//neither match, corruption?
	    		if (patternMatcher.checksumValid 
						&& pendingText.indexOf(resultText) >= 0){
	    			//keep the pending text
	    		}else{
	    			pendingText = resultText;
	    		}	    	
		    	resultText = null;
		    	return true;
			}
			    	
	    	lastText = resultText;
	    	if (traceEnabled){
	    		    tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
	    		    tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
	    	}
	    	return true;
		}
	    if(pendingText == null){
	    	pendingText = resultText;
	    	resultText = null;
	    	return true;
	    }
	    	
	    if(resultText.compareTo(pendingText) == 0){
	    	lastText = resultText;
	    	if (traceEnabled){
	    		    tracker.setImage(frameData, frameLength, rowStride, imageWidth, imageHeight);
	    		    tracker.updateTrack(scanned, patternMatcher.startOffset, patternMatcher.endOffset, decoded);
	    	}
	    	return true;
	    }
	    
	    //neither match, corruption?
	    if (patternMatcher.checksumValid 
						&& pendingText.indexOf(resultText) >= 0){
	    			//keep the pending text
	    }else{
	    	lastText = pendingText;
	    	pendingText = resultText;
	    }
    	resultText = null;
	    return true;
	}

	
	/**
	 * Only usable after QR decoding has been switched on, because the slot comes from
	 * decodeBuffer. Returns false on a null frame or when no write slot is free. Input longer than
	 * the slot is cut to the slot length, and every analysis field is reset because the QR worker
	 * reads only data, length and focus.
	 */
	public boolean submitQrFrame (byte [] src, float focus){
		if (src == null) return false;
		FrameSlot slot = decodeBuffer.peekWrite();
		if (slot == null){
			return false;
		}
		int length = src.length;
		if (length > slot.data.length){
			length = slot.data.length;
		}
		slot.length = length;
		System.arraycopy( src, 0, slot.data, 0, length);
		
		slot.foundByColumns = false;
		slot.columnPhase = 0;
		slot.rowPhase = 0;
		slot.columnStep = 0;
		slot.rowStep = 0;
		slot.focus = focus;
		slot.wideThreshold = false;
		
		decodeBuffer.commitWrite();
		// The QR worker starts with the first accepted submission after QR decoding is enabled.
		if (qrThread != null) return true;
		startQrThread();
		return true;
	}
	
	/**
	 * Copies the frame into a free queue slot, so the caller may reuse its array once this
	 * returns, together with the probe phases and steps the analyzer will load for that frame.
	 * Returns false, dropping the frame, when src is null or no slot is writable. Bytes beyond the
	 * slot's length are cut off. The analyzer thread starts with the first accepted frame.
	 */
	public boolean submitAnalyzeFrame(byte [] src, boolean foundByColumns, int columnPhase, int rowPhase, int columnStep, int rowStep, float focus, boolean wideThreshold){
		if (src == null) return false;
		FrameSlot slot = analyzeQueue.peekWritable();
		if (slot == null){
			return false;
		}
		int length = src.length;
		if (length > slot.data.length){
			length = slot.data.length;
		}
		slot.length = length;
		System.arraycopy( src, 0, slot.data, 0, length);
		
		slot.foundByColumns = foundByColumns;
		slot.columnPhase = columnPhase;
		slot.rowPhase = rowPhase;
		slot.columnStep = columnStep;
		slot.rowStep = rowStep;
		slot.focus = focus;
		slot.wideThreshold = wideThreshold;
		analyzeQueue.publish();
		if (analyzerThread != null) return true;
		startAnalyzerThread();
		return true;
	}
	
	//counts the pixels along the line until the first rising step above the edge threshold
	protected int measureRun ( int startX, int startY, int endX, int endY ){
		 // Returns how many pixels lie before the first brightening step above edgeThreshold,
		 // counting the start pixel, or 0 when the end point is outside the frame. Example with
		 // threshold 8: values 50, 52, 49, 90 return 3. As in traceLine, the walk starts from the
		 // endpoint with the smaller major coordinate.
		 int offset = 0;
		 if(endX < 0){
		     return offset;
		 }
		 if(endY < 0){
			 return offset;
		 }
		 if(endX >= imageWidth){
			 return offset;
		 }
		 if(endY >= imageHeight){
			 return offset;
		 }		
		   int dx = endX - startX;
		   int dy = endY - startY;
		   int major, minor, majorStart, majorEnd, minorStart, minorEnd;
		   boolean steep = false;
		   if (Math.abs(dy) > Math.abs(dx)){
		      steep = true;
		      major = dy;
		      minor = dx;
		      majorStart = startY;
		      majorEnd = endY;
		      minorStart = startX;
		      minorEnd = endX;
		   }else{
		   	  major = dx;
		   	  minor = dy;
		   	  majorStart = startX;
		   	  majorEnd = endX;
		   	  minorStart = startY;
		   	  minorEnd = endY;
		   }
		   if (majorStart > majorEnd){
		   	   major = majorStart - majorEnd;
			   minor = minorStart - minorEnd;
		       int temp = majorStart;
		       majorStart = majorEnd;
		       majorEnd = temp;
		       temp = minorStart;
		       minorStart = minorEnd;
		       minorEnd = temp;
		   }
		   int step = 1;
		   if (minorEnd < minorStart){
		       minor = minorStart - minorEnd;
		       step = -step;
		   }
		   float error = (float)major / 2.0f;
		   int across = minorStart;
		   int last = -1;
		    if(steep){
		        for (int along = majorStart; along <= majorEnd; along++){
		            int value = frameData[rowStride * along + across];
		            if (value < 0) value = value + 256; 
					edgeSample.value = value;
		            if (last >= 0 && value - last > edgeThreshold){
		            	return offset;
		            }
		    		last = edgeSample.value;
		            offset = offset + 1;
		            error = error - minor;
		            if(error < 0){
		                across = across + step;
		                error = error + major;
		            }     		             
		        }
		    }else {
		        for (int along = majorStart; along <= majorEnd; along++){
		            int value = frameData[rowStride * across + along];
		            if (value < 0) value = value + 256; 
		            edgeSample.value = value;
		            if (last >= 0 && value - last > edgeThreshold){
		            	return offset;
		            }
		            last = edgeSample.value;
		            offset = offset + 1;
		            error = error - minor;
		            if(error < 0){
		                across = across + step;
		                error = error + major;
		            }
		        }
		    }
		    
		  return offset;
	}
	
	//tries angles around the current rotation and keeps the one with the longest run
	public int refineAngleSearch (int centerX, int centerY, OrientationState ori){
		    // Measures runs along 40-pixel rays from the center, ending at (centerX − 40·sin,
		    // centerY + 40·cos) as in searchAngle. It tries indices from rotation − 7 up to, but
		    // not including, rotation + 10, clamped to 0..90; rotation 20 tries 13 to 29. The
		    // search stops once a run shrinks after the best run exceeded 10, and a best run under
		    // 11 pixels keeps ori.rotation.
		    int offsetX = 0;
		    int offsetY = 40;
		    int startPoint = ori.rotation - 7;
		    if (startPoint < 0){
		    	startPoint = 0;
		    }
		    int stopPoint = ori.rotation + 10;
		    if (stopPoint > 90){
		    	stopPoint = 90;
		    }
		    int lastOffset = 0;
		    int bestOffset = 0;
		    int bestAngle = startPoint;
		    int i = startPoint;
		    while (i < stopPoint){
		        double sin = sinTable[i];
		        double cos = cosTable[i];
		        //rotate the offset
				int y2 = (int)(offsetX * sin + offsetY * cos + centerY);
				int x2 = (int)(offsetX * cos - offsetY * sin + centerX);
		        int offset = measureRun( centerX, centerY, x2, y2);
		        if (offset < lastOffset && bestOffset > 10){
		        	break;
		        }
		        if (offset > bestOffset){
		        	bestOffset = offset;
		        	bestAngle = i;
		        }
		        i = i + 1;
		        lastOffset = offset;
		    }
		    if(bestOffset < 11) bestAngle = ori.rotation;
		    return bestAngle;
	}
	
	protected void scanFrame() {
		// Runs the probe grid over one frame: rows in three groups, then columns the same way
		// unless a text was already reported. A second pass, always with rows, follows only if the
		// first pass neither reported nor decoded anything. Afterwards the text is filtered, the
		// frame goes to the QR ring when enabled, and the listener gets one onResult call whether
		// or not anything was found.
		if (fastScanEnabled){
			scanFrameFast();
			return;
		}
		//scan rows and columns spread over the frame, shifting their phase each frame
		hasDecoded = false;
		codeFound = false;
		// The frame is taken to be rowStride wide and as tall as the data allows; for example,
		// 307200 bytes with stride 640 gives 480 rows.
		imageWidth = rowStride;
		imageHeight = frameLength / rowStride;
		rotationCounter = rotationCounter + 1;
		if (rotationCounter >= 3) rotationCounter = 0;
		// Example for 640×480: shortSide 480, row divisor 10, column divisor 17, moduleSize 4 and
		// tolerance 16. For a frame at least as tall as it is wide, the two divisors swap.
		int shortSide = imageWidth;
		int rowDivisor = 10;
		int columnDivisor = 17;
		if (shortSide > imageHeight){
			shortSide = imageHeight;
		}else{
			rowDivisor = 17;
			columnDivisor = 10;
		}
		moduleSize = shortSide / 100;
		tolerance = shortSide / 30;
		int halfY = imageHeight / 2;
		int halfX = imageWidth / 2;
		resultText = null;
		needsRetry = false;
		boolean foundCandidates = false;
		int pass = 0;
		while (pass < 2){
		        // With halfY 240, spacing is 48 and majorSpacing is 240/6 = 40. evenOffset is 24
		        // plus rowPhase, wrapped into one spacing.
		        int spacing = halfY / 5;
		        int majorSpacing =  halfY / (rowDivisor - 4);
		        int evenOffset = spacing / 2 + rowPhase;
		        if (evenOffset >= spacing){
		            evenOffset = evenOffset - spacing;
		        }
		        // When the locator found the code by its column scans, the row probes are skipped
		        // on the first pass and run only on the second.
		        if (pass > 0 || !foundByColumns){
			        boolean decoded = false;
			        int i = 0;
			        // First group: up to two rows, in buffers 0 and 1, spaced one spacing apart
			        // starting at evenOffset.
			        while (i < 2){
				        if (tryDecodeRow ( i, evenOffset, spacing)){
				        	decoded = true;
				        	break;
				        }
				        evenOffset = evenOffset + spacing;
				        if (evenOffset >= imageHeight){
				            break;
				        }
				        i = i + 1;
				    }
		            if(!decoded){
		                // Second group: buffers rowDivisor − 2 and rowDivisor − 1, starting half a
		                // frame below the row where the first group stopped.
		                int overlap = rowDivisor - 2;
		                int rowOffset = evenOffset + halfY;
		                for (int i2 = overlap; i2 < rowDivisor; i2++){
		                    if (tryDecodeRow ( i2, rowOffset, spacing)){
		                    	decoded = true;
		                    	break;
		                    }
					        rowOffset = rowOffset + spacing;
					        if (rowOffset >= imageHeight){
					            break;
					        }
		                }
		                if (!decoded){
		                	// Third group: buffers 2 up to rowDivisor − 3, spaced majorSpacing
		                	// apart from a quarter of the frame height plus the rowStep phase,
		                	// stopping at the first decode.
		                	int withRotation = majorSpacing / 2 + rowStep;
		                	if (withRotation >= majorSpacing){
		                		withRotation = withRotation - majorSpacing;
		                	}
		                	int stepOffset = withRotation + halfY / 2;
		                	for (int rowIndex = 2; rowIndex < overlap && !tryDecodeRow(rowIndex, stepOffset, majorSpacing); rowIndex++){
		                		stepOffset = stepOffset + majorSpacing;
		                		if (stepOffset >= imageHeight) break;
		                	}
		                }
		            }
			    }
		        boolean rowCandidates = needsRetry;
		        // Without a promising candidate, the phases move by a sixth of their spacing (8
		        // and 6 pixels in the example), so later frames probe new rows. With a candidate
		        // they move by a single pixel and stay near it.
		        if (!rowCandidates){
		       		rowPhase = rowPhase + spacing / 6;
		       		if (rowPhase >= spacing){
		       			rowPhase =  rowPhase - spacing;
		       		}
		       		rowStep = rowStep + majorSpacing / 6;
		       		if (rowStep >= majorSpacing){
		       			rowStep = rowStep - majorSpacing;
		       		}
		       	}else{
		       		rowPhase = rowPhase + 1;
		       		if (rowPhase >= spacing){
		       			rowPhase =  rowPhase - spacing;
		       		}
		       		rowStep = rowStep + 1;
		       		if (rowStep >= majorSpacing){
		       			rowStep = rowStep - majorSpacing;
		       		}
		       	}
		        needsRetry = false;
		        
		       	if (resultText == null){
		       		// Columns follow the same three groups, derived from halfX. In the example
		       		// columnSpacing is 64 and wideSpace is 320/13 = 24.
		       		int columnSpacing = halfX / 5;
				    int wideSpace =  halfX / (columnDivisor - 4);
				    int columnOffset = columnSpacing / 2 + columnPhase;
				    if (columnOffset >= columnSpacing){
					    columnOffset = columnOffset - columnSpacing;
					}
				    boolean decoded = false;
				    int i = 0;
				    while (i < 2){
				        if (tryDecodeColumn ( i, columnOffset, columnSpacing)){
				        	decoded = true;
				        	break;
				        }
				        columnOffset = columnOffset + columnSpacing;
				        if (columnOffset >= imageWidth){
				            break;
				        }
				        i = i + 1;
				    }
					if(!decoded){
					    int overlap = columnDivisor - 2;
					    int nextOffset = columnOffset + halfX;
					    for (int i2 = overlap; i2 < columnDivisor; i2++){
					        if (tryDecodeColumn( i2, nextOffset, columnSpacing)){
				                	decoded = true;
				                	break;
				            }
					        nextOffset = nextOffset + columnSpacing;
					        if (nextOffset >= imageWidth){
					            break;
					        }
					    }
						if (!decoded){
						    int withRotation = wideSpace / 2 + columnStep;
						    if (withRotation >= wideSpace){
						            withRotation = withRotation - wideSpace;
						    }
						    int stepOffset = withRotation + halfX / 2;
					        for (int columnIndex = 2; columnIndex < overlap && !tryDecodeColumn(columnIndex, stepOffset, wideSpace); columnIndex++){
					        	stepOffset = stepOffset + wideSpace;
					        	if (stepOffset >= imageWidth) break;
					        }
						}
					}
				    foundCandidates = needsRetry;
				    if (!foundCandidates){
				    	columnPhase = columnPhase + columnSpacing / 6;
				    	if (columnPhase >= columnSpacing){
				    		columnPhase = columnPhase - columnSpacing;
				    	}
				    	columnStep = columnStep + wideSpace / 6;
				    	if (columnStep >= wideSpace){
				    		columnStep = columnStep - wideSpace;
				    	}
				    }else{
				    	columnPhase = columnPhase + 1;
				    	if (columnPhase >= columnSpacing){
				    		columnPhase = columnPhase - columnSpacing;
				    	}
				    	columnStep = columnStep + 1;
				    	if (columnStep >= wideSpace){
				    		columnStep = columnStep - wideSpace;
				    	}
				    }
				    // From here on rowDivisor holds the column divisor, so a second pass lays out
				    // its row groups with it.
				    rowDivisor = columnDivisor;
		       	}
		       	// hadCandidate reflects the candidate flags left by the latest pass.
		       	if (!foundCandidates && !rowCandidates){
		    		hadCandidate = false;
		    	}else{
		    		hadCandidate = true;
		    	}
		       	pass = pass + 1;
		    	// Stops after the first pass that reported or decoded anything.
		    	if (resultText != null || hasDecoded) break;
		}	
		// codeFound is set by any sampling, and it survives only when the frame ended with a text
		// before filtering.
		if (resultText == null){
			codeFound = false;
		}else{
			// A text that isn't new to recentCodes is suppressed. record is still called, even
			// with null, so the filter sees every frame's outcome.
			if (!recentCodes.isNewCode(resultText)){
				resultText = null;
			}
			recentCodes.record(resultText);
		}
		// The same frame bytes are copied into the QR ring, so QR decoding and 1D decoding share
		// each frame.
		if (qrEnabled){
    		submitQrFrame(frameData, frameFocus);
    	}
		if (codeFound){
			lastScan.startX = centerScan.startX;
			lastScan.startY = centerScan.startY;
			lastScan.endX = centerScan.endX;
			lastScan.endY = centerScan.endY;
		}		
		// The listener is called once per frame, with null when nothing is reported. A null text
		// with hasDecoded true means a decode happened but was withheld by the agreement rules or
		// the filter.
		if (resultListener != null){
    	    resultListener.onResult(resultText, resultType, frameFocus, hasDecoded);
    	}
	}
	
	//samples the center line and the two shifted lines, averaging each pixel with two neighbours
	protected void computeScanLines( int pX, int pY, int otherX, int otherY) {   	
		// (pX,pY) and (otherX,otherY) are the offsets of the two pixels averaged with each sample;
		// the sector tests place them on opposite sides of the line, perpendicular to it. The line
		// is walked with Bresenham steps along its longer axis, from lower to higher coordinate,
		// and clipped to the frame. upperScan and lowerScan take the same steps, moved by
		// moduleSize on both axes.
		codeFound = true;
		centerScan.sampleCount = 0;
		upperScan.sampleCount = 0;
		lowerScan.sampleCount = 0;
		int ax = centerScan.startX;
		int ay = centerScan.startY;
		int bx = centerScan.endX;
		int by = centerScan.endY;
		int adjustedX = bx - ax;
		int adjustedY = by - ay;
		if (adjustedY < 0) adjustedY = -adjustedY;
		if (adjustedX < 0) adjustedX = -adjustedX;
		// In the steep case, x and y are swapped in the variables below, so in that branch bx
		// counts rows and by counts columns.
		boolean steep = (adjustedY > adjustedX);
		if (steep){
			//swap the axes so the walk follows the longer one
			int temp = ax;
			ax = ay;
			ay = temp;
			temp = bx;
			bx = by;
			by = temp;
		}
		if (ax <= bx){
			//walk from b up to a
			int temp = ax;
			ax = bx;
			bx = temp;
			temp = ay;
			ay = by;
			by = temp;			
		}
		// adjust marks a line with no slope form: a vertical line in the steep case, a single
		// point otherwise. Clipping then leaves the other coordinate as it was.
		boolean adjust = false;
		double slopeAB = 0d;
		double yIntercept;
		// The slope and intercept are kept in the original y = slope·x + yIntercept form in both
		// cases.
		if (!steep){
			if (ax != bx){
				slopeAB = (double)(ay - by) / (ax - bx);
				yIntercept = by - bx * slopeAB;
			}else{
				yIntercept = 0d;
				adjust = true;
			}
		}else if (ay != by){
			slopeAB = (double)(ax - bx) / (ay - by);
			yIntercept = bx - by * slopeAB;
		}else{
			yIntercept = 0d;
			adjust = true;
		}
		
		int microShift = moduleSize;
		//offsets of the two neighbours averaged with each sample
		int startPoint = rowStride * pY + pX;
		int bottomLeftArrayMin = rowStride * otherY + otherX;
		int lastRow = imageHeight - 1;
		int lastColumn = imageWidth - 1;
		upperScan.startX = centerScan.startX + microShift;
		upperScan.startY = centerScan.startY + microShift;
		upperScan.endX = centerScan.endX + microShift;
		upperScan.endY = centerScan.endY + microShift;
		
		lowerScan.startX = centerScan.startX - microShift;
		lowerScan.startY = centerScan.startY - microShift;
		lowerScan.endX = centerScan.endX - microShift;
		lowerScan.endY = centerScan.endY - microShift;	
		int yMove = -1;
		
		if (steep) {
			int yFrom;
			// Rows are clipped to start at 1 and end at imageHeight. The column at each clipped
			// end is recomputed by solving y = slope·x + yIntercept for x.
			if (bx <= 0){
				bx = 1;
				if (!adjust){
					yFrom = (int)((1 - yIntercept) / slopeAB);
				}else{
					yFrom = by;
				}
			}else{
				yFrom = by;
			}
			if (ax > imageHeight){
				if (!adjust){
					ay = (int)((imageHeight - yIntercept) / slopeAB);
				}
				ax = imageHeight;
			}
			by = yFrom;
			int xDiff = ax - bx;
			int yDiff = ay - yFrom;
			if (ay < yFrom){
				yDiff = yFrom - ay;
			}else{
				yMove = 1;
			}
			float error = (float)xDiff / 2.0f;
			for (; bx <= ax; bx++) {
			    // A sample is taken only strictly inside the border rows and columns, which keeps
			    // ±1 neighbour offsets inside the frame. The shifted lines are checked only on
			    // their shifted side, so they can end up with fewer samples than centerScan.
			    if(bx < lastRow && by > 0 && by < lastColumn){
			    	int offset = rowStride * bx + by;
					int sum = ((frameData[offset] & 0xff) + (frameData[offset + startPoint] & 0xff)
							+ (frameData[offset + bottomLeftArrayMin] & 0xff)) / 3;
					centerScan.samples[centerScan.sampleCount] = sum;
					centerScan.sampleCount = centerScan.sampleCount + 1;	

					int upperRow = bx + microShift;
					int upperColumn = by + microShift;
					if (upperRow < lastRow && upperColumn < lastColumn){
						int upperOffset = rowStride * upperRow + upperColumn;
						sum = ((frameData[upperOffset] & 0xff) + (frameData[upperOffset + startPoint] & 0xff)
								+ (frameData[upperOffset + bottomLeftArrayMin] & 0xff)) / 3;
						upperScan.samples[upperScan.sampleCount] = sum;
						upperScan.sampleCount = upperScan.sampleCount + 1;
					}
					int lowerRow = bx - microShift;
					int lowerColumn = by - microShift;
					if (lowerRow > 0 && lowerColumn > 0){
						int lowerOffset = rowStride * lowerRow + lowerColumn;
						sum = ((frameData[lowerOffset] & 0xff) + (frameData[lowerOffset + startPoint] & 0xff)
								+ (frameData[lowerOffset + bottomLeftArrayMin] & 0xff)) / 3;
						lowerScan.samples[lowerScan.sampleCount] = sum;
						lowerScan.sampleCount = lowerScan.sampleCount + 1;
					}
			    }
			    // Bresenham step across: when error goes negative, the column moves one step in
			    // the line's direction.
			    error = error - yDiff;
			    if(error < 0){
			        by = by + yMove;
			        error = error + xDiff;
			    }     	            
			}
		}else{
			int yFrom;
		    // Flat case: columns are clipped to start at 1 and end at imageWidth, and the row at
		    // each clipped end is recomputed from the line equation.
		    if(bx <= 0){
		    	if (!adjust){
		    		yFrom = (int)(1 * slopeAB + yIntercept);
		    	}else{
		    		yFrom = by;
		    	}
		    	bx = 1;
		    }else{
		    	yFrom = by;
		    }
		    if (ax > imageWidth){
		    	if (!adjust){
 	           		ay = (int)(slopeAB * imageWidth + yIntercept);
 	           	}
		    	ax = imageWidth;
		    }
		    by = yFrom;
			int xDiff = ax - bx;
			int yDiff = ay - yFrom;
			if (ay < yFrom){
				yDiff = yFrom - ay;
			}else{
				yMove = 1;
			}
			float error = (float)xDiff / 2.0f;
	     	for (; bx <= ax; bx++){
		        // Same interior rule as the steep branch, with rows and columns in their usual
		        // roles.
		        if(bx < lastColumn && by > 0 && by < lastRow){
		        	int offset = rowStride * by + bx;
					int sum = ((frameData[offset] & 0xff) + (frameData[offset + startPoint] & 0xff)
							+ (frameData[offset + bottomLeftArrayMin] & 0xff)) / 3;
					centerScan.samples[centerScan.sampleCount] = sum;
					centerScan.sampleCount = centerScan.sampleCount + 1;

					int upperColumn = bx + microShift;
					int upperRow = by + microShift;
				    if (upperColumn < lastColumn && upperRow < lastRow){
				    	int upperOffset = rowStride * upperRow + upperColumn;
						sum = ((frameData[upperOffset] & 0xff) + (frameData[upperOffset + startPoint] & 0xff)
								+ (frameData[upperOffset + bottomLeftArrayMin] & 0xff)) / 3;
						upperScan.samples[upperScan.sampleCount] = sum;
						upperScan.sampleCount = upperScan.sampleCount + 1;		            	
					}
				    int lowerColumn = bx - microShift;
				    int lowerRow = by - microShift;
			    	if (lowerColumn > 0 && lowerRow > 0){
			    		int lowerOffset = rowStride * lowerRow + lowerColumn;
		            	sum = ((frameData[lowerOffset] & 0xff) + (frameData[lowerOffset + startPoint] & 0xff)
		            			+ (frameData[lowerOffset + bottomLeftArrayMin] & 0xff)) / 3;
		            	lowerScan.samples[lowerScan.sampleCount] = sum;
		            	lowerScan.sampleCount = lowerScan.sampleCount + 1;		            	
					} 
		     	}			 
			    error = error - yDiff;
			    if(error < 0){
				    by = by + yMove;
				    error = error + xDiff;
				}     	            
			}
		 }
	}
	
	/**
	 * When tracing is on, each reported decode also updates the tracker's track; the listener is
	 * asked to redraw either way.
	 */
	public void setCollectTrace(boolean collect){
		traceEnabled = collect;
		if (resultListener != null){
			resultListener.postInvalidate();
		}
	}

	/**
	 * Also forwards the setting to the QR decoder when one exists; setQrEnabled copies it into a
	 * decoder created later.
	 */
	protected void setStrictMode(boolean checkSum){
		strictMode = checkSum;
		if (qrDecoder != null){
			qrDecoder.verifyGeometry = checkSum;
		}
	}
	
	//samples every second pixel of a column and looks for more than 4 alternating edges
	protected boolean hasFinderColumn (int index){
		// Column counterpart of hasFinderRow. It reads every second row of the column, starting at
		// row 0, and applies the same run rules and thresholds.
		int fpThreshold = (int) (8 * 1.4f);
		int longestRun = 0;
		boolean dark = false;
		boolean bright = false;
		int runCount = 0;
		int drift = 0;
		int flatCount = 0;
		int pos = index;
		int lastValue = frameData[pos];
		if (lastValue < 0) lastValue = lastValue + 256; 
		int rowPairStep = rowStride * 2;
		for (int y = 2; y < imageHeight; y = y + 2){
			pos = pos + rowPairStep;
			int currentValue = frameData[pos];
			if (currentValue < 0) currentValue = currentValue + 256; 
			int diff = currentValue - lastValue;
			if (diff <= 8 && diff >= -8){
				if (dark || bright){
					drift += diff;
					flatCount++;
					//a drifting or too long flat stretch ends the run
					if (drift > fpThreshold || drift < -fpThreshold || flatCount > tolerance){
						if (runCount > longestRun){
							if (runCount > 4){
								return true;
							}
							longestRun = runCount;
							runCount = 0;
						}
						dark = false;
						bright = false;
					}
				}
			}else{
				if (diff > 0){
					if (bright && runCount > longestRun){
						if (runCount > 4){
							return true;
						}
						longestRun = runCount;
						runCount = 0;
					}
					if (dark){
						runCount++;
					}
					dark = false;
					bright = true;
				}else{
					if (dark && runCount > longestRun){
						if (runCount > 4){
							return true;
						}
						longestRun = runCount;
						runCount = 0;
					}
					dark = true;
					bright = false;
				}
				drift = 0;
				flatCount = 0;
			}
			lastValue = currentValue;
		}
		return longestRun > 4;
	}
	
	public String formatName(int type){
		return patternMatcher.formatName(type);
	}
	
	//scans a few fixed lines through the middle of the frame
	protected void scanFrameFast (){
		hasDecoded = false;
		codeFound = false;
		imageWidth = rowStride;
		imageHeight = frameLength / rowStride;		
		int divisorH = 2;
		int halfY = imageHeight / divisorH;
		int halfX = imageWidth / divisorH;
		resultText = null;
		if (!scanSegment(0, halfY, imageWidth, halfY)){
			if (!scanSegment(halfX, 0, halfX, imageHeight)){
				if (!scanSegment(0, halfY + 3, imageWidth, halfY + 3)){
					if (!scanSegment(0, halfY - 3, imageWidth, halfY - 3)){
						if (!scanSegment(halfX + 3, 0, halfX + 3, imageHeight)){
							scanSegment(halfX - 3, 0, halfX - 3, imageHeight);
						}
					}
				}
		    }
		}
		if (resultText == null){
			codeFound = false;
		}else{
			if (!recentCodes.isNewCode(resultText)){
				resultText = null;
			}
			recentCodes.record(resultText);
		}
		if (codeFound){
			lastScan.startX = centerScan.startX;
			lastScan.startY = centerScan.startY;
			lastScan.endX = centerScan.endX;
			lastScan.endY = centerScan.endY;
		}		
		if (resultListener != null){
    	    resultListener.onResult(resultText, resultType, frameFocus, hasDecoded);
    	}	
	}

	/**
	 * The analysis slots are sized width*height and the scan buffers width+height, so this must run
	 * before frames are submitted and again after any change of size.
	 */
	public void configure (int imageFormat, int width, int height, int sensorOrientation){
		this.sensorOrientation = sensorOrientation;
		this.imageFormat = imageFormat;
		imageWidth = width;
		imageHeight = height;
		int bufferSize = imageWidth * imageHeight;
		// frameData is dropped until the analyzer loads a frame of the new size. The queue and
		// scan buffers are reallocated for the new dimensions, and the QR ring only if QR decoding
		// is already on.
		frameData = null;
		analyzeQueue.allocate(bufferSize);
		if (qrEnabled && decodeBuffer != null){
			decodeBuffer.initSlots(bufferSize);
		}
		allocateBuffers();		
	}

	public int getOutlineColor(){
		return tracker.color;
	}
	
	public String getOutlineLabel(){
		return tracker.label;
	}

	/**
	 * Every corner getter returns -1 while the tracker has no valid outline. Corners 0 and 1 are
	 * the ends of the first edge, and corners 2 and 3 are the ends of the second edge.
	 */
	public int getCornerX0(){
		if (!tracker.valid) return -1;
        return tracker.startX;
	}
    public int getCornerY0 (){
    	if (!tracker.valid) return -1;
        return tracker.startY;
    }
    public int getCornerX1(){
    	if (!tracker.valid) return -1;
        return tracker.endX;
    }
    public int getCornerY1 (){
    	if (!tracker.valid) return -1;
        return tracker.endY;
    }
    public int getCornerX2(){
    	if (!tracker.valid) return -1;
        return tracker.secondStartX;
    }
    public int getCornerY2 (){
    	if (!tracker.valid) return -1;
        return tracker.secondStartY;
    }
    public int getCornerX3(){
    	if (!tracker.valid) return -1;
        return tracker.secondEndX;
    }
    public int getCornerY3 (){
    	if (!tracker.valid) return -1;
        return tracker.secondEndY;
    }
    /**
     * The track getters also return -1 without a valid outline.
     */
    public int getTrackX1(){
    	if (!tracker.valid) return -1;
        return tracker.ptX1;
    }
    public int getTrackX2(){
    	if (!tracker.valid) return -1;
        return tracker.ptX2;
    }    
    public int getTrackY1(){
    	if (!tracker.valid) return -1;
        return tracker.ptY1;
    }
    public int getTrackY2(){
    	if (!tracker.valid) return -1;
        return tracker.ptY2;
    }
    
    public boolean hasTrackedCode(){
    	return tracker.valid;
    }
    
    //ages the qr result and the tracked outline
    public void updateTracker(){
    	// Counts down the QR result's age; when it reaches 0, the found flag is cleared and a
    	// redraw is requested. A negative age is left alone. The tracker is then ticked, and a
    	// redraw is requested when that tick invalidated the outline.
    	if (qrEnabled && qrDecoder != null && qrDecoder.found){
    		int resultAge = qrDecoder.resultAge;
    		if (resultAge >= 0){
		    	qrDecoder.resultAge = resultAge - 1;
    			if (qrDecoder.resultAge <= 0){
    				qrDecoder.found = false;
    				if (resultListener != null){
    					resultListener.postInvalidate();
    				}
    			}
    		}
    	}

    	if (!tracker.valid) return;
    	tracker.tick();
    	if (!tracker.valid && resultListener != null){
			resultListener.postInvalidate();
		}
    }
    
    protected QrFinder getQrDecoder (){
    	return qrDecoder;
    }
    
	protected class QrThread extends Thread {
		
		public QrThread(){
	       super (new QrRunnable());
		}
	}
	
	protected class QrRunnable implements Runnable{
		@Override
        public void run() {
        	runQrWorker();
        }
	}
	
	/**
	 * Clears the run flags and drops the thread references without waiting. Each worker leaves its
	 * loop at its next check of the flag and then notifies waiters on its run lock. Later
	 * submissions start new threads.
	 */
	public void stopThreads(){
		analyzerRunning = false;
		qrRunning = false;
		analyzerThread = null;
		qrThread = null;
	}
}
