package com.evvato.util.cafeduet2.editor;

/**
 * Translation of a model's %key values. The manifest model supplies none
 * (ManifestModel.createNLResourceHelper returns null), so its values are used as written.
 */
public class NLResourceHelper {
}
