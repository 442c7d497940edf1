package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/**
 * A list of storage pools, as paths or instances depending on vecType.
 */
public class PoolVector extends ComponentVector
{
    /**
     * Values for poolType; there is no default branch.
     */
    public static final int SYSPOOL = 0;
    public static final int ALLOCFROMPOOL = 1;

    /**
     * poolType SYSPOOL: the pools hosted by the system cop (CIM_HostedStoragePool);
     * ALLOCFROMPOOL: the pools allocated from the pool cop (CIM_AllocatedFromStoragePool, from
     * Antecedent to Dependent only, so the parent pool is not returned). Any other value leaves
     * the list empty.
     */
    public PoolVector(CIMObjectPath cop, int poolType, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        switch (poolType)
        {
            case SYSPOOL:
                // The system must be at GroupComponent and the pools at PartComponent.
                doAssociatorCall(cop, "CIM_HostedStoragePool", "CIM_StoragePool", "GroupComponent", "PartComponent");
                break;

            case ALLOCFROMPOOL:
                // cop must be at Antecedent, so only pools drawn from cop come back, never the
                // pool cop was drawn from.
                doAssociatorCall(cop, "CIM_AllocatedFromStoragePool", "CIM_StoragePool", "Antecedent", "Dependent");
                break;
        }
    }
}
