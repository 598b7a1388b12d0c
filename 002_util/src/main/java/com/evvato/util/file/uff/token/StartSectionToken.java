package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.app.ApplicationId;

/**
 * The end section tokens have a signature distinct from the start
 * section token, so we have a start and end classes instead of a shared
 * "section tokens" class handling both.
 * 
 */

public class StartSectionToken extends SectionBeginEndToken {

	public StartSectionToken() {
	}

	public StartSectionToken(final ApplicationId appIdParam, final short SectionIdParam) {
		super(appIdParam, SectionIdParam);
	}

	@Override
	public TokenType getSignature() {
		return TokenType.START;
	}
	
	
}
