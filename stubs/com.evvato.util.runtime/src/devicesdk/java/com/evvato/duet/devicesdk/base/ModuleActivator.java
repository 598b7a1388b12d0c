/* Stand-in for the device SDK (the real device runtime cannot be had): base class of module activators. */
package com.evvato.duet.devicesdk.base;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class ModuleActivator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}
}
