/*
 * Adds no members to Cancellable and only gives it a separate type.
 */
package net.mivorio.dev24266.app204666;

public interface CancellableFuture
    extends Cancellable
{
}
