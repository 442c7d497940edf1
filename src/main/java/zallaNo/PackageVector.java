package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/**
 * A list of the physical packages of a system (CIM_SystemPackaging to CIM_PhysicalPackage), as paths or instances depending on vecType.
 */
public class PackageVector extends ComponentVector
{
    /**
     * sys is at any end of CIM_SystemPackaging, since no roles are given.
     */
    public PackageVector(CIMObjectPath sys, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        doAssociatorCall(sys, "CIM_SystemPackaging", "CIM_PhysicalPackage");
    }
}
