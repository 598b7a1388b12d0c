package com.evvato.util.cafeduet2.editor;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Form page of a DuetFormEditor; its sections edit the editor's model.
 */
public class DuetFormPage extends FormPage {

	public DuetFormPage(DuetFormEditor editor, String id, String title) {
		super(editor, id, title);
	}

	public DuetFormEditor getDuetEditor() {
		return (DuetFormEditor) getEditor();
	}

	public IBaseModel getModel() {
		return getDuetEditor().getAggregateModel();
	}

	/**
	 * Asked before the editor saves; false keeps the editor unsaved.
	 */
	public boolean canSavePage() {
		return true;
	}

	/**
	 * The focused control when it lies in this page, else null.
	 */
	public Control getFocusControl() {
		IManagedForm form = getManagedForm();
		if (form == null || form.getForm().isDisposed())
			return null;
		Control focus = form.getForm().getDisplay().getFocusControl();
		for (Control control = focus; control != null; control = control.getParent()) {
			if (control == form.getForm())
				return focus;
		}
		return null;
	}

	/**
	 * Discards edits not yet given to the model: every part shows the model again.
	 */
	public void cancelEdit() {
		IManagedForm form = getManagedForm();
		if (form == null)
			return;
		IFormPart[] parts = form.getParts();
		for (int i = 0; i < parts.length; i++)
			parts[i].refresh();
	}
}
