/*
 * Editor contributor labelled "&Manifest", with the ampersand marking the mnemonic letter, that
 * treats every clipboard as holding known types.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.DuetFormEditorContributor;

import java.awt.datatransfer.Clipboard;

public class ManifestContributor extends DuetFormEditorContributor {

	public ManifestContributor() {
		super("&Manifest");
	}

	protected boolean hasKnownTypes(Clipboard clipboard) {
		return true;
	}
}
