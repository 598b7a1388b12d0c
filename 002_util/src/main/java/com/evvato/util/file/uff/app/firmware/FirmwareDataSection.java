/*
 * Holds the firmware payload as a checksum token followed by a bytes token. Reading compares the
 * stored checksum with one computed over the payload and fails on a mismatch. Writing emits both
 * tokens as they are held, without recomputing the checksum, so anyone replacing the bytes must
 * also update the checksum token or the next read fails.
 */
package com.evvato.util.file.uff.app.firmware;

import com.evvato.util.file.network.ByteBufferUtils;
import com.evvato.util.file.uff.UffException;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.BytesToken;
import com.evvato.util.file.uff.token.LongWordToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareDataSection extends UnifiedFileSection {

    private Logger log = LoggerFactory.getLogger(getClass());

	private static final Short SECTION_SIGNATURE = (short) 0x0102;

	/*
	 * These must match the token ids for this section. 
	 */
	private static final short 
	CHECKSUM_ID 			= 0x0101, 
	FIRMWARE_DATA_ID 		= 0x0102;


	/*
	 * All of the fundamental parts of a firmware data section
	 */
	private LongWordToken 	checksum = new LongWordToken(CHECKSUM_ID);
	private BytesToken    	bytes 	= new BytesToken(FIRMWARE_DATA_ID);
 
	
	public FirmwareDataSection(ApplicationId applicationIdParam) {

		super(applicationIdParam);
	}
	
	public FirmwareDataSection(ApplicationId applicationIdParam, short parentId, short meId) {

		super(applicationIdParam, parentId, meId);
	}
 
	@Override
	protected void unpackSpecific(ByteBuffer uffBuffer) {

		checksum.unpackToken(uffBuffer);
		int cksum = checksum.getLongWord();
		bytes.unpackToken(uffBuffer);
		ByteBuffer bb = bytes.getContents();
		// Rewinds the contents so the checksum covers the payload from its first byte.
		bb.rewind();
		long currentsum =  ByteBufferUtils. computeChecksum(bb);
		// Only the low 32 bits of the computed sum are compared, since the stored value is
		// int-sized.
		if (cksum == (int) currentsum)
		{
			log.debug("expected checksum: {}   computed checksum:{}", Integer.toHexString(cksum), Long.toHexString(currentsum));
		}
		else
		{
			// A mismatch aborts the unpack; the exception is unchecked, since this method declares
			// none.
			throw new UffException (
					"checksum failure, expected checksum: "+Integer.toHexString(cksum)+
					"  computed checksum is: "+Long.toHexString(currentsum) );
		}
	}

	@Override
	public Short getSignature() {

		return SECTION_SIGNATURE;
	}
	 
	@Override
	protected ByteBuffer packSpecific() {

		ByteBuffer checksumBuf = checksum.packToken();		
		ByteBuffer firmBytesBuf = bytes.packToken();

		// Checksum token first, then the payload, matching the read order.
		return ByteBuffer.allocate(checksumBuf.limit()+firmBytesBuf.limit()).order(ByteOrder.LITTLE_ENDIAN)
				.put(checksumBuf)
				.put(firmBytesBuf)
				.rewind();
	}

    // begin get methods for all private members
	public LongWordToken getChecksum() {
		return checksum;
	}

	public BytesToken getBytes() {
		return bytes;
	}
	// end get methods for all private members
}
