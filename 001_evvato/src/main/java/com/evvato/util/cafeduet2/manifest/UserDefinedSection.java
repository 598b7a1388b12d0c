/*
 * Shows the manifest's user-defined entries as an editable grid of rows, with Add and Remove
 * buttons beside it, inside a collapsible form section. The constructor reads the model, and
 * createClient builds the widgets and calls initialize. initialize registers for model events and
 * calls refresh, which rebuilds every row from the manifest through updateEntry and
 * processUserDefinedName. Ticking a row's check box goes through the shared CheckFieldsAdapter to
 * checkPressed, which collects entries in removeEntries for handleRemove. An entry whose name
 * matches an item of control type combo in the device description for the manifest's
 * Device-SDKClass header is shown as a combo row; regenerate adds rows for device items that the
 * manifest lacks.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.jarEncrypt.DuetDevice;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.plugin.DuetPluginImages;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class UserDefinedSection extends DuetFormSection {

	/**
	 * Used for all three RGB channels of the row background color created in the constructor.
	 */
	public static final int COLOR_WHITE = 255;

	private Composite container;
	private Button addButton;
	private Button removeButton;

	private Composite entryParent;
	/**
	 * Only the most recently created row; each add overwrites it, so it cannot be used to reach
	 * earlier rows.
	 */
	private Text2CheckField newEntry;
	/**
	 * One adapter is shared by every row, so every check box toggle lands in checkPressed with its
	 * own field.
	 */
	private CheckFieldsAdapter adapter;

	/**
	 * Raw Vector of IManifestEntry objects whose rows are currently ticked; it is emptied whenever
	 * the rows are rebuilt, because ticks do not survive a rebuild.
	 */
	private Vector removeEntries = new Vector();
	/**
	 * Stays true if the constructor finds no model; otherwise it mirrors model.isEditable() and is
	 * passed to each row and to the Add button.
	 */
	private boolean fEditable = true;
	

	private Image libraryImage;
	private Color whiteColor;

	/**
	 * Compared ignoring case with a device item's control type, so "Combo" also selects a combo
	 * row.
	 */
	public static final String COMBO_TYPE = "combo";
	
    /**
     * Kept from createClient because addNewComboEntry needs the toolkit long after construction.
     */
    private FormToolkit factory;

	private class CheckFieldsAdapter implements ICheckButtonAdapter {
		public void checkControlPressed(Text2CheckField field) {
			checkPressed(field);
		}
	}

	public UserDefinedSection(ManifestGeneralPage page, Composite parent) {
		super(page, parent, Section.DESCRIPTION
				| Section.TWISTIE | Section.EXPANDED);
		getSection().setText(
				DuetPluginMessage.getString("UserSection.title"));
		getSection().setDescription(
				DuetPluginMessage.getString("UserSection.description"));

		// The image and color are owned by this section and released in dispose.
		libraryImage = DuetPluginImages.DESC_PLUGIN_OBJ.createImage();
		adapter = new CheckFieldsAdapter();
		whiteColor = new Color(null, COLOR_WHITE, COLOR_WHITE, COLOR_WHITE);

		IManifestModel model = (IManifestModel) getPage().getModel();
		// When the model or manifest is missing, createClient never runs, so no widgets exist;
		// updateEntry's null check on entryParent covers that case.
		if (model == null) {
			return;
		}
		fEditable = model.isEditable();

		IManifest manifest = model.getManifest();
		if (manifest == null) {
			return;
		}
		IManifestEntry[] manifestEntries = manifest.getUserDefinedManifestEntries();		
		// The section opens expanded only when at least one user-defined entry exists; null and
		// zero-length arrays both collapse it.
		if (manifestEntries == null || manifestEntries.length <= 0) {
			getSection().setExpanded(false);
		}
		else {
			getSection().setExpanded(true);
		}
		createClient(getSection(), page.getEditor().getToolkit());
	}

	private void updateTitle() {
		if(getManifest() == null)
			return;
		// Replaces the plain title set in the constructor with a formatted string carrying the
		// current entry count.
		int numEntry = getManifest().getUserDefinedEntryNum();
		getSection().setText(DuetPluginMessage.getFormattedString("UserSection.entries", String.valueOf(numEntry)));
	}
	
	private void addNewEntry(IManifestEntry entry, boolean bCheckEnabled) {

		int textType = 1;

		newEntry = new Text2CheckField(this, adapter, entry, textType);
		newEntry.setImage(libraryImage);
		newEntry.setColor(whiteColor);

		// The 4 matches the four columns of entryParent's grid, so each row fills exactly one grid
		// line; fEditable drives both editability flags.
		newEntry.doFillIntoGrid(entryParent, 4, fEditable, fEditable);

	}
	private void addNewComboEntry(IManifestEntry entry, String itemList) {

		int textType = 6;

		newEntry = new Text2CheckField(this, adapter, entry, textType);
		newEntry.setImage(libraryImage);
		newEntry.setColor(whiteColor);
		// The false argument asks for a row without a check box, so a combo row is never offered
		// to checkPressed through a tick.
		newEntry.doFillIntoGridCombo(entryParent, factory, 4, false /*no checkboxbutton*/, fEditable, itemList);
	}

	public void createClient(Section section, FormToolkit thefactory) {

		factory = thefactory;

		container = factory.createComposite(section);
		// The outer grid has two columns: the entry grid on the left and the button column on the
		// right.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.numColumns = 2;
		layout.verticalSpacing = 4;
		container.setLayout(layout);

		layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 8;

		entryParent = factory.createComposite(container);
		entryParent.setLayout(layout);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.FILL_BOTH

		| GridData.GRAB_VERTICAL);
		entryParent.setLayoutData(gd);

		Composite buttonContainer = factory.createComposite(container);
		layout = new GridLayout();
		layout.marginHeight = 0;
		buttonContainer.setLayout(layout);
		gd = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonContainer.setLayoutData(gd);

		addButton = factory.createButton(buttonContainer, "Add",
				SWT.PUSH);
		addButton.setEnabled(fEditable);
		gd = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_BEGINNING);
		addButton.setLayoutData(gd);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAdd();
			}
		});

		removeButton = factory.createButton(buttonContainer, "Remove",
				SWT.PUSH);
		removeButton.setEnabled(fEditable);
		gd = new GridData(GridData.FILL_HORIZONTAL
				| GridData.VERTICAL_ALIGN_BEGINNING);
		removeButton.setLayoutData(gd);
		// Remove starts disabled even when the model is editable; only checkPressed enables it,
		// once something is ticked.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemove();
			}
		});

		factory.paintBordersFor(container);

		// Must follow the creation of entryParent and removeButton, because refresh reaches
		// updateEntry, which disposes entryParent's children and touches removeButton.
		initialize();
		section.setClient(container);

	}

	/**
	 * Unregisters the listener added in initialize and frees the image and color created in the
	 * constructor.
	 */
	public void dispose() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			model.removeModelChangedListener(this);
		}
		if (!libraryImage.isDisposed())
			libraryImage.dispose();
		if (!whiteColor.isDisposed())
			whiteColor.dispose();
		super.dispose();
	}

	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			model.addModelChangedListener(this);
		}
		refresh();
	}

	public void refresh() {
		updateEntry();
		super.refresh();
	}

	/**
	 * Any text on the clipboard counts as pasteable; its content is not checked.
	 */
	public boolean canPaste(Clipboard clipboard) {
		if (clipboard.getContents(TextTransfer.getInstance()) != null)
			return true;
		return false;
	}

	public void modelChanged(IModelChangedEvent e) {
		int eventType = e.getChangeType();
		// the whole model was replaced
		if (eventType == IModelChangedEvent.WORLD_CHANGED) {
			markStale();
			return;
		}

		// For WORLD_CHANGED events the changed-object array can be empty, as reload sends it; the
		// return above keeps index 0 from being read in that case.
		Object object = e.getChangedObjects()[0];
		if (object instanceof IManifestEntry && eventType != IModelChangedEvent.INSERT) {
		}
	}

	/**
	 * Disposes every row widget and recreates one row per manifest entry, so all check boxes come
	 * back unticked and nothing is left to remove.
	 */
	public void updateEntry() {
		if (entryParent == null || entryParent.isDisposed() == true)
			return;

		Control[] children = entryParent.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Disposing the children removes every row, so processUserDefinedName can rebuild the
			// grid from scratch.
			children[i].dispose();
		}
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		
		processUserDefinedName();		

		updateTitle();
		// layout(true) makes the grid measure the freshly created rows.
		entryParent.layout(true);
	}

	/**
	 * Creates an entry with a generated unique key and an empty value, then appends one row
	 * without rebuilding the others, so existing ticks survive.
	 */
	private void handleAdd() {
		
		IManifest manifest = getManifest();
		if(manifest == null)
			return;
		IManifestEntry entry = manifest.processEntry(manifest.generateUniqueKey(), "", false);
		addNewEntry(entry, true);

		// The editor is marked dirty before relayout so the unsaved state shows even though
		// nothing has been typed yet.
		markDirty();
		reflow();
		entryParent.layout(true);
		updateTitle();
	}

	private void handleRemove() {
		IManifest manifest = getManifest();
		if(manifest == null)
			return;
		
		// A CoreException ends the loop at the failing entry, so entries after it stay in the
		// manifest; updateEntry below still rebuilds from whatever the manifest now holds.
		try {
			for (int i = 0; i < removeEntries.size(); i++) {
				IManifestEntry entry = (IManifestEntry) removeEntries.elementAt(i);
				if (entry != null) {
					manifest.remove(entry);
				}
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
		// Rebuilding drops the rows of removed entries and clears every tick.
		updateEntry();
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);

		markDirty();
	}

	/**
	 * Reports Delete and Paste as handled and Cut or any other id as not handled; no action is
	 * carried out here, and ids are matched case-sensitively.
	 */
	public boolean doGlobalAction(String actionId) {
		if (actionId.equals(ActionFactory.DELETE.getId()) == true) {
			return true;
		}
		if (actionId.equals(ActionFactory.CUT.getId()) == true) {
			return false;
		}
		if (actionId.equals(ActionFactory.PASTE.getId()) == true) {
			return true;
		}
		return false;
	}

	/**
	 * Builds one row per user-defined entry, in the manifest's order, choosing a combo row or a
	 * text row per entry.
	 */
	private void processUserDefinedName() {

		IManifest manifest = null;
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
		}

		if (manifest == null) {
			return;
		}

		
		IManifestEntry[] entries = null;
		entries = manifest.getUserDefinedManifestEntries();
		if (entries == null) {
			return;
		}

		IManifestEntry entry;
		for (int i = 0; i < entries.length; i++) {
			entry = entries[i];
			String itemList = getComboItemList(entry.getName());
			// An empty item list, returned in every case where no combo device item matches, means
			// a plain text row.
			if (itemList.length() > 0) {
				addNewComboEntry(entry, itemList);
			} else {
				addNewEntry(entry, true);
			}
		}

		if (entries.length > 0) {
			// Relayout of the form is skipped when no rows were added.
			reflow();	
		}

	}

	/**
	 * Returns the item list of the first device item whose name equals strEntry ignoring case, but
	 * only if that item's control type is combo. For example, "Foo" matching item "FOO" of type
	 * "Combo" yields its list, while the same match of type "text" yields "" and stops the search.
	 */
	private String getComboItemList(String strEntry) {
		String strItemData = "";
		IManifest manifest = null;
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
		}
		if (manifest == null) {
			return strItemData;
		}

		IManifestEntry deviceEntry = manifest.getEntry("Device-SDKClass");
		if(deviceEntry == null)
			return strItemData;

		// The header's tokens are joined into one class name, which keys the plugin's device
		// lookup.
		String deviceSDKClass = DuetUtility.getTokenString(deviceEntry.getTokens());
		if(deviceSDKClass == null || deviceSDKClass.length() == 0)
			return strItemData;

		DuetModulePlugin plugin = DuetModulePlugin.getDefault();
		// get device information according to the device SDK class
		DuetDevice device = plugin.getDeviceInfo(deviceSDKClass);
		if (device != null) {
			Object[] objs = device.toArray();
			for (int i = 0; i < objs.length; i++) {
				DuetDevice.DeviceItem item = (DuetDevice.DeviceItem) objs[i];
				if (item != null) {
					String controlType = item.getControlType();

					if (item.getItemName().compareToIgnoreCase(strEntry) == 0) {
						if(controlType.compareToIgnoreCase(COMBO_TYPE) == 0)
							strItemData = item.getItemList();
						break;
					}
				}
			}
		}

		return strItemData;
	}
	/**
	 * Requires a non-null newText and an entry whose model has a manifest. Empty text and the
	 * EXCEED_LENGTH, INVALID_CHAR and NAME_EXIST results each show an error dialog and return
	 * false; VALID_NAME and any other result return true.
	 */
	public boolean validateText1Field(String newText, IManifestEntry entry, String text2) {
		//check if name for user define section is valid?	
		Shell tempShell = PlatformUI.getWorkbench()
		.getActiveWorkbenchWindow().getShell();
		if (newText.length() == 0) {
			MessageDialog.openError(tempShell,DuetPluginMessage.getString("UserSection.invalidHeader"), DuetPluginMessage.getString("UserSection.emptyHeader"));
			return false;
		}

		int result = entry.getModel().getManifest().validateName(newText);
		if(result == DuetManifest.VALID_NAME) {
			return true;
		}
		else if (result == DuetManifest.EXCEED_LENGTH) {
			MessageDialog.openError(tempShell,DuetPluginMessage.getString("UserSection.invalidHeader"), DuetPluginMessage.getString("UserSection.exceedHeader"));
			return false;		
			
		}
		else if (result == DuetManifest.INVALID_CHAR) {
			MessageDialog.openError(tempShell,DuetPluginMessage.getString("UserSection.invalidHeader"), DuetPluginMessage.getString("UserSection.invalidChar"));
			return false;			
			
		}
		else if (result ==DuetManifest.NAME_EXIST) {
			String message = DuetPluginMessage.getFormattedString("UserSection.headerExist", newText);
			tempShell = PlatformUI.getWorkbench()
			.getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(tempShell, DuetPluginMessage.getString("UserSection.invalidHeader"), message);
			return false;
		}
		
		return true;
	}	
	/**
	 * A tick adds the field's entry and an untick removes its first occurrence; Remove is enabled
	 * exactly while the list is non-empty.
	 */
	private void checkPressed(Text2CheckField field) {
		IManifestEntry entry = field.getManifestEntry();
		if (entry != null) {
			if (field.getCheckState()) {
				removeEntries.add(entry);
			} else {
				removeEntries.remove(entry);
			}
		}

		if (removeEntries.size() > 0)
			removeButton.setEnabled(true);
		else
			removeButton.setEnabled(false);

	}

	/**
	 * For each device item whose name has no manifest entry, adds an entry holding the item's
	 * default value plus a matching combo or text row; existing entries are left unchanged. Always
	 * returns an empty string, and relayout happens only when something was added.
	 */
	public String regenerate(RegenerateHandler regenerateHandler) {
		boolean bUpdated = false;
		
		IManifest manifest = getManifest();
		if(manifest == null)
			return "";

		IManifestEntry entry = null;
		entry = manifest.getEntry("Device-SDKClass");
		if(entry == null)
			return "";
		String deviceSDKClass = DuetUtility.getTokenString(entry.getTokens());
		if(deviceSDKClass == null || deviceSDKClass.length() <= 0)
			return "";
		DuetModulePlugin plugin = DuetModulePlugin.getDefault();
		// get device information according to the device SDK class
		DuetDevice device = plugin.getDeviceInfo(deviceSDKClass);
		if(device == null)
			return "";

		
		Object[] objs = device.toArray();
		for (int i = 0; i < objs.length; i++) {
			boolean isCreating = false;
			String itemName;
			DuetDevice.DeviceItem item = (DuetDevice.DeviceItem) objs[i];
			if (item != null) {
				itemName = item.getItemName();
				String controlType = item.getControlType();
				String itemList = item.getItemList();
				entry = manifest.getEntry(itemName);
				if (entry == null) {
					// may need add new entry to the manifest
					entry = manifest.processEntry(itemName, item.getDefaultValue(), isCreating);
					if (entry != null) {
						if(controlType.compareToIgnoreCase(COMBO_TYPE) == 0)
						  addNewComboEntry(entry, itemList);
						else
						  addNewEntry(entry, true);
						bUpdated = true;
						
					}
				}
			}
		}

		if (bUpdated) {
			markDirty();
			reflow();

			entryParent.layout(true);
			updateTitle();
		}			

		return "";
	}

	/**
	 * Returns null when either the model or its manifest is absent; every caller treats null as
	 * nothing to do.
	 */
	private IManifest getManifest() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		IManifest manifest = null;
		if (model != null) {
			manifest = model.getManifest();
		}
		return manifest;		
	}
	/**
	 * Returns false only when strValue names a device item, ignoring case; a missing manifest,
	 * header, class name or device, or no match, all give true.
	 */
	private boolean isDeviceDefaultValue(String strValue) {
		IManifest manifest = getManifest();
		if(manifest == null)
			return true;

		IManifestEntry entry = null;
		// validate if the item is from default device item list
		entry = manifest.getEntry("Device-SDKClass");
		if(entry == null)
			return true;
		String deviceSDKClass = DuetUtility.getTokenString(entry.getTokens());
		if(deviceSDKClass == null || deviceSDKClass.length() <= 0)
			return true;
		DuetModulePlugin plugin = DuetModulePlugin.getDefault();
		// get device information according to the device SDK class
		DuetDevice device = plugin.getDeviceInfo(deviceSDKClass);
		if(device == null)
			return true;
		
		Object[] objs = device.toArray();
		for (int i = 0; i < objs.length; i++) {
			DuetDevice.DeviceItem item = (DuetDevice.DeviceItem) objs[i];
			if (item != null) {
				String itemName = item.getItemName();
				if(itemName.compareToIgnoreCase(strValue) == 0) {
					return false;
				}
			}
		}

		
		return true;
	}

}
