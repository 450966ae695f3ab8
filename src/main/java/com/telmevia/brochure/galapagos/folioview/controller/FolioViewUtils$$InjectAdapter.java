package com.telmevia.brochure.galapagos.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils}.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils>
    implements Provider<FolioViewUtils> {
  /** Creates an unlinked Binding. */
  public FolioViewUtils$$InjectAdapter() {
    // Keys the binding by class name and marks it singleton, matching the class annotation.
    super("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", "members/com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", true, FolioViewUtils.class);
  }

  /**
   * Returns a new instance of
   * {@link com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils}.
   */
  @Override
  public FolioViewUtils get() {
    // No injected members, so a plain constructor call is enough.
    return new FolioViewUtils();
  }
}
