/*
 * Injects ArticleParse's XML reader, stream factory, file helper and persistence manager into an
 * already built operation. It then hands the same object to the Operation members binding, so the
 * superclass fields are filled too. There is no get, because the null provide key leaves only
 * field injection, and ArticleParse has no injectable constructor. attach must resolve all five
 * bindings before injectMembers runs.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} for members of {@link  com.telmevia.brochure.galapagos.library.operation.ArticleParse}.
 * From {@link #injectMembers}, it injects the {@code @Inject}-annotated fields of this class
 * first and then invokes {@link #injectMembers} on the
 * "members/com.telmevia.brochure.galapagos.library.operation.Operation" binding to inject
 * its superclass fields.
 */
public final class ArticleParse$$InjectAdapter
  extends Binding<ArticleParse>
  implements MembersInjector<ArticleParse>
{
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;
  public ArticleParse$$InjectAdapter()
  {
    // The null first key means nothing can request an ArticleParse instance from the graph, and
    // false marks the binding as not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.ArticleParse", false, ArticleParse.class);
  }
  @Override public void attach(Linker linker)
  {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.PersistenceManager", ArticleParse.class);
    // The superclass binding is looked up by its "members/" key, which addresses field injection
    // into Operation rather than creation of an instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", ArticleParse.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    // The superclass binding is listed with the field bindings because it is used only inside
    // injectMembers.
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(ArticleParse object)
  {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    // Superclass injection runs last, after this class's own four fields are set.
    supertype.injectMembers(object);
  }
}
