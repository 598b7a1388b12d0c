package com.evvato.util.cafeduet2.editor;

import org.eclipse.core.resources.IResource;

/**
 * A model that may be backed by a workspace resource.
 */
public interface IModel extends IBaseModel {
	/**
	 * The workspace file the model was read from, or null when it comes from elsewhere.
	 */
	public IResource getUnderlyingResource();
}
