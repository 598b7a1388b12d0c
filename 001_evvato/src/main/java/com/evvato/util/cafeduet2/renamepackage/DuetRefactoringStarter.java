package com.evvato.util.cafeduet2.renamepackage;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.corext.refactoring.tagging.INameUpdating;
import org.eclipse.jdt.ui.refactoring.RefactoringSaveHelper;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves dirty editors and then opens a refactoring wizard. The package-rename wizard is first
 * seeded with the refactoring's proposed new name.
 */
public class DuetRefactoringStarter {
    private RefactoringStatus fStatus;

    /**
     * Activates the given refactoring. The refactoring is activated in the
     * context of the specified parent.
     * 
     * @param refactoring the refactoring to activate
     * @param wizard the wizard representing the refactoring
     * @param parent the parent shell to show the wizard dialog
     * @param dialogTitle the wizard dialog title
     * @param saveMode the save mode used for dirty editors
     * @return the return code of the wizard dialog
     * @see RefactoringWizardOpenOperation#run(Shell, String)
     * @throws JavaModelException if an error occurred during saving
     */
    public int activate(Refactoring refactoring, RefactoringWizard wizard, Shell parent,
            String dialogTitle, int saveMode) throws JavaModelException {
        RefactoringSaveHelper saveHelper = new RefactoringSaveHelper(saveMode);
        DuetRenamePackageWizard duet_wizard = null;
        // Only the package-rename wizard is seeded, and only when the refactoring adapts to
        // INameUpdating. This must happen before op.run, which is when the wizard creates its
        // pages and reads the initial value.
        if (wizard instanceof DuetRenamePackageWizard) {
            INameUpdating nameUpdating = refactoring.getAdapter(INameUpdating.class);
            if (nameUpdating != null) {
                duet_wizard = (DuetRenamePackageWizard) wizard;
                duet_wizard.setInitialValue(nameUpdating.getNewElementName());
            }
        }
        // CANCEL_ID is returned if the user declines to save dirty editors or the run is
        // interrupted.
        int result = IDialogConstants.CANCEL_ID;
        if (!canActivate(saveHelper, parent))
            return result;
        try {
            RefactoringWizardOpenOperation op = new RefactoringWizardOpenOperation(wizard);
            result = op.run(parent, dialogTitle);
            // The initial condition status is stored for getInitialConditionCheckingStatus; it
            // stays null when saving was declined.
            fStatus = op.getInitialConditionCheckingStatus();
            if (result == IDialogConstants.CANCEL_ID
                    || result == RefactoringWizardOpenOperation.INITIAL_CONDITION_CHECKING_FAILED) {
                // When no refactoring runs, editors saved above may still need compiling. The save
                // helper decides whether a build is triggered.
                saveHelper.triggerIncrementalBuild();
            }
        } catch (InterruptedException e) {
        }
        return result;
    }

    /**
     * Returns the status of the initial condition checking.
     * 
     * @return the refactoring status. Returns <code>null</code> if the
     *         refactoring has not yet been activated.
     */
    public RefactoringStatus getInitialConditionCheckingStatus() {
        return fStatus;
    }

    private boolean canActivate(RefactoringSaveHelper saveHelper, Shell shell) {
        return saveHelper.saveEditors(shell);
    }
}
