/*
 * Reads and writes the components file as a map from component name to DevComponent with its ICSP
 * ports. readDocument fills the map from a given stream or from a file path. The writeDocument
 * methods print the map back as tab-indented XML, either to a PrintWriter or into a workspace
 * IFile. The map is shared state: callers read it, change its components in place, then write it
 * out. Each readDocument clears the map first.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The module's META-INF/components.xml: its device interfaces (components) and the ICSP ports
 * assigned to each. ModuleXML includes the file into module.xml as the entity &components; inside
 * dev:module, so it is a fragment using the dev: prefix declared there:
 * 
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;dev:components&gt;
 * 	&lt;dev:component name="com.evvato.duet.devicesdk.base.Relay"&gt;
 * 		&lt;dev:icsp-port port="1" index="1"/&gt;
 * 	&lt;/dev:component&gt;
 * &lt;/dev:components&gt;
 * </pre>
 */
public class ComponentXML {
	private static final String COMPONENTS_TAG= "dev:components";
	private static final String COMPONENT_TAG= "dev:component";
	private static final String PORT_TAG= "dev:icsp-port";
	/**
	 * Every written line ends in CRLF, whatever the platform.
	 */
	private static final String NEWLINE= "\r\n";

	private String fFileName;
	private InputStream fInput;
	/**
	 * LinkedHashMap keeps file order for writing; a second component with the same name replaces
	 * the first one's value but keeps the first one's position.
	 */
	private final Map<String, DevComponent> fComponents= new LinkedHashMap<String, DevComponent>();

	/**
	 * @param fileName the path of the file to read
	 */
	public ComponentXML(String fileName) {
		fFileName= fileName;
	}

	public ComponentXML(InputStream input) {
		fInput= input;
	}

	/**
	 * The components by name, in the order of the file.
	 */
	public Map<String, DevComponent> getComponentsMap() {
		return fComponents;
	}

	/**
	 * Reads the components; an empty file has none.
	 */
	public void readDocument() throws CoreException {
		// Cleared first, so a reread drops components no longer in the file, and a failed read
		// leaves the map empty.
		fComponents.clear();
		// A given stream takes precedence, and the path is opened only when there is none; the
		// stream is closed in finally, so a stream-built instance is read once.
		InputStream in= fInput;
		try {
			if (in == null)
				in= new FileInputStream(fFileName);
			// The bytes are read once, so they can be tested for blank text and then parsed;
			// whitespace-only content returns with no components instead of failing in the parser.
			byte[] bytes= in.readAllBytes();
			if (new String(bytes, StandardCharsets.UTF_8).trim().length() == 0)
				return;
			// The default factory is not namespace-aware, so names match with their dev: prefix as
			// written, and the fragment parses without the prefix being declared.
			Element root= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
			NodeList components= root.getElementsByTagName(COMPONENT_TAG);
			for (int i= 0; i < components.getLength(); i++) {
				Element element= (Element) components.item(i);
				// An absent name, port or index attribute is read as the empty string.
				DevComponent component= new DevComponent(element.getAttribute("name"));
				NodeList ports= element.getElementsByTagName(PORT_TAG);
				for (int j= 0; j < ports.getLength(); j++) {
					Element port= (Element) ports.item(j);
					component.getIcspList().add(new ICSP_Port(port.getAttribute("port"), port.getAttribute("index")));
				}
				fComponents.put(component.getName(), component);
			}
		} catch (IOException e) {
			throw newCoreException(e);
		} catch (SAXException e) {
			throw newCoreException(e);
		} catch (ParserConfigurationException e) {
			throw newCoreException(e);
		} finally {
			// A failure to close is ignored, so it cannot replace the read's result or exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static CoreException newCoreException(Exception e) {
		return new CoreException(new Status(IStatus.ERROR, DuetModulePlugin.getPluginId(), IStatus.OK, "components.xml: " + e.getMessage(), e));
	}

	public void writeDocument(PrintWriter writer) {
		writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + NEWLINE);
		writer.print("<" + COMPONENTS_TAG + ">" + NEWLINE);
		for (DevComponent component : fComponents.values()) {
			writer.print("\t<" + COMPONENT_TAG + " name=\"" + escape(component.getName()) + "\">" + NEWLINE);
			ArrayList<ICSP_Port> ports= component.getIcspList();
			for (ICSP_Port port : ports)
				writer.print("\t\t<" + PORT_TAG + " port=\"" + escape(port.getPort()) + "\" index=\"" + escape(port.getIndex()) + "\"/>" + NEWLINE);
			writer.print("\t</" + COMPONENT_TAG + ">" + NEWLINE);
		}
		writer.print("</" + COMPONENTS_TAG + ">" + NEWLINE);
	}

	/**
	 * Writes the components into the workspace file; a failure is logged.
	 */
	public void writeDocument(IFile file, boolean force, boolean keepHistory) {
		// The whole text is built in memory and encoded as UTF-8, matching the declaration on its
		// first line.
		StringWriter text= new StringWriter();
		PrintWriter writer= new PrintWriter(text);
		writeDocument(writer);
		writer.flush();
		ByteArrayInputStream stream= new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
		try {
			// setContents for an existing file, create otherwise; a CoreException from either is
			// logged and not passed on.
			if (file.exists())
				file.setContents(stream, force, keepHistory, null);
			else
				file.create(stream, force, null);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

	private static String escape(String value) {
		// & goes first, so the & of entities added after it is not escaped again; e.g. a<b"c
		// becomes a&lt;b&quot;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
