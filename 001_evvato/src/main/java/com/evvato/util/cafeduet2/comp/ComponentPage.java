/*
 * Builds the component editor's single form page: a two-column, equal-width grid with 20-pixel
 * margins and spacing that holds an interface section and a port index section, each registered as
 * a managed form part. The two sections are linked through a SectionChangeManager, and the form is
 * bound to a help context id.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.DuetFormPage;
import com.evvato.util.cafeduet2.editor.SectionChangeManager;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ComponentPage extends DuetFormPage {
	private InterfaceSection interfaceSection;

	private PortIndexSection portIndexSection;

	public static final String FORM_TITLE= "AMX Component Editor";

	/**
	 * ComponentEditor also returns this id from computeInitialPageId when no other initial page is
	 * chosen.
	 */
	public static final String PAGE_ID= "component";

	/**
	 * @param editor the Editor
	 * @param id the Page Id
	 * @param title the Text for the Tab Label
	 */
	public ComponentPage(DuetFormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	public ComponentPage(DuetFormEditor editor) {
		super(editor, PAGE_ID, "ComponentPage");
	}

	protected void createFormContent(IManagedForm mform) {
		// Base setup runs first, so the toolkit and form used below are already prepared.
		super.createFormContent(mform);
		FormToolkit toolkit= mform.getToolkit();
		ScrolledForm form= mform.getForm();

		form.setText("Component Editor");

		// Two colums 20x20 margin layout
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		layout.makeColumnsEqualWidth= true;
		layout.marginWidth= 20;
		layout.marginHeight= 20;
		layout.horizontalSpacing= 20;
		form.getBody().setLayout(layout);

		// left column interface section
		interfaceSection= new InterfaceSection(this, form.getBody());
		// FILL_BOTH lets the interface section take the whole first grid cell, width and height.
		GridData gd= new GridData(GridData.FILL_BOTH);
		interfaceSection.getSection().setLayoutData(gd);
		mform.addPart(interfaceSection);

		// right column
		Composite column= toolkit.createComposite(form);
		gd= new GridData(GridData.FILL_BOTH);
		column.setLayoutData(gd);
		layout= new GridLayout();
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		column.setLayout(layout);

		// Ports
		portIndexSection= new PortIndexSection(this, form.getBody());
		// FILL_HORIZONTAL stretches the port section across its column but keeps its preferred
		// height.
		gd= new GridData(GridData.FILL_HORIZONTAL);
		portIndexSection.getSection().setLayoutData(gd);
		mform.addPart(portIndexSection);

		SectionChangeManager manager= new SectionChangeManager();
		manager.linkSections(interfaceSection, portIndexSection);

		// fill out info for the context sensitive help system
		PlatformUI.getWorkbench().getHelpSystem().setHelp(form, "com.evvato.duet.module.doc.user.component_editor");		
	}
}
