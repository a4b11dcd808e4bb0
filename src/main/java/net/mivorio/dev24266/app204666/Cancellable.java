/*
 * Single-method contract for cancelling work, returning a boolean result.
 */
package net.mivorio.dev24266.app204666;

public interface Cancellable
{

    public abstract boolean cancel(boolean mayInterruptIfRunning);
}
