/*
 * Lists the CIM_RemoteServiceAccessPoint entries hosted on an element through
 * CIM_HostedAccessPoint and returns an entry's AccessInfo as its web address.
 */
package zallaNo;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class WebAccessVector extends ComponentVector
{

    public WebAccessVector(CIMObjectPath pack, boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        doAssociatorCall(pack, "CIM_HostedAccessPoint", "CIM_RemoteServiceAccessPoint");
    }

    public String getURL(int index)
    throws CIMException
    {
        String url = getParameterStr(index, "AccessInfo");
        int infoType = getParameterInt(index, "InfoFormat");
        // An InfoFormat other than 200 only prints a warning on stderr, and AccessInfo is still
        // returned unchanged.
        if(infoType != 200)
            System.err.println("Web access url - must be a URL - is " + infoType);
        return url;
    }
}
