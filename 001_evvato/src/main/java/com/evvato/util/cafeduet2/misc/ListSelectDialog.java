/*
 * Adds nothing to the workbench list selection dialog: the constructor hands its shell, input,
 * content provider, label provider and message straight to the superclass.
 */
package com.evvato.util.cafeduet2.misc;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * A list of checkable items to choose from; the workbench's ListSelectionDialog.
 */
public class ListSelectDialog extends ListSelectionDialog {

	/**
	 * Silences deprecation warnings raised by the superclass constructor call.
	 */
	@SuppressWarnings("deprecation")
	public ListSelectDialog(Shell parentShell, Object input, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, String message) {
		super(parentShell, input, contentProvider, labelProvider, message);
	}
}
