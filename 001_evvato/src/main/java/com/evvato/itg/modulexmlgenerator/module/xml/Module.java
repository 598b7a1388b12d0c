/*
 * Converts a module description between XML text and an in-memory object whose only content is a
 * Header. readXml parses a Reader into a kDOM tree with namespace processing turned on and passes
 * the root element to loadXml, which builds a Header from the child named header. writeXml builds
 * a tree with a dev:module root, lets saveXml add a dev:header child that Header.saveXml fills,
 * serializes it with indentation and writes the text out. Element names carry the dev prefix
 * literally, so the namespace declarations reach the output only through the DTOP text used in
 * place of the bare root tag.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Module implements Serializable {

    private static final long serialVersionUID = -5446840606877201739L;

    /**
     * The constructor sets this to a fresh Header, so it is null only after setHeader(null), and
     * in that case saveXml writes no dev:header element.
     */
    private Header _header;

    /**
     * Start tag with the xsi and dev namespace declarations and the schema location; writeXml uses
     * it in place of the attribute-less root start tag that the serializer writes.
     */
    private final String DTOP = "<dev:module xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
        "xmlns:dev=\"http://www.evvato.com/duet/devicesdk\" " +
        " xsi:schemaLocation=\"http://www.evvato.com/duet/devicesdk/module.xsd\">";

    public Module() {
        super();
        _header = new Header();
    }

    public Header getHeader() {
        return _header;
    }

    /**
     * Walks the direct children of the element, skipping text nodes and any name other than
     * header. Each header element replaces the current Header, so with two of them the last one
     * wins, and without one the existing Header is kept. Any exception, including one from a null
     * argument, is printed and rethrown as an IOException that does not carry it as its cause.
     */
    public void loadXml(Element domElement) throws IOException {
        // Used during processing
        String name = null;
        int count = 0;
        int index = 0;
        try {
            count = domElement.getChildCount();
            for (index = 0; index < count; index++) {
                switch (domElement.getType(index)) {
                case Element.TEXT: {

                    break;
                }
                case Element.ELEMENT: {
                    Element domChild = domElement.getElement(index);
                    if (domChild != null) {
                        name = domChild.getName();
                        if (name.equals("header")) {
                            Header obj = new Header();
                            obj.loadXml(domChild);
                            setHeader(obj);
                        }
                    }

                    break;
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    /**
     * Reads XML configuration
     * 
     * @param in |Reader|
     * @exception IOException
     * @exception XmlPullParserException
     */
    public void readXml(Reader in) throws IOException, XmlPullParserException {
        KXmlParser kpp = new KXmlParser();
        Document xmlDoc = new Document();
        Element rootElement = null;
        // With namespaces processed, "dev:header" as writeXml writes it is named "header" here.
        kpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        kpp.setInput(in);
        xmlDoc.parse(kpp);
        rootElement = xmlDoc.getRootElement();
        loadXml(rootElement);
    }

    public void saveXml(Element domElement) throws IOException {
        Element domChild = null;
        try {
            if (getHeader() != null) {
                // The namespace is empty and the prefix is part of the local name, so the name is
                // written verbatim and no namespace declaration is generated for it.
                domChild = domElement.createElement("", "dev:header");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    getHeader().saveXml(domChild);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    public void setHeader(Header header) {
        this._header = header;
    }

    /**
     * Writes current configuration as XML
     * 
     * @param out |Writer|
     * @exception IOException
     */
    public void writeXml(Writer out) throws IOException {

        Document xmlDoc = new Document();
        KXmlSerializer kxs = new KXmlSerializer();
        Element rootElement = xmlDoc.createElement("", "dev:module");

        xmlDoc.addChild(Element.ELEMENT, rootElement);
        saveXml(rootElement);

        StringWriter outputWriter = new StringWriter();
        kxs.setOutput(outputWriter);
        // Indentation adds only whitespace text between elements, and every loadXml in these
        // classes skips text children of container elements, so indented output reads back to the
        // same objects.
        kxs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlDoc.write(kxs);

        String xml = outputWriter.toString();
        xml = StringUtils.replace(xml, "<dev:module>", DTOP);

        // The Writer is closed after writing, so a caller cannot append anything to it afterwards.
        out.write(xml);
        out.flush();
        out.close();
    }

}
