/*
 * Supplies TransactionApi instances to Dagger's object graph. attach asks the Linker for a binding
 * for each of the five injected dependencies and for the JsApiService parent's members. get builds
 * an instance and fills it through injectMembers. attach must run before get or injectMembers,
 * because both read the bindings it stores.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.library.operation.OperationManager;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements Provider<TransactionApi>, MembersInjector<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> superBinding;

  public TransactionApi$$InjectAdapter() {
    // Registers under both the provide key and the members-only key, and the true flag marks the
    // binding as a singleton, in line with TransactionApi's @Singleton annotation.
    super("com.telmevia.brochure.galapagos.jsapi.TransactionApi", "members/com.telmevia.brochure.galapagos.jsapi.TransactionApi", true, TransactionApi.class);
  }

  @Override public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // The members/ key asks only for field injection of the JsApiService parent, not for a way to
    // construct it.
    superBinding = (Binding<JsApiService>) linker.requestBinding("members/com.telmevia.brochure.galapagos.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Every dependency goes into injectMembersBindings because all of them are fields filled after a
   * no-argument constructor, so getBindings stays empty.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(superBinding);
  }

  @Override public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    // The parent's fields are filled after this class's own fields, on the same object.
    superBinding.injectMembers(object);
  }
}
