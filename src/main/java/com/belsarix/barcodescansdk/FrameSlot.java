package com.belsarix.barcodescansdk;

/**
 * One frame held in RingBuffer or FrameQueue: a copy of the luma bytes and the parameters the
 * analyzer reads with them.
 */
class FrameSlot {
    protected byte[] data;
    protected int length = 0;
    protected boolean foundByColumns = false;
    protected int columnPhase = 0, rowPhase = 0, columnStep = 0, rowStep = 0;
    protected float focus = 0;
    protected boolean wideThreshold = false;
    /** Owned by the reader in RingBuffer. */
    protected boolean filled = false;
    /** Owned by the reader in FrameQueue. */
    protected boolean ready = false;

    /**
     * The array is allocated once at this size and reused for each frame the slot holds.
     */
    protected FrameSlot(int size) {
        data = new byte[size];
    }
}
