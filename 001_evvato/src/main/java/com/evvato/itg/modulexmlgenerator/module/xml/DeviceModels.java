/*
 * Holds an ordered list of device model strings and moves it to and from a kXML DOM element.
 * loadXml appends the first text of each child element named device-model, and saveXml writes one
 * dev:device-model child per non-null entry, with the value as a text node. Every add, get, set
 * and remove method works on the one list field. Loading does not clear the list first, so call
 * removeAllDeviceModel before loadXml to replace the contents rather than extend them.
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
import org.kxml2.kdom.Node;

public class DeviceModels implements Serializable
{
  private static final long serialVersionUID = 1289618485158222768L;
  
  /**
   * Keeps insertion order and accepts duplicates and null; null entries stay in memory but saveXml
   * skips them.
   */
  private final List<String> _deviceModelList = new ArrayList<String>();  
  
  public DeviceModels()
  {
  }

  /**
   * Inserts at the given position and shifts later entries up; ArrayList accepts an index equal to
   * the count (an append) and throws for anything outside 0..count.
   */
  public void addDeviceModel(int index, String vDeviceModel) throws IndexOutOfBoundsException
  {
    _deviceModelList.add(index, vDeviceModel);
  }

  public void addDeviceModel(String vDeviceModel) throws IndexOutOfBoundsException
  {
    _deviceModelList.add(vDeviceModel);
  }

  public Enumeration<String> enumerateDeviceModel()
  {
    return Collections.enumeration(_deviceModelList);
  }
  
  /**
   * Builds a new array on each call, so changing the array does not change the list.
   */
  public String[] getDeviceModel()
  {
    return _deviceModelList.toArray(new String[0]);
  }

  public String getDeviceModel(int index) throws IndexOutOfBoundsException
  {
    // The upper bound in the message is size minus one, so on an empty list asking for index 0
    // reports "not in range [0..-1]".
    if ((index < 0) || (index >= _deviceModelList.size()))
    {
      throw new IndexOutOfBoundsException(new StringBuilder().append("getDeviceModel: Index value '").append(index).append("' not in range [0..").append(_deviceModelList.size() - 1).append("]").toString());
    }

    return _deviceModelList.get(index);
  }

  public int getDeviceModelCount()
  {
    return _deviceModelList.size();
  }

  public Iterator<String> iterateDeviceModel()
  {
    return _deviceModelList.iterator();
  }

  /**
   * Any exception while walking the children is caught below; entries appended before the failure
   * stay in the list.
   */
  public void loadXml(Element domElement) throws IOException
  {
    String name = null;
    String value = null;
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      nchild = domElement.getChildCount();
      for (i = 0; i < nchild; i++)
      {
        switch (domElement.getType(i))
        {
          case Node.ELEMENT :
            domChild = domElement.getElement(i);
            if (domChild == null) break;
            name = domChild.getName();
            // Only element children with exactly this name count; text, comments and elements with
            // other names are skipped.
            if (name.equals("device-model"))
            {

              // take the first text child as the value
              int nchild2 = domChild.getChildCount();
              int j = 0;
              // Stops at the first text child, so a value split over several text pieces keeps
              // only the first piece, untrimmed, and a device-model element with no text adds
              // nothing.
              for (j = 0; j < nchild2; j++)
              {
                if (domChild.isText(j) != true)
                {
                  // expecting text children
                  continue;
                }
                value = domChild.getText(j);
                addDeviceModel(value);
                break;
              }

            }
            break;
          default :
            break;
        }
      }
    }
    catch (Exception ex)
    {
    	ex.printStackTrace();
      // The caught exception is only printed; the IOException carries this fixed message and not
      // the cause.
      throw new IOException("Error loading dom elements!");
    }
  }

  public void removeAllDeviceModel()
  {
    _deviceModelList.clear();
  }

  public boolean removeDeviceModel(String vDeviceModel)
  {
    return _deviceModelList.remove(vDeviceModel);
  }

  public String removeDeviceModelAt(int index)
  {
    // Removes by position and shifts later entries down; unlike getDeviceModel(int), it relies on
    // ArrayList's own bounds check.
    return _deviceModelList.remove(index);
  }

  public void saveXml(Element domElement) throws IOException
  {
    String value = null;
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      if ((getDeviceModel()) == null) return;
      
      
      nchild = getDeviceModelCount();
      for (i = 0; i < nchild; i++)
      {
        String obj = getDeviceModel(i);
        if (obj == null) continue;

        domChild = domElement.createElement("", "dev:device-model");
        if (domChild == null) continue;
        domElement.addChild(Node.ELEMENT, domChild);
        value = obj;
        // add the text node to the element
        domChild.addChild(Node.TEXT, value);
      }
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
      throw new IOException("Error loading dom elements!");
    }
  }

  public void setDeviceModel(int index, String vDeviceModel) throws IndexOutOfBoundsException
  {
    // check bounds for index
    if ((index < 0) || (index >= _deviceModelList.size()))
    {
      throw new IndexOutOfBoundsException(new StringBuilder().append("setDeviceModel: Index value '").append(index).append("' not in range [0..").append(_deviceModelList.size() - 1).append("]").toString());
    }

    _deviceModelList.set(index, vDeviceModel);
  }

  /**
   * The list is cleared before the loop runs, so a null array leaves the list empty and then
   * throws NullPointerException.
   */
  public void setDeviceModel(String[] vDeviceModelArray)
  {
    //-- copy array
    _deviceModelList.clear();

    for (String element : vDeviceModelArray)
    {
      _deviceModelList.add(element);
    }
  }
}
