/*
 * Provides fixed sample data for the device tree: a list of category names and three DeviceType
 * objects. Each device gets the same three ComponentType entries, which are built with that device
 * as their owner. Nothing is read from outside, and every call rebuilds new objects. getInstance
 * hands out a lazily created single instance, which DeviceComponentAdapterFactory maps to the
 * tree's root adapter.
 */
package com.evvato.cafeduet.tools;

import com.evvato.cafeduet.models.ComponentType;
import com.evvato.cafeduet.models.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;

/**
 * The DeviceUtil class provides the device information to display in the UI.
 */

public class DeviceUtil extends PlatformObject
{
	private static DeviceUtil instance;

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private DeviceUtil()
	{
	};

	/**
	 * @return a List of the available Device categories.
	 */
	public static List<String> getAvailableDeviceCategories()
	{
		List<String> retval = new ArrayList<String>();
		retval.add("IR");
		retval.add("Serial RS-232");
		retval.add("Serial RS-422");
		retval.add("Serial RS-485");
		retval.add("Relay");
		retval.add("IP");
		retval.add("IP & Serial RS-232");
		retval.add("IP & Serial RS-422");
		retval.add("IP & Serial RS-485");
		retval.add("Other");
		return retval;
	}

	/**
	 * @return a List of the available devices.
	 */
	public static List<DeviceType> getAvailableDevices()
	{
		List<DeviceType> retval = new ArrayList<DeviceType>();
		DeviceType d1 = new DeviceType();
		d1.setF_name("Amplifier");
		d1.setF_package("com.evvato.duet.devicesdk");
		setComponents(d1);

		DeviceType d2 = new DeviceType();
		d2.setF_name("AudioMixer");
		d2.setF_package("com.evvato.duet.devicesdk");
		setComponents(d2);

		DeviceType d3 = new DeviceType();
		d3.setF_name("Camera");
		d3.setF_package("com.evvato.duet.devicesdk");
		setComponents(d3);
		retval.add(d1);
		retval.add(d2);
		retval.add(d3);
		return retval;
	}

	private static void setComponents(DeviceType device)
	{
		List<ComponentType> availableComponents = new ArrayList<ComponentType>();
		// Every device gets the same three component names regardless of its kind; for example,
		// Camera also gets adjustVolume(int).
		availableComponents.add(getNewComponent("adjustVolume(int)", device));
		availableComponents.add(getNewComponent("cyclePower()", device));
		availableComponents.add(getNewComponent("isVolumeMuteOn()", device));

		device.setAvailableComponents(availableComponents);

	}

	private static ComponentType getNewComponent(String name, DeviceType device)
	{
		// The owning device goes into the constructor; the factory's component adapter returns
		// getDevice() as the tree parent.
		ComponentType retval = new ComponentType(device);
		retval.setName(name);
		return retval;
	}

	public static DeviceUtil getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceUtil();
		}
		return instance;
	}
}
