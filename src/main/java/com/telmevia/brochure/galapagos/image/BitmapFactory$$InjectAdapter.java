/*
 * Dagger binding that both creates BitmapFactory instances and fills their injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its fully qualified key.
 * getDependencies then reports those seven bindings as members-injection dependencies so the graph
 * can link them. get constructs a BitmapFactory with its no-argument constructor and passes it to
 * injectMembers, which copies the current value of each binding into the matching package-private
 * field. attach has to run before get or injectMembers, because both read the binding fields it
 * sets.
 */
package com.telmevia.brochure.galapagos.image;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory>
        implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<FolioViewModel> _model;
  private Binding<SettingsService> _settingService;

  public BitmapFactory$$InjectAdapter() {
    // Registers under both the provider key and the members key. The true flag marks the binding
    // as a singleton, matching the Singleton annotation on BitmapFactory.
    super("com.telmevia.brochure.galapagos.image.BitmapFactory", "members/com.telmevia.brochure.galapagos.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its key string and passes BitmapFactory.class as the
    // requester, so the linker can tie an unresolved binding to this class.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", BitmapFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MemoryManager", BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into the get set, because every
    // dependency is a field rather than a constructor parameter.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    // Each get() is evaluated at injection time, so the field receives whatever instance the
    // binding supplies at that moment.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._memoryManager = _memoryManager.get();
  }
}
