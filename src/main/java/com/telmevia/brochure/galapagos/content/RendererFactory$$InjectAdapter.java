/*
 * Supplies RendererFactory instances to the Dagger object graph. attach looks up one binding per
 * dependency by its type key. get builds the factory through its constructor with the
 * BackgroundExecutor, then fills the five @Inject fields through injectMembers. attach must run
 * before get or injectMembers, because the binding fields stay null until then. getDependencies
 * reports the executor as a construction dependency and the other five as member dependencies.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // The two strings are the key for the provided type and its members-injection key; the true
    // flag marks the binding as a singleton, in line with the @Singleton annotation on
    // RendererFactory.
    super("com.telmevia.brochure.galapagos.content.RendererFactory", "members/com.telmevia.brochure.galapagos.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      // Each request names RendererFactory.class as the requester, so the linker can report which
      // type needed a binding that cannot be found.
      executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", RendererFactory.class);
      pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.telmevia.brochure.galapagos.pdf.PdfManager", RendererFactory.class);
      folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", RendererFactory.class);
      bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", RendererFactory.class);
      threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils", RendererFactory.class);
      fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", RendererFactory.class);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only the executor counts as a get-dependency because it is the constructor argument; the
      // other five are needed only when members are injected.
      getBindings.add(executorBinding);
      injectMembersBindings.add(pdfManagerBinding);
      injectMembersBindings.add(folioViewUtilsBinding);
      injectMembersBindings.add(bitmapFactoryBinding);
      injectMembersBindings.add(threadUtilsBinding);
      injectMembersBindings.add(fileUtilsBinding);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RendererFactory get() {
    // The constructor builds both schedulers from the executor before any field is injected, so
    // constructor code cannot rely on the injected fields.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(RendererFactory object) {
      // These direct assignments need package access, which is why the injected fields of
      // RendererFactory are not private.
      object._pdfManager = pdfManagerBinding.get();
      object._folioViewUtils = folioViewUtilsBinding.get();
      object._bitmapFactory = bitmapFactoryBinding.get();
      object._threadUtils = threadUtilsBinding.get();
      object._fileUtils = fileUtilsBinding.get();
  }

}
