package com.evvato.util.cafeduet2.editor;

import com.evvato.util.cafeduet2.manifest.IManifestEntry;

/**
 * Creates the entries of a manifest model.
 */
public interface IManifestModelFactory {
	public IManifestEntry createEntry(String name);
}
