/*
 * Contract for starting playback and asking whether it is running.
 */
package net.mivorio.dev24266.app204666;

public interface Playable
{

    public abstract void play();

    public abstract boolean isPlaying();
}
