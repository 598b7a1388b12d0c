package com.evvato.util.cafeduet2.editor;

/**
 * A model shown by an editor.
 */
public interface IBaseModel {
	/**
	 * False for models that may only be viewed, such as those read from storage.
	 */
	public boolean isEditable();

	/**
	 * False while the model could not be loaded from its source.
	 */
	public boolean isValid();
}
