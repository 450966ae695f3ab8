/*
 * Builds and member-injects StackDownloadManager for a Dagger 1 object graph. attach resolves six
 * bindings through the linker, each keyed by the dependency's fully qualified type name.
 * getDependencies reports the Context binding as a construction dependency and the other five as
 * member-injection dependencies. get passes the resolved Context to the constructor and then calls
 * injectMembers to fill five package-visible fields. attach must run before get or injectMembers,
 * because the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.content.Context;

import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.utils.NotificationHelper;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link StackDownloadManager}.
 * This facilitates Dependency Injection.
 *
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements Provider<StackDownloadManager>, MembersInjector<StackDownloadManager> {
  /**
   * Each binding field is filled by attach and read by get or injectMembers.
   */
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;

  /**
   * Registers both a provide key and a members key prefixed with "members/", so this one adapter
   * answers requests for a full instance and requests that only inject fields.
   */
  public StackDownloadManager$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.library.operation.StackDownloadManager", "members/com.telmevia.brochure.galapagos.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // StackDownloadManager.class is passed as the requester for every lookup, so a missing binding
    // is reported against that class.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.telmevia.brochure.galapagos.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", StackDownloadManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is the only construction dependency because the constructor takes it; the other five
    // are set as fields, so they go in the members set.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
  }

  @Override
  public StackDownloadManager get() {
    // Construction comes first and field injection second, so the returned instance already has
    // its executor, controller, helpers and factory set.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StackDownloadManager object) {
    // Writes directly to package-visible fields, which requires the adapter to live in the same
    // package as StackDownloadManager.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
  }
}
