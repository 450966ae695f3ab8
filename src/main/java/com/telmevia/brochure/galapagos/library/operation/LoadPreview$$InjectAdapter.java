/*
 * Fills the four injected fields of an existing LoadPreview from Dagger bindings, then hands the
 * same object to the Operation members binding so the inherited fields are filled too. The linker
 * must call attach first, which resolves every binding by key; getDependencies then reports them,
 * and injectMembers reads each one with get().
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LoadPreview>} implementation which injects
 * LoadPreview's dependencies in its {@code injectMembers(T)}
 * method. Use {@link dagger.ObjectGraph#inject(java.lang.Object)} to inject
 * the dependencies of an existing object instead of calling
 * {@code injectMembers(T)} directly.
 */
public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  /**
   * Members-only binding for the Operation superclass; injectMembers delegates to it instead of
   * assigning the inherited fields here.
   */
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    // The null provide key means this binding only injects members of an instance created
    // elsewhere; it never constructs a LoadPreview, whose constructor needs a folio and an
    // orientation.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.LoadPreview", NOT_SINGLETON, LoadPreview.class);
  }

  @Override public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.telmevia.brochure.galapagos.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Requested with the members key and two extra flags, so the Operation fields are injected
    // through Operation's own adapter.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", LoadPreview.class, false, true);
  }

  /**
   * All five bindings go to injectMembersBindings and none to getBindings, since nothing is built
   * through a constructor here.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_imageloader);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(LoadPreview object) {
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Runs after the subclass fields are set, filling _executor, _operationManager and
    // _signalFactory; without it, Operation's postConstruct would find _signalFactory null.
    supertype.injectMembers(object);
  }

}
