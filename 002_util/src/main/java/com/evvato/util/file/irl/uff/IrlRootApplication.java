/*
 * Combines the root application header from RootApplicationBase with an IrApplication. It unpacks
 * and packs the header first and the IR sections right after it. The IrApplication is supplied
 * through the constructor, and both pack and unpack use it.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;
import com.evvato.util.file.uff.app.RootApplicationBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrlRootApplication extends RootApplicationBase implements IUffApplication {
	final Logger log = LoggerFactory.getLogger(IrlRootApplication.class);

	private static ApplicationId SIGNATURE = ApplicationId.IRDATA;

	IrApplication irApplication;

	@Override
	public void unpack(ByteBuffer uff_buffer) {
		// The header must be consumed first so that the buffer position is at the IR description
		// section when irApplication reads it.
		super.unpack(uff_buffer);
		irApplication.unpack(uff_buffer);
	}

	@Override
	public ByteBuffer pack() {
		ByteBuffer irHeaderBuf = super.pack();
		ByteBuffer irApplicationBuf = irApplication.pack();

		// The header and IR bytes are concatenated in the same order as unpack, and the result is
		// rewound for reading.
		return ByteBuffer.allocate(irHeaderBuf.limit() + irApplicationBuf.limit())
				.order(ByteOrder.LITTLE_ENDIAN).put(irHeaderBuf).put(irApplicationBuf).rewind();
	}

	@Override
	public ApplicationId getSignature() {
		return SIGNATURE;
	}

	/**
	 * The IrApplication passed in is used directly, so the caller's object and this root share the
	 * same sections.
	 */
	public IrlRootApplication(IrApplication irAppParam) {
		irApplication = irAppParam;
	}

}
