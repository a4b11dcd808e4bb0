/*
 * Repeats a runnable on a Handler every 500 ms. start posts the first tick one interval later, and
 * only if not already running. Each tick reruns the task and posts itself again until stop removes
 * the pending callback.
 */
package net.mivorio.dev24266.app204666;

import android.os.Handler;

public final class PeriodicTask
{
    Handler handler;
    Runnable task;
    private boolean running;
    Runnable tickTask;
    int intervalMs;

    public PeriodicTask(Runnable runnable)
    {
        intervalMs = 500;
        if(runnable != null)
        {
            task = runnable;
            tickTask = new PeriodicTaskTick(this);
        }
        handler = new Handler();
    }

    public final void start()
    {
        if(!running)
        {
            handler.postDelayed(tickTask, intervalMs);
            running = true;
        }
    }

    public final void stop()
    {
        handler.removeCallbacks(tickTask);
        running = false;
    }
}
