package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.app.ApplicationId;

/**
 * Marks the end of a section. Like the start section token, it carries the
 * application id and the section type id.
 * 
 */
public class EndSectionToken extends SectionBeginEndToken {

	public EndSectionToken() {
	}

	public EndSectionToken(final ApplicationId appIdParam, final short SectionIdParam) {
		super(appIdParam, SectionIdParam);
	}

	@Override
	public TokenType getSignature() {
		return TokenType.END;
	}
}
