/*
 * Represents a whole firmware file: UffFile supplies the shared file framing, and this class plugs
 * in a FirmwareRootApplication for the application-specific part. The constructors that take bytes
 * or a buffer build the application first and then unpack into it, since unpackAppSpecific reads
 * through that object. packAppSpecific returns the root application's packed bytes, and
 * getFirmware wraps the current application in a new holder on each call.
 */
package com.evvato.util.file.uff.app.firmware;

import com.evvato.util.file.uff.UffFile;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.firmware.holder.IFirmwareHolder;
import com.evvato.util.file.uff.app.firmware.holder.impl.FirmwareHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareFile extends UffFile {

    private Logger log = LoggerFactory.getLogger(getClass());

	private static ApplicationId SIGNATURE = ApplicationId.FIRMWARE;

	FirmwareRootApplication firmwareRootApp;
	String filename = "AMX_firmware";

	public FirmwareFile() {
		super();
		// Parent id 1 equals RootApplicationBase.ROOT_ME_ID.
		firmwareRootApp =  new FirmwareRootApplication(new FirmwareApplication ((short) 1, nextAvailableID));
	}
	
	public FirmwareFile(byte[] array) {

		super();
		firmwareRootApp = new FirmwareRootApplication(new FirmwareApplication((short) 1, nextAvailableID));
		// The array is wrapped, not copied, and read little-endian.
		unpackUnifiedFile( ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN));
	}
	
	public FirmwareFile(ByteBuffer buffer) {

		super();
		firmwareRootApp = new FirmwareRootApplication(new FirmwareApplication((short) 1, nextAvailableID));
		// The buffer is read with whatever byte order and position it already has.
		unpackUnifiedFile(buffer);
	}

	public FirmwareFile(FirmwareApplication firmwareAppParam) {
		super();
		// The application's ids are reset to parent 1 and this file's nextAvailableID, which moves on.
		// The constructor that also takes a filename keeps the application's ids unchanged.
		nextAvailableID = firmwareAppParam.updateIds((short) 1, nextAvailableID);
		firmwareRootApp = new FirmwareRootApplication(firmwareAppParam );
	}
	
	public FirmwareFile(String filenameParam) {
		this();
		this.filename = filenameParam;
	} 
	
	public FirmwareFile(FirmwareApplication firmwareAppParam, String filenameParam) {
		super();
		firmwareRootApp = new FirmwareRootApplication(firmwareAppParam );
		this.filename = filenameParam;
	}

	public IFirmwareHolder getFirmware()
	{
		return new FirmwareHolder(firmwareRootApp.firmwareApplication);
	}

	@Override
	public ApplicationId getSignature() {

		return SIGNATURE;
	}

	@Override
	protected void unpackAppSpecific(ByteBuffer uff_buffer) {
		firmwareRootApp.unpack(uff_buffer);
		log.info("Filename:    Parent id | Object id    Version");
		// Logs the description, firmware parent and object ids, and version that were just read.
		log.info(firmwareRootApp.getDescription() + ":    {} | {}    " + firmwareRootApp.getVersion(),firmwareRootApp.getFirmParentId(), firmwareRootApp.getFirmObjectId());
	}


	@Override
	protected ByteBuffer packAppSpecific() {

		return firmwareRootApp.pack().rewind();
	}
}
