/*
 * Holds the firmware content of a file as two sections, a description followed by the data, each
 * tagged with the firmware application id. unpack reads them and pack writes them in that order.
 * The getters read the values held in the section tokens, so they reflect the last unpack or
 * whatever was set. updateIds renumbers the sections from a counter the caller supplies and hands
 * back the next free id.
 */
package com.evvato.util.file.uff.app.firmware;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;
import com.evvato.util.file.uff.token.StringToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareApplication implements IUffApplication  {
	
	private Logger log = LoggerFactory.getLogger(getClass());
	FirmwareDescriptionSection  firmwareDesc;
	FirmwareDataSection  firmwareData;
	String fileName = "AMX_Firmware.tsk";

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Both sections receive the same own id here, and only updateIds gives them separate ones; a
	 * null nextAvailableID throws when it is unboxed.
	 */
	public FirmwareApplication(short project_me_id, Short nextAvailableID) {
		
		firmwareDesc = new FirmwareDescriptionSection(ApplicationId.FIRMWARE, project_me_id, nextAvailableID);
		firmwareData = new FirmwareDataSection(ApplicationId.FIRMWARE, project_me_id, nextAvailableID);
	}
	
	public FirmwareApplication(String fileName, short project_me_id, Short nextAvailableID) {
		
		this.fileName =  fileName;
		firmwareDesc = new FirmwareDescriptionSection(ApplicationId.FIRMWARE, project_me_id, nextAvailableID);
		firmwareData = new FirmwareDataSection(ApplicationId.FIRMWARE, project_me_id, nextAvailableID);
	}

	@Override
	public void unpack(ByteBuffer uffBuffer) {

		firmwareDesc.unpack(uffBuffer);
		firmwareData.unpack(uffBuffer);
	}

	@Override
	public ByteBuffer pack() {

		ByteBuffer firmwareDescBuf = firmwareDesc.pack();
		ByteBuffer firmwareDataBuf = firmwareData.pack();		

		// Description bytes come before data bytes, matching the read order in unpack.
		return ByteBuffer.allocate(firmwareDescBuf.limit()+firmwareDataBuf.limit()).
				order(ByteOrder.LITTLE_ENDIAN).
				put(firmwareDescBuf).
				put(firmwareDataBuf).
				rewind();		
	}
	/**
	 * Each word becomes an upper-case hex field plus a trailing space, so words 0x0012 and -1 give
	 * "0x0012 0xFFFF "; a negative short prints as its unsigned 16-bit value.
	 */
	public String getFirmIdString() {

		short[]  words = firmwareDesc.getFirmId().getWords();
		// This is only an initial capacity; each field is seven characters, so the buffer grows as
		// needed.
		StringBuffer wordsBuffer = new StringBuffer(words.length * 6);
		for ( int i = 0; i < words.length; i++) {
			
			wordsBuffer.append(String.format("0x%04X ", words[i]));
		}			
		return wordsBuffer.toString();
	}
	
	public short[] getFirmId() {

		return firmwareDesc.getFirmId().getWords();
	}

	public String getTargetPart() {
		
		return firmwareDesc.getTargetPartId().getString();
	}
	
	public String getVersion() {

		return  firmwareDesc.getVersion().getString();
	}

	public String getDescription() {

		return  firmwareDesc.getDescription().getString();
	}
	
	public String getReadme() {
		
			// Stays null when the description section holds no readme contents.
			String readmeString = null;
			StringToken readme = firmwareDesc.getReadme();
			if (null != readme) {
				readmeString = readme.getString(); 
			}
		return readmeString;
	}

	public short getFirmParentId() {

		return firmwareDesc.getFirmParentId().getWord();
	}

	public short getFirmObjectId() {

		return firmwareDesc.getFirmObjectId().getWord();
	}

	public long getChecksum() {
		
		    return  firmwareData.getChecksum().getLongWord();
	}

	public long getLengthOfData() {

		// Length of the raw firmware bytes held in the data token.
		return  firmwareData.getBytes().getTokenContentsLength();
	}

	/**
	 * Short is immutable, so the next free id is returned for the caller to keep. For example, 5
	 * gives the description id 5 and the data id 6, and returns 7.
	 */
	public Short updateIds(short parentId, Short nextAvailableID) {
		log.debug("updateIds new parent id={}  new me id={}", parentId, nextAvailableID);
		nextAvailableID = firmwareDesc.updateIds( parentId, nextAvailableID);
		return firmwareData.updateIds( parentId, nextAvailableID);
	}
}
