package com.belsarix.barcodescansdk;

/**
 * EAN-13 / UPC-A barcode reader.
 * 
 * <p>Looks for a start guard and the guard that closes the code on a scan line,
 * decodes six left digits (L or G patterns), the middle guard and six right
 * digits (R patterns), derives the leading digit from the L/G parity of the
 * left digits and verifies the mod-10 checksum. Codes read in reverse
 * direction are recognised and swapped back. A leading digit of zero marks
 * the code as UPC-A.</p>
 * 
 * <h3>Thread Safety</h3>
 * <p><b>NOT thread-safe</b>. The decoding state is kept in instance fields.</p>
 */
public class Ean13Reader extends ScannerBase
{
    // ==================== ENCODING PATTERNS ====================
    
    /** L (left-odd) encoding patterns for digits 0-9 */
    private static final int[] lCode0 = {0, 0, 0, 1, 1, 0, 1};
    private static final int[] lCode1 = {0, 0, 1, 1, 0, 0, 1};
    private static final int[] lCode2 = {0, 0, 1, 0, 0, 1, 1};
    private static final int[] lCode3 = {0, 1, 1, 1, 1, 0, 1};
    private static final int[] lCode4 = {0, 1, 0, 0, 0, 1, 1};
    private static final int[] lCode5 = {0, 1, 1, 0, 0, 0, 1};
    private static final int[] lCode6 = {0, 1, 0, 1, 1, 1, 1};
    private static final int[] lCode7 = {0, 1, 1, 1, 0, 1, 1};
    private static final int[] lCode8 = {0, 1, 1, 0, 1, 1, 1};
    private static final int[] lCode9 = {0, 0, 0, 1, 0, 1, 1};
    
    /** G (left-even) encoding patterns for digits 0-9 */
    private static final int[] gCode0 = {0, 1, 0, 0, 1, 1, 1};
    private static final int[] gCode1 = {0, 1, 1, 0, 0, 1, 1};
    private static final int[] gCode2 = {0, 0, 1, 1, 0, 1, 1};
    private static final int[] gCode3 = {0, 1, 0, 0, 0, 0, 1};
    private static final int[] gCode4 = {0, 0, 1, 1, 1, 0, 1};
    private static final int[] gCode5 = {0, 1, 1, 1, 0, 0, 1};
    private static final int[] gCode6 = {0, 0, 0, 0, 1, 0, 1};
    private static final int[] gCode7 = {0, 0, 1, 0, 0, 0, 1};
    private static final int[] gCode8 = {0, 0, 0, 1, 0, 0, 1};
    private static final int[] gCode9 = {0, 0, 1, 0, 1, 1, 1};
    
    /** R (right) encoding patterns for digits 0-9 */
    private static final int[] rCode0 = {1, 1, 1, 0, 0, 1, 0};
    private static final int[] rCode1 = {1, 1, 0, 0, 1, 1, 0};
    private static final int[] rCode2 = {1, 1, 0, 1, 1, 0, 0};
    private static final int[] rCode3 = {1, 0, 0, 0, 0, 1, 0};
    private static final int[] rCode4 = {1, 0, 1, 1, 1, 0, 0};
    private static final int[] rCode5 = {1, 0, 0, 1, 1, 1, 0};
    private static final int[] rCode6 = {1, 0, 1, 0, 0, 0, 0};
    private static final int[] rCode7 = {1, 0, 0, 0, 1, 0, 0};
    private static final int[] rCode8 = {1, 0, 0, 1, 0, 0, 0};
    private static final int[] rCode9 = {1, 1, 1, 0, 1, 0, 0};
    
    /** Reversed L encoding patterns (left-side digits seen on a line read in reverse) */
    private static final int[] rFlippedCode0 = {1, 0, 1, 1, 0, 0, 0};
    private static final int[] rFlippedCode1 = {1, 0, 0, 1, 1, 0, 0};
    private static final int[] rFlippedCode2 = {1, 1, 0, 0, 1, 0, 0};
    private static final int[] rFlippedCode3 = {1, 0, 1, 1, 1, 1, 0};
    private static final int[] rFlippedCode4 = {1, 1, 0, 0, 0, 1, 0};
    private static final int[] rFlippedCode5 = {1, 0, 0, 0, 1, 1, 0};
    private static final int[] rFlippedCode6 = {1, 1, 1, 1, 0, 1, 0};
    private static final int[] rFlippedCode7 = {1, 1, 0, 1, 1, 1, 0};
    private static final int[] rFlippedCode8 = {1, 1, 1, 0, 1, 1, 0};
    private static final int[] rFlippedCode9 = {1, 1, 0, 1, 0, 0, 0};
    
    /** Left-side encoding entries (L and G patterns) */
    private DigitEncoding[] leftEntries = new DigitEncoding[]
    {
        new DigitEncoding(0, lCode0, true),
        new DigitEncoding(1, lCode1, true),
        new DigitEncoding(2, lCode2, true),
        new DigitEncoding(3, lCode3, true),
        new DigitEncoding(4, lCode4, true),
        new DigitEncoding(5, lCode5, true),
        new DigitEncoding(6, lCode6, true),
        new DigitEncoding(7, lCode7, true),
        new DigitEncoding(8, lCode8, true),
        new DigitEncoding(9, lCode9, true),
        
        new DigitEncoding(0, gCode0, false),
        new DigitEncoding(1, gCode1, false),
        new DigitEncoding(2, gCode2, false),
        new DigitEncoding(3, gCode3, false),
        new DigitEncoding(4, gCode4, false),
        new DigitEncoding(5, gCode5, false),
        new DigitEncoding(6, gCode6, false),
        new DigitEncoding(7, gCode7, false),
        new DigitEncoding(8, gCode8, false),
        new DigitEncoding(9, gCode9, false),
    };
    
    /** Right-side encoding entries (R and reversed L patterns) */
    private DigitEncoding[] rightEntries = new DigitEncoding[]
    {
        new DigitEncoding(0, rCode0, false),
        new DigitEncoding(1, rCode1, false),
        new DigitEncoding(2, rCode2, false),
        new DigitEncoding(3, rCode3, false),
        new DigitEncoding(4, rCode4, false),
        new DigitEncoding(5, rCode5, false),
        new DigitEncoding(6, rCode6, false),
        new DigitEncoding(7, rCode7, false),
        new DigitEncoding(8, rCode8, false),
        new DigitEncoding(9, rCode9, false),
        
        new DigitEncoding(0, rFlippedCode0, true),
        new DigitEncoding(1, rFlippedCode1, true),
        new DigitEncoding(2, rFlippedCode2, true),
        new DigitEncoding(3, rFlippedCode3, true),
        new DigitEncoding(4, rFlippedCode4, true),
        new DigitEncoding(5, rFlippedCode5, true),
        new DigitEncoding(6, rFlippedCode6, true),
        new DigitEncoding(7, rFlippedCode7, true),
        new DigitEncoding(8, rFlippedCode8, true),
        new DigitEncoding(9, rFlippedCode9, true),
    };
    
