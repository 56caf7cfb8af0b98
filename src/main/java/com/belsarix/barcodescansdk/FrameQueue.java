/*
 * Fixed ring of five reusable frame slots shared by a writer and a reader. The writer fills the
 * slot from peekWritable and then calls publish; the reader takes peek and then calls release.
 * Each slot's ready flag tells the two sides apart. allocate must run before either side uses the
 * queue, because reset leaves every slot null.
 */
package com.belsarix.barcodescansdk;

class FrameQueue {

    protected int capacity = 5;
    protected int readIndex = 0;
    protected int writeIndex = 0;

    protected FrameSlot slots [] = new FrameSlot [capacity];

    protected FrameQueue () {
    }

    protected void publish ()
    {
        FrameSlot slot = slots [writeIndex];
        slot.ready = true;

       	writeIndex += 1;

    	if (writeIndex >= capacity)
    		writeIndex = 0;
    }

    protected void allocate (int frameSize)
    {
    	reset ();

        for (int index = 0; index < capacity; ++index)
			slots [index] = new FrameSlot (frameSize);
    }

    protected void release ()
    {
        FrameSlot slot = slots [readIndex];
        slot.ready = false;

       	readIndex += 1;

    	if (readIndex >= capacity)
    		readIndex = 0;
    }

    protected void reset ()
    {
    	readIndex = 0;
    	writeIndex = 0;

        for (int index = 0; index < capacity; ++index)
            slots [index] = null;
    }

    protected FrameSlot peek ()
    {
        FrameSlot slot = slots [readIndex];
        // A slot that is not ready at the read index means the reader has caught up, so the queue
        // is empty.
        if (!slot.ready)
            return null;

        return slot;
    }

    protected FrameSlot peekWritable ()
    {
        FrameSlot slot = slots [writeIndex];
        // A slot that is still ready means the reader has not released it yet, so the ring is
        // full.
        if (slot.ready)
            return null;

        return slot;
    }

    protected void pause () {

        synchronized (lock) {

            try {

                // Waits about 3 ms unless lock is notified first.
                lock.wait(3);
            }
            catch (InterruptedException ex) { // ignore interruptions
            }
        }
    }

    protected Object lock = new Object ();
}
