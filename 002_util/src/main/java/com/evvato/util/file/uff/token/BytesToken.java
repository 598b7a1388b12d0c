/*
 * Token holding a variable-length byte array under a definition number; PreSizedArrayToken
 * supplies the four-byte length prefix and the packing and unpacking, while this class adds
 * byte-array access and a hex dump shared with other tokens.
 */
package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An array of bytes token.
 * 
 * array of bytes has a definition and known type.
 * 
*/

public class BytesToken extends PreSizedArrayToken {

	
	
	public BytesToken() {
	}

	public BytesToken(short definitionParam) {
		definition = definitionParam;
		this.setTokenData(definitionParam);
	}

	public BytesToken(short definitionParam, byte[] bytesParam) {

		definition = definitionParam;
		this.setTokenData(definitionParam);

		this.setBytes(bytesParam);
	}

	@Override
	public TokenType getSignature() {
		return TokenType.ARRAY_OF_BYTES;
	}
	
	@Override
	protected Short getExpectedTokenData() {
		return definition;
	}
	
	@Override
	protected String toStringContents() {
		return toString(this.getContents());
	}
	
	/**
	 * Copies the given bytes into a new contents buffer and sets the
	 * contents length to the number of bytes.
	 */
	public void setBytes(byte[] bytesParam) {
		// A null array throws NullPointerException here, before any state changes.
		tokenContentsLength = bytesParam.length;
		
		ByteBuffer buf = ByteBuffer.allocate(tokenContentsLength).order(ByteOrder.LITTLE_ENDIAN);  
		for (int i=0;i<bytesParam.length;i++) {
			buf.put(bytesParam[i]);
		}
		
		this.contents = buf;
	}
	
	public byte[] getBytes() {
		// Works on a duplicate, so the shared contents position is left as it is; reads from index
		// 0 up to the limit.
		ByteBuffer localbuffer = this.getContents().duplicate();
		localbuffer.rewind();
		byte[] bytes = new byte[localbuffer.limit()];
		localbuffer.get(bytes);
		return bytes;
	}

	/**
	 * Builds the hex dump from a rewound duplicate, so the caller's position stays where it was.
	 */
	public static String toString(final ByteBuffer buffer) {
		StringBuilder contentBuf;

		try {
			byte [] bytes = new byte[buffer.limit()];
			ByteBuffer localbuffer = buffer.duplicate();
			localbuffer.rewind();
			localbuffer.get(bytes);
			
			contentBuf = new StringBuilder(140);
			int i;
			// Prints at most 100 bytes and starts a new indented line before every 30th byte. For
			// example, 35 bytes give 30 on the first line and 5 on the next.
			for (i = 0; i < bytes.length && i < 100 ; i++) {
				if ((i != 0) && ((i % 30) == 0)) {
					contentBuf.append(System.getProperty("line.separator")).append("                         ");
				}
				contentBuf.append(String.format("%02x ", bytes[i]));
			}

			// True only when the loop stopped at the 100-byte cap. For example, 120 bytes print
			// 100 followed by "...".
			if (i < bytes.length ) {
				contentBuf.append("...");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			contentBuf = new StringBuilder("Error converting bytes to strings");
		}

		return contentBuf.toString();
	}
	
}