    /** Fields used for storing EAN-13 parsed data */
    private DigitEncoding[] leftDigits = null;
    private DigitEncoding[] rightDigits = null;
    private String resultText = null;
    private boolean complete = false;
    private boolean startFound = false;
    private boolean valid = false;
    private int scale = 1;
    private int minStartGap = 41;
    private int middleLength = 53;
    private int frameType = 0;
    
    // Run positions of the guards of the last decoded code
    public int startPos = -1;
    public int endPos = -1;
    
    public Ean13Reader()
    {
        initTables();
        scale = getInitialValue();
    }
    
    
    
    protected float averageOfThree(ScanLine line,int offset) {
    	// Calculate average of 3 values starting at offset
        float a = line.runs[offset].y;
        float b = line.runs[offset+1].y;
        float c = line.runs[offset+2].y;
        return (a+b+c)/3;
    }
    
    protected int findMiddleGuard(int offset,int max,ScanLine line,float avg) {
    	int length = line.runIndex;
        // scale defaults to 89 modules, so the expected data width is the start-guard module times
        // 89. The runs summed since offset must lie between 0.75 and 1.55 of that before a closing
        // guard is accepted.
        float lastCenter = avg*scale;
        float minAllowed = lastCenter * 0.75f;
        float maxAllowed = lastCenter * 1.55f;
        
        // total width of the runs passed since offset
        float middleCountAvg = 0;

    	for (int i=offset;i+3<length;i++) {
    		IntPoint v = line.runs[i];
    		int cy = v.y;
    		
    		// Check if this is a potential closing guard
    		if (i > max && middleCountAvg>=minAllowed && middleCountAvg<maxAllowed && i-offset>=minStartGap) {
    			// Guard pattern: dark-light-dark with specific ratios
    			if (v.x==2) {
    				float unity = cy;
    		        float inter;
    		        // This is the tolerance for the second bar and the gap relative to the first
    		        // bar. For a width of 1: inter = 1 - 0.55 = 0.45, so the second bar may be
    		        // 0.45..2.22 times the first, and the gap 0.27..3.7 times the first. Widths
    		        // above 15 use a fixed 0.25 (bar 0.25..4).
    		        if (unity>15)
    		        	inter = 0.25f;
    		        else
    		        	inter = 1 - (0.55f - ((unity-1)*0.3f/15));
    		        
    		        float better = 1/inter;
    		        float sideMinf = inter*0.6f;
    		        float sideMaxf = 1/sideMinf;
    		        
    		        v = line.runs[i+1];
    		        // Check white space after the first bar
    		        if (v.x==1) {
    					cy = v.y;
    					if (cy >= unity*sideMinf && cy <= unity*sideMaxf) {
    						v = line.runs[i+2];
    						if (v.x==2) {
    							cy = v.y;
    							if (cy >= unity * inter && cy <= unity * better) {
    								if (i>0) {
    									v = line.runs[i+3]; // white space after the guard
    									if (v.x==1) {
    			    					    float limit = unity*7f;
    										cy = v.y;
    										// The white after the closing guard must be at least
    										// 1.5 module widths, acting as a quiet zone. The white
    										// before the guard is limited to 7 modules, so the
    										// guard stays attached to the last digit.
    										if (cy >= unity*1.5f) {
    					    					v = line.runs[i-1]; // white space before the guard
    			   					    		if (v.x==1 && v.y<=limit) {
    					   					    	return i;
    				   					    	}
    				   					    }
    									}
    								}
    							}
    						}
    					}
    		        }
    	        }
    		}

			// The width is added after the test, so runs[i] itself is not counted in the width
			// checked for candidate i.
			middleCountAvg += line.runs[i].y;
    	}
    	return -1;
    }




    protected int findStartGuard(int offset,ScanLine line) {
    	int length = line.runIndex;

    	// The loop stops 3 runs before the end because runs[i+1..i+3] are read. The check i > 0
    	// guards runs[i-1].
    	for (int i=offset;i+3<length;i++) {
    		IntPoint v = line.runs[i];
    		if (v.x!=2) continue; // the first element is black
    		float unity = v.y;
	        
    		// Calculate tolerance based on unit width
            float inter;
	        if (unity>15)
	        	inter = 0.25f;
	        else
	        	inter = 1 - (0.55f - ((unity-1)*0.3f/15));
	        
	        float better = 1/inter;
	        float sideMinf = inter*0.6f;
	        float sideMaxf = 1/sideMinf;
	        float scale_2 = 1.5f; // limit the minimum of left white space

	        v = line.runs[i+1];
			if (v.x==1) {
		        // Check white space after the first bar
				float cy = v.y;
				if (cy >= unity*sideMinf && cy <= unity*sideMaxf) {
					v = line.runs[i+2];
					if (v.x==2) {
			        	cy = v.y;
						if (cy >= unity * inter && cy <= unity * better) {
							if (i>0) {
								v = line.runs[i-1]; // white space
								if (v.x==1) {
		    					    cy = v.y;
		    					    float limit = unity*7f;
		    					    // The white before the start guard must be at least 1.5
		    					    // modules wide, acting as a quiet zone. The white after it,
		    					    // belonging to the first digit, may be at most 7 modules.
		    					    if (cy >= unity*scale_2) {
		    					    	v = line.runs[i+3];
		   					    		if (v.x==1 && v.y<=limit) {
			   					    		return i;
			   					    	}
								    }
								}
							}
						}
					}
				}
			}
    	}
    	return -1;
    }

