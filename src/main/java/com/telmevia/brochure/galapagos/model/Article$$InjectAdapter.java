package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.library.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Injection Adapter for "com.telmevia.brochure.galapagos.model.Article" type declared in the project.
 */
public final class Article$$InjectAdapter extends Binding<Article> implements Provider<Article>, MembersInjector<Article> {
  // Binding declaration for fields marked with @Inject
  private Binding<FolioFactory> _folioFactory;
  private Binding<OperationFactory> _operationFactory;
  // Binding reference to supertype of the injected object
  private Binding<FolioPart> supertype;

  // Constructor
  public Article$$InjectAdapter() {
    // The second key is the members-injection key. false marks this binding as not a singleton.
    super("com.telmevia.brochure.galapagos.model.Article", "members/com.telmevia.brochure.galapagos.model.Article", false, Article.class);
  }

  // Initialize binding keys
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
   _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.model.FolioFactory", Article.class);
   _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", Article.class);
   // The FolioPart members binding fills the superclass's injected fields, which this adapter does
   // not set itself.
   supertype = (Binding<FolioPart>)linker.requestBinding("members/com.telmevia.brochure.galapagos.model.FolioPart", Article.class, false, true);
  }

  // Collect injection provider bindings
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  // This is where we instantiate and inject and object
  @Override
  public Article get() {
    // This uses the package-private no-argument constructor. postConstruct is not called here.
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  // This is where we inject values to the fields marked with @Inject
  @Override
  public void injectMembers(Article object) {
   object._folioFactory = this._folioFactory.get();
   object._operationFactory = this._operationFactory.get();
   // The superclass members are injected after this class's own fields.
   supertype.injectMembers(object);
  }

}
