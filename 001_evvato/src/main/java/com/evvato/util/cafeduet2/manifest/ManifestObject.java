/*
 * Base for manifest objects that holds a reference to their owning model and refuses edits when
 * that model is not editable. The refusal is thrown as a CoreException carrying an error status.
 * setModel must be called before ensureModelEditable or getModel is used.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ManifestObject
{
	private IManifestModel model;
	
	protected void ensureModelEditable() throws CoreException
	{
		if (model.isEditable()==false)
			throwCoreException("Illegal attempt to change read-only manifest file");
	}
	
	public IManifestModel getModel()
	{
		return model;
	}
	
	public void setModel(IManifestModel newModel)
	{
		model = newModel;
	}
	
	protected void throwCoreException(String message) throws CoreException
	{
		Status status = new Status(IStatus.ERROR, DuetModulePlugin.getPluginId(), IStatus.OK, message, null);
		throw new CoreException(status);
	}
}
