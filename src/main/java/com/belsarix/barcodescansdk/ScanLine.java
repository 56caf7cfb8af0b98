package com.belsarix.barcodescansdk;

/**
 * Per-line state: a buffer of samples, a run list built from them, and up to three
 * orientation candidates tracked while samples are recorded.
 */
class ScanLine
{
	public int startX = 0;
	public int startY = 0;
	public int endX = 0;
	public int endY = 0;
	public int rotation = 0;
	public int angleOffset = 0;
	
	public int[] samples = null;
	public int sampleCount = 0;
	public int darkRun = 0;
	public int gap = 0;
	
	public IntPoint[] runs = null;
	public int runIndex = 0;
	
	public OrientationState[] candidates = {new OrientationState(), new OrientationState(), new OrientationState()};
	public int candidateIndex = 0;
	/**
	 * A candidate counts as found only with at least this many hits and a span of 100 or more
	 * samples from its first index.
	 */
	public int minHits = 6;
	public int bestHits = 0;
	
	public ScanLine ()
	{
	}
	
	public void confirmCandidate ()
	{
		// After three confirmed candidates no more are tracked.
		if ( candidateIndex >= candidates.length )
			return;
		OrientationState val = candidates[candidateIndex];
		if ( !val.valid )
			return;
			
		val.lastIndex = sampleCount;
		val.found = true;
		if ( val.count < minHits || val.lastIndex - val.index < 100 )
			val.found = false;
		
		if ( val.found )
			candidateIndex++;
	}
	
	/**
	 * Groups consecutive sample changes into runs: x 2 for a drop beyond the threshold, 1 for a rise
	 * beyond it, y the length. Needs at least 10 samples.
	 */
	public void buildRuns (int threshold)
	{
		runIndex = 0;
		if (sampleCount < 10)
			return;
		
		int maxr = threshold;
		int mindiff = -maxr;
		
		int prev = samples[0];
		int diff = 0 - prev;
		int dir = 1;
		// First element is compared with 0, so a positive sample never gives 2; it is 1 above the
		// threshold, else 0.
		if (diff > maxr)
			dir = 2;
		else if (prev > maxr)
			dir = 1;
		else
			dir = 0;
		
		runs[0].x = dir;
		runs[0].y = 1;
		
		IntPoint rr = runs[runIndex];
		
		for (int i = 1; i < sampleCount; ++i) {
			int w = samples[i];
			diff = prev - w;
			
			if (diff > maxr) {
				if (2 == rr.x)
					rr.y++;
				else {
					// runs must hold as many entries as samples, which allocate guarantees;
					// runIndex ends as the run count.
					rr = runs[++runIndex];
					rr.x = 2;
					rr.y = 1;
				}
			} else if (diff < mindiff) {
				if (1 == rr.x)
					rr.y++;
				else {
					rr = runs[++runIndex];
					rr.x = 1;
					rr.y = 1;
				}
			} else
				rr.y++;
			
			prev = w;
		}
		
		runIndex++;
	}
	
