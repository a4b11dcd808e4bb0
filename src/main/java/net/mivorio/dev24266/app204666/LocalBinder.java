/*
 * Wraps a service so that a same-process client, such as CacheConnection, can cast the binder and
 * call the service directly.
 */
package net.mivorio.dev24266.app204666;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of the app's own services: a client in the same process gets the service itself.
 */
public class LocalBinder extends Binder {

	private final Service service;

	public LocalBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
