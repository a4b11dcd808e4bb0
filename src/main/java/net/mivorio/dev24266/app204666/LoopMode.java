/*
 * The three repeat settings, each with its own case number in EnumSwitchMaps.
 */
package net.mivorio.dev24266.app204666;

/**
 * What playback does when a track ends: stop at the playlist's end, repeat the track, or repeat
 * the playlist.
 */
enum LoopMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
