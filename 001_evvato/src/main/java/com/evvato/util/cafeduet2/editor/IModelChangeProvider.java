package com.evvato.util.cafeduet2.editor;

/**
 * A model that tells its listeners of changes.
 */
public interface IModelChangeProvider {
	public void addModelChangedListener(IModelChangedListener listener);

	public void removeModelChangedListener(IModelChangedListener listener);

	public void fireModelChanged(IModelChangedEvent event);

	/**
	 * Tells the listeners that one property of the object changed.
	 */
	public void fireModelObjectChanged(Object object, String property, Object oldValue, Object newValue);
}
