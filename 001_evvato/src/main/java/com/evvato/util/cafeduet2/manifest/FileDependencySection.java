/*
 * Shows the FILE_DEPENDENCIES manifest entry as a grid of check rows, one per token, each split
 * into a file name and a version. Add opens a file dialog for jar and zip files and adds one token
 * per chosen file, with the version read from that jar. Remove drops the tokens of the checked
 * rows. regenerate rebuilds the list from the project's library classpath. removeEntries holds the
 * merged tokens of the checked rows and decides whether Remove is enabled, while fileMap ties each
 * token to its row. getManifestEntry reloads the manifest and its editability from the model on
 * each call and creates the entry when it is missing.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.wizards.ContentPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class FileDependencySection extends DuetFormSection {
	/**
	 * The top value of each RGB channel, so the row colour built from it is white.
	 */
	private static final int COLOR_WHITE = 255;

	private Image libraryImage;
	private Color whiteColor;
	private Composite container;
	private Button addButton;
	private Button removeButton;
	private Composite entryParent;
	private FormToolkit factory;
	private CheckFieldsAdapter adapter;
	/**
	 * Holds the merged tokens of the rows that are checked now. It is emptied whenever the rows
	 * are rebuilt or removed, since rebuilt rows come back unchecked.
	 */
	private Vector<String> removeEntries = new Vector<String>();
	private IManifest manifest = null;
	// map from a dependency token to its field
	private Map fileMap = new HashMap();

	/**
	 * Copied from the model; it enables or disables the Add button and the controls of each row.
	 */
	private boolean fEditable = true;

	/**
	 * Forwards check clicks from each Text2CheckField to checkPressed.
	 */
	private class CheckFieldsAdapter implements ICheckButtonAdapter {
		public void checkControlPressed(Text2CheckField field) {
			checkPressed(field);
		}
	}

	public FileDependencySection(ManifestGeneralPage page, Composite parent) {
		super(page, parent, Section.DESCRIPTION
				| Section.EXPANDED | Section.TWISTIE);
		getSection().setText(
				DuetPluginMessage.getString("FileDepSec.title"));
		getSection().setDescription(
				DuetPluginMessage.getString("FileDepSec.description"));
		libraryImage = JavaUI.getSharedImages().getImage(
				ISharedImages.IMG_OBJS_JAR);
		adapter = new CheckFieldsAdapter();
		// This colour is made by the section and so freed in dispose; the shared JAR image is not
		// freed.
		whiteColor = new Color(null, COLOR_WHITE, COLOR_WHITE, COLOR_WHITE);
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
			fEditable = model.isEditable();
		}
		IManifestEntry entry = getManifestEntry();
		// The section opens expanded only when the entry already holds at least one token.
		if ((entry != null) && (entry.tokenNum() > 0)) {
			getSection().setExpanded(true);
		} else
			getSection().setExpanded(false);
		// Runs last because createClient reads fEditable, factory-made rows need the model, and
		// initialize ends up calling getManifestEntry.
		createClient(getSection(), page.getEditor().getToolkit());
	}

	/**
	 * Builds two columns: a four-column grid for the dependency rows and a column for the Add and
	 * Remove buttons. initialize registers the model listener and fills the rows before the
	 * container is set as the section's client.
	 */
	protected void createClient(Section section, FormToolkit toolkit) {
		factory = toolkit;
		container = toolkit.createComposite(section);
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
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		entryParent.setLayoutData(gd);
		Composite buttonContainer = factory.createComposite(container);
		layout = new GridLayout();
		layout.marginHeight = 0;
		buttonContainer.setLayout(layout);
		gd = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonContainer.setLayoutData(gd);

		addButton = factory.createButton(buttonContainer, "Add...", SWT.PUSH);
		addButton.setEnabled(fEditable);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		addButton.setLayoutData(gd);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleAdd();
			}
		});
		removeButton = factory.createButton(buttonContainer, "Remove",
				SWT.PUSH);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		removeButton.setLayoutData(gd);
		// Remove stays disabled until checkPressed sees at least one checked row.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemove();
			}
		});
		factory.paintBordersFor(container);
		initialize();
		section.setClient(container);
	}

	private void updateTitle() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null)
			return;
		String tokens[] = entry.getTokens();
		String title = "";
		// With three tokens the title reads "File Dependencies (3 entries)"; this replaces the
		// localized title set in the constructor.
		title = new StringBuilder("File Dependencies (").append(tokens.length)
				.append(" entries)").toString();
		getSection().setText(title);
	}

	public boolean canPaste(Clipboard clipboard) {
		// Any text on the clipboard counts as pasteable.
		Object obj = clipboard.getContents(TextTransfer.getInstance());
		if (obj != null)
			return true;
		return false;
	}

	public void dispose() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		// Undoes the listener that initialize adds, so the disposed section gets no more model
		// events.
		if (model != null)
			model.removeModelChangedListener(this);
		if (!whiteColor.isDisposed())
			whiteColor.dispose();
		super.dispose();
	}

	public void initialize() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.addModelChangedListener(this);
		refresh();
	}

	public void modelChanged(IModelChangedEvent e) {
		int eventType = e.getChangeType();
		// A WORLD_CHANGED event only marks the section stale, leaving the rebuild to a later
		// refresh.
		if (eventType == IModelChangedEvent.WORLD_CHANGED) {
			markStale();
			return;
		}
		Object object = e.getChangedObjects()[0];
		if (object instanceof IManifestEntry) {
			if (eventType == IModelChangedEvent.INSERT){
			}
			else {
			}
		}
	}

	public void updateEntry() {
		// Returns quietly when called before createClient or after the widgets are disposed.
		if ((entryParent == null) || (entryParent.isDisposed()))
			return;
		// Every row widget is disposed and the rows are rebuilt from the entry's tokens. Title,
		// reflow and layout follow, so the grid and the count in the title match the new rows.
		Control children[] = entryParent.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
		// The rebuilt rows come back unchecked, so nothing is left to remove.
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		processFiles();
		updateTitle();
		reflow();
		this.container.layout(true);
		this.entryParent.layout(true);
	}

	public void refresh() {
		updateEntry();
		super.refresh();
	}

	/**
	 * Add new checkbox for a new entry
	 * 
	 * @param entry
	 * @param token
	 */
	private void addNewEntry(IManifestEntry entry, String token) {
		// Empty tokens get no row.
		if ((entry == null) || (token.length() == 0))
			return;
		// The token is split into the two texts the row shows, the file name and the version that
		// handleAdd joins with mergeToken.
		String token1 = ManifestEntry.parseToken1(token);
		String token2 = ManifestEntry.parseToken2(token);
		Text2CheckField newEntry = new Text2CheckField(this, adapter, entry,
				5);
		newEntry.setBothText(token1, token2);
		newEntry.setImage(libraryImage);
		newEntry.setColor(whiteColor);
		// Four columns, to match the four-column layout of entryParent.
		newEntry.doFillIntoGrid(entryParent, 4, fEditable, fEditable);
		// Keyed by the whole token, which is how handleRemove and handleUpdate find the row again.
		fileMap.put(token, newEntry);
	}

	private void handleAdd() {
		if (!canModified()) {
			return;
		}

		if (manifest == null)
			return;

		IManifestEntry entry = getManifestEntry();
		Shell parentShell = DuetModulePlugin.getActiveWorkbenchShell();

		// SWT.MULTI lets several files be picked at once. open returns null on cancel, and
		// getFileNames gives names relative to getFilterPath.
		FileDialog dialog = new FileDialog(parentShell, SWT.MULTI);
		dialog.setText("File Selection");
		dialog.setFilterExtensions(new String[] { "*.jar;*.zip" });
		String selectedDir = dialog.open();
		if (selectedDir == null)
			return;
		String names[] = dialog.getFileNames();
		String filterPath = dialog.getFilterPath();
		for (int i = 0; i < names.length; i++) {
			try {
				String fileName = new StringBuilder(String.valueOf(filterPath)).append(
						DuetUtility.FILESEP).append(names[i]).toString();
				// Each file is opened to read its version, which is merged with its name into one
				// token.
				String version = DuetUtility.readVersionInfofromJar(fileName);
				String newValue = ManifestEntry.mergeToken(names[i], version);
				// A non-negative index means the token was added, so a row is made and the editor
				// marked dirty. Other results add nothing.
				int index = entry.addToken(newValue);
				if (index >= 0) {
					addNewEntry(entry, newValue);
					markDirty();
				}
			} catch (CoreException e) {
				DuetModulePlugin.logException(e);
			}
		}
		// Layout and title are updated once after the loop whenever files were chosen, even if
		// none were added.
		if (names.length > 0) {
			reflow();
			this.entryParent.layout(true);
			updateTitle();
		}
	}

	private void handleRemove() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null)
			return;
		// The try wraps the whole loop, so one CoreException stops the removal of any later
		// checked tokens.
		try {
			for (int i = 0; i < removeEntries.size(); i++) {
				String value = removeEntries.elementAt(i);
				entry.removeToken(value);
				fileMap.remove(value);
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
		// The rows are rebuilt from whatever tokens remain in the entry, and the editor is marked
		// dirty even after a failure.
		updateEntry();
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		markDirty();
	}

	private void processFiles() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null)
			return;
		String values[] = entry.getTokens();
		for (int i = 0; i < values.length; i++) {
			addNewEntry(entry, values[i]);
		}
	}

	/**
	 * Has side effects: it refreshes manifest and fEditable from the model. When the manifest has
	 * no FILE_DEPENDENCIES entry, it creates an empty one without firing an event, so the section
	 * always works on a real entry.
	 */
	private IManifestEntry getManifestEntry() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
			fEditable = model.isEditable();
		}
		if (manifest == null)
			return null;
		IManifestEntry entry = manifest.getEntry(ManifestEntry.FILE_DEPENDENCIES);
		if (entry == null)
			entry = manifest.processEntry(ManifestEntry.FILE_DEPENDENCIES, "", false);
		return entry;
	}

	private void checkPressed(Text2CheckField field) {
		IManifestEntry entry = getManifestEntry();
		if (entry == null)
			return;
		// The key is rebuilt from the row's two texts with mergeToken; handleRemove passes this
		// same string to removeToken.
		String text = ManifestEntry.mergeToken(field.getText1(), field
				.getText2());
		if (field.getCheckState()) {
			removeEntries.add(text);
		} else {
			removeEntries.remove(text);
		}
		// judge if it is necessary to enable the remove button
		if (removeEntries.size() > 0)
			removeButton.setEnabled(true);
		else
			removeButton.setEnabled(false);
	}

	/**
	 * Scans the project's raw classpath for library and variable entries whose files exist and are
	 * not platform files. For each one it builds a token: the file name, then "; ",
	 * ManifestEntry.SPEC, "=" and the version when the jar has one, or the bare file name when it
	 * does not. Each token is then added, or the version of an existing token is updated.
	 */
	private void handleUpdate() {
		ModuleManifestEditor editor=(ModuleManifestEditor)getPage().getEditor();
		IProject project=editor.getProject();
		IManifestEntry entry = getManifestEntry();
		if (entry == null || project == null)
			return;

		try {
			// get the library classpath from the project
			IJavaProject jproject = JavaCore.create(project);
			IClasspathEntry[] rawClasspath = jproject.getRawClasspath();
			// Sized to the raw classpath, since each classpath entry gives at most one token;
			// count tracks the filled slots.
			String[] buffer = new String[rawClasspath.length];
			int count = 0;
			for (int i = 0; i < rawClasspath.length; i++) {
				IClasspathEntry cl = rawClasspath[i];
				// Only library and variable entries are considered, each resolved to its file.
				if ((cl.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
						|| (cl.getEntryKind() == IClasspathEntry.CPE_VARIABLE)) {
					File libfile = PackageSection.getLibraryFile(cl);
					if (libfile.isFile() && libfile.exists()) {
						String strlib = libfile.getAbsolutePath();
						String strRelative = libfile.getName();
						// A library named devicesdk.jar in any case is recorded as
						// devicesdkrt.jar, and its path is rebuilt in the same folder so the
						// version is read from that file.
						if(strRelative.equalsIgnoreCase("devicesdk.jar")){
							strRelative="devicesdkrt.jar";
							strlib=libfile.getParent()+DuetUtility.FILESEP+strRelative;
						}
						if (!ContentPage.isPlatformFile(strlib,false)) {
							String strVersion = DuetUtility
									.readVersionInfofromJar(strlib);
							if ((strVersion != null) && (strVersion.length() > 0)) {
								buffer[count] = new StringBuilder(strRelative)
										.append("; ").append(
												ManifestEntry.SPEC).append("=")
										.append(strVersion).toString();
							} else
								buffer[count] = strRelative;
							count++;
						}
					}
				}
			}
			// update the value of file-dependencis
			int newCount = 0;
			for (int j = 0; j < count; j++) {
				// Index 0 or more means a new token and a new row. -2 makes updateVersion change
				// the stored version and return the old token, whose row then shows the new
				// version and is filed again in fileMap under the new token. Other results change
				// nothing.
				int index = entry.addToken(buffer[j]);
				if (index >= 0) {
					addNewEntry(entry, buffer[j]);
					newCount++;
				} else if (index == -2) {
					String oldValue = entry.updateVersion(buffer[j]);
					if ((oldValue.length() > 0)
							&& (fileMap.containsKey(oldValue))) {
						Text2CheckField oldCheck = (Text2CheckField) fileMap
								.get(oldValue);
						Text2CheckField valueField = (Text2CheckField) fileMap
								.get(oldValue);
						if (valueField != null) {
							valueField.setText2(ManifestEntry
									.parseToken2(buffer[j]));
							if (oldCheck != null) {
								// map the checkbox to the new version name
								fileMap.put(buffer[j], oldCheck);
								fileMap.remove(oldValue);
							}
						}
					}
					newCount++;
				}
			}

			// Dirty marking, layout and title update happen only when a token was added or had its
			// version changed.
			if (newCount > 0) {
				markDirty();
				reflow();
				this.entryParent.layout(true);
				//update page title
				updateTitle();
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

	/**
	 * Regenerates the file dependencies from the project classpath
	 * 
	 * @return always an empty string
	 */
	public String regenerate(RegenerateHandler regenerateHandler) {
		handleUpdate();
		return "";
	}

	/**
	 * Collect the library JAR dependencies of a project, with their
	 * specification versions
	 * 
	 * @param project
	 * @return the dependency tokens, or null on error
	 */
	public static ArrayList regenerateFileDependencyPackage(IProject project) {
		try {
			// get the library classpath from the project
			IJavaProject jproject = JavaCore.create(project);
			IClasspathEntry[] rawClasspath = jproject.getRawClasspath();
			ArrayList buffer = new ArrayList();
			for (int i = 0; i < rawClasspath.length; i++) {
				IClasspathEntry cl = rawClasspath[i];
				if ((cl.getEntryKind() == IClasspathEntry.CPE_LIBRARY)
						|| (cl.getEntryKind() == IClasspathEntry.CPE_VARIABLE)) {
					File libfile = PackageSection.getLibraryFile(cl);
					if (libfile.isFile() && libfile.exists()) {
						String strlib = libfile.getAbsolutePath();
						String strRelative = libfile.getName();
						if(strRelative.equalsIgnoreCase("devicesdk.jar")){
							strRelative="devicesdkrt.jar";
							strlib=libfile.getParent()+DuetUtility.FILESEP+strRelative;
						}
						if (!ContentPage.isPlatformFile(strlib,false)) {							
							String strVersion = DuetUtility
									.readVersionInfofromJar(strlib);
							if ((strVersion != null) && (strVersion.length() > 0)) {
								buffer.add(new StringBuilder(strRelative)
										.append("; ").append(
												ManifestEntry.SPEC).append("=")
										.append(strVersion).toString());
							} else
								buffer.add(strRelative);
						}
					}
				}
			}
			return buffer;
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
			return null;
		}
	}
}
