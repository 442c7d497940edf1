package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/**
 * A list of the FC ports of a system (CIM_SystemDevice to CIM_FCPort), as paths or instances depending on vecType.
 */
public class PortVector extends ComponentVector
{
    /**
     * sys is at any end of CIM_SystemDevice, since no roles are given.
     */
    public PortVector(CIMObjectPath sys, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        doAssociatorCall(sys, "CIM_SystemDevice", "CIM_FCPort");
    }
}
