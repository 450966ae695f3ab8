/*
 * Dagger binding for the PdfManager singleton. attach resolves the BackgroundExecutor binding,
 * getDependencies lists it as a field dependency, and get constructs PdfManager and then assigns
 * _backgroundExecutor through injectMembers.
 */
package com.telmevia.brochure.galapagos.pdf;

import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for PdfManager.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  /**
   * Stays null until the linker calls attach, so get and injectMembers depend on attach having run
   * first.
   */
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.pdf.PdfManager", "members/com.telmevia.brochure.galapagos.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    // The field is package-private in PdfManager, which is why this adapter has to sit in the same
    // package.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
