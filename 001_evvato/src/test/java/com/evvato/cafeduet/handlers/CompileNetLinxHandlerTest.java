package com.evvato.cafeduet.handlers;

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
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.Test;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

public class CompileNetLinxHandlerTest
{
	private static IFile stub(String project) throws Exception
	{
		return write(javaProject(project).getProject(), "Camera.axs", "MODULE_NAME='Camera'(dev vdvDevice, dev dvDevice)\n");
	}

	/**
	 * Presses OK in the next message box from a background thread and collects its title and message. SWT's
	 * MessageBox is a native GTK dialog, not a Shell, so it is found among GTK's windows.
	 */
	private static StringBuilder answerMessageBox()
	{
		StringBuilder seen = new StringBuilder();
		Thread answering = new Thread(() -> {
			for (int i = 0; i < 300 && !ui(() -> pressOk(seen)); i++)
				sleep(100);
		});
		answering.setDaemon(true);
		answering.start();
		return seen;
	}

	private static boolean pressOk(StringBuilder seen)
	{
		long windows = GTK.gtk_window_list_toplevels();
		try
		{
			for (int i = 0; i < OS.g_list_length(windows); i++)
			{
				long window = OS.g_list_nth_data(windows, i);
				if (GTK.gtk_widget_get_visible(window) && "GtkMessageDialog".equals(text(OS.G_OBJECT_TYPE_NAME(window), false)))
				{
					seen.append(property(window, "text")).append(": ").append(property(window, "secondary-text"));
					OS.g_signal_emit_by_name(window, "response\0".getBytes(), SWT.OK);
					return true;
				}
			}
			return false;
		}
		finally
		{
			OS.g_list_free(windows);
		}
	}

	private static String property(long object, String name)
	{
		long[] value = new long[1];
		OS.g_object_get(object, (name + "\0").getBytes(), value, 0);
		return text(value[0], true);
	}

	private static String text(long string, boolean free)
	{
		byte[] bytes = new byte[C.strlen(string)];
		C.memmove(bytes, string, bytes.length);
		if (free)
			OS.g_free(string);
		return new String(bytes, StandardCharsets.UTF_8);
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
		for (int i = 0; i < 300 && !tko.exists(); i++)
			sleep(100);
		waitForJobs();
		assertTrue("the project refreshed after the compile", tko.exists());
		assertTrue(tko.getLocation().toFile().lastModified() > axs.getLocation().toFile().lastModified());
		assertTrue(project.getFile("Camera.tkn").exists());
	}

	@Test
	public void aFolderOrAnotherCompilerIsRefusedAndNothingLaunches() throws Exception
	{
		IFile axs = stub("NetLinxRefused");
		ILaunchManager launches = DebugPlugin.getDefault().getLaunchManager();
		int before = launches.getLaunches().length;

		StringBuilder seen = answerMessageBox();
		execute("compileNetLinx", axs.getParent());
		assertEquals("Compile NetLinx: Select the NetLinx source file (.axs) to compile.", seen.toString());

		IPreferenceStore store = DuetModulePlugin.getDefault().getPreferenceStore();
		String compiler = store.getString("NetLinxCompilerPath");
		File other = File.createTempFile("compiler", ".exe");
		store.setValue("NetLinxCompilerPath", other.getPath());
		try
		{
			seen = answerMessageBox();
			execute("compileNetLinx", axs);
			assertTrue(seen.toString(), seen.toString().startsWith("Invalid NetLinx Compiler: This is an invalid NetLinx Compiler."));
		}
		finally
		{
			store.setValue("NetLinxCompilerPath", compiler);
			other.delete();
		}
		waitForJobs();
		assertEquals(before, launches.getLaunches().length);
		assertFalse(axs.getLocation().removeFileExtension().addFileExtension("tko").toFile().exists());
	}
}
