/*
 * Dagger members injector for ArticleInfoView: attach asks the linker for the BackgroundExecutor
 * binding, getDependencies reports it as an injected dependency, and injectMembers writes that
 * binding's value into the view's package-visible _executor field, so attach must run before
 * injectMembers.
 */
package com.telmevia.brochure.galapagos.folioview.view;

import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector that sets the injected fields of ArticleInfoView.
 */
public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  private Binding<BackgroundExecutor> _executor;

  public ArticleInfoView$$InjectAdapter() {
    super(null, "members/com.telmevia.brochure.galapagos.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", ArticleInfoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectedBindings) {
    injectedBindings.add(_executor);
  }

  @Override
  public void injectMembers(ArticleInfoView object) {
    // Asks the binding for a value on every injection; the view's field is not declared private so
    // it can be assigned from here.
    object._executor = _executor.get();
  }
}
