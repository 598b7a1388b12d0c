package com.evvato.util.cafeduet2.manifest;

import com.evvato.cafeduet.handlers.RegenerateHandler;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.DuetFormPage;
import com.evvato.util.cafeduet2.editor.IModel;
import com.evvato.util.cafeduet2.help.IDuetHelpContextIds;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Form page that builds the manifest sections and dispatches focus, refresh, regenerate and save
 * checks to them. The section fields stay null until createFormContent has run.
 */
public class ManifestGeneralPage
        extends DuetFormPage
{

    private static final int HOR_SPACE = 15;
    private static final int VER_SPACE = 10;
    private static final int MARGIN_WIDTH = 15;

    public static final String FORM_TITLE = "AMX Module Manifest Editor";
    public static final String PAGE_ID = "manifest";
    private UserDefinedSection userDefinedSection;
    private ModuleInitSection  moduleInitSection;
    private GeneralSection     generalSection;
    private MuseSection        museSection;
    private PackageSection     importPackageSection;
    private PackageSection     exportPackageSection;
    private ServiceSection     importServiceSection;
    private ServiceSection     exportServiceSection;
    private FileDependencySection      fileSection;
    

    /**
     * 
     * @param editor Creates the page for the given form editor
     * @param id id of page
     * @param title the text
     */
    public ManifestGeneralPage(DuetFormEditor editor, String id, String title)
    {

        super(editor, id, title);
    }
 

    /**
     * 
     * @param editor Constructor for the page. This is called from the form editor when each page is constructed
     */
    public ManifestGeneralPage(DuetFormEditor editor)
    {

        super(editor, PAGE_ID, "GeneralPage");
    }


    protected void createFormContent(IManagedForm mform)
    {
        // create all the sections for the form
        super.createFormContent(mform);

        ScrolledForm form = mform.getForm();
        // we need to provide some text for the section page and can not allow it to be blank
        form.setText("Duet Manifest Editor");
        // the sections are stacked in a single column
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = MARGIN_WIDTH;
        layout.horizontalSpacing = HOR_SPACE;
        layout.verticalSpacing = VER_SPACE;
        form.getBody().setLayout(layout);
        // create the general section
        generalSection = new GeneralSection(this, form.getBody());
        GridData gd;
        // Only the general and muse sections are top-aligned. The rest just fill horizontally.
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        generalSection.getSection().setLayoutData(gd);
        mform.addPart(generalSection);
        // create the muse section
        museSection = new MuseSection(this, form.getBody());
        gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        museSection.getSection().setLayoutData(gd);
        mform.addPart(museSection);
        // create the user defined section
        userDefinedSection = new UserDefinedSection(this, form.getBody());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        userDefinedSection.getSection().setLayoutData(gd);
        mform.addPart(userDefinedSection);
        // Create the Module Initializers section
        moduleInitSection = new ModuleInitSection(this, form.getBody());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        moduleInitSection.getSection().setLayoutData(gd);
        mform.addPart(moduleInitSection);
        // create the Import-Package section
        importPackageSection = new PackageSection(this, form.getBody(), 1);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        importPackageSection.getSection().setLayoutData(gd);
        mform.addPart(importPackageSection);
        // create the Export-Package section
        exportPackageSection = new PackageSection(this, form.getBody(), 2);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        exportPackageSection.getSection().setLayoutData(gd);
        mform.addPart(exportPackageSection);
        // create the FileDependency section
        fileSection = new FileDependencySection(this, form.getBody());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        fileSection.getSection().setLayoutData(gd);
        mform.addPart(fileSection);
        // create the Import-Service section
        importServiceSection = new ServiceSection(this, form.getBody(), 1);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        importServiceSection.getSection().setLayoutData(gd);
        mform.addPart(importServiceSection);
        // create the Export-Service section
        exportServiceSection = new ServiceSection(this, form.getBody(), 2);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        exportServiceSection.getSection().setLayoutData(gd);
        mform.addPart(exportServiceSection);

        // Attaches the help context id to the whole form.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(form, IDuetHelpContextIds.MANIFEST_EDITOR);
    }



    // gives the focus to the general section
    public void setFocus()
    {

        // Guarded because focus can be requested before the sections exist.
        if (generalSection != null)
            generalSection.setFocus();
    }
    public Control getSelectionControl()
    {

        return this.getFocusControl();
    }
    public void refresh(IModel model)
    {

        // The section is marked dirty before it is updated from the model.
        generalSection.markDirty();
        generalSection.update(model);
    }
    
    /**
     * Only the import package section is updated here.
     */
    public void updatePackage()
    {
    	if (importPackageSection!=null)
    		importPackageSection.handleUpdateforImportPackage();
    }
    
    public String regenerate(RegenerateHandler regenerateHandler,String newPackageName){
    	// Messages are concatenated in this order. The service sections take no part. Every
    	// section dereferenced here must already exist, so this must not be called before
    	// createFormContent.
    	String message = generalSection.regenerate(regenerateHandler);
    	message = message + museSection.regenerate(regenerateHandler);
    	message = message + userDefinedSection.regenerate(regenerateHandler);
    	message = message + moduleInitSection.regenerate(regenerateHandler);
    	message = message + importPackageSection.regenerate(regenerateHandler);
    	message = message + exportPackageSection.regenerate(regenerateHandler);
    	message = message + fileSection.regenerate(regenerateHandler);
    	return message;
    }


	@Override
	public boolean canSavePage() {
		// Only the general section decides whether the page may be saved.
		return (generalSection.isValidPage(true));
	} // end CanSavePage()
        

}
