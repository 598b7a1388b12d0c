/*
 * Callbacks that an AMXFormEntry sends on focus, edits and commits, plus the hyperlink events from
 * its label.
 */
package com.evvato.util.cafeduet2.misc;

import org.eclipse.ui.forms.events.IHyperlinkListener;

public interface IAMXFormEntryListener extends IHyperlinkListener {
  void focusGained(AMXFormEntry entry);
  void textDirty(AMXFormEntry entry);
  void textValueChanged(AMXFormEntry entry);
  void browseButtonSelected(AMXFormEntry entry);
}
