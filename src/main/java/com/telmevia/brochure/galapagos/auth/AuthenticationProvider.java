package com.telmevia.brochure.galapagos.auth;

import com.telmevia.brochure.galapagos.signal.Signal;

/**
 * Implemented by classes that can authenticate for a corporate account.  
 * 
 */
public interface AuthenticationProvider {
	
	/**
	 * Gets information about whether the user is currently authenticated and that
	 * information may change during the app run.
	 * 
	 * Users of this signal should be aware that there are several possible states
	 * for the authentication data that this boolean signal's value represents:
	 * 
	 * UNKNOWN: You cannot know if there is a current authentication token, e.g.
	 * in the case that you are unable to reach the authentication server, or you
	 * haven't yet had a chance to check on the status.
	 * 
	 * KNOWN: You know for a fact whether the user has a current authentication token.
	 * AUTHENTICATED: You know for a fact that the user has a current authentication token.
	 * NOT AUTHENTICATED: You know for a fact that the user does not have a current authentication token.
	 * EXPIRED: Treat these the same as NOT AUTHENTICATED.
	 * 
	 */
	public Signal<Boolean> getAuthenticationChangedSignal();
	
	/**
	 * Invoke to see if the current auth token is valid (has not expired), as it
	 * still has a chance to expire at any moment.
	 * 
	 * @return - true if we are known to be authenticated as of this
	 * moment, otherwise false.
	 */
	public boolean isAuthenticated();

	/**
	 * Authenticate the user to their corporate identity account.
	 * 
	 * @param userName - the user name for the supplied e-mail
	 * @param password - the corporate account password for the supplied e-mail
	 * 
	 * @return - TRUE if the user is now authenticated.
	 * 
	 * @throws - an exception is thrown if something went wrong during authentication
	 * implying that we don't know if tokens are available or if a local storage 
	 * issue prevented us from saving the login data 
	 */
	public boolean authenticate(String userName, String password) throws Exception;
	
	/**
	 * Removes all knowledge about the user from the authentication provider.
	 */
	public abstract void logout();
}
