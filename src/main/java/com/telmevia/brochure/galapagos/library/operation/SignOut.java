package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import javax.inject.Inject;

/**
 * Signs the user out. Like SignIn it is state-changing on the library model, so no other library
 * operation starts while it runs.
 */
public class SignOut
        extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;

    protected SignOut()
    {
        // true: state-changing, so no other library operation starts while this one runs.
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // Set here, not in the constructor, because the injected library model is only present
        // after construction.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork()
            throws Throwable
    {
        _authenticationProvider.logout();
    }
}
