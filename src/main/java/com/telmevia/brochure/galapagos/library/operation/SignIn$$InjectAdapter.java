/*
 * Dagger members injector for SignIn: it fills the injected fields of an existing object but
 * cannot create one. attach must run before injectMembers to resolve the AuthenticationProvider,
 * LibraryModel and Operation members bindings. injectMembers then sets the two fields and lets the
 * Operation binding inject the inherited ones.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignIn$$InjectAdapter
    extends Binding<SignIn> implements MembersInjector<SignIn>
{
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<Operation> supertype;

    public SignIn$$InjectAdapter()
    {
        // A null provide key registers only the members key, since SignIn needs a username and
        // password and this binding never constructs it.
        super(null, "members/com.telmevia.brochure.galapagos.library.operation.SignIn", false, SignIn.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", SignIn.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.telmevia.brochure.galapagos.library.model.LibraryModel", SignIn.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", SignIn.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        // All three bindings are reported as members-injection dependencies.
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SignIn object)
    {
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        supertype.injectMembers(object);
    }

}
