import client.PrintBuf;

import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;

import zallaNo.CLParse;
import zallaNo.GlobalConfig;
import zallaNo.SysVector;
import zallaNo.Trace;

/** A main class of the application which mines the CIMOMs
 * classes for data and writes the instance mine XML
 * to standard output.
 * <P>
 * The web browser which displays the report should be using
 * instancemine.xslt to process the output into the final
 * report.
 * <P>
 * All classes are processed, and each instance is reported
 * against the nearest CIM_ class it derives from.
 * 
 */
public class MineClasses {

    /** Main CIMOM handle used while this application focuses on
     * one host.
     */
    CIMClient cc;

    /** Namespace for this mining session. */
    CIMNameSpace ns;

    /** Mapping of CIM class name to the last instance number
     * handed out for that class during the mining process.
     * This is used to produce the alias for each instance and
     * the type of element - which is what this generates - 
     * $Lun1 ,$Lun2 or $Hostcontroller3 etc.
     */
    Hashtable aliases = new Hashtable();

    /** Mapping of an instance path name to an instance definition.
     * This is used to discover aliases of associations which are
     * type Instance .
     * This is a hashtable of CIMInstances.
     */
    Hashtable ins = new Hashtable();

    /** Mapping of an instance path name to an instance definition.
     * This is used to discover aliases of associations type references
     * This is a hashtable of CIMInstances.
     */
    Hashtable assocs = new Hashtable();

    /** List of classes on this host. This is a full list
     * and is lower case, as it is indexed by lower case
     * class name when it is retrieved.
     */
    Hashtable classes = new Hashtable();

    /** Get the "path" name of an object path passed in.
     * This is the class name followed by its keys, lower cased
     * and sorted: ClassName.key1="<value>",key2="<value>".
     * This is used as the index into the ins and assocs
     * hashtables, so we can resolve the reference as the instances
     * are produced.
     */
    public String getPathString(CIMObjectPath path) {
        String name = path.getObjectName();
        String retStr = name + ".";
        Enumeration keys = path.getKeys().elements();
        // A TreeMap sorts the lower-cased key names, so the same keys in any order give the same
        // string, e.g. Tag="a",Id="b" becomes Name.id="b",tag="a".
        TreeMap tree = new TreeMap();
        while (keys.hasMoreElements()) {
            CIMProperty p = (CIMProperty)keys.nextElement();
            
            if (p != null) {
                // Keys with a null value are left out of the string rather than printed as null.
                if (p.getValue() != null) {
                tree.put(p.getName().toLowerCase(), p.getValue().getValue());
            }
            } else {
                System.err.println("Problem with one of the the keys for "+path.toString());
                // A null key entry ends the whole run, since the path string would no longer match
                // the one stored in ins or assocs.
                System.exit(1);
            }
        }

        // Pairs are joined with commas and no comma follows the last one; with no keys the result
        // is just the class name and a dot.
        Iterator tk = tree.keySet().iterator();
        while (tk.hasNext()) {
            String k = (String)tk.next();
            retStr += k+ "=" + "\""+tree.get(k)+"\"";
            if (tk.hasNext()) {
                retStr += ",";
            }
        }
        return retStr;
    }

    /** Generic Constructor saves the handle of the CIMOM
     * we are getting the instances/assoc/classes from.
     * From this point on, all our mining is done against
     * this CIMOM - and we don't care about any others.
     */
    public MineClasses(CIMClient cc, CIMNameSpace ns) throws CIMException {
        this.cc = cc;
        this.ns = ns;

    }


