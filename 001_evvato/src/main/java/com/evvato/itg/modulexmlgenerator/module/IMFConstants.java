/*
 * Manifest header names, file names and the fixed values that ManifestImpl writes and compares
 * against, shared by every class implementing this interface.
 */
package com.evvato.itg.modulexmlgenerator.module;

import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.time.DateFunctions;

public interface IMFConstants {

	public static final String AMX_TYPE = "AMX-Type";
	public static final String BUNDLE_ACTIVATOR = "Bundle-Activator";
	public static final String BUNDLE_COPYRIGHT = "Bundle-Copyright";
	public static final String BUNDLE_NAME = "Bundle-Name";
	public static final String BUNDLE_VENDOR = "Bundle-Vendor";
	public static final String BUNDLE_VERSION = "Bundle-Version";
	public static final String BUNDLE_MANIFEST_VERSION = "Bundle-ManifestVersion";
	public static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
	public static final String COPYRIGHT = StringUtils.join(new String[] {
			"Copyright, Example Industries, ",
			DateFunctions.extractDateYear(), " All Rights Reserved." });
	public static final String DEVICE_CATEGORY = "Device-Category";
	public static final String DEVICE_CHANNELS = "Device-Channels";
	public static final String DEVICE_CLASS = "Device-Class";
	public static final String DEVICE_INTERFACE = "Device-Interface";
	public static final String DEVICE_LEVELS = "Device-Levels";
	public static final String DEVICE_MAKE = "Device-Make";
	public static final String DEVICE_MODEL = "Device-Model";
	public static final String DEVICE_REVISION = "Device-Revision";
	public static final String DEVICE_SDKCLASS = "Device-SDKClass";
	public static final String DEVICE_SDKINTERFACE = "Device-SDKInterface";
	public static final String DUET_FIRMWARE_VERSION = "Duet-Firmware-Version";
	/**
	 * GeneratorImpl prefers this file over MANIFEST_MF when it looks in a directory.
	 */
	public static final String DUET_MANIFEST_MF = "manifest.duetmf";
	public static final String DYNAMICIMPORT_PACKAGE = "DynamicImport-Package";
	public static final String EXPORT_PACKAGE = "Export-Package";
	public static final String FILE_DEPENDENCIES = "File-Dependencies";
	public static final String IMPORT_PACKAGE = "Import-Package";
	public static final String MANIFEST_MF = "MANIFEST.MF";
	public static final String MANIFEST_VERSION = "Manifest-Version";
	public static final String META_INF = "META-INF";
	public static final String MODULE_XML = "module.xml";
	public static final String PROPERTY_HAS_NOTES = "PROPERTY-Has-Notes";
	/**
	 * The whole header line, which ManifestImpl appends as text when PROPERTY_HAS_NOTES is absent
	 * from a written manifest.
	 */
	public static final String PROPERTY_HAS_NOTES_ADD = "PROPERTY-Has-Notes: false";
	public static final String ROUTER_SERVICE = "Router-Service";
	/**
	 * Ends in '=' so the bundle version is appended directly after it.
	 */
	public static final String SPECIFICATION_VERSION = "specification-version=";
	public static final String VENDOR = "Example Devices by Example Industries";

	/**
	 * Used as the DynamicImport-Package value, which lets any package be imported dynamically.
	 */
	public static final String SPLAT = "*";

}
