/*
 * Exercises ModuleManifestEditor on META-INF/manifest.duetmf the way a user would. Each test
 * builds a module project from MANIFEST and opens the editor. It then changes the form through
 * helpers that find widgets by the text they show, set values, and send the SWT events the form
 * listens for. Edits are checked in the saved file, in the source page's document and in a
 * reopened editor, and invalid entries must be refused with their messages while the file stays
 * unchanged. Further tests cover rows rebuilt after a source edit, a jar added as a dependency,
 * library jars read for versions, and exports added from the source. All widget work runs through
 * ui, and closeEditors discards whatever a test leaves open.
 */
package com.evvato.util.cafeduet2.manifest;

import static com.evvato.TestSupport.answer;
import static com.evvato.TestSupport.chooseFile;
import static com.evvato.TestSupport.execute;
import static com.evvato.TestSupport.isOpen;
import static com.evvato.TestSupport.javaProject;
import static com.evvato.TestSupport.waitForJobs;
import static com.evvato.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import com.evvato.TestSupport;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.misc.DuetUtility;

public class ModuleManifestEditorTest
{
	/**
	 * The tests find widgets by these values: OldVendor, edmodule, 45, VGA, 11, 1.3, 3.0.0, 300
	 * and the jar names. The lowercase bundle-vendor header is also the form the saved file must
	 * keep.
	 */
	private static final String MANIFEST = "Manifest-Version: 1.0\nBundle-Name: EdModule\nBundle-Version: 3.0.0\n"
			+ "bundle-vendor: OldVendor\nBundle-Activator: com.acme.ed.EdActivator\nBundle-ManifestVersion: 2\n"
			+ "Bundle-SymbolicName: edmodule\nDevice-SDKClass: com.evvato.duet.devicesdk.VideoProjector\n"
			+ "Device-SDKInterface: com.evvato.duet.devicesdk.IVideoProjector\nDevice-Category: serial,rs-232\n"
			+ "Device-Make: Acme\nDevice-Model: P1\nDevice-Class: com.acme.ed.EdProjector\nDevice-Revision: 2.0.0\n"
			+ "Device-Channels: 300\nDevice-Levels: 16\nWarmup-Time: 45\nInput-Source: VGA\nPoll-Time: Integer, 11, 22\n"
			+ "Import-Package: org.osgi.framework; specification-version=1.3\n"
			+ "File-Dependencies: lib.jar, extra.jar, more.jar\n";

	/**
	 * Lets test lambdas call methods that throw checked exceptions; ui rethrows whatever they
	 * throw.
	 */
	private interface Step<T>
	{
		T run() throws Exception;
	}

	private static <T> T ui(Step<T> step)
	{
		return TestSupport.ui(() -> {
			try
			{
				return step.run();
			}
			catch (Exception | AssertionError e)
			{
				// AssertionError is caught together with Exception, so an assertion that fails
				// inside a step is rethrown wrapped like any other failure.
				throw new RuntimeException(e);
			}
		});
	}

	private static IFile manifest(String project) throws Exception
	{
		IJavaProject java = javaProject(project);
		execute("addNature", java);
		IFile file = write(java.getProject(), "META-INF/manifest.duetmf", MANIFEST);
		// Lets jobs started by adding the nature and writing the file end before an editor opens
		// on it.
		waitForJobs();
		return file;
	}

	private static ModuleManifestEditor open(IFile file)
	{
		return ui(() -> (ModuleManifestEditor) IDE.openEditor(page(), file));
	}

