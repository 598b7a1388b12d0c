/*
 * Tests the module packing commands end to end. The first test builds a complete module: nature,
 * device class, manifest, components.xml, generated module XML, compiled stub and a full build. It
 * then packs it three ways and checks the jar each time: packModule through its wizard, quickPack
 * from a selected type, and the export wizard from the Project Explorer selection. The second test
 * walks the checks that stop a pack: a project never packed, a stub newer than its token file, and
 * a stub category, SDK types and device class that do not match. Dialogs are answered with
 * scripted buttons, and a background thread finishes the pack wizard.
 */
package com.evvato.cafeduet.handlers;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.sleep;
import static com.evvato.TestSupport.ui;
import static com.evvato.TestSupport.waitForJobs;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

import com.evvato.itg.modulexmlgenerator.handlers.ModuleXMLGeneratorHandler;

public class PackJarModuleHandlerTest
{
	@Test
	public void packModuleThenQuickPackAndExportWriteTheJar() throws Exception
	{
		IJavaProject javaProject = javaProject("PackMe");
		IProject project = javaProject.getProject();
		execute("addNature", javaProject);
		write(project, "src/com/acme/projector/AcmeProjector.java", "package com.acme.projector;\n\n"
				+ "public class AcmeProjector extends com.evvato.duet.devicesdk.VideoProjector {\n}\n");
		// The lower-case category still passes the pack's comparison with the manifest's
		// Projector; the second test passes switcher to make it fail.
		module(project, "projector");
		write(project, "META-INF/components.xml", "<dev:components/>\n");
		// Runs the module XML generator directly rather than through a command; assertJar later
		// expects META-INF/module.xml in the jar to carry the manifest's values.
		new ModuleXMLGeneratorHandler().doGenerate(project);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		File tko = project.getLocation().append("Acme_Projector.tko").toFile();
		execute("compileNetLinx", project.getFile("Acme_Projector.axs"));
		// Up to about 30 seconds for the compiler's token file, read straight from disk.
		for (int i = 0; i < 300 && !tko.exists(); i++)
			sleep(100);
		// Built after the compile so the class files exist for packing; waitForJobs then lets
		// background work settle before the pack.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		waitForJobs();

		// Started before execute because the wizard it finishes opens while the command runs.
		AtomicReference<String> shown = finishWizard();
		execute("packModule", project);
		File jar = project.getLocation().append("Acme_Projector.jar").toFile();
		// The path shown in the wizard's text field must name the file actually written.
		assertEquals(jar.getPath(), shown.get());
		assertJar(jar);

		// quick pack repeats the pack without the wizard, here from a selected type
		assertTrue(jar.setLastModified(0));
		execute("quickPack", javaProject.findType("com.acme.projector.AcmeProjector"));
		assertJar(jar);

		// with nothing selected there is no project to repeat the pack of
		StringBuilder seen = answer("OK");
		execute("quickPack");
		// The message must begin with this text; anything after it is not checked.
		assertTrue(seen.toString(), seen.toString().startsWith("Quick Pack: This project has not been packed yet."));

		// the export wizard (File > Export) on the project selected in the Project Explorer names the
		// jar from the manifest while the BundleName property is unset
		assertTrue(jar.setLastModified(0));
		// A new finishing thread is needed because the previous one stopped once it recorded a
		// path.
		shown = finishWizard();
		ui(() -> {
			try
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				((ISetSelectionTarget) page.showView("org.eclipse.ui.navigator.ProjectExplorer"))
						.selectReveal(new StructuredSelection(project));
				IExportWizard wizard = (IExportWizard) PlatformUI.getWorkbench().getExportWizardRegistry()
						.findWizard("com.evvato.duetdesign.packBundleWizard").createWizard();
				wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) page.getSelection());
				// open blocks until the finishing thread presses Finish, so ui returns only after
				// the export has run.
				return new WizardDialog(page.getWorkbenchWindow().getShell(), wizard).open();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		assertEquals(jar.getPath(), shown.get());
		assertJar(jar);
	}

	@Test
	public void quickPackFirstStaleStubCategoryAndDeviceClassStopThePack() throws Exception
	{
		IProject project = javaProject("PackErr").getProject();
		// A fresh project that has never been packed, so quickPack must refuse it.
		StringBuilder seen = answer("OK");
		execute("quickPack", project);
		assertTrue(seen.toString(), seen.toString().startsWith("Quick Pack: This project has not been packed yet."));

		// switcher makes the stub's category differ from the manifest's Projector.
		module(project, "switcher");
		write(project, "AUTHORS", "Acme\n");
		File axs = project.getLocation().append("Acme_Projector.axs").toFile();
		File tko = write(project, "Acme_Projector.tko", "token\n").getLocation().toFile();
		// The stub is made 2 seconds newer than its token file so the staleness check fires.
		assertTrue(axs.setLastModified(tko.lastModified() + 2000));
		seen = answer("OK");
		execute("packModule", project);
		assertTrue(seen.toString(), seen.toString().contains("has changed since it was compiled"));

		// the manifest's SDK types are not on this project's classpath: pack on anyway, twice
		assertTrue(tko.setLastModified(axs.lastModified() + 2000));
		// Two Yes answers continue past the manifest and stub warnings; the OK closes the device
		// class error, which stops the pack before any jar is written.
		seen = answer("Yes", "Yes", "OK");
		execute("packModule", project);
		// (?s) lets each .* cross line breaks; only the device class message is held to a single
		// line by [^\n]*.
		assertTrue(seen.toString(), seen.toString().matches("(?s)Manifest: .*\nNetLinx Stub: The Device-Category in the NetLinx "
				+ "stub does not match.*\nInvalid Device Class: No device class was found[^\n]*\n"));
		assertFalse(project.getLocation().append("Acme_Projector.jar").toFile().exists());
	}

