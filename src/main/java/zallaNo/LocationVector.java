package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/**
 * A list of the location of a physical package (CIM_PhysicalElementLocation to CIM_Location), as paths or instances depending on vecType.
 */
public class LocationVector extends ComponentVector
{
    /**
     * pack is at any end of CIM_PhysicalElementLocation, since no roles are given.
     */
    public LocationVector(CIMObjectPath pack, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        doAssociatorCall(pack, "CIM_PhysicalElementLocation", "CIM_Location");
    }
}
