package com.evvato.util.cafeduet2.editor;

import java.io.File;
import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Form editor whose pages edit the models of its input contexts. The contexts are created from
 * the editor input (a workspace file, a local file or other storage); saving commits the form
 * pages, writes the models into their documents and saves the documents.
 */
public abstract class DuetFormEditor extends FormEditor {
	/** False after a save that a page refused (canSavePage); the handlers test it after saving. */
	private static boolean fSaveState = true;

	protected InputContextManager inputContextManager;
	private Clipboard fClipboard;

	public static boolean getSaveState() {
		return fSaveState;
	}

	public static void setSaveState(boolean state) {
		fSaveState = state;
	}

	protected abstract InputContextManager createInputContextManager();

	protected abstract void createResourceContexts(InputContextManager contexts, IFileEditorInput input);

	protected abstract void createStorageContexts(InputContextManager contexts, IStorageEditorInput input);

	protected abstract void createSystemFileContexts(InputContextManager contexts, SystemFileEditorInput input);

	/** Called for each context once the editor has its pages, and for each context put later. */
	public abstract void contextAdded(InputContext context);

	public abstract void contextRemoved(InputContext context);

	public abstract void monitoredFileAdded(IFile monitoredFile);

	/**
	 * @return true when the context of the removed file is to be removed
	 */
	public abstract boolean monitoredFileRemoved(IFile monitoredFile);

	/** Whether the model can be shown by the form pages; if not, its source page is shown. */
	protected abstract boolean isModelCorrect(Object model);

	public abstract boolean canCopy(ISelection selection);

	protected abstract IPropertySheetPage getPropertySheet(DuetFormPage page);

	/** Discards the unsaved changes: the document is read again from its file. */
	public abstract void doRevert();

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (input instanceof IURIEditorInput && !(input instanceof IFileEditorInput) && !(input instanceof SystemFileEditorInput)) {
			// A file outside the workspace (File > Open File).
			URI uri = ((IURIEditorInput) input).getURI();
			if ("file".equals(uri.getScheme())) //$NON-NLS-1$
				input = new SystemFileEditorInput(new File(uri));
		}
		super.init(site, input);
		inputContextManager = createInputContextManager();
		if (input instanceof IFileEditorInput)
			createResourceContexts(inputContextManager, (IFileEditorInput) input);
		else if (input instanceof SystemFileEditorInput)
			createSystemFileContexts(inputContextManager, (SystemFileEditorInput) input);
		else if (input instanceof IStorageEditorInput)
			createStorageContexts(inputContextManager, (IStorageEditorInput) input);
		InputContext primary = inputContextManager.getPrimaryContext();
		if (primary == null || primary.getModel() == null) {
			inputContextManager.dispose();
			throw new PartInitException("Cannot open " + input.getName()); //$NON-NLS-1$
		}
		setPartName(input.getName());
	}

	boolean hasPages() {
		return getContainer() != null;
	}

	protected void createPages() {
		super.createPages();
		for (InputContext context : inputContextManager.getContexts().toArray(new InputContext[0]))
			contextAdded(context);
		String pageId = computeInitialPageId();
		if (pageId != null)
			setActivePage(pageId);
	}

	/**
	 * The source page of the first context whose model is not correct, else null.
	 */
	protected String computeInitialPageId() {
		for (InputContext context : inputContextManager.getContexts()) {
			if (!isModelCorrect(context.getModel()))
				return context.getId();
		}
		return null;
	}

	public IBaseModel getAggregateModel() {
		return inputContextManager != null ? inputContextManager.getAggregateModel() : null;
	}

	public DuetFormEditorContributor getContributor() {
		IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
		return contributor instanceof DuetFormEditorContributor ? (DuetFormEditorContributor) contributor : null;
	}

	public Clipboard getClipboard() {
		if (fClipboard == null)
			fClipboard = new Clipboard(getSite().getShell().getDisplay());
		return fClipboard;
	}

	/**
	 * Makes the selection of a form page the editor's selection.
	 */
	public void setSelection(ISelection selection) {
		getSite().getSelectionProvider().setSelection(selection);
		DuetFormEditorContributor contributor = getContributor();
		if (contributor != null)
			contributor.updateSelectableActions(selection);
	}

	public void removePage(String pageId) {
		IFormPage page = findPage(pageId);
		if (page != null)
			removePage(page.getIndex());
	}

	public boolean isDirty() {
		if (super.isDirty())
			return true;
		if (inputContextManager != null) {
			for (InputContext context : inputContextManager.getContexts()) {
				if (context.isDirty())
					return true;
			}
		}
		return false;
	}

	public void editorDirtyStateChanged() {
		super.editorDirtyStateChanged();
		if (!isDirty())
			fSaveState = true;
		DuetFormEditorContributor contributor = getContributor();
		if (contributor != null)
			contributor.updateSelectableActions(null);
	}

	public void doSave(IProgressMonitor monitor) {
		commitPages(true);
		// Text typed on a source page is what gets saved: the models follow it. Only a correct
		// model is checked by its form pages.
		boolean correct = true;
		for (InputContext context : inputContextManager.getContexts())
			correct &= context.synchronizeModel();
		if (correct) {
			for (Object page : pages) {
				if (page instanceof DuetFormPage && ((DuetFormPage) page).getManagedForm() != null) {
					DuetFormPage formPage = (DuetFormPage) page;
					formPage.getManagedForm().refresh();
					if (!formPage.canSavePage()) {
						fSaveState = false;
						return;
					}
				}
			}
		}
		fSaveState = true;
		for (InputContext context : inputContextManager.getContexts())
			context.doSave(monitor);
		editorDirtyStateChanged();
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void dispose() {
		if (inputContextManager != null)
			inputContextManager.dispose();
		if (fClipboard != null)
			fClipboard.dispose();
		super.dispose();
	}
}
