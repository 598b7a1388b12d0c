package com.evvato.util.cafeduet2.misc;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's UI texts. They live in the plug-in's one resource bundle,
 * DuetModulePluginResources, which DuetModulePlugin.getResourceString reads as well.
 */
public class DuetPluginMessage {

	private static final String BUNDLE_NAME = "com.evvato.util.cafeduet2.plugin.DuetModulePluginResources"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DuetPluginMessage() {
	}

	/**
	 * Returns the text for the key, or "!key!" when the bundle has no such key.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the text for the key with arg put in place of {0}.
	 */
	public static String getFormattedString(String key, String arg) {
		return MessageFormat.format(getString(key), arg);
	}
}
