/*
 * Input context for the components file: the editor finds it by CONTEXT_ID, and it builds a
 * ComponentModel over the context's document, editable or not as asked.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.AbstractEditingModel;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.InputContext;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

/**
 * Input context of the module's components file (META-INF/components.xml).
 */
public class ComponentInputContext extends InputContext {
	/**
	 * DuetFormEditor.computeInitialPageId returns a context's id as a page id, so this string also
	 * names the page shown when the model is not correct.
	 */
	public static final String CONTEXT_ID = "duetcomponent-context"; //$NON-NLS-1$

	public ComponentInputContext(DuetFormEditor editor, IEditorInput input, boolean primary) {
		super(editor, input, primary);
	}

	protected AbstractEditingModel createModel(IDocument document, boolean editable) {
		return new ComponentModel(document, editable);
	}

	public String getId() {
		return CONTEXT_ID;
	}
}
