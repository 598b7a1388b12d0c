/*
 * Eclipse project nature that prepares a project for Duet work. The platform hands over the
 * project through setProject before configure runs. configure then creates the folders, rewrites
 * the classpath and registers the builder, all through DuetNatureConfigurationSupport. Every
 * callback also prints a trace line to standard output.
 */
package com.evvato.cafeduet.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class CafeDuetProjectNature implements IProjectNature
{

	private IProject project;

	@Override
	public void configure() throws CoreException
	{
		System.out.println("**************congigure() called on Nature: " + this.getClass().getCanonicalName());
		DuetNatureConfigurationSupport.addFoldersToProjectStructure(project);
		// Replaces the raw classpath outright with the runtime bundle's jars plus the src folder,
		// so any entries the project had before are dropped.
		DuetNatureConfigurationSupport.configureClasspath(project);
		DuetNatureConfigurationSupport.addToBuildSpec(project);

	}

	@Override
	public void deconfigure() throws CoreException
	{
		System.out.println("*****************decongigure() called on Nature: " + this.getClass().getCanonicalName());

	}

	@Override
	public IProject getProject()
	{
		System.out.println("***************getProject() called on Nature: " + this.getClass().getCanonicalName());
		return project;
	}

	@Override
	public void setProject(IProject project)
	{
		System.out.println("********************setProject() called on Nature: " + this.getClass().getCanonicalName());
		System.out.println("*************with this project: " + project);
		this.project = project;

	}

}
