package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.UffException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a buffer depicting the contents of an array. This could be an array of
 * words, or bytes or strings.
 * 
 * In general, this class provides a means to have access to the contents buffer
 * directly.
 * 
 * This class wraps an array where the number of elements are known at time of
 * reading: the payload starts with the contents length as a long word.
 * 
 *
 */

public abstract class PreSizedArrayToken extends Token {
	private final Logger log = LoggerFactory.getLogger(WordsToken.class);

	protected static final int        NUM_BYTES_IN_LWORD = 4;
	protected Short definition = null;
	protected ByteBuffer contents;
	protected int tokenContentsLength;

	@Override
	protected void unpackPayLoad(final ByteBuffer uffBufferParam) {
		tokenContentsLength = uffBufferParam.getInt();
		log.trace("unpackPayload of buffer with length {}", tokenContentsLength);
		if (tokenContentsLength < 0 || tokenContentsLength > uffBufferParam.remaining()) {
			throw new UffException(
					"Invalid unified file format, bad contents length: " + tokenContentsLength);
		}
		contents = uffBufferParam.slice();
		contents.order(ByteOrder.LITTLE_ENDIAN);
		contents.limit(tokenContentsLength);
		contents.rewind();
		uffBufferParam.position(uffBufferParam.position() + tokenContentsLength);
	}

	@Override
	protected ByteBuffer packPayLoad() {

		if (contents  != null) {
			contents.rewind();
			return ByteBuffer
					.allocate(NUM_BYTES_IN_LWORD +  contents.limit())
					.order(ByteOrder.LITTLE_ENDIAN)
					.putInt(tokenContentsLength)
					.put(contents)
					.rewind();
		} else {
			return  ByteBuffer
					.allocate(NUM_BYTES_IN_LWORD);
		}
	}

	@Override
	protected Short getExpectedTokenData() {
		return definition;
	}

	public ByteBuffer getContents() {
		return contents;
	}


	public void setContents(ByteBuffer contents) {
		this.contents = contents;
		this.tokenContentsLength = contents.limit();
	}


	public int getTokenContentsLength() {
		return tokenContentsLength;
	}
}
