package com.evvato.itg.modulexmlgenerator.module.xml;

import org.kxml2.io.KXmlParser;

public class AmxCDATASectionUtility {
	
	// Content with XML special characters is written as a CDATA section, plain text otherwise
	public static int getKDomNodeType(String content) {
		int type = KXmlParser.TEXT;		
		// Null content throws NullPointerException on the first indexOf call, before any type is
		// chosen.
		if (content.indexOf('<') >= 0 || content.indexOf('>') >= 0 || content.indexOf('&') >= 0 
				|| content.indexOf('%') >= 0 || content.indexOf('\'') >= 0 || content.indexOf('"') >= 0)
			type = KXmlParser.CDSECT;
		return type;
	}

}
