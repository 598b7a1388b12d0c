package com.evvato;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Helpers for the tests that run inside the workbench: they run work on the UI thread, run a
 * command of the plug-in on a selection as its menu entry does, answer the dialogs it opens the way
 * a user would, and make projects.
 */
public class TestSupport
{
	public static <T> T ui(Supplier<T> work)
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Display.getDefault().syncExec(() -> {
			try
			{
				result.set(work.get());
			}
			catch (RuntimeException | Error e)
			{
				failure.set(e);
			}
		});
		if (failure.get() instanceof Error)
			throw (Error) failure.get();
		if (failure.get() != null)
			throw (RuntimeException) failure.get();
		return result.get();
	}

	/** Runs the command with the given selection as the workbench's current selection. */
	public static Object execute(String commandId, Object... selected)
	{
		return ui(() -> {
			try
			{
				// the command runs from the workbench window, as from its menu: without a window manager the
				// window is not made active again after a dialog closes
				IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
				window.getShell().forceActive();
				IHandlerService handlers = window.getService(IHandlerService.class);
				ICommandService commands = window.getService(ICommandService.class);
				IEvaluationContext context = new EvaluationContext(handlers.createContextSnapshot(true), selected);
				context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selected));
				context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(selected));
				context.addVariable(ISources.ACTIVE_SHELL_NAME, window.getShell());
				context.addVariable(ISources.ACTIVE_WORKBENCH_WINDOW_NAME, window);
				if (window.getActivePage().getActivePart() != null)
					context.addVariable(ISources.ACTIVE_SITE_NAME, window.getActivePage().getActivePart().getSite());
				return handlers.executeCommandInContext(
						new ParameterizedCommand(commands.getCommand("com.evvato.duetdesign." + commandId), null), null,
						context);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Answers the next modal dialogs on the UI thread while the caller's work runs: each answer is the
	 * label of the button to press; the text of each dialog answered is collected in the result. A
	 * MessageBox is a native GTK dialog, not a Shell, so it is looked for among GTK's windows.
	 */
	public static StringBuilder answer(String... buttons)
	{
		StringBuilder seen = new StringBuilder();
		Set<List<Object>> answered = new HashSet<List<Object>>();
		Thread answering = new Thread(() -> {
			for (String label : buttons)
			{
				for (int i = 0; i < 600; i++)
				{
					Boolean pressed = ui(() -> press(Display.getDefault().getActiveShell(), label, seen, answered)
							|| pressMessageBox(label, seen));
					if (pressed)
						break;
					sleep(100);
				}
			}
		});
		answering.setDaemon(true);
		answering.start();
		return seen;
	}

	private static boolean press(Shell shell, String label, StringBuilder seen, Set<List<Object>> answered)
	{
		// a button of a dialog is pressed once: the dialog may stay open a while after it
		if (shell == null || shell == PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
				|| answered.contains(List.of(shell, label)))
			return false;
		Button button = find(shell, label);
		if (button == null)
			return false;
		answered.add(List.of(shell, label));
		seen.append(shell.getText()).append(": ").append(texts(shell)).append('\n');
		button.notifyListeners(SWT.Selection, null);
		return true;
	}

	/** The first visible top-level GTK window of the given type, or 0 when none is shown. */
	private static long window(String type)
	{
		long windows = GTK.gtk_window_list_toplevels();
		try
		{
			for (int i = 0; i < OS.g_list_length(windows); i++)
			{
				long window = OS.g_list_nth_data(windows, i);
				if (GTK.gtk_widget_get_visible(window) && type.equals(text(OS.G_OBJECT_TYPE_NAME(window), false)))
					return window;
			}
			return 0;
		}
		finally
		{
			OS.g_list_free(windows);
		}
	}

	private static boolean pressMessageBox(String label, StringBuilder seen)
	{
		long window = window("GtkMessageDialog");
		if (window == 0)
			return false;
		seen.append(property(window, "text")).append(": ").append(property(window, "secondary-text")).append('\n');
		int response = label.equals("Yes") ? SWT.YES : label.equals("No") ? SWT.NO : label.equals("Cancel") ? SWT.CANCEL : SWT.OK;
		OS.g_signal_emit_by_name(window, "response\0".getBytes(), response);
		return true;
	}

	/** Chooses the file in the native file dialog that opens next, as a user does, and presses Open. */
	public static void chooseFile(String path)
	{
		Thread choosing = new Thread(() -> {
			for (int i = 0; i < 300; i++)
			{
				Long chooser = ui(() -> {
					long window = window("GtkFileChooserDialog");
					if (window != 0)
					{
						byte[] file = (path + "\0").getBytes(StandardCharsets.UTF_8);
						long text = C.malloc(file.length);
						C.memmove(text, file, file.length);
						GTK3.gtk_file_chooser_set_filename(window, text);
						C.free(text);
					}
					return window;
				});
				if (chooser != 0)
				{
					sleep(1000);
					ui(() -> {
						OS.g_signal_emit_by_name(chooser, "response\0".getBytes(), -3 /* GTK_RESPONSE_ACCEPT */);
						return null;
					});
					return;
				}
				sleep(100);
			}
		});
		choosing.setDaemon(true);
		choosing.start();
	}

	/** Whether this process holds the file open. */
	public static boolean isOpen(File file) throws IOException
	{
		String path = file.getCanonicalPath();
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd")))
		{
			return descriptors.anyMatch(descriptor -> {
				try
				{
					return Files.readSymbolicLink(descriptor).toString().equals(path);
				}
				catch (IOException e)
				{
					return false;
				}
			});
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

	private static Button find(Control control, String label)
	{
		if (control instanceof Button && ((Button) control).getText().replace("&", "").equals(label))
			return (Button) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
			{
				Button found = find(child, label);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String texts(Control control)
	{
		StringBuilder text = new StringBuilder();
		if (control instanceof org.eclipse.swt.widgets.Label)
			text.append(((org.eclipse.swt.widgets.Label) control).getText()).append(' ');
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				text.append(texts(child));
		return text.toString();
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for the background jobs (builds, refreshes, launches) to end. */
	public static void waitForJobs() throws InterruptedException
	{
		for (int i = 0; i < 600 && !Job.getJobManager().isIdle(); i++)
			Thread.sleep(100);
	}

	/** A new Java project with the given name (an older one of that name is deleted first). */
	public static IJavaProject javaProject(String name) throws CoreException
	{
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		return JavaCore.create(project);
	}

	/** Writes a file of the project, making its folders. */
	public static IFile write(IProject project, String path, String text) throws CoreException
	{
		IFile file = project.getFile(path);
		for (IResource parent = file.getParent(); parent instanceof IFolder && !parent.exists(); parent = file.getParent())
		{
			IResource folder = parent;
			while (!folder.getParent().exists())
				folder = folder.getParent();
			((IFolder) folder).create(true, true, null);
		}
		ByteArrayInputStream content = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(content, true, false, null);
		else
			file.create(content, true, null);
		return file;
	}
}
