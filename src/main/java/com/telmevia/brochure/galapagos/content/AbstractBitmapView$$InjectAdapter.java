/*
 * Dagger binding that fills AbstractBitmapView's four injected fields during members injection.
 * attach looks up a binding for each field's type through the Linker, getDependencies reports
 * those bindings so the graph can link them, and injectMembers copies each binding's get() into
 * the matching field. attach must run first, since the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
  * A per-Bindings dependency injection adapter.
  */
  public  final class AbstractBitmapView$$InjectAdapter extends Binding<AbstractBitmapView>
    implements MembersInjector<AbstractBitmapView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AbstractBitmapView$$InjectAdapter() {
    // Only a members key is given (provide key null), so the graph cannot construct the view, only
    // inject an existing one.
    super(null, "members/com.telmevia.brochure.galapagos.content.AbstractBitmapView", false, AbstractBitmapView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", AbstractBitmapView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.telmevia.brochure.galapagos.content.MemoryManager", AbstractBitmapView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.BitmapUtils", AbstractBitmapView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", AbstractBitmapView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
    // Only the dependencies set is filled; injectableBindings is left unchanged.
    dependencies.add(_threadUtils);
    dependencies.add(_memoryManager);
    dependencies.add(_bitmapUtils);
    dependencies.add(_folioViewModel);
  }

  @Override
  public void injectMembers(AbstractBitmapView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
