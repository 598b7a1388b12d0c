/*
 * Keeps an editor's input contexts, keyed by editor input, and watches a list of workspace files.
 * The constructor registers for post-change workspace events; resourceChanged looks for an added
 * or removed delta of each monitored file and posts the reaction to the UI thread. There the
 * editor is told, and when monitoredFileRemoved returns true the context of that file is disposed
 * and dropped. dispose unregisters, disposes every context and sets a flag that makes still-queued
 * reactions do nothing.
 */
package com.evvato.util.cafeduet2.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * The input contexts of an editor, and the workspace files it watches: when a monitored file is
 * added or removed, the editor is told (monitoredFileAdded/monitoredFileRemoved).
 */
public abstract class InputContextManager implements IResourceChangeListener {
	private final DuetFormEditor fEditor;
	/**
	 * Insertion order decides which context findContext and getPrimaryContext return when several
	 * match; putting a second context for an input replaces the first in the map.
	 */
	private final Map<IEditorInput, InputContext> fContexts = new LinkedHashMap<IEditorInput, InputContext>();
	private final List<IFile> fMonitoredFiles = new ArrayList<IFile>();
	private boolean fDisposed;

	public InputContextManager(DuetFormEditor editor) {
		fEditor = editor;
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	/**
	 * The model the editor's pages show.
	 */
	public abstract IBaseModel getAggregateModel();

	/**
	 * Adds the context; once the editor has its pages, it is told at once (contextAdded).
	 */
	public void putContext(IEditorInput input, InputContext context) {
		fContexts.put(input, context);
		// The editor hears of the context through contextAdded only once it has pages.
		if (fEditor.hasPages())
			fEditor.contextAdded(context);
	}

	public InputContext getContext(IEditorInput input) {
		return fContexts.get(input);
	}

	/**
	 * Linear scan by id; the first context put with that id wins, and null means none.
	 */
	public InputContext findContext(String id) {
		for (InputContext context : fContexts.values()) {
			if (context.getId().equals(id))
				return context;
		}
		return null;
	}

	public boolean hasContext(String id) {
		return findContext(id) != null;
	}

	/**
	 * Returns the first context, in insertion order, marked primary, or null.
	 */
	public InputContext getPrimaryContext() {
		for (InputContext context : fContexts.values()) {
			if (context.isPrimary())
				return context;
		}
		return null;
	}

	/**
	 * A live view of the map, so later puts and removals show through it.
	 */
	Collection<InputContext> getContexts() {
		return fContexts.values();
	}

	/**
	 * No duplicate check: a file added twice is reported twice per event.
	 */
	public void monitorFile(IFile file) {
		fMonitoredFiles.add(file);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		for (final IFile file : fMonitoredFiles) {
			// findMember gives null when the event did not touch the file; content changes are
			// skipped, only additions and removals count.
			IResourceDelta delta = event.getDelta().findMember(file.getFullPath());
			if (delta == null || (delta.getKind() != IResourceDelta.ADDED && delta.getKind() != IResourceDelta.REMOVED))
				continue;
			final boolean added = delta.getKind() == IResourceDelta.ADDED;
			// Resource events come on any thread; the editor changes its pages on the UI thread.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// A posted runnable can run after dispose.
					if (fDisposed)
						return;
					if (added)
						fEditor.monitoredFileAdded(file);
					else if (fEditor.monitoredFileRemoved(file))
						removeContext(file);
				}
			});
		}
	}

	private void removeContext(IFile file) {
		for (Map.Entry<IEditorInput, InputContext> entry : fContexts.entrySet()) {
			IEditorInput input = entry.getKey();
			if (input instanceof IFileEditorInput && file.equals(((IFileEditorInput) input).getFile())) {
				// Returning right after the removal ends the loop before the changed map is
				// iterated again.
				InputContext context = fContexts.remove(input);
				context.dispose();
				fEditor.contextRemoved(context);
				return;
			}
		}
	}

	void dispose() {
		// Set before anything else so queued UI runnables skip the disposed editor.
		fDisposed = true;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		for (InputContext context : fContexts.values())
			context.dispose();
		fContexts.clear();
	}
}
