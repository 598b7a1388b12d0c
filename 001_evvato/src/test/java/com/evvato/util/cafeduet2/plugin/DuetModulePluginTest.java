/*
 * Checks, with the plugin running, that starting it set the workspace Java compiler options, and
 * that a device description is looked up by its SDK class name, with null for a class that has no
 * description.
 */
package com.evvato.util.cafeduet2.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.evvato.util.cafeduet2.jarEncrypt.DuetDevice;

public class DuetModulePluginTest
{
	@Test
	public void startSetsTheWorkspaceJavaLevels()
	{
		// Asserting ACTIVE first makes a failure point at a plugin that did not start, rather than
		// at wrong option values.
		assertEquals(Bundle.ACTIVE, DuetModulePlugin.getDefault().getBundle().getState());
		Hashtable<String, String> options = JavaCore.getOptions();
		assertEquals("1.4", options.get(JavaCore.COMPILER_COMPLIANCE));
		assertEquals("1.3", options.get(JavaCore.COMPILER_SOURCE));
		assertEquals("1.2", options.get(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM));
		assertEquals(JavaCore.IGNORE, options.get(JavaCore.COMPILER_PB_MISSING_SERIAL_VERSION));
	}

	@Test
	public void deviceInfoComesFromDeviceXml()
	{
		DuetDevice device = DuetModulePlugin.getDefault().getDeviceInfo("com.evvato.duet.devicesdk.VideoProjector");
		Object[] items = device.toArray();
		// Index 1 is cast to the combo item, so the order of items in the device description
		// matters here, not only their presence.
		assertEquals(2, items.length);
		DuetDevice.DeviceItem combo = (DuetDevice.DeviceItem) items[1];
		assertEquals("Input-Source", combo.getItemName());
		assertEquals("HDMI", combo.getDefaultValue());
		assertEquals("combo", combo.getControlType());
		assertEquals("HDMI,VGA,Video", combo.getItemList());
		assertNull(DuetModulePlugin.getDefault().getDeviceInfo("com.evvato.duet.devicesdk.Toaster"));
	}
}
