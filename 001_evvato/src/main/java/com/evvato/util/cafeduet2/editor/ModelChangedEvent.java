package com.evvato.util.cafeduet2.editor;

public class ModelChangedEvent implements IModelChangedEvent {
	private final int fType;
	private final Object[] fObjects;
	private final String fProperty;

	/**
	 * @param provider the model that fires the event; its listeners are the ones told
	 * @param type one of the IModelChangedEvent change types
	 * @param objects the changed objects
	 * @param property the changed property, or null
	 */
	public ModelChangedEvent(IModelChangeProvider provider, int type, Object[] objects, String property) {
		fType = type;
		fObjects = objects;
		fProperty = property;
	}

	public int getChangeType() {
		return fType;
	}

	public Object[] getChangedObjects() {
		return fObjects;
	}

	public String getChangedProperty() {
		return fProperty;
	}
}
