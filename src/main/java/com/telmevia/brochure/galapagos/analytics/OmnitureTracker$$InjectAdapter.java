/*
 * Supplies OmnitureTracker instances to the Dagger object graph. attach looks up bindings for the
 * two monitor types, getDependencies reports them as member dependencies, and get builds a tracker
 * whose fields injectMembers then fills. attach must run before get or injectMembers, since both
 * read the bindings it stores.
 */
package com.telmevia.brochure.galapagos.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Generated injector for the com.telmevia.brochure.galapagos.analytics.OmnitureTracker. */
public final class OmnitureTracker$$InjectAdapter extends Binding<OmnitureTracker>
    implements Provider<OmnitureTracker>, MembersInjector<OmnitureTracker> {
  private Binding<AnalyticsAppStartCloseMonitor> _appStateMonitor;
  private Binding<AnalyticsOverlayTrackingMonitor> _overlayMonitor;

  public OmnitureTracker$$InjectAdapter() {
    // The true flag marks this binding as a singleton, in line with the class's Singleton
    // annotation.
    super("com.telmevia.brochure.galapagos.analytics.OmnitureTracker", "members/com.telmevia.brochure.galapagos.analytics.OmnitureTracker", true, OmnitureTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _appStateMonitor = (Binding<AnalyticsAppStartCloseMonitor>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.AnalyticsAppStartCloseMonitor", OmnitureTracker.class);
    _overlayMonitor = (Binding<AnalyticsOverlayTrackingMonitor>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.AnalyticsOverlayTrackingMonitor", OmnitureTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members set rather than getBindings because they are assigned to fields
    // after construction, not passed to the constructor.
    injectMembersBindings.add(_appStateMonitor);
    injectMembersBindings.add(_overlayMonitor);
  }

  @Override
  public OmnitureTracker get() {
    // The no-argument constructor leaves both monitor fields unset until injectMembers runs.
    OmnitureTracker result = new OmnitureTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OmnitureTracker object) {
    object._appStateMonitor = _appStateMonitor.get();
    object._overlayMonitor = _overlayMonitor.get();
  }

}