    /** For an instance with this class,
     * print all of the keys and values out.
     * This is used for both instances and associations.
     * Reference keys also carry the alias of the referenced instance.
     */
    void printInstance(PrintBuf out, CIMInstance ci) {
        Vector propList  = ci.getProperties();
        for (int n = 0 ; n < propList.size() ; n ++) {
            CIMProperty p = (CIMProperty) propList.get(n);
            CIMValue v = p.getValue();
            String name = p.getName();

            if ((v != null) && !v.isNullValue() && !v.isEmpty()) { 
                if (v.isArrayValue()) {
                    String vt = v.getType().toString();
                    // Array type names end in a three-character suffix, which is cut off so TYPE
                    // names the element type.
                    vt = vt.substring(0,vt.length()-3);
                    out.pushTag("PARAM.ARRAY","NAME=\""+
                                name +"\""+" TYPE=\""+vt+"\"");
                    Vector values = (Vector) v.getValue();
                    for (int i = 0 ; i < values.size() ; i++) {
                        // Null elements are left out.
                        if (values.get(i) != null) {
                            out.formXml("VALUE", values.get(i).toString());
                        }
                    }
                    out.popTag();
                } else  {
            if (v.getValue() != null) {
                if (p.isKey()) {
                    if (p.isReference()) {
                        CIMObjectPath path = (CIMObjectPath) v.getValue();
                        // The referenced instance must already be in ins with its alias set;
                        // doMine prints every plain instance before any association, and a missing
                        // entry makes ai null and throws.
                        CIMInstance ai = (CIMInstance) ins.get(getPathString(path));
                        out.pushTag("KEY","NAME=\""+name+"\""+" ALIAS=\""+ai.getAlias()+"\"");
                    } else {
                        out.pushTag("KEY","NAME=\""+name+"\"");
                    }

                } else {
                    if (p.isReference()) {
                        out.pushTag("REF","NAME=\""+name+"\"");
                    } else {
                        String vt = v.getType().toString();
                        out.pushTag("VALUE","NAME=\""+
                                    name +"\""+" TYPE=\""+vt+"\"");
                    }
                }
                // Every non-array branch above opens exactly one tag, so this text and the popTag
                // close whichever was opened.
                out.formText(v.getValue().toString());
                out.popTag();
            }
        }
        }
        }


    }

    
    /** For an instance - return which CIM_ class
     * it is an example of.
     */
    String getCimClass(CIMInstance ci) throws CIMException {
        String cn = "";
        String sc = ci.getClassName();
        while (true) {
            // Class names are looked up lower-cased, matching how doMine fills the classes table.
            CIMClass cl = (CIMClass) classes.get(sc.toLowerCase());
            // A class missing from the table makes cl null and this throws, ending the run from
            // the caller's catch.
            cn = cl.getName();
            sc = cl.getSuperClass();
            if (cn.startsWith("CIM_")) {
                break;
            }
            if (sc == null) {
                // No CIM_ ancestor - fall back to the instance's own class
                break;
            }
        }
        // When no CIM_ ancestor exists the instance's own class name is used, so callers cannot
        // rely on a CIM_ prefix.
        if (!cn.startsWith("CIM_")) cn = ci.getClassName();
        return cn;
    }

    /** For an instance with this class,
     * return the Alias used to create/access
     * the instance.
     */
    String getAlias(String cn) {
        String alias = "";
        // The first alias for a name ends in 0 and each later one adds 1, e.g. Lun gives $Lun0,
        // $Lun1, $Lun2.
        if (aliases.containsKey(cn)) {
            int n = ((Integer) aliases.get(cn)).intValue();
            aliases.put(cn,new Integer(++n));
            alias = "$"+cn+""+n;
        } else {
            aliases.put(cn,new Integer(0));
            alias = "$"+cn+""+"0";
        }
        return alias;
    }

    /** For an instance with this class 
     * try to return an ElementName
     */
    String getCaption(String cn, CIMInstance ci) {
        String caption = null;
        // Returns null when ElementName is absent or has no value, so the caller leaves CAPTION
        // out.
        if ((ci.getProperty("ElementName") != null) &&  (ci.getProperty("ElementName").getValue() != null) && (ci.getProperty("ElementName").getValue().getValue() != null) ) {
            caption = ci.getProperty("ElementName").getValue().getValue().toString();
        }
        return caption;
    }

