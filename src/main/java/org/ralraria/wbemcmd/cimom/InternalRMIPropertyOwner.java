package org.ralraria.wbemcmd.cimom;

/**
 * Property owner for the RMI settings of the object manager. INTERNAL_RMI_PORT (the port of the
 * RMI registry, default 1099) and RMISERVER_CONFIG (the configuration of the RMI server, default
 * none) are read at start-up and cannot be updated while the server runs; XML_RMI_ENABLED
 * (true or false, default false) and XMLRMISERVER (a host name, default none) can.
 *
 * @see ConfigPropertyOwner
 */
public class InternalRMIPropertyOwner implements ConfigPropertyOwner {

    public static final String PROPERTY_INTERNAL_RMI_PORT = "INTERNAL_RMI_PORT";
    public static final String PROPERTY_RMISERVER_CONFIG = "RMISERVER_CONFIG";
    public static final String PROPERTY_XML_RMI_ENABLED = "XML_RMI_ENABLED";
    public static final String PROPERTY_XMLRMISERVER = "XMLRMISERVER";

    public static final int DEFAULT_INTERNAL_RMI_PORT = 1099;
    public static final boolean DEFAULT_XML_RMI_ENABLED = false;

    /** The port of the RMI registry that CIMServer.main creates unless -r is given. */
    public static int internalRMIPort = DEFAULT_INTERNAL_RMI_PORT;
    /**
     * null means no configuration.
     */
    public static String rmiServerConfig = null;
    public static boolean xmlRMIEnabled = DEFAULT_XML_RMI_ENABLED;
    public static String xmlRMIServer = null;

    /**
     *  Initializes the value for this property; null restores the default.
     */
    public void initProperty(String propertyName, String propertyValue)
    throws InvalidPropertyValueException, UnrecognizedPropertyException {
        if (propertyName.equalsIgnoreCase(PROPERTY_INTERNAL_RMI_PORT)) {
            if (propertyValue == null) {
                internalRMIPort = DEFAULT_INTERNAL_RMI_PORT;
                return;
            }
            int port;
            try {
                // Surrounding blanks are allowed, so " 1099 " is read as 1099.
                port = Integer.parseInt(propertyValue.trim());
            } catch (NumberFormatException e) {
                throw new InvalidPropertyValueException(propertyName, propertyValue);
            }
            // Only the TCP port range 1..65535 is accepted; 0 and negative values are refused.
            if (port < 1 || port > 65535) {
                throw new InvalidPropertyValueException(propertyName, propertyValue);
            }
            internalRMIPort = port;

        } else if (propertyName.equalsIgnoreCase(PROPERTY_RMISERVER_CONFIG)) {
            // Any text is taken as given; null clears it.
            rmiServerConfig = propertyValue;

        } else if (propertyName.equalsIgnoreCase(PROPERTY_XML_RMI_ENABLED)) {
            if (propertyValue == null) {
                xmlRMIEnabled = DEFAULT_XML_RMI_ENABLED;
            } else if (propertyValue.equalsIgnoreCase("TRUE")) {
                xmlRMIEnabled = true;
            } else if (propertyValue.equalsIgnoreCase("FALSE")) {
                xmlRMIEnabled = false;
            } else {
                throw new InvalidPropertyValueException(propertyName, propertyValue);
            }

        } else if (propertyName.equalsIgnoreCase(PROPERTY_XMLRMISERVER)) {
            xmlRMIServer = propertyValue;

        } else {
            // Names match ignoring case; no other name belongs to this owner.
            throw new UnrecognizedPropertyException(propertyName);
        }
    }

    /**
     *  Updates the value for this property. The registry port and the RMI server configuration
     *  are in use once the server runs, so they cannot be updated.
     */
    public void updateProperty(String propertyName, String propertyValue)
    throws NonUpdatablePropertyException, InvalidPropertyValueException,
           UnrecognizedPropertyException {
        // This check comes before initProperty, so even a valid or null value for these two is
        // refused and the field keeps its value.
        if (propertyName.equalsIgnoreCase(PROPERTY_INTERNAL_RMI_PORT)
            || propertyName.equalsIgnoreCase(PROPERTY_RMISERVER_CONFIG)) {
            throw new NonUpdatablePropertyException(propertyName);
        }
        initProperty(propertyName, propertyValue);
    }
}
