/*
 * Fills the static DeviceUtils field of FolioViewUtils through the injection linker: attach must
 * run first to obtain the binding, and inject then reads an instance from it.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import com.telmevia.brochure.galapagos.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioViewUtils$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils.class);
  }

  @Override public void inject() {
    // This writes a static field, so every FolioViewUtils instance sees the same value.
    com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}
