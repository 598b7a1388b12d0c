package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This token is at very end of UFF file; just the end-of-file token
 * signature with no payload.
 * 
 */

public class EndOfFileToken extends Token {
	private static final TokenType 	signature = TokenType.EOF;
	
	private static final Short		EXPECTED_TOKEN_DATA = Short.valueOf((short) 0);
	
	public EndOfFileToken() {
		this.setTokenData(EXPECTED_TOKEN_DATA);
	}

	@Override
	public TokenType getSignature() {
		return signature;
	} 

	@Override
	protected void unpackPayLoad(final ByteBuffer uff_buffer) {
	}

	@Override
	protected ByteBuffer packPayLoad() {
		return ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	protected Short getExpectedTokenData() {
		return EXPECTED_TOKEN_DATA;
	}
}
