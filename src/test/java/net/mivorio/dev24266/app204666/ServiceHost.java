/*
 * Keeps one live instance per service class, created through Robolectric on first use and reused
 * for every later intent. run drains the shadow application's queue of started services into
 * onStartCommand with a rising start id. Then, for each IntentService, it waits until the worker
 * looper has handled everything queued before, pumping the main looper and delivering new starts
 * meanwhile. The loop ends only after a pass that delivered nothing and left no start queued.
 * bindable registers an instance's binder so that a bindService of that intent reaches it.
 */
package net.mivorio.dev24266.app204666;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts and binds no service by itself. This plays Android's part for a test: each
 * intent that the app starts is handed to one live instance of the service that it resolves to,
 * and a bind of an intent gets that instance's binder.
 */
final class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Insertion order makes run visit services in the order they were first used.
	 */
	private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();
	/**
	 * Shared by all services and only ever incremented, so the first start gets id 1.
	 */
	private int startId;

	/** The live instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> serviceClass) {
		Service service = services.get(serviceClass);
		if (service == null) {
			// create() runs onCreate, which for an IntentService starts its worker thread and
			// looper.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Lets a bindService of this intent reach the service that it resolves to. */
	void bindable(Intent intent) {
		Service service = get(resolve(intent));
		// onBind is called once here, and that binder is what every bindService of an equal intent
		// receives.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/**
	 * Hands on every intent started so far, and again what those start, until the services and
	 * the main looper are idle.
	 */
	void run() {
		boolean busy = true;
		while (busy) {
			busy = deliver();
			// Copied to an array because deliver can create a service and change the map during
			// this loop.
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					// The worker runs on its own thread, as on a device: while it is busy, the main
					// looper runs and what is started meanwhile (a CANCEL) is handed on.
					Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
					CountDownLatch idle = new CountDownLatch(1);
					// A message posted now runs after every intent already queued on the worker,
					// so the count-down means they are done.
					new Handler(looper).post(idle::countDown);
					// Polls in 10 ms steps, so starts made by main-looper work, such as a CANCEL,
					// are delivered while the worker is still busy.
					while (!await(idle)) {
						ShadowLooper.idleMainLooper();
						busy |= deliver();
					}
				}
			}
			ShadowLooper.idleMainLooper();
			// A start queued by the last main-looper pass keeps the loop running.
			busy |= shadowOf(app).peekNextStartedService() != null;
		}
	}

	private boolean deliver() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			get(resolve(intent)).onStartCommand(intent, 0, ++startId);
			delivered = true;
		}
		return delivered;
	}

	private static boolean await(CountDownLatch latch) {
		try {
			// A timeout returns false, and an interrupt fails the test.
			return latch.await(10, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Service> resolve(Intent intent) {
		String name;
		// An explicit component's class name is used as it is; otherwise the package manager
		// resolves the intent from the manifest, and no match fails the test.
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				throw new AssertionError("no service for " + intent);
			}
			name = info.serviceInfo.name;
		}
		try {
			return (Class<? extends Service>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
