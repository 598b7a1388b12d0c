/*
 * Holds the firmware description: an id made of words, the target part, version, description, an
 * optional readme, and the firmware's parent and object ids, each a typed token read and written
 * in that fixed order. The readme is the only optional token: reading detects it by peeking at the
 * next token's type, and writing includes it only when it has contents. Getters and setters expose
 * or replace the token objects themselves, and getReadme reports an absent readme as null.
 */
package com.evvato.util.file.uff.app.firmware;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.StringToken;
import com.evvato.util.file.uff.token.TokenType;
import com.evvato.util.file.uff.token.WordToken;
import com.evvato.util.file.uff.token.WordsToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareDescriptionSection extends UnifiedFileSection {

    private Logger log = LoggerFactory.getLogger(getClass());

	private static final Short SECTION_SIGNATURE = (short) 0x0101;

	/*
	 * These must match the token ids for this section.
	 */
	private static final short FIRMWARE_ID				= 0x0101,
			                   TARGET_PART_ID			= 0x0102,
			                   VERSION_ID				= 0x0103,
			                   DESCRIPTION_ID			= 0x0104,
			                   README_ID				= 0x0105,
			                   FIRMWARE_PARENT_ID		= 0x0106,
			                   FIRMWARE_OBJECT_ID		= 0x0107;

	/*
	 * All of the fundamental parts of a firmware application
	 */
	WordsToken firmId = new WordsToken(FIRMWARE_ID);
	StringToken targetPartId = new StringToken(TARGET_PART_ID);
	StringToken version = new StringToken(VERSION_ID);
	StringToken description = new StringToken(DESCRIPTION_ID);
	StringToken readme = new StringToken(README_ID);
	WordToken fParentId = new WordToken(FIRMWARE_PARENT_ID);
	WordToken fObjectId = new WordToken(FIRMWARE_OBJECT_ID);

	public FirmwareDescriptionSection(ApplicationId applicationIdParam) {
		super(applicationIdParam);
	}
	public FirmwareDescriptionSection(ApplicationId applicationIdParam, short parentId, short meId) {
		super(applicationIdParam, parentId, meId);
	}

	@Override
	protected void unpackSpecific(ByteBuffer uffBuffer) {
	    log.debug("unpackSpecific");
		
		firmId.unpackToken(uffBuffer);
		targetPartId.unpackToken(uffBuffer);
		version.unpackToken(uffBuffer);
		description.unpackToken(uffBuffer);

		// Peeks at one byte without consuming it: the position is saved, the type byte is read,
		// and the position is restored so the next token read starts at its own header; get throws
		// BufferUnderflowException if no byte remains here.
		int currentPos = uffBuffer.position();
		TokenType currentTokenType = TokenType.lookup(uffBuffer.get());
		uffBuffer.position(currentPos);

		// Only a string-typed token at this point is taken as the readme; anything else is left
		// for the parent id token to read.
		if (TokenType.STRING == currentTokenType){
			readme.unpackToken(uffBuffer);
		}
		fParentId.unpackToken(uffBuffer);
		fObjectId.unpackToken(uffBuffer);
		log.debug("end unpackSpecific");
	}

	@Override
	protected ByteBuffer packSpecific() {

		ByteBuffer firmIdBuf = firmId.packToken();
		ByteBuffer targetPartIdBuf = targetPartId.packToken();
		ByteBuffer versionBuf = version.packToken();
		ByteBuffer descriptionBuf = description.packToken();
		// Stays null when the readme has no contents, which selects the shorter layout below.
		ByteBuffer readmeBuf = null;
		 if (readme.getContents() != null)
		 {
			 readmeBuf = readme.packToken();
		 }
		ByteBuffer parentIdBuf = fParentId.packToken();
		ByteBuffer objectIdBuf = fObjectId.packToken();


		 // The two branches differ only in whether the readme bytes sit between the description
		 // and the parent id; the sizes are summed from limits, so each token buffer must be
		 // positioned at zero.
		 if (readmeBuf != null)
			{
				return ByteBuffer.allocate(
						firmIdBuf.limit()+
						targetPartIdBuf.limit()+
						versionBuf.limit()+
						descriptionBuf.limit()+
						readmeBuf.limit()+
						parentIdBuf.limit()+
						objectIdBuf.limit()).order(ByteOrder.LITTLE_ENDIAN)
						.put(firmIdBuf)
						.put(targetPartIdBuf)
						.put(versionBuf)
						.put(descriptionBuf)
						.put(readmeBuf)
						.put(parentIdBuf)
						.put(objectIdBuf)
						.rewind();
			}
			else
			{
				return ByteBuffer.allocate(
						firmIdBuf.limit()+
						targetPartIdBuf.limit()+
						versionBuf.limit()+
						descriptionBuf.limit()+
						parentIdBuf.limit()+
						objectIdBuf.limit()).order(ByteOrder.LITTLE_ENDIAN)
						.put(firmIdBuf)
						.put(targetPartIdBuf)
						.put(versionBuf)
						.put(descriptionBuf)
						.put(parentIdBuf)
						.put(objectIdBuf)
						.rewind();
			}
	}


	@Override
	public Short getSignature() {
		return SECTION_SIGNATURE;
	}

    // begin get methods for all private members
	public WordsToken getFirmId() {
		return firmId;
	}

	public void setFirmId(WordsToken firmId) {
		this.firmId = firmId;
	}

	public StringToken getTargetPartId() {
		return targetPartId;
	}

	public void setTargetPartId(StringToken targetPartId) {
		this.targetPartId = targetPartId;
	}

	public StringToken getVersion() {
		return version;
	}

	public void setVersion(StringToken version) {
		this.version = version;
	}

	public StringToken getDescription() {
		return description;
	}

	public void setDescription(StringToken description) {
		this.description = description;
	}

	/**
	 * Returns null rather than an empty token when the readme has no contents, which is how
	 * FirmwareApplication.getReadme detects its absence.
	 */
	public StringToken getReadme() {
		if (readme.getContents() != null)
		{
			return readme;
		}
		else
		{
			return null;
		}
	}

	/**
	 * A token whose contents are null makes the readme count as absent for both getReadme and
	 * pack.
	 */
	public void setReadme(StringToken readme) {
		this.readme = readme;
	}

	public WordToken getFirmParentId() {
		return fParentId;
	}

	public void setFirmParentId(WordToken parentId) {
		this.fParentId = parentId;
	}

	public WordToken getFirmObjectId() {
		return fObjectId;
	}

	public void setFirmObjectId(WordToken objectId) {
		this.fObjectId = objectId;
	}
	// end get methods for all private members

}
