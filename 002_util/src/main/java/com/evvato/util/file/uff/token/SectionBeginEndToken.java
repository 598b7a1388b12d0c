package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.app.ApplicationId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Not quite a true token, the section begin and end tokens are similar.
 * These carry the application id as token data and the section type id
 * as payload.
 * 
 * Application ID determines the set of predefined section definition number
 * 
 */

public abstract class SectionBeginEndToken extends Token {

	protected Short applicationId  = null;
	protected Short sectionTypeId;	

	public SectionBeginEndToken() {
	}

	public SectionBeginEndToken(final ApplicationId appIdParam, final short sectionTypeIdParam) {
		sectionTypeId = sectionTypeIdParam;
		if (appIdParam!=null) {
			this.applicationId = appIdParam.getAppId();
			this.setTokenData(applicationId);
		}
	}
	
	public short getAppId() {
		return this.getTokenData();
	}
	
	public void setAppId(short tokenDataParm) {
		this.setTokenData(tokenDataParm);
		this.applicationId = tokenDataParm;
	}
	
	public short getSectionTypeId() {
		return sectionTypeId;
	}

	public void setSectionTypeId(short sectionTypeId) {
		this.sectionTypeId = sectionTypeId;
	}



	@Override
	protected void unpackPayLoad(final ByteBuffer uff_buffer) {
		final short typeId = uff_buffer.getShort();
		validate(sectionTypeId, typeId, this.getSignature());
		sectionTypeId = typeId;
	}
	
	@Override
	protected ByteBuffer packPayLoad() {
		return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(sectionTypeId).rewind();
	}

	@Override
	protected Short getExpectedTokenData() {
		return applicationId;
	}
	
	@Override
	protected String toStringContents() {
		return String.format("0x%02x", sectionTypeId);
	}
	
}