	@Override
	public String toText(ScanLine line, boolean quietZone) {
		// The state flags are cleared on every call, so hasData, isFinished and isReady describe
		// only the last line scanned.
		startFound=false;
		complete=false;
		valid=false;
		frameType=0;
		
		if (line==null) return null;

		int offset = findStartGuard(0, line);
		if (offset < 0) return null; // No start guard found
		startFound=true;

		float unity;
    	float a = line.runs[offset].y;
    	float b = line.runs[offset+1].y;
    	float c = line.runs[offset+2].y;
		unity = (a+b+c)/3;

		int start = offset + 3;
		int middleStart = findMiddleGuard(start,start,line,unity);
		if (middleStart<0) return null; // No closing guard detected

		// On a failed verification or decode, the loop first looks for a later closing guard for
		// the same start guard. Only when none remains does it search for the next start guard, 3
		// runs further on. Each branch returns null once no guard is left, so the loop ends.
		while (true) {
			int startMax = middleStart + 1;
			if (!verifyCandidate(line, offset, middleStart)) {
				middleStart = findMiddleGuard(start,startMax,line,unity);
				if (middleStart>=0) continue;
				offset = offset + 3;
				offset = findStartGuard(offset,line);
				if (offset<0) return null;
				a = line.runs[offset].y;
		    	b = line.runs[offset+1].y;
		    	c = line.runs[offset+2].y;
				unity = (a+b+c)/3;
				
				start = offset + 3;
				middleStart = findMiddleGuard(start,start,line,unity);
				if (middleStart<0) return null; // No closing guard detected
				continue; // retest
			}
			
			// Attempt to decode the digits
			if (decodeDigits(line, offset, middleStart)) return resultText;
			
			// Decode failed, continue searching for next closing guard
			middleStart = findMiddleGuard(start,startMax,line,unity);
			if (middleStart>=0) continue;
			// Continue searching for next start guard
			offset = offset + 3;
			offset = findStartGuard(offset,line);
			if (offset<0) return null;
			a = line.runs[offset].y;
	    	b = line.runs[offset+1].y;
	    	c = line.runs[offset+2].y;
			unity = (a+b+c)/3;
			
			start = offset + 3;
			middleStart = findMiddleGuard(start,start,line,unity);
			if (middleStart<0) return null; // No closing guard detected
		}
	}
	
	
	@Override
	public String describe(String data, int formatId) {
		if (data==null) return null;
		// Only format 0 (EAN prefix) and 2 (UPC-A) are answered. A string too short or not numeric
		// ends in the catch and returns null.
		if (formatId!=0 && formatId!=2) return null;
		int start;
		try {
			if (formatId==2) {
				start = Integer.parseInt(data.substring(0, 1));
				// For UPC-A the first digit is the number system, so it alone selects the
				// category.
				switch (start) {
				case 0:
					return "product";
				case 2:
					return "weight items";
				case 3:
					return "drug/health";
				case 4:
					return "non-food";
				case 5:
					return "coupons";
				case 7:
					return "product";
				default:
					return "reserved";
				}
			}
			
			start = Integer.parseInt(data.substring(0, 3));
		}
		catch (Throwable ex) {
			return null;
		}

		// The 3-digit prefix is tested against ranges first. A value not caught by a range falls
		// through to the single-prefix table below, and an unlisted value gives null.
		if (start<=139) return "USA";
		if (start<=199) return null;
		if (start<=299) return "internal use";
		if (start<=379) return "France";
		if (start==380) return "Bulgaria";
		if (start==383) return "Slovenia";
		if (start==385) return "Croatia";
		if (start==387) return "Bosnia-Herzegowina";
		if (start<=399) return null;
		if (start>=400 && start<=449) return "Germany";
		if (start>=450 && start<=459) return "Japan";
		if (start>=460 && start<=469) return "Russia";
		
		if (start>=500 && start<=509) return "Great Britain";
		if (start>=490 && start<=499) return "Japan";
		if (start>=540 && start<=549) return "Belgium";
		if (start>=570 && start<=579) return "Denmark";
		if (start>=640 && start<=649) return "Finland";
		if (start>=690 && start<=695) return "China";
		if (start>=700 && start<=709) return "Norway";
		if (start>=730 && start<=739) return "Sweden";
		if (start>=740 && start<=745) return "Central America";
		if (start>=760 && start<=769) return "Switzerland";
		if (start>=800 && start<=839) return "Italy";
		if (start>=840 && start<=849) return "Spain";
    	if (start>=870 && start<=879) return "Netherlands";
    	if (start>=900 && start<=919) return "Austria";
    	if (start>=930 && start<=939) return "Australia";
    	if (start>=940 && start<=949) return "New Zealand";
    	if (start>=980 && start<=999) return "voucher";
    	
		switch (start) {
		case 979:
		case 978: return "book";
		case 977: return "Magazine";
		case 955: return "Malaysia";
		case 958: return "Makao";
		case 893: return "Vietnam";
		case 890: return "India";
		case 888: return "Singapore";
		case 885: return "Thailand";
		case 880: return "South Korea";
		case 899: return "Indonesia";
		case 869: return "Turkey";
		case 867: return "Nord-Korea";
		case 850: return "Cuba";
		case 858: return "Slovakia";
		case 859: return "Czech Republic";
		case 860: return "Yugoslavia";
		case 789:
		case 790: return "Brazil";
		case 786: return "Ecuador";
		case 784: return "Paraguay";
		case 779:return "Argentina";
		case 780:return "Chile";
		case 777: return "Bolivia";
		case 775: return "Peru";
		case 773: return "Uruguay";
		case 770: return "Colombia";
		case 759: return "Venezuela";
		case 750: return "Mexico";
		case 746: return "Dominican Republic";
		case 729: return "Israel";
		case 628: return "Saudi-Arabien";   
		case 629: return "United Arab Emirates";
		case 627: return "Kuwait";
		case 626: return "Irans";
		case 625: return "Jordan";
		case 624: return "Lybien";
		case 622: return "Egypt";
		case 621: return "Syria";
		case 619: return "Tunisia";
		case 616: return "Kenya";
		case 613: return "Algeria";
		case 611: return "Morocco";
		case 609: return "Mauritius";
		case 608: return "Bahrein";
		case 599: return "Hungary";
		case 600:
		case 601: return "South Africa";
		case 594: return "Rumania";
		case 590: return "Poland";
		case 539: return "Ireland";
		case 535: return "Malta";
		case 531: return "Macedonia";
		case 529: return "Cyprus";
		case 528: return "Lebanons";
		case 520: return "Greece";
		case 489: return "Hong Kong";
		case 487: return "Kazakhstan";
		case 486: return "Georgien";
		case 485: return "Armenien";
		case 484: return "Moldawien";
		case 482: return "Ukraine";
		case 481: return "Belorussia";
		case 480: return "Philippines";
		case 479: return "Sri Lanka";
		case 478: return "Usbekistan";
		case 477: return "Lithuania";
		case 476: return "Aserbeidjan";
		case 475: return "Latvia";
		case 474: return "Estonia";
		case 471: return "Taiwan";	
		case 569: return "Iceland";
		case 560: return "Portugal";
		}
		
		return null;
	}

