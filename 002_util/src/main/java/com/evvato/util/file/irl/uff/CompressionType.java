/*
 * Maps the one-byte compression marker of an IR subfunction section to an enum constant and back,
 * with lookup resolving a byte through an EnumValueMap built from this class.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.EnumValue;
import com.evvato.util.EnumValueMap;

public enum CompressionType implements EnumValue<Byte> {
	/**
	 * 0x80 and 0x81 are above the signed byte range, so the casts store them as -128 and -127.
	 */
	UNCOMPRESSED((byte) 0), COMPRESSED_EVEN((byte) 0x80), COMPRESSED_ODD((byte) 0x81);

	private final Byte value;
	private static EnumValueMap<Byte, CompressionType> map = new EnumValueMap<Byte, CompressionType>(
			CompressionType.class);

	CompressionType(byte type) {
		this.value = type;
	}

	@Override
	public Byte value() {
		return this.value;
	}

	public static CompressionType lookup(Byte val) {
		return CompressionType.map.get(val);
	}
}