	/** Writes the manifest and the NetLinx stub the way regenerate leaves them. */
	private static void module(IProject project, String stubCategory) throws Exception
	{
		// Device-Class and Device-SDKClass match the class written in the first test, and
		// Bundle-Name matches the stub and jar file names.
		write(project, "META-INF/manifest.duetmf", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-Name: Acme_Projector\nBundle-SymbolicName: acme_projector\nBundle-Version: 1.0.0\n"
				+ "Bundle-Activator: com.acme.projector.Activator\n"
				+ "Export-Package: com.acme.projector;specification-version=1.0.0\nDevice-Category: Projector\n"
				+ "Device-Make: Acme\nDevice-Model: P1\nDevice-Revision: 1.0.0\n"
				+ "Device-SDKClass: com.evvato.duet.devicesdk.VideoProjector\n"
				+ "Device-SDKInterface: com.evvato.duet.devicesdk.IVideoProjector\n"
				+ "Device-Class: com.acme.projector.AcmeProjector\n");
		// CRLF line endings and an array declared with 9 rows, one for each of the nine quoted
		// properties; only the category value varies between callers.
		write(project, "Acme_Projector.axs", "MODULE_NAME='Acme_Projector'(DEV vdvDuetModule, DEV dvPhysicalDevice)\r\n"
				+ "DEFINE_VARIABLE\r\nCHAR DUET_PROPERTIES[9][57] = \r\n{\r\n\t'Physical-Device',\r\n\t'Duet-Device',\r\n"
				+ "\t'Duet-Module=Acme_Projector',\r\n\t'Bundle-Version=1.0.0',\r\n\t'Device-Category=" + stubCategory
				+ "',\r\n\t'Device-Make=Acme',\r\n\t'Device-Model=P1',\r\n"
				+ "\t'Device-SDKClass=com.evvato.duet.devicesdk.VideoProjector',\r\n\t'Device-Revision=1.0.0'\r\n}\r\n");
	}

	private static void assertJar(File file) throws Exception
	{
		// File.lastModified gives 0 for a missing file or one still carrying the reset timestamp,
		// so a positive value proves a fresh write.
		assertTrue(file.getPath(), file.lastModified() > 0);
		try (JarFile jar = new JarFile(file))
		{
			assertNotNull(jar.getEntry("com/acme/projector/AcmeProjector.class"));
			assertNotNull(jar.getEntry("META-INF/components.xml"));
			// The jar's own manifest must carry the values from manifest.duetmf.
			Attributes manifest = jar.getManifest().getMainAttributes();
			assertEquals("acme_projector", manifest.getValue("Bundle-SymbolicName"));
			assertEquals("com.evvato.duet.devicesdk.VideoProjector", manifest.getValue("Device-SDKClass"));
			// module.xml is read as UTF-8 and checked only for two of the manifest's values.
			String xml = new String(jar.getInputStream(jar.getEntry("META-INF/module.xml")).readAllBytes(), "UTF-8");
			assertTrue(xml, xml.contains("<dev:bundle-name>Acme_Projector</dev:bundle-name>"));
			assertTrue(xml, xml.contains("<dev:device-model>P1</dev:device-model>"));
		}
	}

	/** Waits for the pack wizard, keeps the jar file its page shows and presses Finish. */
	static AtomicReference<String> finishWizard()
	{
		// Null until the first visible shell with a Finish button is found; setting it also ends
		// the polling loop.
		AtomicReference<String> shown = new AtomicReference<String>();
		Thread finishing = new Thread(() -> {
			// Up to 900 passes, about 90 seconds. sleep runs as the loop's update step, so each
			// pass waits after it scans.
			for (int i = 0; i < 900 && shown.get() == null; i++, sleep(100))
				ui(() -> {
					// looked for among all shells: a Swing window of the plug-in may hold the focus
					for (Shell shell : Display.getDefault().getShells())
					{
						// Only visible shells are searched, so a hidden shell cannot be finished.
						Button finish = shell.isVisible() ? find(shell, Button.class, "Finish") : null;
						if (finish != null && shown.get() == null)
						{
							// The first Text in the shell is taken as the jar path field, and it
							// is recorded before Finish is pressed because that may dispose the
							// shell.
							shown.set(find(shell, Text.class, null).getText());
							// Fires the selection listeners directly, with no real mouse click.
							finish.notifyListeners(SWT.Selection, null);
						}
					}
					return null;
				});
		});
		finishing.setDaemon(true);
		finishing.start();
		return shown;
	}

	/**
	 * Depth-first search for the first control of the given type. With a label, only controls
	 * whose text, with & mnemonic markers removed, equals it will match; the text is read through
	 * a Button cast, so a label is only usable when the type is Button.
	 */
	private static <T extends Control> T find(Control control, Class<T> type, String label)
	{
		if (type.isInstance(control) && (label == null || label.equals(((Button) control).getText().replace("&", ""))))
			return type.cast(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
			{
				T found = find(child, type, label);
				if (found != null)
					return found;
			}
		return null;
	}
}
