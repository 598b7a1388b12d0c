/*
 * Drives the generateModuleXml command and ModuleXMLGeneratorHandler.doGenerate against projects
 * written into the workspace. The command opens a FrmMain2 window, and frameLog reads the text of
 * its log. Tests poll that log for "Completed at" and then look for their messages in it.
 * assertWritten checks module.xml by string search and reads the rewritten manifest.duetmf with
 * java.util.jar.Manifest. The other tests cover the selection the command starts from: a manifest,
 * the project, a stub at the root, a library jar outside the workspace, and a text editor.
 * closeFrames disposes every frame, so the log read belongs to the current run.
 */
package com.evvato.itg.modulexmlgenerator.handlers;

import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.isOpen;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Test;

import com.evvato.itg.modulexmlgenerator.FrmMain2;
import com.evvato.itg.modulexmlgenerator.module.IMFConstants;

public class ModuleXMLGeneratorHandlerTest
{
	@After
	public void closeFrames()
	{
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void commandAndDoGenerateWriteModuleXmlFromTheManifest() throws Exception
	{
		IProject project = javaProject("ModXml").getProject();
		// The Import-Package value continues on a line that starts with a space, the manifest
		// continuation form. So "com.evvato.duet.rout" and "ers.snapi" join into
		// com.evvato.duet.routers.snapi, which assertWritten expects with version 2.0.0.
		// Device-Model "P1, P2" is expected to give a P2 element.
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\n" + "Bundle-Name: Acme_Projector\n"
				+ "Bundle-Version: 1.0.0\n" + "Bundle-Activator: com.acme.projector.Activator\n"
				+ "Import-Package: com.evvato.duet.devicesdk;specification-version=1.0.0,com.evvato.duet.rout\n"
				+ " ers.snapi;specification-version=2.0.0\n"
				+ "Export-Package: com.acme.projector;specification-version=1.0.0,com.acme.util;specification-version=1.0.0\n"
				+ "File-Dependencies: lib/acme.jar;specification-version=1.2\n" + "Device-Model: P1, P2\n"
				+ "Installer-Note: mount on the ceiling\n" + "Poll-Time: Integer,30,1-60\n");
		// the user selects the manifest file, so the command climbs from it to the project
		select(project.getFile("META-INF/manifest.duetmf"));
		execute("generateModuleXml", project);
		// Waits at most 300 × 100 ms (30 seconds) for the window's run to finish.
		for (int i = 0; i < 300 && !frameLog().contains("Completed at"); i++)
			Thread.sleep(100);
		assertTrue(frameLog(), frameLog().contains("module.xml written"));
		assertWritten(project);

		// module.xml is deleted first, so the second assertWritten proves doGenerate wrote it
		// again without the window.
		project.getFile("META-INF/module.xml").delete(true, null);
		new ModuleXMLGeneratorHandler().doGenerate(project);
		assertWritten(project);
	}

	@Test
	public void projectWithoutMetaInfIsRefused() throws Exception
	{
		IProject project = javaProject("ModXmlNone").getProject();
		// doGenerate runs first on a project with no META-INF folder; the later check that the
		// folder still does not exist covers this call too.
		new ModuleXMLGeneratorHandler().doGenerate(project);
		select(project);
		execute("generateModuleXml", project);
		for (int i = 0; i < 300 && !frameLog().contains("Completed at"); i++)
			Thread.sleep(100);
		// The refusal names the absolute path of the META-INF folder it looked for.
		assertTrue(frameLog(), frameLog().contains("Cannot locate Manifest, " + project.getLocation().append("META-INF")));
		assertFalse(project.getFolder("META-INF").exists());
	}

