package org.ralraria.wbemcmd.xml;

import java.net.MalformedURLException;

import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMOMHandle;

/**
* Interface class processing wbem requests
*
*/
public interface XMLOperation {

	/**
	 * @param OUT - the writer for the HTTP response
	 * @param req - incoming XML request
	 * @param ch - the cim client
	 */
	public void execute(HTTPWriter OUT,XMLNode req,CIMObjectPath cop, CIMOMHandle ch)
	 throws MalformedURLException, CIMException;
	/**
	 * Handles an extrinsic method call named methodName; as with execute, the response is written
	 * to OUT.
	 */
	public void extrinsicMethod(HTTPWriter OUT,XMLNode req,String methodName, CIMOMHandle ch) throws MalformedURLException, CIMException;

}
