/*
 * Builds FolioArchive instances for Dagger and fills their injected fields. The linker calls
 * attach first, which resolves one binding for each dependency plus a members binding for the
 * Operation superclass; the binding fields stay null until then, so get and injectMembers depend
 * on attach having run. getDependencies reports all of these bindings as member-injection
 * dependencies. get creates the object through its no-argument constructor and hands it to
 * injectMembers, which assigns each field from its binding and then lets the superclass binding
 * inject the inherited fields.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements Provider<FolioArchive>, MembersInjector<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; the false flag
    // marks the binding as not a singleton, so each get builds a new FolioArchive.
    super("com.telmevia.brochure.galapagos.library.operation.FolioArchive", "members/com.telmevia.brochure.galapagos.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.DownloadManager", FolioArchive.class);
    // The "members/" key binds only Operation's field injection, not a way to construct an
    // Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, because the constructor
    // takes no arguments and dependencies reach the object only through injectMembers.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get() {
    FolioArchive result = new FolioArchive();
    // Fields are injected after construction, so the constructor cannot use any injected
    // dependency.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    // This class's own fields are assigned before the Operation binding injects the inherited
    // ones.
    supertype.injectMembers(object);
  }
}
