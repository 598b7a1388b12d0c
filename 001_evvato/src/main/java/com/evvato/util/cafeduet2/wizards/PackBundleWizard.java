/*
 * Drives an Eclipse export wizard that packs a workspace project into a JAR described by a
 * DuetJarPackageData. One of the init methods must run before addPages, because each one fills
 * fSelection and fJarPackage. The project and selection variants also derive a destination path,
 * fInitialDes, from the preferred output folder, the project's bundle name and ".jar". addPages
 * hands the package data and selection to a single PackBundleWizardPage. performFinish has that
 * page write its input into the model and runs the package's export runnable in the wizard
 * container; only after that succeeds does it create the dialog settings section and let the page
 * finish.
 */
package com.evvato.util.cafeduet2.wizards;

import com.evvato.cafeduet.tools.JavaModelUtil;
import com.evvato.util.cafeduet2.jarEncrypt.DuetJarPackageData;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.preference.DuetModulePreferencePage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IOpenable;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.util.ExceptionHandler;
import org.eclipse.jdt.ui.jarpackager.IJarExportRunnable;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

@SuppressWarnings({ "rawtypes", "restriction", })
public class PackBundleWizard extends Wizard implements IExportWizard {
	// Name of this wizard's section in the JDT UI plugin's dialog settings; the constructor looks
	// it up and performFinish creates it when absent.
	private static String DIALOG_SETTINGS_KEY = "DuetPackModuleWizard"; //$NON-NLS-1$
	
	// Export description. Depending on which init ran, it is supplied, newly created with a
	// computed JAR location, or read from a project session property; addPages and performFinish
	// both depend on it.
	private DuetJarPackageData fJarPackage;
	// The single page added by addPages; executeExportOperation asks it whether compiler warnings
	// may be ignored.
	private PackBundleWizardPage fJarPackageWizardPage;
	// Elements the page starts with; every init variant sets it.
	private IStructuredSelection fSelection;
	// Set only by init(IWorkbench, IProject); while it is null, refreshProject does nothing.
	private IProject fProject;
	
	/**
	 * Finds parent (if any) of the given Java element with the given element type.
	 * @param element an element from which the search starts
	 * @param ancestorType the type of the ancestor searched for
	 * @return the enclosing parent of the given type or <code>null</code> if not
	 * existing
	 */
	static IJavaElement findParentOfKind(IJavaElement element, int ancestorType) {
		// The search starts at the parent, so the element itself is never returned even if it has
		// the requested type; a null element or one without a parent gives null.
		if (element == null || element.getParent() == null)
			return null;
		else
			return element.getParent().getAncestor(ancestorType);
	}
	
	// True when the constructor found no saved section; performFinish then creates one after a
	// successful export.
	private boolean fHasNewDialogSettings;
	
	// True after init with a DuetJarPackageData or after initFromJar, false after the project and
	// selection variants.
	private boolean fInitializeFromJarPackage;
		
	// Reuses an existing saved settings section, or records that none exists so performFinish can
	// add it later.
	public PackBundleWizard(Object[] tempFiles, String tempDeviceClassXMLFile)
	{
		IDialogSettings workbenchSettings= JavaPlugin.getDefault().getDialogSettings();
		IDialogSettings section= workbenchSettings.getSection(DIALOG_SETTINGS_KEY);
		if (section == null) {
			fHasNewDialogSettings= true;
		} else {
			fHasNewDialogSettings= false;
			setDialogSettings(section);
		}
	
		DuetModulePlugin.getDefault().getPreferenceStore();
	} 
	
	// The export wizard (File > Export) is made through this constructor.
	public PackBundleWizard()
	{
		this(null, "");
	}
	
