package com.evvato.util.cafeduet2.jarEncrypt;

import com.evvato.util.cafeduet2.manifest.ManifestException;
import com.evvato.util.cafeduet2.manifest.ManifestFile;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.jarpackager.IJarBuilder;
import org.eclipse.jdt.ui.jarpackager.IManifestProvider;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.eclipse.jdt.ui.jarpackager.JarWriter3;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * Writes the module jar for JDT's jar export: the exported files go through JDT's JarWriter3, the
 * jar manifest is made from the project's META-INF/manifest.duetmf, and META-INF/module.xml is
 * written by ModuleXML when a device class element is handed in. An entry name is written only
 * once, so the first writer of a name wins.
 */
public class DuetJarWriter implements IJarBuilder, IManifestProvider {
	private IProject fProject;
	private Object fTempFiles;
	private Object fDeviceClassElement;
	private JarPackageData fJarPackage;
	private JarWriter3 fJarWriter;
	private Set<String> fEntries = new HashSet<String>();

	/**
	 * @param tempFiles the device XML temp file paths (Object[]) handed to ModuleXML, or null
	 * @param deviceClassElement the device class Element for module.xml's type-info, or null
	 */
	public DuetJarWriter(IProject project, Object tempFiles, Object deviceClassElement) {
		fProject = project;
		fTempFiles = tempFiles;
		fDeviceClassElement = deviceClassElement;
	}

	public String getId() {
		return DuetModulePlugin.PLUGIN_ID + ".jarwriter";
	}

	public IManifestProvider getManifestProvider() {
		return this;
	}

	public void open(JarPackageData jarPackage, Shell shell, MultiStatus status) throws CoreException {
		fJarPackage = jarPackage;
		fJarWriter = new JarWriter3(jarPackage, shell);
		fEntries.add(JarFile.MANIFEST_NAME);
		if (fDeviceClassElement instanceof Element) {
			Object[] tempFiles = fTempFiles instanceof Object[] ? (Object[]) fTempFiles : new Object[0];
			if (!new ModuleXML(fProject, this, (Element) fDeviceClassElement, tempFiles).readDocument())
				status.add(new Status(IStatus.WARNING, DuetModulePlugin.PLUGIN_ID, "META-INF/module.xml was not written"));
		}
	}

	public void writeFile(IFile resource, IPath destinationPath) throws CoreException {
		if (fEntries.add(destinationPath.toString()))
			fJarWriter.write(resource, destinationPath);
	}

	/** Archives are unpacked only into fat jars; a module jar takes none. */
	public void writeArchive(ZipFile archive, IProgressMonitor monitor) {
	}

	public void close() throws CoreException {
		if (fJarWriter != null)
			fJarWriter.close();
	}

	/** Adds an entry with the given content and time, stored or deflated as the package says. */
	public void write(IPath path, byte[] content, long time) throws IOException {
		if (!fEntries.add(path.toString()))
			return;
		JarEntry entry = new JarEntry(path.toString());
		entry.setTime(time);
		if (!fJarPackage.isCompressed()) {
			CRC32 crc = new CRC32();
			crc.update(content);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(content.length);
			entry.setCrc(crc.getValue());
		}
		JarOutputStream out = fJarWriter.getJarOutputStream();
		out.putNextEntry(entry);
		out.write(content);
		out.closeEntry();
	}

	/** The jar manifest: every main header of META-INF/manifest.duetmf. */
	public Manifest create(JarPackageData jarPackage) throws CoreException {
		Manifest manifest = createDefault(jarPackage.getManifestVersion());
		String strFile = fProject.getLocation().toOSString() + DuetUtility.FILESEP + DuetUtility.META_INF
				+ DuetUtility.FILESEP + DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT;
		try {
			Reader reader = new InputStreamReader(new FileInputStream(strFile), DuetUtility.CHARSET);
			try {
				ManifestFile.Section main = new ManifestFile(reader).getMainSection();
				for (Enumeration<String> keys = main.getAttributeKeys(); keys.hasMoreElements();) {
					ManifestFile.Attribute att = main.getAttribute(keys.nextElement());
					manifest.getMainAttributes().putValue(att.getName(), att.getValue());
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, DuetModulePlugin.PLUGIN_ID, e.getMessage(), e));
		} catch (ManifestException e) {
			throw new CoreException(new Status(IStatus.ERROR, DuetModulePlugin.PLUGIN_ID, strFile + ": " + e.getMessage(), e));
		} catch (IllegalArgumentException e) {
			// a header name a jar manifest does not allow
			throw new CoreException(new Status(IStatus.ERROR, DuetModulePlugin.PLUGIN_ID, strFile + ": " + e.getMessage(), e));
		}
		return manifest;
	}

	public Manifest createDefault(String manifestVersion) {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, manifestVersion);
		return manifest;
	}
}
