/*
 * Runs a multi-page form editor for a module manifest, creating one ManifestInputContext for each
 * kind of editor input and showing a single general page. Workspace files are monitored as well,
 * so a manifest.neomf file that appears later can become a secondary context. Adding a context
 * gives it a source page; removing the primary context closes the editor, while removing any other
 * context only drops its page. The two doRevert methods cancel any edit on the active form page,
 * then reset the document through the context's provider between aboutToChange and changed calls.
 * UpdateInterfaceValue writes the Device-Interface entry into the aggregate model and refreshes
 * the general page when it is active.
 */
package com.evvato.util.cafeduet2.manifest;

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

public class ModuleManifestEditor extends DuetMultiSourceEditor {

	public static final String SOURCE_PAGE = "SourcePage"; //$NON-NLS-1$
	public static final String GENERAL_PAGE = "GeneralPage"; //$NON-NLS-1$

	protected InputContextManager createInputContextManager() {
		return new ManifestContextManager(this);
	}
	protected void createStorageContexts(InputContextManager contexts, IStorageEditorInput input) {
		// Storage, file and system-file inputs all produce a primary context.
		contexts.putContext(input, new ManifestInputContext(this, input, true));	
	}
	protected void createResourceContexts(InputContextManager contexts, IFileEditorInput input) {
		IFile file = input.getFile();
		if (contexts != null) {
			contexts.putContext(input, new ManifestInputContext(this, input, true));
			// Monitoring the file lets file-added events reach monitoredFileAdded.
			contexts.monitorFile(file);
		}
	}
	
	protected void createSystemFileContexts(InputContextManager contexts, SystemFileEditorInput input) {
		contexts.putContext(input, new ManifestInputContext(this, input, true));	
	}
	protected void addPages() {
		try {
			
			// A PartInitException is logged, and the editor then opens without the general page.
			addPage(new ManifestGeneralPage(this));
		} catch (PartInitException e) {
			DuetModulePlugin.logException(e);
		}

	}
	
	public void contextRemoved(InputContext context) {
		if (context.isPrimary()) {
			// Losing the primary context closes the whole editor with save requested.
			close(true);
			return;
		}
		IFormPage page = findPage(context.getId());
		if (page != null)
			removePage(context.getId());
	}
	public void contextAdded(InputContext context) {
		addSourcePage(context.getId());
	}

	public void monitoredFileAdded(IFile monitoredFile) {
		String name = monitoredFile.getName();
		// The match ignores case, so "MANIFEST.NEOMF" also qualifies, and it is skipped when a
		// manifest context already exists; the new context is added as non-primary.
		if (name.equalsIgnoreCase("manifest.neomf") && !inputContextManager.hasContext(ManifestInputContext.CONTEXT_ID)) { //$NON-NLS-1$
			IEditorInput in = new FileEditorInput(monitoredFile);
			inputContextManager.putContext(in, new ManifestInputContext(this, in, false));
		}
	}
	
	public boolean monitoredFileRemoved(IFile monitoredFile) {
		return false;
	}
	
	public boolean canCopy(ISelection selection) {
		return true;	
	}
	protected String computeInitialPageId() {
		// Whenever the superclass gives no page id, both branches below fall back to the general
		// page.
		String firstPageId = super.computeInitialPageId();
		if (firstPageId == null) {
			InputContext primary = inputContextManager.getPrimaryContext();
			if (primary.getId().equals(ManifestInputContext.CONTEXT_ID))
				firstPageId = ManifestGeneralPage.PAGE_ID;
			if (firstPageId == null)
				firstPageId = ManifestGeneralPage.PAGE_ID;
		}
		return firstPageId;
	}
	protected DuetSourcePage createSourcePage(DuetFormEditor editor, String title, String name, String contextId) {
		return new DuetSourcePage(editor, title, name);
	}
	protected IPropertySheetPage getPropertySheet(DuetFormPage page) {
		return null;
	}
	
	public String getTitle() {
		return super.getTitle();
	}
	
	protected boolean isModelCorrect(Object model) {
		// A null model counts as incorrect; otherwise the model's own validity decides.
		return model!=null ? ((IManifestModel)model).isValid() : false;
	}
	
