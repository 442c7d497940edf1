package client;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**************************************************************************
 *                                                                        *
 * Specialized list class for <SYSTEM> lists.                             *
 *                                                                        *
 **************************************************************************/

public class SysList extends GenericList
{
public SysList(Document d) { super(d,"SYSTEM"); }

public String getName(int i) throws Exception { return getValue(i,"NAME"); }

/** The TYPE attribute (ARRAY, SWITCH, LIBRARY, HBA or VOLS); a host gives an HBA and a VOLS entry of one NAME. */
public String getType(int i) { return getSys(i).getAttribute("TYPE"); }

/**
 * Index i must be within the range of the inherited node list.
 */
public Element getSys(int i) { return (Element) list.item(i); }

public static SysList factory(File f) throws Exception
{
DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
// do not resolve external entities
dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
DocumentBuilder parser = dbf.newDocumentBuilder();
Document t1 = null;
try {
    t1 = parser.parse(f); 
    } catch (IOException c)
	{
	// Only I/O failures are converted here; parse errors from the SAX parser propagate unchanged.
	throw new Exception("Can't read/parse "+f.getName());
	}
return new SysList(t1);
}

}
