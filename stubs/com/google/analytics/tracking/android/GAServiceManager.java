// Stand-in for the analytics service library: the dispatcher. It only keeps its period.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public int dispatchPeriod;

	public static GAServiceManager getInstance() {
		return instance;
	}

	/**
	 * This only stores the period; the library reschedules its dispatching.
	 */
	public void setDispatchPeriod(int seconds) {
		dispatchPeriod = seconds;
	}
}
