/*
 * Creates AuthenticationHandler objects for an AuthenticationFragment, giving each one the
 * LibraryModel that field injection puts into this single shared factory.
 */
package com.telmevia.brochure.galapagos.auth;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intended as a service locator for the AuthenticationHandler
 */
@Singleton
public class AuthenticationHandlerFactory {
	@Inject LibraryModel _libraryModel;
	
	@Inject
	public AuthenticationHandlerFactory() {
	}
	
	/**
	 * Needs _libraryModel to be injected first. On an instance made with plain new and never
	 * injected, the handler receives null.
	 */
	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment) {
		return new AuthenticationHandler(authFragment, _libraryModel);
	}
}
