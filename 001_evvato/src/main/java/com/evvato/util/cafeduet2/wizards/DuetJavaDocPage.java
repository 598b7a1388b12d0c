/*
 * Shows a checkbox tree of methods gathered from a project's device class and its superclasses,
 * grouped under each declaring class, and saves the checked items to a metadata document. The
 * first time the page becomes visible, UpdateList collects the public, non-static, non-abstract,
 * non-final methods and passes them to init. init builds the content provider and the sorter, then
 * pre-checks methods whose labels match strings read through DeviceMetadataXML. Tree listeners and
 * the two buttons copy the checked items into fCheckedElements. createJavaDocElement writes that
 * cache through the same DeviceMetadataXML instance, so it does nothing until init has run.
 */
package com.evvato.util.cafeduet2.wizards;

import com.evvato.util.cafeduet2.jarEncrypt.DeviceMetadataXML;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.w3c.dom.Element;

//This is a wizard page with a tree viewer to allow developers to select
//which methods override from the device classes.

public class DuetJavaDocPage extends WizardPage {

	private static final String PAGE_NAME = "DuetJavaDocWizardPage"; //$NON-NLS-1$
	private static final String GENERIC_SERVLET="GenericServlet";
	private static final String HTTP_SERVLET="HttpServlet";
	private static final String OBJECT_CONST="Object";
	private static final String MODULE_CONST="Module";
	private static final String SERVICE="Service";
	private static final int HEIGHT_HINT=270;
	/**
	 * Label flags for JavaElementLabels.getMethodLabel. The same flags build the labels that
	 * createMethodSignature compares with the stored strings, so changing them changes which
	 * stored entries match.
	 */
	public static final int METHOD_FLAG =2097153;
	private SelectMethodContentProvider fContentProvider;
	private ISelectionStatusValidator fValidator=null;
	private CheckboxTreeViewer listViewer;
	private String fDeviceClass="";
	private IProject fProject=null;
	/**
	 * Cache of the checked tree items, both IType rows and IMethod rows. It starts as an empty
	 * array, so getCheckedElements never returns null even before the tree is filled.
	 */
	private Object[] fCheckedElements=new Object[0];
	/**
	 * Set after the first UpdateList call that throws no exception, including the early return
	 * when no device class type is found. If UpdateList throws, the flag stays false and the next
	 * showing tries again.
	 */
	private boolean fInitialized=false;
	/**
	 * Created in restoreCheckedItems, so it stays null until init has run. createJavaDocElement
	 * and getJavaDocXMLElement test for that.
	 */
	private DeviceMetadataXML fDeviceXML=null;
	private String fJavaDocTempFile="";
	
	/**
	 * The root rows are the types array given at construction. The children of a type are the
	 * methods whose declaring type equals it, and methods have no children.
	 */
	private static class SelectMethodContentProvider implements ITreeContentProvider {
		private final String SETTINGS_SECTION = "DuetJavaDocDialog";	//$NON-NLS-1$
		
		private Object[] fTypes;
		private IMethod[] fMethods;
		private final Object[] fEmpty = new Object[0];
		private ContainerCheckedTreeViewer fViewer;
		
