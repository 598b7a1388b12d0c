/*
 * Input context manager for the manifest editor. Its aggregate model is the model of the context
 * registered under ManifestInputContext.CONTEXT_ID, or null when findContext finds no such
 * context.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.IBaseModel;
import com.evvato.util.cafeduet2.editor.InputContext;
import com.evvato.util.cafeduet2.editor.InputContextManager;

public class ManifestContextManager extends InputContextManager {
	public ManifestContextManager(DuetFormEditor editor) {
		super(editor);
	}

	public IBaseModel getAggregateModel() {
		// Return model associated with the duet manifest context
		InputContext bcontext = findContext(ManifestInputContext.CONTEXT_ID);
		if (bcontext != null) {
			return bcontext.getModel();
		}
		return null;
	}

}
