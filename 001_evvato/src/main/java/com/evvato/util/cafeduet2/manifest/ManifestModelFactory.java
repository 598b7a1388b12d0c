/*
 * Creates manifest entries bound to the model given at construction, so each new ManifestEntry can
 * check editability and fire change events through that model.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IManifestModelFactory;

public class ManifestModelFactory
	implements IManifestModelFactory
{
	private IManifestModel model;
	
	public ManifestModelFactory(IManifestModel theModel)
	{
		this.model = theModel;
	}
	
	public IManifestEntry createEntry(String name)
	{
		ManifestEntry entry = new ManifestEntry(name);
		entry.setModel(model);
		return entry;
	}
}
