/*
 * Loading, expanding and saving each have a running state and outcomes; UNKNOWN precedes them.
 */
package net.mivorio.dev24266.app204666;

/**
 * The playlist managers' status, kept in their preferences and sent with their broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, CANCELLED_LOADING, ERROR_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
