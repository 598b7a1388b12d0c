/*
 * Token holding one UTF-16LE string with a null char at the end; setString builds the contents
 * buffer without its length prefix, PreSizedArrayToken packs and unpacks it with that prefix, and
 * getString decodes it back, with both sides using tokenContentsLength.
 */
package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *  Specific contents of a string only.  No contents of bytes. 
 *  Contents are bytes, but here you should treat this a chars
 *  (UTF-16LE, terminated by a null char).
 *  
 *  Like bytestoken, this supports a single string at a time.
*/

public class StringToken  extends PreSizedArrayToken {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	private static final Charset CHARSET = Charset.forName("UTF-16LE");
	private static final int NUM_BYTES_PER_CHAR = 2;
	private static final int END_NULL_SIZE      = 1 * NUM_BYTES_PER_CHAR;
	
	public StringToken() {
	}

	public StringToken(short definitionParam) {
		definition = definitionParam;
		this.setTokenData(definitionParam);
	}

	public StringToken(short definitionParam, String stringParam) throws CharacterCodingException {

		definition = definitionParam;
		this.setTokenData(definitionParam);

		this.setString(stringParam);
	}

	@Override
	public TokenType getSignature() {
		return TokenType.STRING;
	}
	
	@Override
	protected String toStringContents() {
		return this.getString();
	}

	public String getString() {
		contents.rewind();
		CharBuffer chars = contents.asCharBuffer();
		log.trace("StringToken char limit={}  number chars={}", chars.limit(),  this.getNumberOfChars());
		// Takes only the counted chars, so the null char at the end is dropped.
		return contents.asCharBuffer().subSequence(0, this.getNumberOfChars()).toString();
	}

	public void setString(String stringParam) throws CharacterCodingException {

		// For "ab", the contents length is 2*2+2 = 6, and the 4-byte prefix brings the buffer to
		// 10 bytes.
		ByteBuffer buf = ByteBuffer.allocate(stringParam.length()* NUM_BYTES_PER_CHAR  + END_NULL_SIZE + NUM_BYTES_IN_LWORD).order(ByteOrder.LITTLE_ENDIAN);
		tokenContentsLength = stringParam.length()* NUM_BYTES_PER_CHAR + END_NULL_SIZE;
		buf.putInt(tokenContentsLength);
		buf.put(stringParam.getBytes(CHARSET));
		buf.putShort((short) 0); // end null
		buf.rewind();
		buf.getInt();
		// Slice covers the 6 bytes after the prefix; order must be set again because slice() goes
		// back to big-endian, which would read the chars wrongly.
		contents = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
	}
	
	private int getNumberOfChars() {
		// Two bytes per char, minus one for the null: a length of 6 gives 2 chars, and an empty
		// string's length of 2 gives 0.
		return (tokenContentsLength / NUM_BYTES_PER_CHAR - 1);
	}
}