	protected boolean hasKnownTypes() {
		try {
			// Returns true as soon as any clipboard type is supported by the text or RTF transfer;
			// an SWTError while reading the clipboard yields false.
			TransferData[] types = getClipboard().getAvailableTypes();
			Transfer[] transfers = new Transfer[] {
				TextTransfer.getInstance(),
				RTFTransfer.getInstance()
			};
			for (int i=0; i<types.length; i++) {
				for (int j=0; j<transfers.length; j++) {
					if (transfers[j].isSupportedType(types[i]))
						return true;
				}
			}
		}
		catch (SWTError e) {
		}
		return false;
	}
	
	public Object getAdapter(Class key) {
		// No property sheet is offered, matching getPropertySheet.
		if (key.equals(IPropertySheetPage.class))
			return null;
		return super.getAdapter(key);	
	}
	public void doRevert() {
		IFormPage currentPage = getActivePageInstance();
		if (currentPage != null && currentPage instanceof DuetFormPage) {
			((DuetFormPage)currentPage).cancelEdit();
		}
		// Reverts the document of the editor's main input.
		InputContext context = inputContextManager.getContext(getEditorInput());
		IDocumentProvider provider = context.getDocumentProvider();
		// Without a provider there is nothing to reset, and the dirty state is left as it is.
		if (provider == null)
			return;
		try {
			provider.aboutToChange(getEditorInput());
			provider.resetDocument(getEditorInput());
		} catch (CoreException x) {
			DuetModulePlugin.logException(x);
		} finally {
			// changed runs even if the reset throws, so it always pairs with aboutToChange.
			provider.changed(getEditorInput());
		}
		// Lets the editor re-read its dirty flag after the reset.
		editorDirtyStateChanged();
	
	}
	/**
	 * Works like doRevert() but resets the document of the given input instead of the editor's
	 * main input.
	 */
	public void doRevert(IEditorInput input) {
		IFormPage currentPage = getActivePageInstance();
		if (currentPage != null && currentPage instanceof DuetFormPage) {
			((DuetFormPage)currentPage).cancelEdit();
		}
		InputContext context = inputContextManager.getContext(input);
		IDocumentProvider provider = context.getDocumentProvider();
		if (provider == null)
			return;
		try {
			provider.aboutToChange(input);
			provider.resetDocument(input);
		} catch (CoreException x) {
			DuetModulePlugin.logException(x);
		} finally {
			provider.changed(input);
		}
		editorDirtyStateChanged();

	}

	/**
	 * Only workspace file inputs have a project; any other input type gives null.
	 */
	public IProject getProject() {
		IProject project = null;
		IEditorInput input = getEditorInput();
		if (input == null)
			return null;
		if (input instanceof IFileEditorInput) {
			IFile file = ((IFileEditorInput) input).getFile();
			if (file == null)
				return null;
			project = file.getProject();			
		}
		return project;
	}
	public void UpdateInterfaceValue(String value){
		// Creates the Device-Interface entry if it is absent, otherwise updates it. The form
		// refreshes only when the general page is active. A CoreException is logged and shown.
		IManifestModel model = (IManifestModel)getAggregateModel();
		try {
			IManifest manifest = model.getManifest();
			if (manifest == null)
				return ;
			IManifestEntry entry = manifest.getEntry(ManifestEntry.DEVICE_INTERFACE);
			if (entry==null)
				manifest.processEntry(ManifestEntry.DEVICE_INTERFACE, value, false);
			else 
				manifest.setValue(ManifestEntry.DEVICE_INTERFACE, value);
			IFormPage page = getActivePageInstance();
			if (page!=null && page instanceof ManifestGeneralPage){
				ManifestGeneralPage manifestPage = (ManifestGeneralPage)page;
				manifestPage.refresh(model);
			}
		} catch (CoreException e) {
			DuetModulePlugin.logException(e);
		}
		
	}
	/**
	 * Casts the active page, so it returns null when no page is active and throws
	 * ClassCastException when a page other than the general page is active.
	 */
	public ManifestGeneralPage getManifestPage(){
		IFormPage page = getActivePageInstance();
		return (ManifestGeneralPage)page;
		
	}
}
