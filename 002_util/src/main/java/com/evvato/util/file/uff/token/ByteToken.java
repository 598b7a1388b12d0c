/*
 * Token whose payload is exactly one byte, read and written at the buffer's current position; its
 * token data is the definition number, which unpacking checks against getExpectedTokenData().
 */
package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A single byte value token.
 * 
 *  byte value definitions have a known structure in a known-ordered list.
 * 
*/

public class ByteToken extends Token {
	/**
	 * Stays null when the no-argument constructor is used, so getExpectedTokenData() then returns
	 * null.
	 */
	private Short		   byteDefinition    = null;
	private  byte		theByte;

	public ByteToken() {
	}

	public ByteToken(short byteDefinitionParam) {
		this.byteDefinition = byteDefinitionParam;
		this.setTokenData(byteDefinitionParam);
	}

	public ByteToken(short byteDefinitionParam, byte byteParam) {
		this.byteDefinition = byteDefinitionParam;
		this.setTokenData(byteDefinitionParam);
		this.theByte = byteParam;
	}

	@Override
	public TokenType getSignature() {
		return TokenType.BYTE;
	}
	
	/**
	 * Widens the byte with sign extension, so a stored 0xFF comes back as -1.
	 */
	public short getByte() {
		return theByte;
	}
	
	public void setByte(byte byteParam) {
		theByte = byteParam;
	}
	
	@Override
	protected Short getExpectedTokenData() {
		return byteDefinition;
	}

	@Override
	protected void unpackPayLoad(final ByteBuffer uffBufferParam) {
		theByte = uffBufferParam.get();
	}
	
	@Override
	protected ByteBuffer packPayLoad() {
		return ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN).put(theByte).rewind();
	}

	@Override
	protected String toStringContents() {
		// For a negative byte, %02x prints the unsigned form, so -1 shows as ff.
		return String.format("0x%02x", theByte);
	}
}
