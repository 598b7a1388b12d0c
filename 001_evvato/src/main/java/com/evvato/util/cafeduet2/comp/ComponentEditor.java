/*
 * Multi-page form editor for component manifests. It installs a ComponentContextManager and wraps
 * each kind of input (storage, workspace file, system file) in a primary ComponentInputContext,
 * then shows a single ComponentPage. Contexts added later each get a source page keyed by context
 * id. Removing the primary context closes the editor, while removing any other context drops its
 * page. A monitored file named manifest.neomf becomes a non-primary context only while no context
 * with the component id exists. Revert cancels the active form page's edit, then resets the
 * document through the context's document provider.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.DuetFormPage;
import com.evvato.util.cafeduet2.editor.DuetMultiSourceEditor;
import com.evvato.util.cafeduet2.editor.DuetSourcePage;
import com.evvato.util.cafeduet2.editor.IManifestModel;
import com.evvato.util.cafeduet2.editor.InputContext;
import com.evvato.util.cafeduet2.editor.InputContextManager;
import com.evvato.util.cafeduet2.editor.SystemFileEditorInput;
import com.evvato.util.cafeduet2.plugin.DuetModulePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class ComponentEditor extends DuetMultiSourceEditor {

	@SuppressWarnings("rawtypes")
	@Override
	protected InputContextManager createInputContextManager() {
		// The returned manager's getAggregateModel answers with the model of the context found
		// under ComponentInputContext.CONTEXT_ID.
		return new ComponentContextManager(this);
	}

	@Override
	protected void createStorageContexts(InputContextManager contexts, IStorageEditorInput input) {
		contexts.putContext(input, new ComponentInputContext(this, input, true));
	}

	@Override
	protected void createResourceContexts(InputContextManager contexts, IFileEditorInput input) {
		IFile file= input.getFile();
		// With a null manager no context is created and the file is not passed to monitorFile.
		if (contexts != null) {
			contexts.putContext(input, new ComponentInputContext(this, input, true));
			contexts.monitorFile(file);
		}
	}

	@Override
	protected void createSystemFileContexts(InputContextManager contexts, SystemFileEditorInput input) {
		contexts.putContext(input, new ComponentInputContext(this, input, true));
	}

	protected void addPages() {
		try {
			addPage(new ComponentPage(this));

		} catch (PartInitException e) {
			DuetModulePlugin.logException(e);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void contextRemoved(InputContext context) {
		// The primary context carries the edited input, so losing it closes the whole editor;
		// close(true) asks for a save first.
		if (context.isPrimary()) {
			close(true);
			return;
		}
		// Page ids are looked up by context id, so a page is removed only if one was created for
		// this context.
		IFormPage page= findPage(context.getId());
		if (page != null)
			removePage(context.getId());
	}

	@Override
	public void contextAdded(InputContext context) {
		addSourcePage(context.getId());
	}

	@Override
	public void monitoredFileAdded(IFile monitoredFile) {
		String name= monitoredFile.getName();
		// The name test ignores case, so "Manifest.NEOMF" matches too; the hasContext check keeps
		// a second manifest context from being added.
		if (name.equalsIgnoreCase("manifest.neomf") && !inputContextManager.hasContext(ComponentInputContext.CONTEXT_ID)) {
			IEditorInput in= new FileEditorInput(monitoredFile);
			inputContextManager.putContext(in, new ComponentInputContext(this, in, false));
		}
	}

	@Override
	public boolean monitoredFileRemoved(IFile monitoredFile) {
		// Takes no action and returns false for every removed file.
		return false;
	}

	@Override
	public boolean canCopy(ISelection selection) {
		// Copy is allowed for any selection, including an empty one.
		return true;
	}
	
	@Override
	protected String computeInitialPageId() {
		String entryKey= super.computeInitialPageId();
		// When super yields no id the result is ComponentPage.PAGE_ID whichever branch runs,
		// because the second test catches the case where the primary id differs.
		if (entryKey == null) {
			InputContext primary= inputContextManager.getPrimaryContext();
			if (primary.getId().equals(ComponentInputContext.CONTEXT_ID))
				entryKey= ComponentPage.PAGE_ID;
			if (entryKey == null)
				entryKey= ComponentPage.PAGE_ID;
		}
		return entryKey;
	}

	@Override
	protected DuetSourcePage createSourcePage(DuetFormEditor editor, String title, String name, String contextId) {
		// contextId is ignored: every context gets a plain DuetSourcePage with the given title and
		// name.
		return new DuetSourcePage(editor, title, name);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected IPropertySheetPage getPropertySheet(DuetFormPage page) {
		// Together with getAdapter below, this means no property sheet page is offered for this
		// editor.
		return null;
	}

	public String getTitle() {
		return super.getTitle();
	}

	protected boolean isModelCorrect(Object model) {
		// A null model counts as incorrect; a non-null one is cast to IManifestModel, so a model
		// of another type throws ClassCastException.
		return model != null ? ((IManifestModel) model).isValid() : false;
	}

	/**
	 * Returns whether the clipboard holds a type that
	 * we know.
	 * 
	 * @return <b>true</b> if the clipboard holds known type.
	 */
	protected boolean hasKnownTypes() {
		try {
			TransferData[] types= getClipboard().getAvailableTypes();
			Transfer[] transfers= new Transfer[]{TextTransfer.getInstance(), RTFTransfer.getInstance()};

			// Compares every clipboard type with both text and RTF transfers and returns true at
			// the first match; an empty clipboard falls through to false.
			for (int i= 0; i < types.length; i++) {
				for (int j= 0; j < transfers.length; j++) {
					if (transfers[j].isSupportedType(types[i]))
						return true;
				}
			}

			return false;
		} catch (SWTError e) {
		}
		// Reached only when clipboard access throws SWTError, which is swallowed and reported as
		// no known type.
		return false;
	}

	public Object getAdapter(Class key) {
		if (key.equals(IPropertySheetPage.class))
			return null;
		return super.getAdapter(key);
	}

	public void doRevert() {
		// cancel any ongoing edits in the form pages
		IFormPage currentPage= getActivePageInstance();
		if (currentPage != null && (currentPage instanceof DuetFormPage)) {
			DuetFormPage page= (DuetFormPage) currentPage;
			page.cancelEdit();
		}

		final InputContext context= inputContextManager.getContext(getEditorInput());
		IDocumentProvider provider= context.getDocumentProvider();
		// Without a provider nothing is reset and the dirty state is not refreshed.
		if (provider == null)
			return;
		try {
			// aboutToChange and changed bracket the reset. changed runs in finally, so listeners
			// hear of it even when resetDocument fails, and a CoreException is logged and shown.
			provider.aboutToChange(getEditorInput());
			provider.resetDocument(getEditorInput());
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		} finally {
			provider.changed(getEditorInput());
		}
		// Run after the reset so the editor recomputes its dirty marker from the reverted
		// document.
		editorDirtyStateChanged();
	}

	/**
	 * Same steps as doRevert() but for the given input, so a context other than the main editor
	 * input can be reverted.
	 */
	public void doRevert(IEditorInput input) {
		// cancel any ongoing edits in the form pages
		IFormPage currentPage= getActivePageInstance();
		if (currentPage != null && (currentPage instanceof DuetFormPage)) {
			DuetFormPage page= (DuetFormPage) currentPage;
			page.cancelEdit();
		}

		final InputContext context= inputContextManager.getContext(input);
		IDocumentProvider provider= context.getDocumentProvider();
		if (provider == null)
			return;
		try {
			provider.aboutToChange(input);
			provider.resetDocument(input);
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		} finally {
			provider.changed(input);
		}
		editorDirtyStateChanged();
	}
	
	/*
	 * Returns the project of the edited file, or null if the editor
	 * input is not a workspace file.
	 */
	public IProject getProject() {
		IProject project = null;
		IEditorInput input = getEditorInput();
		if (input == null)
			return null;
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput)input).getFile();
			if (file == null)
				return null;

			project = file.getProject();
		}
		return project;
	}
}
