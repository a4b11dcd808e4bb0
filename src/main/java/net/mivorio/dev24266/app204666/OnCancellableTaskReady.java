package net.mivorio.dev24266.app204666;

/**
 * Receives the result of a task that can be cancelled, with the task itself, so that a caller can
 * drop the result of a task that it no longer waits for.
 */
interface OnCancellableTaskReady<T> {

	/** result is null when the task failed; ex then tells why, when it is known. */
	void onReady(T result, Cancellable task, Throwable ex);
}
