package net.mivorio.dev24266.app204666;

/**
 * <p>
 * Marker interface without members.
 * </p>
 */
public interface PlaybackCallback {

}
