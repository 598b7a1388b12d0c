package com.evvato.util.cafeduet2.renamepackage;

import org.eclipse.jdt.internal.ui.refactoring.RefactoringMessages;
import org.eclipse.jdt.internal.ui.refactoring.TextInputWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Input page of the rename-package wizard: one "New name" field seeded with the initial value.
 * Every edit goes to validateTextField, which subclasses hand to the refactoring (the wizard's
 * validateNewName sets the new name on the processor and checks it).
 */
@SuppressWarnings("restriction")
public abstract class DuetRenameInputWizardPage extends TextInputWizardPage {
	private String fHelpContextID;

	public DuetRenameInputWizardPage(String message, String contextHelpId, boolean isLastUserPage, String initialValue) {
		super(message, isLastUserPage, initialValue);
		fHelpContextID = contextHelpId;
	}

	/** The initial value is the proposed new name, so it may be finished without editing. */
	protected boolean isInitialInputValid() {
		return true;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		Label label = new Label(composite, SWT.NONE);
		label.setText(RefactoringMessages.RenameInputWizardPage_new_name);
		Text text = createTextInputField(composite);
		text.selectAll();
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Dialog.applyDialogFont(composite);
		setControl(composite);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, fHelpContextID);
	}
}
