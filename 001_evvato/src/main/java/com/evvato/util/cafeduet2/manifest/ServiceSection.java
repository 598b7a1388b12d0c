/*
 * Shows one service entry of a manifest (import when mode is 1, export when it is 2) as an
 * editable form section. Each token is split at its last dot into a type name and a package, and
 * each pair becomes a Text2CheckField row in a four-column grid. Add opens a type-selection
 * dialog, appends the chosen fully qualified names as tokens and adds rows for them. Checking rows
 * collects their names in removeEntries, and Remove deletes those tokens and rebuilds every row.
 * The constructor must finish setting fields before createClient, whose initialize call registers
 * the section as model listener and fills the rows; dispose unregisters it and frees the white
 * color.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ServiceSection extends DuetFormSection {
	/**
	 * Each RGB channel at 0xff makes the row background color built in the constructor white.
	 */
	private static final int COLOR_WHITE = 0xff;

	/**
	 * These are the only candidates the import dialog can offer; a name that the project cannot
	 * resolve with findType is simply left out of the list.
	 */
	private static final String[] DEFAULTSERVICES = 
		{	"org.osgi.framework.BundleActivator",
			"org.osgi.service.http.HttpService",
			"org.osgi.service.log.LogReaderService", };

	// 1 = Import-Service, 2 = Export-Service
	private int mode;

	private Image libraryImage;

	private Color whiteColor;

	private Composite container;

	private Button addButton;

	private Button removeButton;

	private Composite entryParent;

	private FormToolkit factory;

	/**
	 * Holds only the most recently created row, because each addNewEntry call overwrites it.
	 */
	private Text2CheckField newEntry;

	private CheckFieldsAdapter adapter;

	/**
	 * Holds "package.Type" strings of the currently checked rows; it must be cleared whenever rows
	 * are rebuilt, since disposed rows can no longer be unchecked.
	 */
	private Vector removeEntries = new Vector();

	/**
	 * Reloaded from the model on every getManifestEntry call, so it stays null only while the page
	 * has no model.
	 */
	private IManifest manifest = null;

	private boolean fEditable = true;

	/**
	 * A theMode of 1 selects the import texts and any other value the export texts, but
	 * getManifestEntry resolves an entry only for 1 or 2, so other modes see a null entry.
	 */
	public ServiceSection(ManifestGeneralPage page, Composite parent, int theMode) {
		super(page, parent, Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
		mode = theMode;
		if (theMode == 1) {
			this.getSection().setText(DuetPluginMessage.getString("ServiceSec.importTitle")); //$NON-NLS-1$
			this.getSection().setDescription(DuetPluginMessage.getString("ServiceSec.importDes")); //$NON-NLS-1$
		} else {
			this.getSection().setText(DuetPluginMessage.getString("ServiceSec.exportTitle")); //$NON-NLS-1$
			this.getSection().setDescription(DuetPluginMessage.getString("ServiceSec")); //$NON-NLS-1$
		}
		libraryImage = JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_INTERFACE);
		adapter = new CheckFieldsAdapter();

		whiteColor = new Color(null, COLOR_WHITE, COLOR_WHITE, COLOR_WHITE);
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
			fEditable = model.isEditable();
		}

		// The section starts expanded only when the entry already has tokens; getManifestEntry may
		// create an empty entry here as a side effect.
		IManifestEntry entry = getManifestEntry();
		if (entry != null && entry.tokenNum() > 0) {
			this.getSection().setExpanded(true);
		} else {
			this.getSection().setExpanded(false);
		}

		// Must run last, because the rows built during createClient use adapter, whiteColor and
		// fEditable set above.
		createClient(getSection(), page.getEditor().getToolkit());
	}

	/**
	 * The title carries the token count, so an entry with three tokens gets the formatted string
	 * with "3"; a null entry leaves the title unchanged.
	 */
	private void updateTitle() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null)
			return;
		String[] tokens = entry.getTokens();
		String title = ""; //$NON-NLS-1$
		if (mode == 1) {
			title = DuetPluginMessage.getFormattedString("ServiceSec.importService", String.valueOf(tokens.length)); //$NON-NLS-1$
		} else {
			title = DuetPluginMessage.getFormattedString("ServiceSec.ExportService", String.valueOf(tokens.length)); //$NON-NLS-1$
		}

		this.getSection().setText(title);

	}

	/**
	 * token1 is the type name and token2 the package; an empty type name adds no row, and the row
	 * spans the four columns of entryParent with both editable flags taken from fEditable.
	 */
	private void addNewEntry(IManifestEntry entry, String token1, String token2) {
		if (entry == null || token1.equals(""))
			return;

		newEntry = new Text2CheckField(this, adapter, entry, 3);
		newEntry.setBothText(token1,token2);
		newEntry.setImage(libraryImage);
		newEntry.setColor(whiteColor);
		newEntry.doFillIntoGrid(entryParent, 4, fEditable, fEditable);

	}

	/**
	 * Any text content on the clipboard counts as pasteable; other formats do not.
	 */
	public boolean canPaste(Clipboard clipboard) {
		if (clipboard.getContents(TextTransfer.getInstance()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a two-column layout: entryParent on the left grows to hold the rows, and a narrow
	 * button column sits on the right.
	 */
	public void createClient(Section section, FormToolkit theFactory) {
		factory = theFactory;
		container = theFactory.createComposite(section);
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
		GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		entryParent.setLayoutData(gd);

		Composite buttonContainer = factory.createComposite(container);
		layout = new GridLayout();
		layout.marginHeight = 0;
		buttonContainer.setLayout(layout);
		gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		buttonContainer.setLayoutData(gd);
		addButton = factory.createButton(buttonContainer, "Add...", SWT.PUSH); //$NON-NLS-1$
		addButton.setEnabled(fEditable);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		addButton.setLayoutData(gd);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (mode == 1)
					handleAddImportService();
				else
					handleAddExportService();
			}
		});
		removeButton = factory.createButton(buttonContainer, "Remove", SWT.PUSH); //$NON-NLS-1$
		removeButton.setEnabled(fEditable);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		removeButton.setLayoutData(gd);
		// Remove always starts disabled, whatever fEditable is; only checkPressed enables it once
		// a row is checked.
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleRemove();
			}
		});
		factory.paintBordersFor(container);

		// initialize must come after entryParent, container and removeButton exist, because the
		// refresh it triggers rebuilds rows into them.
		initialize();
		section.setClient(container);
	}

	/**
	 * Only whiteColor is disposed here; libraryImage comes from the shared JDT image registry and
	 * is left alone.
	 */
	public void dispose() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null)
			model.removeModelChangedListener(this);

		if (!whiteColor.isDisposed()) {
			whiteColor.dispose();
		}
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

	public void modelChanged(IModelChangedEvent e) {
		int eventType = e.getChangeType();

		// WORLD_CHANGED only marks the section stale and returns before the changed objects are
		// read.
		if (eventType == IModelChangedEvent.WORLD_CHANGED) {
			markStale();
			return;
		}
		// Events other than WORLD_CHANGED are expected to carry at least one changed object, since
		// index 0 is read without a length check.
		Object object = e.getChangedObjects()[0];
		if (object instanceof IManifestEntry && (eventType != IModelChangedEvent.INSERT)) {
		}
	}

	/**
	 * Rebuilds the rows from scratch: the old row controls are disposed, the check selections are
	 * dropped with them, and the rows, title and layout are then recreated from the entry's
	 * current tokens.
	 */
	public void updateEntry() {
		if (entryParent == null || entryParent.isDisposed()) {
			return;
		}

		Control[] children = entryParent.getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		processServices();
		updateTitle();
		reflow();
		container.layout(true);
		entryParent.layout(true);
		entryParent.redraw();

	}

	/**
	 * Supplies the Add dialog with DEFAULTSERVICES types found in the project, minus those whose
	 * fully qualified name is in names; for example, with HttpService already a token, at most
	 * BundleActivator and LogReaderService are listed.
	 */
	class ImportServiceContentProvider implements IStructuredContentProvider {

		private Vector names = new Vector();

		public Object[] getElements(Object parent) {
			List services = null;
			IJavaProject project = null;
			ModuleManifestEditor editor = (ModuleManifestEditor) getPage().getEditor();
			IProject thisproject = editor.getProject();
			try {
				services = new ArrayList();
				project = JavaCore.create(thisproject);
				for (int i = 0; i < DEFAULTSERVICES.length; i++) {
					IType type = project.findType(DEFAULTSERVICES[i]);
					if (type != null && (!names.contains(type.getFullyQualifiedName())))
						services.add(type);
				}
			} catch (JavaModelException e) {
				DuetModulePlugin.logException(e);
			}
			return services.toArray();
		}

		/**
		 * Appends to names without clearing it, so repeated calls add to the filter.
		 */
		public void setFilterString(String[] tokens) {
			for (int i = 0; i < tokens.length; i++) {
				names.add(tokens[i]);
			}
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Labels an IType with its fully qualified name; any other element gets an empty label.
	 */
	class ServiceLabelProvider extends LabelProvider {
		public String getText(Object element) {
			String name = ""; //$NON-NLS-1$
			if (element instanceof IType) {
				IType type = (IType) element;
				name = type.getFullyQualifiedName();
			}
			return name;

		}
	}
	/**
	 * Lists those direct children of the project that are package fragments, are not the default
	 * package, contain Java resources and whose names are not in the filter.
	 */
	class ExportServiceContentProvider implements IStructuredContentProvider {

		private Vector names = new Vector();

		public Object[] getElements(Object parent) {
			List packages = null;
			IJavaProject project = null;
			ModuleManifestEditor editor = (ModuleManifestEditor) getPage().getEditor();
			IProject thisproject = editor.getProject();
			project = JavaCore.create(thisproject);
			packages = new ArrayList();
			// When JavaCore.create yields no project, null is returned instead of an empty array.
			if (project == null || packages == null)
				return null;

			try {
				IJavaElement[] children = project.getChildren();
				for (int i = 0; i < children.length; i++) {
					if (children[i] instanceof IPackageFragment) {
						IPackageFragment fragment = (IPackageFragment) children[i];
						if (fragment.isDefaultPackage() || (!fragment.containsJavaResources()))
							continue;
						if (names.contains(fragment.getElementName()))
							continue;
						packages.add(children[i]);
					}
				}

			} catch (CoreException e) {
				DuetModulePlugin.logException(e);
			}
			return packages.toArray();
		}

		public void setFilterString(String[] tokens) {
			for (int i = 0; i < tokens.length; i++) {
				names.add(tokens[i]);
			}
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
	
	/**
	 * Expects a non-null entry, since getTokens is called on it directly; existing tokens filter
	 * the dialog so that types already imported are not offered again.
	 */
	private void handleAddImportService() {
		IManifestEntry entry = getManifestEntry();
		String[] tokens = entry.getTokens();

		ImportServiceDialog dialog = null;
		ImportServiceContentProvider provider = new ImportServiceContentProvider();
		provider.setFilterString(tokens);

		Shell parentShell = DuetModulePlugin.getActiveWorkbenchShell();

		dialog = new ImportServiceDialog(parentShell, this, provider,new ServiceLabelProvider(),DuetPluginMessage.getString("ServiceSec.SelectServiceIm"));
		if (dialog.open() == Window.OK) {

			Object[] selection = dialog.getResult();
			if (selection == null)
				return;
			for (int i = 0; i < selection.length; i++) {
				Object element = selection[i];
				if (element instanceof IType) {
					try {
						IType type = (IType) element;
						String typeName = type.getElementName();
						IPackageFragment fragment = type.getPackageFragment();
						String packageName = fragment.getElementName();
						// A row is added only when addToken returns a non-negative index; a
						// negative result leaves both the manifest and the rows unchanged.
						int index = entry.addToken(type.getFullyQualifiedName());
						if (index >= 0) {
							addNewEntry(entry, typeName, packageName);
						}
					} catch (CoreException e) {
						DuetModulePlugin.logException(e);
					}
				}
			}

			// Runs whenever anything was selected, so the editor is marked dirty even if every
			// addToken call was rejected.
			if (selection.length > 0) {
				markDirty();
				reflow();
				entryParent.layout(true);

				updateTitle();
			}

		}
	}

	/**
	 * Follows the same flow as the import handler, filtering the dialog by the export entry's
	 * tokens and showing the export title.
	 */
	private void handleAddExportService() {
		IManifestEntry entry = getManifestEntry();
		String[] tokens = entry.getTokens();

		ImportServiceDialog dialog = null;
		ImportServiceContentProvider provider = new ImportServiceContentProvider();
		provider.setFilterString(tokens);

		Shell parentShell = DuetModulePlugin.getActiveWorkbenchShell();

		dialog = new ImportServiceDialog(parentShell, this, provider,new ServiceLabelProvider(),DuetPluginMessage.getString("ServiceSec.SelectServiceEx"));
		if (dialog.open() == Window.OK) {

			Object[] selection = dialog.getResult();
			if (selection == null)
				return;
			for (int i = 0; i < selection.length; i++) {
				Object element = selection[i];
				if (element instanceof IType) {
					try {
						IType type = (IType) element;
						String typeName = type.getElementName();
						IPackageFragment fragment = type.getPackageFragment();
						String packageName = fragment.getElementName();
						int index = entry.addToken(type.getFullyQualifiedName());
						if (index >= 0) {
							addNewEntry(entry, typeName, packageName);
						}

					} catch (CoreException e) {
						DuetModulePlugin.logException(e);
					}
				}
			}

			if (selection.length > 0) {
				markDirty();
				reflow();
				entryParent.layout(true);

				updateTitle();
			}

		}
	}

	/**
	 * Each checked "package.Type" name is passed to removeToken; a CoreException ends the loop at
	 * the failing name, so later names stay in the entry, but the rows are rebuilt and the editor
	 * marked dirty regardless.
	 */
	private void handleRemove() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null) {
			return;
		}

		try {
			for (int i = 0; i < removeEntries.size(); i++) {
				String value = (String) removeEntries.elementAt(i);
				{
					entry.removeToken(value);
				}

			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}

		// updateEntry already clears removeEntries and disables Remove, so the two calls after it
		// leave the same state.
		updateEntry();
		removeEntries.removeAllElements();
		removeButton.setEnabled(false);
		markDirty();
	}

	/**
	 * Splits each token at its last dot: "org.osgi.service.http.HttpService" gives package
	 * "org.osgi.service.http" and type "HttpService"; a token with no dot gets no row but is still
	 * counted in the title.
	 */
	private void processServices() {
		IManifestEntry entry = getManifestEntry();
		if (entry == null) {
			return;
		}

		String[] values = entry.getTokens();
		for (int i = 0; i < values.length; i++) {
			String token = values[i];
			int index = token.lastIndexOf(".");
			if (index != -1) {
				String packageName = token.substring(0, index);
				String typeName = token.substring(index + 1, token.length());
				addNewEntry(entry, typeName, packageName);
			}
		}

		if (values.length > 0) {
			reflow();
			entryParent.layout(true);
		}
	}

	/**
	 * Reloads the manifest and editable flag from the model on every call; when the entry for the
	 * current mode is missing, an empty one is created through processEntry.
	 */
	private IManifestEntry getManifestEntry() {
		IManifestModel model = (IManifestModel) getPage().getModel();
		if (model != null) {
			manifest = model.getManifest();
			fEditable = model.isEditable();
		}

		if (manifest == null)
			return null;

		IManifestEntry entry = null;
		if (mode == 1) {
			entry = manifest.getEntry(ManifestEntry.IMPORT_SERVICE);
		} else if (mode == 2) {
			entry = manifest.getEntry(ManifestEntry.EXPORT_SERVICE);
		}

		if (entry == null && mode == 1) {
			entry = manifest.processEntry(ManifestEntry.IMPORT_SERVICE, "", false); //$NON-NLS-1$
		} else if (entry == null && mode == 2) {
			entry = manifest.processEntry(ManifestEntry.EXPORT_SERVICE, "", false); //$NON-NLS-1$
		}

		return entry;

	}

	/**
	 * The type name is checked with JavaConventions, and only an ERROR severity blocks it, so
	 * warnings pass; the name is then joined as text2 + "." + newText and reported as a duplicate
	 * when isExist returns a negative value.
	 */
	public boolean validateText1Field(String newText, IManifestEntry entry, String text2) {
		boolean bValid = true;

		Shell tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		IStatus status = JavaConventions.validateJavaTypeName(newText);
		if (status.getSeverity() == IStatus.ERROR) {
			String errormessage = status.getMessage();
			String titleMessage = DuetPluginMessage.getString("ServiceSec.invalidType"); //$NON-NLS-1$
			MessageDialog.openError(tempShell, titleMessage, errormessage);
			return false;
		}

		String serviceName = text2 + "." + newText;
		if (entry.isExist(serviceName) < 0) {
			String message = DuetPluginMessage.getFormattedString("ServiceSec.serviceExist", serviceName);
			tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(tempShell, DuetPluginMessage.getString("ServiceSec.duplicateService"), message); //$NON-NLS-1$
			bValid = false;
		}

		return bValid;
	}

	/**
	 * Mirrors validateText1Field for the package part: only an ERROR from validatePackageName
	 * blocks, then value + "." + text1 is checked with isExist.
	 */
	public boolean validateText2Field(String value, IManifestEntry entry, String text1) {		
		boolean bValid = true;

		Shell tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		IStatus status = JavaConventions.validatePackageName(value);
		if (status.getSeverity() == IStatus.ERROR) {
			String errormessage = status.getMessage();
			String titleMessage = DuetPluginMessage.getString("ServiceSec.invalidPackage"); //$NON-NLS-1$
			MessageDialog.openError(tempShell, titleMessage, errormessage);
			return false;
		}

		String serviceName = value + "." + text1;
		if (entry.isExist(serviceName) < 0) {
			String message = DuetPluginMessage.getFormattedString("ServiceSec.serviceExist",  serviceName);
			tempShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MessageDialog.openError(tempShell, DuetPluginMessage.getString("ServiceSec.duplicateService"), message); //$NON-NLS-1$
			bValid = false;
		}

		return bValid;		
	}

	/**
	 * Forwards check-box presses from every row to checkPressed, so all rows share one selection
	 * list.
	 */
	private class CheckFieldsAdapter implements ICheckButtonAdapter {
		public void checkControlPressed(Text2CheckField field) {
			checkPressed(field);
		}
	}

	


	/**
	 * Builds the key as package + "." + type, which is the token format that processServices
	 * splits, so handleRemove can pass it straight to removeToken; unchecking removes only the
	 * first matching occurrence.
	 */
	private void checkPressed(Text2CheckField field) {
		
		String name = field.getText2() + "." + field.getText1();
		
		if (field.getCheckState()) {		
			// add it to the selection list
			removeEntries.add(name);
		} else {
			// if this is in the selection list, remove it
			removeEntries.remove(name);
		}

		// if any item is selected, enable removal button
		if (removeEntries.size() > 0) {
			removeButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
		}
	}

}
