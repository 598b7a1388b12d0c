/*
 * Serializes one IR subfunction, such as one on/off timing pattern of a function, as a section of
 * tokens. These are: byte size, carrier, repeat start and end, a compression marker, repeat count,
 * unique-time count, unique times and data. The compression marker decides the layout: an
 * uncompressed section omits the unique-time count and the data token in both pack and unpack.
 * setSubFunction fills all tokens from an ISubFunction. unpackSpecific reads them back but copies
 * only the carrier and the repeat bounds into the attached ISubFunction, so one must be attached
 * beforehand.
 */
package com.evvato.util.file.irl.uff;

import com.evvato.util.file.irl.ISubFunction;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.ByteToken;
import com.evvato.util.file.uff.token.BytesToken;
import com.evvato.util.file.uff.token.WordToken;
import com.evvato.util.file.uff.token.WordsToken;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrSubFunctionSection extends UnifiedFileSection {
	final Logger log = LoggerFactory.getLogger(IrSubFunctionSection.class);

	/**
	 * IrApplication peeks for this value to decide whether another subfunction belongs to the
	 * current function.
	 */
	private static final Short SECTION_SIGNATURE = 0x0103;

	private static final short NUM_BYTES_ID = 0x0101;
	private static final short CARRIER_FREQ_ID = 0x0102;
	private static final short REPEAT_START_ID = 0x0103;
	private static final short REPEAT_END_ID = 0x0104;
	private static final short SPECIAL_ID = 0x0105;
	private static final short REPEAT_COUNT_ID = 0x0106;
	private static final short NUM_UNIQUE_TIMES_ID = 0x0107;
	private static final short UNIQUE_TIMES_ID = 0x0108;
	private static final short DATA_ID = 0x0109;

	WordToken numBytesTok = new WordToken(NUM_BYTES_ID);
	WordToken carrierFrequencyTok = new WordToken(CARRIER_FREQ_ID);
	WordToken repeatStartTok = new WordToken(REPEAT_START_ID);
	WordToken repeatEndTok = new WordToken(REPEAT_END_ID);
	/**
	 * Carries the CompressionType byte, 0, 0x80 or 0x81, and that byte selects the token layout.
	 */
	ByteToken specialTok = new ByteToken(SPECIAL_ID);
	ByteToken repeatCountTok = new ByteToken(REPEAT_COUNT_ID);
	ByteToken numUniqueTimesTok = new ByteToken(NUM_UNIQUE_TIMES_ID);
	WordsToken uniqueTimesTok = new WordsToken(UNIQUE_TIMES_ID);
	/**
	 * This token is set only for compressed subfunctions.
	 */
	BytesToken dataTok = new BytesToken(DATA_ID);

	ISubFunction subFunction;

	public IrSubFunctionSection(ApplicationId applicationIdParam, short parentId,
			Short meId, ISubFunction subFunction) {
		super(applicationIdParam, parentId, meId);
		this.setSubFunction(subFunction);
	}

	@Override
	protected void unpackSpecific(ByteBuffer uff_buffer) {
		log.debug("unpackSpecific");

		// The read order must mirror packSpecific exactly, since each token is read at the current
		// buffer position.
		numBytesTok.unpackToken(uff_buffer);
		carrierFrequencyTok.unpackToken(uff_buffer);
		repeatStartTok.unpackToken(uff_buffer);
		repeatEndTok.unpackToken(uff_buffer);
		specialTok.unpackToken(uff_buffer);
		repeatCountTok.unpackToken(uff_buffer);
		// As in packSpecific, the unique-time count and the data token come only when compressed.
		if (specialTok.getByte() != CompressionType.UNCOMPRESSED.value())
			numUniqueTimesTok.unpackToken(uff_buffer);
		// The unique times are read whatever the compression, so they sit between the two
		// conditional tokens.
		uniqueTimesTok.unpackToken(uff_buffer);
		if (specialTok.getByte() != CompressionType.UNCOMPRESSED.value())
			dataTok.unpackToken(uff_buffer);

		// Only these three values reach the subfunction. Compression, repeat count and the timing
		// tokens stay in this section for packing.
		subFunction.setCarrier(carrierFrequencyTok.getWord());
		subFunction.setRepeatStart(repeatStartTok.getWord());
		subFunction.setRepeatEnd(repeatEndTok.getWord());

		log.debug("end unpackSpecific");

	}

	@Override
	public Short getSignature() {
		return SECTION_SIGNATURE;
	}

	@Override
	protected ByteBuffer packSpecific() {
		// The part buffers are collected first so that the output can be allocated at their summed
		// size.
		int numBytes = 0;
		ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>();

		ByteBuffer numBytesBuf = numBytesTok.packToken();
		bufs.add(numBytesBuf);
		numBytes += numBytesBuf.limit();

		ByteBuffer carrierFrequencyBuf = this.carrierFrequencyTok.packToken();
		bufs.add(carrierFrequencyBuf);
		numBytes += carrierFrequencyBuf.limit();

		ByteBuffer repeatStartBuf = this.repeatStartTok.packToken();
		bufs.add(repeatStartBuf);
		numBytes += repeatStartBuf.limit();

		ByteBuffer repeatEndBuf = this.repeatEndTok.packToken();
		bufs.add(repeatEndBuf);
		numBytes += repeatEndBuf.limit();

		ByteBuffer specialBuf = this.specialTok.packToken();
		bufs.add(specialBuf);
		numBytes += specialBuf.limit();

		ByteBuffer repeatCountBuf = this.repeatCountTok.packToken();
		bufs.add(repeatCountBuf);
		numBytes += repeatCountBuf.limit();

		// Uses the compression byte already held in specialTok, so the layout written always
		// matches the one unpackSpecific expects.
		if (specialTok.getByte() != CompressionType.UNCOMPRESSED.value()) {
			ByteBuffer numUniqueTimesBuf = this.numUniqueTimesTok.packToken();
			bufs.add(numUniqueTimesBuf);
			numBytes += numUniqueTimesBuf.limit();
		}
		ByteBuffer uniqueTimesBuf = this.uniqueTimesTok.packToken();
		bufs.add(uniqueTimesBuf);
		numBytes += uniqueTimesBuf.limit();

		if (specialTok.getByte() != CompressionType.UNCOMPRESSED.value()) {
			ByteBuffer dataBuf = this.dataTok.packToken();
			bufs.add(dataBuf);
			numBytes += dataBuf.limit();
		}

		ByteBuffer packedData = ByteBuffer.allocate(numBytes);
		for (ByteBuffer byteBuffer : bufs) {
			packedData.put(byteBuffer);
		}
		// Rewinds so that the caller reads from the first byte.
		packedData.rewind();
		return packedData;
	}

	public ISubFunction getSubFunction() {
		return subFunction;
	}

	public void setSubFunction(ISubFunction subFunction) {
		this.subFunction = subFunction;
		// The int values are cast to short or byte and wrap when out of range.
		this.carrierFrequencyTok.setWord((short) subFunction.getCarrier());
		this.repeatStartTok.setWord((short) subFunction.getRepeatStart());
		this.repeatEndTok.setWord((short) subFunction.getRepeatEnd());

		this.specialTok.setByte(subFunction.getCompression().value());

		this.repeatCountTok.setByte((byte) subFunction.getRepeatCount());

		this.uniqueTimesTok.setWords(subFunction.getOnOffDurations());
		// When uncompressed, the unique-time count and data tokens keep whatever they held, which
		// is harmless because packSpecific skips them.
		if (CompressionType.UNCOMPRESSED != subFunction.getCompression()) {
			this.numUniqueTimesTok.setByte((byte) subFunction.getNumUniqueDurations());
			// array() returns the whole backing array, regardless of the buffer's position and
			// limit.
			this.dataTok.setBytes(subFunction.getCompressedOnOffDurations().array());
		}

		// The size is set last, after all the other tokens have been filled.
		this.numBytesTok.setWord((short) subFunction.getSizeOfSubFunction());
	}

}
