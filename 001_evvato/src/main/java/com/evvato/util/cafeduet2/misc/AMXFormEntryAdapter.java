/*
 * Listens to form entries on behalf of an editor part. Focus on an entry resets the
 * selection-driven actions, and every edit marks the part as needing a save. When action bars were
 * given, hovering a hyperlink label shows its text on the status line.
 */
package com.evvato.util.cafeduet2.misc;

import com.evvato.util.cafeduet2.editor.DuetFormEditor;
import com.evvato.util.cafeduet2.editor.DuetFormEditorContributor;
import com.evvato.util.cafeduet2.editor.IDuetContextPart;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.forms.events.HyperlinkEvent;

public class AMXFormEntryAdapter implements IAMXFormEntryListener {
  private IDuetContextPart contextPart;
  protected IActionBars actionBars;
  public AMXFormEntryAdapter(IDuetContextPart contextPart) {
  	this(contextPart, null);
  }
  public AMXFormEntryAdapter(IDuetContextPart contextPart, IActionBars actionBars) {
	  this.contextPart = contextPart;
	  this.actionBars = actionBars;
  }
  public void focusGained(AMXFormEntry entry) {
	  // Throws ClassCastException if the page's editor is of some other type.
	  DuetFormEditor editor = (DuetFormEditor)contextPart.getPage().getEditor();
	  if (editor != null) {
	    	DuetFormEditorContributor contributor = editor.getContributor();
	    	if (contributor!=null)
	    		contributor.updateSelectableActions(new StructuredSelection());
	  }
  }
  public void textDirty(AMXFormEntry entry) {
	  // Called on every modify event, not only when the entry commits.
	  contextPart.fireSaveNeeded();
  }
  public void textValueChanged(AMXFormEntry entry) {}
  
  public void browseButtonSelected(AMXFormEntry entry) {}

		public void linkEntered(HyperlinkEvent e) {
			// The one-argument constructor leaves actionBars null, so the status line is left
			// alone.
			if (actionBars == null)
				return;
			IStatusLineManager mng = actionBars.getStatusLineManager();
			mng.setMessage(e.getLabel());
		}
		public void linkExited(HyperlinkEvent e) {
			if (actionBars == null)
				return;
			IStatusLineManager mng = actionBars.getStatusLineManager();
			// Null clears the message that linkEntered set.
			mng.setMessage(null);
		}
		public void linkActivated(HyperlinkEvent e) {}
}
