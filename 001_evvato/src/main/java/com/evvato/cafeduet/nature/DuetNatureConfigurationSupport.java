package com.evvato.cafeduet.nature;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.osgi.framework.Bundle;

/**
 * DuetNatureConfigurationSupport is the class that will do all the bulk of
 * processing when configuring an AMX Duet Project.
 */
public class DuetNatureConfigurationSupport
{

	public static final String SRC_FOLDER = "src";
	public static final String META_INF_FOLDER = "META-INF";
	/**
	 * Both folders sit directly under the project root and are created in this order.
	 */
	private static final String[] PATHS_TO_ADD =
	{ META_INF_FOLDER, SRC_FOLDER };

	/**
	 * Folders that already exist are skipped, so running this again on a configured project
	 * creates nothing new.
	 */
	public static void addFoldersToProjectStructure(IProject project) throws CoreException
	{
		for (String path : PATHS_TO_ADD)
		{
			IFolder etcFolders = project.getFolder(path);
			createFolder(etcFolders);
		}
	}

	/**
	 * Configures the classpath of the project by adding the AMX libraries to
	 * it.
	 * 
	 * @param project
	 *            the new configured project.
	 * @throws CoreException
	 */
	public static void configureClasspath(IProject project) throws CoreException
	{
		// The raw classpath is replaced, not merged. The result is the seven runtime libraries
		// followed by one src source entry, and no earlier entries are kept.
		List<IClasspathEntry> entriesToAdd = new ArrayList<IClasspathEntry>();
		PathsToReferences[] pathToRefs = getPathsToReferences();
		for (int i = 0; i < pathToRefs.length; i++)
		{
			// Only devicesdk.jar gets a source attachment; the others pass null for both source
			// and root.
			entriesToAdd.add(JavaCore.newLibraryEntry(pathToRefs[i].path, pathToRefs[i].pathToSource, pathToRefs[i].pathToSourceRoot));
		}
		IJavaProject javaProject = getJavaProject(project);
		// A source entry takes a workspace-absolute path, so the project path is prefixed, for
		// example /MyProject/src.
		IClasspathEntry sourceEntry = JavaCore.newSourceEntry(javaProject.getPath().append(SRC_FOLDER));
		entriesToAdd.add(sourceEntry);

		javaProject.setRawClasspath(entriesToAdd.toArray(new IClasspathEntry[0]), new NullProgressMonitor());

	}

	/**
	 * @return an array of the paths to the Library references for the AMX
	 *         package
	 */
	private static PathsToReferences[] getPathsToReferences()
	{

		// Requires the com.evvato.util.runtime bundle to be installed as a folder, since every library
		// path is a file under its root.
		Bundle bundle = Platform.getBundle("com.evvato.util.runtime");
		final String pathPrefix = FileLocator.getBundleFileLocation(bundle).get().getPath() + "/";
		final PathsToReferences[] refs =
		{

		new PathsToReferences(pathPrefix + "lib/core.jar", null, null),
				new PathsToReferences(pathPrefix + "lib/http.jar", null, null),
				new PathsToReferences(pathPrefix + "lib/j2me.jar", null, null),
				new PathsToReferences(pathPrefix + "lib/morpheus.jar", null, null),
				new PathsToReferences(pathPrefix + "lib/oscar.jar", null, null),
				new PathsToReferences(pathPrefix + "runtime/snapirouter.jar", null, null),
				new PathsToReferences(pathPrefix + "runtime/devicesdk.jar", pathPrefix + "runtime/devicesdksrc.jar", null)

		};
		return refs;
	}

	/**
	 * Adds the Duet Builder to the project's "build spec" so that it will
	 * invoke the builder as necessary when the project is built.
	 * 
	 * @param project
	 *            the Duet project.
	 * @throws CoreException
	 */
	public static void addToBuildSpec(IProject project) throws CoreException
	{
		// Register com.evvato.cafeduet.builder in the project build specification
		IProjectDescription description = project.getDescription();
		// The builder is added only when none is registered, so repeated configure calls never
		// duplicate it.
		int duetCommandIndex = getDuetCommandIndex(description.getBuildSpec());
		if (duetCommandIndex == -1)
		{
			ICommand command = description.newCommand();
			command.setBuilderName(DuetModulePlugin.BUILDER_ID);
			// This changes only the in-memory description; nothing is stored until setDescription
			// below.
			setDuetCommand(description, command);

			project.setDescription(description, new NullProgressMonitor());
		}

	}

	/**
	 * Returns null if the project cannot be adapted or an exception is thrown. The exception is
	 * printed and not rethrown.
	 */
	private static IJavaProject getJavaProject(IProject currentProject)
	{

		IJavaProject javaProject = null;
		try
		{
			if (currentProject instanceof IAdaptable)
			{
				// An existing Java element is used first, with JavaCore.create as the fallback.
				IJavaElement javaElement = currentProject.getAdapter(IJavaElement.class);
				if (javaElement != null)
				{
					javaProject = javaElement.getJavaProject();
				} else
				{
					javaProject = JavaCore.create(currentProject);

				}

			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return javaProject;
	}

	/**
	 * Keeps at most one Duet command: an existing one is replaced in place, otherwise the new one
	 * is appended after all other builders.
	 */
	private static void setDuetCommand(IProjectDescription description, ICommand newCommand) throws CoreException
	{
		ICommand[] oldBuildSpec = description.getBuildSpec();
		int oldDuetCommandIndex = getDuetCommandIndex(oldBuildSpec);
		ICommand[] newCommands;
		if (oldDuetCommandIndex == -1)
		{
			// Add a Duet build spec after other builders.
			newCommands = new ICommand[oldBuildSpec.length + 1];
			System.arraycopy(oldBuildSpec, 0, newCommands, 0, oldBuildSpec.length);
			newCommands[oldBuildSpec.length] = newCommand;
		} else
		{
			// Replace an existing Duet build spec.
			oldBuildSpec[oldDuetCommandIndex] = newCommand;
			// The edited array is handed back through setBuildSpec below.
			newCommands = oldBuildSpec;
		}
		description.setBuildSpec(newCommands);
	}

	private static int getDuetCommandIndex(ICommand[] buildSpec)
	{
		for (int i = 0; i < buildSpec.length; i++)
		{
			// Matches on builder name only. An empty build spec gives -1.
			if (buildSpec[i].getBuilderName().equals(DuetModulePlugin.BUILDER_ID)) { return i; }
		}
		return -1;
	}

	/**
	 * Missing ancestor folders are created first, recursing until the parent is the project, so
	 * a/b/c is built from a downward.
	 */
	private static void createFolder(IFolder folder) throws CoreException
	{
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder)
		{
			createFolder((IFolder) parent);
		}
		if (!folder.exists())
		{
			// force is false and local is true. The exists check above keeps folders that are
			// already present.
			folder.create(false, true, null);
		}
	}

}
