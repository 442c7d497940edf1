/*
 * Lists the storage volumes tied to a given object, through CIM_SystemDevice (SYSVOL) or
 * CIM_AllocatedFromStoragePool (ALLOCFROMPOOL). It also computes a volume's capacity from its
 * block properties.
 */
package zallaNo;

import java.math.BigInteger;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class VolumeVector extends ComponentVector
{
    public static final int SYSVOL = 0;
    public static final int ALLOCFROMPOOL = 1;

    public VolumeVector(CIMObjectPath cop, int volType, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        String assoc = "";
        switch(volType)
        {
            case SYSVOL:
                assoc = "CIM_SystemDevice";
                break;

            case ALLOCFROMPOOL:
                assoc = "CIM_AllocatedFromStoragePool";
                break;
        }
        doAssociatorCall(cop, assoc, "CIM_StorageVolume");
    }

    public BigInteger volSize(int volId)
    throws CIMException
    {
        // The path is used only for the trace line, yet failing to get it ends the whole process
        // with status 1.
        CIMObjectPath p = null;
        try
        {
            p = getPath(volId);
        }
        catch(CIMException ce)
        {
            System.err.println("Error getting CIMObjectPath");
            ce.printStackTrace();
            System.exit(1);
        }
        // Capacity is BlockSize times NumberOfBlocks, done in BigInteger so large products cannot
        // overflow; for example, 512 × 2097152 = 1073741824.
        BigInteger bs = getParameterBI(volId, "BlockSize");
        BigInteger nb = getParameterBI(volId, "NumberOfBlocks");
        Trace.print(4, "VolumeSize of " + p + " : " + bs.multiply(nb));
        return bs.multiply(nb);
    }
}
