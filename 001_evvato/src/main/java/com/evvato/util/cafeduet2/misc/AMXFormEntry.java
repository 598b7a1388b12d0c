/*
 * Wraps a form label and a text field as one entry that keeps the typed text apart from a
 * committed value. Modify events from the field set a dirty flag and tell the listener. Enter,
 * losing focus or a direct commit call copy the text into the committed value and report the
 * change, while Escape puts the committed value back. setValue writes both the field and the
 * committed value, and its two-argument form can stop that write from marking the entry dirty.
 */
package com.evvato.util.cafeduet2.misc;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class AMXFormEntry {
  private Control label;
  private Text text;
  /**
   * Committed value: only commit and setValue change it, and neither stores null here.
   */
  private String value = "";
  private String oldValue  = "";
  private boolean dirty;
  /**
   * While true, modify events from the field neither set dirty nor reach the listener.
   */
  boolean ignoreModify = false;
  private IAMXFormEntryListener listener;

public AMXFormEntry(Composite parent, FormToolkit toolkit, String labelText, int style, boolean bBoldLabel, boolean bEditable) {

	createControl(parent, toolkit, labelText, style, bBoldLabel, bEditable);
}

public AMXFormEntry(Composite parent, FormToolkit toolkit, String labelText, boolean bBoldLabel, boolean bEditable) {
	createControl(parent, toolkit, labelText, SWT.SINGLE, bBoldLabel, bEditable);
}

private void createControl(Composite parent, FormToolkit toolkit, String labelText, int style, boolean bBoldLabel, boolean bEditable) {
    label = toolkit.createLabel(parent, labelText);
    if (bBoldLabel)
		label.setFont(JFaceResources.getBannerFont());
	text = toolkit.createText(parent, "", style);
	text.setEditable(bEditable);
	// Listeners are attached before any value is set, so every later setText, including
	// setValue's, goes through editOccured.
	addListeners();
	fillIntoGrid(parent);
}

public void setEditable(boolean editable) {
	text.setEditable(editable);
}

private void fillIntoGrid(Composite parent) {
	Layout olayout = parent.getLayout();
	if (olayout instanceof GridLayout) {
		GridData gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		label.setLayoutData(gd);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		// A tiny width hint combined with grabbing excess space lets the column width, not the
		// length of the text, decide how wide the field is.
		gd.widthHint = 10;
		text.setLayoutData(gd);
	}
}

public void setFormEntryListener(IAMXFormEntryListener listener) {
	// Hyperlink registration happens only when the label is a Hyperlink, but the listener is
	// stored either way.
	if (label instanceof Hyperlink) {
		if (this.listener != null)
			((Hyperlink) label).removeHyperlinkListener(this.listener);
		if (listener != null)
			((Hyperlink) label).addHyperlinkListener(listener);
	}
	this.listener = listener;
}

private void addListeners() {
	
	text.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
		keyReleaseOccured(e);
		}
		});
		
	text.addModifyListener(new ModifyListener() {
		public void modifyText(ModifyEvent e) {
		editOccured(e);
		}
		});
	
	text.addFocusListener(new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			if (listener != null)
				listener.focusGained(AMXFormEntry.this);
		}

		public void focusLost(FocusEvent e) {
			if (dirty)
				commit();
		}
	});
	
}


public void commit() {
	// Example: committed "a" and the user types "b", so oldValue becomes "a", value becomes "b",
	// and the listener then gets textValueChanged.
	if (dirty) {
		oldValue = value;
		value = text.getText();
		if (listener != null)
			listener.textValueChanged(this);
	}
	dirty = false;
}

/**
 * Only the flag is cleared: the typed text stays in the field and value is left as it was.
 */
public void cancelEdit() {
	dirty = false;
}

private void editOccured(ModifyEvent e) {
	if (ignoreModify)
		return;
	dirty = true;
	if (listener != null)
		listener.textDirty(this);	
}

public Text getText() {
	return text;
}

/**
 * Stored values keep their spaces, so "  x " is returned as "x".
 */
public String getValue() {return value.trim();}
public String getOldValue() {return oldValue.trim();}
public boolean isDirty() {return dirty;}

private void keyReleaseOccured(KeyEvent e) {
	if (e.character == SWT.CR) {
		if (dirty)
			commit();
	}
	else if (e.character == SWT.ESC) {
		// setText fires a modify event that sets dirty again, so the reset on the next line has to
		// come after it.
		text.setText(value != null ? value : "");
		dirty = false;
	}
}
public void setValue(String value) {
	if (text != null)
		text.setText(value != null ? value : "");
	this.value = value != null ? value : "";
}
public void setValue(String value, boolean blockNotification) {
	ignoreModify = blockNotification;
	setValue(value);
	// Resets the flag to false, not to the value it had before the call.
	ignoreModify = false;
}
}
