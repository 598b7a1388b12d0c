package com.evvato.util.file.uff.token;

import com.evvato.util.file.uff.UffException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class is the base class for all UFF tokens.  Each type of UFF token
 * should have a class extending this one.
 * <p>
 * Each type of token has an unique signature (1 byte value represented by the enum TokenType).
 * Subsequently some tokens require data to identify the intended data_set value.
 * <p>
 */
public abstract class Token {
  private static final Logger log = LoggerFactory.getLogger( Token.class );

  /**
   * Maps each signature to the concrete class that getToken instantiates. FLOAT, DOUBLE and the
   * LWORD, FLOAT and DOUBLE array types have no entry, so getToken throws UffException for them.
   */
  private static final HashMap<TokenType, Class<? extends Token>> tokenClasses = new HashMap<>( 30 );

  private short tokenData;      ///< used for determining type of data in this token

  /**
   * Class initialization to construct the list of token signatures that are known to this class.
   */
  static {
    Token.tokenClasses.put(TokenType.EOF, EndOfFileToken.class);
    Token.tokenClasses.put(TokenType.START, StartSectionToken.class);
    Token.tokenClasses.put(TokenType.END, EndSectionToken.class);
    Token.tokenClasses.put(TokenType.BYTE, ByteToken.class);
    Token.tokenClasses.put(TokenType.WORD, WordToken.class);
    Token.tokenClasses.put(TokenType.LWORD, LongWordToken.class);
    Token.tokenClasses.put(TokenType.ARRAY_OF_BYTES, BytesToken.class);
    Token.tokenClasses.put(TokenType.ARRAY_OF_WORDS, WordsToken.class);
    Token.tokenClasses.put(TokenType.STRING, StringToken.class);
    Token.tokenClasses.put(TokenType.ARRAY_OF_STRINGS, StringsToken.class);
    Token.tokenClasses.put(TokenType.MAGIC, FileStartMagicToken.class);
    Token.tokenClasses.put(TokenType.VERSION, UffVersionToken.class);
  }

  /**
   * Find and return the signature for this token.
   * <p>
   *
   * @return Signature of this token
   */
  public abstract TokenType getSignature();

  /**
   * Find and return the expected token definition for this token.
   * <p>
   *
   * @return expected token
   */
  protected abstract Short getExpectedTokenData();

  /**
   * Interpret the uffBuffer of bytes for the token's payload:
   * it is assumed that the caller positions the file pointer
   * at the start of the data.
   * After this method returns, the value of the tokenContents object
   * is set to the binary data.
   * <p>
   *
   * @param uff_buffer  buffer to unpack
   */
  protected abstract void unpackPayLoad( ByteBuffer uff_buffer );

  /**
   * pack the token's payload: it is the caller's responsibility
   * to set up the token's state before calling this method.
   * <p>
   *
   * @return ByteBuffer of token contents
   */
  protected abstract ByteBuffer packPayLoad();

  /**
   * Returns a String representation of the token.
   * <p>
   */
  protected String toStringContents() {
    return new String( "NONE" );
  }

  /**
   * Returns value for tokenData
   * <p>
   *
   * @return short
   */
  public short getTokenData() {
    return tokenData;
  }

  /**
   * Sets tokenData
   * <p>
   *
   * @param tokenData short
   */
  protected void setTokenData( short tokenData ) {
    Token.log.trace( "tokenData = {}", Integer.toHexString( tokenData ) );
    this.tokenData = tokenData;
  }

