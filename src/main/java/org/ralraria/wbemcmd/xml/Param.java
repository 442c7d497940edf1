/*
 * Holds one method-call parameter: a name, a value string and a mode that decides whether the
 * value is wrapped in VALUE tags when emitted. The two-argument and boolean constructors use
 * VALUENOTSET, and the boolean one stores TRUE or FALSE.
 */
package org.ralraria.wbemcmd.xml;

// Data holder for a method-call parameter name and value
class Param
{
    String argName;
    
    String argValue;
    
    int argMode;
    
    static final int VALUENOTSET = 0;
    
    static final int VALUESET = 1;
    
    Param(String argname, int mode, String value)
    {
        argName = argname;
        
        argValue = value;
        
        argMode = mode;
    }
    
    Param(String argname, String value)
    {
        argName = argname;
        
        argValue = value;
        
        argMode = VALUENOTSET;
    }
    
    Param(String argname, boolean value)
    {
        argName = argname;
        
        if (value)
            argValue = "TRUE";
        else
            argValue = "FALSE";
        
        argMode = VALUENOTSET;
    }
    
    String getArgName()
    {
        return argName;
    }
    
    /**
     * VALUENOTSET wraps the value, so 5 becomes <VALUE>5</VALUE>; any other mode returns it
     * unchanged, and a null value gives the empty string.
     */
    String getArgValue()
    {
        if (argValue != null)
        {
            if (argMode == VALUENOTSET)
                return "<VALUE>" + argValue + "</VALUE>";
            else
                return argValue;
        }
        else
            return "";
    }
};