    /** This analyses all classes on the CIMOM which is
     * passed into the class constructor.
     * For each class it reads all the instances it can see
     * and stores them into the ins Hashtable (or assocs for
     * associations) for later processing.
     * Don't print them, as their associations may not be
     * discovered yet.
     */
    public void getClasses() throws CIMException {
        Enumeration e = classes.elements();
        while (e.hasMoreElements()) {
            CIMClass cl = (CIMClass)e.nextElement();
            String nm = cl.getName();
            Trace.print(2,"Looking at:"+nm);
            // Indication classes are skipped before the association check and before any
            // enumeration.
            if (cl.getQualifier("indication") != null) {
                continue;
            }
            if (cl.getQualifier("association") != null) {
                cl.setIsAssociation(true);
            }
// Classes whose instances are skipped
            if (nm.equalsIgnoreCase("CIM_AlertIndication") ||
                nm.equalsIgnoreCase("HPVA_AlertIndication") ||
                nm.equalsIgnoreCase("CIM_Indication") ||

                nm.equalsIgnoreCase("CIM_IndicationFilter") ||
                nm.equalsIgnoreCase("CIM_ManagedElement") ||
                nm.equalsIgnoreCase("CIM_IndicationSubscription") ||
                nm.equalsIgnoreCase("CIM_ProcessIndication") ||
                nm.equalsIgnoreCase("CIM_IndicationHandlerCIMXML")  ||
                nm.equalsIgnoreCase("CIM_CIMXMLCommunicationMechanism")  ||
                nm.startsWith("WBEMServices") ||
                nm.equalsIgnoreCase("Sun_StorEdgeT3_DiscoveryServiceProcess")  ||
                nm.equalsIgnoreCase("Sun_DiscoveryServiceProcess")  ||
                nm.equalsIgnoreCase("CIM_ServiceProcess")
                ) {
                Trace.print(2,"Hacking around CIM_AlertIndication issue");
                continue;
            }
            if (nm.equalsIgnoreCase("__Namespace")) {
                Trace.print(2,"Hacking around __Namespace issue");
                continue;
            }
            Enumeration e1 = null;
        try {
             // The enumeration includes subclass instances, filtered below; any failure here ends
             // the program.
             e1 = cc.enumInstances(new CIMObjectPath(nm),true,false);
            } catch (Exception exce) {
                System.err.println("Error during enum instnces of "+nm+"\n"+exce);
                exce.printStackTrace();
                System.exit(1);
            }

            while (e1.hasMoreElements()) {
                CIMInstance ci = (CIMInstance)e1.nextElement();
                // Only keep instances of exactly this class,
                // so each instance is stored once
                if (!(ci.getClassName().equalsIgnoreCase(nm))) {
                    continue;
                }
                CIMObjectPath path = new CIMObjectPath (ci.getClassName(), ci.getKeyValuePairs());
                if (cl.isAssociation()) {
                    // Instances keyed by the same path string are kept once; later duplicates are
                    // only traced.
                    if (!assocs.containsKey(getPathString(path))) {
                        Trace.print(2,"adding assoc "+getPathString(path));
                        assocs.put(getPathString(path),ci);
                    } else {
                        Trace.print(2,"########Error : contains assoc "+getPathString(path));
                    }
                } else {
                    if (!ins.containsKey(getPathString(path))) {
                        Trace.print(2,"adding "+getPathString(path));
                        ins.put(getPathString(path),ci);
                    } else {
                        Trace.print(2,"### Error: contains "+path);
                    }
                }
            }
        }
    }

