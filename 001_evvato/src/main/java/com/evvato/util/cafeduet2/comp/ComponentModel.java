/*
 * Holds a component document (ComponentXML) read from a workspace file's filesystem location or
 * from a stream, and writes it back to the file or to a writer. load() uses the model's underlying
 * resource, while reload(InputStream) replaces the document and fires a WORLD_CHANGED event.
 * getContents renders the text through save(PrintWriter), which also clears the dirty flag.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.IEditable;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.editor.ModelChangedEvent;
import com.evvato.util.cafeduet2.manifest.ManifestModel;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;

public class ComponentModel extends ManifestModel implements IEditable {
	/**
	 * Null until one of the load methods has built a document; both save methods test for it.
	 */
	private ComponentXML fComponents= null;

	public ComponentModel(IDocument document, boolean isReconciling) {
		super(document, isReconciling);
	}

	/**
	 * Intentionally empty: no offsets are computed for this model.
	 */
	protected void adjustOffsets(IDocument document) {
	}


	public void fireModelChanged(IModelChangedEvent event) {
		super.fireModelChanged(event);
	}

	public ComponentXML getComponent() {
		return fComponents;
	}

	public String getContents() {
		StringWriter swriter= new StringWriter();
		PrintWriter writer= new PrintWriter(swriter);
		save(writer);
		writer.flush();
		// Read after flush so output still buffered in the PrintWriter is included.
		String str= swriter.toString();
		try {
			swriter.close();
			writer.close();
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		}

		return str;
	}

	public void load() {
		IFile file= (IFile) getUnderlyingResource();
		// With no underlying resource nothing is loaded and fLoaded keeps its value; a
		// CoreException is logged rather than thrown.
		if (file == null)
			return;
		try {
			load(file, false);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

	public void load(IFile file, boolean outOfSync) throws CoreException {
		// Parses from the file's OS path rather than a workspace stream, and the outOfSync flag is
		// not consulted.
		fComponents= new ComponentXML(file
				.getLocation()
				.toOSString());
		fComponents.readDocument();
		fLoaded= true;
	}

	public void load(InputStream inputStream, boolean outOfSync) throws CoreException {
		fComponents= new ComponentXML(inputStream);
		fComponents.readDocument();
		fLoaded= true;
	}

	public void reload(InputStream source) throws CoreException {
		load(source, false);
		// WORLD_CHANGED with an empty object array signals that the whole model was replaced.
		this.fireModelChanged(new ModelChangedEvent(this, IModelChangedEvent.WORLD_CHANGED, new Object[] {}, null));
	}

	public void save() {
		if (fComponents != null) {
			IFile file= (IFile) getUnderlyingResource();
			fComponents.writeDocument(file, true, false);
			// The dirty flag is cleared only when a document existed to be written.
			setDirty(false);
		}
	}

	public void save(PrintWriter writer) {
		if (fComponents != null)
			fComponents.writeDocument(writer);
		// Clears the dirty flag even when no document is loaded and nothing was written.
		setDirty(false);
	}
}
