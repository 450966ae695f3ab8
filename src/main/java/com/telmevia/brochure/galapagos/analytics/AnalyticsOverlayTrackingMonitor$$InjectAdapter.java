/*
 * Dagger binding that hands out AnalyticsOverlayTrackingMonitor instances. get() builds each one
 * with the no-argument constructor and injects nothing, so the monitor stays inert until
 * initWithHandler is called. The constructor passes true, which matches the class's @Singleton
 * annotation.
 */
package com.telmevia.brochure.galapagos.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor>
		implements
			Provider<AnalyticsOverlayTrackingMonitor> {
	/**
	 * Create a new AnalyticsOverlayTrackingMonitor$$InjectAdapter instance.
	 */
	public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
		super(
				"com.telmevia.brochure.galapagos.analytics.AnalyticsOverlayTrackingMonitor",
				"members/com.telmevia.brochure.galapagos.analytics.AnalyticsOverlayTrackingMonitor",
				true, AnalyticsOverlayTrackingMonitor.class);
	}

	@Override
	public AnalyticsOverlayTrackingMonitor get() {
		AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
		return result;
	}
}
