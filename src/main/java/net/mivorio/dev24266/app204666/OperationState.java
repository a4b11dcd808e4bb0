/*
 * The seven states a single playlist operation can be in, with DONE, FAILED and CANCELLED among
 * them.
 */
package net.mivorio.dev24266.app204666;

/**
 * The state of a playlist operation (a storage read or write, an expansion), written by the
 * manager's worker thread and by a cancel from the main thread.
 */
enum OperationState {
	PENDING, RUNNING, READING, WRITING, DONE, FAILED, CANCELLED
}
