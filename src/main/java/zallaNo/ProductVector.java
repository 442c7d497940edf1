/*
 * Builds a list of CIM_Product entries linked to a given element through
 * CIM_ProductPhysicalElements, or an empty list for the caller to fill. It also tells whether a
 * listed product sits at the top of the product hierarchy.
 */
package zallaNo;

import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class ProductVector extends ComponentVector
{

    public ProductVector(CIMObjectPath pack, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        doAssociatorCall(pack, "CIM_ProductPhysicalElements", "CIM_Product");
    }

    public ProductVector(boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    {
        super(vecType, client, nameSpace);
    }

    public boolean isTop(int i)
    throws CIMException
    {
        // Starts empty, so a failed lookup (only traced at level 2) leaves nothing to iterate and
        // the product counts as top-level.
        Enumeration e2 = (new Vector()).elements();
        try
        {
            // The entry plays the child role, so the call returns its parent products, and no
            // parent means top-level.
            e2 = client.associatorNames(getPath(i), "CIM_ProductParentChild", "CIM_Product", "child", null);
        }
        catch(CIMException c)
        {
            Trace.print(2, c.toString());
        }
        if(!e2.hasMoreElements())
            return true;
        return false;
    }
}