	private static IWorkbenchPage page()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static String read(IFile file) throws Exception
	{
		// Refreshes the file first, because getContents fails on a resource that is out of sync
		// with the file on disk.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The first control of the type under root that shows the text. */
	private static <T extends Control> T find(Control root, Class<T> type, String text)
	{
		// The shown text comes from a Text, a CCombo or else a Button, so type must be one of
		// these three. type.isInstance is tested first, so no other control is ever cast.
		if (type.isInstance(root) && text.equals(root instanceof Text ? ((Text) root).getText()
				: root instanceof CCombo ? ((CCombo) root).getText() : ((Button) root).getText()))
			return type.cast(root);
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
			{
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Control form(DuetFormEditor editor)
	{
		return editor.getActivePageInstance().getPartControl();
	}

	/** The client of the form section whose title starts with the text. */
	private static Control section(Control root, String title)
	{
		// Matches titles by prefix, so "File Dep" finds its section. Returning the client keeps
		// later searches inside that section.
		if (root instanceof Section && ((Section) root).getText().startsWith(title))
			return ((Section) root).getClient();
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
			{
				Control found = section(child, title);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void fire(Control control, int type)
	{
		Event event = new Event();
		// Every event carries the Enter character, so key listeners see the Enter key, and
		// listeners for other event types get the same event object.
		event.character = SWT.CR;
		control.notifyListeners(type, event);
	}

	/** Types the value into the field that shows old, as a user does, and presses Enter. */
	private static Text enter(Control root, String old, String value)
	{
		Text text = find(root, Text.class, old);
		// A read-only field fails here, with its old text as the message, instead of silently not
		// changing.
		assertTrue(old, text.getEditable());
		text.setText(value);
		// setText alone only changes the field; the KeyUp with Enter stands for the user
		// confirming the value.
		fire(text, SWT.KeyUp);
		return text;
	}

	/** Selects the item in the combo that shows old. */
	private static void choose(Control root, String old, String item)
	{
		CCombo combo = find(root, CCombo.class, old);
		combo.select(combo.indexOf(item));
		fire(combo, SWT.Selection);
	}

	/** Ticks the rows of the section that show the texts and returns its Remove button. */
	private static Button tick(Control section, String... rows)
	{
		for (String row : rows)
		{
			Text text = find(section, Text.class, row);
			List<Control> cells = Arrays.asList(text.getParent().getChildren());
			// The tick box is the first Button at or after the text's position among its parent's
			// children, that is, the one in the same row.
			Button check = (Button) cells.stream().skip(cells.indexOf(text)).filter(Button.class::isInstance).findFirst().get();
			check.setSelection(true);
			fire(check, SWT.Selection);
		}
		return find(section, Button.class, "Remove");
	}

	/** Ticks the rows of the section that show the texts and presses Remove. */
	private static void remove(Control section, String... rows)
	{
		fire(tick(section, rows), SWT.Selection);
	}

	/** A failed test leaves no unsaved editor behind to hold the workbench's closing. */
	@After
	public void closeEditors()
	{
		// closeAllEditors(false) discards unsaved changes without a prompt.
		ui(() -> page().closeAllEditors(false));
	}

	@Test
	public void eachSectionChangesTheManifestThatIsSavedAndShownAgain() throws Exception
	{
		IFile file = manifest("ManifestEditorModule");
		ModuleManifestEditor editor = open(file);
		// The editor opens on its form page, whose id is "manifest".
		assertEquals("manifest", ui(() -> editor.getActivePageInstance().getId()));
		assertFalse(editor.isDirty());
		ui(() -> {
			Control form = form(editor);
			enter(form, "OldVendor", "NewVendor");
			choose(form, "Serial RS-232", "IR");
			enter(form, "edmodule", "edmodule_b");
			// Only setText here, with no KeyUp, yet the saved Warmup-Time: 60 shows the change
			// reaches the model.
			find(section(form, "User"), Text.class, "45").setText("60");
			choose(section(form, "User"), "VGA", "Video");
			find(section(form, "Module"), Text.class, "11").setText("15");
			Text version = find(section(form, "Import Packages"), Text.class, "1.3");
			version.setText("1.4");
			// This version field takes its value when focus leaves it.
			fire(version, SWT.FocusOut);
			remove(section(form, "File Dep"), "extra.jar", "more.jar");
			// Queued before the press, since Add... opens a selection dialog; Select All and then
			// OK pick every offered service.
			answer("Select All", "OK");
			fire(find(section(form, "Export Services"), Button.class, "Add..."), SWT.Selection);
			return null;
		});
		assertTrue(ui(() -> editor.isDirty()));
		assertTrue(ui(() -> page().saveEditor(editor, false)));
		assertFalse(ui(() -> editor.isDirty()));
		assertTrue(DuetFormEditor.getSaveState());
		String saved = read(file);
		// Every header must be saved ending in \r\n. Poll-Time "Integer, 11, 22", with 11 changed
		// to 15, is written as one value per continuation line. File-Dependencies keeps only
		// lib.jar after two rows were removed.
		for (String line : new String[] { "bundle-vendor: NewVendor", "Device-Category: ir", "Bundle-SymbolicName: edmodule_b",
				"Warmup-Time: 60", "Input-Source: Video", "Poll-Time: \r\n Integer,\r\n 15,\r\n 22",
				"Import-Package: org.osgi.framework; specification-version=1.4", "File-Dependencies: lib.jar",
				"Export-Service: org.osgi.framework.BundleActivator" })
			assertTrue(saved, saved.contains(line + "\r\n"));
		// The lowercase header is kept as written; no second, capitalised vendor header is added.
		assertFalse(saved, saved.contains("Bundle-Vendor"));
		ui(() -> {
			editor.setActivePage(ManifestInputContext.CONTEXT_ID);
			return null;
		});
		ITextEditor source = (ITextEditor) editor.getActivePageInstance();
		// The source page must hold exactly the saved text.
		assertEquals(saved, ui(() -> source.getDocumentProvider().getDocument(source.getEditorInput()).get()));
		ui(() -> page().closeEditor(editor, false));

		// A fresh editor reads the values back from the saved file.
		ModuleManifestEditor again = open(file);
		ui(() -> {
			Control form = form(again);
			for (String value : new String[] { "NewVendor", "edmodule_b", "60", "15", "1.4", "lib.jar", "BundleActivator" })
				assertNotNull(value, find(form, Text.class, value));
			assertNotNull(find(form, CCombo.class, "IR"));
			assertNotNull(find(form, CCombo.class, "Video"));
			assertNull(find(form, Text.class, "extra.jar"));
			return null;
		});
	}

	@Test
	public void anInvalidVersionOrChannelIsRefusedWithItsMessageAndNotSaved() throws Exception
	{
		IFile file = manifest("ManifestEditorRefusals");
		ModuleManifestEditor editor = open(file);
		// One OK for each of the three refusal messages.
		StringBuilder seen = answer("OK", "OK", "OK");
		ui(() -> {
			Control form = form(editor);
			// "3.x" is not dotted numbers, and 256 characters is one more than the device class
			// allows.
			fire(enter(form, "3.0.0", "3.x"), SWT.FocusOut);
			fire(enter(form, "com.acme.ed.EdProjector", "c".repeat(256)), SWT.FocusOut);
			// Both refused fields fall back to their old text.
			assertNotNull(find(form, Text.class, "3.0.0"));
			assertNotNull(find(form, Text.class, "com.acme.ed.EdProjector"));
			// 12 is below the 255 minimum, and this refusal comes at save time.
			enter(form, "300", "12");
			return page().saveEditor(editor, false);
		});
		assertFalse(DuetFormEditor.getSaveState());
		assertTrue(editor.isDirty());
		// The file still equals MANIFEST byte for byte, including its \n line ends, so nothing was
		// written.
		assertEquals(MANIFEST, read(file));
		for (String message : new String[] { "The module version must be up to three numbers separated by dots, e.g. 1.0.0.",
				"The device class cannot be longer than 255 characters.", "The number of channels must be a number from 255 to 65535." })
			assertTrue(seen.toString(), seen.toString().contains(message));

		// The refused 12 stays in its field, where a valid 400 replaces it.
		ui(() -> enter(form(editor), "12", "400"));
		assertTrue(ui(() -> page().saveEditor(editor, false)));
		String saved = read(file);
		// The saved version is still 3.0.0, because the earlier "3.x" never took effect.
		assertTrue(saved, saved.contains("Device-Channels: 400\r\n") && saved.contains("Bundle-Version: 3.0.0\r\n"));
	}

	@Test
	public void rowsRebuiltAfterTheTextChangedLeaveNothingToRemove() throws Exception
	{
		IFile file = manifest("ManifestEditorRebuild");
		// An extra package ahead of org.osgi.framework gives the Import Packages section a
		// com.acme.lib row to tick.
		write(file.getProject(), "META-INF/manifest.duetmf", MANIFEST.replace("Import-Package: ", "Import-Package: com.acme.lib, "));
		ModuleManifestEditor editor = open(file);
		String[][] rows = { { "File Dep", "extra.jar" }, { "User", "Warmup-Time" }, { "Import Packages", "com.acme.lib" }, { "Module", "Poll-Time" } };
		ui(() -> {
			for (String[] row : rows)
				assertTrue(row[1], tick(section(form(editor), row[0]), row[1]).getEnabled());
			editor.setActivePage(ManifestInputContext.CONTEXT_ID);
			ITextEditor source = (ITextEditor) editor.getActivePageInstance();
			IDocument document = source.getDocumentProvider().getDocument(source.getEditorInput());
			// Changing the source document and returning to the form makes the form rebuild its
			// rows from the new text.
			document.set(document.get().replace("OldVendor", "NewVendor"));
			editor.setActivePage("manifest");
			assertNotNull(find(form(editor), Text.class, "NewVendor"));
			// the rows came back unticked, so no section has anything left to remove
			String removable = "";
			for (String[] row : rows)
				removable += find(section(form(editor), row[0]), Button.class, "Remove").getEnabled() ? row[0] + "; " : "";
			assertEquals("", removable);
			return null;
		});
	}

	/** A jar file of the project whose manifest gives the bundle version 1.2 and exports com.acme.lib. */
	private static IFile jar(IProject project, String path) throws Exception
	{
		Manifest jar = new Manifest();
		jar.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		jar.getMainAttributes().putValue("Bundle-Version", "1.2");
		jar.getMainAttributes().putValue("Export-Package", "com.acme.lib; specification-version=1.2");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new JarOutputStream(bytes, jar).close();
		// write takes text, so it creates the file, and setContents then replaces it with the
		// jar's bytes.
		IFile file = write(project, path, "");
		file.setContents(new ByteArrayInputStream(bytes.toByteArray()), true, false, null);
		return file;
	}

	@Test
	public void aJarAddedToTheFileDependenciesMarksTheEditorDirty() throws Exception
	{
		IFile file = manifest("ManifestEditorAddJar");
		String added = jar(file.getProject(), "added.jar").getLocation().toOSString();
		ModuleManifestEditor editor = open(file);
		// the workbench shows the editor as unsaved and offers to save it when it is told so
		List<Integer> told = new ArrayList<Integer>();
		// The file dialog's answer is set before Add... opens it.
		chooseFile(added);
		ui(() -> {
			// The listener is added before the press, so it records the PROP_DIRTY notice the
			// workbench needs to show the editor as unsaved.
			editor.addPropertyListener((source, property) -> told.add(property));
			fire(find(section(form(editor), "File Dep"), Button.class, "Add..."), SWT.Selection);
			assertNotNull(find(section(form(editor), "File Dep"), Text.class, "added.jar"));
			assertTrue(told.contains(IEditorPart.PROP_DIRTY) && editor.isDirty());
			return null;
		});
	}

	@Test
	public void regenerateReadsALibraryGivenByItsWorkspacePath() throws Exception
	{
		IJavaProject java = javaProject("ManifestEditorLibrary");
		IFile lib = jar(java.getProject(), "lib/acme.jar");
		// The library is given by its workspace path, /project/lib/acme.jar, not by a file system
		// path.
		java.setRawClasspath(new IClasspathEntry[] { JavaCore.newLibraryEntry(lib.getFullPath(), null, null) }, null);
		assertEquals(Arrays.asList("com.acme.lib; specification-version=1.2"), PackageSection.regenerateImportPackage(java.getProject()));
		// The dependency row is built from the jar's file name and its Bundle-Version of 1.2.
		assertEquals(Arrays.asList("acme.jar; specification-version=1.2"),
				FileDependencySection.regenerateFileDependencyPackage(java.getProject()));
	}

	@Test
	public void theLibraryJarsReadForPackagesAndVersionsAreLeftClosed() throws Exception
	{
		IFile file = manifest("ManifestEditorJars");
		File jar = File.createTempFile("duetlib", ".jar");
		// The jar lies outside the workspace and is deleted when the VM exits.
		jar.deleteOnExit();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Export-Package", "com.acme.lib;specification-version=1.2");
		mf.getMainAttributes().putValue("Bundle-Version", "1.2.0");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf))
		{
			// One class entry puts the package com/acme/lib into the jar.
			out.putNextEntry(new JarEntry("com/acme/lib/Lib.class"));
		}
		IJavaProject java = JavaCore.create(file.getProject());
		// The jar is appended to the project's existing classpath entries.
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(java.getRawClasspath()));
		entries.add(JavaCore.newLibraryEntry(new Path(jar.getAbsolutePath()), null, null));
		java.setRawClasspath(entries.toArray(new IClasspathEntry[0]), null);
		waitForJobs();
		ModuleManifestEditor editor = open(file);
		// Cancels the dialog that Import Packages' Add... opens, so nothing is added to the
		// manifest.
		answer("Cancel");
		ui(() -> {
			fire(find(section(form(editor), "Import Packages"), Button.class, "Add..."), SWT.Selection);
			return null;
		});
		// Each way of reading the jar must leave no open handle on it.
		assertFalse(isOpen(jar));
		assertTrue(PackageSection.regenerateImportPackage(file.getProject()).contains("com.acme.lib;specification-version=1.2"));
		assertFalse(isOpen(jar));
		// what File Dependencies' Add... asks of the jar chosen in its file dialog
		assertEquals("1.2.0", DuetUtility.readVersionInfofromJar(jar.getPath()));
		// The version read is the jar's Bundle-Version, 1.2.0.
		assertFalse(isOpen(jar));
	}

	@Test
	public void anExportPackageAddedFromTheSourceTakesTheModuleVersion() throws Exception
	{
		IFile file = manifest("ManifestEditorExports");
		// A source class in com.acme.ed gives Export Packages' Add... a package to offer.
		write(file.getProject(), "src/com/acme/ed/EdProjector.java", "package com.acme.ed;\npublic class EdProjector {}\n");
		waitForJobs();
		ModuleManifestEditor editor = open(file);
		answer("Select All", "OK");
		ui(() -> {
			fire(find(section(form(editor), "Export Packages"), Button.class, "Add..."), SWT.Selection);
			return null;
		});
		// The added export row shows 3.0.0, the Bundle-Version from MANIFEST.
		assertNotNull(ui(() -> find(section(form(editor), "Export Packages"), Text.class, "3.0.0")));
	}
}
