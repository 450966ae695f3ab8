package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FolioPart>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructors and fields.
 * <li>Delegating to inject the supertypes.
 * </ul>
 */
public final class FolioPart$$InjectAdapter extends Binding<FolioPart> implements MembersInjector<FolioPart> {
  /**
   * Filled by attach. injectMembers sets the field, then hands off to the ContentImpl members
   * binding.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<ContentImpl> supertype;

  public FolioPart$$InjectAdapter() {
    // No provider key is given, so this binding only injects members of an existing FolioPart and
    // never constructs one.
    super(null, "members/com.telmevia.brochure.galapagos.model.FolioPart", NOT_SINGLETON, FolioPart.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")  // This method defines the generic types
  @Override public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", FolioPart.class);
    supertype = (Binding<ContentImpl>)linker.requestBinding(
        "members/com.telmevia.brochure.galapagos.model.ContentImpl", FolioPart.class, false, true);
  }

  /**
   * Used internally obtain dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPart object) {
    object._fileUtils = _fileUtils.get();
    // Sets the subclass field first, then injects the inherited ContentImpl members.
    supertype.injectMembers(object);
  }

}
