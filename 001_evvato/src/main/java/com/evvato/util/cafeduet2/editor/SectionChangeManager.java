package com.evvato.util.cafeduet2.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links sections of a page: what is selected in a source section is passed to the sections
 * linked to it (sectionChanged).
 */
public class SectionChangeManager {
	private final Map<IDuetNotifySelection, List<DuetFormSection>> fTargets = new HashMap<IDuetNotifySelection, List<DuetFormSection>>();

	public void linkSections(IDuetNotifySelection source, DuetFormSection target) {
		List<DuetFormSection> targets = fTargets.get(source);
		if (targets == null) {
			targets = new ArrayList<DuetFormSection>();
			fTargets.put(source, targets);
		}
		targets.add(target);
		source.setSectionChangeManager(this);
	}

	void dispatchNotification(IDuetNotifySelection source, int changeType, Object changeObject) {
		List<DuetFormSection> targets = fTargets.get(source);
		if (targets == null)
			return;
		for (DuetFormSection target : targets)
			target.sectionChanged(source, changeType, changeObject);
	}
}
