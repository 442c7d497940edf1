/*
 * Builds indented XML text in a string cache and hands it to an OutputHandler only when flushCache
 * is called. pushTag writes an opening tag and pushes its name on an XmlStack; popTag pops the
 * name and writes the matching closing tag, so tags must be closed in reverse order. formXml and
 * formText escape their text; formXmlnoEsc and println do not.
 */
package client;

import org.ralraria.wbemcmd.xml.XMLCIM;

public class PrintBuf 
{
XmlStack stack = new XmlStack();
String outCache;
OutputHandler out;

/**
 * Concatenation copies the whole cache on each call; outCache must not be null, so the constructor
 * sets it empty.
 */
public void cache(String s) { outCache = outCache + s; }

public void flushCache() 
	{
	out.println(outCache);
	outCache = "";
	}

/*---------------------------------------------------------------------------------------*/

public PrintBuf(OutputHandler out)
{
this.out = out;
outCache = "";
stack.clear();
}

/*---------------------------------------------------------------------------------------*/

public void pushTag(String tag) 
	{
	cache(stack.spaces()+"<"+tag+">");
	stack.pushStr(tag);	
	}

/*---------------------------------------------------------------------------------------*/

public void pushTag(String tag,String attr) 
	{
	cache(stack.spaces()+"<"+tag+" "+attr+">");
	stack.pushStr(tag);	
	}

/*---------------------------------------------------------------------------------------*/

public String xmlEsc(String text) { return XMLCIM.xmlCIMEscape.XMLEscape(text); }

/*---------------------------------------------------------------------------------------*/

public void formXml(String tag,String text)
{
cache(stack.spaces()+"<"+tag+">"+
	XMLCIM.xmlCIMEscape.XMLEscape(text)+
	"</"+tag+">");	
}

/*---------------------------------------------------------------------------------------*/

public void println(String text) 
	{
	cache(stack.spaces()+text);
	}

public void formText(String text) { cache(XMLCIM.xmlCIMEscape.XMLEscape(text)); }

/*---------------------------------------------------------------------------------------*/

public void formXmlnoEsc(String tag,String text)
{
cache(stack.spaces()+"<"+tag+">"+text+"</"+tag+">");	
}

/*---------------------------------------------------------------------------------------*/

public void popTag()
	{
	// Popping before reading the indentation gives the closing tag the same stack depth pushTag
	// used for its opening tag.
	String t = (String)stack.pop();
	cache(stack.spaces()+"</"+t+">\n");
	}

}