		public SelectMethodContentProvider(IMethod[] methods, Object[] types) {
			fMethods=methods;
			fTypes=types;
		}
		
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof IType) {
				// Every call scans the whole method array, and hasChildren calls this for each
				// node. The cost per node therefore grows with the total number of methods.
				ArrayList result = new ArrayList(fMethods.length);
				for (int i=0; i < fMethods.length; i++) {
					if (fMethods[i].getDeclaringType().equals(parentElement)) 
						result.add(fMethods[i]);
				}
				return result.toArray();
			}			
			return fEmpty;	
		}
	
		public Object getParent(Object element) {
			if (element instanceof IMethod) {
				return ((IMethod) element).getDeclaringType();
			}
			return null;
		}
		
		public boolean hasChildren(Object element) {
			if (getChildren(element).length > 0)
				return true;
			return false;
	
		}
	
		public Object[] getElements(Object inputElement) {
			return fTypes;
		}
		
		public void dispose() {
			
		}
		
		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// The page's viewer is created as a ContainerCheckedTreeViewer, so this cast holds for
			// it.
			fViewer= (ContainerCheckedTreeViewer) viewer;
		}
	}

		
	/**
	 * Orders type rows by their position in fAllTypes, which holds the hierarchy's focus type
	 * followed by its supertypes in getAllSupertypes order. For example, with fAllTypes = [Dev,
	 * Base], compare(Base, Dev) meets Dev first at i=0, matches e2 and returns 1, so Base sorts
	 * after Dev. Any pair that is not two types falls to ViewerSorter's default ordering.
	 */
	private static class OverrideMethodSorter extends ViewerSorter {
	
		private IType[] fAllTypes;
	
		public OverrideMethodSorter(ITypeHierarchy typeHierarchy) {
			IType curr= typeHierarchy.getType();
			IType[] superTypes= typeHierarchy.getAllSupertypes(curr);
			fAllTypes= new IType[superTypes.length + 1];
			fAllTypes[0]= curr;
			System.arraycopy(superTypes, 0, fAllTypes, 1, superTypes.length);
		}
	
		/*
		 * @see ViewerSorter#compare(Viewer, Object, Object)
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof IType && e2 instanceof IType) {
				if (e1.equals(e2)) {
					return 0;
				}
				for (int i= 0; i < fAllTypes.length; i++) {
					IType curr= fAllTypes[i];
					if (curr.equals(e1)) {
						return -1;
					}
					if (curr.equals(e2)) {
						return 1;
					}
				}
				return 0; // should never happen
			}
			return super.compare(viewer, e1, e2);
		}
	}
	
	private class SelectMethodValidator implements ISelectionStatusValidator {
		/**
		 * Counts only IMethod items, so checked type rows alone give an ERROR status with an empty
		 * message. One method or several gives an INFO status built from a message key and the
		 * count.
		 */
		public IStatus validate(Object[] selection) {
			
			int count=0;
			for (int i=0; i < selection.length; i++) {
				if (selection[i] instanceof IMethod)
					count++;
			}
			if (count == 0) {
				return new Status(IStatus.ERROR, DuetModulePlugin.PLUGIN_ID, "");
			}
			String message;
			if (count == 1) {
				message = DuetPluginMessage.getFormattedString("DeviceClassPage.selectioninfo.one", String.valueOf(count));
			}
			else {
				message = DuetPluginMessage.getFormattedString("DeviceClassPage.selectioninfo.more", String.valueOf(count));
			}
			return new Status(IStatus.INFO, DuetModulePlugin.PLUGIN_ID, message);
		}	
	}
	
	// Wizard page that lets the user pick the methods of the module's
	// device class that are described in the metadata.
	public DuetJavaDocPage(IProject project, Object[] strTempFiles, String strDeviceTempFile) {
		super(PAGE_NAME);
		fProject=project;
		fJavaDocTempFile=strDeviceTempFile;
		setTitle("Select Methods");
		setDescription("Select the methods that this module supports so other AMX applications (like Visual Architect)\r\n" +
				"can make smart decisions based upon metadata information.");
	}
	
	/**
	 * Builds the tree and the buttons. The tree stays empty until setVisible triggers UpdateList.
	 */
	public void createControl(Composite parent) {
	 	// create main composite for dialog
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		initializeDialogUnits(parent);
		GridLayout layout = new GridLayout();
		layout.verticalSpacing=25;
		composite.setLayout(layout); 
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createTreeViewer(composite);
		addSelectionButtons(composite);

		setErrorMessage(null);
		setMessage(null);
		setControl(composite);
		Dialog.applyDialogFont(composite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.evvato.duet.module.doc.user.method_override");
	}
	
	protected void createTreeViewer(Composite parent) {
		// ContainerCheckedTreeViewer links the check state of parents and children. Checking a
		// type checks all its methods, and checking only some of them grays the type.
		listViewer = new ContainerCheckedTreeViewer(parent, SWT.BORDER);
		GridData gridData= new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint= HEIGHT_HINT;
		listViewer.getTree().setFont(parent.getFont());	
		listViewer.getControl().setLayoutData(gridData);
		// The checked set can change through clicks or through selection, so both listeners
		// refresh the cache from the viewer.
		listViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				fCheckedElements=listViewer.getCheckedElements();
			}
		});
		listViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				fCheckedElements=listViewer.getCheckedElements();
			}
		});
	}
		
	private void addSelectionButtons(Composite composite) {
		Composite buttonComposite= new Composite(composite, SWT.RIGHT);
		buttonComposite.setFont(composite.getFont());
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		buttonComposite.setLayout(layout);
		GridData data= new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		data.grabExcessHorizontalSpace= true;
		buttonComposite.setLayoutData(data);
			
		Button selectButton= createButton(buttonComposite, IDialogConstants.SELECT_ALL_ID , "Select All");	
		
		SelectionListener listener= new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Checking the root type rows lets ContainerCheckedTreeViewer check every method
				// beneath them. The cache is refreshed by hand because programmatic check changes
				// do not notify the check-state listener.
				// Without a device class type the list was never filled and there is nothing to check.
				if (fContentProvider != null)
					listViewer.setCheckedElements(fContentProvider.getElements(null));
				fCheckedElements=listViewer.getCheckedElements();
			}
		};
		
		selectButton.addSelectionListener(listener);
			
		Button deselectButton= createButton(buttonComposite, IDialogConstants.DESELECT_ALL_ID, "Deselect All");	
		listener= new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Clears every check. The cache is then refreshed by hand, because setting checks
				// in code notifies no check-state listener.
				listViewer.setCheckedElements(new Object[0]);
				fCheckedElements=listViewer.getCheckedElements();
			}
		};
		deselectButton.addSelectionListener(listener);
	}	
		
	protected Button createButton(Composite composite, int id, String message) {
		Button button= new Button(composite, SWT.PUSH);
		GridData data= new GridData(GridData.FILL_HORIZONTAL);
		button.setText(message);
		button.setData(new Integer(id));
		data.heightHint= convertVerticalDLUsToPixels(IDialogConstants.BUTTON_HEIGHT);
		int widthHint= convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		// The width is at least the standard dialog button width in pixels. It grows when the
		// label's natural width is larger.
		data.widthHint= Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		return button;
	}
		
	public void setVisible(boolean visible) {
  		try	{
  			// Deferred until the page is first shown, because listViewer exists only after
  			// createControl. Later showings keep the user's checks instead of rebuilding the list.
  			if (visible && !fInitialized)	{
  				UpdateList();
  				fInitialized=true;
  			}
  		}
  		catch(CoreException e) {
  			DuetModulePlugin.logException(e);
   		}
		super.setVisible(visible);
		if (visible) {
			// Runs after super.setVisible so the tree is showing when it takes focus.
			listViewer.getTree().setFocus();
		}
	}
	
	public void UpdateList() throws CoreException {
		// Need to get all the methods that are part of the device class of the module.  If a method
		// is overwritten, then there should be two in the list, the parent and the child that
		// overrides it.
 		if (DuetModulePlugin.getDefault().isDebugging()) {
 			System.out.println("DuetJavaDocPage: UpdateList");
 		}
 		
		// Never reassigned, so the tests below that read it reduce to whether the method's
		// declaring type differs from type.
		boolean isSubType=false;
		IJavaProject project = JavaCore.create(fProject);
		String superClass=DuetUtility.findDeviceClassFromProject(fProject);
		if (DuetModulePlugin.getDefault().isDebugging()) {
 			System.out.println("DuetJavaDocPage: UpdateList superClass = " + superClass);
 		}
		if (project == null) {
			if (DuetModulePlugin.getDefault().isDebugging())
				System.out.println("DuetJavaDocPage: UpdateList project == null");
		}
		// findType takes a fully qualified name, so superClass must be given in that form for the
		// lookup to succeed.
		IType type=project.findType(superClass);
		if (type == null) {
			// Since we could not find the Super Class for the module, we need to return.
			// The most likely cause is that the module does not have any content in it yet.
	 		if (DuetModulePlugin.getDefault().isDebugging()) 	
				System.out.println("DuetJavaDocPage: UpdateList type == null");
			return;
		}
		
		fDeviceClass=type.getElementName();
		// Used here for the superclass chain, and also by init's sorter to order the type rows.
		ITypeHierarchy hierarchy=type.newTypeHierarchy(null);
			
		
		List allMethods= new ArrayList();
		List toImplement= new ArrayList();
		// Get all the methods from the current class the module is based off of.
		IMethod[] typeMethods=type.getMethods();
		for (int i=0; i < typeMethods.length; i++) {
			IMethod curr=typeMethods[i];
			if (!curr.isConstructor() && !Flags.isAbstract(curr.getFlags()) 
										&& !Flags.isStatic(curr.getFlags())
										&& Flags.isPublic(curr.getFlags()))
				allMethods.add(curr);
		}
		// Now get all the methods from the super types if they are declared public
		IType[] theTypes=hierarchy.getAllSuperclasses(type);
		ArrayList list=new ArrayList();
		// Seed the list with the type.
		list.add(type);
		for (int j=0; j < theTypes.length; j++) {
			String name = theTypes[j].getElementName();
			// The match is on the simple name with case ignored. A superclass with one of these
			// names is skipped whatever its package, and its methods are not offered.
			if (!(name.equalsIgnoreCase(GENERIC_SERVLET) || name.equalsIgnoreCase(HTTP_SERVLET) || 
					name.equalsIgnoreCase(SERVICE) || name.equalsIgnoreCase(OBJECT_CONST) ||
					name.equalsIgnoreCase(MODULE_CONST)))
				list.add(theTypes[j]);
		}
		
		// Make sure the current type is at the start of the list.
		IType[] superTypes=new IType[list.size() + 1];
		// list was already seeded with type, so type sits at index 0 and again at index 1. The
		// loop below therefore visits it twice.
		superTypes[0] = type;
		for (int i=0; i < list.size(); i++) {
			superTypes[i + 1] = (IType)list.get(i);
		}
		
		for (int i=0; i < superTypes.length; i++) {
			IMethod[] methods=superTypes[i].getMethods();
			for (int k=0; k < methods.length; k++) {
				IMethod curr=methods[k];
				if (!curr.isConstructor() && !Flags.isAbstract(curr.getFlags()) 
										&& !Flags.isStatic(curr.getFlags())
										&& Flags.isPublic(curr.getFlags())) {
					// Types are visited from the device class upward. Whenever
					// DuetUtility.findMethod finds a match among the methods gathered so far, the
					// entry gathered earlier is kept and this one is dropped.
					if (DuetUtility.findMethod(curr, allMethods) == null)
						allMethods.add(curr);
				}
			}
		}
		
		for (int i=0; i < allMethods.size(); i++) {
			IMethod curr=(IMethod) allMethods.get(i);
			if (Flags.isAbstract(curr.getFlags())) {
				if (isSubType || !type.equals(curr.getDeclaringType())) {
					toImplement.add(curr);
				}
			} else if (curr.getDeclaringType().isInterface()) {
				if (isSubType || !type.equals(curr.getDeclaringType())) {
					toImplement.add(curr);
				}
			}
		}
		
		IMethod[] toImplementArray= (IMethod[]) toImplement.toArray(new IMethod[toImplement.size()]);

		// Walks backwards so that removing by index does not shift entries the loop has yet to
		// visit. Final methods are dropped from the choices.
		for (int i= allMethods.size() - 1; i >= 0; i--) {
			IMethod curr= (IMethod) allMethods.get(i);
			if (Flags.isFinal(curr.getFlags())) {
				allMethods.remove(i);
			}
		}
		
		IMethod[] choice= (IMethod[])allMethods.toArray(new IMethod[allMethods.size()]);
    	init(choice, toImplementArray, hierarchy);
	}

	public void init(IMethod[] methods, IMethod[] defaultSelected, ITypeHierarchy typeHierarchy) {
 		if (DuetModulePlugin.getDefault().isDebugging()) {
 			System.out.println("DuetJavaDocPage: init");
 		}
 		
		// Root rows are the distinct declaring types that are classes, and the HashSet removes
		// duplicates. A method whose declaring type is not a class, or whose isClass check throws,
		// gets no root row.
		HashSet types= new HashSet(methods.length);
		for (int i=0; i < methods.length; i++) {
			IType tempType=methods[i].getDeclaringType();
			try {
				if (tempType.isClass())
					types.add(tempType);
				}
				catch(JavaModelException e) {
					DuetModulePlugin.logException(e);
				}
		}
		Object[] typesArrays=types.toArray();


		// Sorting the root array here puts the device class first when it has methods. That is the
		// row typesArrays[0] that the fallback below checks. The same sorter is then installed on
		// the viewer.
		ViewerSorter sorter= new OverrideMethodSorter(typeHierarchy);
		sorter.sort(null, typesArrays);	
		
		ILabelProvider lprovider=new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		
		fContentProvider= new SelectMethodContentProvider(methods, typesArrays);
		fValidator= new SelectMethodValidator();
		
		listViewer.setContentProvider(fContentProvider);
		listViewer.setLabelProvider(lprovider);	
		listViewer.setSorter(sorter);
		// The input object is ignored, because getElements always returns the types array.
		listViewer.setInput(this);
		
		// Null means the metadata document could not be read. In that case the first root, if
		// there is one, is checked, which also checks all of its methods. An empty array means the
		// document was read but nothing matched, and the tree is left unchecked.
		Object[] checkedlist=restoreCheckedItems(methods);
		if (checkedlist == null && typesArrays.length > 0) {
			listViewer.setChecked(typesArrays[0], true);
		}
			
		// setCheckedElements replaces the whole check state, and the container viewer then checks
		// or grays each parent type to match its methods.
		if (checkedlist != null && checkedlist.length > 0)
			listViewer.setCheckedElements(checkedlist);
		else if (checkedlist== null || checkedlist.length != 0) {
			if (typesArrays != null && typesArrays.length > 0)
				listViewer.setChecked(typesArrays[0], true);
			else
				listViewer.setCheckedElements(typesArrays);
		}
		// Checks made here notify no listener, so the cache that createJavaDocElement writes is
		// refreshed by hand, as Select All does.
		fCheckedElements=listViewer.getCheckedElements();
	}
	
	private Object[] restoreCheckedItems(IMethod[] methods) {
		// Each call builds a new DeviceMetadataXML for the temp file. This is the instance that
		// later writes the checked items back.
		fDeviceXML=new DeviceMetadataXML(getProject(), fJavaDocTempFile, false);
		
		if (fDeviceXML != null) {
			// A failed read returns null. init treats that differently from a successful read that
			// matched nothing.
			if (fDeviceXML.readDocument()) {
				Object[] objs=fDeviceXML.getMethodsList();
				return createMethodSignature(objs, methods);
			}
			else {
				if (DuetModulePlugin.getDefault().isDebugging()) {
					System.out.println("DuetJavaDocPage: fDeviceXML.readDocument() == false");
				}
			}
		}
		else {
			if (DuetModulePlugin.getDefault().isDebugging()) {
				System.out.println("DuetJavaDocPage: fDeviceXML == null");
			}
		}
		return null;
	}
	
	/**
	 * For each stored string, it builds every method's label with METHOD_FLAG and adds each method
	 * whose label equals the string, ignoring case. Each stored item must be a String, or the cast
	 * throws. With two stored strings where only one matches a single method, the result has one
	 * element. A string repeated in the document adds the same method twice.
	 */
	public Object[] createMethodSignature(Object[] objs, IMethod[] methods) {
		ArrayList checkedList=new ArrayList();
		for (int i=0; i < objs.length; i++) {
			String strObj=(String)objs[i];
			
			for (int j=0; j < methods.length; j++) {
				StringBuffer buf=new StringBuffer();
				JavaElementLabels.getMethodLabel(methods[j], METHOD_FLAG, buf);
				String strName=buf.toString();
				if (strName.compareToIgnoreCase(strObj) == 0)
					checkedList.add(methods[j]);
			}
		}
		
		return checkedList.toArray();		
	}
	
	/**
	 * Returns the cache, which can hold IType rows as well as methods.
	 */
	public Object[] getCheckedElements() {
		return fCheckedElements;
	}
	
	public IProject getProject() {
		return fProject;
	}
	
	/**
	 * Returns false when init never ran, for example when the page was never shown or no device
	 * class type was found. Otherwise it writes the cached checked items, types included.
	 */
	public boolean createJavaDocElement() {
		if (fDeviceXML == null)
			return false;
		
		fDeviceXML.writeDocument(getCheckedElements());

		return true;
	}
	
	/**
	 * Gives null before init has created the document object.
	 */
	public Element getJavaDocXMLElement() {
		if (fDeviceXML != null) {
			return fDeviceXML.getDeviceClassElement();
		}
		return null;
	}
}
