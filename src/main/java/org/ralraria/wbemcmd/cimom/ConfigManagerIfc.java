package org.ralraria.wbemcmd.cimom;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI Interface for the configuration manager. Facilitates the updating of attributes after
 * the configuration manager has been started.
 *
 * @see ConfigManager
 */
public interface ConfigManagerIfc extends Remote {
  /**
   * Remote callers get the same checked exceptions as ConfigManager.updateProperty, plus
   * RemoteException for transport failures.
   */
  void updateProperty(String propName, String propValue) 
    throws NonUpdatablePropertyException, InvalidPropertyValueException,
           UnrecognizedPropertyException, RemoteException;
}
