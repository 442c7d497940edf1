/*
 * Fills the list with the CIM_StorageSetting entries that the server enumerates, then traces each
 * one. For OBJPATH lists it uses the two-argument enumInstances form, and for other lists the
 * three-argument form.
 */
package zallaNo;

import java.util.Enumeration;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

public class SettingVector extends ComponentVector
{

    public SettingVector(boolean vecType, CIMClient client, CIMNameSpace nameSpace)
    throws CIMException
    {
        super(vecType, client, nameSpace);
        // A failure is only reported on stderr and not thrown, so the list keeps whatever was
        // added before it and may be empty.
        try
        {
            if(vecType == OBJPATH)
            {
                Enumeration e1 = client.enumInstances(new CIMObjectPath("CIM_StorageSetting"), true);
                do
                {
                    if(!e1.hasMoreElements())
                        break;
                    add(e1.nextElement());
                } while(true);
            } else
            {
                Enumeration e1 = client.enumInstances(new CIMObjectPath("CIM_StorageSetting"), true, false);
                do
                {
                    if(!e1.hasMoreElements())
                        break;
                    add(e1.nextElement());
                } while(true);
            }
        }
        catch(Exception c)
        {
            System.err.println("Could not get any settings (may not be error)");
            c.printStackTrace();
        }
        // These lines print only when the global diagnostic level exceeds 4.
        for(int j = 0; j < size(); j++)
            Trace.print(4, "***Settings: - ret " + j + " : " + get(j).toString());

    }
}
