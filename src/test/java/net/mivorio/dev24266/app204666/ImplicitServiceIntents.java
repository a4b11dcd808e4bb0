/*
 * Robolectric shadow of the context implementation whose empty validateServiceIntent lets
 * startService and bindService accept action-only intents, which these tests and the services rely
 * on.
 */
package net.mivorio.dev24266.app204666;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent, as a device does from target SDK 21 on. The
 * app targets SDK 19, where startService and bindService take them, and the code uses them; here
 * they are let through, and ServiceHost resolves them by the manifest's intent filters.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceIntents extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
