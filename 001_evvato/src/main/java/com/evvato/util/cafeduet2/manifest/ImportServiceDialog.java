/*
 * Adds no behaviour of its own: the one constructor passes its shell, input, content provider,
 * label provider and message unchanged to the workbench list selection dialog.
 */
package com.evvato.util.cafeduet2.manifest;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * A list of checkable services to choose from; the workbench's ListSelectionDialog.
 */
public class ImportServiceDialog extends ListSelectionDialog {

	/**
	 * Silences deprecation warnings raised by the superclass constructor call below.
	 */
	@SuppressWarnings("deprecation")
	public ImportServiceDialog(Shell parentShell, Object input, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, String message) {
		super(parentShell, input, contentProvider, labelProvider, message);
	}
}
