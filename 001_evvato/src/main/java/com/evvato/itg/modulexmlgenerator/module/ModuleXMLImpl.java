/*
 * Builds a Module from a map of manifest-style properties and writes it out as an XML file.
 * doGenerate starts a new Module and sends each recognised key to a header setter. Comma-separated
 * package and dependency lists are parsed by splitCV into name/version pairs. After the loop, a
 * console warning is posted when more than one export package was collected. writeOutModuleXML
 * serialises whatever doGenerate last built, and getModulexml returns the same instance, so
 * doGenerate must run before either of them.
 */
package com.evvato.itg.modulexmlgenerator.module;

import com.evvato.DuetDesignConsole;
import com.evvato.itg.modulexmlgenerator.ILogMessages;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.fileio.FileFunctions;
import com.evvato.itg.modulexmlgenerator.itgCommon.lang.text.StringUtils;
import com.evvato.itg.modulexmlgenerator.module.xml.ExportPackage;
import com.evvato.itg.modulexmlgenerator.module.xml.FileDependency;
import com.evvato.itg.modulexmlgenerator.module.xml.ImportPackage;
import com.evvato.itg.modulexmlgenerator.module.xml.Module;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleXMLImpl implements IMFConstants
{

	private final ILogMessages _log;
	/**
	 * Before any generation this holds an empty Module, and doGenerate replaces it on every call,
	 * so a second run never keeps entries from the first.
	 */
	private Module				_moduleXML = new Module();

	public ModuleXMLImpl(ILogMessages log)
	{
		this._log = log;
	}

	public void doGenerate(final Map<String, String> propMap)
	{
		this._moduleXML = new Module();

		for (final Map.Entry<String, String> prop : propMap.entrySet())
		{
			switch (prop.getKey())
			{
				case DEVICE_MODEL:
					// The value is split on commas and each piece trimmed, so "A, B" adds the two
					// models "A" and "B" in that order.
					final List<String> models = Arrays.asList(StringUtils.trim(prop.getValue().split(",")));
					for (final String model : models)
					{
						this._moduleXML.getHeader().getDeviceModels().addDeviceModel(model);
					}
					break;

				case DUET_FIRMWARE_VERSION:
					this._moduleXML.getHeader().setDuetFirmwareVersion(prop.getValue());
					break;

				case AMX_TYPE:
					this._moduleXML.getHeader().setAmxType(prop.getValue());
					break;

				case BUNDLE_ACTIVATOR:
					this._moduleXML.getHeader().setBundleActivator(prop.getValue());
					break;

				case ROUTER_SERVICE:
					this._moduleXML.getHeader().setRouterService(prop.getValue());
					break;

				case BUNDLE_COPYRIGHT:
					this._moduleXML.getHeader().setBundleCopyright(prop.getValue());
					break;

				case BUNDLE_NAME:
					this._moduleXML.getHeader().setBundleName(prop.getValue());
					break;

				case DEVICE_CLASS:
					this._moduleXML.getHeader().setDeviceClass(prop.getValue());
					break;

				case DEVICE_INTERFACE:
					this._moduleXML.getHeader().setDeviceInterface(prop.getValue());
					break;

				case DEVICE_LEVELS:
					this._moduleXML.getHeader().setDeviceLevels(prop.getValue());
					break;

				case DEVICE_MAKE:
					this._moduleXML.getHeader().setDeviceMake(prop.getValue());
					break;

				case DEVICE_REVISION:
					this._moduleXML.getHeader().setDeviceRevision(prop.getValue());
					break;

				case DEVICE_CATEGORY:
					this._moduleXML.getHeader().setDeviceCategory(prop.getValue());
					break;

				case DEVICE_CHANNELS:
					this._moduleXML.getHeader().setDeviceChannels(prop.getValue());
					break;

				case DEVICE_SDKCLASS:
					this._moduleXML.getHeader().setDeviceSdkclass(prop.getValue());
					break;

				case DEVICE_SDKINTERFACE:
					this._moduleXML.getHeader().setDeviceSdkinterface(prop.getValue());
					break;

				case BUNDLE_VENDOR:
					this._moduleXML.getHeader().setBundleVendor(prop.getValue());
					break;

				case BUNDLE_VERSION:
					this._moduleXML.getHeader().setBundleVersion(prop.getValue());
					break;

				case MANIFEST_VERSION:
					this._moduleXML.getHeader().setManifestVersion(prop.getValue());
					break;

				case EXPORT_PACKAGE:
					final Map<String, String> map = splitCV(prop.getValue());
					for (final Map.Entry<String, String> d : map.entrySet())
					{
						// splitCV gives an empty value to any item without a specification
						// version, and such items are dropped here, as are items with an empty
						// name.
						if (StringUtils.isNotEmpty(d.getKey()) && StringUtils.isNotEmpty(d.getValue()))
							this._moduleXML.getHeader().getExportPackages().addExportPackage(new ExportPackage(d.getKey(), d.getValue()));
					}
					break;

				case IMPORT_PACKAGE:
					final Map<String, String> impMap = splitCV(prop.getValue());
					for (final Map.Entry<String, String> d : impMap.entrySet())
					{
						if (StringUtils.isNotEmpty(d.getKey()) && StringUtils.isNotEmpty(d.getValue()))
							this._moduleXML.getHeader().getImportPackages().addImportPackage(new ImportPackage(d.getKey(), d.getValue()));
					}
					break;

				case FILE_DEPENDENCIES:
					final Map<String, String> fdmap = splitCV(prop.getValue());
					for (final Map.Entry<String, String> d : fdmap.entrySet())
					{
						if (StringUtils.isNotEmpty(d.getKey()) && StringUtils.isNotEmpty(d.getValue()))
							this._moduleXML.getHeader().getFileDependencies().addFileDependency(new FileDependency(d.getKey(), d.getValue()));
					}
					break;

				// This key is accepted but adds nothing to the header, the same as any key not
				// listed.
				case DYNAMICIMPORT_PACKAGE:

					break;

				default:
					break;

			}

		}

		// The message names the package expected from the activator, for example "com.x" for the
		// activator "com.x.Activator". This step only reports; the collected exports stay as they
		// are.
		if (this._moduleXML.getHeader().getExportPackages().getExportPackageCount() > 1)
		{
			DuetDesignConsole.postConsoleMessage(
					"WARNING: Export-Package has " + this._moduleXML.getHeader().getExportPackages().getExportPackageCount()
					+ " entries, only expect it to have [" + StringUtils.substringBefore(this._moduleXML.getHeader().getBundleActivator(),
							".Activator")
					+ "], manifest will be updated.");
		}

	}

	public Module getModulexml()
	{
		return this._moduleXML;
	}

	public boolean writeOutModuleXML(final UpdatesData updates)
	{
		// Any existing file at the save-as path is deleted before the current module is written
		// there. If either step throws IOException, the error is posted to the console and false
		// is returned.
		boolean ret = true;
		try
		{
			FileFunctions.deleteIfFileExists(updates.getSaveAsPath());
			this._moduleXML.writeXml(new BufferedWriter(new FileWriter(updates.getSaveAsPath())));
			postMessage(updates.getFileName() + " written " + updates.getSaveAsPath() + " successfully.");
			
		} catch (final IOException e)
		{
			DuetDesignConsole.postConsoleMessage("Unable to write " + updates.getFileName() + " " + e.getMessage());
			ret = false;
		}
		
		return ret;
	}

	private void postMessage(final String msg)
	{
		// The message always goes to the console, and goes to the log only when a logger was
		// supplied and the message is not null.
		DuetDesignConsole.postConsoleMessage(msg);
		if (this._log != null && msg != null)
			this._log.postToLog(msg);
	}

	private Map<String, String> splitCV(final String data)
	{
		final Map<String, String> map = new HashMap<>();
		// Each comma-separated item becomes one map entry. Because this is a HashMap, a repeated
		// key keeps its last value and the original order is lost.
		final List<String> items = Arrays.asList(data.split(","));

		String key = "";
		String value = "";
		for (final String item : items)
		{
			key = item;
			value = "";
			// Only items containing the specification-version marker are parsed, e.g. "p ;
			// <marker>1.0" gives key "p" and value "1.0". Any other item keeps its untrimmed text
			// as the key and gets an empty value.
			if (item.contains(SPECIFICATION_VERSION))
			{
				key = StringUtils.trim(StringUtils.substringBefore(item, ";"));
				value = StringUtils.trim(StringUtils.substringAfter(item, SPECIFICATION_VERSION));
			}
			map.put(key, value);
		}
		return map;
	}
}
