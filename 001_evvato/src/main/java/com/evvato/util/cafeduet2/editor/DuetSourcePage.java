package com.evvato.util.cafeduet2.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Page showing the text of an input context. It shares the context's document: entering the page
 * shows the form's changes, leaving it loads the text into the model.
 */
public class DuetSourcePage extends TextEditor implements IFormPage {
	private final String fId;
	private FormEditor fEditor;
	private InputContext fContext;
	private Control fControl;
	private int fIndex;
	private boolean fActive;

	/**
	 * @param id the page id
	 * @param title the text of the page's tab
	 */
	public DuetSourcePage(DuetFormEditor editor, String id, String title) {
		fId = id;
		initialize(editor);
		setPartName(title);
	}

	void setInputContext(InputContext context) {
		fContext = context;
		setDocumentProvider(context.getDocumentProvider());
	}

	public void initialize(FormEditor editor) {
		fEditor = editor;
	}

	public FormEditor getEditor() {
		return fEditor;
	}

	public IManagedForm getManagedForm() {
		return null;
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		Control[] children = parent.getChildren();
		fControl = children[children.length - 1];
	}

	public Control getPartControl() {
		return fControl;
	}

	public void setActive(boolean active) {
		fActive = active;
		if (active)
			fContext.flushModel();
	}

	public boolean isActive() {
		return fActive;
	}

	/**
	 * The text is loaded into the model; a text the model cannot read keeps the page open.
	 */
	public boolean canLeaveThePage() {
		boolean correct = fContext.synchronizeModel();
		getEditorSite().getActionBars().getStatusLineManager().setErrorMessage(correct ? null : fContext.getLoadError());
		return correct;
	}

	public String getId() {
		return fId;
	}

	public int getIndex() {
		return fIndex;
	}

	public void setIndex(int index) {
		fIndex = index;
	}

	public boolean isEditor() {
		return true;
	}

	public boolean selectReveal(Object object) {
		return false;
	}

	/**
	 * The page closes with its editor, e.g. when its file is deleted.
	 */
	public void close(boolean save) {
		fEditor.close(save);
	}
}
