/*
 * Holds a device's name, package and two lists of ComponentType, and extends PlatformObject so the
 * workbench can adapt it. DeviceUtil fills in the name, package and available components.
 * DeviceComponentAdapterFactory reads the name and available components to label and expand tree
 * nodes.
 */
package com.evvato.cafeduet.models;

import com.evvato.util.cafeduet2.plugin.DuetPluginImages;

import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.swt.graphics.Image;

public class DeviceType extends PlatformObject
{

	private String f_name;
	private String f_package;
	private List<ComponentType> availableComponents;
	private List<ComponentType> selectedComponents;

	public String getF_name()
	{
		return f_name;
	}

	/**
	 * The name of the device, ie. Amplifier
	 */
	public void setF_name(String fName)
	{
		f_name = fName;
	}

	public String getF_package()
	{
		return f_package;
	}

	/**
	 * <p>
	 * f_package is the name of the package that this class resides in.
	 * </p>
	 * Example: com.evvato.duet.devicesdk
	 */
	public void setF_package(String fPackage)
	{
		f_package = fPackage;
	}

	public List<ComponentType> getAvailableComponents()
	{
		return availableComponents;
	}

	public void setAvailableComponents(List<ComponentType> availableComponents)
	{
		this.availableComponents = availableComponents;
	}

	public List<ComponentType> getSelectedComponents()
	{
		return selectedComponents;
	}

	public void setSelectedComponents(List<ComponentType> selectedComponents)
	{
		this.selectedComponents = selectedComponents;
	}

	@Override
	public String toString()
	{
		// Only selectedComponents is printed here; availableComponents is left out.
		return "DeviceType [f_name=" + f_name + ", f_package=" + f_package + ", selectedComponents=" + selectedComponents + "]";
	}

	public Image getImage()
	{
		// Each call creates a new SWT Image from the shared descriptor, and SWT images hold native
		// resources, so the caller owns the result and must dispose it.
		return DuetPluginImages.DESC_CLASS.createImage();
	}

}
