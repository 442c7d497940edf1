package org.ralraria.wbemcmd.xml;

/**
 * Checks Basic credentials for the HTTP server. The class named by GlobalConfig.basicAuthModule
 * implements it and has a public no-argument constructor.
 */
public interface Authorizer
{
    /**
     * Called once after the module is loaded.
     */
    public void init();

    /**
     * True when the user and password are accepted.
     */
    public boolean authenticate(String user, String password);

    /**
     * True when OPTIONS requests need credentials too.
     */
    public boolean optionsRequireLogin();
}