	@Override
	public boolean isReady() {
		if (!valid) return false;
		if (!complete) return false;
		return true;
	}

	@Override
	public boolean supportsFormat(int formatId) {
		if (formatId==0) return true;
		if (formatId==2) return true;
		return false;
	}

	@Override
	public boolean hasData() {
		return startFound;
	}
	
	@Override
	public boolean isFinished() {
		return complete;
	}
	
	@Override
	public int getFormatId() {
		return frameType;
	}
	
	@Override
	public int getStartOffset() {
		// startPos and endPos are not ordered, so the smaller is reported as start offset and the
		// larger as end offset.
		return endPos<startPos?endPos:startPos;
	}
	
	@Override
	public int getEndOffset() {
		return endPos<startPos?startPos:endPos;
	}
	
	
	/**
	 * Verify a candidate pair of guards.
	 * 
	 * <p>The module widths of both guards must be similar, the total width
	 * between them must fit the expected code width, and exactly
	 * {@code middleLength} runs must lie between them.</p>
	 * 
	 * @param line Scan line
	 * @param offsetStart Start guard position
	 * @param offsetEnd Closing guard position
	 * @return True if candidate is valid
	 */
	protected boolean verifyCandidate(ScanLine line,int offsetStart,int offsetEnd) {
		float a = line.runs[offsetStart].y;
    	float b = line.runs[offsetStart+1].y;
    	float c = line.runs[offsetStart+2].y;
		float unityStart = (a+b+c)/3;

    	float alpha = line.runs[offsetEnd].y;
    	float beta = line.runs[offsetEnd+1].y;
    	float delta = line.runs[offsetEnd+2].y;
		float unityEnd = (alpha+beta+delta)/3;
		
		// The two guards' module widths may differ by at most a factor of 3 in either direction.
		// Beyond that they are treated as belonging to different codes.
		float diff = unityEnd/unityStart;
		if (diff>3)
			return false;
		if (diff<0.33)
			return false;
		
		float middleEndSize = sumElements(line, offsetStart+3, offsetEnd);
		if (unityEnd<unityStart) {
			// swap max to min
			float swap = unityEnd;
			unityEnd = unityStart;
			unityStart = swap;
		}
		
		// The data area is 42 modules per half plus 5 for the middle guard, so 89 modules. The
		// upper limit uses the larger guard module and the lower limit uses the smaller one, so a
		// code narrowing or widening along the line can still pass.
		float limitMax = unityEnd*42*2+unityEnd*5;
		float limitMin = unityStart*42*2+unityStart*5;
		
		limitMin*=0.67f;
		if (middleEndSize<limitMin) {
			return false;
		}

		float limitMaxTolerance = 1.45f;
		if (middleEndSize>limitMax*limitMaxTolerance) {
			return false;
		}
		
		// Verify the correct size of the code 
		if (offsetEnd-offsetStart-3!=middleLength) {
			return false;
		}
		
		// valid stays true after a later decode failure. It is only reset at the start of toText.
		valid=true;
		return true;
	}
	
	
	/**
	 * Match left digit pattern against L/G encoding tables.
	 * 
	 * @param target DigitEncoding to match (modified in place)
	 * @return True if match found
	 */
	protected boolean matchLeftDigit(DigitEncoding target) {
		int length = leftEntries.length;
		for (int i=0;i<length;i++)
			// First fit match
			if (target.matchesPattern(leftEntries[i])) {
				// Entries are tried in order, first L and then G. The matched entry's leftSide
				// flag carries the parity later used by determineFirstDigit.
				target.digit = leftEntries[i].digit;
				target.leftSide = leftEntries[i].leftSide;
				return true;
			}
		return false;
	}
	
	
	/**
	 * Calculate sum of values in range.
	 * 
	 * @param line Scan line
	 * @param offset Start offset
	 * @param last End offset (exclusive)
	 * @return Sum of values
	 */
	protected float sumElements(ScanLine line,int offset,int last) {
    	float result = 0;
    	while (offset<last) {
    		result+=line.runs[offset].y;
    		offset++;
    	}
    	return result;
	}
	
	
	/**
	 * Verify EAN-13/UPC-A checksum.
	 * 
	 * <p>Algorithm:</p>
	 * <ol>
	 *   <li>Walk the digits from right to left (without the check digit), alternating parity</li>
	 *   <li>Multiply the sum of the odd positions by 3 and add the even positions</li>
	 *   <li>Check digit = 10 - (sum mod 10), 10 becoming 0</li>
	 * </ol>
	 * 
	 * @param firstDigit Leading digit derived from the parity
	 * @return True if checksum valid
	 */
	protected boolean verifyChecksum(int firstDigit) {
		int index;
		int count = 1;
		int valOdd = 0; // odd, 1, 3, 5, 7 are odd
		int valEven = 0; // even, 0, 2, 4, 6, 8
		
		// Counting from the right, without the check digit: rightDigits[4] is position 1 (odd,
		// weight 3), rightDigits[3] is position 2, and so on through leftDigits[0] at position 11.
		// The loops leave count at 12, so the leading digit falls into the even group.
		for (index=4;index>=0;index--) {
			DigitEncoding d = this.rightDigits[index];
			// Sum the digits starting from right, with alternate parity
			int p = count%2;
			int dig = d.digit;
			if (p==0)
				valEven+=dig;
			else
				valOdd+=dig;
			count++;
		}
		for (index=5;index>=0;index--) {
			DigitEncoding d = this.leftDigits[index];
			// Sum the digits starting from right, with alternate parity
			int p = count%2;
			int dig = d.digit;
			if (p==0)
				valEven+=dig;
			else
				valOdd+=dig;
			count++;
		}
		// Add first digit to the correct group
		if (count%2==0)
			valEven+=firstDigit;
		else
			valOdd+=firstDigit;

		// Multiply odd by 3 and sum
		int checksum = 3*valOdd + valEven;
		// Modulo 10
		checksum=checksum%10;
		// Subtract from 10 to obtain checksum
		checksum=10 - checksum;
		if (checksum==10)
			checksum=0;
		// rightDigits[5] is the check digit. It is only compared here and is not part of either
		// sum.
		return checksum==rightDigits[5].digit;
	}
	
	
	/**
	 * Match right digit pattern against R encoding table.
	 * 
	 * @param target DigitEncoding to match
	 * @return True if match found
	 */
	protected boolean matchRightDigit(DigitEncoding target) {
		int length = rightEntries.length;
		
		for (int i=0;i<length;i++) {
			// First fit match
			if (target.matchesPattern(rightEntries[i])) {
				// A match in the second half of the table, the reversed L entries, sets leftSide
				// true. This marks a half read backwards.
				target.digit = rightEntries[i].digit;
				target.leftSide = rightEntries[i].leftSide;
				return true;
			}	
		}
			
		
		return false;
	}

	
	/**
	 * Build result string from parsed digits.
	 * 
	 * @param firstDigit First digit (system/parity indicator)
	 */
	protected void buildResult(int firstDigit) {
		StringBuilder str = new StringBuilder();
		
		// Only a leading digit of 0 is omitted, giving the 12-digit UPC-A form. Any other value
		// yields 13 digits.
		if (firstDigit>0) str.append(firstDigit);
		
	    for (int i=0;i<6;i++) {
	        DigitEncoding d = leftDigits[i];
	        str.append(d.digit);
	    }
	    for (int i=0;i<6;i++) {
	        DigitEncoding d = rightDigits[i];
	        str.append(d.digit);
	    }
	    
	    resultText=str.toString();
	}
	

