/*
 * Backs the manifest editor with a workspace file. Loading parses the file's main section into a
 * fresh DuetManifest and rejects the first header that fails validateName. Saving goes through
 * getContents, which renders the manifest with save(PrintWriter) and clears the dirty flag, and
 * then writes the text to the file as UTF-8. reload drops the current manifest, reads the
 * underlying file again and fires WORLD_CHANGED to listeners.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IEditable;
import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.editor.ModelChangedEvent;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;

/**
 * Workspace version of the manifest model.
 */
public class WorkspaceManifestModel extends ManifestModel implements IEditable {
	/**
	 * Constructor for WorkspaceManifestModel.
	 * 
	 * @param document
	 *            the document of this model
	 * @param isReconciling
	 *            whether the model is reconciling and should merely parse
	 */
	public WorkspaceManifestModel(IDocument document, boolean isReconciling) {
		super(document, isReconciling);
	}

	public void fireModelChanged(IModelChangedEvent event) {
		// Only delegates to the base model.
		super.fireModelChanged(event);
	}

	/**
	 * Offsets are not adjusted by this model.
	 */
	protected void adjustOffsets(IDocument document) {
	}

	/**
	 * Rendering through save(PrintWriter) clears the dirty flag as a side effect, so calling this
	 * marks the model clean even if the text is never written.
	 */
	public String getContents() {
		StringWriter swriter = new StringWriter();
		PrintWriter writer = new PrintWriter(swriter);
		save(writer);
		writer.flush();
		String contents = swriter.toString();
		try {
			swriter.close();
			writer.close();
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		}
		return contents;
	}

	/**
	 * @see com.evvato.util.cafeduet2.editor.IEditable#load()
	 */
	public void load() {
		// Any CoreException is logged, not thrown; after an invalid header the model keeps a
		// manifest holding only the headers read before it, and fLoaded is left unchanged.
		IFile file = (IFile) getUnderlyingResource();
		if (file == null)
			return;

		try {
			load(file, false);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

	public void save() {
		IFile file = (IFile) getUnderlyingResource();
		if (file == null)
			return;

		try {
			String contents = getContents();
			ByteArrayInputStream stream = new ByteArrayInputStream(contents
					.getBytes("UTF-8"));
			// With force false, a file that is out of sync with the local file system makes the
			// call fail with a CoreException.
			if (file.exists()) {
				file.setContents(stream, false, false, null);
			} else {
				file.create(stream, false, null);
			}
			stream.close();
		} catch (CoreException e) {
			// getContents marked the model clean, but nothing was written.
			setDirty(true);
			DuetModulePlugin.logException(e);
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		}
	}

	public void save(PrintWriter writer) {
		getManifest().write(writer);
		// The flag is cleared after writing, whether the writer's target reaches disk or not.
		setDirty(false);
	}

	/**
	 * Reloads the model from its underlying file; the given stream is not
	 * read.
	 */
	public void reload(InputStream source, boolean outOfSync)
			throws CoreException {
		if (manifest != null) {
			// The manifest is dropped first, so if loading fails before a new one is assigned, the
			// model is left without a manifest.
			manifest = null;
		}
		IFile file = (IFile) getUnderlyingResource();
		load(file, outOfSync);

		// WORLD_CHANGED with an empty object array signals that the whole model was replaced.
		// UserDefinedSection marks itself stale on it.
		fireModelChanged(new ModelChangedEvent(this, IModelChangedEvent.WORLD_CHANGED, new Object[0], null));
	}

	/**
	 * Reads the stream as UTF-8, and closing the reader in finally also closes the caller's
	 * stream. The first invalid header throws a CoreException naming the header and value;
	 * ManifestException becomes a CoreException, while IOException is only logged.
	 */
	public void load(InputStream source, boolean outOfSync) throws CoreException {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(source, "UTF-8");
			ManifestFile mc = new ManifestFile(isr);

			Enumeration<String> keys = mc.getMainSection().getAttributeKeys();
			manifest = new DuetManifest();
			manifest.setModel(this);
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = mc.getMainSection().getAttributeValue(key);
				// The attribute's own name, not the enumeration key, is the name that gets
				// validated and stored.
				String name = mc.getMainSection().getAttribute(key).getName();

				// verify if the name is the valid header in Manifest file
				if (manifest.validateName(name) == DuetManifest.VALID_NAME) {
					manifest.processEntry(name, value, false);
					}
				else
				{
					throw new CoreException(new Status(
							IStatus.ERROR,
							DuetModulePlugin.PLUGIN_ID,
							IStatus.OK,
							name+":= "+value+" is not a valid header in Duet manifest file.",
							null));
				}
			}

			// Set only after every header has been accepted.
			fLoaded = true;
		} catch (ManifestException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					DuetModulePlugin.PLUGIN_ID, IStatus.OK, e.getMessage(), e));
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
		}
	}

	/**
	 * Loads the manifest from the file's location and stores selected
	 * headers as persistent project properties.
	 */
	public void load(IFile file, boolean outOfSync) throws CoreException {
		// Reads the file from its file-system location rather than through the workspace API.
		String strFile = file.getLocation().toOSString();
		FileInputStream fis = null;

		InputStreamReader isr = null;
		QualifiedName qualifiedname = null;
		try {
			IProject project = file.getProject();

			fis = new FileInputStream(strFile);
			isr = new InputStreamReader(fis, "UTF-8");

			ManifestFile mc = new ManifestFile(isr);

			Enumeration<String> keys = mc.getMainSection().getAttributeKeys();
			manifest = new DuetManifest();
			manifest.setModel(this);
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = mc.getMainSection().getAttributeValue(key);
				String name = mc.getMainSection().getAttribute(key).getName();

				// verify if the name is the valid header in Manifest file
				if (manifest.validateName(name) == DuetManifest.VALID_NAME) {
					manifest.processEntry(name, value, false);
					// Three headers are also stored, trimmed, as persistent project properties as
					// they are read, so a later invalid header leaves the earlier properties
					// already set.
					if(name.equals(ManifestEntry.BUNDLE_NAME))
					{
						qualifiedname = new QualifiedName("com.evvato", "NetLinxName");
						project.setPersistentProperty(qualifiedname, value.trim());
					}
					else if(name.equals(ManifestEntry.DEVICE_CLASS))
					{
						qualifiedname = new QualifiedName("com.evvato", "DeviceClass");
						project.setPersistentProperty(qualifiedname, value.trim());						
					}
					else if(name.equals(ManifestEntry.DEVICE_INTERFACE))
					{
						qualifiedname = new QualifiedName("com.evvato", "DeviceInterface");
						project.setPersistentProperty(qualifiedname, value.trim());						
					}
				}
				else
				{
					throw new CoreException(new Status(
							IStatus.ERROR,
							DuetModulePlugin.PLUGIN_ID,
							IStatus.OK,
							name+":= "+value+" is not a valid header in Duet manifest file.",
							null));
				}
			}

			fLoaded = true;
		} catch (ManifestException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					DuetModulePlugin.PLUGIN_ID, IStatus.OK, e.getMessage(), e));
		} catch (IOException e) {
			DuetModulePlugin.logException(e);
		} finally {
			// Both the stream and its reader are closed, each failure logged on its own so the
			// second close still runs.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}

			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					DuetModulePlugin.logException(e);
				}
			}
		}
	}
}