	// Keeps projects, package roots, packages and whole source or class files as they are, and
	// replaces any element inside a file, such as a type or method, with its enclosing file. A
	// source file is added in its primary form, so a member of a working copy maps to the
	// underlying compilation unit. A class file is kept only when its package fragment root is not
	// an archive, so members of library JARs add nothing.
	private void addJavaElement(List selectedElements, IJavaElement je) {
		if (je.getElementType() == IJavaElement.COMPILATION_UNIT) {
			selectedElements.add(je);
		} else if (je.getElementType() == IJavaElement.CLASS_FILE) {
			selectedElements.add(je);
		} else if (je.getElementType() == IJavaElement.JAVA_PROJECT) {
			selectedElements.add(je);		
		} else if (je.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
			selectedElements.add(je);	
		} else if (je.getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			selectedElements.add(je);			
		} else {
			IOpenable openable= je.getOpenable();
			if (openable instanceof ICompilationUnit) {
				ICompilationUnit cu= (ICompilationUnit)openable;
				selectedElements.add(cu.getPrimaryElement());
			} else if (openable instanceof IClassFile) {
				if (!JavaModelUtil.getPackageFragmentRoot(je).isArchive())
					selectedElements.add(openable);
			}
		}
	}
	
	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		super.addPages();
		// Built from whatever fJarPackage and fSelection hold at this point, so an init call has
		// to come first.
		fJarPackageWizardPage= new PackBundleWizardPage(fJarPackage, fSelection);
		addPage(fJarPackageWizardPage);
	}	
	
	// A resource that maps to an existing compilation unit goes in as the Java element; folders,
	// projects and other files go in as plain resources.
	private void addResource(List selectedElements, IResource resource) {
		IJavaElement je= JavaCore.create(resource);
		if (je != null && je.exists() && je.getElementType() == IJavaElement.COMPILATION_UNIT) {
			selectedElements.add(je);
		} else {
			selectedElements.add(resource); 
		}
	}
	
	/**
	 * Runs the given export operation after refreshing the project and
	 * reports its status.
	 * 
	 * @return <code>false</code> if the export was cancelled or failed
	 */
	protected boolean executeExportOperation(IJarExportRunnable op) {
		
		// Refreshing first lets the export see files changed outside the workspace; this only has
		// an effect when fProject was set.
		refreshProject(); //resource visibility
		
		try {
			// Runs forked and cancellable; a cancel surfaces as InterruptedException, which ends
			// the export with false.
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException ex) {
			// An InvocationTargetException without a cause falls through to the status check below
			// instead of returning.
			if (ex.getTargetException() != null) {
				ExceptionHandler.handle(ex, getShell(), DuetPluginMessage.getString("JarPackageWizard.jarExportError.title"), DuetPluginMessage.getString("JarPackageWizard.jarExportError.message")); //$NON-NLS-2$
				return false;
			}
		}

		
		IStatus status= op.getStatus();
		if (!status.isOK()) {
			// Warnings count as success when the page says to ignore compiler warnings. Otherwise
			// the status is shown, and only ERROR severity makes the result false, so any
			// non-error status still lets the wizard finish.
			if (fJarPackageWizardPage.ignoreCompilerWarnings() && status.getSeverity() == IStatus.WARNING)
				return true;
			ErrorDialog.openError(getShell(), DuetPluginMessage.getString("JarPackageWizard.jarExport.title"), null, status); //$NON-NLS-1$
			return !status.matches(IStatus.ERROR);
		}
		return true;
	}	
	
	// Seeds the selection with the whole project and sets fInitialDes. The bundle name comes from
	// the persistent property under the NETLINX qualifier, falling back to the manifest. With
	// output folder /out and bundle Foo, the destination is /out, FILESEP, Foo.jar; without an
	// output folder, the project location takes the place of /out. Without a bundle name, only the
	// folder plus a trailing separator is kept.
	protected IStructuredSelection getSelectedElements(boolean bJarPackage, IProject project)
	{ 
		List<Object> selectedElements = new ArrayList<Object>(1);
		QualifiedName name = null;
		try 
		{
			IPreferenceStore prefStore = DuetModulePlugin.getDefault().getPreferenceStore();
			String defaultJarLocation= prefStore.getString(DuetModulePreferencePage.OUTPUT_LOCATION);

				addResource(selectedElements, project);
				name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.NETLINX_QUALIFIER);
				String strBundleName = project.getPersistentProperty(name);
				if(strBundleName == null || (strBundleName != null && strBundleName.length() == 0))
				{
					strBundleName = DuetUtility.getBundleNameFromManifest(project);
				}//end if(strBundleName == null || (strBundleName != null && strBundleName.length() == 0))
				if(strBundleName != null && strBundleName.length() > 0)
				{
					if(defaultJarLocation != null && defaultJarLocation.length() != 0)
					{
						fInitialDes = defaultJarLocation + DuetUtility.FILESEP + strBundleName + ".jar";
					} else {
						fInitialDes = project.getLocation().toString() + DuetUtility.FILESEP + strBundleName + ".jar";
					}//end if-else(defaultJarLocation != null && defaultJarLocation.length() != 0)
				} else {
					if(defaultJarLocation != null && defaultJarLocation.length() != 0)
					{
						fInitialDes = defaultJarLocation + DuetUtility.FILESEP;
					} else {
						fInitialDes = project.getLocation().toString() + DuetUtility.FILESEP;
					}//end if-else(defaultJarLocation != null && defaultJarLocation.length() != 0)
				}//end if(strBundleName != null)
			
			// Only when bJarPackage is true is fJarPackage replaced by the package stored in the
			// project's session property, which is null if nothing was stored.
			if(bJarPackage){
				name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.QUICKPACK_QUALIFIER);
				fJarPackage = (DuetJarPackageData) project.getSessionProperty(name);
			}

			return new StructuredSelection(selectedElements);
		} catch (JavaModelException e) {
			DuetModulePlugin.logException(e);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}		
		// Reached when reading a property, the manifest or a location throws; the error is logged
		// and fInitialDes keeps whatever value it had by then.
		return StructuredSelection.EMPTY;
	}	
	
	// Reads the active workbench window's selection rather than a selection argument. Each
	// resource or Java element is added and then rewrites fInitialDes from its own project's
	// bundle name (BUNDLE qualifier, else manifest), so with several selected items the last one
	// decides the destination. Other kinds of objects are skipped, and a failure on one item is
	// logged while the loop continues.
	protected IStructuredSelection getValidSelection(boolean bJarPackage) {
		ISelection currentSelection = JavaPlugin.getActiveWorkbenchWindow().getSelectionService().getSelection();
		if (currentSelection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection= (IStructuredSelection) currentSelection;
			List<?> selectedElements= new ArrayList<Object>(structuredSelection.size());

			for (Iterator<?> iter= structuredSelection.iterator(); iter.hasNext();) {
				try
				{
					IPreferenceStore prefStore = DuetModulePlugin.getDefault().getPreferenceStore();
					String defaultJarLocation= prefStore.getString(DuetModulePreferencePage.OUTPUT_LOCATION);
					QualifiedName name = null;
					Object selectedElement= iter.next();
					
					if (selectedElement instanceof IResource) {
						addResource(selectedElements, (IResource)selectedElement);
						IResource resource = (IResource)selectedElement;						
						IProject project= resource.getProject();
						name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
						String strBundleName = bundleName(project, name);
						if(defaultJarLocation != null && defaultJarLocation.length() != 0)
						{
							fInitialDes = defaultJarLocation + DuetUtility.FILESEP + strBundleName + ".jar";
						} else {
							fInitialDes = project.getLocation().toString() + DuetUtility.FILESEP + strBundleName + ".jar";
						}//end if-else(defaultJarLocation != null && defaultJarLocation.length() != 0)
						if(bJarPackage){
							name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.QUICKPACK_QUALIFIER);
							fJarPackage = (DuetJarPackageData) project.getSessionProperty(name);
						}						
					} else if (selectedElement instanceof IJavaElement) {
						IJavaElement javaElement = (IJavaElement) selectedElement;
						IJavaProject project = javaElement.getJavaProject();
						addJavaElement(selectedElements, javaElement);
						name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.BUNDLE_QUALIFIER);
						String strBundleName = bundleName(project.getProject(), name);
						if(defaultJarLocation != null && defaultJarLocation.length() != 0)
						{
							fInitialDes = defaultJarLocation + DuetUtility.FILESEP + strBundleName + ".jar";
						} else {
							fInitialDes = project.getCorrespondingResource().getLocation().toString() + "/" + strBundleName + ".jar";
						}//end if-else(defaultJarLocation != null && defaultJarLocation.length() != 0)

						if(bJarPackage){
							name = new QualifiedName(DuetUtility.AMX_QUALIFIER, DuetUtility.QUICKPACK_QUALIFIER);
							// Session properties are read from the project's underlying resource,
							// which is where getSessionProperty lives.
							fJarPackage = (DuetJarPackageData) project.getCorrespondingResource().getSessionProperty(name);
						}

					}
				} catch (JavaModelException e) {
					DuetModulePlugin.logException(e);
				} catch (CoreException e) {
					DuetModulePlugin.logException(e);
				}
			}
			
			return new StructuredSelection(selectedElements);
		}
		// A non-structured selection, such as a text selection, gives an empty selection and
		// leaves fInitialDes as it was.
		return StructuredSelection.EMPTY;
	}	
	
	// The BundleName property, or when it is unset the manifest's Bundle-Name.
	private static String bundleName(IProject project, QualifiedName name) throws CoreException {
		String strBundleName = project.getPersistentProperty(name);
		return strBundleName == null || strBundleName.length() == 0 ? DuetUtility.getBundleNameFromManifest(project) : strBundleName;
	}

	// Starts from an existing package description: its elements become the selection, and no
	// destination is computed, so the JAR location already in jarPackage stays.
	public void init(IWorkbench workbench, DuetJarPackageData jarPackage) {
		Assert.isNotNull(workbench);
		Assert.isNotNull(jarPackage);
		fJarPackage= jarPackage;
		setInitializeFromJarPackage(true);
		fSelection= new StructuredSelection(fJarPackage.getElements());
		setWindowTitle(DuetPluginMessage.getString("JarPackageWizard.windowTitle")); //$NON-NLS-1$
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_JAR_PACKAGER);
		setNeedsProgressMonitor(true);
	}
	
	public void init(IWorkbench workbench, IProject project) 
	{
		fProject=project;
		// Refreshes before properties and the manifest are read, so edits made outside the
		// workspace are seen.
		refreshProject(); //resource visibility 
   
		fSelection= getSelectedElements(false, project);
		// The package must be created after getSelectedElements, because the destination that call
		// writes into fInitialDes is copied into its JAR location below.
		fJarPackage= new DuetJarPackageData();
		
		setInitializeFromJarPackage(false);

		fJarPackage.setJarLocation(new Path(fInitialDes));
		
		setWindowTitle(DuetPluginMessage.getString("JarPackageWizard.windowTitle"));
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_JAR_PACKAGER);
		setNeedsProgressMonitor(true);
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		// find all top-level selected resources
		fSelection= getValidSelection(false);
		// getValidSelection reads the window's selection itself and sets fInitialDes before that
		// value is applied to the new package below.
		fJarPackage= new DuetJarPackageData();

		setInitializeFromJarPackage(false);

		fJarPackage.setJarLocation(new Path(fInitialDes));

		setWindowTitle(DuetPluginMessage.getString("JarPackageWizard.windowTitle")); //$NON-NLS-1$
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_JAR_PACKAGER);
		setNeedsProgressMonitor(true);
	}

	public void initFromJar(IWorkbench workbench, IStructuredSelection selection) 
	{
		// Here fJarPackage comes only from the session property read in getValidSelection, taken
		// from the last matching element's project, and the computed destination is not applied to
		// it.
		fSelection= getValidSelection(true);
		setInitializeFromJarPackage(true);
		setWindowTitle(DuetPluginMessage.getString("JarPackageWizard.windowTitle")); //$NON-NLS-1$
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_JAR_PACKAGER);
		setNeedsProgressMonitor(true);
	}
	
	public boolean isInitializingFromJarPackage() {
		return fInitializeFromJarPackage;
	}

	public boolean performFinish() 
	{
		// Copies the page's current input into fJarPackage before the export runnable is created
		// from it.
		fJarPackageWizardPage.updateModel(true);
				
		// A failed or cancelled export returns false, which keeps the wizard open and skips the
		// settings and page-finish steps below.
		if (!executeExportOperation(fJarPackage.createAMXJarExportRunnable(getShell(), null, null)))
			return false;
		
		if(fHasNewDialogSettings){
			IDialogSettings workbenchSettings= JavaPlugin.getDefault().getDialogSettings();
			IDialogSettings section= workbenchSettings.getSection(DIALOG_SETTINGS_KEY);
			// Creates the section the constructor did not find, so later runs of this wizard reuse
			// it.
			section= workbenchSettings.addNewSection(DIALOG_SETTINGS_KEY);
			setDialogSettings(section);
		}
		
		IWizardPage[] pages = this.getPages();
		// Picks the bundle page by position: the second page when there are two, otherwise the
		// only one; with any other count, no page is finished.
		if(pages.length == 2)
		{
			PackBundleWizardPage page = (PackBundleWizardPage)pages[1];
			page.finish();
		} else if(pages.length == 1){
			PackBundleWizardPage page = (PackBundleWizardPage)pages[0];
			page.finish();
		}
		
		return true;
	}	
	
	// Errors are printed and not rethrown, so a failed refresh never stops init or the export.
	public void refreshProject() {
		try {			
			//resource visibility
			if(fProject != null)
				fProject.refreshLocal(IResource.DEPTH_INFINITE , null);
		} catch(CoreException e){
			e.printStackTrace();
		}
	}	
	
	// initial destination path of the JAR
	private String fInitialDes = "";	
	
	void setInitializeFromJarPackage(boolean state) {
		fInitializeFromJarPackage= state;
	}
	

}
