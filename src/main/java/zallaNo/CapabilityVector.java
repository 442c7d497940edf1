package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/**
 * A list of the capabilities of a service or a pool (CIM_ElementCapabilities to CIM_Capabilities), as paths or instances depending on vecType.
 */
public class CapabilityVector extends ComponentVector
{
    /**
     * element is at any end of CIM_ElementCapabilities, since no roles are given.
     */
    public CapabilityVector(CIMObjectPath element, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        // Adds to whatever the list already holds.
        doAssociatorCall(element, "CIM_ElementCapabilities", "CIM_Capabilities");
    }
}
