package com.evvato.util.cafeduet2.editor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;

/**
 * Model edited in an editor and loaded from the editor's document.
 */
public abstract class AbstractEditingModel implements IEditingModel {
	private final IDocument fDocument;
	private final boolean fReconciling;
	private final List<IModelChangedListener> fListeners = new ArrayList<IModelChangedListener>();
	private IResource fUnderlyingResource;
	private boolean fDirty;
	protected boolean fLoaded;

	/**
	 * @param document the text the model is loaded from
	 * @param isReconciling true when the model is edited and written back to the document; false
	 *            for a read-only model
	 */
	public AbstractEditingModel(IDocument document, boolean isReconciling) {
		fDocument = document;
		fReconciling = isReconciling;
	}

	/**
	 * Reads the model from the stream, setting fLoaded when it succeeds.
	 */
	public abstract void load(InputStream source, boolean outOfSync) throws CoreException;

	/**
	 * Reloads the model from the current text of its document. If it fails, the model stays not
	 * loaded (not valid).
	 */
	public void loadDocument() throws CoreException {
		fLoaded = false;
		load(new ByteArrayInputStream(fDocument.get().getBytes(StandardCharsets.UTF_8)), false);
	}

	public boolean isEditable() {
		return fReconciling;
	}

	public boolean isValid() {
		return fLoaded;
	}

	public boolean isLoaded() {
		return fLoaded;
	}

	public IResource getUnderlyingResource() {
		return fUnderlyingResource;
	}

	public void setUnderlyingResource(IResource resource) {
		fUnderlyingResource = resource;
	}

	public boolean isDirty() {
		return fDirty;
	}

	public void setDirty(boolean dirty) {
		fDirty = dirty;
	}

	public void addModelChangedListener(IModelChangedListener listener) {
		if (!fListeners.contains(listener))
			fListeners.add(listener);
	}

	public void removeModelChangedListener(IModelChangedListener listener) {
		fListeners.remove(listener);
	}

	public void fireModelChanged(IModelChangedEvent event) {
		// A copy, since listeners may remove themselves while they are told.
		IModelChangedListener[] listeners = fListeners.toArray(new IModelChangedListener[fListeners.size()]);
		for (int i = 0; i < listeners.length; i++)
			listeners[i].modelChanged(event);
	}

	public void fireModelObjectChanged(Object object, String property, Object oldValue, Object newValue) {
		fireModelChanged(new ModelChangedEvent(this, IModelChangedEvent.CHANGE, new Object[] {object}, property));
	}
}
