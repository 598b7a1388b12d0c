package com.evvato.util.cafeduet2.editor;

import java.io.PrintWriter;

/**
 * A model that can write itself out as the text of its file.
 */
public interface IEditable {
	public void save(PrintWriter writer);
}
