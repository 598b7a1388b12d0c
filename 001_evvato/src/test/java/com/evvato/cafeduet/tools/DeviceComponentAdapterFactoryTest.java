/*
 * Checks that the workbench's generic tree providers can walk the device model through the
 * adapters registered for its types. DeviceUtil's instance yields the devices, a device yields its
 * components, and a component has no children and reports its device as parent. Labels are read on
 * the UI thread with a WorkbenchLabelProvider that is disposed after use.
 */
package com.evvato.cafeduet.tools;

import static com.evvato.TestSupport.ui;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.junit.Test;

public class DeviceComponentAdapterFactoryTest
{
	private static String[] labels(Object[] elements)
	{
		// The label provider is created, used and disposed inside one UI-thread call, and the
		// texts come back in element order.
		return ui(() -> {
			WorkbenchLabelProvider provider = new WorkbenchLabelProvider();
			String[] labels = new String[elements.length];
			for (int i = 0; i < elements.length; i++)
				labels[i] = provider.getText(elements[i]);
			provider.dispose();
			return labels;
		});
	}

	@Test
	public void aWorkbenchTreeShowsTheDevicesAndTheirComponents()
	{
		// the providers of a workbench tree reach the model through the adapters registered for its types
		BaseWorkbenchContentProvider content = new BaseWorkbenchContentProvider();
		Object[] devices = content.getChildren(DeviceUtil.getInstance());
		assertArrayEquals(new String[] { "Amplifier", "AudioMixer", "Camera" }, labels(devices));
		Object[] components = content.getChildren(devices[0]);
		assertArrayEquals(new String[] { "adjustVolume(int)", "cyclePower()", "isVolumeMuteOn()" }, labels(components));
		// assertSame requires getParent to return the very device object that getChildren
		// returned, not an equal copy.
		assertSame(devices[0], content.getParent(components[1]));
		assertArrayEquals(new Object[0], content.getChildren(components[1]));
	}
}
