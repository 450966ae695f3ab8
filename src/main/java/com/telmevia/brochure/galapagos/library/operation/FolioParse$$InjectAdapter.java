package com.telmevia.brochure.galapagos.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the members of {@link FolioParse}. Injection of the superclass
 * members is delegated to the {@link Operation} members binding.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // Null provide key and the "members/" prefix make this a members-only binding: the graph can
    // inject fields into an existing FolioParse but never construct one.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.FolioParse", false, FolioParse.class);
  }

  /**
   * Links to the bindings required by this binding's methods.
   */
  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", FolioParse.class);
    // Operation's members are requested as a separate binding so its own fields get injected too;
    // this binding does not depend on Operation having any.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", FolioParse.class, false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance, delegating to the
   * superclass. This should be invoked after the instance is constructed.
   */
  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    // This class's field is set before the superclass members are injected.
    supertype.injectMembers(object);
  }
}
