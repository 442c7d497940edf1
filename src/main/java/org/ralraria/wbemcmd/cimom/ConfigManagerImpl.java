package org.ralraria.wbemcmd.cimom;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implementation of the configuration service.
 *
 * @see ConfigManagerIfc
 */
public class ConfigManagerImpl extends UnicastRemoteObject implements ConfigManagerIfc {
    private ConfigManager configManager;

    /**
     *  Creates a ConfigManagerImpl object that forwards requests to the given
     *  configuration manager.
     *  @param cm   The configuration manager to which requests are forwarded.
     */
    public ConfigManagerImpl(ConfigManager cm) throws RemoteException  {
        // The UnicastRemoteObject constructor exports this object, and a failed export surfaces as
        // RemoteException.
        super();
        // Rejecting null here makes a missing manager fail at construction instead of on the first
        // remote call.
        if (cm == null) {
            throw new NullPointerException();
        }

        configManager = cm;
    }

    /**
     *  Provides the service parts to update properties
     *  from remote callers, and forwards these requests
     *  on to the configuration manager.
     *  @param propertyName the name of the property
     *  @param propertyValue the new property value
     */
    public void updateProperty(String propertyName, String propertyValue) 
    throws NonUpdatablePropertyException, InvalidPropertyValueException,
           UnrecognizedPropertyException, RemoteException {
       // Exceptions from the manager reach the remote caller unchanged.
       configManager.updateProperty(propertyName,propertyValue);
   }
}
