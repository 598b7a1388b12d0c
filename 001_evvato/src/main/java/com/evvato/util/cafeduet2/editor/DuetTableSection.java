package com.evvato.util.cafeduet2.editor;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A section holding a table (and optional buttons beside it). Its client is created by this
 * constructor; selecting a row is passed on to the linked sections.
 */
public abstract class DuetTableSection extends DuetFormSection implements IDuetNotifySelection {
	private final DuetTablePart fTablePart;
	private SectionChangeManager fSectionManager;

	/**
	 * @param buttonLabels the labels of the buttons beside the table, or null for none
	 */
	public DuetTableSection(DuetFormPage page, Composite parent, int style, String[] buttonLabels) {
		super(page, parent, style);
		fTablePart = new DuetTablePart(this, buttonLabels);
		createClient(getSection(), page.getManagedForm().getToolkit());
	}

	protected DuetTablePart getTablePart() {
		return fTablePart;
	}

	protected Composite createClientContainer(Composite parent, int span, FormToolkit toolkit) {
		Composite container = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = span;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		container.setLayout(layout);
		return container;
	}

	protected void createViewerPartControl(Composite parent, int style, int span, FormToolkit toolkit) {
		fTablePart.createControl(parent, style, span, toolkit);
	}

	public void setSectionChangeManager(SectionChangeManager manager) {
		fSectionManager = manager;
	}

	/**
	 * Passes the selected object to the sections linked to this one.
	 */
	protected void fireSelectionNotification(Object changeObject) {
		if (fSectionManager != null)
			fSectionManager.dispatchNotification(this, IModelChangedEvent.CHANGE, changeObject);
	}

	protected void selectionChanged(IStructuredSelection selection) {
	}

	protected void handleDoubleClick(IStructuredSelection selection) {
	}

	protected void buttonSelected(int index) {
	}

	/**
	 * Pasting rows is not supported by a plain table; sections that accept clipboard data
	 * override it.
	 */
	protected void doPaste() {
	}
}
