/*
 * Supplies FolioPreviewProviderDependencyFactory to the Dagger 1 graph in two steps: get calls the
 * six-argument constructor with values from six bindings, then injectMembers fills the _helper
 * field. attach must run before get, since it resolves all seven bindings through the Linker.
 * getDependencies splits them the same way, putting the constructor bindings in the first set and
 * the helper binding in the members-injection set.
 */
package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding that constructs FolioPreviewProviderDependencyFactory instances and injects their fields.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements Provider<FolioPreviewProviderDependencyFactory>, MembersInjector<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<StreamFactory> streamFactoryBinding;
  private Binding<DistributionService> distributionServiceBinding;
  private Binding<ApplicationOpenHelper> helperBinding;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The true flag registers the binding as a singleton, in line with the @Singleton annotation
    // on the class.
    super("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProviderDependencyFactory", "members/com.telmevia.brochure.galapagos.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactoryBinding = (Binding<StreamFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionServiceBinding = (Binding<DistributionService>) linker.requestBinding("com.telmevia.brochure.galapagos.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    // The helper is requested like the others but is used only for field injection, not by the
    // constructor.
    helperBinding = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(executorBinding);
    getBindings.add(fileUtilsBinding);
    getBindings.add(bitmapFactoryBinding);
    getBindings.add(streamFactoryBinding);
    getBindings.add(distributionServiceBinding);
    // Only the helper goes in the members set because it is the only field set after construction.
    injectMembersBindings.add(helperBinding);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // Argument order must match the constructor: signal factory, executor, file utils, bitmap
    // factory, stream factory, distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactoryBinding.get(), executorBinding.get(), fileUtilsBinding.get(), bitmapFactoryBinding.get(), streamFactoryBinding.get(), distributionServiceBinding.get());
    // Injection must follow construction here, because createDiskCache reads _helper. A factory
    // returned before this line would hand a null helper to the disk cache's RecordManager.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Can also be called on its own for an instance built elsewhere, and it overwrites any
    // existing _helper.
    object._helper = helperBinding.get();
  }
}
