/*
 * Tick for PeriodicTask: runs the owner's task, then reposts itself after the owner's interval.
 * With no task, it does nothing and the chain ends.
 */
package net.mivorio.dev24266.app204666;

final class PeriodicTaskTick
    implements Runnable
{

    final PeriodicTask owner;

    PeriodicTaskTick(PeriodicTask owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        if(owner.task != null)
        {
            owner.task.run();
            owner.handler.postDelayed(owner.tickTask, owner.intervalMs);
        }
    }
}
