package com.belsarix.barcodescansdk;

class OrientationState
{
    public int index = 0;
    public int lastIndex = 0;
    public boolean found = false;
    public boolean valid = false;
    public int count = 0;
    public int offset = 0;
    public int rotation = 0;
    public int startIndex = -1;
    public int endIndex = -1;

    public OrientationState()
    {
        reset();
    }

    public double getAngle(int rotation)
    {
        // The rotation index counts 2 degree steps, as the analyzer's trig tables do; with the
        // scan line's rotation of 90 the angle is twice the index, for example index 1 gives 2.
        int A = ((this.rotation * 180) / 90) - 90 - rotation + 180;
        // Only one wrap is applied, so values are not limited to below 360 when the sum goes over.
        if (A < 0) A += 360;

        double angle = A;
        angle = angle * Math.PI;
        angle = angle / 180;
        return angle;
    }

    public void reset()
    {
        count = 0;
        index = 0;
        lastIndex = 0;
        found = false;
        valid = false;
        rotation = 0;
        offset = 0;
        startIndex = -1;
        endIndex = -1;
    }
}
