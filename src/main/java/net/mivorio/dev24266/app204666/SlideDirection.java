/*
 * Names the vertical way a tablet banner leaves the screen.
 */
package net.mivorio.dev24266.app204666;

/**
 * Where a banner slides out to, on tablets.
 */
enum SlideDirection {
	UP, DOWN
}
