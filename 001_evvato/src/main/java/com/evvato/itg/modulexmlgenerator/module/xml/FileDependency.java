/*
 * Models one file dependency, a content string plus an optional version, and copies it to and from
 * a kXML DOM element. loadXml reads the version attribute and joins all text and CDATA children
 * into trimmed content. saveXml writes the version as dev:version and the content as one text or
 * CDATA child, the kind chosen by AmxCDATASectionUtility. FileDependencies creates these per child
 * element and drives both methods.
 */
package com.evvato.itg.modulexmlgenerator.module.xml;

import java.io.IOException;
import java.io.Serializable;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class FileDependency implements Serializable
{
  private static final long serialVersionUID = 2835329499056995571L;

  private String _content;
  private String _version;

  /**
   * The version starts null; the two-argument constructor stores its arguments as given, so either
   * may be null.
   */
  public FileDependency()
  {
	  _content = "";
  }
  
  public FileDependency(String content, String version)
  {
    setContent( content );
    setVersion( version );
  }


  public String getContent()
  {
    return _content;
  }

  public String getVersion()
  {
    return _version;
  }

  public void loadXml(Element domElement) throws IOException
  {
    String contentValue = null;
    String name = null;
    String value = null;
    int nchild = 0;
    int i = 0;

    try
    {
      // get number of attributes
      nchild = domElement.getAttributeCount();
      for (i = 0; i < nchild; i++)
      {
        // get attribute name
        name = domElement.getAttributeName(i);

        // get attribute value
        value = domElement.getAttributeValue(i);

        if (name == null) continue;
        if (value == null) continue;

        // Only the attribute named version is kept; when it appears more than once, the last value
        // read wins.
        if (name.equals("version"))
        {
          this.setVersion(value);
        }
      }
      
      
      nchild = domElement.getChildCount();
      for (i = 0; i < nchild; i++)
      {
    	switch(domElement.getType(i))
    	 {
    	 	// Pieces are joined in order and trimmed after the loop, so text " lib" followed by
    	 	// CDATA ".jar " gives "lib.jar".
    	 	case Node.TEXT:
    	 	case Node.CDSECT:
    	 		value = domElement.getText(i);
	        	if(contentValue == null) contentValue = "";
	        	contentValue += value;
    	 		break;
    	 	default:
    	 		break;
    	 }

      }
      // Without any text or CDATA child the content keeps its current value, which is empty for a
      // fresh object.
      if( contentValue != null )
      {
          contentValue = contentValue.trim();
          setContent( contentValue );
      }
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
      throw new IOException("Error loading dom elements!");
    }

  }

  public void saveXml(Element domElement) throws IOException
  {
    String value = null;

    try
    {
      // start with attributes
      {
        value = null;
        if ((getVersion()) != null)
        {
          value = getVersion();
          domElement.setAttribute("", "dev:version", value);
        }

      }
      
      if( getContent() != null )
      {
    	  // Content with any of < > & % ' " is written as CDATA, other content as plain text;
    	  // empty content still adds an empty text child, and null content adds none.
    	  domElement.addChild( AmxCDATASectionUtility.getKDomNodeType( getContent() ) , getContent() );
      }
      
  
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
      throw new IOException("Error loading dom elements!");
    }

  }

  public void setContent(String content)
  {
    this._content = content;
  }

  public void setVersion(String version)
  {
    this._version = version;
  }

}
