package com.evvato.cafeduet.handlers;

import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.handlers.HandlerUtil;

public class CompileNetLinxHandler extends AbstractHandler {

	/**
	 * Creates a <code>CompileNetLinxHandler</code>.
	 */
	public CompileNetLinxHandler() {
		super();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		if (DuetModulePlugin.getDefault().isDebugging()) {
			System.out.println("AMXPlugin: CompileNetLinxAction run");
		}
		String strPath = getDestinationFullPath(event);
		// Null means the user was already told the selection is not a file; empty means nothing
		// usable was selected. Both cases skip the compiler.
		if (strPath != null && strPath.length() > 0) {
			DuetModulePlugin.getDefault().launchNetLinxCompiler(strPath);
		}

		return null;

	}


	/**
	 * Returns the file system path of the selected file.
	 *
	 * @param event
	 *            the command execution event
	 * @return the path, an empty string when there is no structured selection,
	 *         or null after telling the user that the selection is not a file
	 */
	private String getDestinationFullPath(ExecutionEvent event) {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// An empty selection returns before the type check, so no error dialog appears for it.
		if (selection.isEmpty()) {
			return "";
		}

		if (!(selection instanceof IStructuredSelection)) {
			return "";
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		Object object = structuredSelection.getFirstElement();
		String path = "";
		if (object instanceof IFile) {
			path = ((IResource) object).getLocation().toOSString();
		} else {
			// Any first element that is not a file, such as a folder or a project, gets an error
			// dialog instead of a path.
			MessageBox msgBox = new MessageBox(HandlerUtil.getActiveShell(event), SWT.OK | SWT.ICON_ERROR);
			// Set your message to show to the user
			msgBox.setMessage(DuetPluginMessage
					.getString("CompileNetLinxAction.invalidSelMeg"));
			msgBox.setText(DuetPluginMessage.getString("CompileNetLinxAction.invalidSelTitle"));
			msgBox.open();
			return null;
		}

		return path;
	}

}
