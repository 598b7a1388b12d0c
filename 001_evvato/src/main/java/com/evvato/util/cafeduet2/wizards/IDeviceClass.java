/*
 * Interface that supplies a superclass name and a Java project.
 */
package com.evvato.util.cafeduet2.wizards;

import org.eclipse.jdt.core.IJavaProject;

public interface IDeviceClass {
	public String getSuperClassName();
	public IJavaProject getJavaProject();
}
