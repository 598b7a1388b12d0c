package com.evvato.util.cafeduet2.editor;

/**
 * A model edited in an editor, whose changes are written back to the editor's document.
 */
public interface IEditingModel extends IModel, IModelChangeProvider {
	public boolean isDirty();

	public void setDirty(boolean dirty);
}
