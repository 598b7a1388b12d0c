/*
 * Abstract editing model that owns one DuetManifest, linked back to this model when constructed.
 * It loads that manifest on demand before handing it out and lazily builds one cached factory for
 * creating entries. Subclasses supply load().
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.AbstractEditingModel;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.IManifestModelFactory;
import com.evvato.util.cafeduet2.editor.NLResourceHelper;

import org.eclipse.jface.text.IDocument;

public abstract class ManifestModel
        extends AbstractEditingModel
        implements IManifestModel
{
    protected DuetManifest manifest = new DuetManifest();
    private ManifestModelFactory factory;
    
    public ManifestModel(IDocument document, boolean isReconciling)
    {
        super(document, isReconciling);
        manifest.setModel(this);
    }
    public IManifest getManifest()
    {
        // Every call made while isLoaded() is false triggers load(), so the manifest is filled on
        // first access.
        if (isLoaded() == false) {
            load();
        }
        return manifest;
    }
    
    protected NLResourceHelper createNLResourceHelper() {
    	return null;
    }
    
    /**
     * A new manifest is built only when the field is null and createIfMissing is set. Either way
     * the result passes through getManifest(), so the load-on-demand check still applies.
     */
    public IManifest getManifest(boolean createIfMissing)
    {
        if (manifest == null && createIfMissing)
        {
            manifest = new DuetManifest();
            manifest.setModel(this);
        }
        return getManifest();
    }
    
    public IManifestModelFactory getFactory() {
    	if (factory==null)
    		factory = new ManifestModelFactory(this);
    	return factory;
    }

    public abstract void load();
}
