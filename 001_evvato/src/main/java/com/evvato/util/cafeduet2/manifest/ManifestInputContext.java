/*
 * Links a manifest editor input to its editing model: createModel wraps the given document in a
 * WorkspaceManifestModel, passing on whether it may be edited, and getId reports this fixed
 * context id.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.AbstractEditingModel;
import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.InputContext;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;

/**
 * Input context of a module manifest (manifest.duetmf).
 */
public class ManifestInputContext extends InputContext {
	/**
	 * One constant id, shared by every instance and returned by getId.
	 */
	public static final String CONTEXT_ID = "duetmanifest-context"; //$NON-NLS-1$

	public ManifestInputContext(DuetFormEditor editor, IEditorInput input, boolean primary) {
		super(editor, input, primary);
	}

	protected AbstractEditingModel createModel(IDocument document, boolean editable) {
		return new WorkspaceManifestModel(document, editable);
	}

	public String getId() {
		return CONTEXT_ID;
	}
}
