package com.evvato.util.cafeduet2.jarEncrypt;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.ui.jarpackager.IJarExportRunnable;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;
import org.eclipse.swt.widgets.Shell;

/**
 * The settings of a module jar: JDT's jar package data (elements, jar location, options) plus the
 * module project, whose META-INF/manifest.duetmf becomes the jar manifest.
 */
public class DuetJarPackageData extends JarPackageData {
	private IProject fProject;

	public void setProject(IProject project) {
		fProject = project;
	}

	/**
	 * Returns JDT's jar export operation writing through a DuetJarWriter.
	 *
	 * @param tempFiles device XML temp file paths for module.xml, or null
	 * @param deviceClassElement the device class Element for module.xml, or null; without it no
	 *            module.xml is generated and only an exported META-INF/module.xml goes in
	 */
	public IJarExportRunnable createAMXJarExportRunnable(Shell parent, Object tempFiles, Object deviceClassElement) {
		setJarBuilder(new DuetJarWriter(fProject, tempFiles, deviceClassElement));
		return createJarExportRunnable(parent);
	}
}
