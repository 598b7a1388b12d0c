package com.evvato.util.cafeduet2.editor;

/**
 * A section whose selection is passed on to the sections linked to it.
 */
public interface IDuetNotifySelection {
	/**
	 * Called by the manager that links this section to others.
	 */
	public void setSectionChangeManager(SectionChangeManager manager);
}
