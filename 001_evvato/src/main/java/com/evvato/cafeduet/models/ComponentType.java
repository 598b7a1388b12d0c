package com.evvato.cafeduet.models;

import org.eclipse.core.runtime.PlatformObject;

/**
 * A tree node for one component (a method) of a device. Like DeviceType it extends PlatformObject,
 * so DeviceComponentAdapterFactory supplies its workbench adapter.
 */
public class ComponentType extends PlatformObject
{

	private DeviceType device;
	private String name;

	public ComponentType(DeviceType device)
	{
		this.device = device;
	}

	/**
	 * The device this component belongs to.
	 */
	public DeviceType getDevice()
	{
		return device;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The name of the component, ie. cyclePower()
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return "ComponentType [name=" + name + "]";
	}

}
