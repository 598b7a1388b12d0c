/*
 * Keeps an ordered list of FileDependency objects and maps it to and from a kXML DOM element.
 * loadXml builds one FileDependency from each child element named file-dependency and appends it;
 * saveXml writes one file-dependency child per non-null entry and has the entry fill in its
 * attribute and content. The element name written is the same one loadXml matches, so saved output
 * loads back into equivalent entries. Loading does not clear the list first, and the arrays and
 * iterators returned share the FileDependency objects with the list.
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

public class FileDependencies implements Serializable
{
  private static final long serialVersionUID = 103193037808156093L;

  /**
   * Order is kept; duplicates and nulls are allowed, and saveXml skips null entries.
   */
  private final List<FileDependency> _fileDependencyList = new ArrayList<FileDependency>();
 
  
  public FileDependencies()
  {
  }

  public void addFileDependency(FileDependency vFileDependency) throws IndexOutOfBoundsException
  {
    _fileDependencyList.add(vFileDependency);
  }

  public void addFileDependency(int index, FileDependency vFileDependency) throws IndexOutOfBoundsException
  {
    // Inserting shifts later entries up; index must lie between 0 and the current count inclusive.
    _fileDependencyList.add(index, vFileDependency);
  }

  public Enumeration<FileDependency> enumerateFileDependency()
  {
    return Collections.enumeration(_fileDependencyList);
  }

  public FileDependency[] getFileDependency()
  {
    // A new array each time, holding the same FileDependency objects as the list.
    return _fileDependencyList.toArray(new FileDependency[0]);
  }

  public FileDependency getFileDependency(int index) throws IndexOutOfBoundsException
  {
    if ((index < 0) || (index >= _fileDependencyList.size()))
    {
      // For an empty list the reported range is "[0..-1]" because the bound is size minus one.
      throw new IndexOutOfBoundsException(new StringBuilder().append("getFileDependency: Index value '").append(index).append("' not in range [0..").append(_fileDependencyList.size() - 1).append("]").toString());
    }

    return _fileDependencyList.get(index);
  }

  public int getFileDependencyCount()
  {
    return _fileDependencyList.size();
  }

  public Iterator<FileDependency> iterateFileDependency()
  {
    return _fileDependencyList.iterator();
  }

  public void loadXml(Element domElement) throws IOException
  {
    String name = null;
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // Any exception while reading children becomes an IOException, and dependencies added before
      // it remain.
      nchild = domElement.getChildCount();
      for (i = 0; i < nchild; i++)
      {
        switch (domElement.getType(i))
        {
          case Node.ELEMENT :
            domChild = domElement.getElement(i);
            if (domChild == null) break;
            name = domChild.getName();

            if (name.equals("file-dependency"))
            {

              // A child whose loadXml throws is never added, since it is added only after it
              // loads.
              FileDependency obj = new FileDependency();
              obj.loadXml(domChild);

              addFileDependency(obj);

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

  public void removeAllFileDependency()
  {
    _fileDependencyList.clear();
  }

  public boolean removeFileDependency(FileDependency vFileDependency)
  {
    // FileDependency as shown does not override equals, so only the same object matches here.
    return _fileDependencyList.remove(vFileDependency);
  }

  public FileDependency removeFileDependencyAt(int index)
  {
    // Removes by position and shifts later entries down; ArrayList throws for an out-of-range
    // index.
    return _fileDependencyList.remove(index);
  }

  public void saveXml(Element domElement) throws IOException
  {
    Element domChild = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // The count is read once before the loop; a failing saveXml on an entry stops the loop and
      // is wrapped as IOException.
      nchild = getFileDependencyCount();
      for (i = 0; i < nchild; i++)
      {
        FileDependency obj = getFileDependency(i);
        if (obj == null) continue;

        domChild = domElement.createElement("", "file-dependency");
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
   * The list is emptied before the loop, so a null array leaves it empty and then throws
   * NullPointerException.
   */
  public void setFileDependency(FileDependency[] vFileDependencyArray)
  {
    //-- copy array
    _fileDependencyList.clear();

    for (FileDependency element : vFileDependencyArray)
    {
      _fileDependencyList.add(element);
    }
  }

  public void setFileDependency(int index, FileDependency vFileDependency) throws IndexOutOfBoundsException
  {
    if ((index < 0) || (index >= _fileDependencyList.size()))
    {
      throw new IndexOutOfBoundsException(new StringBuilder().append("setFileDependency: Index value '").append(index).append("' not in range [0..").append(_fileDependencyList.size() - 1).append("]").toString());
    }

    _fileDependencyList.set(index, vFileDependency);
  }
}
