/*
 * Holds an ordered list of UserDefinedEntry objects and maps it to and from the children of a kDOM
 * element. loadXml adds one entry for each user-defined-entry child, and UserDefinedEntry.loadXml
 * fills each one. saveXml writes one dev:user-defined-entry child for each non-null entry in list
 * order, and UserDefinedEntry.saveXml fills each child. The remaining methods add, replace, remove
 * and read entries by index, as an array or through an iterator, all on the one list that is the
 * class's only state.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.kxml2.kdom.Element;

public class UserDefinedEntries implements Serializable {

    private static final long serialVersionUID = -3642331318861005262L;

    /**
     * Order is document order. Nulls and duplicates are allowed here; saveXml skips nulls and
     * writes each duplicate.
     */
    private final List<UserDefinedEntry> _userDefinedEntryList;

    public UserDefinedEntries() {
        super();
        this._userDefinedEntryList = new ArrayList<UserDefinedEntry>();
    }

    /**
     * ArrayList.add shifts later entries right. A valid index runs from 0 to size inclusive, so
     * passing size appends, and anything outside that range throws IndexOutOfBoundsException.
     */
    public void addUserDefinedEntry(int index, UserDefinedEntry vUserDefinedEntry)
        throws IndexOutOfBoundsException {
        _userDefinedEntryList.add(index, vUserDefinedEntry);
    }

    public void addUserDefinedEntry(UserDefinedEntry vUserDefinedEntry) throws IndexOutOfBoundsException {
        _userDefinedEntryList.add(vUserDefinedEntry);
    }

    /**
     * The Enumeration, like the Iterator from iterateUserDefinedEntry, walks the live list and
     * throws ConcurrentModificationException if the list is changed while it is in use.
     */
    public Enumeration<UserDefinedEntry> enumerateUserDefinedEntry() {
        return Collections.enumeration(_userDefinedEntryList);
    }

    /**
     * Each call returns a fresh array sized to the list. The entry objects are shared with the
     * list, but changing the array itself does not change the list.
     */
    public UserDefinedEntry[] getUserDefinedEntry() {
        return _userDefinedEntryList.toArray(new UserDefinedEntry[0]);
    }

    /**
     * The message gives the valid range, for example [0..1] for two entries and [0..-1] for an
     * empty list.
     */
    public UserDefinedEntry getUserDefinedEntry(int index) throws IndexOutOfBoundsException {
        if (index >= 0 && index < _userDefinedEntryList.size())
            return _userDefinedEntryList.get(index);
        else
            throw new IndexOutOfBoundsException("getUserDefinedEntry: Index value '" + index
                                                + "' not in range [0.."
                                                + (_userDefinedEntryList.size() - 1) + "]");
    }

    public int getUserDefinedEntryCount() {
        return _userDefinedEntryList.size();
    }

    public Iterator<UserDefinedEntry> iterateUserDefinedEntry() {
        return _userDefinedEntryList.iterator();
    }

    /**
     * Adds to whatever the list already holds, so calling it twice on one object repeats every
     * entry. Text nodes and unknown element names are skipped. A failure in any entry is printed
     * and rethrown as an IOException, and the entries read before it remain.
     */
    public void loadXml(Element domElement) throws IOException {
        // Used during processing
        String name = null;
        int count = 0;
        int index = 0;
        try {
            count = domElement.getChildCount();
            for (index = 0; index < count; index++) {
                switch (domElement.getType(index)) {
                case Element.TEXT: {

                    break;
                }
                case Element.ELEMENT: {
                    Element domChild = domElement.getElement(index);
                    if (domChild != null) {
                        name = domChild.getName();
                        if (name.equals("user-defined-entry")) {
                            UserDefinedEntry obj = new UserDefinedEntry();
                            obj.loadXml(domChild);
                            addUserDefinedEntry(obj);
                        }
                    }

                    break;
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    public void removeAllUserDefinedEntry() {
        _userDefinedEntryList.clear();
    }

    /**
     * Uses equals, which UserDefinedEntry does not override, so only the identical instance
     * matches and only its first occurrence goes.
     */
    public boolean removeUserDefinedEntry(UserDefinedEntry vUserDefinedEntry) {
        return _userDefinedEntryList.remove(vUserDefinedEntry);
    }

    /**
     * Throws IndexOutOfBoundsException from ArrayList for an index outside 0..size-1, with no
     * custom message.
     */
    public UserDefinedEntry removeUserDefinedEntryAt(int index) {
        return _userDefinedEntryList.remove(index);
    }

    /**
     * Writes children in list order and skips null entries, so [a, null, b] yields two
     * dev:user-defined-entry elements.
     */
    public void saveXml(Element domElement) throws IOException {
        Element domChild = null;
        int count = 0;
        int index = 0;
        try {
            count = getUserDefinedEntryCount();
            for (index = 0; index < count; index++) {
                UserDefinedEntry obj = getUserDefinedEntry(index);
                if (obj != null) {
                    domChild = domElement.createElement("", "dev:user-defined-entry");
                    if (domChild != null) {
                        domElement.addChild(Element.ELEMENT, domChild);
                        obj.saveXml(domChild);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    /**
     * Replaces an existing slot only and never grows the list; use addUserDefinedEntry to insert.
     */
    public void setUserDefinedEntry(int index, UserDefinedEntry vUserDefinedEntry)
        throws IndexOutOfBoundsException {
        // check bounds for index
        if (index >= 0 && index < _userDefinedEntryList.size()) {
            _userDefinedEntryList.set(index, vUserDefinedEntry);
        } else {
            throw new IndexOutOfBoundsException("setUserDefinedEntry: Index value '" + index
                                                + "' not in range [0.."
                                                + (_userDefinedEntryList.size() - 1) + "]");
        }
    }

    /**
     * Clearing happens before the copy, so a null array leaves the list empty and then throws
     * NullPointerException. Later changes to the array do not reach the list.
     */
    public void setUserDefinedEntry(UserDefinedEntry[] vUserDefinedEntryArray) {
        // -- copy array
        _userDefinedEntryList.clear();
        for (UserDefinedEntry element : vUserDefinedEntryArray) {
            _userDefinedEntryList.add(element);
        }
    }

}
