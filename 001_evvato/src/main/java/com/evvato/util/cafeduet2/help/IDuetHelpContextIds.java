/*
 * Defines the help context ID strings for the plug-in's user documentation. Each one is a
 * compile-time constant made by appending a lowercase suffix to PREFIX.
 */
package com.evvato.util.cafeduet2.help;

public interface IDuetHelpContextIds {
	
	/**
	 * Help context IDs are PREFIX plus a suffix, so DEVICE_TEMPLATE is
	 * "com.evvato.duet.module.doc.user.device_template". Changing PREFIX changes every ID below.
	 */
	public static final String PREFIX = "com.evvato.duet.module.doc.user.";
	
	/**
	 * Most suffixes are the constant's name in lowercase. QUICK_PACK is the exception, since its
	 * suffix is quick_pack_module, so look up the string rather than deriving it from the name.
	 */
	public static final String DEVICE_TEMPLATE = PREFIX + "device_template";
	
	public static final String DEVICE_CONTENT = PREFIX + "device_content";
	public static final String MANIFEST_EDITOR = PREFIX + "manifest_editor";
	public static final String COMPONENT_EDITOR = PREFIX + "component_editor";
	public static final String DUET_PREFERENCE = PREFIX + "duet_preference";
	public static final String MANIFEST_PREFERENCE = PREFIX + "manifest_preference";
	
	public static final String EXPORT_MODULE = PREFIX + "export_module";
	
	public static final String METHOD_OVERRIDE = PREFIX + "method_override";
	public static final String EXTRACT_INTERFACE = PREFIX + "extract_interface";
	
	//packageSelection
	public static final String SELECT_PACKAGES = PREFIX + "select_packages";
		
	//serviceSelection
	public static final String SELECT_SERVICES = PREFIX + "select_services";
	
	public static final String COMPILE_NETLINX = PREFIX + "compile_netlinx";

	//quickPack module
	public static final String QUICK_PACK = PREFIX + "quick_pack_module";

	//manifest source page
	public static final String MANIFEST_SOURCE_PAGE = PREFIX + "manifest_source_page";
	
	/**
	 * Two constants given the same suffix would produce identical strings and point to the same
	 * help topic.
	 */
	public static final String REGENERATE_PROJECT = PREFIX + "regenerate_project";

}
