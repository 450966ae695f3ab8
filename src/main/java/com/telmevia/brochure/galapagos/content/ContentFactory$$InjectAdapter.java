/*
 * Registers ContentFactory with a Dagger object graph. attach asks the linker for one binding per
 * dependency, keyed by fully qualified type name, and getDependencies reports those five bindings
 * as members-injection dependencies. get builds a ContentFactory with its no-argument constructor
 * and then hands it to injectMembers, which copies each binding's value into the matching field.
 * attach must run before get or injectMembers; until then the binding fields are null.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.pdf.PdfManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's javac annotation processor.
 * Corresponding EL Class: com.telmevia.brochure.galapagos.content.ContentFactory
 *
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;

  public ContentFactory$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag and the class;
    // passing true matches the @Singleton annotation on ContentFactory.
    super("com.telmevia.brochure.galapagos.content.ContentFactory", "members/com.telmevia.brochure.galapagos.content.ContentFactory", true, com.telmevia.brochure.galapagos.content.ContentFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override public void attach(Linker linker) {
    // ContentFactory.class is passed as the class that requires each binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.content.RendererFactory", com.telmevia.brochure.galapagos.content.ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", com.telmevia.brochure.galapagos.content.ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", com.telmevia.brochure.galapagos.content.ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.telmevia.brochure.galapagos.pdf.PdfManager", com.telmevia.brochure.galapagos.content.ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.model.FolioViewModel", com.telmevia.brochure.galapagos.content.ContentFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into injectMembersBindings and none into getBindings, because the constructor
    // takes no arguments and every dependency arrives through a field.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override public com.telmevia.brochure.galapagos.content.ContentFactory get() {
    // The factory exists before any field is set, so its constructor cannot rely on injected
    // values.
    com.telmevia.brochure.galapagos.content.ContentFactory result = new com.telmevia.brochure.galapagos.content.ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override public void injectMembers(com.telmevia.brochure.galapagos.content.ContentFactory object) {
    // These writes depend on the fields being package-private, which works because the adapter
    // sits in the same package.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
