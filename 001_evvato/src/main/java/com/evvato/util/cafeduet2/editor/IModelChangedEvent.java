package com.evvato.util.cafeduet2.editor;

/**
 * Tells model listeners what changed.
 */
public interface IModelChangedEvent {
	public static final int INSERT = 1;
	public static final int REMOVE = 2;
	public static final int CHANGE = 3;
	/** The whole model was replaced, e.g. reloaded from its text. */
	public static final int WORLD_CHANGED = 99;

	public int getChangeType();

	public Object[] getChangedObjects();

	/**
	 * The name of the changed property, or null when the objects changed as a whole.
	 */
	public String getChangedProperty();
}
