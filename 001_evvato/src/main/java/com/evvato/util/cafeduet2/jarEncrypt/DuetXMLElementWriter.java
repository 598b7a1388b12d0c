package com.evvato.util.cafeduet2.jarEncrypt;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM element and its subtree as indented XML text with CRLF line ends, the layout of
 * the surrounding tags that ModuleXML and DeviceMetadataXML write themselves. Blank text and
 * comments are dropped; text is trimmed.
 */
public class DuetXMLElementWriter {

	public DuetXMLElementWriter() {
	}

	/**
	 * @param element the element to write
	 * @param out where to write
	 * @param level how many indent strings to put before the element's tags
	 * @param indent the indent string, e.g. "\t"
	 */
	public void write(Element element, Writer out, int level, String indent) throws IOException {
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < level; i++)
			prefix.append(indent);
		out.write(prefix + "<" + element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			out.write(" " + attr.getName() + "=\"" + escape(attr.getValue()) + "\"");
		}

		StringBuilder text = new StringBuilder();
		boolean hasElements = false;
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element)
				hasElements = true;
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		String value = text.toString().trim();

		if (!hasElements) {
			out.write(value.length() == 0 ? "/>\r\n" : ">" + escape(value) + "</" + element.getTagName() + ">\r\n");
			return;
		}
		out.write(">\r\n");
		if (value.length() > 0)
			out.write(prefix + indent + escape(value) + "\r\n");
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element)
				write((Element) children.item(i), out, level + 1, indent);
		}
		out.write(prefix + "</" + element.getTagName() + ">\r\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
