/*
 * MANUAL always wraps at the end; AUTOMATIC obeys the loop mode.
 */
package net.mivorio.dev24266.app204666;

/**
 * Why a playlist moves on: the user asked for the next track, or the current one ended.
 */
enum PlaylistAdvance {
	MANUAL, AUTOMATIC
}
