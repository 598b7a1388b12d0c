package com.evvato.util.file.uff.token;

/**
 * 
 *  An array of strings is actually an array of bytes holding
 *  null-separated chars.
 *  
 *  Like bytestoken, this supports a single array of strings at a time.
 *  
*/

public class StringsToken  extends PreSizedArrayToken {
	
	public StringsToken() {
	}

	public StringsToken(short definitionParam) {
		definition = definitionParam;
		this.setTokenData(definitionParam);
	}


	@Override
	public TokenType getSignature() {
		return TokenType.ARRAY_OF_STRINGS;
	}
	
	@Override
	public String toStringContents() {
		
		StringBuilder value = new StringBuilder("");
		
		final String[] stringsArr = this.getContentStrings();
		value.append("Strings:").append(System.getProperty("line.separator"));
		for (int i=0;i<stringsArr.length; i++) {
			value.append("     (").append(i).append(") :").append(stringsArr[i]).append(System.getProperty("line.separator"));
		}
		return value.toString() ;
	}
	
	public String[] getContentStrings() {
		contents.rewind();
		return  contents.asCharBuffer().toString().split("\0");
	}
}
