/*
 * Lets Dagger fill the injected fields of an existing PartDownload. attach asks the Linker for one
 * binding per field type, plus the members binding of Operation. getDependencies reports all nine
 * bindings as needed so the graph links them. injectMembers copies each binding's value into the
 * matching field, then passes the same object to the Operation binding for the superclass fields.
 * attach must run before the other two methods, because until then every binding field is null.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of <code>com.telmevia.brochure.galapagos.library.operation.PartDownload</code>
 */
public final class PartDownload$$InjectAdapter
    extends Binding<PartDownload>
    implements MembersInjector<PartDownload>
{

  // Bindings
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DistributionService> _distributionService;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioXmlReader> _folioXmlReader;
  /**
   * Injects Operation's own fields into the same object; it is requested by its "members/" key
   * rather than as a provider of an Operation.
   */
  private Binding<Operation> supertype;

  public PartDownload$$InjectAdapter()
  {
    // The null provide key and the "members/" key make this a field injector for instances built
    // elsewhere; NOT_SINGLETON means nothing is cached between injections.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.PartDownload", NOT_SINGLETON, PartDownload.class);
  }

  @Override public void attach(Linker linker)
  {
    // Each key is the fully qualified type name, and PartDownload.class is passed as the
    // requester.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.NavigationController", PartDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", PartDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.telmevia.brochure.galapagos.distribution.DistributionService", PartDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", PartDownload.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities", PartDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader", PartDownload.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", PartDownload.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> needed)
  {
    // Every binding requested in attach must be listed here so the linker resolves it before
    // injectMembers runs.
    needed.add(_navigationController);
    needed.add(_executor);
    needed.add(_distributionService);
    needed.add(_instantViewingUtils);
    needed.add(_streamFactory);
    needed.add(_fileUtils);
    needed.add(_articleCacheUtilities);
    needed.add(_folioXmlReader);
    needed.add(supertype);
  }

  @Override public void injectMembers(PartDownload object)
  {
    // Each get() reads from a binding linked in attach; calling this before attach would
    // dereference null fields.
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._distributionService = _distributionService.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioXmlReader = _folioXmlReader.get();
    // Superclass fields are filled after this class's own fields.
    supertype.injectMembers(object);
  }

}
