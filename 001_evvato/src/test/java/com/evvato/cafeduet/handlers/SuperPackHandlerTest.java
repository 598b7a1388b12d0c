/*
 * Checks the superPack command end to end in a running workbench. selectedModule builds a Java
 * project with the module nature, a device class, an activator and a manifest, then selects that
 * project in the Project Explorer. After the command runs, assertPacked checks three results: the
 * package was renamed with the revision suffix, module.xml was written, and the jar was packed
 * with both. The first test also reads the shared console from the offset recorded before the run
 * and expects the step messages in order. The second test runs the command with nothing selected
 * and expects one error dialog and nothing logged. SuperPackerHandlerTest reuses both helpers.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.sleep;
import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

import com.evvato.DuetDesignConsole;

public class SuperPackHandlerTest
{
	@Test
	public void superPackRegeneratesWritesModuleXmlAndPacksTheJar() throws Exception
	{
		IJavaProject java = selectedModule("SuperPackModule");
		IProject project = java.getProject();
		DuetDesignConsole.showConsole();
		// The console document is shared by every run, so its length before the command marks
		// where this run's messages begin; substring(start) later drops everything printed
		// earlier.
		int start = ((MessageConsole) DuetDesignConsole.getConsole()).getDocument().getLength();

		// The answers are queued before execute because the dialogs appear while the command runs.
		// The returned builder collects the text of the dialogs answered, later compared with the
		// Rename Package prompt.
		StringBuilder seen = answer("OK");
		// Armed before the command for the same reason; the reference ends up holding the path of
		// the jar the wizard finished with.
		AtomicReference<String> finished = PackJarModuleHandlerTest.finishWizard();
		execute("superPack", project);
		assertPacked(java, seen, finished);
		String console = "";
		// Polls at most 50 times, 100 ms apart (about 5 seconds), so console messages that arrive
		// after the command returns are still read.
		for (int i = 0; i < 50 && !console.contains("SuperPack completed"); i++, sleep(100))
			console = ((MessageConsole) DuetDesignConsole.getConsole()).getDocument().get().substring(start);
		int at = 0;
		// Each search starts at the previous match, so the steps must appear in exactly this
		// order. For example, a "Regen completed" printed before "Regen started" fails. The plain
		// "started" step matches only "SuperPack started at", not "SuperPack Regen started at".
		for (String step : new String[] { "started", "Regen started", "Regen completed", "ModuleXML started",
				"ModuleXML completed", "Pack Module started", "Pack Module completed", "completed" })
			assertTrue(console, (at = console.indexOf("SuperPack " + step + " at ", at)) >= 0);
	}

	@Test
	public void superPackWithNoProjectSelectedReportsItsError() throws Exception
	{
		List<Throwable> logged = new ArrayList<Throwable>();
		// Records the exception of every status logged during the command. A logged error without
		// an exception would still add null and print as "[null]", so the "[]" check catches any
		// log entry at all.
		ILogListener listener = (status, plugin) -> logged.add(status.getException());
		Platform.addLogListener(listener);
		StringBuilder seen = answer("OK");
		execute("superPack");
		// Removed right after the command, so entries logged by later tests never reach this list.
		Platform.removeLogListener(listener);
		// With no selection, the single OK answers the one dialog, and its text must be exactly
		// this message.
		assertEquals("NetLinx Stub: Select a file or folder of the module project.\n", seen.toString());
		assertEquals("[]", logged.toString());
	}

	/** A module project written the way regenerate expects it, selected in the Project Explorer. */
	static IJavaProject selectedModule(String name) throws Exception
	{
		IJavaProject java = javaProject(name);
		IProject project = java.getProject();
		// The module nature is added before the sources and manifest are written.
		execute("addNature", java);
		write(project, "src/com/acme/proj/Projector.java", "package com.acme.proj;\n"
				+ "public class Projector extends com.evvato.duet.devicesdk.VideoProjector {\n}\n");
		write(project, "src/com/acme/proj/Activator.java", "package com.acme.proj;\n"
				+ "public class Activator extends com.evvato.duet.devicesdk.base.ModuleActivator {\n}\n");
		// Bundle-Name Sample and Device-Revision 1.0 are what assertPacked later sees as the jar
		// name Sample_dr1_0.jar and the package suffix dr1_0.
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\nBundle-Name: Sample\nBundle-Version: 1.0.0\n"
				+ "Bundle-ManifestVersion: 2\nBundle-SymbolicName: sample\nDevice-Category: Video Projector\n"
				+ "Device-Make: Acme\nDevice-Model: P1\nDevice-SDKClass: com.evvato.duet.devicesdk.VideoProjector\n"
				+ "Device-SDKInterface: com.evvato.duet.devicesdk.IVideoProjector\nDevice-Class: com.acme.proj.Projector\n"
				+ "Bundle-Activator: com.acme.proj.Activator\nDevice-Revision: 1.0\n");
		// selected in the Project Explorer as a user does: the compiler's refresh of ${project} needs it
		ui(() -> {
			try
			{
				((ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(IPageLayout.ID_PROJECT_EXPLORER)).selectReveal(new StructuredSelection(project));
				// ui needs a value to return, so the selection step returns null. The checked
				// exception from showView is wrapped so it can leave the lambda.
				return null;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return java;
	}

	/** Regenerate renamed the package, module.xml was written and the jar packed with both. */
	static void assertPacked(IJavaProject java, StringBuilder seen, AtomicReference<String> finished) throws Exception
	{
		IProject project = java.getProject();
		// Projector is looked up only under com.acme.proj.dr1_0, so finding it proves regenerate
		// moved the class into the renamed package.
		assertNotNull(java.findType("com.acme.proj.dr1_0.Projector"));
		assertTrue(project.getLocation().append("META-INF/module.xml").toFile().exists());
		File jar = project.getLocation().append("Sample_dr1_0.jar").toFile();
		// Exactly one dialog was answered during the whole run, and it was the Rename Package
		// prompt.
		assertEquals("Rename Package: New na&me:    \n", seen.toString());
		// The wizard must have finished with the jar at the project root, named from the bundle
		// name and revision.
		assertEquals(jar.getPath(), finished.get());
		// try-with-resources closes the JarFile, so the jar is not held open after the checks.
		try (JarFile entries = new JarFile(jar))
		{
			assertNotNull(entries.getEntry("com/acme/proj/dr1_0/Projector.class"));
			assertNotNull(entries.getEntry("META-INF/module.xml"));
		}
	}
}
