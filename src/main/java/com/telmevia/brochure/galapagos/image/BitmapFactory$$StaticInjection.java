/*
 * Dagger static injection for BitmapFactory. attach looks up the DeviceUtils binding, and inject,
 * which must follow it, writes that instance into the static field shared by every BitmapFactory.
 */
package com.telmevia.brochure.galapagos.image;

import com.telmevia.brochure.galapagos.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
