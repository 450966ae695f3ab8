/*
 * Performs Dagger members injection for PurchasingActivity. attach asks the linker for the
 * PurchasingServiceFactory binding and for DpsFragmentActivity's members binding, and
 * getDependencies reports both. injectMembers sets the activity's own field first and then injects
 * the superclass fields.
 */
package com.telmevia.brochure.galapagos.purchasing;

import com.telmevia.brochure.galapagos.utils.DpsFragmentActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity> implements MembersInjector<PurchasingActivity> {
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<DpsFragmentActivity> supertype;

  public PurchasingActivity$$InjectAdapter() {
    super(null, "members/com.telmevia.brochure.galapagos.purchasing.PurchasingActivity", false, PurchasingActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
    supertype = (Binding<DpsFragmentActivity>)linker.requestBinding("members/com.telmevia.brochure.galapagos.utils.DpsFragmentActivity", PurchasingActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchasingActivity object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    supertype.injectMembers(object);
  }

}
