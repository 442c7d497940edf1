package org.ralraria.wbemcmd.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.ralraria.wbem.cim.CIMException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the XMLNode tree of a CIM-XML document with the xerces SAX parser. Each element becomes
 * an XMLNode appended to its parent's children, and the text of an element, when it has any, is
 * assigned once the element ends. Neither the DTD nor external entities are loaded.
 */
public class XMLParse {

    /**
     * Null when built for files; only parse() reads it.
     */
    private InputStream in;

    /**
     * A parser for the bodies read from in, one document per call of parse().
     */
    public XMLParse(InputStream in) {
        this.in = in;
    }

    /**
     * A parser for files, see parse(String).
     */
    public XMLParse() {
    }

    /**
     * Reads the stream given to the constructor until it ends and returns the root element.
     * A document that is not well formed gives HTTPException HTTP_ERR_NOTWELLFORMED, status 400.
     */
    public XMLNode parse() throws IOException, HTTPException {
        // The whole body is read first, always into offset 0 of the buffer, then parsed.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int cnt;
        // read returns -1 at the end of the stream. The whole body is held in memory, however
        // large.
        while ((cnt = in.read(buf, 0, buf.length)) >= 0) {
            body.write(buf, 0, cnt);
        }
        try {
            // Because parsing is done from the buffer, the stream has been read to its end even
            // when the document is rejected.
            return parse(new InputSource(new ByteArrayInputStream(body.toByteArray())));
        } catch (SAXException e) {
            // Only parse errors become HTTP 400; read errors pass on as IOException.
            throw new HTTPException("HTTP_ERR_NOTWELLFORMED", 400);
        }
    }

    /**
     * Parses a file and returns its root element. A file that cannot be read or parsed is
     * reported on standard error and gives null.
     */
    public XMLNode parse(String fileName) throws CIMException {
        InputStream fin = null;
        try {
            fin = new FileInputStream(fileName);
            InputSource source = new InputSource(fin);
            // Gives the parser the file's location for relative references and error messages.
            source.setSystemId(new java.io.File(fileName).toURI().toString());
            return parse(source);
        } catch (IOException e) {
            // Failures give null instead of an exception.
            System.err.println("Cannot read " + fileName + ": " + e);
        } catch (SAXException e) {
            System.err.println("Cannot parse " + fileName + ": " + e);
        } finally {
            // The file is closed in every case; a failing close is ignored.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    private XMLNode parse(InputSource source) throws IOException, SAXException {
        SAXParser parser = new SAXParser();
        // Validation, the external DTD and external entities are all switched off, so parsing
        // reads nothing but the document itself.
        parser.setFeature("http://xml.org/sax/features/validation", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        TreeBuilder builder = new TreeBuilder();
        parser.setContentHandler(builder);
        // Only fatalError is overridden; DefaultHandler ignores warnings and recoverable errors.
        parser.setErrorHandler(builder);
        parser.parse(source);
        return builder.root;
    }

    /**
     * Keeps the open elements and their text on two stacks.
     */
    private static class TreeBuilder extends DefaultHandler {
        XMLNode root;
        private Vector nodes = new Vector();
        private Vector texts = new Vector();

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            XMLNode node = new XMLNode(qName, attributes);
            if (nodes.isEmpty()) {
                root = node;
            } else {
                ((XMLNode) nodes.lastElement()).setChild(node);
            }
            nodes.addElement(node);
            // A null slot: a text buffer is made only when characters arrive, so elements without
            // text get no assignText.
            texts.addElement(null);
        }

        public void characters(char[] ch, int start, int length) {
            // Text outside the root element is dropped.
            if (nodes.isEmpty())
                return;
            int top = texts.size() - 1;
            StringBuffer text = (StringBuffer) texts.elementAt(top);
            if (text == null) {
                text = new StringBuffer();
                texts.setElementAt(text, top);
            }
            // SAX may deliver one text in several pieces. Whitespace between child elements also
            // ends up in the parent's text.
            text.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) {
            int top = nodes.size() - 1;
            XMLNode node = (XMLNode) nodes.elementAt(top);
            StringBuffer text = (StringBuffer) texts.elementAt(top);
            if (text != null)
                node.assignText(text.toString());
            nodes.removeElementAt(top);
            texts.removeElementAt(top);
        }

        public void fatalError(org.xml.sax.SAXParseException e) throws SAXException {
            // Rethrown to stop the parse; it then becomes HTTP 400, or a null result for files.
            throw e;
        }
    }
}
