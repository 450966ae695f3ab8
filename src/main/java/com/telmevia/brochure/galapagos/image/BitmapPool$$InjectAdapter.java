/*
 * Builds and injects BitmapPool instances for the dependency graph. attach looks up the
 * DeviceUtils and BitmapUtils bindings by key through the linker, and get creates a BitmapPool
 * with its no-argument constructor and then copies both dependencies into its fields. attach must
 * run before get or injectMembers, or the binding fields are still null.
 */
package com.telmevia.brochure.galapagos.image;

import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements Provider<BitmapPool>, MembersInjector<BitmapPool> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    // The true flag marks the binding as a singleton, which matches the @Singleton annotation on
    // BitmapPool.
    super("com.telmevia.brochure.galapagos.image.BitmapPool", "members/com.telmevia.brochure.galapagos.image.BitmapPool", true, BitmapPool.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.BitmapUtils", BitmapPool.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go only into the member-injection set, since construction takes no
    // arguments and leaves getBindings empty.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  @Override public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(BitmapPool object) {
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
