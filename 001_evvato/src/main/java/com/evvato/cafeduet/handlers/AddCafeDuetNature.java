package com.evvato.cafeduet.handlers;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Our sample handler extends AbstractHandler, an IHandler base class.
 * 
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class AddCafeDuetNature extends AbstractHandler {
	/**
	 * The constructor.
	 */
	public AddCafeDuetNature() {
	}

	/**
	 * the command has been executed, so extract extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		// Only a structured selection whose first element is a Java project is handled; anything
		// else is silently ignored.
		if (selection instanceof IStructuredSelection) {
			  Object element = ((IStructuredSelection)selection).getFirstElement();

			  if (element instanceof IJavaProject) {
				  addCafeDuetNature((IJavaProject)element);
			  }
		}


		return null;
	}

	private void addCafeDuetNature(IJavaProject javaProject) {
		try {
			IProjectDescription description = javaProject.getProject().getDescription();
			String[] natures = description.getNatureIds();

			List<String> newNatures = new ArrayList<String>();
			// Existing natures are copied first so the new nature is appended after them and their
			// order is kept.
			for (String nature : natures) {
				newNatures.add(nature);
			}
			if (!newNatures.contains(DuetModulePlugin.NATURE_ID)) {
				newNatures.add(DuetModulePlugin.NATURE_ID);
			}
			description.setNatureIds(newNatures.toArray(new String[newNatures.size()]));

			// The change only takes effect once the description is written back; failures are logged
			// and shown in an error dialog.
			javaProject.getProject().setDescription(description, null);
			
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

}
