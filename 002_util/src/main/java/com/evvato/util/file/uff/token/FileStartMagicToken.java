package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.UffException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 
 * Hey, look...a file signature! It's the Magic Number. If not, let's throw
 * something.
 * 
 * The payload of this token is the "magic number" (11 bytes) listed here:
 * 
 *{ 7, 99, 19, 51, 120, 26, 44, -81, -80,  -101, -21 }
 * hex equivalence:
 * 07 63 13 33 78 1A 2C AF B0 9B EB
 * 
 * 
 *  This is unlike CONTENTS bytes-type tokens that may have varying size. 
 * 
 */

public class FileStartMagicToken extends Token {

	private static final byte[]		MAGIC_NUMBER	    = new byte[] { 7, 99,
			0x13, 0x33, 0x78, 0x1A, 0x2C, (byte) 0xAF, (byte) 0xB0,
			(byte) 0x9B, (byte) 0xEB };
	private Short expectedTokenData = Short.valueOf((short) 0);

	private static ByteBuffer PAYLOAD_BUFFER = ByteBuffer
			.allocate(MAGIC_NUMBER.length)
			.put(MAGIC_NUMBER)
			.order(ByteOrder.LITTLE_ENDIAN);

	
	public FileStartMagicToken() {
		super();
	}
	
	@Override
	public TokenType getSignature() {
		return TokenType.MAGIC;
	}


	@Override
	protected void unpackPayLoad(final ByteBuffer uff_buffer) {
		byte[] magicNum = new byte[MAGIC_NUMBER.length];
		uff_buffer.get(magicNum, 0, magicNum.length);
		if (!Arrays.equals(magicNum, MAGIC_NUMBER)) {
			throw new UffException(
					"Invalid unified file format, bad magic: " + Arrays.toString(magicNum));
		}
	}


	@Override
	protected Short getExpectedTokenData() {
		return expectedTokenData;
	}

	@Override
	protected ByteBuffer packPayLoad() {
		/*
		 *  So, this is the caveat to this implementation, here:
		 * 
		 * Because this token is part of the standard file header, there only needs to
		 * be a single definition of this token. It can be read from the file and compared
		 * to this static definition. It also can be packed into a newly constructed file.
		 */
		PAYLOAD_BUFFER.rewind();
		return PAYLOAD_BUFFER;
	}

	@Override
	protected String toStringContents() {
		return BytesToken.toString(FileStartMagicToken.PAYLOAD_BUFFER);
	}
}
