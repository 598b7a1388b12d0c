package com.evvato.util.cafeduet2.editor;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IURIEditorInput;

/**
 * Input of a file outside the workspace. Its text is read and saved through a file buffer; its
 * model has no workspace resource and is shown read only.
 */
public class SystemFileEditorInput implements IURIEditorInput {
	private final File fFile;

	public SystemFileEditorInput(File file) {
		fFile = file;
	}

	public URI getURI() {
		return fFile.toURI();
	}

	public boolean exists() {
		return fFile.exists();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return fFile.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return fFile.getAbsolutePath();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public boolean equals(Object object) {
		return object instanceof SystemFileEditorInput && fFile.equals(((SystemFileEditorInput) object).fFile);
	}

	public int hashCode() {
		return fFile.hashCode();
	}
}
