/*
 * Holds an optional name and value for one user-defined entry and maps them to child elements of a
 * kDOM element. loadXml joins the direct text of each recognised child, trims it and stores it
 * through the setter, and saveXml writes a dev-prefixed child for each non-null field, name first.
 * A field whose element has no text, or is absent, keeps its previous value, and a null field
 * produces no element when saved.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import java.io.IOException;
import java.io.Serializable;

import org.kxml2.kdom.Element;

public class UserDefinedEntry implements Serializable {

    private static final long serialVersionUID = -1595058847956129722L;

    /**
     * Both fields start null and change only through the setters, which loadXml also uses.
     */
    private String _userDefinedEntryName;

    private String _userDefinedEntryValue;

    public UserDefinedEntry() {
        super();
    }

    public String getUserDefinedEntryName() {
        return _userDefinedEntryName;
    }

    public String getUserDefinedEntryValue() {
        return _userDefinedEntryValue;
    }

    /**
     * Child order does not matter and a repeated name overwrites the earlier value. Unknown names
     * and text between elements are ignored. Any exception is printed and rethrown as an
     * IOException, and a field set before the failure keeps its new value.
     */
    public void loadXml(Element domElement) throws IOException {
        // Used during processing
        String name = null;
        String value = null;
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
                        // Only direct text children are joined, so text inside a nested element is
                        // lost.
                        if (name.equals("user-defined-entry-name")) {
                            int childCount = domChild.getChildCount();
                            int childIndex = 0;
                            // Stays null until a text child appears, so an element with no text
                            // leaves the name unchanged instead of setting it to an empty string.
                            String tempValue = null;
                            for (childIndex = 0; childIndex < childCount; childIndex++) {
                                if (domChild.isText(childIndex)) {
                                    value = domChild.getText(childIndex);
                                    if (tempValue == null)
                                        tempValue = "";

                                    // Pieces of split text are joined before the trim; for example
                                    // " a" and "b " give " ab " and then "ab".
                                    tempValue += value;
                                }
                            }
                            if (tempValue != null) {
                                // Because of the trim, surrounding whitespace in a name or value
                                // does not survive a save and reload.
                                tempValue = tempValue.trim();
                                setUserDefinedEntryName(tempValue);
                            }
                        } else if (name.equals("user-defined-entry-value")) {
                            int childCount = domChild.getChildCount();
                            int childIndex = 0;
                            String tempValue = null;
                            for (childIndex = 0; childIndex < childCount; childIndex++) {
                                if (domChild.isText(childIndex)) {
                                    value = domChild.getText(childIndex);
                                    if (tempValue == null)
                                        tempValue = "";

                                    tempValue += value;
                                }
                            }
                            if (tempValue != null) {
                                tempValue = tempValue.trim();
                                setUserDefinedEntryValue(tempValue);
                            }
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

    /**
     * Name is always written before value, whatever order they were read in. A null field writes
     * no element, while an empty string still writes an element.
     */
    public void saveXml(Element domElement) throws IOException {
        Element domChild = null;
        try {
            if (getUserDefinedEntryName() != null) {
                domChild = domElement.createElement("", "dev:user-defined-entry-name");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    // The text goes in as a single untrimmed child, so whitespace set through a
                    // setter is written unchanged.
                    domChild.addChild(Element.TEXT, getUserDefinedEntryName());
                }
            }
            if (getUserDefinedEntryValue() != null) {
                domChild = domElement.createElement("", "dev:user-defined-entry-value");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    domChild.addChild(Element.TEXT, getUserDefinedEntryValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    /**
     * The setters store the reference as given, with no trim or null check; null drops that
     * element from saveXml output.
     */
    public void setUserDefinedEntryName(String userDefinedEntryName) {
        this._userDefinedEntryName = userDefinedEntryName;
    }

    public void setUserDefinedEntryValue(String userDefinedEntryValue) {
        this._userDefinedEntryValue = userDefinedEntryValue;
    }

}
