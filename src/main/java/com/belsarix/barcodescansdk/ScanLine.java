package com.belsarix.barcodescansdk;

/**
 * Per-line state: a buffer of element widths, a run list built from them, and up to three
 * orientation candidates tracked while widths are recorded.
 */
class ScanLine
{
	public int minRatio = 0;
	public int maxRatio = 0;
	public int minWidth = 0;
	public int maxWidth = 0;
	public int moduleSize = 0;
	public int trackedSum = 0;
	
	public int[] widths = null;
	public int widthCount = 0;
	public int darkRun = 0;
	public int gap = 0;
	
	public IntPoint[] runs = null;
	public int runIndex = 0;
	
	public OrientationState[] candidates = {new OrientationState(), new OrientationState(), new OrientationState()};
	public int candidateIndex = 0;
	/**
	 * A candidate counts as found only with at least this many hits and a span of 100 or more
	 * widths from its first index.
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
			
		val.lastIndex = widthCount;
		val.found = true;
		if ( val.count < minHits || val.lastIndex - val.index < 100 )
			val.found = false;
		
		if ( val.found )
			candidateIndex++;
	}
	
	/**
	 * Groups consecutive width changes into runs: x 2 for a drop beyond the ratio, 1 for a rise
	 * beyond it, y the length. Needs at least 10 widths.
	 */
	public void buildRuns (int max_ratio)
	{
		runIndex = 0;
		if (widthCount < 10)
			return;
		
		int maxr = max_ratio;
		int mindiff = -maxr;
		
		int prev = widths[0];
		int diff = 0 - prev;
		int dir = 1;
		// First element is compared with 0, so a positive width never gives 2; it is 1 above the
		// ratio, else 0.
		if (diff > maxr)
			dir = 2;
		else if (prev > maxr)
			dir = 1;
		else
			dir = 0;
		
		runs[0].x = dir;
		runs[0].y = 1;
		
		IntPoint rr = runs[runIndex];
		
		for (int i = 1; i < widthCount; ++i) {
			int w = widths[i];
			diff = prev - w;
			
			if (diff > maxr) {
				if (2 == rr.x)
					rr.y++;
				else {
					// runs must hold as many entries as widths, which allocate guarantees;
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
	 * Appends one width, then drives the current candidate: value 1 counts dark, 2 counts gap,
	 * anything else ends or drops the candidate.
	 */
	public void recordWidth (int w, BarcodeAnalyzer source, int x, int y, int min_search_gap, boolean vertical)
	{
		// No bounds check: callers must reset before the buffer from allocate fills.
		widths[widthCount] = w;
		widthCount++;
		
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
						
						val.index = widthCount - darkRun;
				} else {
					// A dark stretch longer than the search gap closes the candidate, as found or
					// discarded; bestHits keeps the best failed count.
					if (darkRun > min_search_gap) {
						val.lastIndex = widthCount;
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
							val.lastIndex = widthCount-gap-1;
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
								val.startIndex = widthCount-val.endIndex-1;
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
						val.startIndex = widthCount;
					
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
							val.lastIndex = widthCount-1;
	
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
					val.lastIndex = widthCount-gap;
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
				// Any other width closes a candidate only after at least three dark widths,
				// otherwise discards it.
				if ( darkRun >= 3 )
				{
					val.lastIndex = widthCount;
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
		widthCount = 0;
		bestHits = 0;
		for ( int i = 0; i < candidates.length; ++i )
			candidates[i].reset();
	}

	public void allocate (int max_buffer_count)
	{
		widths = new int[max_buffer_count];
		runs = new IntPoint[max_buffer_count];
		for (int i = 0; i < max_buffer_count; ++i)
			runs[i] = new IntPoint();
	}
}