    /** This will do the mining and print to STDOUT. */
    public void doMine() throws Exception {

        SysVector sys = null;
        Vector v = new Vector();
        System.err.println("Mining all classes");
        MyStdOutputHandler handler = new MyStdOutputHandler();
        PrintBuf pb = new PrintBuf(handler);
        handler.println("<?xml version=\"1.0\"?>");
        handler.println("<?xml-stylesheet type=\"text/xsl\" href=\"instancemine.xslt\"?>");
        pb.pushTag("INSTANCEMINE");
        
        pb.formXml("HOSTURL",ns.getHost());
        pb.formXml("NS",ns.getNameSpace());
        pb.formXml("DATE",DateFormat.getDateInstance().format(new Date()));
        pb.formXml("TIME",DateFormat.getTimeInstance().format(new Date()));


        // Tables are cleared so a second call on the same object starts aliases again from 0;
        // classes is refilled by put below.
        ins.clear();
        assocs.clear();
        aliases.clear();


        // Get all class names on this host
        CIMObjectPath pth = new CIMObjectPath("");
        // An empty path with the host set asks for every class in the namespace, deep and local
        // only.
        pth.setHost(cc.getNameSpace().getHostURL().toString());
        System.err.println("Getting class defs");
        Enumeration ce =  cc.enumClass(pth,true,true);
        System.err.println("Looking at each class");
        while (ce.hasMoreElements()) {
            CIMClass cl = (CIMClass)ce.nextElement();
            classes.put(cl.getName().toLowerCase(),cl);
        }

        // Now go through every enumeratable instance on the
        // target CIMOM and file it away in a hashtable for safe keeping
        // for when we know how to print it.
        getClasses();

        Enumeration e = ins.elements();
        System.err.println("Printing Instances");
        while (e.hasMoreElements()) {
            CIMInstance ci = (CIMInstance)e.nextElement();
            String realClass = ci.getClassName();
            try {
                String cimClass = getCimClass(ci);
                CIMObjectPath path = new CIMObjectPath (ci.getClassName(), ci.getKeyValuePairs());
                // Dropping the first four characters removes the CIM_ prefix, so CIM_StorageVolume
                // gives StorageVolume aliases; a fallback class name without that prefix loses its
                // first four characters instead.
                String alias =  getAlias(cimClass.substring(4,cimClass.length()));
                Trace.print(2,"   "+cimClass+" : "+alias+" : "+path.toString());
                ci.setAlias(alias);
                // Save the ref so we can get the alias later
                ins.put(getPathString(path),ci);
                
                String caption = getCaption(cimClass,ci);
                if (caption != null) { 
                    pb.pushTag("INSTANCE"," CLASS = \""+cimClass+"\""+
                                      " REALCLASS = \""+realClass+"\""+
                                          " ALIAS = \""+alias+"\""+
                                          " CAPTION = \""+pb.xmlEsc(caption)+"\"");
                } else {
                    pb.pushTag("INSTANCE"," CLASS = \""+cimClass+"\""+
                                      " REALCLASS = \""+realClass+"\""+
                                          " ALIAS = \""+alias+"\"");
                                            
                } 
                pb.formXml("PATH",path.toString());
                printInstance(pb,ci);
                pb.popTag();
                // Each instance is flushed as soon as it closes, so output is written as it goes.
                pb.flushCache();
           } catch (Exception exce) {
                System.err.println("Error Printing instance "+realClass+"\n"+exce);
                exce.printStackTrace();
                System.err.println(ci.toMOF());
                System.exit(1);
            } 

        }

        System.err.println("Printing associations");
        e = assocs.elements();
        while (e.hasMoreElements()) {
            CIMInstance ci = (CIMInstance)e.nextElement();
            try {
            String cimClass = getCimClass(ci);
            String alias =  getAlias(cimClass.substring(4,cimClass.length()));
            String realClass = ci.getClassName();
            Trace.print(2,"   "+cimClass);
            // EXTRA is set when any non-key property has a value, marking associations that carry
            // more than their references.
            boolean flag = false;
            Vector pv = ci.getProperties();
            for (int i = 0 ; i < pv.size() ; i++) {
                CIMProperty p = (CIMProperty)pv.get(i);
                if (p != null) {
                    if (!p.isKey()) {
                        if (p.getValue() != null) {
                            flag = true;
                        }
                    }
                }
            }
            if (flag == true) {
                pb.pushTag("ASSOCIATION"," CLASS = \""+cimClass+"\""+
                                        " ALIAS = \""+alias+"\""+
                                        " REALCLASS = \""+realClass+"\""+
                                        " EXTRA = \"TRUE\"");
            } else {
                pb.pushTag("ASSOCIATION"," CLASS = \""+cimClass+"\""+
                                        " ALIAS = \""+alias+"\""+
                                        " REALCLASS = \""+realClass+"\"");
            }
            printInstance(pb,ci);
            pb.popTag();
            pb.flushCache();
            } catch (Exception exce) {
                System.err.println("Error Printing assocation"+exce);
                exce.printStackTrace();
                System.err.println(ci.toMOF());
                System.exit(1);
            } 

        }

        // Closes INSTANCEMINE, the tag opened first.
        pb.popTag();
        pb.flushCache();

    }

    public static void main(String args[]) {

        // CLParse is built after helpText is set, so this text is what it can show.
        GlobalConfig.helpText = "oh dear - you better read the source";
        CLParse myArgs = new CLParse(args);
        CIMClient myClient=null;
        CIMNameSpace myNs = null;


        try {
            myNs = new CIMNameSpace(myArgs.getHost(),myArgs.getNs());
            myClient = new CIMClient(myNs, myArgs.getUser(), myArgs.getPass());

            MineClasses mm = new MineClasses(myClient,myNs);
            mm.doMine();
        } catch (Exception ce) {
            System.err.println("Error accessing CIMOM:"+ce);
            ce.printStackTrace();
            System.exit(1);
        }

    }
}
