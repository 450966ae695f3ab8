package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the members of {@link FolioPurchase}. Injection of the superclass
 * members is delegated to the {@link Operation} members binding.
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // Null provide key: FolioPurchase is never constructed by the graph, only has its fields
    // filled in.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  /**
   * Links to the bindings required by this binding's methods.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names. Each must resolve when the graph links, or linking this
    // adapter fails.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", FolioPurchase.class);
    // The "members/" key targets Operation's field injection, not its construction, so Operation's
    // own fields are filled as well.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", FolioPurchase.class, false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every injected field is reported as a members dependency, so the graph checks they all
    // resolve before any injection happens.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, delegating to the
   * superclass. This should be invoked after the instance is constructed.
   */
  @Override
  public void injectMembers(FolioPurchase object) {
    // The fields are package-private, which lets this adapter in the same package assign them
    // directly. They are set before the superclass members.
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }
}
