package com.evvato.util.cafeduet2.editor;

import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.StorageDocumentProvider;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * One input of an editor: its document (shared with the source page) and the model loaded from
 * it. Edits made through the form go into the model and are written into the document when the
 * editor saves or shows the source page; edits made to the text are loaded into the model when
 * the form is shown again.
 */
public abstract class InputContext implements IDocumentListener, IModelChangedListener {
	private final DuetFormEditor fEditor;
	private final IEditorInput fInput;
	private final boolean fPrimary;
	private final IDocumentProvider fDocumentProvider;
	private AbstractEditingModel fModel;
	private boolean fModelChanged;
	private boolean fDocumentChanged;
	private boolean fSynchronizing;
	private String fLoadError;

	/**
	 * @param primary true for the input the editor was opened on
	 */
	public InputContext(DuetFormEditor editor, IEditorInput input, boolean primary) {
		fEditor = editor;
		fInput = input;
		fPrimary = primary;
		// Workspace files and local files through file buffers (saved back), other storage read only.
		fDocumentProvider = new TextFileDocumentProvider(new StorageDocumentProvider()) {
			public void resetDocument(Object element) throws CoreException {
				super.resetDocument(element);
				// A revert reads the model again even when the text itself did not change.
				if (fInput.equals(element))
					textReplaced();
			}
		};
		try {
			fDocumentProvider.connect(input);
		} catch (CoreException e) {
			DuetModulePlugin.log(e);
			return;
		}
		IDocument document = fDocumentProvider.getDocument(input);
		// Only workspace files are edited through the model; the form is read only for the others.
		boolean editable = input instanceof IFileEditorInput;
		fModel = createModel(document, editable);
		if (editable)
			fModel.setUnderlyingResource(((IFileEditorInput) input).getFile());
		load();
		document.addDocumentListener(this);
		fModel.addModelChangedListener(this);
	}

	/**
	 * Creates the (not yet loaded) model of the document.
	 */
	protected abstract AbstractEditingModel createModel(IDocument document, boolean editable);

	public abstract String getId();

	public boolean isPrimary() {
		return fPrimary;
	}

	public IEditorInput getInput() {
		return fInput;
	}

	public IBaseModel getModel() {
		return fModel;
	}

	public IDocumentProvider getDocumentProvider() {
		return fDocumentProvider;
	}

	private void load() {
		fSynchronizing = true;
		try {
			fModel.loadDocument();
			fLoadError = null;
		} catch (CoreException e) {
			fLoadError = e.getStatus().getMessage();
			DuetModulePlugin.log(e);
		} finally {
			fModelChanged = false;
			fModel.setDirty(false);
			fSynchronizing = false;
		}
	}

	/**
	 * The message of the last failed load, or null.
	 */
	String getLoadError() {
		return fLoadError;
	}

	public void documentAboutToBeChanged(DocumentEvent event) {
	}

	public void documentChanged(DocumentEvent event) {
		if (!fSynchronizing)
			textReplaced();
	}

	private void textReplaced() {
		fDocumentChanged = true;
		// Typing on the source page is loaded when the page is left; a change made elsewhere
		// (revert, another editor of the file) is loaded at once.
		if (!(fEditor.getActivePageInstance() instanceof DuetSourcePage))
			synchronizeModel();
	}

	public void modelChanged(IModelChangedEvent event) {
		if (!fSynchronizing)
			fModelChanged = true;
	}

	/**
	 * Loads the model again when the text changed since it was loaded, and tells the model's
	 * listeners that it was replaced.
	 * 
	 * @return whether the model is correct for the editor
	 */
	boolean synchronizeModel() {
		if (fModel == null)
			return false;
		if (fDocumentChanged) {
			fDocumentChanged = false;
			load();
			// A text the model cannot read is not shown: the form keeps what it shows.
			if (!fModel.isLoaded())
				return false;
			fSynchronizing = true;
			try {
				fModel.fireModelChanged(new ModelChangedEvent(fModel, IModelChangedEvent.WORLD_CHANGED, new Object[0], null));
			} finally {
				fSynchronizing = false;
			}
		}
		return fEditor.isModelCorrect(fModel);
	}

	/**
	 * Writes the model into the document when the form changed it.
	 */
	void flushModel() {
		if (fModel == null || !(fModelChanged || fModel.isDirty()) || !(fModel instanceof IEditable))
			return;
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		((IEditable) fModel).save(writer);
		writer.flush();
		fModelChanged = false;
		fModel.setDirty(false);
		IDocument document = fDocumentProvider.getDocument(fInput);
		if (!text.toString().equals(document.get())) {
			fSynchronizing = true;
			try {
				document.set(text.toString());
			} finally {
				fSynchronizing = false;
			}
		}
	}

	boolean isDirty() {
		return fModelChanged || (fModel != null && fModel.isDirty()) || fDocumentProvider.canSaveDocument(fInput);
	}

	/**
	 * Writes the form's changes into the document and saves the document.
	 */
	void doSave(IProgressMonitor monitor) {
		flushModel();
		if (!fDocumentProvider.canSaveDocument(fInput))
			return;
		try {
			fDocumentProvider.saveDocument(monitor, fInput, fDocumentProvider.getDocument(fInput), true);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
	}

	void dispose() {
		if (fModel != null) {
			fModel.removeModelChangedListener(this);
			fDocumentProvider.getDocument(fInput).removeDocumentListener(this);
		}
		fDocumentProvider.disconnect(fInput);
	}
}
