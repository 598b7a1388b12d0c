package com.evvato.util.cafeduet2.editor;

/**
 * A part of a form page whose edits make the editor dirty.
 */
public interface IDuetContextPart {
	public DuetFormPage getPage();

	/**
	 * Called when the part holds an edit that needs saving.
	 */
	public void fireSaveNeeded();
}
