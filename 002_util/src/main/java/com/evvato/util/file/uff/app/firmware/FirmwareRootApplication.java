/*
 * Chains the root and project header sections from RootApplicationBase with one
 * FirmwareApplication that follows them. unpack reads the headers and then the firmware sections
 * from the same buffer, and pack writes them in the same order into one rewound buffer. The
 * getters and the file name pass straight through to the wrapped application, so they hold only
 * what it last read or was given.
 */
package com.evvato.util.file.uff.app.firmware;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;
import com.evvato.util.file.uff.app.RootApplicationBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareRootApplication extends RootApplicationBase implements IUffApplication {

	final Logger logger = LoggerFactory.getLogger(FirmwareRootApplication.class);


	/**
	 * Static, so it is already set when the base class calls getSignature during its own field
	 * initialization.
	 */
	private static ApplicationId SIGNATURE = ApplicationId.FIRMWARE;
	FirmwareApplication  firmwareApplication;

	public String getFileName() {
		return firmwareApplication.getFileName();
	}
	public void setFileName(String fileName) {
		firmwareApplication.setFileName(fileName);
	}
	public FirmwareRootApplication(FirmwareApplication firmwareAppParam)
	{
		super();
		firmwareApplication = firmwareAppParam;
	}

     @Override
     public void unpack(ByteBuffer uffBuffer) {

		// Headers are read first, which leaves the buffer's position at the start of the firmware
		// sections.
		super.unpack(uffBuffer);
		firmwareApplication.unpack(uffBuffer);

	}

	public String getFirmIdString(){

		return firmwareApplication.getFirmIdString();
	}
	
	public short[] getFirmId() {

		return firmwareApplication.getFirmId();
	}

	public String getTargetPart() {
		
		return firmwareApplication.getTargetPart();
	}

	public String getVersion() {

		return  firmwareApplication.getVersion();
	}

	public String getDescription() {

		return  firmwareApplication.getDescription();
	}
	
	public String getReadme() {

		return firmwareApplication.getReadme();
	}

	public short getFirmParentId() {

		return firmwareApplication.getFirmParentId();
	}

	public short getFirmObjectId() {

		return firmwareApplication.getFirmObjectId();
	}

	@Override
	public ByteBuffer pack() {

		ByteBuffer firmwareHeaderBuf = super.pack();	
		ByteBuffer firmwareAppBuf = firmwareApplication.pack();		

		// Header bytes come before the firmware bytes, matching the order in unpack.
		return ByteBuffer.allocate(firmwareHeaderBuf.limit()+firmwareAppBuf.limit()).
				order(ByteOrder.LITTLE_ENDIAN).
				put(firmwareHeaderBuf).
				put(firmwareAppBuf).
				rewind();		
	}

	/**
	 * Passes the counter on. FirmwareApplication.updateIds numbers its two sections from it and
	 * returns the next free id.
	 */
	public Short updateIds(short parentId, Short nextAvailableID) {

		return firmwareApplication.updateIds( parentId, nextAvailableID);
	}
	@Override
	public ApplicationId getSignature() {
		return SIGNATURE;
	}
}
