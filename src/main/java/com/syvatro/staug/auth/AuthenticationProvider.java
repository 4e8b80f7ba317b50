package com.syvatro.staug.auth;

import com.syvatro.staug.signal.Signal;

/**
 * AuthenticationProvider describes an interface for authenticating a user against a backend
 * provider by some unknown means.
 */
public interface AuthenticationProvider {
    /**
     * Authenticate the username/password combination against the backend provider.
     * 
     * @param username Username to be authenticated
     * @param password raw password to be authenticated against the backend provider.
     * @return True if authentication was successful, otherwise false.
     * @throws Exception If there was an issue calling the underlying backend authentication provider.
     */
    public boolean authenticate(String username, String password) throws Exception;

    /**
     * Get a signal that dispatches changes to the authentication state. When authentication state
     * changes, the signal payload is a boolean indicated the new state of authentication.
     * 
     * @return a Signal objet that dispatches authentication state changes.
     */
    public Signal<Boolean> getAuthenticationChangedSignal();

    /**
     * Check to see if the authentication provider is authenticated.
     * @return true if the provider is authenticated, otherwise false.
     */
    public boolean isAuthenticated();
    
    /**
     * Remove any authentication data from the provider.
     */
    public void logout();
}
