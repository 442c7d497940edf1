package org.ralraria.wbemcmd.cimom;

/**
 * Interface implemented by classes that own one or more properties.
 * Property owners can accept change requests.
 *
 * @see ConfigManager
 */
public interface ConfigPropertyOwner {

    /**
     *  Initializes a property.
     *  @param    propertyName      The name of the property to use for initialization.
     *  @param    propertyValue     The value to use for initialization.
     */
    public void initProperty(String propertyName, String propertyValue) 
    throws InvalidPropertyValueException, UnrecognizedPropertyException;

    /**
     *  Updates a property.
     *  @param    propertyName      The name of the property to update.
     *  @param    propertyValue     The new value.
     *  @exception NonUpdatablePropertyException  
     *    The property may not be updated.
     *  @exception InvalidPropertyValueException    
     *    The property does not have one of the list's valid values.
     *  @exception UnrecognizedPropertyException    
     *    The property does not belong to this owner.
     */
    public void updateProperty(String propertyName, String propertyValue) 
    throws NonUpdatablePropertyException, InvalidPropertyValueException, 
           UnrecognizedPropertyException;
}
