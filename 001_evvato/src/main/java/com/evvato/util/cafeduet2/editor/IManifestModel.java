package com.evvato.util.cafeduet2.editor;

import com.evvato.util.cafeduet2.manifest.IManifest;

/**
 * The model of a module manifest.
 */
public interface IManifestModel extends IModel, IModelChangeProvider {
	public IManifest getManifest();

	public IManifestModelFactory getFactory();
}
