/*
 * Adapts the IR data application to the UffFile container: it reports the IRDATA signature and
 * hands the application-specific part of the buffer to an IrApplication for unpacking and packing.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.irl.IrlFile;
import com.evvato.util.file.uff.UffFile;
import com.evvato.util.file.uff.app.ApplicationId;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrUffFile extends UffFile {
	final Logger logger = LoggerFactory.getLogger(IrUffFile.class);

	private static ApplicationId SIGNATURE = ApplicationId.IRDATA;

	String filename = "AMX_IRFile";

	IrApplication irApp;

	public IrUffFile() {
		super();

		// With an empty IrlFile, parent id 0 and first id 1, the description section gets id 1,
		// ready to be replaced by unpack.
		irApp = new IrApplication((short) 0, (short) 1, new IrlFile());
	}

	public IrUffFile(IrlFile irlFile) {
		super();
		
		irApp = new IrApplication((short) 0, (short) 1, irlFile);
	}

	@Override
	public ApplicationId getSignature() {
		return SIGNATURE;
	}

	@Override
	protected void unpackAppSpecific(ByteBuffer uff_buffer) {
		irApp.unpack(uff_buffer);
	}

	@Override
	protected ByteBuffer packAppSpecific() {
		ByteBuffer packedBuffer = irApp.pack();
		packedBuffer.rewind();
		return irApp.pack();
	}

}
