package com.evvato.util.cafeduet2.editor;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.ui.PartInitException;

/**
 * Form editor with a source page (the text of the file) for each input context.
 */
public abstract class DuetMultiSourceEditor extends DuetFormEditor {

	public DuetMultiSourceEditor() {
	}

	/**
	 * @param title the id of the page (the context id)
	 * @param name the text of the page's tab
	 */
	protected abstract DuetSourcePage createSourcePage(DuetFormEditor editor, String title, String name, String contextId);

	/**
	 * Adds the source page of a context, with the context's id as its page id.
	 */
	protected void addSourcePage(String contextId) {
		InputContext context = inputContextManager.findContext(contextId);
		if (context == null)
			return;
		DuetSourcePage page = createSourcePage(this, contextId, context.getInput().getName(), contextId);
		page.setInputContext(context);
		try {
			addPage(page, context.getInput());
		} catch (PartInitException e) {
			DuetModulePlugin.logException(e);
		}
	}
}
