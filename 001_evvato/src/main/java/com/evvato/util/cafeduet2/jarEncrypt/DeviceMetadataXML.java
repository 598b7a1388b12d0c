/*
 * Keeps a project's method metadata file, a dot-prefixed file inside the META_INF folder, in step
 * with a temporary doclet XML file. readDocument loads the existing file and, depending on the
 * quick-pack flag, collects its dev:method entries either as DOM elements with signatures or as
 * plain signature strings. writeDocument works from selected IMethod objects, and
 * processDocumentWithoutUI works from the entries readDocument collected. Both parse the temporary
 * file, find the project's device class element, remove unwanted dev:method children, append
 * missing ones and write that class element out. The steps share instance fields, so readDocument
 * must run first because it alone sets the output path, and fMethodTypes keeps growing across
 * calls because nothing clears it.
 */
package com.evvato.util.cafeduet2.jarEncrypt;

import com.evvato.cafeduet.tools.JavaModelUtil;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class DeviceMetadataXML
{
	/**
	 * Base name of the metadata file. readDocument prepends a dot to it.
	 */
	public static final String	DUETJAVADOC_XML				= "javadocdata";
	/**
	 * Opening wrapper that writeXML writes as raw text before the serialized class element.
	 * TYPEINFOEND_TAG closes it, so the two must stay paired.
	 */
	private static final String	TYPEINFO_TAG				= "<dev:type-info xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dev=\"http://www.evvato.com/duet/devicesdk\"  xsi:schemaLocation=\"http://www.evvato.com/duet/devicesdk/deviceclass.xsd\">\r\n";
	private static final String	TYPEINFOEND_TAG				= "</dev:type-info>";
	private static final String	DEVCLASS_TAG				= "dev:class";
	private static final String	DEVMETHODS_TAG				= "dev:methods";
	private static final String	DEVMETHOD_TAG				= "dev:method";
	private static final String	DEVPARAMS_TAG				= "dev:params";
	private static final String	DEVPARAM_TAG				= "dev:param";
	private static final String	METHODVISIBILITY_TAG		= "visibility";
	private static final String	METHODTYPE_TAG				= "type";
	private static final String	METHODNAME_TAG				= "name";

	private IProject			fProject					= null;
	/**
	 * The dev:methods element under fDeviceClassElement that both the removal and the append steps
	 * work on. processMethodsTag creates it when the class has none.
	 */
	private Element				fMethodsElement				= null;
	/**
	 * Set by populateDeviceClassTagTempFile. processMethodsTag needs it non-null, and writeXML
	 * serializes only this element.
	 */
	private Element				fDeviceClassElement			= null;

	/**
	 * Holds ElementType entries: IMethod objects added by writeDocument, or DOM elements added by
	 * readDocument in quick-pack mode.
	 */
	private ArrayList			fMethodTypes				= new ArrayList();
	/**
	 * Signature strings of the form name(types), filled by readDocument only when fFromQuickPack
	 * is false.
	 */
	private ArrayList			fMethodsList				= new ArrayList();
	private boolean				fFromQuickPack				= false;

	/**
	 * Temporary doclet output to merge from. Both merge entry points return early if it is empty
	 * or missing.
	 */
	private String				fJavaDocTempFile			= "";
	/**
	 * Output path, assigned only by readDocument. If readDocument never ran, it stays empty and
	 * writeXML cannot open it.
	 */
	private String				fJavaDocXML					= "";

	/**
	 * Pairs a method source, either an IMethod or a DOM Element, with its signature text and a
	 * flag. isSignatureMatch sets the flag once an existing dev:method covers the entry, and the
	 * append steps then skip it.
	 */
	private class ElementType
	{
		private Object	fObject		= null;
		private boolean	fWritten	= false;
		private String	fSignature	= "";

		public ElementType(Object obj, boolean bWritten, String signature)
		{
			this.fObject = obj;
			this.fWritten = bWritten;
			this.fSignature = signature;
		}

		/**
		 * Leaves the signature empty, which no name(...) signature built in this class can equal.
		 */
		public ElementType(Object obj, boolean bWritten)
		{
			this.fObject = obj;
			this.fWritten = bWritten;
		}

		public Object getElement()
		{
			return fObject;
		}

		public void setElement(Object fObject)
		{
			this.fObject = fObject;
		}

		public boolean isWritten()
		{
			return fWritten;
		}

		public void setWritten(boolean fWritten)
		{
			this.fWritten = fWritten;
		}

		public String getSignature()
		{
			return fSignature;
		}

		public void setSignature(String fSignature)
		{
			this.fSignature = fSignature;
		}

	}

	public DeviceMetadataXML(IProject project, String strJavaDocTempFile, boolean bFromQuickPack)
	{
		this.fProject = project;
		this.fFromQuickPack = bFromQuickPack;
		this.fJavaDocTempFile = strJavaDocTempFile;
	}

	public boolean readDocument()
	{
		boolean bReturn = false;

		File file = null;
		if (this.fProject != null)
		{

			// Builds project location, META_INF folder and the dot-prefixed file name with the
			// platform separator. A missing file returns false.
			this.fJavaDocXML = this.fProject.getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP + "." + DUETJAVADOC_XML;
			file = new File(this.fJavaDocXML);
			if (!file.exists())
				return bReturn;

			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringElementContentWhitespace(true);
				// External general and parameter entities are switched off, so the parse does not
				// resolve external entity content.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				DocumentBuilder parser = factory.newDocumentBuilder();

				Document document = parser.parse(file);
				Element docletElement = document.getDocumentElement();
				NodeList children = docletElement.getChildNodes();
				// Each element child of the root is treated as a class element. Each
				// readMethodsTag result is overwritten and then replaced by true, so any file that
				// parses returns true.
				for (int i = 0; i < children.getLength(); i++)
				{
					Node child = children.item(i);
					if (!(child instanceof Element))
						continue;

					Element element = (Element) child;
					bReturn = readMethodsTag(element);
				}

				bReturn = true;
			}
			catch (ParserConfigurationException e)
			{
				DuetModulePlugin.logException(e);
				bReturn = false;
			}
			catch (IOException e)
			{
				// I/O and parse errors are printed only in debug mode, and they yield false.
				if (DuetModulePlugin.getDefault().isDebugging())
					System.out.println("IOException in processing device xml information.");
				bReturn = false;
			}
			catch (SAXException e)
			{
				if (DuetModulePlugin.getDefault().isDebugging())
					System.out.println("SaxException in processing device xml information.");
				bReturn = false;
			}
		}
		return bReturn;
	}

	/**
	 * Stops at the first dev:methods child, compared case-insensitively, and returns
	 * readMethodTag's result. A class without one counts as success.
	 */
	private boolean readMethodsTag(Element root)
	{
		boolean bReturn = false;

		try
		{
			if (this.fProject == null || null == root)
				return bReturn;

			NodeList children = root.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node child = children.item(j);
				if (!(child instanceof Element))
					continue;

				Element element = (Element) child;
				if (element.getNodeName().compareToIgnoreCase(DEVMETHODS_TAG) == 0)
				{
					bReturn = readMethodTag(element);
					return bReturn;
				}
			}
			bReturn = true;
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}
		return bReturn;
	}

	private boolean readMethodTag(Element methodsList)
	{
		boolean bReturn = false;

		try
		{
			if (this.fProject == null || null == methodsList)
				return bReturn;

			NodeList children = methodsList.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{

				Node child = children.item(j);
				if (!(child instanceof Element))
					continue;

				Element element = (Element) child;
				String strNode = element.getNodeName();
				if (strNode.compareToIgnoreCase(DEVMETHOD_TAG) == 0)
				{

					// Quick-pack mode keeps the DOM element itself so addBaseClassMethodWithoutUI
					// can copy it later. An entry without a name attribute is still added, with an
					// empty signature.
					if (this.fFromQuickPack)
					{
						String strSignature = "";
						NamedNodeMap attrs = element.getAttributes();
						Attr attr = (Attr) attrs.getNamedItem(METHODNAME_TAG);

						if (null != attr)
						{
							strSignature = getMethodSignature(element);
							// Example: a name attribute "setLevel " with two typed dev:param
							// children gives "setLevel(A, B)", where A and B are what
							// DuetUtility.getJavaTypeName returns for each type.
							strSignature = attr.getValue().trim() + "(" + strSignature + ")";

						}

						ElementType type = new ElementType(element, false, strSignature);
						this.fMethodTypes.add(type);
					}
					else
					{

						// Outside quick-pack mode only the signature string is kept, and entries
						// without a name are skipped.
						NamedNodeMap attrs = element.getAttributes();
						Attr attr = (Attr) attrs.getNamedItem(METHODNAME_TAG);

						if (null != attr)
						{
							String strSignature = getMethodSignature(element);
							strSignature = attr.getValue().trim() + "(" + strSignature + ")";
							this.fMethodsList.add(strSignature);
						}
					}
				}
			}

			bReturn = true;
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return bReturn;
	}

	/**
	 * Returns the parameter types of the first dev:params child joined by a comma and space. It
	 * returns the empty string when there is no dev:params child, no typed dev:param, or when an
	 * exception is logged.
	 */
	private String getMethodSignature(Element methodElement)
	{
		String strSignature = "";

		try
		{
			if (this.fProject == null || null == methodElement)
				return strSignature;

			NodeList children = methodElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{

				Node child = children.item(i);
				if (!(child instanceof Element))
					continue;

				strSignature = "";
				Element element = (Element) child;
				String strNode = element.getNodeName();
				if (strNode.compareToIgnoreCase(DEVPARAMS_TAG) == 0)
				{
					// first time to find "dev:params" tag
					NodeList paramsChildren = element.getChildNodes();
					for (int j = 0; j != paramsChildren.getLength(); j++)
					{
						Node paraChild = paramsChildren.item(j);
						if (!(paraChild instanceof Element))
							continue;

						Element paraElement = (Element) paraChild;
						String strParam = paraElement.getNodeName();
						if (strParam.compareToIgnoreCase(DEVPARAM_TAG) == 0)
						{
							NamedNodeMap attrs = paraElement.getAttributes();
							Attr attr = (Attr) attrs.getNamedItem(METHODTYPE_TAG);

							if (null != attr)
							{

								// The first type gets no separator, so types X then Y give "X, Y".
								if (strSignature.length() == 0)
									strSignature = DuetUtility.getJavaTypeName(attr.getValue());
								else
									strSignature = strSignature + ", " + DuetUtility.getJavaTypeName(attr.getValue());
							}
						}
					}
					// Only the first dev:params element counts.
					break;
				}
			}

		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return strSignature;
	}

	/**
	 * Merges the selected methods into the temp file's device class and writes the result to the
	 * path set by readDocument. Only IMethod entries are used. Each step runs only if the previous
	 * one returned true, so the output file is left untouched when an earlier step fails.
	 */
	public boolean writeDocument(Object[] selectedElement)
	{
		File file = null;
		Document document = null;
		Element docletElement = null;
		boolean bReturn = false;

		try
		{
			if (fJavaDocTempFile == null || fJavaDocTempFile.length() <= 0)
				return bReturn;

			file = new File(fJavaDocTempFile);
			if (!file.exists())
				return false;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			factory.setIgnoringComments(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser;
			parser = factory.newDocumentBuilder();

			document = parser.parse(file);
			docletElement = document.getDocumentElement();

			for (int i = 0; i < selectedElement.length; i++)
			{
				if (selectedElement[i] instanceof IMethod)
				{
					IMethod method = (IMethod) selectedElement[i];
					StringBuffer buf = new StringBuffer();
					// This label is what isSignatureMatch compares, ignoring case, against
					// name(types) strings built from existing dev:method entries. The two formats
					// must agree for an existing entry to be kept.
					JavaElementLabels.getMethodLabel(method, JavaElementLabels.M_PARAMETER_TYPES | JavaElementLabels.T_TYPE_PARAMETERS, buf);
					ElementType type = new ElementType(method, false, buf.toString());
					fMethodTypes.add(type);
				}
			}
			bReturn = populateDeviceClassTagTempFile(docletElement);
			if (bReturn)
				bReturn = processMethodsTag();

			if (bReturn)
				bReturn = addBaseClassMethod(document);

			if (bReturn)
				bReturn = writeXML();
		}
		catch (ParserConfigurationException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("ParserConfigurationException in processing device xml information.");
			bReturn = false;
		}
		catch (IOException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("IOException in processing device xml information.");
			bReturn = false;
		}
		catch (SAXException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("SaxException in processing device xml information.");
			bReturn = false;
		}

		return bReturn;

	}

	/**
	 * Appends a dev:method for each ElementType not yet marked written. Each element is cast to
	 * IMethod, as writeDocument supplies; quick-pack DOM entries go through
	 * addBaseClassMethodWithoutUI instead.
	 */
	private boolean addBaseClassMethod(Document doc)
	{
		boolean bReturn = false;
		if (fMethodTypes == null || fMethodsElement == null)
			return bReturn;

		try
		{
			for (int i = 0; i < fMethodTypes.size(); i++)
			{
				if (!(fMethodTypes.get(i) instanceof ElementType))
					continue;
				ElementType type = (ElementType) fMethodTypes.get(i);
				if (type.isWritten())
					continue;
				IMethod method = (IMethod) type.getElement();
				Element methodElement = doc.createElement(DEVMETHOD_TAG);
				fMethodsElement.appendChild(methodElement);
				NamedNodeMap attributes = methodElement.getAttributes();
				Attr visibility = doc.createAttribute(METHODVISIBILITY_TAG);
				// Only protected and public are recorded. For other methods the visibility
				// attribute is still added, but no value is set on it.
				if (Flags.isProtected(method.getFlags()))
				{
					visibility.setValue("protected");
				}
				else
				if (Flags.isPublic(method.getFlags()))
				{
					visibility.setValue("public");
				}
				attributes.setNamedItem(visibility);

				// getReturnType gives a JDT type signature, which is passed through
				// JavaModelUtil.getResolvedTypeName with the declaring type before being written.
				String typename = JavaModelUtil.getResolvedTypeName(method.getReturnType(), method.getDeclaringType());

				Attr returntype = doc.createAttribute(METHODTYPE_TAG);
				returntype.setValue(typename);
				attributes.setNamedItem(returntype);
				Attr name = doc.createAttribute(METHODNAME_TAG);
				name.setValue(method.getElementName());
				attributes.setNamedItem(name);
				if (method.getNumberOfParameters() > 0)
				{
					// This result is overwritten by the true below, so a parameter failure does
					// not stop the write.
					bReturn = addParameterMetadata(doc, methodElement, method);
				}
			}

			bReturn = true;
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
			bReturn = false;
		}

		return bReturn;

	}

	/**
	 * Builds dev:params with one dev:param per parameter in declaration order, holding the
	 * resolved type and the name. The types and names arrays line up by index.
	 */
	private boolean addParameterMetadata(Document doc, Element methodElement, IMethod method)
	{
		boolean bReturn = false;

		if (methodElement == null || method == null)
			return bReturn;

		if (method.getNumberOfParameters() == 0)
			return true;

		try
		{

			Element parametersTag = doc.createElement(DEVPARAMS_TAG);
			methodElement.appendChild(parametersTag);

			String[] types = method.getParameterTypes();
			String[] names = method.getParameterNames();
			IType type = method.getDeclaringType();
			String typename;
			for (int i = 0; i < types.length; i++)
			{
				typename = JavaModelUtil.getResolvedTypeName(types[i], type);
				Element paraElement = doc.createElement(DEVPARAM_TAG);
				parametersTag.appendChild(paraElement);
				NamedNodeMap attributes = paraElement.getAttributes();
				Attr typeAttr = doc.createAttribute(METHODTYPE_TAG);
				typeAttr.setValue(typename);
				attributes.setNamedItem(typeAttr);
				Attr name = doc.createAttribute(METHODNAME_TAG);
				name.setValue(names[i]);
				attributes.setNamedItem(name);
			}

			bReturn = true;
		}
		catch (CoreException e)
		{
			DuetModulePlugin.logException(e);
			bReturn = false;
		}

		return bReturn;

	}

	/**
	 * Finds the root's element child whose name attribute, matched ignoring case, exactly equals
	 * the project's device class. A missing class still returns true and leaves
	 * fDeviceClassElement as it was, so processMethodsTag then fails if that field is null.
	 */
	private boolean populateDeviceClassTagTempFile(Element oldRoot)
	{
		try
		{
			if (this.fProject == null || null == oldRoot)
				return false;

			String deviceClass = DuetUtility.findDeviceClassFromProject(this.fProject);

			if (deviceClass == null || deviceClass.length() == 0)
				return false;

			NodeList children = oldRoot.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node child = children.item(j);
				if (!(child instanceof Element))
					continue;

				Element element = (Element) child;
				NamedNodeMap attrs = element.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
				{
					Attr attr = (Attr) attrs.item(i);
					String attrName = attr.getName();
					String attrValue = attr.getValue();
					if (attrName.equalsIgnoreCase("name") && attrValue.equals(deviceClass))
					{
						this.fDeviceClassElement = element;
						return true;
					}
				}

			}
			return true;
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return false;
	}

	/**
	 * Points fMethodsElement at the first dev:methods child of the class and hands it to
	 * processMethodTag for removal.
	 */
	private boolean processMethodsTag()
	{
		boolean bReturn = false;
		try
		{
			if (this.fProject == null || null == this.fDeviceClassElement)
				return bReturn;

			NodeList children = fDeviceClassElement.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{

				Node child = children.item(i);
				if (!(child instanceof Element))
					continue;

				String strNode = child.getNodeName();
				if (strNode.compareToIgnoreCase(DEVMETHODS_TAG) == 0)
				{
					this.fMethodsElement = (Element) child;
					return processMethodTag();
				}
			}

			// Without a dev:methods child the append step gets a new, empty one.
			this.fMethodsElement = fDeviceClassElement.getOwnerDocument().createElement(DEVMETHODS_TAG);
			fDeviceClassElement.appendChild(this.fMethodsElement);
			bReturn = true;
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return bReturn;
	}

	private boolean processMethodTag()
	{
		boolean bReturn = false;

		try
		{
			if (this.fMethodsElement == null)
				return bReturn;

			// Unmatched nodes are collected first and removed afterwards because the NodeList is
			// live. Removing during the loop would shift later nodes and skip some. Entries
			// without a name attribute are never removed.
			ArrayList list = new ArrayList();
			NodeList children = this.fMethodsElement.getChildNodes();
			int size = children.getLength();
			for (int i = 0; i < size; i++)
			{

				Node child = children.item(i);
				if (!(child instanceof Element))
					continue;

				Element element = (Element) child;
				String strNode = element.getNodeName();
				if (strNode.compareToIgnoreCase(DEVMETHOD_TAG) == 0)
				{

					NamedNodeMap attrs = element.getAttributes();
					Attr attr = (Attr) attrs.getNamedItem(METHODNAME_TAG);

					if (null != attr)
					{
						String strSignature = getMethodSignature(element);
						strSignature = attr.getValue().trim() + "(" + strSignature + ")";

						boolean bMatch = isSignatureMatch(strSignature);
						if (!bMatch)
							list.add(child);
					}
				}
			}

			// delete those nodes didn't match
			for (int i = 0; i < list.size(); i++)
			{
				Node removeNode = (Node) list.get(i);
				this.fMethodsElement.removeChild(removeNode);
			}

			bReturn = true;
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
		}

		return bReturn;
	}

	/**
	 * Example: an existing "setLevel(int)" matches a stored "SETLEVEL(int)" because case is
	 * ignored. Only the first equal entry is marked written, so a duplicate stored signature stays
	 * unwritten and gets appended.
	 */
	private boolean isSignatureMatch(String strSignature)
	{

		boolean bReturn = false;

		if (fMethodTypes == null)
			return bReturn;

		for (int i = 0; i < fMethodTypes.size(); i++)
		{
			if (!(fMethodTypes.get(i) instanceof ElementType))
				continue;

			ElementType type = (ElementType) fMethodTypes.get(i);
			if (strSignature.compareToIgnoreCase(type.getSignature()) == 0)
			{
				type.setWritten(true);
				return true;
			}
		}

		return bReturn;
	}

	/**
	 * Replaces the file at fJavaDocXML with the header, the wrapper and only the device class
	 * element; other children of the temp file root are not written. It then refreshes the file's
	 * workspace folder at depth one so the workspace sees the new contents.
	 */
	private boolean writeXML()
	{
		boolean bReturn = false;

		FileOutputStream stream = null;
		OutputStreamWriter out = null;
		String javadocfile = "";

		try
		{

			stream = new FileOutputStream(this.fJavaDocXML);
			out = new OutputStreamWriter(stream, DuetUtility.XML_CHARSET);

			out.write(DuetUtility.XML_HEADER);

			out.write(TYPEINFO_TAG);

			DuetXMLElementWriter duetwriter = new DuetXMLElementWriter();
			// Without an output path or class element, only the empty wrapper is written.
			if (duetwriter != null && this.fJavaDocXML != null && this.fJavaDocXML.length() > 0 && fDeviceClassElement != null)
				duetwriter.write(fDeviceClassElement, out, 1, "\t");

			out.write(TYPEINFOEND_TAG);
			out.flush();
			// Project-relative form of the output path, used below to find the folder to refresh.
			// It is set only after a successful write.
			javadocfile = DuetUtility.FILESEP + DuetUtility.META_INF + DuetUtility.FILESEP + "." + DUETJAVADOC_XML;
			bReturn = true;
		}
		catch (IOException ex)
		{
			DuetModulePlugin.logException(ex);
			bReturn = false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					stream.close();
					out.close();
				}
				catch (IOException ex)
				{
					DuetModulePlugin.logException(ex);
					bReturn = false;
				}
			}
		}

		try
		{
			IFile file = fProject.getFile(javadocfile);
			if (bReturn && file != null)
			{
				IContainer container = file.getParent();
				container.refreshLocal(IResource.DEPTH_ONE, null);
				bReturn = true;
			}
			else
			{
				bReturn = false;
			}
		}
		catch (CoreException ex)
		{
			DuetModulePlugin.logException(ex);
			bReturn = false;
		}
		return bReturn;
	}

	/**
	 * Deep-copies oldElement under newParent: same tag, the trimmed first child if it is non-empty
	 * text, all attributes, then element children recursively. Nodes parsed into another Document
	 * cannot be appended to doc directly, hence the copy. Text nodes after the first child are not
	 * copied.
	 */
	private boolean copyComponentsInfo(Element oldElement, Element newParent, Document doc)
	{

		try
		{
			String name = oldElement.getNodeName();
			Element methodElement = doc.createElement(name);
			newParent.appendChild(methodElement);

			Node methodTextNode = oldElement.getFirstChild();
			if (methodTextNode instanceof Text)
			{
				String data = ((Text) methodTextNode).getData();
				data = data.trim();
				if (data.length() > 0)
				{
					Text textElement = doc.createTextNode(data);
					methodElement.appendChild(textElement);
				}
			}

			NamedNodeMap attrs = oldElement.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr attr = (Attr) attrs.item(i);
				methodElement.setAttribute(attr.getName(), attr.getValue());
			}

			NodeList children = oldElement.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node child = children.item(j);
				Element element = null;
				if (!(child instanceof Element))
					continue;

				element = (Element) child;
				copyComponentsInfo(element, methodElement, doc);
			}
		}
		catch (Exception ex)
		{
			DuetModulePlugin.logException(ex);
			return false;
		}

		return true;
	}

	/**
	 * Quick-pack counterpart of writeDocument, where readDocument supplies the method entries and
	 * the output path. Afterwards the class holds the temp-file versions of methods both files
	 * share plus copies of methods only the old file has. Named temp-file methods missing from the
	 * old file are dropped.
	 */
	public boolean processDocumentWithoutUI()
	{
		File file = null;
		Document document = null;
		Element docletElement = null;
		boolean bReturn = false;

		try
		{
			bReturn = readDocument();
			if (!bReturn)
				return false;

			// An empty temp path returns true here, because bReturn still holds readDocument's
			// true.
			if (fJavaDocTempFile == null || fJavaDocTempFile.length() <= 0)
				return bReturn;

			file = new File(fJavaDocTempFile);
			if (!file.exists())
				return false;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringElementContentWhitespace(true);
			factory.setIgnoringComments(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser;
			parser = factory.newDocumentBuilder();

			document = parser.parse(file);
			docletElement = document.getDocumentElement();

			bReturn = populateDeviceClassTagTempFile(docletElement);
			if (bReturn)
				bReturn = processMethodsTag();

			if (bReturn)
				bReturn = addBaseClassMethodWithoutUI(document);

			if (bReturn)
				bReturn = writeXML();
		}
		catch (ParserConfigurationException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("ParserConfigurationException in processing device xml information.");
			bReturn = false;
		}
		catch (IOException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("IOException in processing device xml information.");
			bReturn = false;
		}
		catch (SAXException e)
		{
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("SaxException in processing device xml information.");
			bReturn = false;
		}

		return bReturn;

	}

	/**
	 * Copies each unwritten quick-pack element into fMethodsElement. It returns false at the first
	 * failed copy, leaving earlier copies in a document that is then not written.
	 */
	private boolean addBaseClassMethodWithoutUI(Document doc)
	{
		if (fMethodTypes == null || fMethodsElement == null)
			return false;

		for (int i = 0; i < fMethodTypes.size(); i++)
		{
			if (!(fMethodTypes.get(i) instanceof ElementType))
				continue;
			ElementType type = (ElementType) fMethodTypes.get(i);
			if (type.isWritten())
				continue;

			// The cast holds because in quick-pack mode readDocument stored DOM elements from its
			// own parsed file.
			Element element = (Element) type.getElement();
			if (!copyComponentsInfo(element, fMethodsElement, doc))
				return false;
		}

		return true;

	}

	/**
	 * Empty unless readDocument ran outside quick-pack mode.
	 */
	public Object[] getMethodsList()
	{
		return this.fMethodsList.toArray();
	}

	/**
	 * Null until a merge run finds the device class in the temp file.
	 */
	public Element getDeviceClassElement()
	{
		return this.fDeviceClassElement;
	}
}
