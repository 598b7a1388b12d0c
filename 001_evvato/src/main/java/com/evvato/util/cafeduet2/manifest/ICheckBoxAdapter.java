/*
 * Callback through which a ModuleInitCheckBox reports that it was pressed.
 */
package com.evvato.util.cafeduet2.manifest;

public interface ICheckBoxAdapter {
	public void checkBoxPressed(ModuleInitCheckBox checkbox);
}
