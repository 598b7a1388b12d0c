/*
 * Section marked with the PROJECT section id and using BaseSection's empty body.
 */
package com.evvato.util.file.uff.app.section;

import com.evvato.util.file.uff.app.ApplicationId;

public class ProjectSection extends BaseSection {
	private static final Short SECTION_SIGNATURE = SectionId.PROJECT.getSectionId();

	public ProjectSection(final ApplicationId applicationIdParam, final short parentId, final short meId) {
		super(applicationIdParam, parentId, meId);

	}

	@Override
	public Short getSignature() {
		// Static constant, so it is already set when the superclass constructor calls
		// getSignature().
		return SECTION_SIGNATURE;
	}
}
