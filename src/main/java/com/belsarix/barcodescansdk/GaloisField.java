package com.belsarix.barcodescansdk;

/**
 * Galois Field implementation.<br>
 * This is a utility class for ReedSolomonDecoder
 */
class GaloisField {
	/**
	 * Primitive polynomial for field modulus.<br>
	 * Equates to: primitivePolynomial = (int)(Math.pow(2, 8) + Math.pow(2, 4) + Math.pow(2, 3) + Math.pow(2, 2) + 1);
	 */
	protected int primitivePolynomial = 285;
	protected int[] expTable = new int[256];
	protected int[] logTable = new int[256];

	protected GaloisField() {
		initTables();
	}

	private void initTables() {
		int x = 1;
		int j = expTable.length;
		// logTable[1] is 0 because alpha^0 = 1; logTable[0] is only a placeholder, since zero has
		// no logarithm.
		expTable[0] = 1;
		logTable[0] = logTable[1] = 0;
		for(int i=1; i<j; i++) {
			x*=2;
			// Reduction by the primitive polynomial keeps x within 8 bits.
			if(x>255)
				x=x^primitivePolynomial;
			// expTable[255] wraps back to 1, so indices taken modulo 255 stay valid.
			expTable[i] = x;
			logTable[x] = i;
		}
	}

	/**
	 * Multiply two field elements using lookup tables
	 * 
	 * @param a field element
	 * @param b field element
	 * @return	product of the two elements inside Galois Field
	 */
	protected int multiply(int a, int b) {
		// Zero has no logarithm and must be handled before the table lookup.
		if(a==0 || b==0)
			return 0;
		int sum = (logTable[a]+logTable[b])%255;
		return expTable[sum];
	}

	/**
	 * Evaluate an equation represented by an array of coefficients
	 * @param coefficients polynomial coefficients, lowest degree first
	 * @param count number of coefficients
	 * @param x point at which the polynomial is evaluated
	 * @return	Result of evaluation
	 */
	protected int evaluate(int[] coefficients, int count, int x) {
		int r = coefficients[0];
		int y, i, j = count;
		int factor = 1;
		if(x==0)
			return r;
		int l = logTable[x];
		for(i=1; i<j; i++) {
			// Coefficient i is multiplied by x^i through log(x)*i modulo 255.
			factor = (i*l) % 255;
			y = coefficients[i];
			if(y!=0) {
				r = r^expTable[(logTable[y]+factor)%255];
			}
		}
		return r;
	}
}