	@Test
	public void stubAtTheRootLibraryOutsideTheWorkspaceOrTextSelectionGenerateForTheProject() throws Exception
	{
		IJavaProject javaProject = javaProject("ModXmlSel");
		IProject project = javaProject.getProject();
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\n" + "Bundle-Name: Acme_Projector\n"
				+ "Bundle-Version: 1.0.0\n" + "Bundle-Activator: com.acme.projector.Activator\n");
		// the stub at the project root: the project, not the file, is named and refreshed
		select(write(project, "Acme_Projector.axs", "MODULE_NAME='Acme_Projector'\n"));
		// The log must show this project's name and location, not the stub file's.
		generate(project);
		assertTrue(project.getFile("META-INF/module.xml").exists());
		// a library jar outside the workspace adapts to no resource and a text editor selects text: both keep the
		// project of the last run
		File jar = File.createTempFile("library", ".jar");
		// An empty jar holding only a manifest; close() writes it out.
		new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
		// The classpath is replaced by the project root as source plus the temporary jar as a
		// library, so the Package Explorer shows a package fragment root for a file outside the
		// workspace.
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath()),
				JavaCore.newLibraryEntry(org.eclipse.core.runtime.Path.fromOSString(jar.getPath()), null, null) }, null);
		select("org.eclipse.jdt.ui.PackageExplorer", javaProject.getPackageFragmentRoot(jar.getPath()));
		// Passes only because the command falls back to the project of the previous run.
		generate(project);
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		ui(() -> {
			try
			{
				// Opening a text editor makes its text selection the active selection for the next
				// run.
				return IDE.openEditor(page, write(project, "notes.txt", "notes"), "org.eclipse.ui.DefaultTextEditor");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		try
		{
			generate(project);
		}
		finally
		{
			// Editors close without saving even when generate fails, so the text editor is not
			// left open.
			ui(() -> page.closeAllEditors(false));
		}
	}

	@Test
	public void generateLeavesNoManifestOpenAndKeepsOneItCannotRead() throws Exception
	{
		IProject project = javaProject("ModXmlKeep").getProject();
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\n" + "Bundle-Name: Acme_Projector\n"
				+ "Bundle-Version: 1.0.0\n" + "Bundle-Activator: com.acme.projector.Activator\n");
		new ModuleXMLGeneratorHandler().doGenerate(project);
		// isOpen checks that generation released its handle on the manifest file.
		assertFalse(isOpen(project.getFile("META-INF/manifest.duetmf").getLocation().toFile()));
		// a header line without its colon: the manifest cannot be read, so it is neither rewritten nor deleted
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\n" + "Bundle-Name Acme_Projector\n");
		project.getFile("META-INF/module.xml").delete(true, null);
		// module.xml was deleted first, so its absence afterward shows the unreadable manifest
		// stopped generation, and the original text shows the manifest was left alone.
		new ModuleXMLGeneratorHandler().doGenerate(project);
		assertTrue(read(project, "META-INF/manifest.duetmf").contains("Bundle-Name Acme_Projector"));
		assertFalse(project.getFile("META-INF/module.xml").exists());
	}

	/** Runs the command from the workbench's selection; the window generates for the project and refreshes it. */
	private void generate(IProject project) throws Exception
	{
		// Closing earlier windows first matters because an old log already contains "Completed at"
		// and would end the wait at once.
		closeFrames();
		execute("generateModuleXml", project);
		for (int i = 0; i < 300 && !frameLog().contains("Completed at"); i++)
			Thread.sleep(100);
		// The name and the OS location must each stand on a line of their own in the log.
		assertTrue(frameLog(), frameLog().contains("\n" + project.getName() + "\n" + project.getLocation().toOSString() + "\n"));
		assertTrue(frameLog(), frameLog().contains("Refresh Project issued."));
	}

	private static void assertWritten(IProject project) throws Exception
	{
		String xml = read(project, "META-INF/module.xml");
		for (String element : new String[] { "xmlns:dev=\"http://www.evvato.com/duet/devicesdk\"",
				"<dev:bundle-name>Acme_Projector</dev:bundle-name>",
				"<dev:import-package dev:version=\"1.0.0\">com.evvato.duet.devicesdk</dev:import-package>",
				"<dev:import-package dev:version=\"2.0.0\">com.evvato.duet.routers.snapi</dev:import-package>",
				"<dev:export-package dev:version=\"1.0.0\">com.acme.projector</dev:export-package>",
				"<file-dependency dev:version=\"1.2\">lib/acme.jar</file-dependency>",
				"<dev:device-model>P2</dev:device-model>", "<dev:bundle-vendor>" + IMFConstants.VENDOR + "</dev:bundle-vendor>" })
			assertTrue(xml, xml.contains(element));
		// Export-Package lists two packages, but only com.acme.projector reaches module.xml, so
		// com.acme.util must be absent.
		assertFalse(xml, xml.contains("com.acme.util"));
		// Parsing with java.util.jar.Manifest checks that the rewritten file is still a valid
		// manifest, with continuation lines joined.
		Attributes manifest = new Manifest(new ByteArrayInputStream(read(project, "META-INF/manifest.duetmf").getBytes("UTF-8")))
				.getMainAttributes();
		// Name and expected value alternate, and the loop steps by 2. For example, Bundle-Name
		// Acme_Projector gives Bundle-SymbolicName acme_projector, and the rewritten
		// Export-Package gains a space after its semicolon.
		String[] fields = { "Bundle-Copyright", IMFConstants.COPYRIGHT, "Bundle-ManifestVersion", "2", "Bundle-SymbolicName",
				"acme_projector", "DynamicImport-Package", "*", "Export-Package", "com.acme.projector; specification-version=1.0.0",
				"Installer-Note", "mount on the ceiling", "Poll-Time", "Integer,30,1-60", "PROPERTY-Has-Notes", "false" };
		for (int i = 0; i < fields.length; i += 2)
			assertEquals(fields[i], fields[i + 1], manifest.getValue(fields[i]));
	}

	private static String read(IProject project, String path) throws Exception
	{
		// Refreshes the workspace so its state matches the files written on disk; the bytes
		// themselves are read straight from the file's location.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return new String(Files.readAllBytes(project.getFile(path).getLocation().toFile().toPath()), "UTF-8");
	}

	/** Selects the resource in the Project Explorer, where the command reads the selection. */
	private static void select(IResource resource)
	{
		select("org.eclipse.ui.navigator.ProjectExplorer", resource);
	}

	private static void select(String view, Object element)
	{
		ui(() -> {
			try
			{
				((ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(view)).selectReveal(new StructuredSelection(element));
				return null;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** The log text of the open Module XML Generator window. */
	private static String frameLog()
	{
		// Frame.getFrames also returns disposed frames, so isDisplayable skips windows already
		// closed. The log is the JTextArea inside the scroll pane that is the content pane's first
		// component. Returning "" when no window is open keeps the polling loops waiting.
		for (Frame frame : Frame.getFrames())
			if (frame instanceof FrmMain2 && frame.isDisplayable())
				return ((JTextArea) ((JScrollPane) ((FrmMain2) frame).getContentPane().getComponent(0)).getViewport()
						.getView()).getText();
		return "";
	}
}
