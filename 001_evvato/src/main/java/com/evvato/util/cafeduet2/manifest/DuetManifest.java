/*
 * Keeps the manifest's entries in one ordered Vector and answers lookups, filtered views, name
 * checks and output over it. Names are matched ignoring case in getEntry, and isExist, add,
 * validateName and generateUniqueKey all build on that lookup. add and remove first call
 * ensureModelEditable and then fire INSERT or REMOVE events on the model. processEntry creates
 * entries through the model's factory and fires an event only when asked, while setValue and reset
 * fire none.
 */
package com.evvato.util.cafeduet2.manifest;

import com.evvato.util.cafeduet2.editor.IModelChangedEvent;
import com.evvato.util.cafeduet2.editor.ModelChangedEvent;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;

public class DuetManifest extends ManifestObject implements IManifest {
	/**
	 * Shared by every instance, but generateUniqueKey sets it back to 1 on each call, so numbering
	 * always starts again from newKey1.
	 */
	private static int nextID = 1;

	/**
	 * Return codes of validateName, checked in this order: length first, then characters, then
	 * name clash.
	 */
	public static int VALID_NAME = 0;
	public static int EXCEED_LENGTH = 1;
	public static int INVALID_CHAR = 2;
	public static int NAME_EXIST = 3;

	protected Vector<IManifestEntry> entries = new Vector<IManifestEntry>();

	/**
	 * Constructor for manifest
	 */
	public DuetManifest() {
	}

	/**
	 * @see IManifest#add(IManifestEntry)
	 */
	public boolean add(IManifestEntry entry) throws CoreException {
		// Duplicates are refused before the editability check, so adding an existing name returns
		// false and never throws.
		if (isExist(entry.getName()))
			return false;
		ensureModelEditable();
		entries.add(entry);
		getModel().fireModelChanged(new ModelChangedEvent(getModel(),
				IModelChangedEvent.INSERT, new Object[] { entry }, null));
		return true;
	}

	/**
	 * @see IManifest#isExist(String)
	 */
	public boolean isExist(String name) {
		if (getEntry(name) == null) {
			return false;
		}
		return true;
	}

	/**
	 * @see IManifest#getManifestEntries()
	 */
	public IManifestEntry[] getManifestEntries() {
		// Returns a new array, so a caller that changes it does not change the entry list.
		IManifestEntry[] result = new IManifestEntry[entries.size()];
		entries.copyInto(result);
		return result;
	}

	/**
	 * @see IManifest#getUserDefinedManifestEntries()
	 */
	public IManifestEntry[] getUserDefinedManifestEntries() {
		List<IManifestEntry> newList = new ArrayList<IManifestEntry>();
		for (int i = 0; i < entries.size(); i++) {
			IManifestEntry entry = entries.elementAt(i);
			if (entry.isUserDefined()) {
				newList.add(entry);
			}
		}
		// An empty result is null, not an empty array; getUserDefinedEntryNum turns that null into
		// 0.
		if (newList.size() == 0)
			return null;
		return newList
				.toArray(new IManifestEntry[newList.size()]);
	}

	/**
	 * @see IManifest#getUserDefinedEntryNum()
	 */
	public int getUserDefinedEntryNum() {
		IManifestEntry[] entry = getUserDefinedManifestEntries();
		if (entry == null)
			return 0;
		else
			return entry.length;
	}

	/**
	 * @see IManifest#getModuleInitManifestEntries()
	 */
	public IManifestEntry[] getModuleInitManifestEntries() {
		List<IManifestEntry> newList = new ArrayList<IManifestEntry>();
		for (int i = 0; i < entries.size(); i++) {
			IManifestEntry entry = entries.elementAt(i);
			// Keeps entries that are neither default-named nor user defined; a default-named entry
			// is left out even when it is also user defined.
			if (!ManifestEntry.isDefaultName(entry.getName())
					&& !entry.isUserDefined()) {
				newList.add(entry);
			}
		}
		if (newList.size() == 0)
			return null;
		return newList
				.toArray(new IManifestEntry[newList.size()]);
	}

	/**
	 * @see IManifest#getModuleInitEntryNum()
	 */
	public int getModuleInitEntryNum() {
		IManifestEntry[] entry = getModuleInitManifestEntries();
		if (entry == null)
			return 0;
		else
			return entry.length;
	}