	/**
	 * Appends one sample, then drives the current candidate: value 1 counts dark, 2 counts gap,
	 * anything else ends or drops the candidate.
	 */
	public void recordSample (int w, BarcodeAnalyzer source, int x, int y, int min_search_gap, boolean vertical)
	{
		// No bounds check: callers must reset before the buffer from allocate fills.
		samples[sampleCount] = w;
		sampleCount++;
		
		if ( candidateIndex >= candidates.length )
			return;
		
		OrientationState val = candidates[candidateIndex];
		
		if (w == 1) {
			darkRun++;
			// More than three 1s in a row starts a candidate, indexed at the first of them.
			if (darkRun > 3) {
				/*
				 * We are officially "dark"
				 */
				if (!val.valid) {
						val.count = 0;
						val.lastIndex = 0;
						val.found = false;
						val.rotation = 0;
						val.offset = 0;
						val.startIndex = -1;
						val.endIndex = -1;
						val.valid = true;
						
						val.index = sampleCount - darkRun;
				} else {
					// A dark stretch longer than the search gap closes the candidate, as found or
					// discarded; bestHits keeps the best failed count.
					if (darkRun > min_search_gap) {
						val.lastIndex = sampleCount;
						val.found = true;
												
						if (val.count < minHits || val.lastIndex - val.index < 100)
							val.found = false;
					
						if ( !val.found )
						{
							val.valid = false;
							if ( val.count > bestHits )
								bestHits = val.count;
						}
						else
							candidateIndex++;
					}
				}
			}
			else // darkRun <= 3
			{
				if ( gap > 1 && val.valid )
				{
					boolean searched = false;
					
					if ( vertical )
						searched = source.searchAngle(x, y-1, val);
					else
						searched = source.searchAngle(x-1, y, val);
					
					if ( !searched )
					{
						// Up to three missed searches are tolerated once a candidate has more than
						// two hits.
						if ( val.count > 2 && val.offset < 3 )
						{
							val.offset++;
						}
						else
						{
							val.lastIndex = sampleCount-gap-1;
							val.found = true;
													
							if (val.count < minHits || val.lastIndex - val.index < 100)
								val.found = false;
						
							if ( val.count > bestHits )
								bestHits = val.count;
							
							if ( !val.found )
								val.valid = false;
							else
								candidateIndex++;
						}
					}
					else
					{
						if ( val.endIndex < 0 || gap < val.endIndex )
						{
							if ( val.count > 2 )
							{
								val.endIndex = gap;
								val.startIndex = sampleCount-val.endIndex-1;
							}
						}
					}
				} // gap > 1 && valid
			} // dark
		} else if (w == 2) {
			darkRun = 0;

			if ( val.valid )
			{
				if ( gap == 0 )
				{
					if ( val.startIndex < 0 )
						val.startIndex = sampleCount;
					
					boolean searched = false;

					if ( vertical )
						searched = source.searchAngle(x, y-0, val);
					else
						searched = source.searchAngle(x-0, y, val);

					if ( searched )
						val.count++;
					else
					{
						if ( val.count > 2 && val.offset < 3 )
						{
							val.offset++;
						}
						else
						{
							val.lastIndex = sampleCount-1;
	
							val.found = true;
													
							if (val.count < minHits || val.lastIndex - val.index < 100)
								val.found = false;
						
							if ( val.count > bestHits )
								bestHits = val.count;
			
							if ( !val.found )
								val.valid = false;
							else
								candidateIndex++;
						}
					}
				}
				else if ( gap >= min_search_gap )
				{
					val.lastIndex = sampleCount-gap;
					// A gap reaching the search gap removes one hit before judging the candidate.
					val.count--;
					val.found = true;

					if (val.count < minHits || val.lastIndex - val.index < 100)
						val.found = false;
				
					if ( val.count > bestHits )
						bestHits = val.count;
	
					if ( !val.found )
						val.valid = false;
					else
						candidateIndex++;
				}
				
				++gap;
			}

			// Returns early so the gap keeps growing across consecutive 2s; every other path
			// clears it.
			return;
		}
		else
		{
			if ( val.valid )
			{
				// Any other sample closes a candidate only after at least three dark samples,
				// otherwise discards it.
				if ( darkRun >= 3 )
				{
					val.lastIndex = sampleCount;
					val.found = true;
											
					if (val.count < minHits || val.lastIndex - val.index < 100)
						val.found = false;
				
					if ( !val.found )
					{
						val.valid = false;
					}
					else
						candidateIndex++;
				}
				else
				{
					val.valid = false;
				}
			}
			
			darkRun = 0;
		}
		
		gap = 0;
	}
	
	/**
	 * Keeps the buffers; only counts and candidate state are cleared.
	 */
	public void reset ()
	{
		darkRun = 0;
		gap = 0;
		
		candidateIndex = 0;
		sampleCount = 0;
		bestHits = 0;
		for ( int i = 0; i < candidates.length; ++i )
			candidates[i].reset();
	}

	public void allocate (int max_buffer_count)
	{
		samples = new int[max_buffer_count];
		runs = new IntPoint[max_buffer_count];
		for (int i = 0; i < max_buffer_count; ++i)
			runs[i] = new IntPoint();
	}
}
