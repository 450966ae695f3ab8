/*
 * Feeds the injected fields of a BaseSectionDownload through Dagger's linker. attach looks up
 * bindings for the four field types and for the Operation members binding. getDependencies reports
 * all five as members-injection dependencies, and injectMembers copies each binding's instance
 * into the matching field. attach has to run before injectMembers, since until then the binding
 * fields are null.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** Injection for BaseSectionDownload. */
public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload>
    implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // With no provide key and only a "members/" key, this binding fills the fields of objects made
    // elsewhere instead of constructing them, and it is not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.BaseSectionDownload", false,
        BaseSectionDownload.class);
  }

  /** {@inheritDoc} */
  @Override
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", BaseSectionDownload.class);
    // Requests the superclass's members binding by its "members/" key so that Operation's own
    // injected fields get filled as well.
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/com.telmevia.brochure.galapagos.library.operation.Operation", BaseSectionDownload.class,
        false, true);
  }

  /** {@inheritDoc} */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    // The superclass binding runs after this class's four fields are set, so Operation's injected
    // members are filled on the same object.
    supertype.injectMembers(object);
  }
}
