/*
 * Builds META-INF/module.xml for a project's jar from its manifest.duetmf and stores it in the jar
 * through a DuetJarWriter. readDocument drives the run: it resolves the META-INF paths, and
 * loadManifestFile turns the manifest's main-section attributes into a DOM header element kept in
 * headerElement. writeXML then writes a fixed preamble, that header, an optional type-info block
 * and a reference to components.xml into a temp file. writeDestinationFile copies that file into
 * the jar and deletes it. writeXML clears headerElement when it finishes, so every write must
 * follow a fresh loadManifestFile call.
 */
package com.evvato.util.cafeduet2.jarEncrypt;

import com.evvato.util.cafeduet2.manifest.ManifestEntry;
import com.evvato.util.cafeduet2.manifest.ManifestException;
import com.evvato.util.cafeduet2.manifest.ManifestFile;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class ModuleXML {

	private static final String XML_HEADER				= "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n";
	/**
	 * Declares the external entity "components" for components.xml; COMPONENTS_TAG only references
	 * it, so the components file is never read or copied here and is pulled in wherever module.xml
	 * is parsed with entity expansion.
	 */
	private static final String DOCTYPE_ENTRY			= "<!DOCTYPE module [<!ENTITY components SYSTEM \"components.xml\">]>\r\n";
	private static final String DEVMODULE_TAG	    	= "<dev:module xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dev=\"http://www.evvato.com/duet/devicesdk\"  xsi:schemaLocation=\"http://www.evvato.com/duet/devicesdk/module.xsd\">\r\n";
	private static final String TYPEINFO_TAG            = "\t<dev:type-info>\r\n";
	private static final String TYPEINFOEND_TAG         = "\t</dev:type-info>\r\n";
	private static final String COMPONENTS_TAG			= "\t&components;\r\n";
	private static final String DEVMODULEEND_TAG		= "</dev:module>";
	private static final String DEV_TAG					= "dev:";
	private static final String DEVHEADER_TAG			= "dev:header";
	private static final String COMPONENTS_XML_FILE		= "components.xml";
	private static final String MANIFEST_FILE			= "manifest.duetmf";

	private static final String PREFIX          = "duet"; // tmp file prefix
	private static final String SUFFIX          = ".tmp"; // tmp file suffix

	/**
	 * Entry path inside the jar under which the generated XML is stored.
	 */
	private static final String MODULE_FILE		  = "META-INF/module.xml";
	/**
	 * Plural names become the parent tags that writerSpecialComponents creates, e.g.
	 * "dev:import-packages".
	 */
	private static final String FILE_DEPENDENCIES = "File-Dependencies";
	private static final String IMPORT_PACKAGES	  = "Import-Packages";
	private static final String EXPORT_PACKAGES	  = "Export-Packages";
	private static final String IMPORT_SERVICES	  = "Import-Services";
	private static final String EXPORT_SERVICES	  = "Export-Services";
	private static final String DEVICE_MODELS	  = "Device-Models";

	/**
	 * Singular names are both the manifest keys matched in loadManifestFile (except
	 * FILE_DEPENDENCIES) and the per-item child tags.
	 */
	private static final String FILE_DEPENDENCY	  = "File-Dependency";
	private static final String IMPORT_PACKAGE	  = "Import-Package";
	private static final String EXPORT_PACKAGE	  = "Export-Package";
	private static final String IMPORT_SERVICE	  = "Import-Service";
	private static final String EXPORT_SERVICE	  = "Export-Service";
	private static final String DEVICE_CATEGORY	  = "Device-Category";
	private static final String DEVICE_MODEL	  = "Device-Model";

	// For Hierarical Tags
	private static final String USER_DEFINES      = "dev:user-defined-entries";
	private static final String USER_DEFINE       = "dev:user-defined-entry";
	private static final String USER_DEFINE_NAME  = "dev:user-defined-entry-name";
	private static final String USER_DEFINE_VALUE = "dev:user-defined-entry-value";

	private static final String MODULE_INITS      = "dev:module-init-entries";
	private static final String MODULE_INIT       = "dev:module-init-entry";
	private static final String MODULE_INIT_NAME  = "dev:module-init-entry-name";
	private static final String MODULE_INIT_VALUE = "dev:module-init-entry-value";
	private static final String MODULE_INIT_DATATYPE = "dev:module-init-entry-datatype";
	private static final String MODULE_INIT_RANGE = "dev:module-init-entry-range";

	/**
	 * Attribute set on a list child when its token carries a second part, e.g. version="...".
	 */
	private static final String REVISION	      = "version";
	private static final String NAME              = "name";

	/**
	 * Absolute paths set by readDocument; an empty string means the file was not found.
	 */
	private String		fComponentFile = "";
	private String		fManifestFile  = "";
	private IProject	fProject = null;
	private DuetJarWriter fJarWriter = null;
	/**
	 * Built by loadManifestFile and consumed by writeXML, which resets it to null.
	 */
	private Element     headerElement = null;
	/**
	 * Written inside dev:type-info; when null the whole type-info block is skipped.
	 */
	private Element     deviceClassElement = null;
    /**
     * Elements from the temp XML files whose name attribute equals this value are left out of the
     * output.
     */
    private String      fDeviceClass = "";
	/**
	 * Each entry is cast to String in writeXML, so it must hold file paths; it is read only when
	 * deviceClassElement is non-null.
	 */
	private Object[]    fTempXMLFiles = null;

	/**
	 * 	ModuleXML
	 *
	 *	Constructor
	 */
	public ModuleXML(IProject project, DuetJarWriter jarWriter, Element element, Object[] tempFiles)
	{
		fProject = project;
		fJarWriter = jarWriter;
        deviceClassElement = element;
		fTempXMLFiles = tempFiles;

		//get the device class name for removal
		try {
            // Any exception from the lookup is ignored and fDeviceClass keeps "". An unset
            // property gives null, and then isDeviceClass matches no element.
            QualifiedName qualifiedname = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.DEVICE_QUALIFIER);
		    fDeviceClass = fProject.getPersistentProperty(qualifiedname);
		} catch (Exception e) {}
	}

	/**
	 * 	readDocument
	 *
	 *	This function returns true if the file was read into a valid
	 * 	XML document successfully.
	 *
	 *	parameter:
	 *	@param		none.
	 *	@return		true, the xml document file load success
	 *				false, load failed.
	 */

	public boolean readDocument() {

		boolean bReturn = false;

		if(fProject == null)
		{
			return bReturn;
		}

		// Both files are looked for in the project's META-INF folder on disk.
		fComponentFile =  fProject.getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP + COMPONENTS_XML_FILE;
		fManifestFile  =  fProject.getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP + MANIFEST_FILE;

		File file = new File(fComponentFile);
		if(!file.exists())
		{
			fComponentFile = "";
		}

		file = new File(fManifestFile);
		if(!file.exists())
		{
			fManifestFile = "";
		}

		// With neither file present there is nothing to write and the method returns false.
		if(fComponentFile.length() == 0 && fManifestFile.length() == 0)
		{
			return bReturn;  //they don't exist
		}

		if(fJarWriter == null)
		{
			return bReturn;
		}

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder  = factory.newDocumentBuilder();
            // This empty document is only a factory for elements; it never gets a root, and
            // headerElement is never attached to it.
            Document doc = builder.newDocument();

            // Only the manifest feeds the header. If components.xml exists but the manifest does
            // not, bReturn stays false and no module.xml is written.
            if(fManifestFile.length() > 0)
            {
    			bReturn = loadManifestFile(doc);
            }

    		if(bReturn)
    		{
    			// A temp file in the system temp directory holds the XML until
    			// writeDestinationFile reads it back into memory.
    			File tempFile = File.createTempFile(PREFIX, SUFFIX);
    			bReturn = writeXML(tempFile.toString());

    			// The temp file is deleted by writeDestinationFile, or here when writeXML failed.
    			if(bReturn)
        			bReturn = writeDestinationFile(tempFile);
    			else
    				tempFile.delete();
    		}

		} catch(ParserConfigurationException e) {
			DuetModulePlugin.logException(e);
			return false;
		} catch(IOException e) {
			DuetModulePlugin.logException(e);
			return false;
		}

		return bReturn;
	}

	/*
	 *
	 * 	loadManifestFile
	 *
	 * 	parameters:
	 *	@param		Document doc		-- temporary xml doc
	 *	@return		true, manifest loaded successfully, otherwise false.
	 */
	private boolean loadManifestFile(Document doc) {

		boolean bReturn = false;
		FileInputStream   fis = null;
		InputStreamReader isr = null;

		try {

		    // The manifest is decoded as UTF-8 regardless of the platform default.
		    fis = new FileInputStream(fManifestFile);
		    isr = new InputStreamReader(fis, "UTF8");
		    ManifestFile current = new ManifestFile(isr);
		    Enumeration keys = current.getMainSection().getAttributeKeys();

            //==============  Create a header element to hold everything.  =================

			headerElement = doc.createElement(DEVHEADER_TAG);

			//=============== create two subelement -- user-defines and module-inits ===============

			Element userDefinedElement = doc.createElement(USER_DEFINES);
            Element moduleInitElement = doc.createElement(MODULE_INITS);

			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();

				String value = current.getMainSection().getAttributeValue(key);
				String name = current.getMainSection().getAttribute(key).getName();
				// The tag name is the manifest name lowercased with the dev: prefix, e.g.
				// "Device-Category" becomes "dev:device-category".
				String newName = DEV_TAG + name.toLowerCase();

        		if(ManifestEntry.isDefaultName(name))
        		{
        			// These names must match the ones writerSpecialComponents tests; otherwise
        			// that method's tag names stay empty.
        			if(name.equalsIgnoreCase(FILE_DEPENDENCIES) ||
        			   name.equalsIgnoreCase(IMPORT_PACKAGE)    ||
        			   name.equalsIgnoreCase(EXPORT_PACKAGE)    ||
        			   name.equalsIgnoreCase(IMPORT_SERVICE)    ||
        			   name.equalsIgnoreCase(EXPORT_SERVICE)    ||
        			   name.equalsIgnoreCase(DEVICE_MODEL) )
        			{
            			writerSpecialComponents(doc, headerElement, name, value);
            			continue;
        			}
        			else if(name.equalsIgnoreCase(DEVICE_CATEGORY))
        			{
        				//process a single line
            			Element newElement = doc.createElement(newName);
            			headerElement.appendChild(newElement);
            			Text textNode = doc.createTextNode(value);
            			newElement.appendChild(textNode);

            			continue;
        			}
        			else
        			{
        				//any other default entry is a single line too
            			Element newElement = doc.createElement(newName);
            			headerElement.appendChild(newElement);
            			Text textNode = doc.createTextNode(value);
            			newElement.appendChild(textNode);

            			continue;
        			}
        		}

        		//=====  Find init-entry  ==========

				String[] values = {""};
				for(int i = 0; i < datatypeArray.length; i++)
				{
					// This is a plain prefix test, so any value beginning with "String", "Integer"
					// or "Boolean" is split, e.g. "Integer,5,0-10" gives {"Integer","5","0-10"}.
					if(value.startsWith(datatypeArray[i]))
					{
						values = splitArrayValues(value, ",", 3);
					}
				}

				// Non-default manifest entries become name/value pairs under
				// dev:user-defined-entries.
				if(values[0].equals(""))
				{  // it's a user define entry
					//process a single line
        			Element newElement = doc.createElement(USER_DEFINE);
        			userDefinedElement.appendChild(newElement);

        			Element childNameElement = doc.createElement(USER_DEFINE_NAME);
        			newElement.appendChild(childNameElement);
        			Text textNode = doc.createTextNode(name);
        			childNameElement.appendChild(textNode);

        			Element childValueElement = doc.createElement(USER_DEFINE_VALUE);
        			newElement.appendChild(childValueElement);
        			Text textNode2 = doc.createTextNode(value);
        			childValueElement.appendChild(textNode2);
				}
				else
				{  // it's a module init entry
					//process a single line
        			Element newElement = doc.createElement(MODULE_INIT);
        			moduleInitElement.appendChild(newElement);

        			Element childNameElement = doc.createElement(MODULE_INIT_NAME);
        			newElement.appendChild(childNameElement);
        			Text textNode = doc.createTextNode(name);
        			childNameElement.appendChild(textNode);

        			Element childDatatypeElement = doc.createElement(MODULE_INIT_DATATYPE);
        			newElement.appendChild(childDatatypeElement);
        			Text textNode0 = doc.createTextNode(values[0]);
        			childDatatypeElement.appendChild(textNode0);

        			Element childValueElement = doc.createElement(MODULE_INIT_VALUE);
        			newElement.appendChild(childValueElement);
        			Text textNode1 = doc.createTextNode(values[1]);
        			childValueElement.appendChild(textNode1);

        			Element childRangeElement = doc.createElement(MODULE_INIT_RANGE);
        			newElement.appendChild(childRangeElement);
        			Text textNode2 = doc.createTextNode(values[2]);
        			childRangeElement.appendChild(textNode2);
				}
			}

			// The two containers are added after all other header children, even when they are
			// empty, so they always close the header.
			headerElement.appendChild(userDefinedElement);
			headerElement.appendChild(moduleInitElement);

			bReturn = true;

    	} catch(ManifestException e) {

    		DuetModulePlugin.logException(e);
    		bReturn = false;

    	} catch(IOException e) {

    		DuetModulePlugin.logException(e);
    		bReturn = false;

        } finally {

			// close the reader
			if(isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
					bReturn = false;
				}
			}
       	 }

        return bReturn;
    }

	/**
	 * Turns one comma-separated manifest value into a parent element with one child per item, e.g.
	 * "Import-Package: a, b" gives dev:import-packages holding two dev:import-package children.
	 */
	private void writerSpecialComponents(Document doc, Element headerElement, String name, String value)
	{
		String newName = "";
		String childName = "";

		if(name.equalsIgnoreCase(FILE_DEPENDENCIES))
		{
			newName = DEV_TAG + FILE_DEPENDENCIES.toLowerCase();
			childName = DEV_TAG + FILE_DEPENDENCY.toLowerCase();
		}
		else if(name.equalsIgnoreCase(IMPORT_PACKAGE))
		{
			newName = DEV_TAG + IMPORT_PACKAGES.toLowerCase();
			childName = DEV_TAG + IMPORT_PACKAGE.toLowerCase();
		}
		else if(name.equalsIgnoreCase(EXPORT_PACKAGE))
		{
			newName = DEV_TAG + EXPORT_PACKAGES.toLowerCase();
			childName = DEV_TAG + EXPORT_PACKAGE.toLowerCase();
		}
		else if(name.equalsIgnoreCase(IMPORT_SERVICE))
		{
			newName = DEV_TAG + IMPORT_SERVICES.toLowerCase();
			childName = DEV_TAG + IMPORT_SERVICE.toLowerCase();
		}
		else if(name.equalsIgnoreCase(EXPORT_SERVICE))
		{
			newName = DEV_TAG + EXPORT_SERVICES.toLowerCase();
			childName = DEV_TAG + EXPORT_SERVICE.toLowerCase();
		}
		else if(name.equalsIgnoreCase(DEVICE_MODEL))
		{
			newName = DEV_TAG + DEVICE_MODELS.toLowerCase();
			childName = DEV_TAG + DEVICE_MODEL.toLowerCase();
		}

		//find the component name and value pair entry, and write to the xml file.
		Element newElement = doc.createElement(newName);   //for multiple-value-component
		headerElement.appendChild(newElement);

		String token;
		String token1;
		String token2;
		// StringTokenizer skips empty tokens, so "a,,b" yields only two children.
		StringTokenizer stok = new StringTokenizer(value,",");
        while(stok.hasMoreTokens())
        {
			Element childElement = doc.createElement(childName);  //for each sub-item
			newElement.appendChild(childElement);

			Text textNode = null;
			token = stok.nextToken().trim();
			// If parseToken2 yields nothing, the whole trimmed token becomes the child text.
			// Otherwise its result becomes the version attribute and parseToken1's result the
			// text.
			token2 = ManifestEntry.parseToken2(token);

			if(token2 == null || token2.length() == 0)
			{
				textNode = doc.createTextNode(token);
			}
			else
			{
				token1 = ManifestEntry.parseToken1(token);
				childElement.setAttribute(REVISION, token2);
				textNode = doc.createTextNode(token1);
			}

			childElement.appendChild(textNode);
		}
	}

	/**
	 * 	writeDestinationFile
	 *
	 *	parameter:
	 *	@param		File file, temporary module.xml.
	 *	@return		true, file save success, otherwise false.
	 */
	private boolean writeDestinationFile(File file) {

		// Loads the whole temp file into memory and hands the bytes to the jar writer as
		// META-INF/module.xml, stamped with the current time.
		boolean 					bReturn = false;
		ByteArrayOutputStream 		output = null;
		BufferedInputStream			contentStream = null;

		try {

			output = new ByteArrayOutputStream();
			contentStream = new BufferedInputStream(new FileInputStream(file.getPath()));

			int chunkSize = 4096;
			byte [] readBuffer = new byte [chunkSize];
			int count;

			while((count = contentStream.read(readBuffer, 0, chunkSize)) != -1)
				output.write(readBuffer, 0, count);

			// Runs only after the full file has been read, so a read error leaves the jar without
			// this entry.
			fJarWriter.write(new Path(MODULE_FILE), output.toByteArray(), System.currentTimeMillis());

			bReturn = true;

		} catch(IOException ex) {

			DuetModulePlugin.logException(ex);
			bReturn = false;

		} finally {

			try {
				if(output != null)
					output.close();
				if(contentStream != null)
					contentStream.close();
			} catch(IOException ex) {
				DuetModulePlugin.logException(ex);
				bReturn = false;
			}

			//delete the temporary file
			if(!file.delete())
			{
	        	System.out.println("Duet.tmp in generating Module.xml process could not be deleted");
			}
		}

		return bReturn;
	}

	/**
	 * 	writeXML
	 *
	 *	parameter:
	 *	@param		String strFile
	 *	@return		true, file save success, otherwise false.
	 */
	private boolean writeXML(String strFile) {

		boolean bReturn = false;

		// Without a loaded header nothing is written and no file is created.
		if(headerElement == null)
			return bReturn;

        FileOutputStream stream = null;
        OutputStreamWriter out  = null;

        try {

    		stream = new FileOutputStream(strFile);

			// make file as utf-8 encoding.
			out = new OutputStreamWriter(stream,DuetUtility.XML_CHARSET);

			out.write(XML_HEADER);
			out.write(DOCTYPE_ENTRY);
			out.write(DEVMODULE_TAG);
        	DuetXMLElementWriter duetwriter = new DuetXMLElementWriter();

        	if(duetwriter != null)
	        {
				//writing main part of the module.xml
	        	duetwriter.write(headerElement, out, 1, "\t");

	        	//writing type-info part of the module.xml
	        	if(deviceClassElement != null)
	        	{
	        		out.write(TYPEINFO_TAG);
	        		duetwriter.write(deviceClassElement, out, 1, "\t");

	        		bReturn = true;

		        	//processing temp file to process all device.xml file info.
	        		String tempFile;
	        		// The loop stops at the first temp file that fails, and that failure becomes
	        		// the method's result.
	        		for (int i = 0; bReturn && i < fTempXMLFiles.length; i++)
	        		{
	        			tempFile = (String) fTempXMLFiles[i];
		        		bReturn = writeTempFileElement(tempFile, duetwriter, out);
	        		}

	        		// The closing tag is written even after a failure, so the file stays
	        		// well-formed but is still reported as failed.
	        		out.write(TYPEINFOEND_TAG);
	        	}

	        	//writing components part of the module.xml
	        	out.write(COMPONENTS_TAG);
				out.write(DEVMODULEEND_TAG);
				out.flush();
        	}
        	else
        		bReturn = false;

		} catch(IOException ex) {
			DuetModulePlugin.logException(ex);
			bReturn = false;
		} finally {
            if(out != null)
            {
				try {
					out.close();
				} catch (IOException ex) {
					DuetModulePlugin.logException(ex);
					bReturn = false;
				}
            }
		}

		//clear header element
		headerElement = null;

		return bReturn;
	}

	/**
	 * True only when the element has a name attribute exactly equal to fDeviceClass; errors are
	 * logged and count as no match.
	 */
	private boolean isDeviceClass(Element parentElement)
	{
		try {
			if (fProject == null || parentElement == null)
	            return false;

	        // get the node's attributes
	        NamedNodeMap attrs = parentElement.getAttributes();
	        Attr attr = (Attr) attrs.getNamedItem(NAME);
	        if (attr != null && (attr.getValue()).equals(fDeviceClass)) {
	            return true;
	        }

		} catch (Exception ex) {
			DuetModulePlugin.logException(ex);
		}

        return false;
    }

	/**
	 * Copies each direct element child of the file's root into the type-info block, skipping the
	 * device class element. A null, empty or missing path counts as success.
	 */
	private boolean writeTempFileElement(String fileName, DuetXMLElementWriter writer, OutputStreamWriter out)
    {
	    try {

	    	if(fileName != null && fileName.length() > 0)
	    	{
		    	File file = new File(fileName);
		    	if(file.exists())
		    	{
			    	//start parsing XML
		    	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    	    // Comments are dropped so that only element nodes remain for the instanceof
		    	    // filter below.
		    	    factory.setIgnoringElementContentWhitespace(true);
		    	    factory.setIgnoringComments(true);
		    	    DocumentBuilder parser = factory.newDocumentBuilder();
		    	    Document document  = parser.parse(file);

			    	//get root element
		    	    Element rootElement = document.getDocumentElement();

			    	//                  start building structure
		    	    NodeList children = rootElement.getChildNodes();

		    	    Element element;
		    		// Text and other non-element children of the root are skipped; only the root's
		    		// direct children are copied, not the root itself.
		    		for (int j = 0; j != children.getLength(); j++) {

		    	        // get a child
		    	        Node child = children.item(j);

		    	        // element node
		    	        if (child instanceof Element) {
		    	            element = (Element) child;
		    	            if(!isDeviceClass(element))
		    	            	writer.write(element, out, 1, "\t");
		    	        }
		    	    }

		    		return true;
		    	}
	    	}

	    	return true;

		}
	    catch (ParserConfigurationException ex) {
	    	// Parse and read errors make this file fail, and they are printed only when the plugin
	    	// is in debug mode.
	    	if (DuetModulePlugin.getDefault().isDebugging()) {
				System.out.println("ParserConfigurationException in processing device xml information.");
			}
		} catch (IOException ex) {
			if (DuetModulePlugin.getDefault().isDebugging()) {
				System.out.println("IOException in processing device xml information.");
			}
		} catch (SAXException ex) {
	    	if (DuetModulePlugin.getDefault().isDebugging()) {
	    		System.out.println("SAXException in processing device xml information.");
	    	}
		}

	    return false;
    }

	/**
	 * 	splitArrayValues
	 *
	 *	parameter:
	 *	@param		String data, original string
	 *	@param		String delim, the delimiter
	 *	@param		int size, the array size
	 *	@return		parsed string array
	 */
	protected String[] splitArrayValues(String data, String delim, int size)
	{
		// Splits into exactly size slots. Earlier slots take single tokens, and the last slot
		// takes everything after the second delimiter; the tail lookup assumes size is 3.
		String[]		values = new String[size];
		int				num = 0;

		// Empty tokens count, so "Integer,,0-10" keeps an empty value slot.
		String[] tokens = data.split(Pattern.quote(delim), -1);
		// Appends one delimiter for each missing token so the tail lookup below still finds a
		// second delimiter: "String" becomes "String,,", and the padded slots get "".
		for(int i = 0; i < size - tokens.length; i++)
		{
			data += delim;
			values[size - i - 1] = "";
		}

		tokens = data.split(Pattern.quote(delim), -1);
		// The copy stops at size tokens, so extra tokens never overflow the array; they are
		// recovered by the tail step below.
		while(num < tokens.length) {

			values[num] = tokens[num];
			num++;
			if(num == size) break;

		}

		// The second delimiter is found after the first one. For "Integer,5,0-10,20" the last slot
		// becomes "0-10,20", keeping later commas.
		num = data.indexOf(delim);
		num = data.indexOf(delim, num + 1);
		if(num >= 0) {
			values[size - 1] = data.substring(num + 1);
			// A tail that starts with the delimiter is emptied, e.g. "String,a,,x" gives a last
			// slot of "" instead of ",x".
			if(values[size - 1].equals(null) || values[size - 1].startsWith(delim)) {
				values[size - 1] = "";
			}
		} else {
			values[size - 1] = "";
		}

		return values;
	}

	/**
	 * Value prefixes that mark a manifest entry as a module-init entry and not a user-defined one.
	 */
	private static final String[] datatypeArray = {
		"String",
		"Integer",
		"Boolean"
	};

}
