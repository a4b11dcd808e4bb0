/*
 * Four playback states: stopped, preparing, playing and paused.
 */
package net.mivorio.dev24266.app204666;

enum PlaybackState
{
    Stopped, Preparing, Playing, Paused
}
