/*
 * A three-slot ring of FrameSlot objects: a writer fills the slot at writeIndex, a reader consumes
 * the one at readIndex, and each slot's filled flag decides who may use it. initSlots must run
 * before any peek, because reset leaves all slots null.
 */
package com.belsarix.barcodescansdk;

class RingBuffer {
    protected int count = 3;
    protected int readIndex = 0;
    protected int writeIndex = 0;
    protected FrameSlot[] slots = new FrameSlot[3];
    protected Object lock = new Object();
    protected RingBuffer() {
    }
    protected void reset() {
        readIndex = 0;
        writeIndex = 0;
        for (int i = 0; i<count; i++) {
            slots[i] = null;
        }
    }
    protected void initSlots(int numBytesPerSlot) {
        reset();
        FrameSlot slot = null;
        for (int i = 0; i<count; i++) {
            slot = new FrameSlot(numBytesPerSlot);
            slots[i] = slot;
        }
    }
    /**
     * Null means the reader has caught up with the writer.
     */
    protected FrameSlot peekRead() {
        FrameSlot slot = slots[readIndex];
        if (!slot.filled) slot = null;
        return slot;
    }
    protected void releaseRead() {
        slots[readIndex].filled = false;
        if (++readIndex >= count) {
            readIndex = 0;
        }
    }
    protected FrameSlot peekWrite() {
        FrameSlot slot = slots[writeIndex];
        if (slot.filled) slot = null;
        return slot;
    }
    /**
     * Both commit and release assume the matching peek returned a slot. Each flips the flag and
     * wraps its index from 2 back to 0.
     */
    protected void commitWrite() {
        slots[writeIndex].filled = true;
        if (++writeIndex >= count) {
            writeIndex = 0;
        }
    }
    /**
     * Waits at most 7 ms on lock and ignores an interrupt.
     */
    protected void waitBriefly() {
        synchronized (lock) {
            try {
                lock.wait(7);
            }
            catch (InterruptedException e) {

            }
        }
    }
}
