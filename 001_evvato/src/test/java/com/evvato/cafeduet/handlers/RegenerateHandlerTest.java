/*
 * Tests the regenerate command on a module project with a device class, an activator, and a helper
 * in a second package. With Device-Revision 1.0, regenerate appends dr1_0 to each package, to the
 * bundle name and to the symbolic name. It rewrites the manifest with CRLF lines and computed
 * export and import headers, writes a renamed NetLinx stub and compiles it. A second run at 2.0
 * moves everything again and removes the first revision's stub and outputs. The second test checks
 * that a malformed revision changes nothing and that a stub lacking the property block is reported
 * and left unchanged.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.sleep;
import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

public class RegenerateHandlerTest
{
	/**
	 * Written into the manifest's Device-GUID; its length sets the width of the stub's property
	 * array checked later.
	 */
	private static final String GUID = "6f1e0c3a-5d2b-4e8f-9a71-0b3c2d4e5f60-000000000000";

	/**
	 * The device class imports a helper from a second package, so regenerate has two packages to
	 * rename and must update a cross-package import.
	 */
	private static IJavaProject module(String name) throws Exception
	{
		IJavaProject java = javaProject(name);
		execute("addNature", java);
		IProject project = java.getProject();
		write(project, "src/com/acme/proj/Projector.java", "package com.acme.proj;\nimport com.acme.util.Helper;\n"
				+ "public class Projector extends com.evvato.duet.devicesdk.VideoProjector {\n\tHelper helper = new Helper();\n}\n");
		write(project, "src/com/acme/proj/ProjectorActivator.java", "package com.acme.proj;\n"
				+ "public class ProjectorActivator extends com.evvato.duet.devicesdk.base.ModuleActivator {\n}\n");
		write(project, "src/com/acme/util/Helper.java", "package com.acme.util;\npublic class Helper {\n}\n");
		return java;
	}

	/**
	 * symbolicName lets a second run start from the name the first run wrote.
	 */
	private static void manifest(IProject project, String revision, String symbolicName) throws Exception
	{
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\nBundle-Name: Sample\nBundle-Version: 1.0.0\n"
				+ "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + symbolicName + "\nDevice-Category: Video Projector\n"
				+ "Device-Make: Acme\nDevice-Model: P1\nDevice-SDKClass: com.evvato.duet.devicesdk.VideoProjector\n"
				+ "Device-SDKInterface: com.evvato.duet.devicesdk.IVideoProjector\nDevice-Class: com.acme.proj.Projector\n"
				+ "Bundle-Activator: com.acme.proj.ProjectorActivator\nDevice-GUID: " + GUID + "\nDevice-Revision: "
				+ revision + "\n");
	}

	/** The file's text, once the workspace holds it (the compiler's outputs after its refresh). */
	private static String read(IProject project, String path) throws Exception
	{
		// Waits up to about 30 seconds for the file to appear in the workspace, then reads it from
		// disk whether or not it appeared.
		for (int i = 0; i < 300 && !project.getFile(path).exists(); i++)
			sleep(100);
		return new String(Files.readAllBytes(project.getFile(path).getLocation().toFile().toPath()), StandardCharsets.UTF_8);
	}

	/** Regenerates, pressing OK in each rename wizard and message box; returns what they showed. */
	private static String regenerate(IJavaProject java, String... buttons)
	{
		// Each button answers the next dialog; the returned text lists what the dialogs showed,
		// one line each, as the patterns below expect.
		StringBuilder seen = answer(buttons);
		execute("regenerate", java);
		return seen.toString();
	}

	@Test
	public void regenerateMovesThePackagesWritesTheManifestAndStubAndCompiles() throws Exception
	{
		IJavaProject java = module("RegenModule");
		IProject project = java.getProject();
		// Revision 1.0 becomes the suffix dr1_0, with the dot turned into an underscore.
		manifest(project, "1.0", "sample");
		// selected in the Project Explorer as a user does: the compiler's refresh of ${project} needs it
		ui(() -> {
			try
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				((ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));
				return null;
			}
			catch (PartInitException e)
			{
				throw new RuntimeException(e);
			}
		});

		// One OK for each Rename Package wizard, one for com.acme.proj and one for com.acme.util.
		assertTrue(regenerate(java, "OK", "OK").matches("Rename Package: [^\n]*\nRename Package: [^\n]*\n"));
		assertNotNull(java.findType("com.acme.proj.dr1_0.Projector"));
		assertNotNull(java.findType("com.acme.util.dr1_0.Helper"));
		// The original location is gone, so the class was moved rather than copied.
		assertNull(java.findType("com.acme.proj.Projector"));
		// A build with no errors shows that Projector's import of Helper followed the renamed
		// package.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(project.findMaxProblemSeverity(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true,
				IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
		String manifest = read(project, "META-INF/manifest.duetmf");
		// Sample becomes Sample_dr1_0 and sample becomes sample_dr1_0, and lines end in CRLF
		// although the input used LF.
		assertTrue(manifest, manifest.contains("Bundle-Name: Sample_dr1_0\r\n"));
		assertTrue(manifest, manifest.contains("Bundle-SymbolicName: sample_dr1_0\r\n"));
		assertTrue(manifest, manifest.contains("Device-Class: com.acme.proj.dr1_0.Projector\r\n"));
		assertTrue(manifest, manifest.contains("Bundle-Activator: com.acme.proj.dr1_0.ProjectorActivator\r\n"));
		// Export-Package lists one renamed package per continuation line, each starting with a
		// space.
		assertTrue(manifest, manifest.contains(" com.acme.proj.dr1_0; specification-version=1.0.0,"));
		assertTrue(manifest, manifest.contains(" com.acme.util.dr1_0; specification-version=1.0.0"));
		assertTrue(manifest, manifest.contains("Import-Package: \r\n org.osgi.framework"));
		assertTrue(manifest, manifest.contains(" snapirouter.jar,\r\n devicesdkrt.jar\r\n"));
		String stub = read(project, "Sample_dr1_0.axs");
		assertTrue(stub, stub.startsWith("MODULE_NAME='Sample_dr1_0'"));
		// The category is copied in lower case: Video Projector becomes video projector.
		assertTrue(stub, stub.contains("'Duet-Module=Sample_dr1_0',\r\n\t'Bundle-Version=1.0.0',\r\n\t'Device-Category=video projector'"));
		// read waits for the token file that the compile writes.
		assertTrue(read(project, "Sample_dr1_0.tko").contains("module Sample_dr1_0"));

		// a new revision: the packages move again, the stub is rewritten (its array sized for the
		// GUID, the longest value) and the old stub and outputs go
		manifest(project, "2.0", "sample_dr1_0");
		assertTrue(regenerate(java, "OK", "OK").matches("Rename Package: [^\n]*\nRename Package: [^\n]*\n"));
		assertNotNull(java.findType("com.acme.proj.dr2_0.Projector"));
		assertNotNull(java.findType("com.acme.util.dr2_0.Helper"));
		assertTrue(read(project, "META-INF/manifest.duetmf").contains("Bundle-SymbolicName: sample_dr2_0\r\n"));
		stub = read(project, "Sample_dr2_0.axs");
		// The array has ten rows, and its width is the GUID's length plus 17, so a longer GUID
		// widens it.
		assertTrue(stub, stub.contains("DUET_PROPERTIES[10][" + (GUID.length() + 17) + "]"));
		assertTrue(read(project, "Sample_dr2_0.tko").contains("module Sample_dr2_0"));
		// The old stub and its outputs, including the .src file, must be gone from disk.
		for (String old : new String[] { "axs", "tko", "tkn", "src" })
			assertFalse(old, project.getFile("Sample_dr1_0." + old).getLocation().toFile().exists());
	}

	@Test
	public void anInvalidRevisionChangesNothingAndAStubThatCannotBeRewrittenIsKept() throws Exception
	{
		IJavaProject java = module("RegenBadRevision");
		IProject project = java.getProject();
		// 1.x is not a valid revision, so regenerate must stop before changing anything.
		manifest(project, "1.x", "sample");
		String before = read(project, "META-INF/manifest.duetmf");
		String boxes = regenerate(java, "OK");
		assertTrue(boxes, boxes.startsWith("Invalid Device Revision: The Device-Revision in RegenBadRevision/"));
		// The manifest text is compared exactly, so any rewrite, even one that only changed line
		// endings, would fail.
		assertEquals(before, read(project, "META-INF/manifest.duetmf"));
		assertNotNull(java.findType("com.acme.proj.Projector"));
		assertFalse(project.getFile("Sample_dr1_x.axs").exists());

		// a stub without the property block cannot be rewritten: it is reported and stays
		manifest(project, "1.0", "sample");
		String stub = "MODULE_NAME='Sample'(DEV vdvDuetModule, DEV dvPhysicalDevice)\r\nDEFINE_START\r\n";
		write(project, "Sample.axs", stub);
		// Three OKs: two for the Rename Package wizards, then one for the NetLinx Stub report.
		StringBuilder seen = answer("OK", "OK", "OK");
		execute("regenerate", java);
		// The stub report may arrive after execute returns, so the buffer is polled for it.
		for (int i = 0; i < 300 && !seen.toString().contains("NetLinx Stub"); i++)
			sleep(100);
		assertTrue(seen.toString(), seen.toString().contains("NetLinx Stub: "));
		// The stub must be unchanged, character for character.
		assertEquals(stub, read(project, "Sample.axs"));
		assertFalse(project.getFile("Sample_dr1_0.axs").exists());
	}
}
