package client;

import java.util.Enumeration;
import java.util.StringTokenizer;

import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.client.CIMClient;

/*
 * Prints the instances found below a starting CIMObjectPath and, for each
 * instance, the association classes referring to it together with the
 * associated classes. Class names are taken from the object path strings
 * by tokenizing them at '.'.
 */

class Walker 
{
CIMClient client;
CIMNameSpace ns;
CIMDataType i64 = new CIMDataType(7);
boolean verbose = false;

public Walker(CIMClient client, CIMNameSpace ns)
{
this.client = client;
this.ns = ns;
}

public void walkTree(CIMObjectPath startCOP) throws CIMException
{
String str = "", str1 = "",oldstr = "";
String mainCopStr = null;
StringTokenizer st = null;

// List all instances of the starting cop

Enumeration e = client.enumInstances(startCOP,true);

while(e.hasMoreElements())
	{
    CIMObjectPath cop = (CIMObjectPath) e.nextElement();
    CIMObjectPath vCop = null;
    CIMObjectPath tCop = null;
    // tokenize the path string
    st = new StringTokenizer(cop.toString(),".");
    // The text before the first '.' in the path string is taken as the class name.
    mainCopStr = st.nextToken();
    if (verbose)
		System.out.println("\n-"+cop.toString());
	else
		System.out.println("\n-"+mainCopStr);
    
    
    // list names of the references to this instance of cop
    try 
    	{
    	
    	Enumeration e0 = client.referenceNames(cop,null,null);
    	
    	while (e0.hasMoreElements())
    		{
	    	CIMObjectPath aCop = (CIMObjectPath) e0.nextElement();
	    	st = new StringTokenizer(aCop.toString(),".");
	    	str = st.nextToken();
	    	//skip the association class if it is the same as the previous one
	    	if (str.compareTo(oldstr) != 0)
	    		{
			oldstr = str;
			//count the associated elements of this association class
			int cnt = 0;
		        try
		        	{
				// Associators are looked up by the association class name taken from the reference
				// path.
				Enumeration e1 = client.associatorNames(cop, str, null, null, null); 
				while (e1.hasMoreElements())
			    		{
					CIMObjectPath bCop = (CIMObjectPath) e1.nextElement();
					st = new StringTokenizer(bCop.toString(),".");
			       		str1 = st.nextToken();
					// In verbose mode full paths are printed; this also replaces str, so the next
					// comparison with oldstr uses the full path.
					if (verbose)
						{
						str1 = bCop.toString();
						str = aCop.toString();
						}
					//eliminate self references
					if ((verbose ? cop.toString() : mainCopStr).compareTo(str1) != 0)
						{
						cnt++;
						System.out.println(" |- "+str+" --> "+str1);
						}
			    		}
			    	if (cnt == 0)
			    		{
			    		// Marks an association class that has no associated element other than
			    		// self references.
			    		System.out.println(" |- "+str+" --> ???");
			    		}
			    }
	    	    catch (Exception ex)
	    	    	{
			    System.out.println(" |- "+str+" --> "+ex);
			    }
	    		}
		}
	  }
    catch (Exception e1) 
		{
		// instances whose references cannot be enumerated are skipped
		}  
	}
}

}
