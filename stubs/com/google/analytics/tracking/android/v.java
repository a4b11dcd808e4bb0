// Stand-in for the analytics service library: the dispatcher. It only keeps its period.
package com.google.analytics.tracking.android;

public class v {

	private static final v instance = new v();

	public int dispatchPeriod;

	public static v a() {
		return instance;
	}

	public void a(int seconds) {
		dispatchPeriod = seconds;
	}
}
