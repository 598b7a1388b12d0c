/*
 * Keeps an ordered list of ImportPackage objects and maps it to and from a kXML DOM element.
 * loadXml builds a new ImportPackage from each child element named import-package and appends it,
 * and saveXml writes a dev:import-package child for each non-null entry and lets that entry fill
 * in its version and content. Returned arrays and iterators share the ImportPackage objects with
 * the list. loadXml adds to what is already stored, so clear the list first to replace it.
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

public class ImportPackages implements Serializable
{
  private static final long serialVersionUID = -4279175132931398167L;

  /**
   * Order is kept, and duplicates and nulls are allowed; saveXml skips null entries.
   */
  private final List<ImportPackage> _importPackageList = new ArrayList<ImportPackage>();

  public ImportPackages()
  {
  }

  public void addImportPackage(ImportPackage vImportPackage) throws IndexOutOfBoundsException
  {
    _importPackageList.add(vImportPackage);
  }

  public void addImportPackage(int index, ImportPackage vImportPackage) throws IndexOutOfBoundsException
  {
    // Inserting shifts later entries up; ArrayList accepts 0 through the current count and throws
    // otherwise.
    _importPackageList.add(index, vImportPackage);
  }

  public Enumeration<ImportPackage> enumerateImportPackage()
  {
    return Collections.enumeration(_importPackageList);
  }

  public ImportPackage[] getImportPackage()
  {
    // Each call returns a new array, but its elements are the same ImportPackage objects held in
    // the list.
    return _importPackageList.toArray(new ImportPackage[0]);
  }

  public ImportPackage getImportPackage(int index) throws IndexOutOfBoundsException
  {
    if ((index < 0) || (index >= _importPackageList.size()))
    {
      // The upper bound shown is size minus one, so an empty list reports "[0..-1]".
      throw new IndexOutOfBoundsException(new StringBuilder().append("getImportPackage: Index value '").append(index).append("' not in range [0..").append(_importPackageList.size() - 1).append("]").toString());
    }

    return _importPackageList.get(index);
  }

  public int getImportPackageCount()
  {
    return _importPackageList.size();
  }

  public Iterator<ImportPackage> iterateImportPackage()
  {
    return _importPackageList.iterator();
  }

  public void loadXml(Element domElement) throws IOException
  {
    String name = null;
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // Any exception during the loop is wrapped as IOException, and packages already added stay
      // in the list.
      nchild = domElement.getChildCount();
      for (i = 0; i < nchild; i++)
      {
        switch (domElement.getType(i))
        {
          case Node.ELEMENT :
            domChild = domElement.getElement(i);
            if (domChild == null) break;
            name = domChild.getName();

            if (name.equals("import-package"))
            {

            	// Each package is added only after its own loadXml returns, so a failing child is
            	// never added.
            	ImportPackage obj = new ImportPackage();
              obj.loadXml(domChild);

              addImportPackage(obj);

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

  public void removeAllImportPackage()
  {
    _importPackageList.clear();
  }

  public boolean removeImportPackage(ImportPackage vImportPackage)
  {
    // ImportPackage as shown does not override equals, so only the same object is matched and
    // removed.
    return _importPackageList.remove(vImportPackage);
  }

  public ImportPackage removeImportPackageAt(int index)
  {
    // Removes by position and shifts later entries down; an out-of-range index throws from
    // ArrayList.
    return _importPackageList.remove(index);
  }

  public void saveXml(Element domElement) throws IOException
  {
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // The count is fixed before the loop; an exception from an entry's saveXml stops it and is
      // wrapped as IOException.
      nchild = getImportPackageCount();
      for (i = 0; i < nchild; i++)
      {
    	  ImportPackage obj = getImportPackage(i);
        if (obj == null) continue;

        domChild = domElement.createElement("", "dev:import-package");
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
   * The list is cleared first, so a null array leaves it empty and then throws
   * NullPointerException.
   */
  public void setImportPackage(ImportPackage[] vImportPackageArray)
  {
    //-- copy array
    _importPackageList.clear();

    for (ImportPackage element : vImportPackageArray)
    {
      _importPackageList.add(element);
    }
  }

  public void setImportPackage(int index, ImportPackage vImportPackage) throws IndexOutOfBoundsException
  {
    // Only existing positions, 0 to size minus one, may be replaced.
    if ((index < 0) || (index >= _importPackageList.size()))
    {
      throw new IndexOutOfBoundsException(new StringBuilder().append("setImportPackage: Index value '").append(index).append("' not in range [0..").append(_importPackageList.size() - 1).append("]").toString());
    }

    _importPackageList.set(index, vImportPackage);
  }
}
