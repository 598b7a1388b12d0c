/*
 * Section with no tokens of its own, so only the start, parent id, me id and end tokens get packed
 * or unpacked.
 */
package com.evvato.util.file.uff.app.section;

import com.evvato.util.file.uff.app.ApplicationId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseSection extends UnifiedFileSection {
	
	public BaseSection(final ApplicationId applicationIdParam, short parentId, short meId ) {
		super(applicationIdParam, parentId, Short.valueOf(meId));
	}

	@Override
	protected void unpackSpecific(ByteBuffer uff_buffer) {
	}

	@Override
	protected ByteBuffer packSpecific() {
		// Zero-length, so pack() writes nothing between the me id and end tokens.
		return ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN).rewind();
	}

}
