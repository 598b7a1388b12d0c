/*
 * Builds and runs the general page of a module manifest form editor: a three-column form of text
 * entries and read-only combos, each bound to one manifest header. Edits go from a widget, through
 * addFormListener or a combo selection listener, into setManifestText, which creates or updates
 * the entry in the model's manifest. refresh and update go the other way, copying entry tokens
 * back into the widgets. Focus-lost listeners check emptiness, length, version format and numeric
 * ranges, and roll a bad value back to its previous or a default value in both the widget and the
 * manifest. Static helpers check class, interface, activator, channel and level values against the
 * Java project, and regenerate rebuilds several entries from a RegenerateHandler.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.misc.AMXFormEntry;
import com.evvato.util.cafeduet2.misc.AMXFormEntryAdapter;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.plugin.DuetPluginImages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class GeneralSection extends DuetFormSection
{
	/**
	 * Max length for some field in mainfest
	 */
	public static final int MAX_LENGTH1 = 55;
	/**
	 * Looser limit used only for Device-Class and Device-Interface, whose values are fully
	 * qualified type names.
	 */
	public static final int MAX_LENGTH2 = 255;

	/**
	 * Validation method return code.
	 */
	public static final int VALIDATE_OK = 0;
	public static final int INTERFACE_NOT_VALID = 1;
	public static final int DEVICECLASS_NOT_VALID = 16;
	public static final int ACTIVATOR_NOT_VALID = 256;
	
	/**
	 * Known DeviceSDK types and their default mapping
	 */
	public static final String PROJECTOR_TYPE = "com.evvato.duet.devicesdk.VideoProjector";  //$NON-NLS-1$
	public static final String MONITOR_TYPE = "com.evvato.duet.devicesdk.Monitor"; //$NON-NLS-1$
	public static final String CAMERA_TYPE = "com.evvato.duet.devicesdk.Camera";  //$NON-NLS-1$
	public static final String HVAC_TYPE = "com.evvato.duet.devicesdk.HVAC";  //$NON-NLS-1$
	public static final String POOLSPA_TYPE = "com.evvato.duet.devicesdk.PoolSpa"; //$NON-NLS-1$
	public static final String WEATHER_TYPE = "com.evvato.duet.devicesdk.Weather"; //$NON-NLS-1$

	/**
	 * The define value of main manifest file entry
	 */
	public final static String MODULE_NAME1 = "Module-Name:"; //$NON-NLS-1$
	
	public final static String MODULE_VERSION1 = "Module-Version:"; //$NON-NLS-1$	
	public final static String DEVICE_MAKE1 = "Device-Make:"; //$NON-NLS-1$
	public final static String DEVICE_ACTIVATOR1 = "Device-Activator:"; //$NON-NLS-1$	
	public final static String DEVICE_MODEL1 = "Device-Model:"; //$NON-NLS-1$	
	public final static String DEVICE_CATEGORY1 = "Device-Category:"; //$NON-NLS-1$	
	public final static String DEVICE_REVISION1 = "Device-Revision:"; //$NON-NLS-1$
	public final static String DEVICE_GUID1 = "Device-GUID:";  //$NON-NLS-1$
	public final static String DEVICE_CLASS1 = "Device-Class:"; //$NON-NLS-1$	
	public final static String DEVICE_SDKINTERFACE1 = "Device-SDKInterface:"; //$NON-NLS-1$
	public final static String DEVICE_SDKCLASS1 = "Device-SDKClass:"; //$NON-NLS-1$
	public final static String DEVICE_INTERFACE1 = "Device-Interface:"; //$NON-NLS-1$	
	public final static String DEVICE_CHANNEL1 = "Device-Channels:"; //$NON-NLS-1$
	public final static String DEVICE_LEVEL1 = "Device-Levels:"; //$NON-NLS-1$
	public final static String UI_TEMPLATE1 = "UI-Template:"; //$NON-NLS-1$
	public final static String FIRMWARE_VERSION1 = "Duet-Firmware-Version:"; //$NON-NLS-1$
	public final static String MODULE_CLASSPATH1 = "Module-ClassPath:"; //$NON-NLS-1$	
	public final static String MODULE_CONTACT1 = "Module-ContactAddress:"; //$NON-NLS-1$	
	public final static String MODULE_DESCRIPTION1 = "Module-Description:"; //$NON-NLS-1$	
	public final static String MODULE_DOCURL1 = "Module-DocURL:"; //$NON-NLS-1$	
	public final static String MODULE_UPDATE1 = "Module-UpdateLocation:"; //$NON-NLS-1$	
	public final static String MODULE_NATIVECODE1 = "Module-NativeCode:";  //$NON-NLS-1$	
	public final static String MODULE_COPYRIGHT1 = "Module-Copyright:"; //$NON-NLS-1$	
	public final static String MODULE_VENDOR1 = "Module-Vendor:"; //$NON-NLS-1$	

	/**
	 * Looked up only to reach its package; every class file in that package feeds the SDK class
	 * and SDK interface combos.
	 */
	private final static String DEVICE_PACKAGE = "com.evvato.duet.devicesdk.Switcher"; //$NON-NLS-1$
	
	/* widgets */
	private AMXFormEntry name;
	private AMXFormEntry moduleVersion;
	private AMXFormEntry deviceVersion;
	/**
	 * Read-only combos. Their text is written to the manifest on each selection and again in
	 * commitChanges. Their item lists are filled only when the model is editable.
	 */
	private CCombo activatorCombo;
	private CCombo sdkClassCombo;
	private CCombo sdkInterfaceCombo;
	private CCombo categoryCombo;
	private AMXFormEntry classPath;
	private AMXFormEntry contactAddress;
	private AMXFormEntry copyRight;
	private AMXFormEntry description;
	private AMXFormEntry docURL;
	private AMXFormEntry updateLocation;
	private AMXFormEntry vendor;
	private AMXFormEntry nativeCode ;
	private AMXFormEntry manufacturer;
	private AMXFormEntry deviceModel;
	private AMXFormEntry deviceClass;
	private AMXFormEntry deviceInterface;
	private AMXFormEntry deviceGUID;
	private AMXFormEntry duetFirmwareVersion;
	private AMXFormEntry deviceChannel;
	private AMXFormEntry deviceLevel;
	private AMXFormEntry uiTemplate;	
	/**
	 * Created in the constructor, shared by the leading label of every row, and freed in dispose;
	 * it must exist before createClient runs.
	 */
	private Image libraryImage;	
	/**
	 * Taken from the model in the constructor and stays true when there is no model. It is passed
	 * to every text entry and decides whether the combo lists are filled.
	 */
	private boolean fEditable = true;
	private Label imageLabel = null;
	
    public GeneralSection(
        ManifestGeneralPage page,
        Composite parent)
    {
        // Order matters here: the image and fEditable are set before createClient, which uses both
        // to build the rows. createClient ends by calling initialize, so the section is registered
        // as a model listener and filled from the manifest before the constructor returns.
        super(page, parent, Section.DESCRIPTION | ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
        
        getSection().setText(DuetPluginMessage.getString("GeneralSec.dialogTitle"));
        getSection().setDescription(DuetPluginMessage.getString("GeneralSec.dialogDescription"));
        
        this.libraryImage = DuetPluginImages.DESC_PLUGIN_CONFIGS_OBJ.createImage();
        
        // Without a model the form is built editable, because fEditable keeps its default.
        IManifestModel model = (IManifestModel)getPage().getModel();
        if (model != null)
        	this.fEditable = model.isEditable();
        createClient(getSection(), page.getEditor().getToolkit());
    }
    
    public void commitChanges(boolean onSave)
    {
    	// Commits each text entry and rewrites every combo's current text to its manifest key
    	// through the apply methods, so combo values reach the manifest even when no selection
    	// event fired. Each apply method also marks the section dirty.
    	name.commit();
    	moduleVersion.commit();
    	applyActivatorComboChange();
    	applySDKClassComboChange();
    	applySDKInterfaceComboChange();
    	applyCategoryComboChange();
        classPath.commit();
        contactAddress.commit();
        copyRight.commit();
        description.commit();
        docURL.commit();
        updateLocation.commit();
        vendor.commit();
        nativeCode.commit();
        deviceModel.commit();
        manufacturer.commit();
        deviceInterface.commit();
        deviceClass.commit();
        deviceVersion.commit();
        deviceGUID.commit();
        duetFirmwareVersion.commit();
        deviceChannel.commit(); 
        deviceLevel.commit();
        uiTemplate.commit();
    }
    
    protected void createClient(Section section, FormToolkit toolkit)
    {
        // Three columns per row. Combo rows fill them explicitly with an image label, a bold
        // heading label and the combo; every other row also starts with an image label.
        final Composite container = toolkit.createComposite(section);
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginWidth = 2;
        layout.marginHeight = 10;
        layout.verticalSpacing = 7;
        layout.horizontalSpacing = 6;
 
        container.setLayout(layout);
        
        this.imageLabel = toolkit.createLabel(container, "");
        this.imageLabel.setImage(this.libraryImage);
        this.name = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_NAME1, true, fEditable);
        // On focus loss, an empty name or one longer than 55 characters is replaced by the entry's
        // previous value, and Bundle-Name is rewritten so the manifest matches the restored text.
        this.name.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {
				
			}
			public void focusLost(FocusEvent e) {
				try{
					if (name.getValue().isEmpty()){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
				DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyModule"));
				            name.setValue(name.getOldValue());
						setManifestText("Bundle-Name", name.getOldValue(), true);
					}else if (name.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedModule"));
						name.setValue(name.getOldValue());
						setManifestText("Bundle-Name", name.getOldValue(), true);
						
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}
			}});
        this.addFormListener(this.name, "Bundle-Name");
        Label imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.moduleVersion = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_VERSION1, true, fEditable);
        // Module version checks run in order. An empty value or one longer than 55 characters
        // resets to 1.0.0. Otherwise a format failure restores the previous value only if that
        // value itself passes isVersionValid, and falls back to 1.0.0 if not. Example: old 1.2.0
        // with typed 1.x restores 1.2.0; old abc with typed 1.x gives 1.0.0.
        this.moduleVersion.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				
				try{
					if (moduleVersion.getValue().isEmpty()){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
				DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyVersion"));
				  moduleVersion.setValue("1.0.0");
					setManifestText("Bundle-Version", "1.0.0", true);
					}
					else if (moduleVersion.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedVersion"));
						moduleVersion.setValue("1.0.0");
						setManifestText("Bundle-Version", "1.0.0", true);
						
					}
					else{
					if (! DuetUtility.isVersionValid(moduleVersion.getValue(),false)){
						// The old value is tested first so that a rejected entry is never replaced
						// by one that is just as invalid.
						if (DuetUtility.isVersionValid(moduleVersion.getOldValue(),false)){
							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.formatVersion"));
							moduleVersion.setValue(moduleVersion.getOldValue());
							setManifestText("Bundle-Version", moduleVersion.getOldValue(), true);
						}
						else{
							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.verDefault"));
							moduleVersion.setValue("1.0.0");
							setManifestText("Bundle-Version", "1.0.0", true);

						}
					}
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}
				
			}});
        this.addFormListener(this.moduleVersion, "Bundle-Version");
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.createHeadingLabel(container, toolkit, GeneralSection.DEVICE_ACTIVATOR1, true);
        this.activatorCombo = new CCombo(container, SWT.FLAT | SWT.READ_ONLY);
		// The activator class list is built only for editable models; a read-only form gets an
		// empty list and shows only the text set by refresh.
		if (fEditable)
			LoadActivatorMembers();
		
        this.activatorCombo.pack();
        this.activatorCombo.setBackground(toolkit.getColors().getBackground());
        this.activatorCombo.setForeground(toolkit.getColors().getForeground());
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		this.activatorCombo.setLayoutData(gridData);
		this.activatorCombo.setVisibleItemCount(10);// set height of dropdown
		// Every selection is written straight to Bundle-Activator and marks the section dirty.
		this.activatorCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyActivatorComboChange();
			}
		});
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.manufacturer = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_MAKE1, true, fEditable);
        this.addFormListener(this.manufacturer, "Device-Make");
        // Device make must be non-empty and at most 55 characters; either failure restores the
        // previous value in the field and in Device-Make.
        this.manufacturer.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				try{
					if (manufacturer.getValue().isEmpty()){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyDevice"));
				                 manufacturer.setValue(manufacturer.getOldValue());
						setManifestText("Device-Make", manufacturer.getOldValue(), true);
					}else if (manufacturer.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedMake"));
		                manufacturer.setValue(manufacturer.getOldValue());
						setManifestText("Device-Make", manufacturer.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}
			}
        });
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.deviceModel = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_MODEL1, true, fEditable);
        this.addFormListener(this.deviceModel, "Device-Model");
        // Device model rejects only an empty value; no length limit is checked for it.
        this.deviceModel.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					if (deviceModel.getValue().isEmpty()){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyModel"));
						deviceModel.setValue(deviceModel.getOldValue());
						setManifestText("Device-Model", deviceModel.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}	
				}
        });
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.createHeadingLabel(container, toolkit, DEVICE_CATEGORY1, true);
        this.categoryCombo = new CCombo(container, SWT.FLAT | SWT.READ_ONLY);
        // LoadCategoryMembers supplies the fixed label list and the first selection; on a
        // selection change, applyCategoryComboChange turns the label back into a manifest token.
        if (fEditable)
        	this.LoadCategoryMembers();     
		
        this.categoryCombo.pack();
        this.categoryCombo.setBackground(toolkit.getColors().getBackground());
        this.categoryCombo.setForeground(toolkit.getColors().getForeground());
		GridData gridData1 = new GridData(GridData.FILL_HORIZONTAL);
		this.categoryCombo.setLayoutData(gridData1);
		this.categoryCombo.setVisibleItemCount(10);// set height of dropdown
		this.categoryCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applyCategoryComboChange();
			}
		});
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.deviceVersion = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_REVISION1, true, fEditable);
        this.addFormListener(this.deviceVersion, "Device-Revision");
        // Same sequence as the module version check, applied to Device-Revision: an empty value or
        // one over 55 characters gives 1.0.0, and a bad format restores the old value if it was
        // valid, otherwise 1.0.0.
        this.deviceVersion.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					if (deviceVersion.getValue().isEmpty()){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyRevision"));
						deviceVersion.setValue("1.0.0");
						setManifestText("Device-Revision", "1.0.0", true);
					}
					else if (deviceVersion.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedRevision"));
						deviceVersion.setValue("1.0.0");
						setManifestText("Device-Revision", "1.0.0", true);
					}
					else{
					if (! DuetUtility.isVersionValid(deviceVersion.getValue(),false)){
						if (DuetUtility.isVersionValid(deviceVersion.getOldValue(),false)){
							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.revisionFormat"));
							deviceVersion.setValue(deviceVersion.getOldValue());
							setManifestText("Device-Revision", deviceVersion.getOldValue(), true);
						}
						else{
							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.revisionDefault"));
							deviceVersion.setValue("1.0.0");
							setManifestText("Device-Revision", "1.0.0", true);

						}
					}
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}
			}
        });
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.createHeadingLabel(container, toolkit, DEVICE_SDKCLASS1, true);
        this.sdkClassCombo = new CCombo(container, SWT.FLAT | SWT.READ_ONLY);
		// The SDK class and SDK interface combos are filled from the same package; isClass and
		// isInterface decide which combo each type goes to.
		if (fEditable)
			this.LoadSDKClassMembers();
        this.sdkClassCombo.pack();
        this.sdkClassCombo.setBackground(toolkit.getColors().getBackground());
        this.sdkClassCombo.setForeground(toolkit.getColors().getForeground());
		GridData gridData2 = new GridData(GridData.FILL_HORIZONTAL);
		this.sdkClassCombo.setLayoutData(gridData2);
		this.sdkClassCombo.setVisibleItemCount(10);// set height of dropdown
		this.sdkClassCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applySDKClassComboChange();
			}
		});
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.createHeadingLabel(container, toolkit, DEVICE_SDKINTERFACE1, true);
        this.sdkInterfaceCombo = new CCombo(container, SWT.FLAT | SWT.READ_ONLY);
		if (fEditable)
			this.LoadSDKInterfaceMembers();
        this.sdkInterfaceCombo.pack();
        this.sdkInterfaceCombo.setBackground(toolkit.getColors().getBackground());
        this.sdkInterfaceCombo.setForeground(toolkit.getColors().getForeground());
		GridData gridData3 = new GridData(GridData.FILL_HORIZONTAL);
		this.sdkInterfaceCombo.setLayoutData(gridData3);
		this.sdkInterfaceCombo.setVisibleItemCount(10);// set height of dropdown
		this.sdkInterfaceCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				applySDKInterfaceComboChange();
			}
		});
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        // Device class must be non-empty and at most 255 characters (MAX_LENGTH2); either failure
        // restores the old value in the field and in Device-Class.
        this.deviceClass = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_CLASS1, true, fEditable);
        this.addFormListener(this.deviceClass, "Device-Class");
        this.deviceClass.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					if (deviceClass.getValue().isEmpty()){
					MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.emptyClass"));
								
					deviceClass.setValue(deviceClass.getOldValue());
					setManifestText("Device-Class", deviceClass.getOldValue(), true);					
					}
					else if (deviceClass.getValue().length() > MAX_LENGTH2){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedClass"));
					    deviceClass.setValue(deviceClass.getOldValue());
						setManifestText("Device-Class", deviceClass.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}
				}
        });
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.deviceInterface = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_INTERFACE1, false, fEditable);
        this.addFormListener(this.deviceInterface, "Device-Interface");
        // Empty input is accepted here; only the 255-character limit is enforced.
        this.deviceInterface.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
	
					if (deviceInterface.getValue().length() > MAX_LENGTH2){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedInterface"));
					    deviceInterface.setValue(deviceInterface.getOldValue());
						setManifestText("Device-Interface", deviceInterface.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}	
			}
        });
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.deviceChannel = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_CHANNEL1, false, fEditable);
        this.addFormListener(this.deviceChannel, "Device-Channels");
        this.deviceChannel.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					// Channel check: empty input is left alone. Non-numeric input or more than 55
					// characters is rolled back. Otherwise the number must lie in 0x00FF..0xFFFF,
					// that is 255 to 65535 inclusive. Example: 100 fails because 100 < 255, 300
					// passes, and 70000 fails.
					String strTemp = deviceChannel.getValue().trim();
					boolean bResult = false;
					int nTemp = 0;
					if (strTemp == null || strTemp.isEmpty())
						return;
					
					if(!DuetUtility.isNumber(strTemp)){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.emptyChannel"));
						deviceChannel.setValue(deviceChannel.getOldValue());
						setManifestText("Device-Channels", deviceChannel.getOldValue(), true);
					}
					else if (strTemp.length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedChannel"));
						deviceChannel.setValue(deviceChannel.getOldValue());
						setManifestText("Device-Channels", deviceChannel.getOldValue(), true);
					}
					else{		
					bResult = true;
					
					
						try{
							// A digit string too large for an int makes parseInt throw; the catch
							// treats that the same as out of range, so the old value is restored.
							nTemp = Integer.parseInt(strTemp);
							if (nTemp < 0x00FF || nTemp > 0xFFFF)
								bResult = false;
						}
						catch (Exception ex){
							bResult = false;
						}
					
						if (!bResult){

							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.channelRange"));
							deviceChannel.setValue(deviceChannel.getOldValue());
							setManifestText("Device-Channels", deviceChannel.getOldValue(), true);	
						}
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}	
			}
        });
        
    	imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
    	imageLabel.setImage(this.libraryImage);
        this.deviceLevel = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_LEVEL1, false, fEditable);
        this.addFormListener(this.deviceLevel, "Device-Levels");
        this.deviceLevel.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					// Levels: empty input is accepted. Non-numeric input or more than 55
					// characters is rolled back. Otherwise validateDeviceLevels checks the range
					// 0..65535, and a non-empty message, with the restore notice added, causes the
					// rollback. Example: 65536 produces the range message.
					String strTemp = deviceLevel.getValue().trim();
					
					if (strTemp == null || strTemp.isEmpty()){
						return;
					}
					else if(!DuetUtility.isNumber(strTemp)){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.levelFormat"));
						deviceLevel.setValue(deviceLevel.getOldValue());
						setManifestText("Device-Levels", deviceLevel.getOldValue(), true);
					}	
					else if (strTemp.length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedLevel"));
						deviceLevel.setValue(deviceLevel.getOldValue());
						setManifestText("Device-Levels", deviceLevel.getOldValue(), true);
					}			
					else{
						// The trimmed SDK class text is passed along with the level string.
						String strMessage = GeneralSection.validateDeviceLevels(sdkClassCombo.getText().trim(),strTemp);
						if (strMessage.length() > 0){
							strMessage = strMessage + " " + DuetPluginMessage.getString("GeneralSec.restoreValue");
							MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
									DuetPluginMessage.getString("GeneralSec.error"),strMessage);
							deviceLevel.setValue(deviceLevel.getOldValue());
							setManifestText("Device-Levels", deviceLevel.getOldValue(), true);	
						}
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}			
			}
			
        });
        
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        // The UI template has no focus check; it is only bound to UI-Template.
        this.uiTemplate = new AMXFormEntry(container, toolkit, GeneralSection.UI_TEMPLATE1, false, fEditable);
        this.addFormListener(this.uiTemplate, "UI-Template");
        imageLabel = toolkit.createLabel(container, "");
        imageLabel.setImage(this.libraryImage);
        this.deviceGUID = new AMXFormEntry(container, toolkit, GeneralSection.DEVICE_GUID1, false, fEditable);
        this.addFormListener(this.deviceGUID, "Device-GUID");
        // Device GUID may be empty; only values longer than 55 characters are rolled back.
        this.deviceGUID.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
					if (deviceGUID.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedGUID"));
					    deviceGUID.setValue(deviceGUID.getOldValue());
						setManifestText("Device-GUID", deviceGUID.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}				
			}
        });

        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.duetFirmwareVersion = new AMXFormEntry(container, toolkit, GeneralSection.FIRMWARE_VERSION1, false, fEditable);
        this.addFormListener(this.duetFirmwareVersion, "Duet-Firmware-Version");
        // Firmware version may be empty; only values longer than 55 characters are rolled back.
        this.duetFirmwareVersion.getText().addFocusListener(new FocusListener(){

			public void focusGained(FocusEvent e) {				
			}

			public void focusLost(FocusEvent e) {
				try{
	
					if (duetFirmwareVersion.getValue().length() > MAX_LENGTH1){
						MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage.getString("GeneralSec.error"),DuetPluginMessage.getString("GeneralSec.exceedFirmwareV"));
					duetFirmwareVersion.setValue(duetFirmwareVersion.getOldValue());
						setManifestText("Duet-Firmware-Version", duetFirmwareVersion.getOldValue(), true);
					}
				}
				catch (CoreException ex){DuetModulePlugin.log(ex);}			
			}
        });
        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        // The remaining Module-* entries have no validation and are only bound to their Bundle-*
        // manifest keys.
        this.classPath = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_CLASSPATH1, false, fEditable);
        this.addFormListener(this.classPath, "Bundle-ClassPath");
        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.contactAddress = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_CONTACT1, false, fEditable);
        this.addFormListener(this.contactAddress, "Bundle-ContactAddress");
  
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.description = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_DESCRIPTION1, false, fEditable);
        this.addFormListener(this.description, "Bundle-Description");
  
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.docURL = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_DOCURL1, false, fEditable);
        this.addFormListener(this.docURL, "Bundle-DocURL");
        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.updateLocation = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_UPDATE1, false, fEditable);
        this.addFormListener(this.updateLocation, "Bundle-UpdateLocation");
        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
       this.nativeCode = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_NATIVECODE1, false, fEditable);
        this.addFormListener(this.nativeCode, "Bundle-NativeCode");
        
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.copyRight = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_COPYRIGHT1, false, fEditable);
        this.addFormListener(this.copyRight, "Bundle-Copyright");
  
        imageLabel = toolkit.createLabel(container, ""); //$NON-NLS-1$
        imageLabel.setImage(this.libraryImage);
        this.vendor = new AMXFormEntry(container, toolkit, GeneralSection.MODULE_VENDOR1, false, fEditable);
        this.addFormListener(this.vendor, "Bundle-Vendor");
  
     

        // Borders are painted after all children exist. initialize then loads the manifest values
        // into the finished widgets, and setClient attaches the container to the section last.
        toolkit.paintBordersFor(container);
        
        initialize();
        section.setClient(container);        
    }
    
    /*
     * Get notify when the widget has been changed: it's value will be processed to manifest file
     * 
     */
	public void addFormListener(final AMXFormEntry entry, final String theName)
	{
		// Each text change of the entry writes its current value under theName with events fired.
		// Any failure, checked or not, is logged rather than thrown, so one failed write does not
		// break the form. The adapter also receives this section and the editor's action bars.
		entry.setFormEntryListener(new AMXFormEntryAdapter(this, this.getPage().getEditor().getEditorSite().getActionBars()){
			public void textValueChanged(AMXFormEntry txt){
				try {
					setManifestText(theName, txt.getValue(), true);
				} catch (CoreException e) {
					DuetModulePlugin.logException(e);
				}
 catch (Throwable e) {
					DuetModulePlugin.logException(e);
				}
	
			}
		});
	}
	
    public void initialize()
    {
        // Registers this section for model change events when a model exists, then fills the
        // widgets once; refresh returns early if the model or its manifest is missing.
        IManifestModel model = (IManifestModel)getPage().getModel();
        if (model != null)
            model.addModelChangedListener(this);
        refresh();
    }
    
    public void refresh()
    {
        // Pulls every bound entry from the manifest. Text fields whose key is absent are cleared,
        // while combos keep their current text when their key is absent. Category tokens are
        // mapped to display labels; for example serial,rs-485 shows as Serial RS-485.
        IManifestModel model = (IManifestModel) getPage().getModel();
        if (model == null)
			return;

        IManifest manifest = model.getManifest();
        if (manifest == null)
            return;

		setIfDefined(manifest, this.name, "Bundle-Name");
		setIfDefined(manifest, this.moduleVersion, "Bundle-Version");

        setIfDefined(manifest, this.classPath, "Bundle-ClassPath");
        setIfDefined(manifest, this.contactAddress, "Bundle-ContactAddress");
        setIfDefined(manifest, this.copyRight, "Bundle-Copyright");
        setIfDefined(manifest, this.description, "Bundle-Description");
        setIfDefined(manifest, this.docURL, "Bundle-DocURL");
        setIfDefined(manifest, this.updateLocation, "Bundle-UpdateLocation");
        setIfDefined(manifest, this.vendor, "Bundle-Vendor");
        setIfDefined(manifest, this.nativeCode, "Bundle-NativeCode");
        setIfDefined(manifest, this.deviceModel, "Device-Model");
        setIfDefined(manifest, this.manufacturer, "Device-Make");
        setIfDefined(manifest, this.deviceInterface, "Device-Interface");
        setIfDefined(manifest, this.deviceClass, "Device-Class");
        setIfDefined(manifest, this.deviceVersion, "Device-Revision");
        setIfDefined(manifest, this.deviceGUID, "Device-GUID");
        setIfDefined(manifest, this.duetFirmwareVersion, "Duet-Firmware-Version");
        setIfDefined(manifest, this.deviceChannel, "Device-Channels");
        setIfDefined(manifest, this.deviceLevel, "Device-Levels");
        setIfDefined(manifest, this.uiTemplate, "UI-Template");
        IManifestEntry entry = manifest.getEntry("Bundle-Activator");
        if (entry != null)
			this.activatorCombo.setText(DuetUtility.getTokenString(entry.getTokens()));
        
        entry = manifest.getEntry("Device-SDKClass");
        
         if (entry != null)
			this.sdkClassCombo.setText(DuetUtility.getTokenString(entry.getTokens()));
         
        entry = manifest.getEntry("Device-SDKInterface");
         if (entry != null)
 			this.sdkInterfaceCombo.setText(DuetUtility.getTokenString(entry.getTokens()));

        entry = manifest.getEntry("Device-Category");
        if (entry != null){
        	String defaultValue = DuetUtility.getTokenString(entry.getTokens());
 			this.categoryCombo.setText(this.getCategoryValue(defaultValue));
        }
 
        // The parent refresh runs only after the widgets have been filled.
        super.refresh();
    }
    
    public void dispose()
    {
        // Undoes the listener registration made in initialize and frees the image created in the
        // constructor, which this section owns; the isDisposed check guards against freeing it
        // twice.
        IManifestModel model = (IManifestModel) getPage().getModel();
        if (model != null)
            model.removeModelChangedListener(this);
        
        if (!this.libraryImage.isDisposed())
            this.libraryImage.dispose();

        super.dispose();
    }
    
    public void modelChanged(IModelChangedEvent e)
    {
        // A WORLD_CHANGED event only marks the section stale and returns; the changed-object array
        // is read only for other event types.
        int eventType = e.getChangeType();
        if (eventType == IModelChangedEvent.WORLD_CHANGED)
        {
            markStale();
            return;
        }

        // see if this is a change related to our page

        Object object = e.getChangedObjects()[0];
        if (object instanceof IManifestEntry)
        {
            // change of entry
            if (eventType != IModelChangedEvent.INSERT)
            {
            }
        }        
        
    }
    

	public void setFocus() {
        // Focus can go to the name field only after createClient has built it.
        if (name != null)
            name.getText().setFocus();
	}
	
    private void setIfDefined(IManifest manifest, AMXFormEntry formText, String theName){
    	// Does nothing until the widgets exist, which is tested through the name field. A present
    	// entry shows its tokens joined by getTokenString; an absent key clears the field to an
    	// empty string.
    	if (this.name == null || formText == null)
    		return;
    	
        IManifestEntry entry = manifest.getEntry(theName);
        if (entry != null)
			formText.setValue(DuetUtility.getTokenString(entry.getTokens()), true);
		else
            formText.setValue("", true);
    }
	
	public void update(Object input) {
		
        // Fills the widgets the same way as refresh, but from the model passed in rather than the
        // page's model, and without calling the parent refresh.
        IManifestModel model = (IManifestModel)input;
        if (model == null)
			return;
        
        IManifest manifest = model.getManifest();
        if (manifest == null)
            return;

        this.setIfDefined(manifest, this.name, "Bundle-Name");
        this.setIfDefined(manifest, this.moduleVersion, "Bundle-Version");

        this.setIfDefined(manifest, this.classPath, "Bundle-ClassPath");
        this.setIfDefined(manifest, this.contactAddress, "Bundle-ContactAddress");
        this.setIfDefined(manifest, this.copyRight, "Bundle-Copyright");
        this.setIfDefined(manifest, this.description, "Bundle-Description");
        this.setIfDefined(manifest, this.docURL, "Bundle-DocURL");
        this.setIfDefined(manifest, this.updateLocation, "Bundle-UpdateLocation");
        this.setIfDefined(manifest, this.vendor, "Bundle-Vendor");
        this.setIfDefined(manifest, this.nativeCode, "Bundle-NativeCode");
        this.setIfDefined(manifest, this.deviceModel, "Device-Model");
        this.setIfDefined(manifest, this.manufacturer, "Device-Make");
        this.setIfDefined(manifest, this.deviceInterface, "Device-Interface");
        this.setIfDefined(manifest, this.deviceClass, "Device-Class");
        this.setIfDefined(manifest, this.deviceVersion, "Device-Revision");
        this.setIfDefined(manifest, this.deviceGUID, "Device-GUID");
        this.setIfDefined(manifest, this.duetFirmwareVersion, "Duet-Firmware-Version");
        this.setIfDefined(manifest, this.deviceChannel, "Device-Channels");
        this.setIfDefined(manifest, this.deviceLevel, "Device-Levels");
        this.setIfDefined(manifest, this.uiTemplate, "UI-Template");
        
        
        IManifestEntry entry = manifest.getEntry("Bundle-Activator");
        if (entry != null)
			this.activatorCombo.setText(DuetUtility.getTokenString(entry.getTokens()));
        
        entry = manifest.getEntry("Device-SDKClass");
        
         if (entry != null)
        {
        	this.sdkClassCombo.setText(DuetUtility.getTokenString(entry.getTokens()));
        }
         
        entry = manifest.getEntry("Device-SDKInterface");
        
         if (entry != null)
        {
        	this.sdkInterfaceCombo.setText(DuetUtility.getTokenString(entry.getTokens()));
        }
         
        entry = manifest.getEntry("Device-Category");
        
         if (entry != null)
        {
        	String defaultValue = DuetUtility.getTokenString(entry.getTokens());
        	this.categoryCombo.setText(this.getCategoryValue(defaultValue));
        }
	}

    
	private String getCategoryValue(String value){
		// Maps a stored category token list, compared in lower case, to one of the ten combo
		// labels. Spelling variants with or without commas, or with spaces after commas, collapse
		// to one label, and anything unmatched becomes Other. Example: IP, RS-232 lower-cases to
		// ip, rs-232 and gives IP & Serial RS-232; the form ip,serial,rs-232 written by
		// applyCategoryComboChange maps back to the same label.
		String strNewValue = "Other";

		switch (value.toLowerCase()){
			case "relay":
				strNewValue = "Relay";
				break;
			case "ir":
				strNewValue = "IR";
				break;
			case "serial":
		    case "serial, rs-232":
		    case "serial rs-232":
			case "serial,rs-232":
				strNewValue = "Serial RS-232";
				break;
			case "serial rs-422":
			case "serial, rs-422":
			case "serial,rs-422":
				strNewValue = "Serial RS-422";
				break;
			case "serial rs-485":
			case "serial, rs-485":
			case "serial,rs-485":
				strNewValue = "Serial RS-485";
				break;
			case "ip":
				strNewValue = "IP";
				break;
			case "ip, serial":
			case "ip, serial, rs-232":
			case "ip, rs-232":
			case "ip,serial rs-232":
			case "ip, serial rs-232":
			case "ip,serial":
			case "ip,serial,rs-232":			
				strNewValue = "IP & Serial RS-232";
				break;
			case "ip, serial rs-422":
			case "ip,serial rs-422":			
			case "ip, rs-422":
			case "ip,serial,rs-422":	
			case "ip, serial, rs-422":				
				strNewValue = "IP & Serial RS-422";
				break;
			case "ip, serial rs-485":
			case "ip,serial rs-485":			
			case "ip, serial, rs-485":
			case "ip,serial,rs-485":	
			case "ip, rs-485":						
				strNewValue = "IP & Serial RS-485";
				break;
			case "other":
				strNewValue = "Other";
				break;
			default:
				 break;
		}
		
		return strNewValue;
	}

    /**
     * Overrides method to handle paste...
     */    
	public boolean canPaste(Clipboard clipboard) {
		// Paste is allowed whenever the clipboard holds text, whatever that text is.
		Object contents = clipboard.getContents(TextTransfer.getInstance());
		if (contents != null)
			return true;

		return false;
	}

    /**
     * Set Manifest Text for a given key value
     */    
    public void setManifestText(final String theName, final String value, boolean bfireEvent) throws CoreException
    {
        // Does nothing when there is no model or manifest. A missing key is created through
        // processEntry, which receives bfireEvent; an existing key is updated with setValue, which
        // is not given the flag.
        IManifestModel model = (IManifestModel) getPage().getModel();
        if (model == null)
			return;
        
        IManifest manifest = model.getManifest();
        if (manifest == null)
            return;

		IManifestEntry entry = manifest.getEntry(theName);
		if (entry == null)
			manifest.processEntry(theName, value, bfireEvent);
		else
			manifest.setValue(theName, value);
    }
    
	private void LoadActivatorMembers(){
        // Lists the subtypes of org.osgi.framework.BundleActivator found only in the project's
        // source roots, because the type hierarchy is limited to a region holding just K_SOURCE
        // roots. The combo text is captured before the list is cleared so that it can be selected
        // again.
        ModuleManifestEditor editor = (ModuleManifestEditor)getPage().getEditor();
        IProject project = editor.getProject();

		String text = this.activatorCombo.getText();
		int nIndex = -1;
		
		this.activatorCombo.removeAll();
		try {
			IJavaProject javaproject= JavaCore.create(project);

	        IRegion region= JavaCore.newRegion();
	        IPackageFragmentRoot[] roots= javaproject.getAllPackageFragmentRoots();
	        for (int i= 0; i < roots.length; i++) {
	            if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
	                region.add(roots[i]);
	            }
	        }
	        
			// If the project cannot resolve BundleActivator, the combo is left empty.
			IType type = javaproject.findType("org.osgi.framework.BundleActivator");

			if (type == null)
				return;
				
			ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);
			if (typeHierarchy == null)
				return;

			IType[] types = typeHierarchy.getAllSubtypes(type);
			if (types == null)
				return;
			
	           for (int i= 0; i < types.length; i++) {
	                String name = types[i].getFullyQualifiedName();
	                this.activatorCombo.add(name);
	                // nIndex is the 1-based position of the match: right after the match is added,
	                // getItemCount equals its index plus one. Example: a match added third gives
	                // nIndex 3 and selects index 2. If nothing matches, nIndex stays -1 and
	                // nothing is selected.
	                if (text.equals(name))
	                	nIndex = this.activatorCombo.getItemCount();
	           }
			
	           if (types.length > 0 && nIndex > 0){
	        	   this.activatorCombo.select(nIndex - 1);
	           }
		}
		catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}
	
	private void LoadCategoryMembers(){
		
		// default value
		String defaultValue = "Other";

		// The combo offers a fixed list of ten labels. Its first text comes from Device-Category
		// through getCategoryValue, or is Other when the model, manifest or entry is missing.
		this.categoryCombo.removeAll();
		this.categoryCombo.add("IR");
		this.categoryCombo.add("Serial RS-232");
		this.categoryCombo.add("Serial RS-422");
		this.categoryCombo.add("Serial RS-485");
		this.categoryCombo.add("Relay");
		this.categoryCombo.add("IP");
		this.categoryCombo.add("IP & Serial RS-232");
		this.categoryCombo.add("IP & Serial RS-422");
		this.categoryCombo.add("IP & Serial RS-485");
		this.categoryCombo.add("Other");
		

		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null){
	        IManifest manifest = model.getManifest();
	        if (manifest != null){
	            IManifestEntry entry = manifest.getEntry("Device-Category");
	            if (entry != null){
	            	defaultValue = DuetUtility.getTokenString(entry.getTokens());
	            }  
	        }
		}
		
	 	this.categoryCombo.setText(this.getCategoryValue(defaultValue));
	}
	
	private void LoadSDKClassMembers(){
        // Reaches the package of DEVICE_PACKAGE and adds every class type among its class files;
        // only class files are visited, so compilation units in that package are not listed. The
        // previous text is selected again with the same 1-based index scheme as the activator
        // list.
        ModuleManifestEditor editor = (ModuleManifestEditor)getPage().getEditor();
        IProject project = editor.getProject();

		String text = this.sdkClassCombo.getText();
		this.sdkClassCombo.removeAll();
		
		int nIndex = -1;
		
		try{
			IJavaProject javaProject = JavaCore.create(project);

			IType type = javaProject.findType(GeneralSection.DEVICE_PACKAGE);
			if (type == null)
				return;
			IPackageFragment fragment = type.getPackageFragment();
		
			IClassFile[] classFiles = fragment.getClassFiles();
			if (classFiles == null)
				return;
			for (int i = 0; i < classFiles.length; i++){
				IType tempType = classFiles[i].getType();
				if (tempType.isClass()){
					String name = classFiles[i].getType().getFullyQualifiedName();
					this.sdkClassCombo.add(name);
					if (text.equals(name))
	                	nIndex = this.sdkClassCombo.getItemCount();
				}
			}
			
	           if (classFiles.length > 0 && nIndex > 0){
	        	   this.sdkClassCombo.select(nIndex - 1);
	           }
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}
	}
	
	private void LoadSDKInterfaceMembers(){
        // Interface counterpart of LoadSDKClassMembers: same package and same reselection, keeping
        // only types where isInterface is true.
        ModuleManifestEditor editor = (ModuleManifestEditor)getPage().getEditor();
        IProject project = editor.getProject();

		String text = this.sdkInterfaceCombo.getText();
		this.sdkInterfaceCombo.removeAll();
		
		int nIndex = -1;
		
		try{
			IJavaProject javaProject = JavaCore.create(project);

			IType type = javaProject.findType(GeneralSection.DEVICE_PACKAGE);
			if (type == null)
				return;
			IPackageFragment fragment = type.getPackageFragment();
		
			IClassFile[] classFiles = fragment.getClassFiles();
			if (classFiles == null)
				return;
			for (int i = 0; i < classFiles.length; i++){
				IType tempType = classFiles[i].getType();
				if (tempType.isInterface()){
					String name = classFiles[i].getType().getFullyQualifiedName();
					this.sdkInterfaceCombo.add(name);
					if (text.equals(name))
	                	nIndex = this.sdkInterfaceCombo.getItemCount();
				}
			}
			
	           if (classFiles.length > 0 && nIndex > 0){
	        	   sdkInterfaceCombo.select(nIndex - 1);
	           }
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}
	}
	
	private void applyActivatorComboChange(){	
		try{
			// Writes the raw combo text, even an empty one, and marks the section dirty only if
			// the write did not throw.
			setManifestText("Bundle-Activator", this.activatorCombo.getText(), true);
			this.markDirty();
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}
	}

	private void applyCategoryComboChange(){

		try {
			String categoryText = "";

			// Converts a display label to its stored token form. Compound labels become comma
			// lists without spaces (IP & Serial RS-422 becomes ip,serial,rs-422), and single-word
			// labels are stored lower-cased (Relay becomes relay). Any other text returns early,
			// writing nothing and leaving the dirty state alone.
			String category = this.categoryCombo.getText().toLowerCase();
			
			switch (category){
				case "ip & serial rs-232":
					categoryText = "ip,serial,rs-232";
					break;
				case "ip & serial rs-422":
					categoryText = "ip,serial,rs-422";
					break;
				case "ip & serial rs-485":
					categoryText = "ip,serial,rs-485";
					break;
				case "serial rs-232":
					categoryText = "serial,rs-232";
					break;
				case "serial rs-422":
					categoryText = "serial,rs-422";
					break;
				case "serial rs-485":
					categoryText = "serial,rs-485";
					break;
				case "ir":
				case "relay":
				case "ip":
				case "other":
					categoryText = category;
					break;
				default:
					return;
			}
			
			setManifestText("Device-Category", categoryText, true);
			this.markDirty();
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}
	}
	
	private void applySDKClassComboChange()
	{
		
		try{
			// Stores the combo text unchanged under Device-SDKClass.
			setManifestText("Device-SDKClass", this.sdkClassCombo.getText(), true);
			this.markDirty();
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}
	}
	private void applySDKInterfaceComboChange()
	{
		
		try{
			setManifestText("Device-SDKInterface", this.sdkInterfaceCombo.getText(), true);
			this.markDirty();
		}
		catch (CoreException e){
			DuetModulePlugin.logException(e);		
		}		
	}	
	  private Label createHeadingLabel(Composite parent, FormToolkit toolkit, String labelText, boolean bBold)
	    {
	        // Bold headings use the JFace banner font; other headings keep the toolkit default.
	        Label label = toolkit.createLabel(parent, labelText);
	        
	        if (bBold)
	        	label.setFont(JFaceResources.getBannerFont());
	        
	        return label;
	    }
	  
	  /*
	   * Regenerate bundle name, class, activator, interface, channels and levels
	   */
	  public  String regenerate(RegenerateHandler regenerateHandler)
	  {
		  // Rebuilds the bundle name, device class, activator, interface, fixed type and router
		  // entries, the firmware default, channels and levels, updating each widget and its
		  // manifest entry. Returns an empty string on full success, or the joined warnings for a
		  // missing class or activator. A CoreException at any step replaces them with one error
		  // message and skips the remaining steps.
		  String msg = "";
		  try{
			String value = DuetUtility.processBundleName(this.name.getValue(), '_');	
			// The bundle name gets _dr plus the device revision with its dots turned into
			// underscores; for example, if processBundleName returns Foo and the revision is
			// 1.0.2, the name becomes Foo_dr1_0_2.
			value = value + "_dr" + this.deviceVersion.getValue().replace('.', '_');
			this.name.setValue(value);
			QualifiedName qualifiedname = null;
			qualifiedname = new QualifiedName("com.evvato", "BundleName"); //$NON-NLS-1$
			this.setManifestText("Bundle-Name", value, true);
		
	        ModuleManifestEditor editor = (ModuleManifestEditor)getPage().getEditor();
	        IProject project = editor.getProject();
	        // The new name is also stored as a persistent property of the project under the
	        // qualified name built above.
	        project.setPersistentProperty(qualifiedname, value);
			
	        IJavaProject javaProject = JavaCore.create(project);
	        String temp = regenerateHandler.getDeviceClass(javaProject);
	    	// A blank class from the handler leaves the field unchanged and records a warning; the
	    	// activator below behaves the same way, and its warning is appended.
	    	if (temp != null && !temp.isEmpty()){
	    		this.deviceClass.setValue(temp);
				this.setManifestText("Device-Class",temp, true);
	    	}
	    	else
	    		msg = DuetPluginMessage.getString("GeneralSec.invalidClass");
	    	
	        temp = regenerateHandler.getActivator(javaProject);
	        if (temp != null && !temp.isEmpty()){
	        	this.activatorCombo.setText(temp);
				this.setManifestText("Bundle-Activator", temp, true);
	        }else
	        	msg +=  DuetPluginMessage.getString("GeneralSec.invalidActivator");
	    	
		

	        temp = regenerateHandler.getDeviceInterface(javaProject);
	        // Unlike the class and activator, a blank interface clears both the field and
	        // Device-Interface, with no warning.
	        if (temp != null && !temp.isEmpty()){
	        	this.deviceInterface.setValue(temp);
				this.setManifestText("Device-Interface", temp, true);
	        }else {
	        	this.deviceInterface.setValue("");
				this.setManifestText("Device-Interface", "", true);
	        }
	        // These two entries are written with fixed values on every regenerate, with no widget
	        // to show them.
	        this.setManifestText("AMX-Type", "Duet", true);
	        this.setManifestText("Router-Service", "com.evvato.duet.routers.snapi.ISNAPIRouter", true);

			value = this.duetFirmwareVersion.getValue();
			// The firmware version is filled in only when empty, so a value the user entered is
			// kept.
			if (value == null || value.isEmpty()){
				value = "v3.50.430";
				this.duetFirmwareVersion.setValue(value);
				this.setManifestText("Duet-Firmware-Version", value, true);
			}
			
	        // Channels and levels are always overwritten with the handler's values.
	        value = regenerateHandler.getDeviceChannels();
			this.deviceChannel.setValue(value);
			this.setManifestText("Device-Channels", value, true);
			
	        value = regenerateHandler.getDeviceLevels();
			this.deviceLevel.setValue(value);
			this.setManifestText("Device-Levels", value, true);
	        
		
		  }catch (CoreException ex){msg = DuetPluginMessage.getString("GeneralSec.exceptionReg"); }
		  
		  return msg;
	  }
	  
	  public static int  validateDeviceClass(String strDeviceClass, IProject project){
		  
		  try{
			  // Accepts only the exact fully qualified name of a subtype of
			  // com.evvato.duet.devicesdk.base.Module found in the project's source roots. Empty
			  // input, an unresolved base type, a missing hierarchy, no match, or a CoreException
			  // all give DEVICECLASS_NOT_VALID.
			  if (strDeviceClass.isEmpty())
				  return DEVICECLASS_NOT_VALID;
			  			  
			  IJavaProject javaproject= JavaCore.create(project);
			  // The region holds only source roots, so subtypes that exist only in libraries do
			  // not count.
			  IRegion region= JavaCore.newRegion();
			  IPackageFragmentRoot[] roots= javaproject.getAllPackageFragmentRoots();			
			  for (int i= 0; i < roots.length; i++) {
				  if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
					  region.add(roots[i]);
				  }
			  }
		        
			  IType type = javaproject.findType("com.evvato.duet.devicesdk.base.Module");
			  IType[] types = null;
			  if (type != null)
			  {				
				  ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);
				  
				  if (typeHierarchy != null)
					  types = typeHierarchy.getAllSubtypes(type);
			  }
			  
			  if (types == null)
				  return DEVICECLASS_NOT_VALID;
			  
			  for (int i= 0; i < types.length; i++) {
				  String name = types[i].getFullyQualifiedName();
				  if (strDeviceClass.equals(name))
					  return VALIDATE_OK;
			  }
			  
			  
			  return DEVICECLASS_NOT_VALID;
		}
		catch (CoreException e) {
			DuetModulePlugin.logException(e);
			
		}
		return DEVICECLASS_NOT_VALID;
	 }
	  
	  public static int validateDeviceInterface(String strInterface, IProject project){

		  // Checks only that the project can resolve the name as a type; it does not test that the
		  // type is an interface. Empty input or no Java project gives INTERFACE_NOT_VALID.
		  IJavaProject javaProject= JavaCore.create(project);

		  if (javaProject == null || strInterface.isEmpty())
			  return INTERFACE_NOT_VALID;
		  
		  try{
			  IType type = javaProject.findType(strInterface);
			  if (type != null)
				  return VALIDATE_OK;  
		  }
			catch (CoreException e) {
				DuetModulePlugin.logException(e);
				return VALIDATE_OK;
		}
		
		  return INTERFACE_NOT_VALID;
	  }
	  
	  public static int validateBundleActivator(String strActivator, IProject project){
		  
		  // Uses the same source-root search as validateDeviceClass, over subtypes of
		  // ModuleActivator. The base type's own name is skipped, so naming ModuleActivator itself
		  // is rejected.
		  if (strActivator.isEmpty()){
			  return ACTIVATOR_NOT_VALID;
		  }
		
		try{
				IJavaProject javaproject= JavaCore.create(project);				
		        IRegion region= JavaCore.newRegion();
		        IPackageFragmentRoot[] roots= javaproject.getAllPackageFragmentRoots();
		        for (int i= 0; i < roots.length; i++) {
		            if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
		                region.add(roots[i]);
		            }
		        }
		        
				IType type = javaproject.findType("com.evvato.duet.devicesdk.base.ModuleActivator");
				IType[] types = null;
				if (type != null){
					
					ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type, region, null);					
					if (typeHierarchy != null)
						types = typeHierarchy.getAllSubtypes(type);
				}
				
				if (types == null)
					return ACTIVATOR_NOT_VALID;
				
		           for (int i= 0; i < types.length; i++) {
		                String name = types[i].getFullyQualifiedName();
		                if (name.equals("com.evvato.duet.devicesdk.base.ModuleActivator"))
		                	continue;
		                if (strActivator.equals(name))
		                	return VALIDATE_OK;
		           }
		           
		           return ACTIVATOR_NOT_VALID;
			}
			catch (CoreException e){
				DuetModulePlugin.logException(e);
			}
		return ACTIVATOR_NOT_VALID;
	  }
	  
	  public static String validateDeviceLevels(String strType, String strLevel){
		// Returns an empty string for a valid or empty level, and the levelRange message
		// otherwise. Valid means an int in 0..65535 after trimming; a parse failure, for example
		// 12a or a value beyond int range, also gives the message.
		String message = "";
		
		try{
			if (strLevel.isEmpty())
				return message;
			int nTemp = Integer.parseInt(strLevel.trim());// this will throw if strLevel is not a number
			if (nTemp < 0 || nTemp > 0xFFFF)
				message = DuetPluginMessage.getString("GeneralSec.levelRange");
		}
		catch (Exception e){
			message = DuetPluginMessage.getString("GeneralSec.levelRange");
		}
		return message;
	  }
	  
	  public static String validateChannels(String strChannel){
			// Channel counterpart of validateDeviceLevels with range 255..65535 (0x00FF..0xFFFF).
			// Empty input passes. Example: 254 gives the message and 255 passes.
			String message = "";
			
			try{
				if (strChannel.isEmpty())
					return message;
				int nTemp = Integer.parseInt(strChannel.trim());// this will throw if strChannel is not a number
				if (nTemp < 0x00FF || nTemp > 0xFFFF)
					message = DuetPluginMessage.getString("GeneralSec.channelRange");
			}
			catch (Exception e){
				message = DuetPluginMessage.getString("GeneralSec.channelRange");
			}
			return message;
		  }

	  public static String getDeviceLevels(String strType){
		  // Returns the default level value as a decimal string, chosen by exact type name: 16
		  // (0x0010) for monitor or projector, 32 (0x0020) for camera, 40 (0x0028) for HVAC, 48
		  // (0x0030) for weather or pool/spa, and 8 for any other type. Example: CAMERA_TYPE
		  // returns 32.
		  int nTemp = 0x0008;
		  
		  switch (strType){
			  
		  	case GeneralSection.MONITOR_TYPE:
		  	case GeneralSection.PROJECTOR_TYPE:
		  		nTemp = 0x0010;
		  		break;
		    case GeneralSection.CAMERA_TYPE:
		    	nTemp = 0x0020;
		    	break;
		    case GeneralSection.HVAC_TYPE:
		    	nTemp = 0x0028;
		    	break;
		    case GeneralSection.WEATHER_TYPE:	
		    case GeneralSection.POOLSPA_TYPE:
		    	nTemp = 0x0030;
		    	break;
		    default://Generic device 
		    	break;
		  }
		  
		  return Integer.toString(nTemp);
	  }
	  

		

	public boolean isValidPage(boolean showMessage) {
		// Checks in a fixed order and stops at the first failure with an error dialog. Name,
		// activator, SDK class, SDK interface, category, make, model and class must be non-empty;
		// the module and device versions must pass isVersionValid after trimming; then channels
		// and levels must be in range. Any exception is logged and the page is reported as
		// invalid.
		boolean bCheck = true;
		
		try
		{
			if (this.name.getValue().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.reenterName"));
			   
			return false;
			}	
			else if (this.activatorCombo.getText().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.reselectActivator"));
				  return false;
			}
			else if (this.sdkClassCombo.getText().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.selectSDKClass"));
				return false;
			}
			else if (this.sdkInterfaceCombo.getText().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.selectSDKInterface"));
				return false;
			}
			else if (this.categoryCombo.getText().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.selectCategory"));
				return false;
			}
			else if (this.manufacturer.getValue().isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.reenterMake"));
				
				return false;
			}
			else if (this.deviceModel.getValue().isEmpty()){		
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(), 
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.reenterModel"));
				
				return false;
			}
			else if (this.deviceClass.getValue().isEmpty()){				
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),
						DuetPluginMessage.getString("GeneralSec.emptyName"),DuetPluginMessage.getString("GeneralSec.reenterClass"));				
				return false;
			}
			else if (! DuetUtility.isVersionValid(this.moduleVersion.getValue().trim(),false)){						
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(), DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.invalidVerFormat"));
				return false;
			}
			else if (! DuetUtility.isVersionValid(this.deviceVersion.getValue().trim(),false)){		
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(), DuetPluginMessage.getString("GeneralSec.formatError"),DuetPluginMessage.getString("GeneralSec.invalidRevFormat"));
				return false;
			}
					
			// Empty channel and level values pass these last two checks.
			String strMessage = GeneralSection.validateChannels(this.deviceChannel.getValue().trim());			
			if (!strMessage.isEmpty()){
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),DuetPluginMessage.getString("GeneralSec.invalidValue"),
						DuetPluginMessage.getString("GeneralSec.channelRange"));
				return false;
			}	
		strMessage = GeneralSection.validateDeviceLevels(this.sdkClassCombo.getText().trim(),this.deviceLevel.getValue().trim());			
		if (!strMessage.isEmpty()){
			MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(),DuetPluginMessage.getString("GeneralSec.invalidValue"),
					DuetPluginMessage.getString("GeneralSec.invalidLevel"));
			return false;
		}
		}
		catch (Exception e){
			DuetModulePlugin.log(e);
			
			return false;
		}
		
		return bCheck;
	}

}
