/*
 * Holds a wizard set through initialize and opens it with a new DuetRefactoringStarter, titled
 * with the wizard's default page title. initialize must run before activate, or fWizard is null.
 */
package com.evvato.util.cafeduet2.renamepackage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.swt.widgets.Shell;

public class DuetUserInterfaceStarter {
   private RefactoringWizard fWizard;

   public DuetUserInterfaceStarter() {
      super();
   }

   public void initialize(RefactoringWizard wizard) {
      fWizard = wizard;
   }

   public int activate(Refactoring ref, Shell parent, int saveMode) throws CoreException {
      return new DuetRefactoringStarter().activate(ref, fWizard, parent,
               fWizard.getDefaultPageTitle(), saveMode);
   }
}
