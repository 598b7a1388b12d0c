/*
 * Runs a quick-pack jar export for the project that owns the selected resource or Java element,
 * reusing package settings kept on that project as a session property. execute first calls
 * getValidSelection, which resets and fills the fJarPackage field. It then builds an export
 * runnable from those settings and runs it under a progress dialog. When no settings are found, a
 * message box asks the user to pack first. The field is the only link between the two methods, so
 * the lookup must run before the field is read.
 */
package com.evvato.cafeduet.handlers;

import com.evvato.util.cafeduet2.jarEncrypt.DuetJarPackageData;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.jarpackager.IJarExportRunnable;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Our sample handler extends AbstractHandler, an IHandler base class.
 * 
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class QuickPackModuleHandler extends AbstractHandler {
	/**
	 * The constructor.
	 */
	public QuickPackModuleHandler() {
	}
	
	/**
	 * Settings found by the latest lookup. The value is null when the selected project has none
	 * stored, or when the selection was neither a resource nor a Java element.
	 */
	private DuetJarPackageData fJarPackage;

	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ArrayList<String> tempFiles = null;
		String tempDeviceFile = "";
		IJarExportRunnable runnable = null;
		if (DuetModulePlugin.getDefault().isDebugging()) {
			System.out.println("AMXPlugin: QuickPackJarAction run"); 
		}

		IWorkbenchWindow tempWindow;
		IWorkbench wb = PlatformUI.getWorkbench();

		// The returned selection is not used here; the call is made to set fJarPackage.
		getValidSelection(event);

		// Export runs only when settings were found; otherwise the user gets the error box below.
		if (wb != null && fJarPackage != null) {
			runnable = fJarPackage.createAMXJarExportRunnable(
					wb.getActiveWorkbenchWindow().getShell(),
					null, null);
			try {
				if (runnable != null) {
					// The arguments fork the runnable off the UI thread and make it cancellable; a
					// cancel surfaces as InterruptedException.
					new ProgressMonitorDialog(wb.getActiveWorkbenchWindow()
							.getShell()).run(true, true, runnable);
				}
			} catch (InvocationTargetException e) {
				// Export failures and cancellation are logged and shown in an error dialog.
				DuetModulePlugin.logException(e);
			} catch (InterruptedException e) {
				DuetModulePlugin.logException(e);
			}
		} else {

			// Reached when fJarPackage is null, for example because the project has not been
			// packed in this session.
			tempWindow = wb.getActiveWorkbenchWindow();
			MessageBox msgBox = new MessageBox(tempWindow.getShell(),
					SWT.OK | SWT.ICON_ERROR);
			// Set your message to show to the user
			msgBox
					.setMessage(DuetPluginMessage
							.getString("QuickPackJar.packFirst"));
			msgBox.setText(DuetPluginMessage.getString("QuickPackJar.quickpack"));
			msgBox.open();

		}

		return null;
	}

	/**
	 * Looks up the stored settings for the first selected element's project and returns a
	 * selection holding only that element. A resource gives its project directly, while a Java
	 * element goes through its Java project's underlying resource. Both paths read the same
	 * session-property key, and session properties live only in memory for the running workspace.
	 */
	protected IStructuredSelection getValidSelection(ExecutionEvent event) {
		Object object = null;
		// This reset keeps settings from an earlier execution from being reused when the lookup
		// below fails.
		fJarPackage = null;

		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			try {
				object = structuredSelection.getFirstElement();
				if (object instanceof IResource) {
					IResource temp = (IResource) object;
					QualifiedName key = new QualifiedName(DuetUtility.AMX_QUALIFIER,
							DuetUtility.QUICKPACK_QUALIFIER);
					// The cast requires that the value stored under this key be a
					// DuetJarPackageData.
					fJarPackage = (DuetJarPackageData) temp.getProject()
							.getSessionProperty(key);
					if (fJarPackage != null) {
						fJarPackage.setProject(temp.getProject());
					}

				} else if (object instanceof IJavaElement) {
					IJavaElement temp = (IJavaElement) object;
					QualifiedName key = new QualifiedName(DuetUtility.AMX_QUALIFIER,
							DuetUtility.QUICKPACK_QUALIFIER);
					// For a Java project, the corresponding resource is the project itself.
					fJarPackage = (DuetJarPackageData) temp.getJavaProject()
							.getCorrespondingResource().getSessionProperty(key);
					if (fJarPackage != null) {
						fJarPackage.setProject(temp.getJavaProject().getProject());
					}
				}
			} catch (JavaModelException e) {
				// The lookup throws before fJarPackage is assigned, so it stays null and execute
				// shows the error box.
				DuetModulePlugin.logException(e);
			} catch (CoreException e) {
				DuetModulePlugin.logException(e);
			}
			// An element is returned even when no settings were found. For example, a selected
			// folder with nothing stored gives a one-element selection while fJarPackage stays
			// null.
			if (object != null) {
				return new StructuredSelection(object);
			}
			return StructuredSelection.EMPTY;

		} else
			return StructuredSelection.EMPTY;

	}

}
