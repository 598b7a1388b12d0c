/*
 * Keeps an ordered list of ExportPackage objects and maps it to and from the children of a kXML
 * DOM element. loadXml builds a fresh ExportPackage from each child element named export-package
 * and appends it. saveXml creates a dev:export-package child for each non-null entry and lets that
 * entry write its own version attribute and content into it. The arrays, iterators and
 * enumerations handed out refer to the same ExportPackage objects, so changing one changes what
 * saveXml later writes. Loading appends to the current list rather than replacing it.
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

public class ExportPackages implements Serializable
{
  private static final long serialVersionUID = 857800762472079334L;

  /**
   * Keeps insertion order and allows duplicates and null; saveXml skips null entries.
   */
  private final List<ExportPackage> _exportPackageList = new ArrayList<ExportPackage>();

  public ExportPackages()
  {
  }

  public void addExportPackage(ExportPackage vExportPackage) throws IndexOutOfBoundsException
  {
    _exportPackageList.add(vExportPackage);
  }

  public void addExportPackage(int index, ExportPackage vExportPackage) throws IndexOutOfBoundsException
  {
    // ArrayList accepts index values from 0 up to the current count, where equal to the count
    // means append; others throw IndexOutOfBoundsException.
    _exportPackageList.add(index, vExportPackage);
  }

  public Enumeration<ExportPackage> enumerateExportPackage()
  {
    return Collections.enumeration(_exportPackageList);
  }

  public ExportPackage[] getExportPackage()
  {
    // The array is new but holds the same ExportPackage objects as the list.
    return _exportPackageList.toArray(new ExportPackage[0]);
  }

  public ExportPackage getExportPackage(int index) throws IndexOutOfBoundsException
  {
    if ((index < 0) || (index >= _exportPackageList.size()))
    {
      // The message shows size minus one as the upper bound, so an empty list gives "[0..-1]".
      throw new IndexOutOfBoundsException(new StringBuilder().append("getExportPackage: Index value '").append(index).append("' not in range [0..").append(_exportPackageList.size() - 1).append("]").toString());
    }

    return _exportPackageList.get(index);
  }

  public int getExportPackageCount()
  {
    return _exportPackageList.size();
  }

  public Iterator<ExportPackage> iterateExportPackage()
  {
    return _exportPackageList.iterator();
  }

  public void loadXml(Element domElement) throws IOException
  {
    String name = null;
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // Any exception in the loop is wrapped below, and packages added before it stay in the list.
      nchild = domElement.getChildCount();
      for (i = 0; i < nchild; i++)
      {
        switch (domElement.getType(i))
        {
          case Node.ELEMENT :
            domChild = domElement.getElement(i);
            if (domChild == null) break;
            name = domChild.getName();

            // Children are matched as export-package while saveXml writes dev:export-package, so
            // reloading saved output relies on the parser dropping the prefix.
            if (name.equals("export-package"))
            {

              // Each child is parsed into a new object before it is added, so a child whose
              // loadXml throws is never added.
              ExportPackage obj = new ExportPackage();
              obj.loadXml(domChild);

              addExportPackage(obj);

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
      throw new IOException("Error loading dom elements!");
    }

  }

  public void removeAllExportPackage()
  {
    _exportPackageList.clear();
  }

  /**
   * ExportPackage as shown does not override equals, so this removes the first entry that is the
   * same object, not one with equal content.
   */
  public boolean removeExportPackage(ExportPackage vExportPackage)
  {
    return _exportPackageList.remove(vExportPackage);
  }

  public ExportPackage removeExportPackageAt(int index)
  {
    // Removes by position and shifts later entries down; out-of-range indexes throw from
    // ArrayList.
    return _exportPackageList.remove(index);
  }

  public void saveXml(Element domElement) throws IOException
  {
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // The count is read once before the loop; an exception from an entry's saveXml stops the
      // loop and is wrapped as IOException.
      nchild = getExportPackageCount();
      for (i = 0; i < nchild; i++)
      {
    	  ExportPackage obj = getExportPackage(i);
        if (obj == null) continue;

        domChild = domElement.createElement("", "dev:export-package");
        if (domChild == null) continue;
       
        
        domElement.addChild(Node.ELEMENT, domChild);
        

        // since this is a reference result, lets call its 'save' function
        obj.saveXml(domChild);

      }

    }
    catch (Exception ex)
    {
    	ex.printStackTrace();
      throw new IOException("Error loading dom elements!");
    }

  }

  /**
   * Clearing happens before the loop, so a null array empties the list and then throws
   * NullPointerException.
   */
  public void setExportPackage(ExportPackage[] vExportPackageArray)
  {
    //-- copy array
    _exportPackageList.clear();

    for (ExportPackage element : vExportPackageArray)
    {
      _exportPackageList.add(element);
    }
  }

  public void setExportPackage(int index, ExportPackage vExportPackage) throws IndexOutOfBoundsException
  {
    // Unlike the two-argument add, set only accepts an existing position, from 0 to size minus
    // one.
    if ((index < 0) || (index >= _exportPackageList.size()))
    {
      throw new IndexOutOfBoundsException(new StringBuilder().append("setExportPackage: Index value '").append(index).append("' not in range [0..").append(_exportPackageList.size() - 1).append("]").toString());
    }

    _exportPackageList.set(index, vExportPackage);
  }
}
