/*
 * Builds the pack wizard page from the selection and copies its state into the DuetJarPackageData
 * it was given. createControl calls getCandidates, which also sets fProject, and fills the check
 * list. It pre-checks entries with isSelected, then seeds the jar path and the warnings box from
 * saved dialog settings or the package data. Each check change or path edit reruns
 * updatePageCompletion. updateModel stores the checked elements, path, option, overwrite flag and
 * project. finish saves the option and keeps the package data on the project. Both read widgets
 * and fProject, which exist only after createControl.
 */
package com.evvato.util.cafeduet2.wizards;

import com.evvato.util.cafeduet2.jarEncrypt.DuetJarPackageData;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.jarpackager.JarPackagerMessages;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the pack wizard. Top to bottom: a check list of what goes into the jar (the
 * project's source packages, then the files in META-INF other than the manifests), the jar file
 * field with its Browse button, and the "export class files with compile warnings" check box.
 * The project is the one of the first selected element; a candidate starts checked when a
 * selected element contains it.
 */
@SuppressWarnings("restriction")
public class PackBundleWizardPage extends WizardPage {
	/**
	 * Dialog settings key for the warnings check box; a stored value takes precedence over the
	 * package data's default.
	 */
	private static final String STORE_EXPORT_WARNINGS = "PackBundleWizardPage.exportWarnings"; //$NON-NLS-1$

	private DuetJarPackageData fJarPackage;
	private IStructuredSelection fSelection;
	private IProject fProject;
	private CheckboxTableViewer fElementsViewer;
	private Text fDestinationText;
	private Button fExportWarningsButton;

	public PackBundleWizardPage(DuetJarPackageData jarPackage, IStructuredSelection selection) {
		super("PackBundleWizardPage"); //$NON-NLS-1$
		fJarPackage = jarPackage;
		fSelection = selection;
		setTitle(JarPackagerMessages.JarPackageWizardPage_title);
		setDescription(JarPackagerMessages.JarPackageWizardPage_description);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		Label label = new Label(composite, SWT.NONE);
		label.setText(JarPackagerMessages.JarPackageWizardPage_whatToExport_label);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		fElementsViewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		data.heightHint = 200;
		fElementsViewer.getTable().setLayoutData(data);
		fElementsViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Resources are labelled by project-relative path, e.g. META-INF/foo.xml. Packages keep
		// the Java label provider's text.
		fElementsViewer.setLabelProvider(new JavaElementLabelProvider() {
			public String getText(Object element) {
				if (element instanceof IResource)
					return ((IResource) element).getProjectRelativePath().toString();
				return super.getText(element);
			}
		});
		// Also sets fProject, which updateModel and finish use later.
		List<Object> candidates = getCandidates();
		fElementsViewer.setInput(candidates);
		for (Object candidate : candidates)
			fElementsViewer.setChecked(candidate, isSelected(candidate));
		fElementsViewer.addCheckStateListener(e -> updatePageCompletion());

		label = new Label(composite, SWT.NONE);
		label.setText(JarPackagerMessages.JarPackageWizardPage_destination_label);
		fDestinationText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		fDestinationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fDestinationText.setText(fJarPackage.getJarLocation().toOSString());
		fDestinationText.addModifyListener(e -> updatePageCompletion());
		Button browse = new Button(composite, SWT.PUSH);
		browse.setText(JarPackagerMessages.JarPackageWizardPage_browseButton_text);
		browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> handleBrowse()));

		fExportWarningsButton = new Button(composite, SWT.CHECK);
		fExportWarningsButton.setText(JarPackagerMessages.JarOptionsPage_exportWarnings_text);
		fExportWarningsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		// A choice saved by an earlier finish wins. Without settings or a stored value, the
		// package data's own setting is shown.
		IDialogSettings settings = getDialogSettings();
		if (settings != null && settings.get(STORE_EXPORT_WARNINGS) != null)
			fExportWarningsButton.setSelection(settings.getBoolean(STORE_EXPORT_WARNINGS));
		else
			fExportWarningsButton.setSelection(fJarPackage.exportWarnings());

		setControl(composite);
		// Sets the first completion state, e.g. incomplete when nothing was pre-checked.
		updatePageCompletion();
	}

	/** The source packages with content, then the files of META-INF except the manifests. */
	private List<Object> getCandidates() {
		List<Object> candidates = new ArrayList<Object>();
		// Only the first selected element decides the project. Anything that is neither a resource
		// nor a Java element leaves fProject null and the list empty.
		Object first = fSelection.getFirstElement();
		if (first instanceof IResource)
			fProject = ((IResource) first).getProject();
		else if (first instanceof IJavaElement)
			fProject = ((IJavaElement) first).getJavaProject().getProject();
		if (fProject == null)
			return candidates;
		try {
			// Library and binary roots are skipped; only source folders supply packages.
			for (IPackageFragmentRoot root : JavaCore.create(fProject).getPackageFragmentRoots()) {
				if (root.getKind() != IPackageFragmentRoot.K_SOURCE)
					continue;
				for (IJavaElement child : root.getChildren()) {
					IPackageFragment pkg = (IPackageFragment) child;
					// Packages holding neither Java nor other resources, such as parents of
					// subpackages only, are left out.
					if (pkg.containsJavaResources() || pkg.getNonJavaResources().length > 0)
						candidates.add(pkg);
				}
			}
			IFolder metaInf = fProject.getFolder(DuetUtility.META_INF);
			if (metaInf.exists()) {
				// Only files directly inside META-INF are offered; subfolders are not listed.
				for (IResource member : metaInf.members()) {
					String name = member.getName();
					if (member instanceof IFile && !name.equals(DuetUtility.MANIFEST_FILE + DuetUtility.MANIFEST_EXT)
							&& !name.equalsIgnoreCase("MANIFEST.MF")) //$NON-NLS-1$
						candidates.add(member);
				}
			}
		} catch (CoreException e) {
			// The failure is logged, and whatever candidates were found before it are still shown.
			DuetModulePlugin.logException(e);
		}
		return candidates;
	}

	private boolean isSelected(Object candidate) {
		// A candidate is checked when it is itself selected, or when a selected element other than
		// a package has a path prefixing the candidate's. For example, selecting project /P
		// pre-checks package /P/src/a and file /P/META-INF/x.xml.
		for (Object selected : fSelection.toList()) {
			// a package's path also prefixes its subpackages, so a package must match itself
			IPath path = pathOf(selected);
			if (selected.equals(candidate) || path != null && !(selected instanceof IPackageFragment)
					&& path.isPrefixOf(pathOf(candidate)))
				return true;
		}
		return false;
	}

	private static IPath pathOf(Object element) {
		if (element instanceof IResource)
			return ((IResource) element).getFullPath();
		// Other objects have no path, so they can only match by equality.
		return element instanceof IJavaElement ? ((IJavaElement) element).getPath() : null;
	}

	private void handleBrowse() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.jar" }); //$NON-NLS-1$
		// The current text seeds the dialog, e.g. /tmp/out/a.jar opens in /tmp/out with the name
		// a.jar.
		IPath current = new Path(fDestinationText.getText().trim());
		if (!current.isEmpty()) {
			dialog.setFilterPath(current.removeLastSegments(1).toOSString());
			dialog.setFileName(current.lastSegment());
		}
		String selected = dialog.open();
		// Cancelling returns null and leaves the field unchanged.
		if (selected != null)
			fDestinationText.setText(selected);
	}

	private void updatePageCompletion() {
		IPath path = new Path(fDestinationText.getText().trim());
		// Complete only with at least one checked element and a non-empty path not ending in a
		// separator, so /tmp/out/ is refused.
		setPageComplete(fElementsViewer.getCheckedElements().length > 0 && !path.isEmpty() && !path.hasTrailingSeparator());
	}

	/**
	 * Stores the page into the package data.
	 *
	 * @param overwrite whether an existing jar is replaced without asking
	 */
	public void updateModel(boolean overwrite) {
		// Copies the widgets as they stand, without checking them again.
		fJarPackage.setElements(fElementsViewer.getCheckedElements());
		fJarPackage.setJarLocation(new Path(fDestinationText.getText().trim()));
		fJarPackage.setExportWarnings(fExportWarningsButton.getSelection());
		fJarPackage.setOverwrite(overwrite);
		// The project found by getCandidates; it is null when the selection gave none.
		fJarPackage.setProject(fProject);
	}

	/**
	 * Compile warnings are expected, so not shown, when class files with warnings are exported.
	 */
	public boolean ignoreCompilerWarnings() {
		// Reads the package data, so it follows the check box only after updateModel has run.
		return fJarPackage.exportWarnings();
	}

	/**
	 * Saves the page settings and keeps the package data on the project (session property
	 * "quickpack"), from where quick pack repeats this pack.
	 */
	public void finish() {
		IDialogSettings settings = getDialogSettings();
		// Saved under the key createControl reads, so the page opens with this choice next time.
		if (settings != null)
			settings.put(STORE_EXPORT_WARNINGS, fExportWarningsButton.getSelection());
		try {
			// Without a project, nothing is kept for quick pack.
			if (fProject != null)
				fProject.setSessionProperty(new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.QUICKPACK_QUALIFIER), fJarPackage);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}
}
