/*
 * Supplies IWorkbenchAdapter views so a workbench tree can show three levels. The DeviceUtil
 * object is the root, and its children are the devices built by DeviceUtil.getAvailableDevices.
 * Each DeviceType is labelled by its name, with its available components as children. Each
 * ComponentType is a leaf whose parent is its device. getAdapter picks one of three shared adapter
 * instances by the object's runtime type.
 */
package com.evvato.cafeduet.tools;

import com.evvato.cafeduet.models.ComponentType;
import com.evvato.cafeduet.models.DeviceType;
import com.evvato.util.cafeduet2.plugin.DuetPluginImages;

import java.util.List;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * DeviceComponentAdapterFactory is the class that will adapt objects to be
 * passed to the UI Tree Label Provider.
 */

public class DeviceComponentAdapterFactory implements IAdapterFactory
{

	private IWorkbenchAdapter componentTypeWorkbenchAdapter = new IWorkbenchAdapter()
	{

		@Override
		public Object getParent(Object o)
		{
			return ((ComponentType) o).getDevice();
		}

		@Override
		public String getLabel(Object o)
		{
			return ((ComponentType) o).getName();
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object)
		{
			return DuetPluginImages.DESC_METH_PUB;
		}

		@Override
		public Object[] getChildren(Object o)
		{
			return new Object[]
			{};
		}
	};

	private IWorkbenchAdapter deviceTypeWorkbenchAdapter = new IWorkbenchAdapter()
	{

		@Override
		public Object getParent(Object o)
		{
			// Devices report no parent even though the root adapter lists them as children, so
			// walking upward stops at the device level.
			return null;
		}

		@Override
		public String getLabel(Object o)
		{
			return ((DeviceType) o).getF_name();
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object)
		{
			return DuetPluginImages.DESC_CLASS;
		}

		@Override
		public Object[] getChildren(Object o)
		{
			List<ComponentType> components = ((DeviceType) o).getAvailableComponents();
			// Throws NullPointerException if the device's available components were never set;
			// devices built by DeviceUtil always have them.
			return components.toArray(new ComponentType[components.size()]);
		}
	};

	private IWorkbenchAdapter deviceUtilWorkbenchAdpater = new IWorkbenchAdapter()
	{

		@Override
		public Object getParent(Object o)
		{
			return null;
		}

		@Override
		public String getLabel(Object o)
		{
			return null;
		}

		@Override
		public ImageDescriptor getImageDescriptor(Object object)
		{
			return null;
		}

		@Override
		public Object[] getChildren(Object o)
		{
			// Builds a fresh list on every call, so each expansion of the root yields new
			// DeviceType objects rather than the same instances as before.
			List<DeviceType> devices = DeviceUtil.getAvailableDevices();
			return devices.toArray(new DeviceType[devices.size()]);
		}
	};

	public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType)
	{
		if (adapterType == IWorkbenchAdapter.class)
		{
			if (adaptableObject instanceof ComponentType)
				return componentTypeWorkbenchAdapter;
			if (adaptableObject instanceof DeviceType)
				return deviceTypeWorkbenchAdapter;
			if (adaptableObject instanceof DeviceUtil)
				return deviceUtilWorkbenchAdpater;
		}

		// Any other adapter type or object type yields null, which the adapter framework treats as
		// no adapter available.
		return null;
	}

	public Class<?>[] getAdapterList()
	{
		return new Class[]
		{ IWorkbenchAdapter.class };
	}

}
