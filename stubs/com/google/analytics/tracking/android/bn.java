// Stand-in for the analytics service library: a tracker. It keeps the hits it is given, so a
// test can see them, and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class bn {

	public final String trackingId;
	public final List<String> hits = new ArrayList<String>();
	public boolean anonymizeIp;
	public String appVersion;

	bn(String trackingId) {
		this.trackingId = trackingId;
	}

	public void a(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void b(String version) {
		appVersion = version;
	}

	/** An event hit. */
	public void a(String category, String action, String label, Long value) {
		hits.add("event:" + category + "/" + action + "/" + label + "/" + value);
	}

	/** A screen view hit. */
	public void c(String screen) {
		hits.add("screen:" + screen);
	}
}
