/*
 * Sequential follows list order; shuffle makes Playlist permute its order array.
 */
package net.mivorio.dev24266.app204666;

/**
 * The order in which a playlist's tracks are played.
 */
enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
