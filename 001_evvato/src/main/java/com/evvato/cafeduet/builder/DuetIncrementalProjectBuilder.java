/*
 * An incremental builder that prints a marker line to standard output on every build, whatever its
 * kind, and does no other work.
 */
package com.evvato.cafeduet.builder;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class DuetIncrementalProjectBuilder extends IncrementalProjectBuilder {
	
	public DuetIncrementalProjectBuilder() {
		super();
	}

	@Override
	protected IProject[] build(int kind, @SuppressWarnings("rawtypes") Map args, IProgressMonitor monitor)
			throws CoreException {
		
		System.out.println("*******************build called on builder: " + getClass().getCanonicalName());
		// Returning null requests no resource deltas from other projects for the next build.
		return null;
	}



}
