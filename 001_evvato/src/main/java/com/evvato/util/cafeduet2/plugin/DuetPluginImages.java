/*
 * Gives each icon file in the plugin's icons folder a named image descriptor constant. Each
 * constant comes from the private create helper while the static fields initialize in order.
 * ICONS_PATH is a compile-time constant, so it is already set when the first call runs. The
 * navigation icons come in sets of three constants whose file names follow one pattern.
 */
package com.evvato.util.cafeduet2.plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Image descriptors from the "com.evvato.duetdesign" plugin, all built when this class is first
 * loaded.
 */
public class DuetPluginImages {

	// Path to directory that contains icons
	public static final String ICONS_PATH = "icons/"; //$NON-NLS-1$

	public static final ImageDescriptor DESC_FORM_BANNER = create(ICONS_PATH, "form_banner.gif"); 

	public static final ImageDescriptor DESC_PLUGIN_CONFIGS_OBJ = create(ICONS_PATH, "plugin_configs_obj.gif");
	public static final ImageDescriptor DESC_PLUGIN_OBJ = create(ICONS_PATH, "plugin_obj.gif");	
	
	/**
	 * In each navigation set, the unsuffixed constant uses the "_n" file, the _H constant uses the
	 * file with no suffix, and the _D constant uses the "_d" file.
	 */
	public static final ImageDescriptor DESC_BACKWARD_NAV = create(ICONS_PATH, "backward_nav_n.gif");
	public static final ImageDescriptor DESC_BACKWARD_NAV_H = create(ICONS_PATH, "backward_nav.gif");
	public static final ImageDescriptor DESC_BACKWARD_NAV_D = create(ICONS_PATH, "backward_nav_d.gif");		

	public static final ImageDescriptor DESC_FORWARD_NAV = create(ICONS_PATH, "forward_nav_n.gif");
	public static final ImageDescriptor DESC_FORWARD_NAV_H = create(ICONS_PATH, "forward_nav.gif");
	public static final ImageDescriptor DESC_FORWARD_NAV_D = create(ICONS_PATH, "forward_nav_d.gif");		

	public static final ImageDescriptor DESC_STOP_NAV = create(ICONS_PATH, "stop_nav_n.gif");
	public static final ImageDescriptor DESC_STOP_NAV_H = create(ICONS_PATH, "stop_nav.gif");
	public static final ImageDescriptor DESC_STOP_NAV_D = create(ICONS_PATH, "stop_nav_d.gif");		

	public static final ImageDescriptor DESC_REFRESH_NAV = create(ICONS_PATH, "refresh_nav_n.gif");
	public static final ImageDescriptor DESC_REFRESH_NAV_H = create(ICONS_PATH, "refresh_nav.gif");
	public static final ImageDescriptor DESC_REFRESH_NAV_D = create(ICONS_PATH, "refresh_nav_d.gif");		

	public static final ImageDescriptor DESC_HOME_NAV = create(ICONS_PATH, "home_nav_n.gif");
	public static final ImageDescriptor DESC_HOME_NAV_H = create(ICONS_PATH, "home_nav.gif");
	public static final ImageDescriptor DESC_HOME_NAV_D = create(ICONS_PATH, "home_nav_d.gif");		

	/**
	 * DESC_SHOW_SEARCH, like the banner, class and method icons, has a single file and no _H or _D
	 * variants.
	 */
	public static final ImageDescriptor DESC_SHOW_SEARCH = create(ICONS_PATH, "search_nav.gif");

	public static final ImageDescriptor DESC_GO_NAV = create(ICONS_PATH, "go_nav_n.gif");
	public static final ImageDescriptor DESC_GO_NAV_H = create(ICONS_PATH, "go_nav.gif");
	public static final ImageDescriptor DESC_GO_NAV_D = create(ICONS_PATH, "go_nav_d.gif");		

	public static final ImageDescriptor DESC_CLASS = create(ICONS_PATH, "class_obj.gif"); 	

	public static final ImageDescriptor DESC_METH_PUB = create(ICONS_PATH, "methpub_obj.gif"); 	
	public static final ImageDescriptor DESC_METH_PRO = create(ICONS_PATH, "methpro_obj.gif"); 	
	
	private static ImageDescriptor create(String prefix, String name) {
		// The path is joined with no separator, so prefix must end in "/": "icons/" +
		// "class_obj.gif" gives "icons/class_obj.gif", looked up in the plugin named by
		// DuetModulePlugin.PLUGIN_ID.
		return DuetModulePlugin.imageDescriptorFromPlugin(DuetModulePlugin.PLUGIN_ID, prefix + name);
	}

}
