/*
 * Callback through which a Text2CheckField reports that it was pressed; FileDependencySection
 * forwards these calls to checkPressed.
 */
package com.evvato.util.cafeduet2.manifest;

public interface ICheckButtonAdapter {
    public void checkControlPressed(Text2CheckField checkbox);
}
