/*
 * Exercises the compileNetLinx command on a one-line NetLinx stub written into a fresh Java
 * project. The first test selects the stub in the Project Explorer and runs the compile. It then
 * polls for the .tko output and drains the job queue, so the compiler's refresh has landed before
 * it checks that both token files exist and that the .tko is newer than its source. The second
 * test drives two refusal paths through scripted dialog answers, then checks that no launch was
 * added and no output file was written.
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
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

public class CompileNetLinxHandlerTest
{
	/**
	 * Creates a Java project with the given name and writes Camera.axs at its root, returning that
	 * file. Each test passes its own name so their projects do not collide.
	 */
	private static IFile stub(String project) throws Exception
	{
		return write(javaProject(project).getProject(), "Camera.axs", "MODULE_NAME='Camera'(dev vdvDevice, dev dvDevice)\n");
	}

	@Test
	public void compilingTheStubLeavesATokenFileNewerThanIt() throws Exception
	{
		IFile axs = stub("NetLinxModule");
		IProject project = axs.getProject();
		// selected in the Project Explorer as a user does: the launch refreshes ${project}, the selected one
		ui(() -> {
			try
			{
				IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
						.showView(IPageLayout.ID_PROJECT_EXPLORER);
				((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(axs));
				return explorer;
			}
			catch (PartInitException e)
			{
				throw new RuntimeException(e);
			}
		});
		execute("compileNetLinx", axs);
		IFile tko = project.getFile("Camera.tko");
		// Polls for up to about 30 seconds (300 × 100 ms), leaving the loop as soon as the .tko
		// exists; on timeout the loop falls through to the assertions below.
		for (int i = 0; i < 300 && !tko.exists(); i++)
			sleep(100);
		waitForJobs();
		assertTrue("the project refreshed after the compile", tko.exists());
		// Compares file-system timestamps to show the compile wrote the .tko after the stub was
		// written.
		assertTrue(tko.getLocation().toFile().lastModified() > axs.getLocation().toFile().lastModified());
		assertTrue(project.getFile("Camera.tkn").exists());
	}

	@Test
	public void aFolderOrAnotherCompilerIsRefusedAndNothingLaunches() throws Exception
	{
		IFile axs = stub("NetLinxRefused");
		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		// The launch count is taken before either refused command, so the final check shows that
		// neither of them started a launch.
		int before = launches.getLaunches().length;

		// Scripts the OK press and returns a buffer that collects what the dialog showed, read
		// once execute returns.
		StringBuilder seen = answer("OK");
		// The stub's parent is the project, not a .axs file, so the handler must refuse it.
		execute("compileNetLinx", axs.getParent());
		assertEquals("Compile NetLinx: Select the NetLinx source file (.axs) to compile.", seen.toString().trim());

		IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();
		// Saved so the finally block can restore the workspace preference for later tests.
		String compiler = store.getString("NetLinxCompilerPath");
		// An empty temporary .exe set as the compiler path must be rejected as an invalid
		// compiler.
		File other = File.createTempFile("compiler", ".exe");
		store.setValue("NetLinxCompilerPath", other.getPath());
		try
		{
			seen = answer("OK");
			execute("compileNetLinx", axs);
			assertTrue(seen.toString(), seen.toString().startsWith("Invalid NetLinx Compiler: This is an invalid NetLinx Compiler."));
		}
		finally
		{
			store.setValue("NetLinxCompilerPath", compiler);
			// Runs even when the assertion fails, so the temporary file never outlives the test.
			other.delete();
		}
		// Background jobs are drained first, so a launch started asynchronously would be counted.
		waitForJobs();
		assertEquals(before, launches.getLaunches().length);
		// Checks the file-system path next to the stub rather than the workspace resource, so the
		// result does not depend on a refresh.
		assertFalse(axs.getLocation().removeFileExtension().addFileExtension("tko").toFile().exists());
	}
}
