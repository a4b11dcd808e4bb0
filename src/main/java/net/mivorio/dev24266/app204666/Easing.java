package net.mivorio.dev24266.app204666;

public final class Easing
{

    /**
     * Cubic ease-out from 0 to f1 over duration f2. f=0 gives 0, f=f2 gives f1, and f=f2/2 gives
     * 0.875*f1.
     */
    public static float easeOutCubic(float f, float f1, float f2)
    {
        float f3 = f / f2 - 1.0F;
        return f1 * (f3 * (f3 * f3) + 1.0F) + 0.0F;
    }
}
