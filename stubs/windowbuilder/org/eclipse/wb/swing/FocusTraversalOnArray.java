/*
 * Stand-in for WindowBuilder's generated helper org.eclipse.wb.swing.FocusTraversalOnArray, which
 * WindowBuilder writes into a project's own sources and no registry serves. Written for this
 * project: a focus traversal policy over a fixed array of components.
 */
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Moves the focus through the given components in array order, wrapping around at both ends and
 * passing over components that cannot take the focus.
 */
public class FocusTraversalOnArray extends FocusTraversalPolicy {
	private final Component[] m_Components;

	public FocusTraversalOnArray(Component[] components) {
		m_Components = components;
	}

	/**
	 * The next component from current in the direction delta (1 or -1) that can take the focus;
	 * from the first or last one when current is not in the array.
	 */
	private Component cycle(Component current, int delta) {
		int length = m_Components.length;
		int index = delta > 0 ? -1 : length;
		for (int i = 0; i < length; i++) {
			if (m_Components[i] == current) {
				index = i;
				break;
			}
		}
		for (int step = 0; step < length; step++) {
			index = ((index + delta) % length + length) % length;
			Component candidate = m_Components[index];
			if (candidate.isVisible() && candidate.isDisplayable() && candidate.isEnabled() && candidate.isFocusable()) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public Component getComponentAfter(Container container, Component component) {
		return cycle(component, 1);
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		return cycle(component, -1);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return cycle(null, 1);
	}

	@Override
	public Component getLastComponent(Container container) {
		return cycle(null, -1);
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}
}
