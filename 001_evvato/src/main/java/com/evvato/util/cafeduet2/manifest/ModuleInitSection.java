/*
 * Shows a collapsible form section that lists the manifest's module-init entries, one checkbox row
 * per entry, with Add and Remove buttons beside them. updateEntry rebuilds the rows from the
 * model: it disposes every row widget, clears the pending-removal list and creates a
 * ModuleInitCheckBox for each entry. Add creates a new entry in the manifest under a generated key
 * and appends its row. Checking a row goes through the private CheckBoxAdapter to checkPressed,
 * which collects entries in removeEntries; Remove deletes those entries from the manifest and
 * rebuilds. initialize registers the section as a model listener, and dispose unregisters it and
 * frees the shared white color.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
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

public class ModuleInitSection extends DuetFormSection {

	public static final String COMBO_TYPE = "combo"; //$NON-NLS-1$
	/**
	 * Column count passed to each row's doFillIntoGridCombo.
	 */
	public final static int moduleInitColumns = 5;
	/**
	 * Comma-separated datatype choices passed to every row's combo; handleAdd's default value
	 * "String,," starts with the first of them.
	 */
	public static final String datatypeCodes = "String,Integer,Boolean"; //$NON-NLS-1$

	/**
	 * Used as the red, green and blue channel, so 0xFF (255) in all three gives white.
	 */
	public final static int COLOR_WHITE = 0xFF;

	/**
	 * Created in the constructor, applied to every row and released in dispose.
	 */
	private Color whiteColor;

	private Composite container;
	private Composite entryParent;
	private Button addButton;
	private Button removeButton;

	private FormToolkit factory;
	/**
	 * Holds only the most recently created row; each addNewComboEntry call replaces it.
	 */
	private ModuleInitCheckBox newEntry;
	private CheckBoxAdapter adapter;
	/**
	 * Entries whose row checkbox is checked; it is emptied on every rebuild because those rows are
	 * disposed.
	 */
	private Vector removeEntries = new Vector();

	/**
	 * Copied from the model; a read-only model disables Add and Remove and is passed to each row.
	 */
	private boolean fEditable = true;
	/**
	 * Passed to every row and not changed anywhere in this class.
	 */
	private boolean fEnableCheck = true;

	/**
	 * @param page
	 * @param parent:
	 *            parent composite
	 */
	public ModuleInitSection(ManifestGeneralPage page, Composite parent) {
		super(page, parent, Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		getSection().setText(DuetPluginMessage.getString("ModuleInitSection.title")); //$NON-NLS-1$
		getSection().setDescription(DuetPluginMessage.getString("ModuleInitSection.description")); //$NON-NLS-1$

		getSection().setDescription(DuetPluginMessage.getString("ModuleInitSection.headings"));// $NON-NLS-$1$

		adapter = new CheckBoxAdapter();

		whiteColor = new Color(null, COLOR_WHITE, COLOR_WHITE, COLOR_WHITE);

		// With no model or no manifest the constructor returns before createClient, so the section
		// has no client and entryParent stays null, a case updateEntry guards against.
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model == null)
			return;

		fEditable = model.isEditable();

		IManifest manifest = model.getManifest();
		if (manifest == null)
			return;
		IManifestEntry[] manifestEntries = manifest
				.getModuleInitManifestEntries();
		// The section opens expanded only when the manifest already has module-init entries.
		if (manifestEntries != null && manifestEntries.length > 0)
			getSection().setExpanded(true);
		else
			getSection().setExpanded(false);
		// createClient ends by calling initialize, which registers the listener and builds the
		// first rows.
		createClient(getSection(), page.getEditor().getToolkit());
	}

	private void updateTitle() {

		if (getManifest() == null)
			return;

		// The title shows the model's entry count, for example "3" when three entries exist.
		int numEntry = getManifest().getModuleInitEntryNum();
		getSection().setText(
				DuetPluginMessage.getFormattedString(
						"ModuleInitSection.entries", String.valueOf(numEntry))); //$NON-NLS-1$
	}

	private void addNewComboEntry(IManifestEntry entry, String datatypeCodes) {
		newEntry = new ModuleInitCheckBox(this, adapter, entry,
				7);
		newEntry.setColor(whiteColor);
		newEntry.doFillIntoGridCombo(entryParent, factory, moduleInitColumns, fEnableCheck,
				fEditable, datatypeCodes);
	}

	/**
	 * Builds a two-column container, with the entry grid on the left and a column of buttons on
	 * the right.
	 */
	public void createClient(Section section, FormToolkit toolkit) {
		factory = toolkit;
		container = factory.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.numColumns = 2;
		layout.verticalSpacing = 4;
		container.setLayout(layout);

		layout = new GridLayout();
		// Grid that holds the row widgets created by each ModuleInitCheckBox.
		layout.numColumns = 6;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 4;
		entryParent = factory.createComposite(container);
		entryParent.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		entryParent.setLayoutData(gd);

		Composite buttonContainer = factory.createComposite(container);
		layout = new GridLayout();
		layout.marginHeight = 0;
		buttonContainer.setLayout(layout);
		gd = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonContainer.setLayoutData(gd);

		addButton = factory.createButton(buttonContainer, "Add", SWT.PUSH); //$NON-NLS-1$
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
		// Remove stays disabled until checkPressed finds at least one checked row.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemove();
			}
		});
		factory.paintBordersFor(container);
		// initialize must run only after entryParent and removeButton exist, because updateEntry
		// uses both.
		initialize();
		section.setClient(container);
	}

	public void dispose() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.removeModelChangedListener(this);

		// Skips disposal if the color was already disposed.
		if (!whiteColor.isDisposed())
			whiteColor.dispose();

		super.dispose();
	}

	/**
	 * Forces widgets to match the input model. Called from parent page when
	 * input context changes or when an outside replace command occurrs.
	 */
	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.addModelChangedListener(this);
		refresh();
	}

	/**
	 * Refreshes the currently selected entry with the content of the
	 * underlying manifest model object.
	 */
	public void refresh() {
		updateEntry();
		super.refresh();
	}

	public boolean canPaste(Clipboard clipboard) {
		// Paste is allowed whenever the clipboard holds plain text.
		if (clipboard.getContents(TextTransfer.getInstance()) != null)
			return true;
		return false;
	}

	public void modelChanged(IModelChangedEvent e) {
		int eventType = e.getChangeType();
		// WORLD_CHANGED only marks the section stale; no rows are rebuilt here.
		if (eventType == IModelChangedEvent.WORLD_CHANGED) {
			markStale();
			return;
		}
		Object object = e.getChangedObjects()[0];

		if (object instanceof IManifestEntry
				&& (eventType != IModelChangedEvent.INSERT)) {
		}
	}

	public void updateEntry() {
		if (entryParent == null || entryParent.isDisposed())
			return;

		Control[] children = entryParent.getChildren();

		// Disposing every child removes all rows, so each entry row is recreated below; stale
		// checked entries are dropped along with them.
		for (int i = 0; i < children.length; i++)
			children[i].dispose();
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);

		processModuleInitName();

		updateTitle();

		// Forces the grid to lay out the newly created rows.
		entryParent.layout(true);
	}

	private void handleAdd() {
		IManifest manifest = getManifest();
		if (manifest == null)
			return;
		// Adds the entry to the manifest first, so the row is tied to a real model entry.
		IManifestEntry entry = manifest.processEntry(manifest
				.generateUniqueKey(), "String,,", true); //$NON-NLS-1$

		addNewComboEntry(entry, datatypeCodes);
		markDirty();
		// reflow and layout make the new row visible without a full rebuild.
		reflow();
		entryParent.layout(true);

		updateTitle();
	}

	private void handleRemove() {
		IManifest manifest = getManifest();
		if (manifest == null)
			return;

		try {
			// Removes each checked entry in order; a CoreException ends the loop and is logged,
			// and the rows are still rebuilt from whatever the model then holds.
			for (int i = 0; i < removeEntries.size(); i++) {
				IManifestEntry entry = (IManifestEntry) removeEntries
						.elementAt(i);
				if (entry != null) {
					// remove the entry from the model
					manifest.remove(entry);
				}
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
		updateEntry();
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		markDirty();
	}

	public boolean doGlobalAction(String actionId) {
		// Reports Delete and Paste as handled, and Cut or any other action as not handled.
		if (actionId.equals(ActionFactory.DELETE.getId())) {
			return true;
		}
		if (actionId.equals(ActionFactory.CUT.getId())) {
			return false;
		}
		if (actionId.equals(ActionFactory.PASTE.getId())) {
			return true;
		}
		return false;
	}

	private void processModuleInitName() {
		IManifest manifest = null;
		IManifestModel model = (IManifestModel) getPage().getModel();

		if (model != null)
			manifest = model.getManifest();
		if (manifest == null)
			return;

		IManifestEntry entries[] = null;

		entries = manifest.getModuleInitManifestEntries();
		if (entries == null)
			return;

		for (int i = 0; i < entries.length; i++) {
			IManifestEntry entry = entries[i];
			addNewComboEntry(entry, datatypeCodes);
		}
		// Reflows only when at least one row was added.
		if (entries.length > 0)
			reflow();
	}

	private class CheckBoxAdapter implements ICheckBoxAdapter {
		public CheckBoxAdapter() {
		}

		public void checkBoxPressed(ModuleInitCheckBox field) {
			checkPressed(field);
		}
	}

	/**
	 * Keeps removeEntries in step with the checkbox: checked adds the entry, unchecked removes it,
	 * and Remove is enabled only while the list is non-empty.
	 */
	private void checkPressed(ModuleInitCheckBox field) {
		IManifestEntry entry = field.getManifestEntry();
		if (entry != null) {
			if (field.getCheckState())
				removeEntries.add(entry);
			else
				removeEntries.remove(entry);
		}
		if (removeEntries.size() > 0)
			removeButton.setEnabled(true);
		else
			removeButton.setEnabled(false);
	}

	/**
	 * Returns false after showing an error for an empty name or for any of the three failure codes
	 * from validateName; VALID_NAME and any other code return true.
	 */
	public boolean validateText1Field(String newText, IManifestEntry entry,
			String text2) {
		String message;
		Shell tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		if (newText.length() == 0) {
			MessageDialog.openError(tempShell, DuetPluginMessage
					.getString("ModuleInitSection.invalidHeader"), DuetPluginMessage //$NON-NLS-1$
					.getString("ModuleInitSection.emptyHeader")); //$NON-NLS-1$
			return false;
		}

		// Validates against the manifest reached through the entry's own model.
		int result = entry.getModel().getManifest().validateName(newText);
		
		if (result == DuetManifest.VALID_NAME)
			return true;
		if (result == DuetManifest.EXCEED_LENGTH) {
			MessageDialog.openError(tempShell, DuetPluginMessage
					.getString("ModuleInitSection.invalidHeader"), DuetPluginMessage //$NON-NLS-1$
					.getString("ModuleInitSection.exceedHeader")); //$NON-NLS-1$
			return false;
		} else if (result == DuetManifest.INVALID_CHAR) {
			MessageDialog.openError(tempShell, DuetPluginMessage
					.getString("ModuleInitSection.invalidHeader"), DuetPluginMessage //$NON-NLS-1$
					.getString("ModuleInitSection.invalidChar")); //$NON-NLS-1$
			return false;
		} else if (result == DuetManifest.NAME_EXIST) {
			message = DuetPluginMessage.getFormattedString(
					"ModuleInitSection.headerExist", newText); //$NON-NLS-1$	
			tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getShell();
			MessageDialog.openError(tempShell, DuetPluginMessage
					.getString("ModuleInitSection.invalidHeader"), message); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	public String regenerate(RegenerateHandler regenerateHandler) {
		IManifest manifest = getManifest();
		if (manifest == null)
			return ""; //$NON-NLS-1$
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns null when the page has no model or the model has no manifest.
	 */
	private IManifest getManifest() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		IManifest manifest = null;
		if (model != null)
			manifest = model.getManifest();
		return manifest;
	}
}
