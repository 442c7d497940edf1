/*
 * Collects the storage services hosted on a system through CIM_HostedService, with serviceType
 * choosing configuration services (CONFIG) or capacity-reporting services (CAP).
 */
package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class ServiceVector extends ComponentVector
{
    public static final int CONFIG = 0;
    public static final int CAP = 1;

    public ServiceVector(CIMObjectPath sys, boolean vecType, int serviceType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        // A serviceType other than CONFIG or CAP makes no associator call at all.
        switch(serviceType)
        {
            case CONFIG:
                doAssociatorCall(sys, "CIM_HostedService", "CIM_StorageConfigurationService");
                break;

            case CAP:
                doAssociatorCall(sys, "CIM_HostedService", "CIM_CapacityReportingService");
                break;
        }
    }
}
