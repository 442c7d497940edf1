/*
 * Sets the two static debug flags in GlobalConfig from the property names DEBUG_XML and
 * DEBUG_XMLDECODE, matched case-insensitively. A null value restores the default, "true" or
 * "false" in any case sets the flag, and any other value raises InvalidPropertyValueException; any
 * other name raises UnrecognizedPropertyException. Updates take the same path as initialization,
 * so both flags can be changed after startup.
 */
package org.ralraria.wbemcmd.cimom;

import org.ralraria.wbemcfg.GlobalConfig;

/**
 * Property owner for debugging settings.
 *
 * @see ConfigPropertyOwner
 */
public class DebugXMLPropertyOwner implements ConfigPropertyOwner {

    /**
     * Used when DEBUG_XML is given a null value, so XML debugging stays on unless a value turns it
     * off.
     */
    public static final boolean DEFAULT_DEBUG_XML = true;
    public static final String PROPERTY_DEBUG_XML = "DEBUG_XML";

    public static final boolean DEFAULT_DEBUG_XMLDECODE = false;
    public static final String PROPERTY_DEBUG_XMLDECODE = "DEBUG_XMLDECODE";


    /**
     *  Initializes the value for this property.
     *  @param propertyName         The name of the property (either PROPERTY_DEBUG_XML
     *  or PROPERTY_DEBUG_XMLDECODE)
     *
     */
    public void initProperty(String propertyName, String propertyValue) 
    throws InvalidPropertyValueException, UnrecognizedPropertyException {
        if (propertyName.equalsIgnoreCase(PROPERTY_DEBUG_XML)) {

            // A null value restores the default instead of keeping the previous setting.
            if (propertyValue==null) {
                GlobalConfig.DEBUG_XML = DEFAULT_DEBUG_XML;

            } else if (propertyValue.equalsIgnoreCase("TRUE")) {
                GlobalConfig.DEBUG_XML = true;

            } else if (propertyValue.equalsIgnoreCase("FALSE")) {
                GlobalConfig.DEBUG_XML = false;

            } else {
                // Values such as "yes" or "1" are rejected, and the flag keeps its prior value.
                throw new InvalidPropertyValueException(propertyName,propertyValue);
            }

        } else if (propertyName.equalsIgnoreCase(PROPERTY_DEBUG_XMLDECODE)) {

            if (propertyValue==null) {
                GlobalConfig.DEBUG_XMLDECODE = DEFAULT_DEBUG_XMLDECODE;

            } else if (propertyValue.equalsIgnoreCase("TRUE")) {
                GlobalConfig.DEBUG_XMLDECODE = true;

            } else if (propertyValue.equalsIgnoreCase("FALSE")) {
                GlobalConfig.DEBUG_XMLDECODE = false;

            } else {
                throw new InvalidPropertyValueException(propertyName,propertyValue);
            }

        } else {

            throw new UnrecognizedPropertyException(propertyName);
        }
    }

    /**
     *  Updates the value for this property.
     *  @param propertyName         The name of the property (either PROPERTY_DEBUG_XML
     *  or PROPERTY_DEBUG_XMLDECODE)
     */
    public void updateProperty(String propertyName, String propertyValue)
    throws  NonUpdatablePropertyException, InvalidPropertyValueException, 
            UnrecognizedPropertyException {
        // Update reuses the initialization checks, so a bad value leaves the flag unchanged;
        // NonUpdatablePropertyException is never thrown here.
        initProperty(propertyName, propertyValue);
    }

}
