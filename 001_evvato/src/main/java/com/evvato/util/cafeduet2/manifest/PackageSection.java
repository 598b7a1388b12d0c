/*
 * Shows the package tokens of one manifest header as an editor form section: Import-Package when
 * mode is 1, Export-Package otherwise. Each token becomes a Text2CheckField row, kept in fileMap
 * under the full token string. Checking rows collects tokens in removeEntries and enables Remove,
 * which deletes them from the entry and rebuilds the rows. Add opens a selection dialog listing
 * packages from library jars (import) or the first source folder (export), minus names already
 * present. The handleUpdate and regenerate methods resync the entry with the project's classpath
 * by adding, re-versioning or dropping tokens, and the static helpers build the same package lists
 * without any widgets.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormSection;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.misc.DuetPluginMessage;
import com.evvato.util.cafeduet2.misc.DuetUtility;
import com.evvato.util.cafeduet2.misc.ListSelectDialog;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;
import com.evvato.util.cafeduet2.wizards.ContentPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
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

/**
 * 
 * packagesection for export package and import package
 * 
 * 
 */

public class PackageSection extends DuetFormSection {

    /**
     * Package names matched exactly, and case-sensitively, by isDefaultPackage. In import mode,
     * processPackages builds the rows for these names with the check flag false. For library files
     * that isPlatformFile accepts, only these names are re-versioned by the import update or
     * collected by regenerateImportPackage.
     */
    public static final String [] DEFAULT_PACKAGE =
    {
        "org.osgi.service.http",
        "org.osgi.service.device",
        "com.evvato.duet.driver",        
        "com.evvato.duet.da",
        "com.evvato.duet.core.osgi",
        "com.evvato.duet.devicesdk",
        "com.evvato.duet.devicesdk.base",
        "com.evvato.duet.devicesdk.component",
        "com.evvato.duet.devicesdk.type",
        "com.evvato.duet.devicesdk.utilities",
        "com.evvato.duet.util.metadata",
        "com.evvato.duet.util"
    };
    

    /**
     * 
     * FG_DOT
     *
     * 
     */
    public static final char FG_DOT = '.';
    
    /**
     * 
     * STR_DOT
     * 
     * 
     */
    public static final String STR_DOT = ".";

    /**
     * 
     * COLOR_WHITE white color
     * 
     * 
     */
    private static final int COLOR_WHITE = 0xff;

    /**
     * 
     * the section type
     * 
     * 
     */
    private int mode;

    /**
     * 
     * library image
     * 
     * 
     */
    private Image libraryImage;

    /**
     * 
     * white color
     * 
     * 
     */
    private Color whiteColor;

    /**
     * 
     * parent container
     * 
     * 
     */
    private Composite container;

    /**
     * 
     * add button
     * 
     * 
     */
    private Button addButton;

    /**
     * 
     * remove button
     * 
     * 
     */
    private Button removeButton;

    /**
     * 
     * entry parent container
     * 
     * 
     */
    private Composite entryParent;

    /**
     * 
     * form toolkit
     * 
     * 
     */
    private FormToolkit factory;

    /**
     * 
     * new entry
     * 
     * 
     */
    private Text2CheckField newEntry;

    /**
     * 
     * check fields adapter
     * 
     * 
     */
    private CheckFieldsAdapter adapter;

    /**
     * 
     * the entries checked for removal
     * 
     * 
     */
    private Vector<String> removeEntries = new Vector<String>();
    
    /**
     * Starts true and is overwritten from the model in the constructor and on every
     * getManifestEntry call. When false, Add is created disabled and addNewEntry fills every row
     * with both of its flags false.
     */
    private boolean fEditable = true;
    
    //map between the package and the field
    private Map fileMap = new HashMap();

    /**
     * constructor
     * 
     * @param page parent
     * @param parent parent 
     * @param mode section type
     */
    public PackageSection(ManifestGeneralPage page, Composite parent, int mode)
    {
        // The section is created expanded, with a twistie and a description line. The expanded
        // state is set again below, depending on whether the entry has tokens.
        super(page, parent, Section.DESCRIPTION | Section.TWISTIE | Section.EXPANDED);
        this.mode = mode;
        // Mode 1 gets the import texts and any other value gets the export texts. Note that
        // getManifestEntry and regenerate act only on modes 1 and 2.
        if (mode == 1)
        {
            getSection().setText(DuetPluginMessage.getString("PackageSec.importTitle"));
            getSection().setDescription(DuetPluginMessage.getString("PackageSec.importDescription"));
        }
        else
        {
            getSection().setText(DuetPluginMessage.getString("PackageSec.exportTitle"));
            getSection().setDescription(DuetPluginMessage.getString("PackageSec.exportDescription"));
        }
        // A shared platform image, so this section never disposes it. The white color below is
        // created here, so dispose must release it.
        libraryImage = JavaUI.getSharedImages().getImage(org.eclipse.jdt.ui.ISharedImages.IMG_OBJS_PACKAGE);
        adapter = new CheckFieldsAdapter();
        whiteColor = new Color(null, COLOR_WHITE, COLOR_WHITE, COLOR_WHITE);
        IManifestModel model = (IManifestModel) getPage().getModel();
        // A missing model leaves the section editable by default until getManifestEntry reads the
        // model again.
        if (model != null)
            fEditable = model.isEditable();
        // getManifestEntry may create an empty header through processEntry, so a header with no
        // tokens is treated the same as an absent one: the section starts collapsed.
        IManifestEntry entry = getManifestEntry(); 
        if (entry != null && entry.tokenNum() > 0)
            getSection().setExpanded(true);
        else
        {
            getSection().setExpanded(false);
        }        
        // This call must come last, because initialize and refresh, run from createClient, already
        // use mode, adapter, whiteColor, libraryImage and fEditable to build the rows.
        createClient(getSection(), page.getEditor().getToolkit());
    }

    /**
     * update the title
     * 
     */
    private void updateTitle()
    {
        // No entry means no manifest or mode outside 1 and 2, and the title then keeps its current
        // text.
        IManifestEntry entry = getManifestEntry();
        if (entry == null)
            return;
        String [] tokens = entry.getTokens();
        String title = ""; //$NON-NLS-1$
        // The count is the number of tokens as a string; for example, an entry with three tokens
        // passes "3" into the formatted message. This runs after every add, rebuild and update, so
        // the title follows the entry.
        if (mode == 1)
            title = DuetPluginMessage.getFormattedString("PackageSec.importEntries", String.valueOf(tokens.length));
        else
        {
            title = DuetPluginMessage.getFormattedString("PackageSec.exportEntries", String.valueOf(tokens.length));
        }
        getSection().setText(title);
    }