	/**
	 * Initialize decoding tables.
	 * Subclasses can override to provide different encoding tables.
	 */
	protected void initTables() {
		leftDigits = new DigitEncoding[6];
		rightDigits = new DigitEncoding[6];
		for (int i=0;i<6;i++) {
			leftDigits[i] = new DigitEncoding();
			rightDigits[i] = new DigitEncoding();
		}
	}
	
	/**
	 * Initial scale/width value for searching.
	 * Subclasses can override to adjust search parameters.
	 * 
	 * @return Initial scale value
	 */
	protected int getInitialValue() {
		// 89 is the module count of the data area between the guards, as used by findMiddleGuard's
		// width window.
		return 89;
	}
	
	
	/**
	 * A digit with its seven-module pattern.
	 * 
	 * <p>The digit value is -1 until a pattern has been matched.</p>
	 */
	static class DigitEncoding {
		/**
		 * Digit value
		 */
		public int digit=-1;
	    /**
	     * Encoding seven modules (0=space, 1=black)
	     */
	    public int[] widths = new int[7];
	    /**
	     * Pattern is an L pattern (TRUE) or a G/R pattern (FALSE)
	     */
	    public boolean leftSide=true;
	    
	    /**
	     * Construct an empty digit
	     */
	    public DigitEncoding() {
	    }
	    
