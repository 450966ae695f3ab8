/*
 * Dagger members injector for Subscribe. attach resolves bindings for the two injected fields and
 * for the Operation members binding, getDependencies reports them to the graph, and injectMembers
 * fills the fields of an existing instance before handing it to the parent binding. attach must
 * run before injectMembers, because the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector for {@link Subscribe}
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<FolioFactory> _folioFactory;
    private Binding<Operation> supertype;

    public Subscribe$$InjectAdapter() {
        // The provide key is null, so this binding only injects members into a Subscribe built
        // elsewhere, and it is not a singleton.
        super(null, "members/com.telmevia.brochure.galapagos.library.operation.Subscribe", false, Subscribe.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementService", Subscribe.class);
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.model.FolioFactory", Subscribe.class);
        // The parent's members binding lets the fields declared on Operation be injected as well.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", Subscribe.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(Subscribe object)
    {
        object._entitlementService = _entitlementService.get();
        object._folioFactory = _folioFactory.get();
        supertype.injectMembers(object);
    }
}
