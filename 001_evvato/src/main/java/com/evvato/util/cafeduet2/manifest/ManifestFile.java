package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Reads and writes META-INF/manifest.duetmf, a jar-style manifest: "Name: value" lines, a line
 * starting with a space continues the previous value, and a blank line ends the main section.
 * Only the main section is parsed; anything after it is kept as text and written back unchanged.
 * Header names are matched ignoring case.
 */
public class ManifestFile {

	/** One header. Values added with addValue are joined with commas, as Import-Package lists are. */
	public static class Attribute {
		private String name;
		private List<String> values = new ArrayList<String>();

		public Attribute() {
		}

		public Attribute(String name, String value) {
			this.name = name;
			setValue(value);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			StringBuilder sb = new StringBuilder();
			for (String v : values)
				sb.append(sb.length() > 0 ? "," : "").append(v);
			return sb.toString();
		}

		public void setValue(String value) {
			values.clear();
			addValue(value);
		}

		public void addValue(String value) {
			if (value != null)
				values.add(value);
		}

		public void clear() {
			values.clear();
		}
	}

	/** The headers of one section, in file order, keyed by lower-case name. */
	public static class Section {
		private Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

		private static String key(String name) {
			return name.toLowerCase(Locale.ENGLISH);
		}

		public Attribute getAttribute(String name) {
			return attributes.get(key(name));
		}

		public String getAttributeValue(String name) {
			Attribute att = getAttribute(name);
			return att == null ? null : att.getValue();
		}

		public Enumeration<String> getAttributeKeys() {
			return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
		}

		/** Adds a new header; a nameless one or a second header of the same name is refused. */
		public void addAttributeAndCheck(Attribute attribute) throws ManifestException {
			if (attribute.getName() == null || attribute.getName().trim().length() == 0)
				throw new ManifestException("Manifest attributes must have a name");
			if (attributes.containsKey(key(attribute.getName())))
				throw new ManifestException("The attribute \"" + attribute.getName()
						+ "\" may not occur more than once in the same section");
			attributes.put(key(attribute.getName()), attribute);
		}

		public void removeAttribute(String name) {
			attributes.remove(key(name));
		}
	}

	private Section mainSection = new Section();
	private StringBuilder otherSections = new StringBuilder();
	private IProject fProject;

	public ManifestFile(Reader reader) throws ManifestException, IOException {
		this(reader, null);
	}

	/**
	 * With a project, write also stores Bundle-Name, Device-Class and Device-Interface as the
	 * project's persistent properties, as the manifest editor does on save.
	 */
	public ManifestFile(Reader reader, IProject project) throws ManifestException, IOException {
		fProject = project;
		BufferedReader in = new BufferedReader(reader);
		Attribute current = null;
		String line;
		while ((line = in.readLine()) != null) {
			if (line.length() == 0) {
				// end of the main section: keep the rest as it is
				while ((line = in.readLine()) != null)
					otherSections.append(line).append("\r\n");
				break;
			}
			if (line.startsWith(" ")) {
				if (current == null)
					throw new ManifestException("Manifest continuation line without a header: " + line);
				current.values.set(0, current.values.get(0) + line.substring(1));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0)
				throw new ManifestException("Manifest line \"" + line + "\" is not a \"Name: value\" line");
			String value = line.substring(colon + 1);
			current = new Attribute(line.substring(0, colon).trim(), value.startsWith(" ") ? value.substring(1) : value);
			mainSection.addAttributeAndCheck(current);
		}
	}

	public Section getMainSection() {
		return mainSection;
	}

	/**
	 * Writes the manifest as UTF-8 with CRLF line ends and lines of at most 72 bytes, in the
	 * manifest editor's format (ManifestEntry.write): a header with several values puts each on
	 * its own continuation line, ending with a comma. A header without values is left out.
	 */
	public void write(String fileName) throws ManifestException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), DuetUtility.CHARSET));
			for (Enumeration<String> keys = mainSection.getAttributeKeys(); keys.hasMoreElements();) {
				Attribute att = mainSection.getAttribute(keys.nextElement());
				ManifestEntry.write(new Vector<String>(att.values), att.getName(), fProject, writer);
			}
			if (otherSections.length() > 0)
				writer.print("\r\n" + otherSections);
			if (writer.checkError())
				throw new IOException("Unable to write " + fileName);
		} catch (IOException e) {
			throw new ManifestException(e.getMessage());
		} finally {
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Checks the project's META-INF/manifest.duetmf the way regenerate does: the Device-SDKInterface
	 * and Device-SDKClass types resolve in the project, Bundle-ManifestVersion is "2" and
	 * Bundle-SymbolicName is the lower-case Bundle-Name.
	 *
	 * @return "" when the manifest is valid, otherwise the problems found
	 */
	public static String validateManifestFile(IProject project) {
		StringBuilder msg = new StringBuilder();
		String strFile = project.getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF
				+ DuetUtility.FILESEP + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		try {
			Reader reader = new InputStreamReader(new FileInputStream(strFile), DuetUtility.CHARSET);
			Section main;
			try {
				main = new ManifestFile(reader).getMainSection();
			} finally {
				reader.close();
			}
			IJavaProject javaProject = JavaCore.create(project);
			checkType(msg, javaProject, main.getAttributeValue(ManifestEntry.DEVICE_SDKINTERFACE), "Regenerate.emptySDKInterface", "Regenerate.invalidSDKInterface");
			checkType(msg, javaProject, main.getAttributeValue(ManifestEntry.DEVICE_SDKCLASS), "Regenerate.emptySDKClass", "Regenerate.invalidSDKClass");
			String version = trim(main.getAttributeValue(ManifestEntry.BUNDLE_MANIFEST_VERSION));
			if (version.length() == 0)
				append(msg, "Regenerate.emptyBundleManifestVersion");
			else if (!ManifestEntry.BUNDLE_MANIFEST_VERSION_VALUE.equals(version))
				append(msg, "Regenerate.invalidBundleManifestVersion");
			String symbolicName = trim(main.getAttributeValue(ManifestEntry.BUNDLE_SYMBOLIC_NAME));
			if (symbolicName.length() == 0)
				append(msg, "Regenerate.emptyBundleSymbolicName");
			else if (!symbolicName.equals(trim(main.getAttributeValue(ManifestEntry.BUNDLE_NAME)).toLowerCase()))
				append(msg, "Regenerate.invalidBundleSymbolicName");
		} catch (IOException e) {
			msg.append(e.getMessage());
		} catch (ManifestException e) {
			msg.append(e.getMessage());
		} catch (CoreException e) {
			msg.append(e.getMessage());
		}
		return msg.toString();
	}

	private static void checkType(StringBuilder msg, IJavaProject javaProject, String typeName, String emptyKey,
			String invalidKey) throws CoreException {
		typeName = trim(typeName);
		if (typeName.length() == 0)
			append(msg, emptyKey);
		else if (javaProject.findType(typeName) == null)
			append(msg, invalidKey);
	}

	private static void append(StringBuilder msg, String key) {
		msg.append(msg.length() > 0 ? "\n" : "").append(DuetPluginMessage.getString(key));
	}

	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}
}
