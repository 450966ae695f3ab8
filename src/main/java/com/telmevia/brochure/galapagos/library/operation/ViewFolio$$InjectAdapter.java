/*
 * Dagger members injector for ViewFolio. attach resolves the FolioOpenController binding and the
 * Operation members binding, and getDependencies reports both. injectMembers sets the controller
 * field and then lets the parent binding inject the fields Operation declares. attach must run
 * before injectMembers, since the binding fields are null until then.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for {@link ViewFolio}
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio>
{
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<Operation> supertype;

    public ViewFolio$$InjectAdapter() {
        // The null provide key limits this binding to injecting members of existing ViewFolio
        // instances.
        super(null, "members/com.telmevia.brochure.galapagos.library.operation.ViewFolio", false, ViewFolio.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.telmevia.brochure.galapagos.library.FolioOpenController", ViewFolio.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", ViewFolio.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ViewFolio object)
    {
        object._folioOpenController = _folioOpenController.get();
        supertype.injectMembers(object);
    }
}
