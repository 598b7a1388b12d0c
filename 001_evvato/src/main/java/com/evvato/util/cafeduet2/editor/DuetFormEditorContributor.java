package com.evvato.util.cafeduet2.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action bar contributor of a DuetFormEditor: a menu with Revert, and on a source page the text
 * editor's edit actions (undo, copy, find, ...) as the global actions.
 */
public class DuetFormEditorContributor extends MultiPageEditorActionBarContributor {
	private static final String[] TEXT_ACTIONS = {ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(), ActionFactory.CUT.getId(), ActionFactory.COPY.getId(), ActionFactory.PASTE.getId(), ActionFactory.DELETE.getId(), ActionFactory.SELECT_ALL.getId(), ActionFactory.FIND.getId()};

	private final MenuManager fMenu;
	private final Action fRevertAction;
	private DuetFormEditor fEditor;

	/**
	 * @param menuName the label of the editor's menu
	 */
	public DuetFormEditorContributor(String menuName) {
		fMenu = new MenuManager(menuName);
		fRevertAction = new Action("Re&vert") { //$NON-NLS-1$
			public void run() {
				if (fEditor != null)
					fEditor.doRevert();
			}
		};
		fMenu.add(fRevertAction);
	}

	public void contributeToMenu(IMenuManager menuManager) {
		menuManager.prependToGroup(IWorkbenchActionConstants.MB_ADDITIONS, fMenu);
	}

	public void setActiveEditor(IEditorPart part) {
		fEditor = part instanceof DuetFormEditor ? (DuetFormEditor) part : null;
		super.setActiveEditor(part);
	}

	public void setActivePage(IEditorPart page) {
		IActionBars bars = getActionBars();
		ITextEditor textEditor = page instanceof ITextEditor ? (ITextEditor) page : null;
		for (int i = 0; i < TEXT_ACTIONS.length; i++)
			bars.setGlobalActionHandler(TEXT_ACTIONS[i], textEditor != null ? textEditor.getAction(TEXT_ACTIONS[i]) : null);
		bars.setGlobalActionHandler(ActionFactory.REVERT.getId(), fRevertAction);
		updateSelectableActions(null);
		bars.updateActionBars();
	}

	/**
	 * Updates the actions that depend on the editor's state: Revert only while it is dirty.
	 */
	public void updateSelectableActions(ISelection selection) {
		fRevertAction.setEnabled(fEditor != null && fEditor.isDirty());
	}
}
