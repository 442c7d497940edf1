package org.ralraria.wbemcmd.cimom;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import org.ralraria.wbemcmd.config.ConfigFile;
import org.ralraria.wbemcmd.utils.Log;

/**
 * Configuration manager for the CIM Object Manager. Coordinates the loading, initialization
 * and updating of properties.
 */
public class ConfigManager {

    /* Static with property names */
    private static final String[] PROPERTY_NAMES = new String[] {
        "DEBUG_XML",
        "DEBUG_XMLDECODE",
        "INTERNAL_RMI_PORT",
        "RMISERVER_CONFIG", 
        "XML_RMI_ENABLED",
        "XMLRMISERVER"
        };

    /* Static array of property owner class names. They must match the names one to one,
       so the property at position i of PROPERTY_NAMES is owned by the class at
       position i of this array. */
    private static final String[] PROPERTY_OWNERS = new String[] {
        "org.ralraria.wbemcmd.cimom.DebugXMLPropertyOwner",
        "org.ralraria.wbemcmd.cimom.DebugXMLPropertyOwner",
        "org.ralraria.wbemcmd.cimom.InternalRMIPropertyOwner", 
        "org.ralraria.wbemcmd.cimom.InternalRMIPropertyOwner", 
        "org.ralraria.wbemcmd.cimom.InternalRMIPropertyOwner", 
        "org.ralraria.wbemcmd.cimom.InternalRMIPropertyOwner"
        };

    private java.util.Hashtable propertyOwnerTable = new java.util.Hashtable();
    private ConfigFile configFile;


    /**
     *  Constructs a ConfigManager. The constructor registers the owner of each
     *  known property.
     */
    public ConfigManager() {
        // If the two tables differ in length, no owner is registered at all, so every later load
        // skips all properties and every update is rejected as unrecognized.
        if (PROPERTY_NAMES.length != PROPERTY_OWNERS.length) {
            System.err.println("Internal Error: Property name to owner mismatch.");
            return;
        }
        for(int i = 0; i < PROPERTY_NAMES.length; i++) {
            // Each entry creates its own owner instance, even when consecutive entries name the
            // same class.
            ConfigPropertyOwner propertyOwner = getPropertyOwner(PROPERTY_OWNERS[i]);
            // A class that cannot be loaded or instantiated leaves its property unregistered;
            // loading then skips it and updateProperty reports it as unrecognized.
            if (propertyOwner == null) {
                System.err.println("Could not find config owner object for "+PROPERTY_OWNERS[i]);
                continue;
            }

            // Keys are upper-cased so that lookups are case-insensitive; for example "debug_xml"
            // finds the owner registered for "DEBUG_XML".
            propertyOwnerTable.put(PROPERTY_NAMES[i].toUpperCase(), propertyOwner);
            continue;
        }
    }

    /**
     *  Loads the configuration properties for this manager, using the default config file.
     */
    public void loadConfigProperties() throws IOException, FileNotFoundException {
        loadConfigProperties(null);
    }

    /**
     *  Loads the configuration properties for this manager, using the indicated config file.
     */
    public void loadConfigProperties(String configFileName) throws IOException, FileNotFoundException {

        configFile = new ConfigFile(configFileName);
        // A failed load propagates before any owner is touched, so no property is initialised from
        // a missing or unreadable file.
        try {
            configFile.load();
        } catch(java.io.FileNotFoundException e) {
            throw e;
        } catch(java.io.IOException e) {
            throw e;
        }

        // Every known property is initialised, even one the file does not set; the owner then
        // receives whatever getProperty returned, and DebugXMLPropertyOwner treats null as "use
        // the default".
        for(int i = 0; i < PROPERTY_NAMES.length; i++) {
            String propertyValue = configFile.getProperty(PROPERTY_NAMES[i]);

            ConfigPropertyOwner propertyOwner = (ConfigPropertyOwner) propertyOwnerTable.get(PROPERTY_NAMES[i].toUpperCase());
            if (propertyOwner == null) {
                // ignore properties with no owner.
                continue;
            }

            try {
                propertyOwner.initProperty(PROPERTY_NAMES[i], propertyValue);
            } catch (PropertyException e) {
                // A rejected value is reported and skipped so that the remaining properties still
                // load.
                System.err.println(e.getMessage());
            } 
        }
    }

    /**
     *  Finds a class that implements the ConfigPropertyOwner interface given its static name.
     *  @param  className The class name to use in looking up the class.
     *  @return A ConfigPropertyOwner object that matches the supplied class name.
     */
    private ConfigPropertyOwner getPropertyOwner(String className) {

        // Stays null on any load or instantiation failure after the reason is printed. newInstance
        // needs an accessible no-argument constructor on the owner class.
        ConfigPropertyOwner propertyOwner = null;
        try {
            Class ownerClass = Class.forName(className);
            if (ownerClass == null) {
                System.err.println("Failed to load class: "+className);
            } else {
                propertyOwner = (ConfigPropertyOwner) ownerClass.newInstance();
            }
        } catch ( java.lang.ClassNotFoundException cnfe ) {
            System.err.println("Failed to load configuration owner for "+className);
        } catch ( java.lang.InstantiationException ie ) {
            System.err.println("Failed to instantiate "+ie);
        } catch ( java.lang.IllegalAccessException iae ) {
            System.err.println("Failed to instantiate (IllegalAccessException) "+iae);
        }
        return propertyOwner;
    }

    /**
     *  Records a change to a property. Validates the name and value using the property
     *  owner. The property owner is used to store the change if appropriate.
     *  @param  propertyName  The name of the property to change.
     *  @param  propertyValue The value to set.
     */
    public void updateProperty(String propertyName,  String propertyValue) 
    throws NonUpdatablePropertyException, InvalidPropertyValueException, 
           UnrecognizedPropertyException {

        // propertyName must not be null. Upper-casing matches how the constructor stored the keys.
        ConfigPropertyOwner propertyOwner = (ConfigPropertyOwner) propertyOwnerTable.get(propertyName.toUpperCase());
        if (propertyOwner == null) {
            throw new UnrecognizedPropertyException(propertyName);
        }

        try {
            // The owner's exceptions are logged here and rethrown unchanged, so callers still see
            // which check failed.
            propertyOwner.updateProperty(propertyName, propertyValue);
        } catch (UnrecognizedPropertyException e) {
            Log.println(e.getMessage());
            throw e;
        } catch (InvalidPropertyValueException e) {
            Log.println(e.getMessage());
            throw e;
        } catch (NonUpdatablePropertyException e) {
            Log.println(e.getMessage());
            throw e;
        }
    }

}
