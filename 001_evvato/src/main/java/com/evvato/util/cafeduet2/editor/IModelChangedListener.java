/*
 * Receives the change events of a model that it was added to.
 */
package com.evvato.util.cafeduet2.editor;

public interface IModelChangedListener {
	public void modelChanged(IModelChangedEvent event);
}
