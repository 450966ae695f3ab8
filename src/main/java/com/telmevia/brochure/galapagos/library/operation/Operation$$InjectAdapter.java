/*
 * Supplies the three injected fields of Operation and can also create a bare Operation through its
 * no-argument constructor. attach resolves the bindings by key, getDependencies reports them, and
 * get or injectMembers copies each bound value into the object. Subclass adapters reach this one
 * through the members key to fill the inherited fields.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Operation>} implementation which satisfies
 * Operation's dependencies, injects dependencies, and provides
 * injectable instances of Operation.
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Registered under both the provide key for Operation<T> and the members key, so it serves
    // direct requests and subclass injection alike; NOT_SINGLETON means each get yields a new
    // Operation.
    super("com.telmevia.brochure.galapagos.library.operation.Operation<T>", "members/com.telmevia.brochure.galapagos.library.operation.Operation", NOT_SINGLETON, Operation.class);
  }

  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  /**
   * Only injectMembersBindings is filled, because the no-argument constructor takes no bound
   * parameters.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override public Operation get() {
    Operation result = new Operation();
    // postConstruct is not called here, so the signals stay null and the operation is not
    // registered with OperationManager until something else calls it.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
