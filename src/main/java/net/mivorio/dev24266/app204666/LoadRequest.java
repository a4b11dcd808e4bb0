/*
 * One queued load: an int id plus the callback for its result.
 */
package net.mivorio.dev24266.app204666;

final class LoadRequest {

	public int resourceId;
	public DrawableCallback callback;
	final DrawableLoader loader;

	LoadRequest(DrawableLoader loader) {
		this.loader = loader;
	}

}
