/*
 * Dagger binding that builds AnalyticsApi. attach looks up the TrackerService binding and the
 * members binding of JsApiService, and getDependencies reports both to the linker. get then
 * constructs the object with a TrackerService and fills its inherited fields. The true flag passed
 * to the constructor marks the binding as a singleton, matching the class annotation.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements Provider<AnalyticsApi>, MembersInjector<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.jsapi.AnalyticsApi", "members/com.telmevia.brochure.galapagos.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }
  @Override public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    // Runs after construction so the JsApiService fields are set before the instance is returned;
    // without it those inherited fields stay unset.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }
}
