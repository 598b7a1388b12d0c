/*
 * Shows and edits two manifest headers, the bundle symbolic name and the manifest version, as text
 * entries in a collapsible editor form section. The constructor builds the controls through
 * createClient, which calls initialize to register this section as a model listener and then fills
 * both fields from the manifest via refresh and setIfDefined. Each text change goes through the
 * adapter from addFormListener into setManifestText, which adds the header if it is missing and
 * otherwise updates it. On focus loss, empty or over-long values are replaced with the entry's old
 * value. modelChanged copies a changed Bundle-Name into the symbolic name field, and regenerate
 * rewrites both fields.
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class MuseSection extends DuetFormSection {

	/**
	 * Length limit checked for both entries when they lose focus: a 55-character value passes, and
	 * a 56-character one is rolled back.
	 */
	public static final int MAX_LENGTH1 = 55;
	public static final int MAX_LENGTH2 = 255;
	
	// Manifest Package Header Definitions
	private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName:";
	/**
	 * These strings are on-screen captions with a trailing colon; manifest lookups use the bare
	 * header names, such as "Bundle-SymbolicName".
	 */
	private static final String BUNDLE_MANIFEST_VERSION = "Bundle-ManifestVersion:";

	// Bundle GUI Controls
	private AMXFormEntry bundleManifestVersion;
	private AMXFormEntry bundleSymbolicName;
	private Image libraryImage;
	/**
	 * Stays true unless the constructor finds a model; it applies only to the symbolic name entry,
	 * because the manifest version entry is always created read-only.
	 */
	private boolean fEditable = true;

	/**
	 * Reassigned for each row, so only the last row's label is kept here.
	 */
	private Label imageLabel = null;

	/**
	 * THIS CONSTRUCTOR HANDLES THE INITIAL APPEARANCE AND BEHAVIOR OF THE
	 * MUSESECTION CONTROLS
	 * 
	 * @param page
	 * @param parent
	 */
	public MuseSection(ManifestGeneralPage page, Composite parent) {
		super(page, parent, Section.DESCRIPTION | Section.EXPANDED | Section.TWISTIE);

		Section section = getSection();

		// set some basic attributes
		section.setText(DuetPluginMessage.getString("MuseSec.dialogTitle"));
		section.setDescription(DuetPluginMessage
				.getString("MuseSec.dialogDescription"));

		// set the image
		this.libraryImage = DuetPluginImages.DESC_PLUGIN_CONFIGS_OBJ
				.createImage();
		// Read before createClient so the editable flag is known when the symbolic name entry is
		// built.
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			fEditable = model.isEditable();
		}
		FormToolkit toolkit = page.getEditor().getToolkit();
		// Must follow createImage, because both row labels use libraryImage.
		this.createClient(this.getSection(), toolkit);
	}

	/**
	 * Both entries are committed whatever onSave says.
	 */
	public void commitChanges(boolean onSave) {
		this.bundleManifestVersion.commit();
		this.bundleSymbolicName.commit();
	}

	protected void createClient(Section section, FormToolkit toolkit) {

		Composite container = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		// Each row holds the image label created below, followed by the controls an AMXFormEntry
		// adds.
		layout.numColumns = 3;
		layout.marginWidth = 2;
		layout.marginHeight = 10;
		layout.verticalSpacing = 7;
		layout.horizontalSpacing = 6;
		container.setLayout(layout);

		// BUNDLE_SYMBOLIC_NAME
		imageLabel = toolkit.createLabel(container, "");
		imageLabel.setImage(this.libraryImage);
		this.bundleSymbolicName = new AMXFormEntry(container, toolkit,
				BUNDLE_SYMBOLIC_NAME, true, fEditable);
		bundleSymbolicName.getText().addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			};

			// Validation runs only when the field loses focus; a value that is neither empty nor
			// longer than MAX_LENGTH1 is left as it is.
			public void focusLost(FocusEvent e) {
				try {
					if (bundleSymbolicName.getValue().isEmpty()) {
						MessageDialog.openError(
								DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage
										.getString("GeneralSec.emptyName"),
								DuetPluginMessage
										.getString("GeneralSec.emptyModule"));
						// The old value goes back into the field and is also written to the
						// manifest, so the model does not keep the rejected text.
						bundleSymbolicName.setValue(bundleSymbolicName
								.getOldValue());
						setManifestText("Bundle-SymbolicName",
								bundleSymbolicName.getOldValue(), true);
					} else if (bundleSymbolicName.getValue().length() > MAX_LENGTH1) {
						MessageDialog.openError(
								DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage
										.getString("GeneralSec.error"),
								DuetPluginMessage
										.getString("GeneralSec.exceedModule"));
						bundleSymbolicName.setValue(bundleSymbolicName
								.getOldValue());
						setManifestText("Bundle-SymbolicName",
								bundleSymbolicName.getOldValue(), true);
					}
				} catch (CoreException e1) {
					DuetModulePlugin.log(e1);
				}
			};
		});
		// The bare header name given here is the key that setManifestText looks up.
		addFormListener(bundleSymbolicName, "Bundle-SymbolicName");

		// BUNDLE_MANIFEST_VERSION
		imageLabel = toolkit.createLabel(container, "");
		imageLabel.setImage(this.libraryImage);
		this.bundleManifestVersion = new AMXFormEntry(container, toolkit,
				BUNDLE_MANIFEST_VERSION, true, false);
		bundleManifestVersion.getText().addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			};

			public void focusLost(FocusEvent e) {
				try {
					if (bundleManifestVersion.getValue().isEmpty()) {
						MessageDialog.openError(
								DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage
										.getString("GeneralSec.emptyName"),
								DuetPluginMessage
										.getString("GeneralSec.emptyModule"));
						bundleManifestVersion.setValue(bundleManifestVersion
								.getOldValue());
						setManifestText("Bundle-ManifestVersion",
								bundleManifestVersion.getOldValue(), true);
					} else if (bundleManifestVersion.getValue().length() > MAX_LENGTH1) {
						MessageDialog.openError(
								DuetModulePlugin.getActiveWorkbenchShell(),
								DuetPluginMessage
										.getString("GeneralSec.error"),
								DuetPluginMessage
										.getString("GeneralSec.exceedModule"));
						bundleManifestVersion.setValue(bundleManifestVersion
								.getOldValue());
						setManifestText("Bundle-ManifestVersion",
								bundleManifestVersion.getOldValue(), true);
					}
				} catch (CoreException e1) {
					DuetModulePlugin.log(e1);
				}
			};
		});
		addFormListener(bundleManifestVersion,
				"Bundle-ManifestVersion");

		toolkit.paintBordersFor(container);

		// define the initial section state
		initialize();
		// initialize has already filled the fields from the manifest before the container becomes
		// the section's client.
		section.setClient(container);
	}

	public void addFormListener(AMXFormEntry entry, final String theName) {
		entry.setFormEntryListener(new AMXFormEntryAdapter(this, getPage()
				.getEditor().getEditorSite().getActionBars()) {
			public void textValueChanged(AMXFormEntry text) {
				try {
					// Every keystroke-level change is written with fireEvent true; any Throwable
					// is logged, so none escapes the listener.
					setManifestText(theName, text.getValue(), true);
				} catch (CoreException e) {
					DuetModulePlugin.logException(e);
				} catch (Throwable t) {
					DuetModulePlugin.logException(t);
				}
			}
		});
	}

	/**
	 * OBTAINS THE ASSOCIATED MANIFEST MODEL AND REGISTERS THE CHANGE LISTENER
	 */
	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.addModelChangedListener(this);
		// Runs even when there is no model; refresh then returns early and leaves the fields
		// empty.
		refresh();
	}

	public void refresh() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model == null) {
			return;
		}
		// With no model or manifest, the fields keep their current values and super.refresh is
		// skipped.
		IManifest manifest = model.getManifest();
		if (manifest == null) {
			return;
		}
		setIfDefined(manifest, bundleSymbolicName,
				"Bundle-SymbolicName");
		setIfDefined(manifest, bundleManifestVersion,
				"Bundle-ManifestVersion");
		super.refresh();
	}

	public void dispose() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.removeModelChangedListener(this);
		// The image was created in the constructor, so this section owns it and must dispose of
		// it.
		if (!this.libraryImage.isDisposed())
			this.libraryImage.dispose();
		super.dispose();
	}

	public void modelChanged(IModelChangedEvent e) {
		int eventType = e.getChangeType();

		// the whole model has changed
		if (eventType == IModelChangedEvent.WORLD_CHANGED) {
			// A whole-model change only marks the section stale; the fields are reloaded on a
			// later refresh.
			markStale();
			return;
		}

		// Only the first changed object is read, so the event must carry at least one. For a
		// non-entry "Bundle-Name" change, that object in lower case is the new symbolic name, as
		// regenerate and pack require.
		Object object = e.getChangedObjects()[0];
		// Changes whose object is a manifest entry need no action here.
		if (!(object instanceof IManifestEntry)) {
			if ("Bundle-Name".equals(e.getChangedProperty()))
				this.bundleSymbolicName.setValue(((String) object).toLowerCase());
		}
	}

	public void setFocus() {
		// force focus on the bundle symbolic name field
		if (this.bundleSymbolicName != null)
			this.bundleSymbolicName.getText().setFocus();
	}

	private void setIfDefined(IManifest manifest, AMXFormEntry formText,
			String theName) {
		// The check on bundleSymbolicName means neither field is set until the symbolic name entry
		// exists.
		if (this.bundleSymbolicName != null && formText != null) {
			IManifestEntry entry = manifest.getEntry(theName);
			if (entry != null) {
				// The entry's tokens are joined into one string through DuetUtility; a missing
				// header clears the field to "".
				formText.setValue(
						DuetUtility.getTokenString(entry.getTokens()), true);
			} else
				formText.setValue("", true);
		}
	}

	/**
	 * Same field loading as refresh, but it uses the given model rather than the page's model and
	 * does not call super.refresh.
	 */
	public void update(Object input) {
		IManifestModel model = (IManifestModel) input;
		if (model == null) {
			return;
		}
		IManifest manifest = model.getManifest();
		if (manifest == null) {
			return;
		}
		setIfDefined(manifest, bundleSymbolicName,
				"Bundle-SymbolicName");
		setIfDefined(manifest, bundleManifestVersion,
				"Bundle-ManifestVersion");
	}

	public boolean canPaste(Clipboard clipboard) {
		// Pasting is allowed whenever the clipboard holds any text.
		if (clipboard.getContents(TextTransfer.getInstance()) != null)
			return true;
		return false;
	}

	public void setManifestText(String theName, String value, boolean bfireEvent)
			throws CoreException {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model == null) {
			return;
		}
		IManifest manifest = model.getManifest();
		if (manifest == null) {
			return;
		}
		// A missing header is created through processEntry, which honours bfireEvent; an existing
		// one goes through setValue, which takes no event flag.
		IManifestEntry entry = manifest.getEntry(theName);
		if (entry == null) {
			manifest.processEntry(theName, value, bfireEvent);
		} else {
			manifest.setValue(theName, value);
		}
	}

	public String regenerate(RegenerateHandler regenerateHandler) {
		String msg = "";

		// After the name is normalised with '_', the device revision is appended with its dots
		// turned into underscores, for example "1.2" gives "_dr1_2", and the whole name is
		// lower-cased.
		String symbolicName = DuetUtility.processBundleName(bundleSymbolicName.getValue(), '_');
		symbolicName += "_dr" + regenerateHandler.getDeviceRevision().replace('.', '_');
		bundleSymbolicName.setValue(symbolicName.toLowerCase());
		// The manifest version is always reset to "2", even though the field is read-only to the
		// user.
		bundleManifestVersion.setValue("2");
		// msg is never changed, so callers always receive "".
		return msg;
	}
	
	/**
	 * showMessage is not read: an error dialog opens for the first empty field, and the symbolic
	 * name is checked before the version, so at most one dialog appears.
	 */
	public boolean isValidPage( boolean showMessage ) {
		try {
			boolean validPage = true;
			if (validPage && bundleSymbolicName.getValue().isEmpty()) {
				validPage = false;
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(), DuetPluginMessage.getString("GeneralSec.emptyName"),
						DuetPluginMessage.getString("GeneralSec.reenterName"));
			} else if (validPage && bundleManifestVersion.getValue().isEmpty()) {
				validPage = false;
				MessageDialog.openError(DuetModulePlugin.getActiveWorkbenchShell(), DuetPluginMessage.getString("GeneralSec.emptyName"),
						DuetPluginMessage.getString("GeneralSec.reenterName"));
			}
			return validPage;
		} catch (Exception e) {
			// An exception is logged, and the page is then reported as invalid.
			DuetModulePlugin.log(e);
		}
		return false;
	}

}
