/*
 * Holds four optional strings for one init entry (name, datatype, value and range) and maps them
 * to child elements of a kDOM element. loadXml reads the direct text of each recognised child,
 * trimmed, into the matching field. saveXml writes one dev-prefixed child for each non-null field
 * in a fixed order. Fields for which loadXml finds no text stay as they were, and null fields are
 * left out when saving, so a load followed by a save keeps only the fields that had text.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import java.io.IOException;
import java.io.Serializable;

import org.kxml2.kdom.Element;

public class ModuleInitEntry implements Serializable {

    private static final long serialVersionUID = -3981310533992913485L;

    /**
     * All four fields start null and change only through the setters, which loadXml also uses.
     */
    private String _moduleInitEntryName;

    private String _moduleInitEntryDatatype;

    private String _moduleInitEntryValue;

    private String _moduleInitEntryRange;

    public ModuleInitEntry() {
        super();
    }

    public String getModuleInitEntryDatatype() {
        return _moduleInitEntryDatatype;
    }

    public String getModuleInitEntryName() {
        return _moduleInitEntryName;
    }

    public String getModuleInitEntryRange() {
        return _moduleInitEntryRange;
    }

    public String getModuleInitEntryValue() {
        return _moduleInitEntryValue;
    }

    /**
     * Child order does not matter. Each known child name sets one field, a repeated name
     * overwrites the earlier value, and unknown names and text between elements are ignored. Any
     * exception is printed and rethrown as an IOException, and fields set before the failure keep
     * their new values.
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
                        // not read.
                        if (name.equals("module-init-entry-name")) {
                            int childCount = domChild.getChildCount();
                            int childIndex = 0;
                            // Stays null until a text child is seen, which separates an element
                            // with no text from one with text. With no text, the field is not
                            // touched.
                            String tempValue = null;
                            for (childIndex = 0; childIndex < childCount; childIndex++) {
                                if (domChild.isText(childIndex)) {
                                    value = domChild.getText(childIndex);
                                    if (tempValue == null)
                                        tempValue = "";

                                    // Pieces of split text are joined before trimming; for example
                                    // "  4" and "2 " become "  42 " and then "42".
                                    tempValue += value;
                                }
                            }
                            if (tempValue != null) {
                                // Because of the trim, leading and trailing whitespace in a value
                                // does not survive a save and reload.
                                tempValue = tempValue.trim();
                                setModuleInitEntryName(tempValue);
                            }
                        } else if (name.equals("module-init-entry-datatype")) {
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
                                setModuleInitEntryDatatype(tempValue);
                            }
                        } else if (name.equals("module-init-entry-value")) {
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
                                setModuleInitEntryValue(tempValue);
                            }
                        } else if (name.equals("module-init-entry-range")) {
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
                                setModuleInitEntryRange(tempValue);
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
     * Children are always written in the order name, datatype, value, range, whatever order they
     * were read in. A null field writes no element, but an empty string still writes one.
     */
    public void saveXml(Element domElement) throws IOException {
        Element domChild = null;
        try {
            if (getModuleInitEntryName() != null) {
                domChild = domElement.createElement("", "dev:module-init-entry-name");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    // The text is added as a single child without trimming, so whitespace set
                    // through a setter is written unchanged.
                    domChild.addChild(Element.TEXT, getModuleInitEntryName());
                }
            }
            if (getModuleInitEntryDatatype() != null) {
                domChild = domElement.createElement("", "dev:module-init-entry-datatype");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    domChild.addChild(Element.TEXT, getModuleInitEntryDatatype());
                }
            }
            if (getModuleInitEntryValue() != null) {
                domChild = domElement.createElement("", "dev:module-init-entry-value");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    domChild.addChild(Element.TEXT, getModuleInitEntryValue());
                }
            }
            if (getModuleInitEntryRange() != null) {
                domChild = domElement.createElement("", "dev:module-init-entry-range");
                if (domChild != null) {
                    domElement.addChild(Element.ELEMENT, domChild);
                    domChild.addChild(Element.TEXT, getModuleInitEntryRange());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error loading dom elements!");
        }
    }

    /**
     * The setters store the reference as given, with no trim or null check; setting null drops
     * that element from saveXml output.
     */
    public void setModuleInitEntryDatatype(String moduleInitEntryDatatype) {
        this._moduleInitEntryDatatype = moduleInitEntryDatatype;
    }

    public void setModuleInitEntryName(String moduleInitEntryName) {
        this._moduleInitEntryName = moduleInitEntryName;
    }

    public void setModuleInitEntryRange(String moduleInitEntryRange) {
        this._moduleInitEntryRange = moduleInitEntryRange;
    }

    public void setModuleInitEntryValue(String moduleInitEntryValue) {
        this._moduleInitEntryValue = moduleInitEntryValue;
    }

}