	/**
	 * @see IManifest#getEntry(String)
	 */
	public IManifestEntry getEntry(String name) {
		for (int i = 0; i < entries.size(); i++) {
			IManifestEntry entry = entries.elementAt(i);
			// The first entry whose name matches ignoring case wins; for example, "Foo" finds an
			// entry named "FOO".
			if (entry.getName().equalsIgnoreCase(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * @see IManifest#setValue(String, String)
	 */
	public void setValue(String name, String value) throws CoreException {
		ensureModelEditable();
		boolean bFound = false;
		for (int i = 0; i < entries.size(); i++) {
			IManifestEntry entry = entries.elementAt(i);
			// The match ignores case, as getEntry does. When nothing matches, a new entry is added
			// through processEntry without firing an event.
			if (entry.getName().equalsIgnoreCase(name)) {
				entry.setValue(value);
				bFound = true;
				break;
			}
		}
		if (!bFound)
			processEntry(name, value, false);
	}

	/**
	 * @see IManifest#processEntry(String, String, boolean)
	 */
	public IManifestEntry processEntry(String name, String value,
			boolean bFireEvent) {
		// Entries are created by the model's factory and cast to ManifestEntry so that its
		// processEntry can parse the raw value. There is no name check here, so callers that need
		// one name per entry look it up with getEntry first.
		ManifestEntry entry = (ManifestEntry) getModel().getFactory()
				.createEntry(name);
		if (entry == null)
			return null;
		if (entries.add(entry)) {
			// The value is parsed only after the entry is in the list.
			entry.processEntry(value);
			if (bFireEvent) {
				getModel().fireModelChanged(
						new ModelChangedEvent(getModel(),
								IModelChangedEvent.INSERT,
								new Object[] { entry }, null));
			}
		}
		return entry;
	}

	/**
	 * @see IManifest#remove(IManifestEntry)
	 */
	public void remove(IManifestEntry entry) throws CoreException {
		ensureModelEditable();
		entries.remove(entry);
		// The REMOVE event is fired whether or not the entry was in the list.
		getModel().fireModelChanged(
				new ModelChangedEvent(getModel(), IModelChangedEvent.REMOVE,
						new Object[] { entry }, null));
	}

	/**
	 * Remove all the entries
	 */
	public void reset() {
		// Neither checks editability nor fires an event.
		entries.clear();
	}

	/**
	 * @see IManifest#write(PrintWriter)
	 */
	public void write(PrintWriter writer) {
		for (int i = 0; i < entries.size(); i++) {
			IManifestEntry entry = entries.elementAt(i);
			// Entries are written in insertion order.
			entry.writeEntry(writer);
		}
	}

	/**
	 * @see IManifest#generateUniqueKey()
	 */
	public String generateUniqueKey() {
		nextID = 1;
		// The search tries newKey1, newKey2 and so on; with newKey1 and newKey2 taken, it returns
		// newKey3.
		String uniqueName = new StringBuilder("newKey").append(nextID++)
				.toString();
		while (isExist(uniqueName)) {
			uniqueName = new StringBuilder("newKey").append(nextID++)
					.toString();
		}
		return uniqueName;

	}

	/**
	 * @see IManifest#validateName(String)
	 */
	public int validateName(String name) {
		// check the length
		if (name.length() > 70)
			return EXCEED_LENGTH;
		// check each character of the name
		for (int i = 0; i < name.length(); i++) {
			char current = name.charAt(i);
			// the first letter must be A-Za-z0-9
			if (i == 0) {
				if (((current >= 'A') && (current <= 'Z'))
						|| ((current >= 'a') && (current <= 'z'))
						|| ((current >= '0') && (current <= '9'))) {
					// do nothing
				} else
					return INVALID_CHAR;
			}
			// A-Za-z0-9 _ - are allowed in the following string
			else {
				if (((current >= 'A') && (current <= 'Z'))
						|| ((current >= 'a') && (current <= 'z'))
						|| ((current >= '0') && (current <= '9'))
						|| (current == '-') || (current == '_')) {
				} else
					return INVALID_CHAR;
			}
		}
		// test if the name is conflict
		if (isExist(name)) {
			return NAME_EXIST;
		}
		return VALID_NAME;
	}

}
