/*
 * Supplies the component editor's aggregate model by looking up the context registered under
 * ComponentInputContext.CONTEXT_ID and returning that context's model, or null while no context
 * with that id is present.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.IBaseModel;
import com.evvato.util.cafeduet2.editor.InputContext;
import com.evvato.util.cafeduet2.editor.InputContextManager;

public class ComponentContextManager extends InputContextManager {
	/**
	 * Constructor ComponentContextManager.
	 * 
	 * @param editor
	 */
	public ComponentContextManager( DuetFormEditor editor ) {
		super(editor);
	}
	
	@Override
	public IBaseModel getAggregateModel() {
		InputContext context= findContext(ComponentInputContext.CONTEXT_ID);
		if (context != null)
			return context.getModel();
		return null;
	}
}
