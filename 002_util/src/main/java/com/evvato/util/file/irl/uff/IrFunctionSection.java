/*
 * Serializes one IR function as a section of five tokens: name, number, total byte size,
 * subfunction count and a description offset. Attaching an IrFunction through the constructor or
 * setIrFunction copies its values into the tokens for packing. unpackSpecific reads the tokens
 * back and writes the name, number and pattern count into the attached IrFunction, so a function
 * must be attached before unpacking.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.irl.IrFunction;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.ByteToken;
import com.evvato.util.file.uff.token.StringToken;
import com.evvato.util.file.uff.token.WordToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrFunctionSection extends UnifiedFileSection {
	final Logger logger = LoggerFactory.getLogger(IrFunctionSection.class);

	/**
	 * IrApplication matches this value to find where a function section starts.
	 */
	private static final Short SECTION_SIGNATURE = 0x0102;

	private static final short FUNCTION_NAME_ID = 0x0101;
	private static final short FUNCTION_NUMBER_ID = 0x0102;
	private static final short FUNCTION_TOTAL_BYTES_ID = 0x0103;
	private static final short NUMBER_OF_SUBFUNCTIONS_ID = 0x0104;
	private static final short DESCRIPTION_OFFSET_ID = 0x0105;

	StringToken functionNameTok = new StringToken(FUNCTION_NAME_ID);
	WordToken functionNumberTok = new WordToken(FUNCTION_NUMBER_ID);
	WordToken totalBytesTok = new WordToken(FUNCTION_TOTAL_BYTES_ID);
	/**
	 * Holds the pattern count minus one. A count of 3 is written as 2 and read back as 2 + 1 = 3.
	 */
	ByteToken numPatternsTok = new ByteToken(NUMBER_OF_SUBFUNCTIONS_ID);
	/**
	 * Starts at 1 and is never set from the IrFunction, so every packed function section carries
	 * this value unless unpacking replaces it.
	 */
	WordToken descriptionOffsetTok = new WordToken(DESCRIPTION_OFFSET_ID, (short) 1);

	IrFunction irFunction;

	public IrFunctionSection(ApplicationId applicationIdParam, short parentId,
			Short meId, IrFunction irFunction) {
		super(applicationIdParam, parentId, meId);
		this.setIrFunction(irFunction);
	}

	@Override
	protected void unpackSpecific(ByteBuffer uff_buffer) {
		logger.debug("unpackSpecific");
		this.functionNameTok.unpackToken(uff_buffer);
		// Each value is pushed into the IrFunction as soon as its token is read. The total-bytes
		// and description-offset tokens are read to keep the stream aligned, but they are not
		// copied into the function.
		this.irFunction.setFunctionName(this.functionNameTok.getString());
		this.functionNumberTok.unpackToken(uff_buffer);
		this.irFunction.setFunctionNumber(this.functionNumberTok.getWord());
		this.totalBytesTok.unpackToken(uff_buffer);
		this.numPatternsTok.unpackToken(uff_buffer);
		this.irFunction.setPatternCount(this.numPatternsTok.getByte() + 1);

		this.descriptionOffsetTok.unpackToken(uff_buffer);
		logger.debug("end unpackSpecific");
	}

	@Override
	public Short getSignature() {
		return SECTION_SIGNATURE;
	}

	public IrFunction getIrFunction() {
		return irFunction;
	}

	/**
	 * The int values are cast to short or byte, so larger values wrap. For example, a size of
	 * 70000 is stored as 4464.
	 */
	public void setIrFunction(IrFunction irFunction) {
		this.irFunction = irFunction;

		try {
			this.functionNameTok.setString(irFunction.getFunctionName());
		} catch (CharacterCodingException e) {
			logger.error("IR function naming issue. ", e);

		}
		this.functionNumberTok.setWord((short) irFunction.getFunctionNumber());
		this.totalBytesTok.setWord((short) irFunction.getSizeOfFunction());
		this.numPatternsTok.setByte((byte) (irFunction.getPatternCount() - 1));
	}

	@Override
	protected ByteBuffer packSpecific() {
		// Tokens are written in the same order that unpackSpecific reads them.
		ByteBuffer functionNameBuf = this.functionNameTok.packToken();
		ByteBuffer functionNumberBuf = this.functionNumberTok.packToken();
		ByteBuffer totalBytesBuf = this.totalBytesTok.packToken();
		ByteBuffer numPatternsBuf = this.numPatternsTok.packToken();
		ByteBuffer descriptionOffsetBuf = this.descriptionOffsetTok.packToken();

		return ByteBuffer
				.allocate(
						functionNameBuf.limit() + functionNumberBuf.limit() + totalBytesBuf.limit()
								+ numPatternsBuf.limit() + descriptionOffsetBuf.limit())
				.order(ByteOrder.LITTLE_ENDIAN).put(functionNameBuf).put(functionNumberBuf)
				.put(totalBytesBuf).put(numPatternsBuf).put(descriptionOffsetBuf).rewind();
	}

}