  /**
   * Interpret the uffBuffer of bytes for the token:
   * it is assumed that the uffBuffer positions the file pointer
   * at the start of the token.
   * After this method returns, the tokenData holds
   * the 16 bit data value based on the token type and the
   * payload has been unpacked.
   * <p>
   *
   * @param uffBuffer Buffer of bytes representing UFF data.
   */
  public void unpackToken( ByteBuffer uffBuffer ) {
    // The signature byte is consumed even when it does not match and the method throws.
    TokenType currentTokenType = TokenType.lookup( uffBuffer.get() );
    if( getSignature().equals( currentTokenType ) ) {
      // getShort uses the caller's buffer order. packToken writes little-endian, so the buffer
      // must be LITTLE_ENDIAN to read back the same value.
      short parsedTokenData = uffBuffer.getShort();

      // Validation runs before setTokenData, so on a mismatch the previous tokenData is kept.
      validate( getExpectedTokenData(), parsedTokenData, getSignature() );
      setTokenData( parsedTokenData );
      unpackPayLoad( uffBuffer );
      if( Token.log.isDebugEnabled() )    Token.log.debug( "unpack {}", toString() );
    } else {
      throw new UffException( "Invalid UFF. Expecting token type: " + getSignature() + "   found type: " + currentTokenType );
    }
  }

  /**
   * Pack the instance into a ByteBuffer for writing to a file or
   * compressing.
   * <p>
   */
  public ByteBuffer packToken() {
    ByteBuffer payload = packPayLoad();
    // 3 = 1 signature byte + 2 tokenData bytes. For example, a WordToken with a 2-byte payload
    // packs to 5 bytes.
    ByteBuffer buffer  = ByteBuffer.allocate( 3 + payload.limit() );
    buffer.order( ByteOrder.LITTLE_ENDIAN );
    buffer.put( getSignature().value() );
    buffer.putShort( tokenData );
    // Copies the payload from its position to its limit; every packPayLoad here returns a rewound
    // buffer.
    buffer.put( payload );
    // Rewinds so the caller reads from the signature byte; the limit stays at capacity.
    buffer.rewind();
    if( Token.log.isDebugEnabled() )    Token.log.debug( "pack {}", toString() );
    return buffer;
  }

  /**
   * A null expected value accepts anything. Values are compared as long, so a Byte 1 and a short 1
   * are equal.
   */
  protected static void validate( Number expectedValue, Number parsedValue, TokenType signature ) {
    if( expectedValue != null && expectedValue.longValue() != parsedValue.longValue() ) {
      throw new UffException( "Invalid UFF. Token (" + signature + ") expecting: " + expectedValue + ", found value: " + parsedValue );
    }
  }

  /**
   * Validate that the expected token has the correct token type and
   * value.
   * <p>
   */
  public void validate( TokenType signature, short data ) {
    // Compares against the tokenData currently held, not a freshly parsed value.
    if( signature != getSignature() || data != tokenData ) {
      throw new UffException( "Invalid file format, expecting token (" + signature + ") value: " + data + "  found token (" + getSignature() + ") value: " + tokenData );
    }
  }

  /**
   * Interpret the uffBuffer of bytes for the token:
   * it is assumed that the uffBuffer positions the file pointer
   * at the start of the token.
   * <p>
   *
   * @param uffBuffer the input buffer containing all of the token
   * @return a Token object of the correct type.
   */
  public static Token getToken( ByteBuffer uffBuffer ) {
    TokenType type = TokenType.lookup( uffBuffer.get() );

    Class<? extends Token> cl = Token.tokenClasses.get( type );
    Token tok = null;
    if( cl == null ) {
      throw new UffException( "Unable to process token: " + type );
    }
    try {
      // Every registered class needs an accessible no-arg constructor; otherwise the reflective
      // failure is rethrown as UffException.
      tok = cl.newInstance();

      short parsedTokenData = uffBuffer.getShort();
      // Expected data comes from the no-arg constructor's state. For WordToken it is null, so any
      // definition is accepted; for UffVersionToken it must be 0.
      Token.validate( tok.getExpectedTokenData(), parsedTokenData, tok.getSignature() );
      tok.setTokenData( parsedTokenData );
      tok.unpackPayLoad( uffBuffer );
      if( Token.log.isDebugEnabled() )    Token.log.debug( "unpack {}", tok.toString() );
      return tok;
    } catch( InstantiationException e ) {
      throw new UffException( "Unable to process token: " + e.getMessage() );
    } catch( IllegalAccessException e ) {
      throw new UffException( "Unable to process token: " + e.getMessage() );
    }
  }

  @Override
  public String toString() {
    return String.format( "(%s:0x%04x), %s", getSignature(), getTokenData(), toStringContents() );
  }
}
