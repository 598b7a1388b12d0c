package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The longword token (LWORD) carries a definition and a 4-byte value.
 * 
 * NOTE: The value is treated as a signed int, so a value that is
 * meant as unsigned reads as negative when its high bit is set.
 *
*/

public class LongWordToken extends Token {
	private Short longWordDefinition = null;
	private int longWord;

	public LongWordToken() {
	}

	public LongWordToken(short longWordDefinitionParam) {
		this.longWordDefinition = longWordDefinitionParam;
		this.setTokenData(longWordDefinitionParam);
	}

	@Override
	public TokenType getSignature() {
		return TokenType.LWORD;
	}

	@Override
	protected void unpackPayLoad(final ByteBuffer uffBufferParam) {
		longWord = uffBufferParam.getInt();
	}
	
	public int getLongWord() {
		return longWord;
	}
	
	public void setLongWord(int longWordParam) {
		this.longWord = longWordParam;
	}
	
	@Override
	protected Short getExpectedTokenData() {
		return longWordDefinition;
	}
	
	@Override
	protected ByteBuffer packPayLoad() {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(longWord).rewind();
	}

	@Override
	protected String toStringContents() {
		return String.format("0x%04x", longWord);
	}
}
