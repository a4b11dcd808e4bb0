package net.mivorio.dev24266.app204666;

public final class Easing
{

    /**
     * Cubic ease-out from 0 to distance over duration. time=0 gives 0, time=duration gives
     * distance, and time=duration/2 gives 0.875*distance.
     */
    public static float easeOutCubic(float time, float distance, float duration)
    {
        float t = time / duration - 1.0F;
        return distance * (t * (t * t) + 1.0F);
    }
}
