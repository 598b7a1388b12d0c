/*
 * Holds an ordered list of ModuleInitEntry objects and maps it to and from the children of a kDOM
 * element. loadXml appends one entry for each module-init-entry child, and ModuleInitEntry.loadXml
 * fills each one. saveXml writes one dev:module-init-entry child for each non-null entry in list
 * order, filled by ModuleInitEntry.saveXml. The other methods give indexed, bulk and iterator
 * access to the same list, which is the class's only state.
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

public class ModuleInitEntries implements Serializable {

    private static final long serialVersionUID = -4089802535163144410L;

    /**
     * Keeps document order and accepts null and duplicate entries; saveXml skips the nulls.
     */
    private final List<ModuleInitEntry> _moduleInitEntryList;

    public ModuleInitEntries() {
        super();
        this._moduleInitEntryList = new ArrayList<ModuleInitEntry>();
    }

    /**
     * ArrayList.add shifts later entries right. The index must lie in 0..size inclusive, so an
     * index equal to size appends and any other index throws IndexOutOfBoundsException.
     */
    public void addModuleInitEntry(int index, ModuleInitEntry vModuleInitEntry) throws IndexOutOfBoundsException {
        _moduleInitEntryList.add(index, vModuleInitEntry);
    }

    public void addModuleInitEntry(ModuleInitEntry vModuleInitEntry) throws IndexOutOfBoundsException {
        _moduleInitEntryList.add(vModuleInitEntry);
    }

    /**
     * This Enumeration and the Iterator from iterateModuleInitEntry both read the live list, so
     * adding or removing entries while one is in use makes it throw
     * ConcurrentModificationException.
     */
    public Enumeration<ModuleInitEntry> enumerateModuleInitEntry() {
        return Collections.enumeration(_moduleInitEntryList);
    }

    /**
     * Returns a new array sized to the list. Changing the array leaves the list as it was, but the
     * entry objects in both are the same instances.
     */
    public ModuleInitEntry[] getModuleInitEntry() {
        return _moduleInitEntryList.toArray(new ModuleInitEntry[0]);
    }

    /**
     * The message shows the valid range: with 3 entries and index 3 it reads [0..2], and with an
     * empty list it reads [0..-1].
     */
    public ModuleInitEntry getModuleInitEntry(int index) throws IndexOutOfBoundsException {
        if (index >= 0 && index < _moduleInitEntryList.size())
            return _moduleInitEntryList.get(index);
        else
            throw new IndexOutOfBoundsException("getModuleInitEntry: Index value '" + index + "' not in range [0.."
                                                + (_moduleInitEntryList.size() - 1) + "]");
    }

    public int getModuleInitEntryCount() {
        return _moduleInitEntryList.size();
    }

    public Iterator<ModuleInitEntry> iterateModuleInitEntry() {
        return _moduleInitEntryList.iterator();
    }

    /**
     * Appends without clearing first, so loading twice into the same object doubles the entries.
     * Text children and other element names are ignored. If one entry fails, the error is printed
     * and rethrown as an IOException, and the entries loaded before it stay in the list.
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
                        if (name.equals("module-init-entry")) {
                            ModuleInitEntry obj = new ModuleInitEntry();
                            obj.loadXml(domChild);
                            addModuleInitEntry(obj);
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

    public void removeAllModuleInitEntry() {
        _moduleInitEntryList.clear();
    }

    /**
     * Matches with equals, which ModuleInitEntry does not override, so only the same instance
     * matches and only its first occurrence is removed.
     */
    public boolean removeModuleInitEntry(ModuleInitEntry vModuleInitEntry) {
        return _moduleInitEntryList.remove(vModuleInitEntry);
    }

    /**
     * Has no custom range message; ArrayList throws IndexOutOfBoundsException for an index outside
     * 0..size-1.
     */
    public ModuleInitEntry removeModuleInitEntryAt(int index) {
        return _moduleInitEntryList.remove(index);
    }

    /**
     * Children are added in list order, and a null entry produces no element, so a list [a, null,
     * b] saves two children.
     */
    public void saveXml(Element domElement) throws IOException {
        Element domChild = null;
        int count = 0;
        int index = 0;
        try {
            count = getModuleInitEntryCount();
            for (index = 0; index < count; index++) {
                ModuleInitEntry obj = getModuleInitEntry(index);
                if (obj != null) {
                    domChild = domElement.createElement("", "dev:module-init-entry");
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
     * Replaces an existing slot only and never grows the list; use addModuleInitEntry to insert.
     */
    public void setModuleInitEntry(int index, ModuleInitEntry vModuleInitEntry) throws IndexOutOfBoundsException {
        // check bounds for index
        if (index >= 0 && index < _moduleInitEntryList.size()) {
            _moduleInitEntryList.set(index, vModuleInitEntry);
        } else {
            throw new IndexOutOfBoundsException("setModuleInitEntry: Index value '" + index
                                                + "' not in range [0.." + (_moduleInitEntryList.size() - 1)
                                                + "]");
        }
    }

    /**
     * The list is cleared before the copy, so a null array leaves it empty and then throws
     * NullPointerException. The list holds its own references, so later changes to the array do
     * not reach it.
     */
    public void setModuleInitEntry(ModuleInitEntry[] vModuleInitEntryArray) {
        // -- copy array
        _moduleInitEntryList.clear();
        for (ModuleInitEntry element : vModuleInitEntryArray) {
            _moduleInitEntryList.add(element);
        }
    }

}
