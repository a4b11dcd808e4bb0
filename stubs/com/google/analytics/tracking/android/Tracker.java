// Stand-in for the analytics service library: a tracker. It keeps the hits it is given, so a
// test can see them, and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

	public final String trackingId;
	public final List<String> hits = new ArrayList<String>();
	public boolean anonymizeIp;
	public String appVersion;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setAnonymizeIp(boolean anonymize) {
		anonymizeIp = anonymize;
	}

	public void setAppVersion(String version) {
		appVersion = version;
	}

	/** An event hit. */
	public void sendEvent(String category, String action, String label, Long value) {
		hits.add("event:" + category + "/" + action + "/" + label + "/" + value);
	}

	/** A screen view hit. */
	public void sendView(String screen) {
		hits.add("screen:" + screen);
	}
}
