/*
 * Passes the "&Component" label to the base contributor and reports that any AWT clipboard holds a
 * known type.
 */
package com.evvato.util.cafeduet2.comp;

import com.evvato.util.cafeduet2.editor.DuetFormEditorContributor;

import java.awt.datatransfer.Clipboard;

/**
 * The action contributor for the component editor.
 */
public class ComponentEditorContributor extends DuetFormEditorContributor {

	public ComponentEditorContributor() {
		super("&Component");
	}

	protected boolean hasKnownTypes(Clipboard clipboard) {
		return true;
	}
}
