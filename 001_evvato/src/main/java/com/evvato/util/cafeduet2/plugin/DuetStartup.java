package com.evvato.util.cafeduet2.plugin;

import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * The startup class of the org.eclipse.ui.startup extension: it hands the workbench the started
 * plug-in itself, so its earlyStartup runs on the one instance (naming DuetModulePlugin there would
 * create a second one, whose constructor replaces the shared instance).
 */
public class DuetStartup implements IExecutableExtensionFactory {

	public Object create() {
		return DuetModulePlugin.getDefault();
	}
}
