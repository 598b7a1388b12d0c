package com.evvato.util.file.uff.app.section;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.token.EndSectionToken;
import com.evvato.util.file.uff.token.StartSectionToken;
import com.evvato.util.file.uff.token.WordToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each Unified Buffer file contains multiple sections.
 * 
 * The Unified File Format provides tokens for storing data BUT no structure to
 * that data. Each Section of an asset file has a defined set of tokens of
 * numbered predefined sequence. This allows us to unpack and pack each
 * section's contents using a single generic protocol.
 * 
 * Section has a hard defined upper tier token format:
 * 
 *      start section (carries the section id)
 * 		id of parent  (word token)
 *      id of ME  (word token)
 *      specific tokens defined for section type
 *      ...
 *      end section
 * 
 */
public abstract class UnifiedFileSection {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	protected static final short PARENT_DEFINITION = 1;
	protected static final short ME_DEFINITION     = 2;
	
	protected ApplicationId		applicationId		= null;
	protected StartSectionToken	startTok;
	protected EndSectionToken	endTok;
	protected WordToken			parentIdToken;
	protected WordToken			meIdToken;
	
	public UnifiedFileSection(final ApplicationId applicationIdParam) {
		this.applicationId = applicationIdParam;
		startTok = new StartSectionToken(applicationId, this.getSignature().shortValue());
		endTok = new EndSectionToken(applicationId, this.getSignature().shortValue());
		parentIdToken = new WordToken(PARENT_DEFINITION);
		meIdToken = new WordToken(ME_DEFINITION);
	}
	
	public UnifiedFileSection(final ApplicationId applicationIdParam, short parentId, Short availableId) {
		this.applicationId = applicationIdParam;
		startTok = new StartSectionToken(applicationId, this.getSignature().shortValue());
		endTok = new EndSectionToken(applicationId, this.getSignature().shortValue());
		parentIdToken = new WordToken(PARENT_DEFINITION, parentId);
		meIdToken = new WordToken(ME_DEFINITION, availableId);
	}

	/**
	 * Services of each section. If further refactoring is desired, it may make
	 * sense to break some of these out into an additional interface or base
	 * class. For now, it only simplifies. So, these are all here.
	 */
	public void unpack(final ByteBuffer  uffBuffer) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("**** unpack app(%s)  section (0x%04x)  parent id (0x%02x)  me Id (0x%02x)" , applicationId, this.getSignature(), parentIdToken.getTokenData(), meIdToken.getTokenData()) );
		}
		startTok.unpackToken(uffBuffer);
		parentIdToken.unpackToken(uffBuffer);
		meIdToken.unpackToken(uffBuffer);
		this.unpackSpecific(uffBuffer);
		endTok.unpackToken(uffBuffer);
	}

	/**
	 * Returns the fully packed section, as a byte buffer.
	 */
	public ByteBuffer pack() {
		if (log.isDebugEnabled()) {
			log.debug(String.format("@@@@@ pack app(%s)  section (0x%04x)  parent id (0x%02x)  me Id (0x%02x)" , applicationId, this.getSignature(), parentIdToken.getTokenData(), meIdToken.getTokenData()) );
		}
		ByteBuffer startTokBuf = startTok.packToken();
		ByteBuffer parentIdTokenBuf = parentIdToken.packToken();
		ByteBuffer  meIdTokenBuf = meIdToken.packToken();
		ByteBuffer specificBuf = this.packSpecific();
		ByteBuffer  endTokBuf = endTok.packToken();
		
		return ByteBuffer
							.allocate(
									startTokBuf.limit() +
									parentIdTokenBuf.limit() +
									meIdTokenBuf .limit() +
									specificBuf .limit() +
									endTokBuf.limit())
							.order(ByteOrder.LITTLE_ENDIAN)
							.put(startTokBuf)
							.put(parentIdTokenBuf)
							.put(meIdTokenBuf)
							.put(specificBuf)
							.put(endTokBuf)
							.rewind();
	}

	protected abstract void unpackSpecific(ByteBuffer uff_buffer);

	protected abstract ByteBuffer packSpecific();

	
	public abstract Short getSignature();

	public Short updateIds(short parentId, Short availableId) {
		parentIdToken = new WordToken(PARENT_DEFINITION, parentId);
		meIdToken = new WordToken(ME_DEFINITION, availableId);
		return ++availableId;
	}

}
