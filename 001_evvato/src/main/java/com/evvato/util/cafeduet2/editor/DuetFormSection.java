package com.evvato.util.cafeduet2.editor;

import com.evvato.util.cafeduet2.manifest.IManifestEntry;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section of a DuetFormPage. Subclasses build their client (createClient) in their
 * constructor, listen to the model, and mark the section dirty when they change it.
 */
public abstract class DuetFormSection extends SectionPart implements IModelChangedListener, IDuetContextPart {
	private final DuetFormPage fPage;

	public DuetFormSection(DuetFormPage page, Composite parent, int style) {
		super(parent, page.getManagedForm().getToolkit(), style | ExpandableComposite.TITLE_BAR);
		fPage = page;
		initialize(page.getManagedForm());
	}

	protected abstract void createClient(Section section, FormToolkit toolkit);

	public DuetFormPage getPage() {
		return fPage;
	}

	/**
	 * Called before the section's changes are committed (on save): pending edits go into the
	 * model.
	 */
	public void commitChanges(boolean onSave) {
	}

	public void commit(boolean onSave) {
		commitChanges(onSave);
		super.commit(onSave);
	}

	public void fireSaveNeeded() {
		markDirty();
	}

	/**
	 * A replaced model is shown again when the page is next refreshed.
	 */
	public void modelChanged(IModelChangedEvent event) {
		if (event.getChangeType() == IModelChangedEvent.WORLD_CHANGED)
			markStale();
	}

	/**
	 * Told by a SectionChangeManager of the selection in a linked section.
	 */
	public void sectionChanged(IDuetNotifySelection source, int changeType, Object changeObject) {
	}

	public boolean canModified() {
		IBaseModel model = getPage().getModel();
		return model != null && model.isEditable();
	}

	/**
	 * Checks a new first value of an entry row; sections with such rows override it.
	 */
	public boolean validateText1Field(String newText, IManifestEntry entry, String text2) {
		return true;
	}

	/**
	 * Checks a new second value of an entry row; sections with such rows override it.
	 */
	public boolean validateText2Field(String newText, IManifestEntry entry, String text1) {
		return true;
	}

	/**
	 * Told when a row's token changed from oldToken to newToken; sections that index their rows
	 * by token override it.
	 */
	public void updateFileMap(String oldToken, String newToken) {
	}

	protected void reflow() {
		getManagedForm().reflow(true);
	}
}
