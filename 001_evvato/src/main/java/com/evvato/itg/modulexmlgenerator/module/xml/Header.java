/*
 * Holds the header values of a module descriptor, as plain strings plus six nested objects, and
 * converts them to and from a kXML2 DOM element. loadXml walks the element's children. It copies
 * the trimmed text of each recognised simple child into the matching string field, and gives each
 * recognised compound child to a freshly created nested object's own loadXml, which then replaces
 * the held one. saveXml does the reverse: it appends one prefixed child per non-null value in a
 * fixed order and delegates compound children to the nested objects' saveXml. Both methods go
 * through the public getters and setters, so a value set either way is the value the other method
 * sees.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import java.io.IOException;
import java.io.Serializable;

import org.kxml2.kdom.Element;

public class Header implements Serializable {

	/**
	 * Fixes the version of the serialized form; changing it makes streams written with the old
	 * value fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = -5047852248847906091L;
	
	/**
	 * String fields start as null and stay null until a setter or loadXml assigns them; saveXml
	 * writes an element only for those that are non-null, while an empty string still yields an
	 * empty element.
	 */
	private String _amxType;
    private String _bundleActivator;
    private String _bundleCopyright;
    private String _bundleName;
    private String _bundleVendor;
    private String _bundleVersion;
    private String _deviceCategory;
    private String _deviceChannels;
    private String _deviceClass;
    private String _deviceInterface;
    private String _deviceLevels;
    private String _deviceMake;
    /**
     * The nested objects are created eagerly, so a new Header already holds empty instances.
     * saveXml checks only DeviceModels, ExportPackages, FileDependencies and ImportPackages for
     * null, so their wrapper elements are written even when empty unless a setter has stored null.
     * Serializing a Header also serializes these objects, so their types must be Serializable as
     * well, or writing fails with NotSerializableException.
     */
    private DeviceModels _deviceModels = new DeviceModels();
    private String _deviceRevision;
    private String _deviceSdkclass;
    private String _deviceSdkinterface;
    private String _duetFirmwareVersion;
    private ExportPackages _exportPackages = new ExportPackages();
    private FileDependencies _fileDependencies = new FileDependencies();
    private ImportPackages _importPackages = new ImportPackages();
    private String _manifestVersion;
    /**
     * ModuleInitEntries, like UserDefinedEntries below, is written by saveXml only when it reports
     * at least one entry, so a fresh empty instance produces no element.
     */
    private ModuleInitEntries _moduleInitEntries = new ModuleInitEntries();
    private String _routerService;
    /**
     * An empty UserDefinedEntries and a null one lead to the same output, because saveXml checks
     * both null and a count above zero.
     */
    private UserDefinedEntries _userDefinedEntries = new UserDefinedEntries();
    
	/**
	 * @return the amxType
	 */
	public String getAmxType() {
		// Null until set; loadXml sets it only when an amx-type child with at least one text node
		// is present.
		return _amxType;
	}
	/**
	 * @return the bundleActivator
	 */
	public String getBundleActivator() {
		return _bundleActivator;
	}
	/**
	 * @return the bundleCopyright
	 */
	public String getBundleCopyright() {
		return _bundleCopyright;
	}
	/**
	 * @return the bundleName
	 */
	public String getBundleName() {
		return _bundleName;
	}
	/**
	 * @return the bundleVendor
	 */
	public String getBundleVendor() {
		return _bundleVendor;
	}
	/**
	 * @return the bundleVersion
	 */
	public String getBundleVersion() {
		return _bundleVersion;
	}
	/**
	 * @return the deviceCategory
	 */
	public String getDeviceCategory() {
		return _deviceCategory;
	}
	/**
	 * @return the deviceChannels
	 */
	public String getDeviceChannels() {
		return _deviceChannels;
	}
	/**
	 * @return the deviceClass
	 */
	public String getDeviceClass() {
		return _deviceClass;
	}
	/**
	 * @return the deviceInterface
	 */
	public String getDeviceInterface() {
		return _deviceInterface;
	}
	/**
	 * @return the deviceLevels
	 */
	public String getDeviceLevels() {
		return _deviceLevels;
	}
	/**
	 * @return the deviceMake
	 */
	public String getDeviceMake() {
		return _deviceMake;
	}
	/**
	 * @return the deviceModels
	 */
	public DeviceModels getDeviceModels() {
		// Returns the live nested object, not a copy, so changes made through it show up in the
		// next saveXml. After loadXml it is the instance created there, not the one held before.
		return _deviceModels;
	}
	/**
	 * @return the deviceRevision
	 */
	public String getDeviceRevision() {
		return _deviceRevision;
	}
	/**
	 * @return the deviceSdkclass
	 */
	public String getDeviceSdkclass() {
		return _deviceSdkclass;
	}
	/**
	 * @return the deviceSdkinterface
	 */
	public String getDeviceSdkinterface() {
		return _deviceSdkinterface;
	}
	/**
	 * @return the duetFirmwareVersion
	 */
	public String getDuetFirmwareVersion() {
		return _duetFirmwareVersion;
	}
	/**
	 * @return the exportPackages
	 */
	public ExportPackages getExportPackages() {
		// Same live reference as getDeviceModels; after a load containing export-packages it is a
		// new object, so references taken earlier no longer reflect this header.
		return _exportPackages;
	}
	/**
	 * @return the fileDependencies
	 */
	public FileDependencies getFileDependencies() {
		// Returned directly; saveXml also reads it through this getter, so whatever it returns at
		// save time decides the file-dependencies output.
		return _fileDependencies;
	}
	/**
	 * @return the importPackages
	 */
	public ImportPackages getImportPackages() {
		// saveXml calls this getter twice, once for the null check and once to write, so both
		// calls must return the same object for consistent output.
		return _importPackages;
	}
	/**
	 * @return the manifestVersion
	 */
	public String getManifestVersion() {
		// Holds the trimmed, concatenated text of the last manifest-version child seen by loadXml,
		// or whatever the setter stored.
		return _manifestVersion;
	}
	/**
	 * @return the moduleInitEntries
	 */
	public ModuleInitEntries getModuleInitEntries() {
		// saveXml calls getModuleInitEntryCount on the returned object; a count of zero suppresses
		// the element.
		return _moduleInitEntries;
	}
	/**
	 * @return the routerService
	 */
	public String getRouterService() {
		return _routerService;
	}
	/**
	 * @return the userDefinedEntries
	 */
	public UserDefinedEntries getUserDefinedEntries() {
		// Live reference; entries added through it after a load are included by the next saveXml
		// as long as the count is above zero.
		return _userDefinedEntries;
	}
	/**
	 * Reads the header from the children of domElement. Only ELEMENT children are examined. Each
	 * one is dispatched on its getName() value, compared against bare names such as "bundle-name",
	 * and names not listed are skipped. A text-valued field is set only if its child has text
	 * nodes, so a child with none leaves the previous value in place. A compound child loads into
	 * a new nested object that is then swapped in. If the same name appears twice, the later child
	 * wins because it is processed last.
	 */
	public void loadXml(Element domElement) throws IOException
	{
		// qName and value are reused across every branch; value holds one text node at a time and
		// is only meaningful inside the gathering loops.
		String qName = null;
		String value = null;
		int count = 0;
		int index = 0;
		
		try
		{
			// The count is read once before the loop, so the index range is fixed for the whole
			// pass and the children are visited in document order.
			count = domElement.getChildCount();
			
			for(index=0; index<count; index++)
			{
				// Text, comment and other non-element children fall through to the default branch
				// and are ignored, so whitespace between elements has no effect.
				switch(domElement.getType(index))
				{
				case Element.ELEMENT:
					Element domChild = domElement.getElement(index);
					if(domChild != null)
					{
						// A child whose getName() returns null makes the equals calls below throw
						// a NullPointerException, which the catch block turns into an IOException.
						qName = domChild.getName();
						if(qName.equals("manifest-version"))
						{
							// Concatenates every text child in order and ignores any nested
							// elements, so text held in several nodes, for example "1." and "0",
							// yields "1.0".
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							// tempValue stays null when the element has no text child, which skips
							// the setter below; an element holding only whitespace still gives a
							// non-null value that trims to the empty string.
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							// Trimming happens after concatenation, so only the outer whitespace
							// of the joined text is removed: " 1.0\n" becomes "1.0", while inner
							// spaces are kept.
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setManifestVersion(tempValue);
							}
						}
						else if(qName.equals("import-packages"))
						{
							// A fresh ImportPackages is loaded and then replaces the existing one,
							// so entries held before are discarded, not merged.
							ImportPackages obj = new ImportPackages();
							obj.loadXml(domChild);
							setImportPackages(obj);
						}
						else if(qName.equals("device-models"))
						{
							// If obj.loadXml throws, the setter is never reached and the old
							// DeviceModels stays, but the whole load still fails through the catch
							// block below.
							DeviceModels obj = new DeviceModels();
							obj.loadXml(domChild);
							setDeviceModels(obj);
						}
						else if(qName.equals("bundle-version"))
						{
							// Same text-gathering steps as manifest-version. Each name matches at
							// most one branch, so the order of the else-if chain does not affect
							// the result.
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Stored trimmed; saveXml writes it back exactly as stored, so a
								// load followed by a save drops surrounding whitespace.
								setBundleVersion(tempValue);
							}
						}
						else if(qName.equals("bundle-copyright"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setBundleCopyright(tempValue);
							}
						}
						else if(qName.equals("bundle-name"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// An empty bundle-name element sets the name to "", not null, so
								// saveXml will still emit an empty bundle-name element for it.
								setBundleName(tempValue);
							}
						}
						else if(qName.equals("device-sdkclass"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setDeviceSdkclass(tempValue);
							}
						}
						else if(qName.equals("amx-type"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Mixed content such as text, a nested element and more text keeps
								// only the text parts, joined with no separator.
								setAmxType(tempValue);
							}
						}
						else if(qName.equals("device-category"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setDeviceCategory(tempValue);
							}
						}
						else if(qName.equals("duet-firmware-version"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Like every simple field, a second duet-firmware-version child
								// overwrites the value taken from the first.
								setDuetFirmwareVersion(tempValue);
							}
						}
						else if(qName.equals("bundle-activator"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setBundleActivator(tempValue);
							}
						}
						else if(qName.equals("device-make"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Values are kept as strings; no format or range check is made
								// here, whatever the element holds.
								setDeviceMake(tempValue);
							}
						}
						else if(qName.equals("device-revision"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setDeviceRevision(tempValue);
							}
						}
						else if(qName.equals("device-sdkinterface"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Same rule as the other simple fields: a child with no text nodes
								// leaves any earlier value in place.
								setDeviceSdkinterface(tempValue);
							}
						}
						else if(qName.equals("export-packages"))
						{
							// Replaces the eagerly created ExportPackages; a failing obj.loadXml
							// leaves the previous instance in place, though the call as a whole
							// fails.
							ExportPackages obj = new ExportPackages();
							obj.loadXml(domChild);
							setExportPackages(obj);
						}
						else if(qName.equals("device-levels"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Stored as text even if it looks numeric; no parsing is done
								// here.
								setDeviceLevels(tempValue);
							}
						}
						else if(qName.equals("router-service"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Set only when text is present, so calling loadXml on an already
								// filled header keeps router-service if that child is absent.
								setRouterService(tempValue);
							}
						}
						else if(qName.equals("file-dependencies"))
						{
							// Like the other compound children, the new object is filled before it
							// is stored, so the header never holds a half-loaded FileDependencies.
							FileDependencies obj = new FileDependencies();
							obj.loadXml(domChild);
							setFileDependencies(obj);
						}
						else if(qName.equals("device-class"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Trimmed the same way as the other text-valued children.
								setDeviceClass(tempValue);
							}
						}
						else if(qName.equals("bundle-vendor"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setBundleVendor(tempValue);
							}
						}
						else if(qName.equals("device-channels"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								// Kept as text; interpreting the channel value is left to the code
								// that reads it.
								setDeviceChannels(tempValue);
							}
						}
						else if(qName.equals("device-interface"))
						{
							int childCount = domChild.getChildCount();
							int childIndex = 0;
							String tempValue = null;
							
							for(childIndex=0; childIndex<childCount; childIndex++)
							{
								if(domChild.isText(childIndex))
								{
									value = domChild.getText(childIndex);
									if(tempValue == null)
									{
										tempValue = "";
									}
									tempValue += value;
								}
							}
							
							if(tempValue != null)
							{
								tempValue = tempValue.trim();
								setDeviceInterface(tempValue);
							}
						}
						else if(qName.equals("user-defined-entries"))
						{
							// User-defined entries are replaced like the other nested objects;
							// saveXml writes them back only if the loaded object reports at least
							// one entry.
							UserDefinedEntries obj = new UserDefinedEntries();
							obj.loadXml(domChild);
							setUserDefinedEntries(obj);
						}
						else if(qName.equals("module-init-entries"))
						{
							// A module-init-entries element that loads no entries still replaces
							// the current object, so existing entries are cleared and saveXml then
							// omits the element.
							ModuleInitEntries obj = new ModuleInitEntries();
							obj.loadXml(domChild);
							setModuleInitEntries(obj);
						}
					}
					// This break ends the switch only; the for loop continues with the next child.
					break;
					
				default:
					break;
				}
			}
		}
		catch(Exception ex)
		{
			// The stack trace goes to standard error, and a new IOException with a fixed message
			// is thrown without the original as its cause. Fields assigned before the failure keep
			// their new values, leaving a partly loaded header.
			ex.printStackTrace();
			throw new IOException("Error loading dom elements!");
		}
	}
	/**
	 * Appends this header's values as new children of domElement, in a fixed order that differs
	 * from field order but is the same on every call. Each element is created with an empty
	 * namespace and a literal name carrying the "dev:" prefix, so that prefix appears as part of
	 * each element name. Calling this twice on the same element appends a second set of children,
	 * because nothing already present is removed.
	 */
	public void saveXml(Element domElement) throws IOException
	{
		// domChild is reused for every element; each branch overwrites it before use, so no value
		// carries over between branches.
		Element domChild = null;
		
		try
		{
            // Null strings are skipped entirely, while an empty string still produces an empty
            // element.
            if(getManifestVersion() != null)
            {
                domChild = domElement.createElement("", "dev:manifest-version");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    // The value is written as stored, so a value given to setManifestVersion with
                    // whitespace keeps it in the output; only loadXml trims.
                    domChild.addChild(Element.TEXT, getManifestVersion());
                }
            }
            if(getImportPackages() != null)
            {
                domChild = domElement.createElement("", "dev:import-packages");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    // ImportPackages writes its own content under the wrapper; the wrapper is
                    // emitted even if that object has nothing to write, because only null is
                    // checked here.
                    getImportPackages().saveXml(domChild);
                }
            }
            if(getDeviceModels() != null)
            {
                domChild = domElement.createElement("", "dev:device-models");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    // DeviceModels fills the wrapper it is given; the wrapper is already attached
                    // to domElement, so partial content stays if this call throws.
                    getDeviceModels().saveXml(domChild);
                }
            }
            if(getBundleVersion() != null)
            {
                domChild = domElement.createElement("", "dev:bundle-version");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getBundleVersion());
                }
            }
            if(getBundleCopyright() != null)
            {
                domChild = domElement.createElement("", "dev:bundle-copyright");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getBundleCopyright());
                }
            }
            if(getBundleName() != null)
            {
                domChild = domElement.createElement("", "dev:bundle-name");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getBundleName());
                }
            }
            if(getDeviceSdkclass() != null)
            {
                domChild = domElement.createElement("", "dev:device-sdkclass");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceSdkclass());
                }
            }
            if(getAmxType() != null)
            {
                domChild = domElement.createElement("", "dev:amx-type");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getAmxType());
                }
            }
            if(getDeviceCategory() != null)
            {
                domChild = domElement.createElement("", "dev:device-category");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceCategory());
                }
            }
            if(getDuetFirmwareVersion() != null)
            {
                domChild = domElement.createElement("", "dev:duet-firmware-version");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDuetFirmwareVersion());
                }
            }
            if(getBundleActivator() != null)
            {
                domChild = domElement.createElement("", "dev:bundle-activator");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getBundleActivator());
                }
            }
            if(getDeviceMake() != null)
            {
                domChild = domElement.createElement("", "dev:device-make");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceMake());
                }
            }
            if(getDeviceRevision() != null)
            {
                domChild = domElement.createElement("", "dev:device-revision");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceRevision());
                }
            }
            if(getDeviceSdkinterface() != null)
            {
                domChild = domElement.createElement("", "dev:device-sdkinterface");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceSdkinterface());
                }
            }
            if(getExportPackages() != null)
            {
                domChild = domElement.createElement("", "dev:export-packages");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    // Same treatment as import-packages: written whenever the object is non-null,
                    // whatever it contains.
                    getExportPackages().saveXml(domChild);
                }
            }
            if(getDeviceLevels() != null)
            {
                domChild = domElement.createElement("", "dev:device-levels");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceLevels());
                }
            }
            if(getRouterService() != null)
            {
                domChild = domElement.createElement("", "dev:router-service");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getRouterService());
                }
            }
            if(getFileDependencies() != null)
            {
                domChild = domElement.createElement("", "dev:file-dependencies");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    // Also written on a non-null check alone, so a fresh Header produces an empty
                    // file-dependencies element.
                    getFileDependencies().saveXml(domChild);
                }
            }
            if(getDeviceClass() != null)
            {
                domChild = domElement.createElement("", "dev:device-class");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceClass());
                }
            }
            if(getBundleVendor() != null)
            {
                domChild = domElement.createElement("", "dev:bundle-vendor");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getBundleVendor());
                }
            }
            if(getDeviceChannels() != null)
            {
                domChild = domElement.createElement("", "dev:device-channels");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceChannels());
                }
            }
            if(getDeviceInterface() != null)
            {
                domChild = domElement.createElement("", "dev:device-interface");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    domChild.addChild(Element.TEXT, getDeviceInterface());
                }
            }
            // Unlike the four nested objects above, user-defined entries are written only when the
            // count is above zero. An empty list therefore leaves no element at all, the same as
            // null.
            if((getUserDefinedEntries() != null) && 
               (getUserDefinedEntries().getUserDefinedEntryCount()) > 0)
            {
                domChild = domElement.createElement("", "dev:user-defined-entries");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    getUserDefinedEntries().saveXml(domChild);
                }
            }
            // Same rule as user-defined entries: a ModuleInitEntries with zero entries or a null
            // one produces no element.
            if((getModuleInitEntries() != null) && 
               (getModuleInitEntries().getModuleInitEntryCount()) > 0)
            {
                domChild = domElement.createElement("", "dev:module-init-entries");
                
                if(domChild != null)
                {
                    domElement.addChild(Element.ELEMENT, domChild);
                    
                    getModuleInitEntries().saveXml(domChild);
                }
            }
		}
		catch(Exception ex)
		{
			// Any failure, including one from a nested saveXml, is reported the same way as in
			// loadXml, with the same fixed message; children appended before the failure remain in
			// domElement.
			ex.printStackTrace();
			throw new IOException("Error loading dom elements!");
		}
	}
	/**
	 * @param amxType the amxType to set
	 */
	public void setAmxType(String amxType) {
		// Stored as given; saveXml writes it without trimming and omits the element only for null.
		this._amxType = amxType;
	}
	/**
	 * @param bundleActivator the bundleActivator to set
	 */
	public void setBundleActivator(String bundleActivator) {
		this._bundleActivator = bundleActivator;
	}
	/**
	 * @param bundleCopyright the bundleCopyright to set
	 */
	public void setBundleCopyright(String bundleCopyright) {
		this._bundleCopyright = bundleCopyright;
	}
	/**
	 * @param bundleName the bundleName to set
	 */
	public void setBundleName(String bundleName) {
		this._bundleName = bundleName;
	}
	/**
	 * @param bundleVendor the bundleVendor to set
	 */
	public void setBundleVendor(String bundleVendor) {
		this._bundleVendor = bundleVendor;
	}
	/**
	 * @param bundleVersion the bundleVersion to set
	 */
	public void setBundleVersion(String bundleVersion) {
		this._bundleVersion = bundleVersion;
	}
	/**
	 * @param deviceCategory the deviceCategory to set
	 */
	public void setDeviceCategory(String deviceCategory) {
		this._deviceCategory = deviceCategory;
	}
	/**
	 * @param deviceChannels the deviceChannels to set
	 */
	public void setDeviceChannels(String deviceChannels) {
		this._deviceChannels = deviceChannels;
	}
	/**
	 * @param deviceClass the deviceClass to set
	 */
	public void setDeviceClass(String deviceClass) {
		this._deviceClass = deviceClass;
	}
	/**
	 * @param deviceInterface the deviceInterface to set
	 */
	public void setDeviceInterface(String deviceInterface) {
		this._deviceInterface = deviceInterface;
	}
	/**
	 * @param deviceLevels the deviceLevels to set
	 */
	public void setDeviceLevels(String deviceLevels) {
		this._deviceLevels = deviceLevels;
	}
	/**
	 * @param deviceMake the deviceMake to set
	 */
	public void setDeviceMake(String deviceMake) {
		this._deviceMake = deviceMake;
	}
	/**
	 * @param deviceModels the deviceModels to set
	 */
	public void setDeviceModels(DeviceModels deviceModels) {
		// Accepts null, in which case saveXml omits the device-models element entirely; loadXml
		// also calls this with each newly loaded instance.
		this._deviceModels = deviceModels;
	}
	/**
	 * @param deviceRevision the deviceRevision to set
	 */
	public void setDeviceRevision(String deviceRevision) {
		this._deviceRevision = deviceRevision;
	}
	/**
	 * @param deviceSdkclass the deviceSdkclass to set
	 */
	public void setDeviceSdkclass(String deviceSdkclass) {
		this._deviceSdkclass = deviceSdkclass;
	}
	/**
	 * @param deviceSdkinterface the deviceSdkinterface to set
	 */
	public void setDeviceSdkinterface(String deviceSdkinterface) {
		this._deviceSdkinterface = deviceSdkinterface;
	}
	/**
	 * @param duetFirmwareVersion the duetFirmwareVersion to set
	 */
	public void setDuetFirmwareVersion(String duetFirmwareVersion) {
		this._duetFirmwareVersion = duetFirmwareVersion;
	}
	/**
	 * @param exportPackages the exportPackages to set
	 */
	public void setExportPackages(ExportPackages exportPackages) {
		// Accepts null, which makes saveXml skip export-packages; any non-null object is written
		// even when empty.
		this._exportPackages = exportPackages;
	}
	/**
	 * @param fileDependencies the fileDependencies to set
	 */
	public void setFileDependencies(FileDependencies fileDependencies) {
		this._fileDependencies = fileDependencies;
	}
	/**
	 * @param importPackages the importPackages to set
	 */
	public void setImportPackages(ImportPackages importPackages) {
		this._importPackages = importPackages;
	}
	/**
	 * @param manifestVersion the manifestVersion to set
	 */
	public void setManifestVersion(String manifestVersion) {
		// loadXml passes the trimmed, concatenated text here; values from other callers are stored
		// unchanged.
		this._manifestVersion = manifestVersion;
	}
	/**
	 * @param moduleInitEntries the moduleInitEntries to set
	 */
	public void setModuleInitEntries(ModuleInitEntries moduleInitEntries) {
		// Null or an object with no entries both suppress module-init-entries in saveXml.
		this._moduleInitEntries = moduleInitEntries;
	}
	/**
	 * @param routerService the routerService to set
	 */
	public void setRouterService(String routerService) {
		this._routerService = routerService;
	}
	/**
	 * @param userDefinedEntries the userDefinedEntries to set
	 */
	public void setUserDefinedEntries(UserDefinedEntries userDefinedEntries) {
		// Replaces the held object outright. Null or an empty object makes saveXml leave out
		// user-defined-entries, and loadXml calls this with each newly loaded instance.
		this._userDefinedEntries = userDefinedEntries;
	}
}
