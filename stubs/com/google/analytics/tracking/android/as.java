// Stand-in for the analytics service library: the opt-out listener type. Sends nothing.
package com.google.analytics.tracking.android;

public interface as {
	void a(boolean optedOut);
}
