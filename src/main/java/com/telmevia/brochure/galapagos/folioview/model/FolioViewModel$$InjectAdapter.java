/*
 * Dagger binding that builds a FolioViewModel through its constructor, passing in the
 * OverlayBindingActionService found in attach. getDependencies lists that service under
 * getBindings because the service is needed to construct the object rather than to fill its
 * fields.
 */
package com.telmevia.brochure.galapagos.folioview.model;

import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binds the FolioViewModel with its corresponding {@link OverlayBindingActionService}.
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel>
    implements Provider<FolioViewModel> {

  private Binding<OverlayBindingActionService> bindingService;

  public FolioViewModel$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching the class's @Singleton annotation.
    super("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", "members/com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
  }

  @Override public FolioViewModel get() {
    // bindingService is resolved only when this runs, so attach must have been called first.
    return new FolioViewModel(bindingService.get());
  }

}
