/*
 * Wires LibraryViewModel into the Dagger 1 object graph. attach resolves each dependency binding
 * by key, and getDependencies reports those bindings to the graph, split into what the constructor
 * needs and what the fields need. get builds an instance from the two constructor bindings and
 * then fills the five injected fields. attach must run before get or injectMembers, because until
 * it does every binding field is null.
 */
package com.telmevia.brochure.galapagos.library.model;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.operation.OperationManager;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.RenditionUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} for instances of {@link  com.telmevia.brochure.galapagos.library.model.LibraryViewModel}.
 * This class acts as both a {@code Provider} and a {@code MembersInjector}. From {@link
 * #get}, it uses the {@link  com.telmevia.brochure.galapagos.library.model.LibraryViewModel}
 * injectable constructor to create an instance. From {@link #injectMembers}, it injects each of the
 * {@code @Inject}-annotated fields.
 */
public final class LibraryViewModel$$InjectAdapter
  extends Binding<LibraryViewModel>
  implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel>
{
  /**
   * Bindings prefixed parameter_ feed the constructor, and those prefixed field__ feed the view
   * model's fields of the same names.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<LibraryModel> parameter_libraryModel;
  private Binding<LibraryModel> field__libraryModel;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<RenditionUtils> field__renditionUtils;
  private Binding<SettingsService> field__settingsService;
  private Binding<OperationManager> field__operationManager;
  public LibraryViewModel$$InjectAdapter()
  {
    // The first key lets the graph provide whole instances, and the "members/" key lets it inject
    // fields into an existing one. true marks the binding as a singleton, matching the class's
    // @Singleton.
    super("com.telmevia.brochure.galapagos.library.model.LibraryViewModel", "members/com.telmevia.brochure.galapagos.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }
  @Override public void attach(Linker linker)
  {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", LibraryViewModel.class);
    // LibraryModel is requested twice under the same key, so the constructor argument and the
    // _libraryModel field each get their own binding reference.
    parameter_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", LibraryViewModel.class);
    field__libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", LibraryViewModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    field__renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.RenditionUtils", LibraryViewModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", LibraryViewModel.class);
    field__operationManager = (Binding<OperationManager>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationManager", LibraryViewModel.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings, so
    // the graph links exactly what get and injectMembers each read.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_libraryModel);
    injectMembersBindings.add(field__libraryModel);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__renditionUtils);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__operationManager);
  }
  @Override public LibraryViewModel get()
  {
    LibraryViewModel result = new LibraryViewModel(parameter_signalFactory.get(), parameter_libraryModel.get());
    // Field injection follows construction, so any value the constructor left in these fields is
    // overwritten with the values from these bindings.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(LibraryViewModel object)
  {
    object._libraryModel = field__libraryModel.get();
    object._executor = field__executor.get();
    object._renditionUtils = field__renditionUtils.get();
    object._settingsService = field__settingsService.get();
    object._operationManager = field__operationManager.get();
  }
}
