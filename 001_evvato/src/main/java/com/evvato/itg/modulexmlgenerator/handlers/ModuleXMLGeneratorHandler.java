package com.evvato.itg.modulexmlgenerator.handlers;

import com.evvato.itg.modulexmlgenerator.FrmMain2;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FileFunctions;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FilenameUtils;
import com.evvato.itg.modulexmlgenerator.module.GeneratorImpl;
import com.evvato.itg.modulexmlgenerator.module.IMFConstants;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * 
 * Handler implementation for the Module Generator - PlugIn
 * 
 */
public class ModuleXMLGeneratorHandler extends AbstractHandler implements IMFConstants {

	private String projectLocation;
	private String projectName;

	/**
	 * The constructor.
	 */
	public ModuleXMLGeneratorHandler() {
	}

	/**
	 * the command has been executed, so extract the needed information from the application context.
	 */
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {

		// Throws ExecutionException when there is no active workbench window.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		// This runs on the calling thread before the Swing task is queued, so the name and
		// location fields are already set when the frame reads them. With no adaptable selection,
		// they keep earlier values; with none yet, the user is asked to select one.
		sampleGetSelectedProject(window);
		if (projectName == null) {
			MessageDialog.openError(window.getShell(), "Generate Module XML", DuetPluginMessage.getString("PackJarAction.invalidSelMeg"));
			return null;
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					FrmMain2 frame = new FrmMain2();
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.setVisible(true);
					frame.setProjectName(projectName);
					frame.setProjectLocation(projectLocation);
					// The name and location must be set before this call, because generation reads
					// both. The event is attached only after generation finishes.
					frame.doGenerate();
					frame.event = event;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// Returns at once; the frame and the generation run later on the event thread.
		return null;
	}

	public void doGenerate(IProject project) {
		this.setProject(project);
		doGenerate();
	}

	private void doGenerate() {
		// Writes into META-INF under the resolved location, then refreshes the named project so
		// the workspace picks up the files.
		new GeneratorImpl().doGenerate(FilenameUtils.concat(projectLocation, META_INF));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			// log Refresh exception
			e.printStackTrace();
		}
	}
	
	/**
	 * Determines the name and location of the project. If the location is not a directory, its containing folder is used;
	 * then parents are walked, up to the project, until a folder containing META-INF is found.
	 * 
	 */
	private void setProject(IResource project) {
		// setup outputs
		IPath location = project.getLocation();
		projectName = project.getProject().getName();
		projectLocation = location.toFile().getAbsolutePath();
		// A location that is not a directory is cut back to the text before its last separator.
		if (!FileFunctions.isDir(Paths.get(projectLocation)))
			projectLocation = projectLocation.substring(0, projectLocation.lastIndexOf(File.separator));
		// Climbs to each parent until a META-INF folder exists, stopping at the project. Every step
		// replaces the location with the parent's; the name stays the project's, which the refresh
		// looks up.
		while (project.getType() != IResource.PROJECT && !FileFunctions.isFileDirectoryExist(FilenameUtils.concat(projectLocation, META_INF))) {
			project = project.getParent();
			projectName = project.getProject().getName();
			location = project.getLocation();
			projectLocation = location.toFile().getAbsolutePath();
		}
	}

	/**
	 * Takes the first selected element and, if it adapts to a resource, uses it as the project to generate for.
	 * 
	 */
	protected void sampleGetSelectedProject(final IWorkbenchWindow window) {

		ISelection selection = window.getSelectionService().getSelection();

		Object firstElement = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;

		// An empty, non-structured (text) or non-adaptable selection, or one that adapts to no
		// resource, changes nothing, so the earlier project fields remain.
		if ((firstElement != null) && (firstElement instanceof IAdaptable)) {
			IResource project = ((IAdaptable) firstElement).getAdapter(IResource.class);
			if (project != null)
				setProject(project);
		}
	}
}