	    /**
	     * Construct a digit with specified encoding pattern.
	     * 
	     * @param digit Digit value
	     * @param bits Encoding pattern
	     * @param left True if L pattern
	     */
	    public DigitEncoding(int digit,int[] bits,boolean left) {
	    	this.digit=digit;
	    	leftSide=left;
	    	// Copy bit array to width array
	    	for (int i=0;i<7;i++)
	    		widths[i]=bits[i];
	    }
	    
	    
	    /**
	     * Match this encoding pattern against another.
	     * 
	     * @param check DigitEncoding to match against
	     * @return True if patterns match exactly
	     */
	    public boolean matchesPattern(DigitEncoding check) {
	    	for (int i=0;i<7;i++) {
	    		if (this.widths[i]!=check.widths[i])
	    			return false;
	    	}
	    	return true;
	    }
	}

	
	/**
	 * Decode digits from detected pattern.
	 * 
	 * <p>This method performs the actual digit extraction and pattern matching.</p>
	 * 
	 * @param line Scan line
	 * @param startFrom Start guard position
	 * @param middleFrom Closing guard position
	 * @return True if decode successful
	 */
	protected boolean decodeDigits(ScanLine line, int startFrom,
			int middleFrom) {
	    int a = startFrom+3; // skip start
	    int i;

	    averageOfThree(line,startFrom);
	    averageOfThree(line,middleFrom);
	    sumElements(line, a, middleFrom);

		// Module widths measured on the start guard
    	float alpha = line.runs[startFrom].y;
    	float beta = line.runs[startFrom+1].y;
    	float delta = line.runs[startFrom+2].y;
    	// Use average unit value
		float innerUnit = (((alpha+beta+delta)/3+beta)/2);
		float outerUnit = (alpha+delta)/2;
		// Relax the parsing close to the minimum limit
		float middleInnerRel=0.55f;
		if (alpha<5 || beta<5) middleInnerRel=0.52f;
		float middleOuterRel=middleInnerRel;
	    
	    float prevmidsize=0;

	    DigitEncoding d = null;
	    int digitIndex = 0;

	    for (digitIndex = 0; digitIndex<6; digitIndex++) {
	    	d = this.leftDigits[digitIndex];
	    	float minCount=0.5f;
		    float maxCount=2.7f;

		    
    		// Four runs per digit must fit before the closing guard. Otherwise runs[a+3] would
    		// read into or past it.
    		if (a+3>=middleFrom) return false;
    		
		    float t0 = line.runs[a].y;
		    float t1 = line.runs[a+1].y;
		    float t2 = line.runs[a+2].y;
		    float t3 = line.runs[a+3].y;
		    
		    // A left digit always starts with a white run and ends with a black run. A right digit
		    // always starts with black and ends with white.
		    if (line.runs[a].x!=1) { //	white expected
		    	return false;
		    }
		    if (line.runs[a+3].x!=2) { //  black expected
		    	return false;
		    }
		    float midSizeOri = (t0+t1+t2+t3);
		    
		    float thisSize = midSizeOri;
		    float partial = (innerUnit+outerUnit)/2;
		    float limitMax = partial*7;
		    if (digitIndex==0) {
		    	minCount=0.44f;
		    	maxCount=3;
		    }
	    	float limitMin;
		    float break_range = 0.04f;
	    	// For narrow modules the window is shifted. With partial = 3: break_range = 0.12, base
	    	// 21, so the minimum is 21*0.92*0.5 = 9.66 and the maximum is 23.52*2.7 = 63.5. The
	    	// first digit gets a wider window (0.44..3) because its leading white can merge with
	    	// the quiet zone.
	    	if (partial<5) {
	    		break_range *= partial;
	    		limitMin = limitMax*(0.8f+break_range)*minCount;
	    		limitMax = limitMax*(1+break_range);
	    	} else {
	    		limitMin = limitMax*minCount;
	    	}
	    	
		    // checks
		    if (thisSize<limitMin || thisSize>limitMax*maxCount) {
		    	return false;
		    }
		    // Neighbouring digits must have similar widths: within 0.5..1.8 when either is under
		    // 21 (about 3 pixels per module), and within 0.7..1.4 otherwise.
		    if (prevmidsize>1) {
		    	if (thisSize<21 || prevmidsize<21) {
		    		if (thisSize>prevmidsize * 1.8f || thisSize < prevmidsize * 0.5) {
		    			return false;
					}
		    	} else {
    		    	if (thisSize>prevmidsize * 1.4f || thisSize < prevmidsize * 0.7) {
    		    		return false;
		    		}
		    	}
		    }
		    prevmidsize=thisSize;
		    
		    float unity = thisSize/7;
	    	// Rounding down to whole modules: each run is at least 1 module and at most 4. A 4 is
	    	// cut to 3 when another run is wider than 1, since 4+2+1+1 would already exceed 7.
	    	int c0 = (int)(t0/innerUnit);
	    	int c1 = (int)(t1/outerUnit);
	    	int c2 = (int)(t2/innerUnit);
	    	int c3 = (int)(t3/outerUnit);

	    	if (c0==0) c0=1;
	    	if (c1==0) c1=1;
	    	if (c2==0) c2=1;
	    	if (c3==0) c3=1;
	    	
	    	if (c0==4 && (c1>1 || c2>1 || c3>1)) c0=3;
	    	if (c1==4 && (c0>1 || c2>1 || c3>1)) c1=3;
	    	if (c2==4 && (c0>1 || c1>1 || c3>1)) c2=3;
	    	if (c3==4 && (c0>1 || c1>1 || c2>1)) c3=3;
	    	
	    	if (c0==5) c0=4;
	    	if (c1==5) c1=4;
	    	if (c2==5) c2=4;
	    	if (c3==5) c3=4;
	    	
	    	int c = c0+c1+c2+c3;
	    	// More than 7 modules means the running unit is too small. The digit is recounted with
	    	// its own width / 7 as unit and rejected if it still exceeds 7.
	    	if (c>7) {
	    		unity = thisSize/7;
		    	c0 = (int)(t0/unity);
		    	c1 = (int)(t1/unity);
		    	c2 = (int)(t2/unity);
		    	c3 = (int)(t3/unity);

		    	if (c0==0) c0=1;
		    	if (c1==0) c1=1;
		    	if (c2==0) c2=1;
		    	if (c3==0) c3=1;
		    	
		    	if (c0==4 && (c1>1 || c2>1 || c3>1)) c0=3;
		    	if (c1==4 && (c0>1 || c2>1 || c3>1)) c1=3;
		    	if (c2==4 && (c0>1 || c1>1 || c3>1)) c2=3;
		    	if (c3==4 && (c0>1 || c1>1 || c2>1)) c3=3;
		    	
		    	if (c0==5) c0=4;
		    	if (c1==5) c1=4;
		    	if (c2==5) c2=4;
		    	if (c3==5) c3=4;
		    	
		    	c = c0+c1+c2+c3;
		    	if (c>7) {
		    		return false;
		    	}
		    	outerUnit=innerUnit=unity;
	    	}
	    	// search better colors (if possible)
	    	while (c<7) {
	    		float r0 = t0/((c0+1)*innerUnit);
	    		float r1 = t1/((c1+1)*outerUnit);
	    		float r2 = t2/((c2+1)*innerUnit);
	    		float r3 = t3/((c3+1)*outerUnit);
	    		float mr0,mr1,mr2,mr3;
	    		if (c0==2) mr0 = r0*r0;
	    		else if (c0>2) mr0 = r0*r0*r0;
	    		else mr0=r0;
	    		if (c1==2) mr1 = r1*r1;
	    		else if (c1>2) mr1 = r1*r1*r1;
	    		else mr1=r1;
	    		if (c2==2) mr2 = r2*r2;
	    		else if (c2>2) mr2 = r2*r2*r2;
	    		else mr2=r2;
	    		if (c3==2) mr3 = r3*r3;
	    		else if (c3>2) mr3 = r3*r3*r3;
	    		else mr3=r3;
	    		if (mr0>=mr1 && mr0>=mr2 && mr0>=mr3) {
		    		c++;
		    		c0++;
		    		if (r0<middleInnerRel)
		    			return false; // bad space
	    		} else if (mr1>=mr0 && mr1>=mr2 && mr1>=mr3) {
		    		c++;
		    		c1++;
		    		if (r1<middleOuterRel)
		    			return false; // bad space
	    		} else if (mr2>=mr0 && mr2>=mr1 && mr2>=mr3) {
		    		c++;
		    		c2++;
		    		if (r2<middleInnerRel)
		    			return false; // bad space
	    		} else if (mr3>=mr0 && mr3>=mr1 && mr3>=mr2) {
		    		c++;
		    		c3++;
		    		if (r3<middleOuterRel)
		    			return false; // bad space
	    		} else {
	    			return false; // never mind
	    		}
	    	}
	    	
	    	// The units are re-estimated from this digit, weighted 2:1 against its width / 7, so
	    	// they follow gradual width changes along the line.
	    	innerUnit = (t0+t2)/(c0+c2);
	    	outerUnit = (t1+t3)/(c1+c3);
	    	innerUnit = (innerUnit+innerUnit+unity)/3;
	    	outerUnit = (outerUnit+outerUnit+unity)/3;
	    	
		    // Store the modules of the digit (0=white, 1=black)
		    int color = line.runs[a].x==1?0:1;
		    for (int j=0;j<c0;j++) d.widths[j]=color;
		    color = line.runs[a+1].x==1?0:1;
		    for (int j=0;j<c1;j++) d.widths[c0+j]=color;
		    color = line.runs[a+2].x==1?0:1;
		    for (int j=0;j<c2;j++) d.widths[c0+c1+j]=color;
		    color = line.runs[a+3].x==1?0:1;
		    for (int j=0;j<c3;j++) d.widths[c0+c1+c2+j]=color;
	    	
		    // complete is set once a full left digit has been measured, even if it matches no
		    // pattern.
		    if (!matchLeftDigit(d)) {
		    	complete=true;
		    	return false;
		    }
		    
		    complete=true; // candidate, at least 
		    a+=4;
		    if (a>=middleFrom) {
		    	complete=false;
		    	return false; // cannot evaluate, no data
		    }
	    }
	    complete=true; // candidate, at least (!)

	    // The five runs of the middle guard must lie before the closing guard.
	    if (a+4>=middleFrom) return false;

	    alpha = line.runs[a].y;
    	beta = line.runs[a+1].y;
    	float gamma = line.runs[a+2].y;
    	delta = line.runs[a+3].y;
    	float omega = line.runs[a+4].y;
    	
    	if (line.runs[a].x!=1) { //	white expected
	    	return false;
	    }
    	if (line.runs[a+1].x!=2) { //	black expected
	    	return false;
	    }
    	if (line.runs[a+3].x!=2) { //	black expected
	    	return false;
	    }
    	if (line.runs[a+4].x!=1) { //	white expected at the end
	    	return false;
	    }

	    float marginSize = (alpha+beta+gamma+delta+omega); // width of the middle guard
	    
	    float partial = (innerUnit+outerUnit)/2;
	    float limitMax = partial*5;
	    float limitMin;
	    if (partial<5) {
		    limitMin=(0.7f+0.06f*partial)*limitMax*0.55f;
		    limitMax=limitMax*(1+0.06f*partial)*2;
	    } else {
		    limitMin=limitMax*0.55f;
		    limitMax=limitMax*2.2f;
	    }

	    // With p = the mean unit, the 5-module middle guard must measure between 0.55*5p and
	    // 2.2*5p. Below p = 5 the limits are scaled by (0.7 + 0.06p) and (1 + 0.06p)*2.
	    if (marginSize<limitMin || marginSize > limitMax) {
	    	return false;
	    }
	    // The two middle-guard bars are 1 module each, so neither may be more than twice the
	    // other.
	    if (beta > delta*2) {
	    	return false; // bad structure
	    }
	    if (delta > beta*2) {
	    	return false; // bad structure
	    }
	    
	    // Start right digits, skipping the five runs of the middle guard
	    i=a+5;

	    // The three whites of the middle guard give the unit for white runs, and its two bars give
	    // the unit for black runs. Each is blended 2:1 with the guard width / 5.
	    float lAv=(alpha+gamma+omega)/3;
	    float gAv=(beta+delta)/2;
	    float unity = marginSize/5;
	    float lSideUnit=(lAv + lAv + unity)/3;
	    float rSideUnit=(gAv + gAv + unity)/3;
	    
	    a=i; // skip mid guard
	    if (a>=middleFrom) return false;
	    prevmidsize = 0; // restart

	    
	    for (digitIndex=0;digitIndex<6;digitIndex++) {
	    	d = this.rightDigits[digitIndex];
	    	float minCount=0.5f;
		    float maxCount=2.7f;
	    	
	    	if (a+3>=middleFrom) return false;
		    
		    float t0 = line.runs[a].y;
		    float t1 = line.runs[a+1].y;
		    float t2 = line.runs[a+2].y;
		    float t3 = line.runs[a+3].y;
		    
		    if (line.runs[a].x!=2) { //	black expected
		    	return false;
		    }
		    
		    if (line.runs[a+3].x!=1) { //	white expected
		    	return false; // Cannot parse the code, not valid
		    }
		    
		    float midSizeOri = (t0+t1+t2+t3);
		    float thisSize = midSizeOri;
		    partial = (lSideUnit+rSideUnit)/2;
		    limitMax = partial*7;

		    if (digitIndex==0) {
		    	minCount=0.42f;
		    	maxCount=3;
		    }
		    
		    float break_range = 0.04f;
	    	if (partial<5) {
	    		break_range *= partial;
	    		limitMin = limitMax*(0.8f+break_range)*minCount; // try to fill color (this guard or middle) or stop
	    		limitMax = limitMax*(1+break_range);
	    	} else {
	    		limitMin = limitMax*minCount;
	    	}
	    	
		    // checks
		    if (thisSize<limitMin || thisSize>limitMax*maxCount) {
		    	return false;
		    }
		    if (prevmidsize>1) {
		    	if (thisSize<21 || prevmidsize<21) {
		    		if (thisSize>prevmidsize*1.8f || thisSize < prevmidsize * 0.5) { 
		    			return false;
		    		}
		    	} else {
    		    	if (thisSize>prevmidsize*1.4f || thisSize < prevmidsize * 0.7) { 
		    			return false;
		    		}
		    	}
		    }
		    
		    unity = thisSize/7;
		    // Right digits begin with black. Even runs therefore use the black unit rSideUnit and
		    // odd runs the white unit lSideUnit, mirroring the left half.
		    outerUnit=rSideUnit;
		    innerUnit=lSideUnit;
	    	int c0 = (int)(t0/outerUnit);
	    	int c1 = (int)(t1/innerUnit);
	    	int c2 = (int)(t2/outerUnit);
	    	int c3 = (int)(t3/innerUnit);

	    	if (c0==0) c0=1;
	    	if (c1==0) c1=1;
	    	if (c2==0) c2=1;
	    	if (c3==0) c3=1;
	    	
	    	if (c0==4 && (c1>1 || c2>1 || c3>1)) c0=3;
	    	if (c1==4 && (c0>1 || c2>1 || c3>1)) c1=3;
	    	if (c2==4 && (c0>1 || c1>1 || c3>1)) c2=3;
	    	if (c3==4 && (c0>1 || c1>1 || c2>1)) c3=3;
	    	
	    	if (c0==5) c0=4;
	    	if (c1==5) c1=4;
	    	if (c2==5) c2=4;
	    	if (c3==5) c3=4;
	    	
	    	int c = c0+c1+c2+c3;
	    	
	    	if (c>7) {
	    		unity = thisSize/7;
		    	c0 = (int)(t0/unity);
		    	c1 = (int)(t1/unity);
		    	c2 = (int)(t2/unity);
		    	c3 = (int)(t3/unity);

		    	if (c0==0) c0=1;
		    	if (c1==0) c1=1;
		    	if (c2==0) c2=1;
		    	if (c3==0) c3=1;
		    	
		    	if (c0==4 && (c1>1 || c2>1 || c3>1)) c0=3;
		    	if (c1==4 && (c0>1 || c2>1 || c3>1)) c1=3;
		    	if (c2==4 && (c0>1 || c1>1 || c3>1)) c2=3;
		    	if (c3==4 && (c0>1 || c1>1 || c2>1)) c3=3;
		    	
		    	if (c0==5) c0=4;
		    	if (c1==5) c1=4;
		    	if (c2==5) c2=4;
		    	if (c3==5) c3=4;
		    	

		    	c = c0+c1+c2+c3;
		    	
		    	if (c>7) {
		    		// bars are too large
		    		return false;
		    	}
		    	outerUnit=innerUnit=unity;
	    	}

	    	while (c<7) {
	    		float r0 = t0/((c0+1)*outerUnit);
	    		float r1 = t1/((c1+1)*innerUnit);
	    		float r2 = t2/((c2+1)*outerUnit);
	    		float r3 = t3/((c3+1)*innerUnit);
	    		float mr0,mr1,mr2,mr3;
	    		if (c0==2) mr0 = r0*r0;
	    		else if (c0>2) mr0 = r0*r0*r0;
	    		else mr0=r0;
	    		if (c1==2) mr1 = r1*r1;
	    		else if (c1>2) mr1 = r1*r1*r1;
	    		else mr1=r1;
	    		if (c2==2) mr2 = r2*r2;
	    		else if (c2>2) mr2 = r2*r2*r2;
	    		else mr2=r2;
	    		if (c3==2) mr3 = r3*r3;
	    		else if (c3>2) mr3 = r3*r3*r3;
	    		else mr3=r3;
	    		if (mr0>=mr1 && mr0>=mr2 && mr0>=mr3) {
		    		c++;
		    		c0++;
		    		if (r0<middleInnerRel)
		    			return false; // bad space
	    		} else if (mr1>=mr0 && mr1>=mr2 && mr1>=mr3) {
		    		c++;
		    		c1++;
		    		if (r1<middleOuterRel)
		    			return false; // bad space
	    		} else if (mr2>=mr0 && mr2>=mr1 && mr2>=mr3) {
		    		c++;
		    		c2++;
		    		if (r2<middleInnerRel)
		    			return false; // bad space
	    		} else if (mr3>=mr0 && mr3>=mr1 && mr3>=mr2) {
		    		c++;
		    		c3++;
		    		if (r3<middleOuterRel)
		    			return false; // bad space
	    		} else {
	    			return false; // never mind
	    		}
	    	}
	    	
			
	    	outerUnit = (t0+t2)/(c0+c2);
	    	innerUnit = (t1+t3)/(c1+c3);
	    	float middleUnit = midSizeOri/7;
	    	rSideUnit=(outerUnit+outerUnit+middleUnit)/3;
	    	lSideUnit=(innerUnit+innerUnit+middleUnit)/3;
	    	
		    // Store the modules of the digit (0=white, 1=black)
		    int color = line.runs[a].x==1?0:1;
		    for (int j=0;j<c0;j++) d.widths[j]=color;
		    color = line.runs[a+1].x==1?0:1;
		    for (int j=0;j<c1;j++) d.widths[c0+j]=color;
		    color = line.runs[a+2].x==1?0:1;
		    for (int j=0;j<c2;j++) d.widths[c0+c1+j]=color;
		    color = line.runs[a+3].x==1?0:1;
		    for (int j=0;j<c3;j++) d.widths[c0+c1+c2+j]=color;

		    if (!matchRightDigit(d)) {
		    	return false;
		    }
		    
		    prevmidsize=midSizeOri;
		    
		    a+=4;
	    }

	    // The guard positions are stored before the parity and checksum tests. A later rejection
	    // therefore still leaves these values set.
	    startPos=startFrom;
	    endPos=middleFrom;
	    
	    int firstDigit = determineFirstDigit();
	    
	    if (firstDigit<0) {
	    	// bad reading
	    	return false;
	    }
	    if (verifyChecksum(firstDigit)==false) {
	    	// bad checksum
	    	return false;
	    }
	    // valid and complete
	    buildResult(firstDigit);
	    // A leading 0 is left out of the text by buildResult. The 12-digit result is reported as
	    // UPC-A through getFormatId() == 2.
	    if (firstDigit==0) frameType=2;
	    
	    return true;
	}

	
	/**
	 * Determine first digit using parity pattern.
	 * 
	 * <p>The parity of left digits encodes the first digit (0-9):</p>
	 * <ul>
	 *   <li>All L: 0</li>
	 *   <li>LLGLGG: 1</li>
	 *   <li>LLGGLG: 2</li>
	 *   <li>LLGGGL: 3</li>
	 *   <li>LGLLGG: 4</li>
	 *   <li>LGGLLG: 5</li>
	 *   <li>LGGGLL: 6</li>
	 *   <li>LGLGLG: 7</li>
	 *   <li>LGLGGL: 8</li>
	 *   <li>LGGLGL: 9</li>
	 * </ul>
	 * 
	 * @return First digit or -1 if invalid
	 */
	protected int determineFirstDigit() {
		int index;
		// A G-coded first left digit means the line was read backwards. The left half then matched
		// the reversed R patterns, which equal the G patterns. The right half matched the reversed
		// L entries. Swapping the halves end for end restores reading order, and the flags then
		// describe the real left half.
		if (this.leftDigits[0].leftSide==false) {
			// the digits are reverse, swap digits
			for (index=0;index<6;index++) {
				DigitEncoding tmp = this.leftDigits[index];
				this.leftDigits[index]=this.rightDigits[5-index];
				this.rightDigits[5-index]=tmp;
			}
		}
		
		// After a swap the first left digit must be L-coded. If it still is not, neither half
		// carries a valid parity start, so the read is rejected.
		if (this.leftDigits[0].leftSide==false) {
			return -1; // no L-coded first digit on either side
		}
		
		// First digit is transmitted in parity
		boolean Lp1 = this.leftDigits[1].leftSide==false;
		boolean Lp2 = this.leftDigits[2].leftSide==false;
		boolean Lp3 = this.leftDigits[3].leftSide==false;
		boolean Lp4 = this.leftDigits[4].leftSide==false;
		boolean Lp5 = this.leftDigits[5].leftSide==false;
		
		// Parity according to the leading digit
		if (Lp1==false && Lp2==false && Lp3==false && Lp4==false && Lp5==false) return 0; // LLLLLL
		if (Lp1==false && Lp2==true && Lp3==false && Lp4==true && Lp5==true) return 1; // LLGLGG
		if (Lp1==false && Lp2==true && Lp3==true && Lp4==false && Lp5==true) return 2; // LLGGLG
		if (Lp1==false && Lp2==true && Lp3==true && Lp4==true && Lp5==false) return 3; // LLGGGL
		if (Lp1==true && Lp2==false && Lp3==false && Lp4==true && Lp5==true) return 4; // LGLLGG
		if (Lp1==true && Lp2==true && Lp3==false && Lp4==false && Lp5==true) return 5; // LGGLLG
		if (Lp1==true && Lp2==true && Lp3==true && Lp4==false && Lp5==false) return 6; // LGGGLL
		if (Lp1==true && Lp2==false && Lp3==true && Lp4==false && Lp5==true) return 7; // LGLGLG
		if (Lp1==true && Lp2==false && Lp3==true && Lp4==true && Lp5==false) return 8; //	LGLGGL
		if (Lp1==true && Lp2==true && Lp3==false && Lp4==true && Lp5==false) return 9; //	LGGLGL
		return -1;
	}
}
