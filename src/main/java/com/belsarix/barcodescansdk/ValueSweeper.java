package com.belsarix.barcodescansdk;

/**
 * The controller's focus sweep, in diopters, between 0 (infinity) and the lens's minimum focus
 * distance. Each advance steps the value toward its target; a reached target turns the sweep to
 * the other end when the controller allows a retarget. A hold keeps the value where a code was read.
 */
class ValueSweeper {
    protected float currentValue = 0;
    private float maxValue = 0;
    private float target = 0;
    private float speed = 0;
    private float scale = 1;
    private boolean holding = false;

    protected void reset(float min) {
        // A minimum of zero or below gives a range of just 0. Speed is then 0 and the value never
        // moves.
        maxValue = min > 0 ? min : 0;
        currentValue = 0;
        // The first sweep runs from infinity toward the nearest focus.
        target = maxValue;
        holding = false;
        recomputeSpeed();
    }

    private float clamp(float value) {
        return value < 0 ? 0 : (value > maxValue ? maxValue : value);
    }

    /** Moves to f at the normal speed. */
    protected void startTransition(float f) {
        holding = false;
        target = clamp(f);
        recomputeSpeed();
    }

    /** Moves to f at the slow speed. */
    protected void startSlowTransition(float f) {
        holding = false;
        target = clamp(f);
        recomputeSlowSpeed();
    }

    /** Holds the focus at f until a retarget. */
    protected void startHold(float f) {
        // The value jumps at once rather than moving there step by step.
        currentValue = target = clamp(f);
        holding = true;
    }

    protected float advance(boolean retarget) {
        // A hold, or a target already reached, is turned only when the caller asks for it.
        if (retarget && (holding || currentValue == target)) {
            holding = false;
            // Heads for the farther end. With max 1.0, from 0.3 the target becomes 1.0; from
            // exactly 0.5 it becomes 0.
            target = currentValue * 2 < maxValue ? maxValue : 0;
        }
        if (holding)
            return currentValue;
        // min and max stop exactly at the target, so currentValue == target can become true.
        if (currentValue < target)
            currentValue = Math.min(target, currentValue + speed);
        else
            currentValue = Math.max(target, currentValue - speed);
        return currentValue;
    }

    /** Reverses the sweep. */
    protected void bounce() {
        if (holding)
            return;
        target = target > currentValue ? 0 : maxValue;
    }

    /** The whole range in 20 steps, finer when zoomed in. */
    protected void recomputeSpeed() {
        // With maxValue 10 and scale 2, each step is 0.25, so 40 advances cover the range.
        speed = maxValue / (20 * scale);
    }

    /** The whole range in 60 steps, finer when zoomed in. */
    protected void recomputeSlowSpeed() {
        speed = maxValue / (60 * scale);
    }

    protected void setScale(float zoom) {
        // Zoom below 1 counts as 1. It also restores the normal speed, even in the middle of a
        // slow transition.
        scale = zoom < 1 ? 1 : zoom;
        recomputeSpeed();
    }
}