    /**
     * can be pasted
     * 
     */
    public boolean canPaste(Clipboard clipboard)
    {
        // Paste is offered whenever the clipboard holds any text, whatever that text contains.
        if (clipboard.getContents(TextTransfer.getInstance()) != null)
            return true;
        return false;
    }

    /**
     * add new entry
     * 
     * @param entry
     * @param token
     * @param bEnableCheck
     */
    private void addNewEntry(IManifestEntry entry, String token ,boolean bEnableCheck)
    {
        // Empty tokens produce no row. A null token would throw on equals, so callers must pass
        // non-null strings.
        if (entry == null || token.equals(""))
            return; 
        // Token1 is the name part, the part that isDefaultPackage and the export removal pass
        // compare against package names. Token2 is the rest, which goes into the version field
        // that validateText2Field checks.
        String token1 = ManifestEntry.parseToken1(token);   
        String token2 = ManifestEntry.parseToken2(token); 
        // newEntry holds only the most recently created row. The lasting reference to each field
        // is its fileMap entry.
        newEntry = new Text2CheckField(this, adapter, entry, 2);
        newEntry.setBothText(token1, token2);
        newEntry.setImage(libraryImage);
        newEntry.setColor(whiteColor);
        // When the model is not editable, bEnableCheck is ignored and both flags are false.
        if (fEditable)
            newEntry.doFillIntoGrid(entryParent, 4, bEnableCheck, fEditable);
        else
        {
            newEntry.doFillIntoGrid(entryParent, 4, fEditable, fEditable);
        }
        // The key is the full unparsed token. Whenever a token's version changes, the key must be
        // moved, as updateFileMap and the update handlers do, or the later lookups by token miss
        // the row.
        fileMap.put(token, newEntry);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#createClient(org.eclipse.ui.forms.widgets.Section,
     * org.eclipse.ui.forms.widgets.FormToolkit)
     */
    public void createClient(Section section, FormToolkit theFactory)
    {
        // The outer container has two columns: the row grid on the left, which fills the space,
        // and the button column on the right.
        factory = theFactory;
        container = theFactory.createComposite(section);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.numColumns = 2;
        layout.verticalSpacing = 4;
        container.setLayout(layout);
        // The row grid has four columns, matching the column count that addNewEntry passes to
        // doFillIntoGrid for each row.
        layout = new GridLayout();
        layout.numColumns = 4;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 4;
        layout.horizontalSpacing = 8;
        entryParent = factory.createComposite(container);
        entryParent.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        entryParent.setLayoutData(gd);
        // create a composite to hold button
        Composite buttonContainer = factory.createComposite(container);
        layout = new GridLayout();
        layout.marginHeight = 0;
        buttonContainer.setLayout(layout);
        gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_FILL);
        buttonContainer.setLayoutData(gd);
        // create an add button
        addButton = factory.createButton(buttonContainer, "Add...", SWT.PUSH);
        // Add follows editability only at creation time; a later change to fEditable does not
        // re-enable or disable it.
        addButton.setEnabled(fEditable);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        addButton.setLayoutData(gd);
        addButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleAdd();
            }
        });

        // create remove button
        removeButton = factory.createButton(buttonContainer, "Remove", SWT.PUSH);
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        removeButton.setLayoutData(gd);
        // Remove starts disabled. checkPressed enables it only while at least one row is checked,
        // and updateEntry disables it again.
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                handleRemove();
            }
        });

        // initialize must run after entryParent and removeButton exist, because its refresh goes
        // through updateEntry, which uses both.
        factory.paintBordersFor(container);
        initialize();
        // The container becomes the section's client only after its rows are built.
        section.setClient(container);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#dispose()
     */
    public void dispose()
    {
        // Undoes the listener registration made in initialize, then frees the color created in the
        // constructor before the superclass cleanup.
        IManifestModel model = (IManifestModel) getPage().getModel();
        if (model != null)
            model.removeModelChangedListener(this);
        if (!whiteColor.isDisposed())
            whiteColor.dispose();
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#refresh()
     */
    public void refresh()
    {
        // The rows are rebuilt from the model first, then the superclass refresh runs.
        updateEntry();
        super.refresh();
    }

    /**
     * just initialize
     * 
     */
    public void initialize()
    {
        // Registers for model events so that modelChanged can mark the section stale, then fills
        // the rows at once.
        IManifestModel model = (IManifestModel) getPage().getModel();
        if (model != null)
            model.addModelChangedListener(this);
        refresh();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#modelChanged(com.evvato.util.cafeduet2.editor.IModelChangedEvent)
     */
    public void modelChanged(IModelChangedEvent e)
    {
        // Only WORLD_CHANGED is acted on, and only by marking the section stale. Any other change
        // type leaves the rows as they are until the next refresh.
        int eventType = e.getChangeType();
        if (eventType == IModelChangedEvent.WORLD_CHANGED)
        {
            markStale();
            return;
        }
    }

    /**
     * update the section
     * 
     */
    public void updateEntry()
    {
        // This guard covers calls made before createClient builds the grid or after the widgets
        // are disposed.
        if (entryParent == null || entryParent.isDisposed())
            return;
        // All rows are disposed and rebuilt, unchecked, from the entry's current tokens.
        Control[] children = entryParent.getChildren();
        for (int i = 0; i < children.length; i++)
            children[i].dispose();
        // Check states lived in the disposed widgets, so pending removals are cleared and Remove
        // is disabled to match. fileMap is not cleared; addNewEntry puts each current token's new
        // field in place of the old one.
        removeEntries.removeAllElements();
        removeButton.setEnabled(false);
        // Rows are recreated in token order, then the title count and the grid layout are
        // refreshed.
        processPackages();
        updateTitle();
        entryParent.layout(true);
    }

    /**
     * 
     * import package content provider
     * 
     *
     */
    class ImportPackageContentProvider implements IStructuredContentProvider
    {
        /**
         * names
         */
        private ArrayList names = new ArrayList();
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object parent)
        {
            // Walks every library or variable classpath entry and the package fragments of its
            // roots. For each fragment, it asks packageExistInJar for a display string, and an
            // empty string skips the package. A CoreException is logged, and the strings gathered
            // so far are still returned.
            List<String> packages = new ArrayList<String>();
            IJavaProject project = null;
            // The page's editor is assumed to be a ModuleManifestEditor; the cast throws
            // ClassCastException otherwise.
            ModuleManifestEditor editor = (ModuleManifestEditor) ((PackageSection.this).getPage()).getEditor();
            IProject thisproject = editor.getProject();
            project = JavaCore.create(thisproject);
            try
            {
                IPackageFragmentRoot[] roots = null;
                IClasspathEntry[] entries = project.getRawClasspath();
                for (int i = 0; i < entries.length; i++)
                {
                    if ((entries[i].getEntryKind() == IClasspathEntry.CPE_LIBRARY) || (entries[i].getEntryKind() == IClasspathEntry.CPE_VARIABLE))
                    {
                        // The entry's raw path, as an OS string, is what packageExistInJar
                        // receives as the jar location.
                        String strLib = entries[i].getPath().toOSString();
                        roots = project.findPackageFragmentRoots(entries[i]);
                        for (int index = 0; index < roots.length; index++)
                        {
                            IJavaElement[] children = roots[index].getChildren();
                            for (int j = 0; j < children.length; j++)
                            {
                                if (children[j] instanceof IPackageFragment)
                                {
                                    IPackageFragment fragment = (IPackageFragment) children[j];
                                    // Skips the default package, fragments without Java resources,
                                    // and names already in the filter list, which holds the spec
                                    // names of the current tokens.
                                    if (!fragment.isDefaultPackage() && (fragment.containsJavaResources() == true)
                                            && !names.contains(fragment.getElementName()))
                                    {
                                        // handleAdd later reads these strings either as a bare
                                        // name or as name(version), by looking for parentheses.
                                        String strTemp = DuetUtility.packageExistInJar(strLib, fragment.getElementName(), true);
                                        if (strTemp.length() > 0)
                                            packages.add(strTemp);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (CoreException e)
            {
               DuetModulePlugin.logException(e);
            }
            return packages.toArray();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose()
        {

        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         * java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        /**
         * The filter list is kept by reference and is read on every getElements call.
         */
        public void setFilterString(ArrayList <String> tokens)
        {
           names = tokens;             
        }
    }

    /**
     * import package label provider
     * 
     *
     */
    class ImportPackageLabelProvider extends LabelProvider
    {
        /**
         * Elements from ImportPackageContentProvider are strings and are shown as they are;
         * anything else gets an empty label.
         */
        public String getText(Object element)
        {
            String name = ""; //$NON-NLS-1$
            if (element instanceof String)
            {
                name = (String) element;
            }
            return name;
        }
    }

    /**
     * Labels the package fragments from ExportPackageContentProvider with their element names
     * only, without versions.
     */
    class PackageLabelProvider extends LabelProvider
    {
        public String getText(Object element)
        {
            String name = ""; //$NON-NLS-1$
            if (element instanceof IJavaElement)
            {
                IJavaElement javaElement = (IJavaElement) element;
                name = javaElement.getElementName();
            }
            return name;
        }
    }

    class ExportPackageContentProvider implements IStructuredContentProvider
    {
        /**
         * names
         */
        private ArrayList <String> names = new ArrayList <String> ();
        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        @SuppressWarnings("unchecked")
        public Object[] getElements(Object parent)
        {
            // Returns null when no Java project handle is made. Otherwise it returns an array,
            // possibly empty, of IPackageFragment elements from the first source entry on the raw
            // classpath.
            List<IJavaElement> packages = null;
            IJavaProject project = null;
            ModuleManifestEditor editor = (ModuleManifestEditor) ((PackageSection.this).getPage()).getEditor();
            IProject thisproject = editor.getProject();
            project = JavaCore.create(thisproject);
            if (project == null)
                return null;
            packages = new ArrayList<IJavaElement>();
            try
            {
                IPackageFragmentRoot[] roots = null;
                IClasspathEntry[] entries = project.getRawClasspath();
                for (int i = 0; i < entries.length; i++)
                {
                    if (entries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE)
                    {
                        roots = project.findPackageFragmentRoots(entries[i]);
                        // The loop stops at the first source entry, so later source folders are
                        // never listed.
                        break;
                    }
                }
                if (roots != null)
                {
                    for (int i = 0; i < roots.length; i++)
                    {
                        IJavaElement[] children = roots[i].getChildren();
                        for (int j = 0; j < children.length; j++)
                        {
                            if (children[j] instanceof IPackageFragment)
                            {
                                IPackageFragment fragment = (IPackageFragment) children[j];
                                // Applies the same filter as the import provider, but keeps the
                                // fragment objects themselves, so handleAdd can read their names
                                // and spec versions.
                                if (!fragment.isDefaultPackage() && (fragment.containsJavaResources() == true)
                                        && !names.contains(fragment.getElementName()))
                                    packages.add(children[j]);
                            }
                        }
                    }
                }
            }
            catch (CoreException e)
            {
               DuetModulePlugin.logException(e);
            }
            return packages.toArray();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose()
        {

        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         * java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        /**
         * Same by-reference filter as in the import provider.
         */
        public void setFilterString(ArrayList<String> tokens)
        {
           names = tokens;             
        }
    }

    /**
     * handle add button
     * 
     */
    @SuppressWarnings("unchecked")
    private void handleAdd()
    {
        // The spec names of the current tokens form the filter list, so the dialog does not offer
        // packages the entry already names.
        IManifestEntry entry = getManifestEntry();
        if (entry == null)
            return;
        String [] tokens = entry.getTokens();
        ArrayList list = new ArrayList();
        for (int i = 0; i < tokens.length; i++)
            list.add(DuetUtility.getSpecName(tokens[i]));
        ListSelectDialog dialog = null;
        // Import mode lists package strings from the libraries; any other mode lists source
        // package fragments under the export title.
        if (mode == 1)
        {
            ImportPackageContentProvider provider = new ImportPackageContentProvider();
            provider.setFilterString(list);
            Shell parentShell = DuetModulePlugin.getActiveWorkbenchShell();
            dialog = new ListSelectDialog(parentShell, this, provider, new ImportPackageLabelProvider(),
                DuetPluginMessage.getString("PackageSec.selectPacImport"));
        }
        else
        {
            ExportPackageContentProvider provider = new ExportPackageContentProvider();
            provider.setFilterString(list);
            Shell parentShell = DuetModulePlugin.getActiveWorkbenchShell();
            dialog = new ListSelectDialog(parentShell, this, provider, new PackageLabelProvider(),
                DuetPluginMessage.getString("PackageSec.selectPacExport"));
        }

        // Only an OK result is applied. A null result returns with the entry unchanged.
        if (dialog.open() == Window.OK)
        {
            Object[] selection = dialog.getResult();            
            if (selection == null)
                return;
            try
            {
                for (int i = 0; i < selection.length; i++)
                {
                    Object element = selection[i];
                    // Export selections are package fragments. The token is the package name,
                    // merged with its spec version when getSpecVersion returns a non-empty one.
                    if (element instanceof IJavaElement)   
                    {                
                        IJavaElement javaElement = (IJavaElement) element; 
                        String name = javaElement.getElementName();
                        String version = DuetUtility.getSpecVersion(javaElement);
                        String content = name;                        
                        if (version.length() > 0)
                            content = ManifestEntry.mergeToken(name, version);
                        // A row is added only when addToken returns a non-negative index; any
                        // other result leaves the grid unchanged for this selection.
                        int index = entry.addToken(content);
                        
                        if (index >= 0) {
                            addNewEntry(entry, content , true);
                        }
                        
                    }                    
                    else if (element instanceof String)
                    {
                        // Import selections are strings in the form name(version) or a bare name.
                        String name = "";
                        String version = "";
                        String strTemp =(String)element;
                        // For example, "a.b(1.2)" gives name "a.b" and version "1.2". If there is
                        // a "(" but no ")", the name is cut at the "(" and the version stays
                        // empty.
                        int nameIndex = strTemp.indexOf("(");
                        if (nameIndex >= 0)
                        {
                            name = strTemp.substring(0,nameIndex);
                            int lastIndex = strTemp.lastIndexOf(")");
                            if (lastIndex >= 0)
                            {
                                version = strTemp.substring(nameIndex+1,lastIndex);                                
                            }

                        }
                        else
                        {
                            name = strTemp;
                            version = "";                            
                        }

                        if (version.length()  > 0)
                        {
                            // For example, name "a.b" with version "1.2" gives the token "a.b;
                            // specification-version=1.2".
                            strTemp = new StringBuilder(name).append("; ").append("specification-version").append("=").append(version).toString();
                        }
                        else
                            strTemp = name;                        
                        int index = entry.addToken(strTemp);                       
                        if (index >= 0) {
                            addNewEntry(entry, strTemp , true);
                        }                        
                        
                    }
                   
                }
            }
            catch (CoreException e)
            {
                // A CoreException from addToken ends the loop, so later selections are not added.
                // The dirty mark and relayout below still run.
                DuetModulePlugin.logException(e);
            }
            // This runs for any non-empty selection, even if addToken refused every token.
            if (selection.length > 0)
            {
                markDirty();
                reflow();
                entryParent.layout(true);
                updateTitle();
            }
        }
    }
    
    /**
     * The element argument is not read. The result is the Bundle-Version header's tokens joined by
     * getTokenString, or an empty string when the model, manifest or header is missing.
     * handleUpdateforExportPackage uses it as every package's version.
     */
    public String getCurrentBundleVersion(IJavaElement element)
    {
       IManifestModel model = (IManifestModel) getPage().getModel();
       IManifest manifest = null;
       String strVersion = "";  
       if (model != null)
           manifest = model.getManifest();
       if(manifest != null)
       {
          IManifestEntry entry = null;        
          entry = manifest.getEntry("Bundle-Version");
          if (entry != null)
              strVersion = DuetUtility.getTokenString(entry.getTokens());
       }
       return strVersion;
   }   
    

    /**
     * handle remove button
     * 
     */
    private void handleRemove()
    {
        // Returns without a change when no rows are checked.
        IManifestEntry entry = getManifestEntry();
        if (entry == null || removeEntries.size() == 0)
            return;        
        try
        {
            // Each checked token is removed from the entry, and its field from fileMap. A
            // CoreException stops the loop and is logged, but the rows are still rebuilt from
            // whatever the entry then holds.
            for (int i = 0; i < removeEntries.size(); i++)
            {
                String value = removeEntries.elementAt(i);
                entry.removeToken(value);
                
                fileMap.remove(value);
                
            }
        }
        catch (CoreException e)
        {
           DuetModulePlugin.logException(e);
        }        
        // The rebuild shows the entry as it now is, drops the widgets of removed tokens, and
        // resets the check state.
        updateEntry();
        removeEntries.removeAllElements();
        removeButton.setEnabled(false);
        // The editor is flagged dirty even if the removal was cut short by an exception.
        markDirty();
        
    }

    /**
     * process packages
     *
     */
    private void processPackages()
    {
        // Without an entry there are no rows; updateEntry has already cleared the grid by then.
        IManifestEntry entry = getManifestEntry();
        if (entry == null)
            return;
        String [] values = entry.getTokens();
        for (int i = 0; i < values.length; i++)
        {
            String token = values[i];
            String token1 = ManifestEntry.parseToken1(token);
            // Only in import mode are the names in DEFAULT_PACKAGE built with the check flag
            // false. In export mode every row gets true.
            if (isDefaultPackage(token1) && mode == 1)
            {
                addNewEntry(entry, token, false);
            }
            else
                addNewEntry(entry, token, true);
        }
        // Relayout and redraw run only when rows were actually added.
        if (values.length > 0)
        {
            reflow();
            entryParent.layout(true);
            entryParent.redraw();
        }
    }
    
    /**
     * check whether it is whitelist package
     * @param token
     * @return
     */
    public static boolean isDefaultPackage(String token)
    {
        // This is a linear exact match. For example, "org.osgi.service.http" matches, but
        // "org.osgi.service" and a name with a version suffix do not. A null token throws.
        for (int i =0; i < DEFAULT_PACKAGE.length; i++)
        {
            if (token.equals(DEFAULT_PACKAGE[i]))
                return true;
        }
        return false;        
    }

    /**
     * get the manifest entry
     * 
     */
    private IManifestEntry getManifestEntry()
    {
        // Each call also copies the model's editable flag into fEditable, so even read-only
        // callers such as updateTitle refresh it.
        IManifestModel model = (IManifestModel) getPage().getModel();
        IManifest manifest = null;
        if (model != null)
        { 
            manifest = model.getManifest();
            fEditable = model.isEditable();
        }
        if (manifest == null)
            return null;
        IManifestEntry entry = null;        
        // Mode 1 reads Import-Package; any other mode reads Export-Package.
        if (mode == 1)
            entry = manifest.getEntry("Import-Package");
        else
        {
            entry = manifest.getEntry("Export-Package");
        }
        // A missing header is requested from processEntry with an empty value, but only for modes
        // 1 and 2; any other mode gets null.
        if (entry == null && mode == 1)
            entry = manifest.processEntry("Import-Package", "", false);
        else if (entry == null && mode == 2)
            entry = manifest.processEntry("Export-Package", "", false);
        return entry;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#validateText1Field(java.lang.String,
     * com.evvato.util.cafeduet2.editor.IManifestEntry, java.lang.String)
     */
    public boolean validateText1Field(String newText, IManifestEntry entry, String text2)
    {
        // The edited name is checked with JavaConventions.validatePackageName. An ERROR status
        // shows its message and rejects the edit, while a warning status passes.
        boolean bValid = true;
        Shell tempShell = (PlatformUI.getWorkbench()).getActiveWorkbenchWindow().getShell();
        IStatus status =  JavaConventions.validatePackageName(newText);
        if (status.getSeverity() == IStatus.ERROR)
        {            
            MessageDialog.openError(tempShell, DuetPluginMessage.getString("PackageSec.invalidPackage"), status.getMessage());
            return false;
        }
        // The name is merged with the row's current version, and the merged token is passed to
        // isExist. A negative result is reported as a duplicate package and rejects the edit.
        String temp = ManifestEntry.mergeToken(newText, text2);
        if (entry.isExist(temp) < 0)
        {
            String message = DuetPluginMessage.getFormattedString("PackageSec.packageExist", temp);
            tempShell = (PlatformUI.getWorkbench()).getActiveWorkbenchWindow().getShell();
            MessageDialog.openError(tempShell, DuetPluginMessage.getString("PackageSec.duplicatePackage"), message);
            bValid = false;
        }
        return bValid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.evvato.util.cafeduet2.editor.DuetFormSection#validateText2Field(java.lang.String,
     * com.evvato.util.cafeduet2.editor.IManifestEntry, java.lang.String)
     */
    public boolean validateText2Field(String value, IManifestEntry entry, String text1)
    {
        // Rules for the version text: empty is accepted; longer than 55 characters is rejected;
        // otherwise it must be one to three numeric parts joined by single dots.
        boolean bValid = true;
        int length = value.length();
        if (length == 0)
            return bValid;
        // Returns false at once, so this case shows no error dialog, unlike the format failures
        // below.
        if (length > 55)
            return false;
        // begin with '.' or end with '.' is invalid
        if (value.charAt(0) == FG_DOT || value.charAt(length - 1) == FG_DOT)
            bValid = false;
        if (bValid)
        {
            // check whether there is sequential ".." in the string
            int dot = 0;           
            // The scan starts past index 0, which the previous check already ruled out as a dot.
            // For "1..2": indexOf finds a dot at 1, charAt(2) is also a dot, so the text is
            // invalid. The loop ends when indexOf returns -1 or the dot reaches the last index.
            while (dot != -1 && dot < length - 1)
            {
                dot = value.indexOf(FG_DOT, dot+1);
                if (dot != -1 && (dot < length - 1) && value.charAt(dot + 1) == FG_DOT)
                    bValid = false;
            }
        }
       
        if (bValid)
        {
            // check it is a valid version
            int nCount = 0;
            StringTokenizer st = new StringTokenizer(value, STR_DOT);
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                nCount++;
                if (!DuetUtility.isNumber(token))
                    bValid = false;
            }
            if (nCount > 3)
                bValid = false;
        }
        // Every format failure found after the length checks shows the same error dialog.
        if (!bValid)
        {
            Shell tempShell = (PlatformUI.getWorkbench()).getActiveWorkbenchWindow().getShell();
            MessageDialog.openError(tempShell, DuetPluginMessage.getString("PackageSec.formatError"), DuetPluginMessage.getString("PackageSec.formatVerError"));
        }
        return bValid;
    }

    /**
     * 
     * check fields adapter
     * 
     *
     */
    private class CheckFieldsAdapter implements ICheckButtonAdapter
    {
        /*
         * (non-Javadoc)
         * 
         * @see com.evvato.util.cafeduet2.manifest.ICheckButtonAdapter#checkControlPressed(com.evvato.util.cafeduet2.manifest.Text2CheckField)
         */
        public void checkControlPressed(Text2CheckField field)
        {
            // Each row's check box press is forwarded here, so all rows share one removal list.
            checkPressed(field);
        }
    }

    /**
     * check pressed
     * 
     * @param field
     */
    private void checkPressed(Text2CheckField field)
    {
        // Rebuilds the token from the row's two fields with mergeToken, then adds it to
        // removeEntries or removes it, following the check state. Remove is enabled exactly while
        // the list is non-empty.
        IManifestEntry entry = getManifestEntry();
        if (entry == null)
            return;
        String text = ManifestEntry.mergeToken(field.getText1(), field.getText2());
        if (field.getCheckState())
        {
            removeEntries.add(text);

        }
        else
        {
            removeEntries.remove(text);
        }
        if (removeEntries.size() > 0)
            removeButton.setEnabled(true);
        else
            removeButton.setEnabled(false);
    }
    
    //update for import packages
    public void handleUpdateforImportPackage()
    {        
        // Resyncs Import-Package with the library and variable classpath entries that resolve to
        // files. bUpdate records additions and version changes, and bRemove records dropped
        // tokens; together they decide the refresh at the end.
        boolean bUpdate = false;
        boolean bRemove = false;           
        ModuleManifestEditor editor = (ModuleManifestEditor) ((PackageSection.this).getPage()).getEditor();
        IProject project = editor.getProject();
        List allImportPackages = new ArrayList();
        IManifestEntry entry = getManifestEntry();
        if (entry == null || project == null)
            return;        
        try
        {
           IJavaProject jproject = JavaCore.create(project);    
           IClasspathEntry [] entries = jproject.getRawClasspath();
            for (int i = 0; i < entries.length; i++)
            {
               if (entries[i].getEntryKind() == IClasspathEntry.CPE_LIBRARY || entries[i].getEntryKind() == IClasspathEntry.CPE_VARIABLE)
               {                  
                   // getLibraryFile resolves variables and workspace paths. An unresolved entry
                   // yields an empty path, whose isFile is false, so that entry is skipped.
                   File libfile = getLibraryFile(entries[i]);
                   if (libfile.isFile() && libfile.exists())
                   {
                      String strlib = libfile.getAbsolutePath();
                      // These strings are also what the removal pass below compares whole tokens
                      // against.
                      Object [] objects = DuetUtility.packageListfromJar(strlib, true);    
                      // get all packages listed in library
                      allImportPackages.addAll(Arrays.asList (objects));
                      // For each package listed by a library that isPlatformFile rejects, addToken
                      // is called. A non-negative index adds a row. A result of -2 instead calls
                      // updateVersion, whose returned old token locates the existing field; that
                      // field is then given the new version text and moved to the new key.
                      if (!ContentPage.isPlatformFile(strlib,true))
                      {
                        // update the version if needed                        
                        for (int j = 0; j < objects.length; j++)
                        {
                            int index = entry.addToken((String) objects[j]);                      
                            if (index >= 0)   
                            {
                                addNewEntry(entry, (String) objects[j], true);
                                bUpdate = true;
                            }
                            else if (index == -2)
                            {
                                // An empty return from updateVersion, or an old token with no row,
                                // leaves the grid untouched for this package.
                                String oldValue = entry.updateVersion((String) objects[j]);
                                if (oldValue.length() > 0 && fileMap.containsKey(oldValue))
                                {
                                    Text2CheckField oldCheck = (Text2CheckField)fileMap.get(oldValue);
                                    Text2CheckField valueField = (Text2CheckField) fileMap.get(oldValue);                        
                                    if (valueField != null)
                                    {
                                        valueField.setText2(ManifestEntry.parseToken2((String) objects[j]));
                                        if (oldCheck != null)
                                        {
                                            // The field is moved to the new token, so fileMap keys
                                            // keep matching the entry's tokens for later lookups
                                            // and removals.
                                            fileMap.put(objects[j], oldCheck);
                                            fileMap.remove(oldValue);
                                        }
                                        bUpdate = true;
                                    }
                                }
                            }
                            
                        }
                      }
                      else
                      {
                          // For libraries that isPlatformFile accepts, no tokens are added. Only
                          // the names in DEFAULT_PACKAGE are offered to updateVersion, and their
                          // rows are re-keyed in the same way.
                          for (int j = 0; j < objects.length; j++)
                          {
                              String strNewValue = (String)objects[j];
                              String strTemp = "";
                              strTemp = ManifestEntry.parseToken1(strNewValue);                          
                              if (isDefaultPackage(strTemp))
                              {
                                  strTemp = entry.updateVersion(strNewValue);
                                  if (strTemp.length() > 0 && fileMap.containsKey(strTemp))
                                  {
                                      Text2CheckField oldCheck = (Text2CheckField)fileMap.get(strTemp);
                                      Text2CheckField valueField = (Text2CheckField) fileMap.get(strTemp);
                                      if (valueField != null)
                                      {
                                          valueField.setText2(ManifestEntry.parseToken2((String) objects[j]));
                                          if (oldCheck != null)
                                          {
                                              fileMap.put(objects[j], oldCheck);
                                              fileMap.remove(strTemp);
                                          }
                                          bUpdate = true;
                                      }
                                  }
                              }
                          }
                      }
                   }                      
                 }    
            }
            
            // A token is dropped only if it has a row and no library listed exactly that string.
            // For example, "a.b; v=1" survives only if some jar listed "a.b; v=1". The whole pass
            // is skipped when no library listed any package.
            if (allImportPackages != null && allImportPackages.size() > 0)
            {
                String [] tokens = entry.getTokens();
                for (int i = 0; i < tokens.length; i++)
                {
                    if (!allImportPackages.contains(tokens[i]) && tokens[i].length() > 0 && fileMap.containsKey(tokens[i]))
                    {
                       Text2CheckField valueField = (Text2CheckField) fileMap.get(tokens[i]);                        
                       if (valueField != null)
                       {
                           // The token's pending check is also removed, so a later Remove press
                           // does not act on a token that is already gone.
                           entry.removeToken(tokens[i]);
                           removeEntries.remove(tokens[i]);
                           fileMap.remove(tokens[i]);
                           bRemove = true;
                       }
                    }
                }
            }
            // If nothing was added, re-versioned or dropped, the editor is not marked dirty and no
            // relayout happens.
            if (!bUpdate && !bRemove)
                return;      
            markDirty();
            // Dropped tokens still have widgets in the grid, so the rows are fully rebuilt.
            // Additions and version changes only need a relayout and a new title count.
            if (bRemove)
            { 
                updateEntry();
            }
            else 
            {
              reflow();
              container.layout(true);
              entryParent.layout(true);
              entryParent.redraw();
              updateTitle();
              
            }
        }
        catch (CoreException e)
        {
          DuetModulePlugin.logException(e);
        }        
    }
    
    //collect the import packages from the project's libraries
    public static ArrayList regenerateImportPackage(IProject project)
    {        
        // Collects the same package strings as the import update, without an entry or widgets, and
        // skips null and empty strings. It returns an empty list when no library file resolves,
        // and null after a logged CoreException.
        ArrayList allImportPackages = new ArrayList();        
        try
        {
           IJavaProject jproject = JavaCore.create(project);    
           IClasspathEntry [] entries = jproject.getRawClasspath();
            for (int i = 0; i < entries.length; i++)
            {
               if (entries[i].getEntryKind() == IClasspathEntry.CPE_LIBRARY || entries[i].getEntryKind() == IClasspathEntry.CPE_VARIABLE)
               {                  
                   File libfile = getLibraryFile(entries[i]);
                   if (libfile.isFile() && libfile.exists())
                   {
                      String strlib = libfile.getAbsolutePath();
                      Object [] objects = DuetUtility.packageListfromJar(strlib, true);    
                      // get all packages listed in library
                      if (!ContentPage.isPlatformFile(strlib,true))
                      {
                        for (int j = 0; j < objects.length; j++)
                        {
                           String tempObj = (String)objects[j];
                           if (tempObj != null && tempObj.length() > 0)                           
                               allImportPackages.add(tempObj);
                        }
                      }
                      else
                      {
                          for (int j = 0; j < objects.length; j++)
                          {
                              String strNewValue = (String)objects[j];
                              String strTemp = "";
                              if (strNewValue != null && strNewValue.length() > 0)
                              {
                                  strTemp = ManifestEntry.parseToken1(strNewValue);                          
                                  if (isDefaultPackage(strTemp))
                                  {
                                      allImportPackages.add(objects[j]);
                                  }
                              }
                          }
                      }
                   }
                 }    
            }
            return allImportPackages;
        }
        catch (CoreException e)
        {
          DuetModulePlugin.logException(e);
          return null;
        }        
    }
    
      
    //update for export packages
    public void handleUpdateforExportPackage()
    {
        // Resyncs Export-Package with the package fragments of the first source entry. Every
        // package takes the Bundle-Version value as its version; for example, with Bundle-Version
        // 1.0, a package "a.b" yields the token made by mergeToken("a.b", "1.0").
        boolean bUpdate = false;
        boolean bRemove = false;
        ArrayList packageList = new ArrayList();
        ModuleManifestEditor editor = (ModuleManifestEditor) ((PackageSection.this).getPage()).getEditor();
        IProject project = editor.getProject();
        IManifestEntry entry = getManifestEntry();
        if (entry == null || project == null)
            return;
        // This snapshot of the tokens is taken before any change and is what the removal pass
        // walks. A token re-keyed during this call no longer has its old key in fileMap, and new
        // tokens are not in the snapshot, so neither kind is removed.
        String [] tokens = entry.getTokens();
        ArrayList list = new ArrayList();        
        
        for (int i = 0; i < tokens.length; i++)
        {
            list.add(DuetUtility.getSpecName(tokens[i]));
        }
        
        try
        {
            IJavaProject jproject = JavaCore.create(project);
            IPackageFragmentRoot[] roots = null;
            IClasspathEntry[] entries = jproject.getRawClasspath();
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE)
                {
                    roots = jproject.findPackageFragmentRoots(entries[i]);
                    break;
                }
            }
            if (roots != null)
            {
                for (int i = 0; i < roots.length; i++)
                {
                    IJavaElement[] children = roots[i].getChildren();
                    for (int j = 0; j < children.length; j++)
                    {                        
                        if (children[j] instanceof IPackageFragment)
                        {
                            IPackageFragment fragment = (IPackageFragment) children[j];
                            if (!fragment.isDefaultPackage() && (fragment.containsJavaResources() == true))
                            {   
                                String name = children[j].getElementName();
                                // The element argument is unused by getCurrentBundleVersion, so
                                // every package gets the same version.
                                String version = getCurrentBundleVersion(children[j]);                            
                                String content = name;
                                if (version.length() > 0)
                                    content = ManifestEntry.mergeToken(name, version);                                                      
                                // get packagelist;
                                packageList.add(name);
                                // check whether it is in
                                if (!list.contains(fragment.getElementName()))                              
                                {
                                    // A package whose name is not yet in the entry goes to
                                    // addToken, and a -2 result falls back to updateVersion. A
                                    // package that is already named goes straight to
                                    // updateVersion, so only its version can change.
                                    int index = entry.addToken(content);
                                    if (index >= 0) {
                                        addNewEntry(entry, content, true);
                                        bUpdate = true;
                                    }
                                    else if (index == -2)
                                    {
                                        String oldValue = entry.updateVersion(content);
                                        if (oldValue.length() > 0 && fileMap.containsKey(oldValue))
                                        {
                                            Text2CheckField oldCheck = (Text2CheckField)fileMap.get(oldValue);
                                            Text2CheckField valueField = (Text2CheckField) fileMap.get(oldValue);                        
                                            if (valueField != null)
                                            {
                                               valueField.setText2(ManifestEntry.parseToken2(content));
                                               if (oldCheck != null)
                                               {
                                                   fileMap.put(content, oldCheck);
                                                   fileMap.remove(oldValue);
                                               }
                                                bUpdate = true;
                                            }
                                        }
                                    }
                                }                                                 
                                else 
                                {
                                    // An empty old value, or an old token with no row, means no
                                    // visible change for this package.
                                    String oldValue = entry.updateVersion(content);
                                    if (oldValue.length() > 0 && fileMap.containsKey(oldValue))
                                    {
                                        Text2CheckField oldCheck = (Text2CheckField)fileMap.get(oldValue);
                                        Text2CheckField valueField = (Text2CheckField) fileMap.get(oldValue);                        
                                        if (valueField != null)
                                        {
                                            valueField.setText2(ManifestEntry.parseToken2(content));
                                            if (oldCheck != null)
                                            {
                                                fileMap.put(content, oldCheck);
                                                fileMap.remove(oldValue);
                                            }                                            
                                            bUpdate = true;
                                        }
                                    }
                                }                                                              
                            }                            
                        }
                    }
                }
            }
            
            // A token is dropped when its name is not a non-empty package in the source folder and
            // it has a row. The pass is skipped when no package was found or the entry had no
            // tokens.
            if (packageList != null && packageList.size() > 0 && tokens != null && tokens.length > 0)
            {               
                for (int i = 0; i < tokens.length; i++)
                {                    
                    if (!packageList.contains(ManifestEntry.parseToken1(tokens[i])) && fileMap.containsKey(tokens[i]))
                    {             
                        Text2CheckField valueField = (Text2CheckField) fileMap.get(tokens[i]);                        
                        if (valueField != null)
                        {
                            entry.removeToken(tokens[i]);
                            removeEntries.remove(tokens[i]);
                            fileMap.remove(tokens[i]);
                            bRemove = true;
                        }
                     }
                }                
            }
            
        }
        catch (CoreException e)
        {
            // A CoreException is logged, and any changes made before it are still marked dirty and
            // shown.
            DuetModulePlugin.logException(e);
        }
        // Nothing changed, so there is no dirty mark and no relayout.
        if (!bUpdate && !bRemove)
            return;

        markDirty();
        if (bRemove)
        {            
            updateEntry();            
        }
        else
        {
            reflow();
            container.layout(true);
            entryParent.layout(true);
            entryParent.redraw();
            updateTitle();
            
        }
    }   
    
    
   //collect the export packages from the project's source folder
   public static ArrayList regenerateExportPackage(IProject project,String specVersion)
   {       
       // A non-empty specVersion overrides each package's getSpecVersion; for example, "2.0" gives
       // every package its name merged with 2.0. Only the first source entry is scanned. Returns
       // null after a logged CoreException.
       ArrayList packageList = new ArrayList();
       
       try
       {
           IJavaProject jproject = JavaCore.create(project);
           IPackageFragmentRoot[] roots = null;
           IClasspathEntry[] entries = jproject.getRawClasspath();
           for (int i = 0; i < entries.length; i++)
           {
               if (entries[i].getEntryKind() == IClasspathEntry.CPE_SOURCE)
               {
                   roots = jproject.findPackageFragmentRoots(entries[i]);
                   break;
               }
           }
           if (roots != null)
           {
               for (int i = 0; i < roots.length; i++)
               {
                   IJavaElement[] children = roots[i].getChildren();
                   for (int j = 0; j < children.length; j++)
                   {                        
                       if (children[j] instanceof IPackageFragment)
                       {
                           IPackageFragment fragment = (IPackageFragment) children[j];
                           if (!fragment.isDefaultPackage() && (fragment.containsJavaResources() == true))
                           {   
                               String name = fragment.getElementName();
                               String version = "";                           
                               if (specVersion != null && specVersion.length() > 0)
                                   version = specVersion;
                               else
                                   version = DuetUtility.getSpecVersion(children[j]);                            
                               if (version.length() > 0)
                                   name = ManifestEntry.mergeToken(name, version);                                                      
                               // get packagelist;
                               packageList.add(name);                                                                                    
                           }                            
                       }
                   }
               }               
           }           
       }
       catch (CoreException e)
       {
           DuetModulePlugin.logException(e);
           return null;
       }
       return packageList;
   }
    
    /**
     * Dispatches on mode and always returns an empty string. The handler argument is not read, and
     * other modes do nothing.
     */
    public String regenerate(RegenerateHandler regenerateHandler)
    {
        if (mode == 1)
           handleUpdateforImportPackage();
        else if (mode == 2)
           handleUpdateforExportPackage();
       return "";
   } 
   
   /**
    * Always reports this section as in sync.
    */
   public boolean isSynchronized()
   {
      return true;
   }   
   
   /**
    * Moves a row's field from the old token key to the new one. If the old key has no field, the
    * map is left unchanged.
    */
   public void updateFileMap(String oldToken, String newToken)
   {
       Text2CheckField oldCheck = (Text2CheckField)fileMap.get(oldToken);
       if (oldCheck != null)
       {
           fileMap.put(newToken, oldCheck);
           fileMap.remove(oldToken);
       }
   }  
   /**
    * Repeats the steps of handleUpdateforImportPackage: it adds, re-versions and removes tokens in
    * the entry and updates the rows, even though its name suggests only a check.
    */
   public void isValidUpdateforImportPackage()
   {        
       boolean bUpdate = false;
       boolean bRemove = false;           
       ModuleManifestEditor editor = (ModuleManifestEditor) ((PackageSection.this).getPage()).getEditor();
       IProject project = editor.getProject();
       List allImportPackages = new ArrayList();
       IManifestEntry entry = getManifestEntry();
       if (entry == null || project == null)
           return;        
       try
       {
          IJavaProject jproject = JavaCore.create(project);    
          IClasspathEntry [] entries = jproject.getRawClasspath();
           for (int i = 0; i < entries.length; i++)
           {
              if (entries[i].getEntryKind() == IClasspathEntry.CPE_LIBRARY || entries[i].getEntryKind() == IClasspathEntry.CPE_VARIABLE)
              {                  
                  File libfile = getLibraryFile(entries[i]);
                  if (libfile.isFile() && libfile.exists())
                  {
                     String strlib = libfile.getAbsolutePath();
                     Object [] objects = DuetUtility.packageListfromJar(strlib, true);    
                     // get all packages listed in library
                     allImportPackages.addAll(Arrays.asList (objects));
                     if (!ContentPage.isPlatformFile(strlib,true))
                     {
                       // update the version if needed                        
                       for (int j = 0; j < objects.length; j++)
                       {
                           int index = entry.addToken((String) objects[j]);                      
                           if (index >= 0)   
                           {
                               addNewEntry(entry, (String) objects[j], true);
                               bUpdate = true;
                           }
                           else if (index == -2)
                           {
                               String oldValue = entry.updateVersion((String) objects[j]);
                               if (oldValue.length() > 0 && fileMap.containsKey(oldValue))
                               {
                                   Text2CheckField oldCheck = (Text2CheckField)fileMap.get(oldValue);
                                   Text2CheckField valueField = (Text2CheckField) fileMap.get(oldValue);                        
                                   if (valueField != null)
                                   {
                                       valueField.setText2(ManifestEntry.parseToken2((String) objects[j]));
                                       if (oldCheck != null)
                                       {
                                           fileMap.put(objects[j], oldCheck);
                                           fileMap.remove(oldValue);
                                       }
                                       bUpdate = true;
                                   }
                               }
                           }
                           
                       }
                     }
                     else
                     {
                         for (int j = 0; j < objects.length; j++)
                         {
                             String strNewValue = (String)objects[j];
                             String strTemp = "";
                             strTemp = ManifestEntry.parseToken1(strNewValue);                          
                             if (isDefaultPackage(strTemp))
                             {
                                 strTemp = entry.updateVersion(strNewValue);
                                 if (strTemp.length() > 0 && fileMap.containsKey(strTemp))
                                 {
                                     Text2CheckField oldCheck = (Text2CheckField)fileMap.get(strTemp);
                                     Text2CheckField valueField = (Text2CheckField) fileMap.get(strTemp);
                                     if (valueField != null)
                                     {
                                         valueField.setText2(ManifestEntry.parseToken2((String) objects[j]));
                                         if (oldCheck != null)
                                         {
                                             fileMap.put(objects[j], oldCheck);
                                             fileMap.remove(strTemp);
                                         }
                                         bUpdate = true;
                                     }
                                 }
                             }
                         }
                     }
                  }                      
                }    
           }
           
           // As in the import update, removal needs an exact string match against the library
           // listings, and it runs only when some library listed packages.
           if (allImportPackages != null && allImportPackages.size() > 0)
           {
               String [] tokens = entry.getTokens();
               for (int i = 0; i < tokens.length; i++)
               {
                   if (!allImportPackages.contains(tokens[i]) && tokens[i].length() > 0 && fileMap.containsKey(tokens[i]))
                   {
                      Text2CheckField valueField = (Text2CheckField) fileMap.get(tokens[i]);                        
                      if (valueField != null)
                      {
                          entry.removeToken(tokens[i]);
                          removeEntries.remove(tokens[i]);
                          fileMap.remove(tokens[i]);
                          bRemove = true;
                      }
                   }
               }
           }
           if (!bUpdate && !bRemove)
               return;      
           markDirty();
           // A removal forces a full rebuild; additions or version changes alone only relayout.
           if (bRemove)
           { 
               updateEntry();
           }
           else 
           {
             reflow();
             container.layout(true);
             entryParent.layout(true);
             entryParent.redraw();
             updateTitle();
             
           }
       }
       catch (CoreException e)
       {
         DuetModulePlugin.logException(e);
       }        
   }
   
   /**
    * The file of a library or variable classpath entry: a variable is resolved, and a path that is
    * no file on disk is looked up in the workspace. An unbound variable gives no file.
    */
   static File getLibraryFile(IClasspathEntry entry)
   {
       // Variable entries are resolved through JavaCore to their target path.
       IClasspathEntry resolved = JavaCore.getResolvedClasspathEntry(entry);
       if (resolved == null)
           return new File("");
       File file = resolved.getPath().toFile();
       IResource member = ResourcesPlugin.getWorkspace().getRoot().findMember(resolved.getPath());
       // A workspace path such as /project/lib/x.jar does not exist as given on disk. In that case
       // the resource's file system location is used, when the workspace knows the resource.
       if (!file.exists() && member != null && member.getLocation() != null)
           return member.getLocation().toFile();
       return file;
   }

   /**
    * Looks up the named type anywhere on the project's classpath, then builds its hierarchy
    * limited to the source roots, so only subtypes defined in the project's own sources count.
    * Returns null when the type, the hierarchy or the subtypes are missing, when there are none,
    * or after a logged CoreException.
    */
   public static IType findDeviceClass(IJavaProject javaproject, String SDKClass)
   {
       
       IType type = null; 
       try
       {
          // The region holds only the K_SOURCE roots, which keeps subtypes in libraries out of the
          // hierarchy.
          IRegion region = JavaCore.newRegion();
          IPackageFragmentRoot [] roots = javaproject.getAllPackageFragmentRoots();
          for (int i = 0; i < roots.length; i++)
          {
              if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE)
                region.add(roots[i]);
          }
          type = javaproject.findType(SDKClass);
          if (type == null)
              return null;
          // No progress monitor is passed.
          ITypeHierarchy typeHierarchy = javaproject.newTypeHierarchy(type,region,null);
          if (typeHierarchy == null)
              return null;
          IType [] types = typeHierarchy.getAllSubtypes(type);
          if (types == null)
              return null;
         
          // the first subtype found in the source folders
          for (int i = 0; i < types.length; i++)
          {
              // The loop returns on its first pass, so only the first element of a non-empty array
              // is returned. An empty array falls through to null.
              return types[0];
          }
       }
       catch (CoreException e)
       {
           DuetModulePlugin.logException(e);
       }
       return null;
   }
}
