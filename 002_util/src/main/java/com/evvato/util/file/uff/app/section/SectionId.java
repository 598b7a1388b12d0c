package com.evvato.util.file.uff.app.section;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Identifies the type of a section. Each id is kept as a little-endian
 * two-byte buffer.
 *
 */
public enum SectionId {
	RESERVED0((short) 0x0000),
	ROOT((short) 0x0001),
	PROJECT((short) 0x0002),
	RESERVED3((short) 0x0003),
	APP1((short) 0x0100),
	;

	private final ByteBuffer id = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
	
	private SectionId(short id) {
		this.id.putShort(id);
	}

	
	
	public short getSectionId() {
		return id.getShort(0);
	}
	
	public ByteBuffer getSectionIdBuf() {
		return id;
	}
}
