package com.belsarix.barcodescansdk;

/**
 * Reed-Solomon decoder over the Galois field provided by GaloisField.
 */
public class ReedSolomonDecoder {

    private GaloisField galois;
    private int[] received = new int[200];
    private int[] combined = new int[200];
    private int[] syndromes = new int[100];
	private int[] errorLocator = new int[70];
    private int[] previousLocator = new int[70];
	private int[] locatorBackup = new int[70];
	private int[] locatorDerivative = new int[50];
	private int[] errorEvaluator = new int[50];

    /**
     * Creates new decoder
     */
    protected ReedSolomonDecoder() {
    	galois = new GaloisField();
    }

    /**
     * Performs Reed-Solomon error correction on a block of words.
     * 
     * @param data containing received data + ecc data to be decoded.
     * @param offset Start of the block in data
     * @param dataCount Number of words in the block, ecc words included
     * @param eccCount Half the number of ecc words; 2*eccCount syndromes are computed
     * @return	Boolean indicating whether decoding was successful;<br>
     * 			data gets corrected in place if returns true.
     */
	protected boolean decode(int[] data, int offset, int dataCount, int eccCount) {
		int i, j, k, fieldPos, fieldVal;
		// Step 1: Calculate Syndromes.
		int syndCount = 2*eccCount;
		for(i=0; i<syndCount; i++) {
			syndromes[i] = 0;
		}
		for(i=0; i<dataCount; i++) {
			received[i] = data[offset+i] & 0xff;
			k = galois.logTable[received[i]];
			fieldVal = received[i];
			if(fieldVal!=0) {
				for(j=0; j<syndCount; j++) {
					// Syndrome j is the received polynomial evaluated at alpha^j, word i carrying
					// degree dataCount-1-i; zero words are skipped because log(0) is undefined.
					syndromes[j] = syndromes[j]^galois.expTable[(k+j*(dataCount-1-i))%255];
				}
			}
		}
		// Check syndromes to see if we have an error.  If not, return.
		boolean haveSyn = false;
		for(i=0; i<syndCount; i++) {
			if(syndromes[i]!=0) {
				haveSyn = true;
				break;
			}
		}
		if(!haveSyn) {
			return true;
		}
		// Step 2: Calculate error locator polynomial.
		for(i=0; i<syndCount; i++) {
			errorLocator[i] = 0;
			previousLocator[i] = 0;
			locatorBackup[i] = 0;
		}
		errorLocator[0] = 1;
		previousLocator[0] = 1;
		int errorCount = 0;
		int prevDiscrepancy = 1;
		int prevCorrector = 1;
		// Berlekamp-Massey iteration: errorCount is the current locator degree and prevCorrector
		// the shift since the last length change.
		for(i=0; i<syndCount; i++) {
			// first find discrepancy.
			int discrepancy = syndromes[i];
			if(errorCount>0) {
				for(j=1; j<=errorCount; j++) {
					discrepancy = discrepancy ^ galois.multiply(errorLocator[j], syndromes[i-j]);
				}
			}
			if(discrepancy==0) {
				prevCorrector++;
			} else {
				// Decoding fails once more errors are implied than the syndromes can locate.
				if(errorCount*2>syndCount) {
					return false;
				}
				// Ratio discrepancy/prevDiscrepancy as a log difference; the added 255 keeps the
				// index non-negative.
				int corrector = galois.expTable[(255-galois.logTable[prevDiscrepancy]+galois.logTable[discrepancy])%255];
				// The length changes only when 2*L <= i; otherwise the locator is corrected and the
				// previous locator, discrepancy and shift stay.
				boolean lengthChange = 2*errorCount <= i;
				if(corrector!=0) {
					int nextSize = errorCount+prevCorrector;
					for(j=0; j<=nextSize; j++) {
						locatorBackup[j] = errorLocator[j];
					}
					for(j=0; j<=nextSize; j++) {
						fieldVal = previousLocator[j];
						fieldPos = j+prevCorrector;
						// Terms shifted past the array's 70 slots are dropped.
						if((fieldPos<70) && (fieldPos>=0) && (fieldVal!=0))
							errorLocator[fieldPos] = errorLocator[fieldPos] ^ galois.multiply(corrector, fieldVal);
					}
					if(lengthChange) {
						for(j=0; j<=nextSize; j++) {
							previousLocator[j] = locatorBackup[j];
						}
					}
				}
				if(lengthChange) {
					errorCount = i+1-errorCount;
					prevDiscrepancy = discrepancy;
					prevCorrector = 1;
				} else {
					prevCorrector++;
				}
			}
		}
		// Step 3: Calculate locator derivative
		int decodedCount = errorCount+1;
		for(i=0; i<decodedCount; i++) {
			locatorDerivative[i] = 0;
		}
		// In characteristic 2 the formal derivative keeps only odd-degree terms, so coefficient i
		// is errorLocator[i+1] for even i.
		for(i=0; i<decodedCount; i++) {
			if(i%2==0)
				locatorDerivative[i] = errorLocator[i+1];
		}
		// Step 4: compute evaluator
		for(i=0; i<syndCount; i++) {
			errorEvaluator[i] = 0;
		}
		int eval_size = syndCount-1;
		// The evaluator is syndromes times locator, truncated to syndCount-1 terms, using
		// syndromes from index 1.
		for(i=0; i<eval_size; i++) {
			fieldVal = errorLocator[i];
			if(fieldVal!=0) {
				fieldPos = galois.logTable[fieldVal];
				for(j=0; j<(errorLocator.length-1); j++) {
					int syndromePos = j+1;
					fieldVal = syndromes[syndromePos];
					int targetPos = i+j;
					if(targetPos>=eval_size)
						break;
					if(fieldVal!=0)
						errorEvaluator[targetPos] = errorEvaluator[targetPos]^galois.expTable[(galois.logTable[fieldVal]+fieldPos)%255];
				}
			}
		}
		// Step 5: compute correction
		int xInv;
		for(i=0; i<dataCount; i++) {
			// Chien search over alpha^-i; a root marks an error at position dataCount-1-i, so
			// dataCount must not exceed 255.
			xInv = galois.expTable[255-i];
			int res = galois.evaluate(errorLocator, decodedCount, xInv);
			if(res==0) {
				int correctionVal = galois.evaluate(locatorDerivative, decodedCount, xInv);
				int errorVal = galois.evaluate(errorEvaluator, syndCount, xInv);
				// The error value is evaluator/derivative at the root, again as a log difference.
				int correction = galois.expTable[(255-galois.logTable[correctionVal]+galois.logTable[errorVal])%255];
				int targetPos = dataCount-i-1;
				received[targetPos] = received[targetPos]^correction;
			}
		}
		// Step 6: check result
		for(i=0; i<syndCount; i++) {
			syndromes[i] = 0;
			for(j=0; j<dataCount; j++) {
				int inputPos = dataCount-j-1;
				fieldVal = received[inputPos];
				if(fieldVal!=0) {
					syndromes[i] = syndromes[i]^galois.expTable[(galois.logTable[fieldVal]+j*i)%255];
				}
			}
		}
		// Check syndromes to see if we have an error.  If not, return.
		boolean noError = true;
		for(i=0; i<syndCount; i++) {
			if(syndromes[i]!=0) {
				noError = false;
				break;
			}
		}
		if(noError) {
			for(j=0; j<dataCount; j++) {
				data[offset+j] = received[j];
			}
			return true;
		} else
			return false;
	}

	/**
	 * Performs Reed-Solomon error correction.
	 * This variant accepts data words and ecc words as two separate blocks.
	 * 
	 * @param data Data block
	 * @param offset Start of data block
	 * @param dataCount Number of data words, does not include ecc words
	 * @param parity copy of ECC word block
	 * @param parityOffset offset of ECC word block
	 * @param parityCount number of ECC words
	 * @param eccCount Half the number of ecc words; 2*eccCount syndromes are computed
	 * @return	Boolean indicating whether decoding was successful;
	 * 			data gets corrected in place if returns true.
	 */
	protected boolean decodeWithParity(int[] data, int offset, int dataCount,
			int[] parity, int parityOffset, int parityCount, int eccCount) {
		// total must fit the 200-word combined buffer, and data is untouched on failure.
		int total = dataCount+parityCount;
		int i;
		for(i=0; i<dataCount; i++) {
			combined[i] = data[offset+i];
		}
		for(i=0; i<parityCount; i++) {
			combined[dataCount+i] = parity[parityOffset+i];
		}
		if(!decode(combined, 0, total, eccCount))
			return false;
		for(i=0; i<dataCount; i++) {
			data[offset+i] = combined[i];
		}
		return true;
	}
}
