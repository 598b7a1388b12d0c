/*
 * A package-rename wizard whose input page can start with preset text. DuetRefactoringStarter
 * calls setInitialValue with the refactoring's new element name before opening it.
 * addUserInputPages then builds the input page with that value and routes the page's text
 * validation back to the wizard's validateNewName.
 */
package com.evvato.util.cafeduet2.renamepackage;

import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.refactoring.RefactoringMessages;
import org.eclipse.jdt.internal.ui.refactoring.reorg.RenameRefactoringWizard;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

public class DuetRenamePackageWizard extends RenameRefactoringWizard {

   /**
    * Starts empty. It must be set before the wizard adds its pages, because the value is copied
    * into the input page when that page is built.
    */
   private String fInitialSetting = "";
   
   public DuetRenamePackageWizard(Refactoring refactoring) {
    super(refactoring, RefactoringMessages.RenamePackageWizard_defaultPageTitle,
                RefactoringMessages.RenamePackageWizard_inputPage_description,
                JavaPluginImages.DESC_WIZBAN_REFACTOR_PACKAGE,
                "org.eclipse.jdt.ui.rename_package_wizard_page_context");
    }

  protected void addUserInputPages() {
      DuetRenameInputWizardPage inputPage = createDuetInputPage(
                RefactoringMessages.RenamePackageWizard_inputPage_description,
              fInitialSetting);
        inputPage.setImageDescriptor(JavaPluginImages.DESC_WIZBAN_REFACTOR_PACKAGE);
        addPage(inputPage);
    }

  protected DuetRenameInputWizardPage createDuetInputPage(String message,
          String initialSetting) {
        return new DuetRenameInputWizardPage(
                message,
                "org.eclipse.jdt.ui.rename_package_wizard_page_context", true,
               initialSetting) {
            // Checks the text against the wizard and its refactoring rather than against the page
            // alone.
            protected RefactoringStatus validateTextField(String text) {
                return DuetRenamePackageWizard.this.validateNewName(text);
            }
        };
    }
    
    public void setInitialValue(String value) {
        fInitialSetting = value;
    }
}
