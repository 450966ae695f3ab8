/*
 * Cancelable operation that signs in by passing the stored username and password to the injected
 * AuthenticationProvider, with the library model set as its owner.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn
        extends Operation<Void>
{
    private String _username;
    private String _password;

    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;

    protected SignIn(String username, String password)
    {
        super(true);

        _username = username;
        _password = password;
        _isCancelable = true;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // Needs _libraryModel to be injected already when postConstruct is called.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork()
            throws Throwable
    {
        _authenticationProvider.authenticate(_username, _password);

    }
}
