/*
 * Holds the three string tokens that describe an IR file: manufacturer, device model number and
 * hand-control model number. It reads and writes them in a fixed order inside the section framing
 * that UnifiedFileSection provides. The bean-style accessors let IrApplication fill these tokens
 * from an IrlFile by property name.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.StringToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrDescriptionSection extends UnifiedFileSection {
	final Logger logger = LoggerFactory.getLogger(IrDescriptionSection.class);

	/**
	 * Marks this as the description section, distinct from the 0x0102 function and 0x0103
	 * subfunction sections.
	 */
	private static final Short SECTION_SIGNATURE = 0x0101;

	private static final short MANUFACTURER_ID = 0x0101;
	private static final short MODEL_NUMBER_ID = 0x0102;
	private static final short HAND_CONTROL_NUMBER_ID = 0x0103;

	/**
	 * The token ids only need to be unique within this section, which is why the other sections
	 * reuse the same values.
	 */
	StringToken manufacturerTok = new StringToken(MANUFACTURER_ID);
	StringToken modelNumberTok = new StringToken(MODEL_NUMBER_ID);
	StringToken handControlNumberTok = new StringToken(HAND_CONTROL_NUMBER_ID);

	public String getManufacturer() {
		return manufacturerTok.getString();
	}

	/**
	 * These setters are found by property name during BeanUtils.copyProperties. A
	 * CharacterCodingException thrown here reaches that caller wrapped in an
	 * InvocationTargetException.
	 */
	public void setManufacturer(String manufacturer) throws CharacterCodingException {
		this.manufacturerTok.setString(manufacturer);
	}

	public String getDeviceModelNumber() {
		return modelNumberTok.getString();
	}

	public void setDeviceModelNumber(String modelNumber) throws CharacterCodingException {
		this.modelNumberTok.setString(modelNumber);
	}

	public String getHandControlModelNumber() {
		return handControlNumberTok.getString();
	}

	public void setHandControlModelNumber(String handControlNumber) throws CharacterCodingException {
		this.handControlNumberTok.setString(handControlNumber);
	}

	public IrDescriptionSection(ApplicationId applicationIdParam) {
		super(applicationIdParam);
	}

	public IrDescriptionSection(ApplicationId applicationIdParam, short parentId,
			Short meId) {
		super(applicationIdParam, parentId, meId);
	}

	@Override
	protected void unpackSpecific(ByteBuffer uff_buffer) {
		logger.debug("unpackSpecific");
		this.manufacturerTok.unpackToken(uff_buffer);
		this.modelNumberTok.unpackToken(uff_buffer);
		this.handControlNumberTok.unpackToken(uff_buffer);
		logger.debug("end unpackSpecific");
	}

	@Override
	public Short getSignature() {
		return SECTION_SIGNATURE;
	}

	@Override
	protected ByteBuffer packSpecific() {
		ByteBuffer manufacturerBuf = this.manufacturerTok.packToken();
		ByteBuffer modelNumberBuf = this.modelNumberTok.packToken();
		ByteBuffer handControlNumberBuf = this.handControlNumberTok.packToken();
		// The result is sized to the sum of the three token limits and rewound, so the caller sees
		// exactly these bytes from position 0.
		return ByteBuffer
				.allocate(
						manufacturerBuf.limit() + modelNumberBuf.limit() + handControlNumberBuf.limit())
				.order(ByteOrder.LITTLE_ENDIAN).put(manufacturerBuf).put(modelNumberBuf)
				.put(handControlNumberBuf).rewind();
	}
}
