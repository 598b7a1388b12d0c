package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a UFF token that contains a word (16-bit value).
 * <p>
 * When test is created, wordDefinition must hold a valid value.
 */
public class WordToken extends Token {

  /**
   * Null, as left by the no-arg constructor, means unpacking accepts any token data.
   */
  private Short wordDefinition = null;   ///< See TokenDefinitions for known definitions
  private short word;                    ///< 2 bytes of data

  /**
   * Constructs a WordToken without initialization:
   * the wordDefinition and word must be set before
   * the token can be packed into a file.
   * <p>
   */
  public WordToken() {
    // NO-OP
  }

  /**
   * Constructs and assigns the token definition to this word token.
   * <p>
   *
   * @param wordDefinitionParam new def for token definition
   */
  public WordToken( short wordDefinitionParam ) {
    // tokenData and wordDefinition are kept equal, so a packed token passes its own validation
    // when read back.
    wordDefinition = wordDefinitionParam;
    setTokenData( wordDefinitionParam );
  }

  /**
   * Constructs and assigns the word to this calls token definition.
   * <p>
   *
   * @param wordDefinitionParam new definition for token to set
   * @param wordParam valid value for word definition
   */
  public WordToken( short wordDefinitionParam, short wordParam ) {
    wordDefinition = wordDefinitionParam;
    setTokenData( wordDefinitionParam );
    word = wordParam;
  }

  /**
   * Find and returns the signature for this token.
   * <p>
   *
   * @return signature value for this token type
   */
  @Override
  public TokenType getSignature() {
    return TokenType.WORD;
  }

  /**
   * Interpret the uffBuffer of bytes for the token word:
   * it is assumed that the caller positions the file pointer
   * at the start of the data.
   * After this method returns, the word is set to the
   * unpacked value.
   * <p>
   *
   * @param uffBufferParam incoming buffer to parse
   */
  @Override
  protected void unpackPayLoad( ByteBuffer uffBufferParam ) {
    // Reads in the buffer's byte order; packPayLoad writes little-endian.
    word = uffBufferParam.getShort();
  }

  @Override
  protected Short getExpectedTokenData() {
    return wordDefinition;
  }

  @Override
  protected ByteBuffer packPayLoad() {
    // For example, definition 2 and word 0x1234 pack to the bytes 04 02 00 34 12.
    return ByteBuffer.allocate( 2 ).order( ByteOrder.LITTLE_ENDIAN ).putShort( word ).rewind();
  }	

  /**
   * Returns a String representation of the token in hex format.
   * <p>
   */
  @Override
  protected String toStringContents() {
    // A negative short prints unsigned, so -1 shows as ffff.
    return String.format( "0x%04x", word);
  }

  public short getWord() {
    return word;
  }

  /**
   * Only the value changes; the definition and tokenData are untouched.
   */
  public void setWord( short wordParam ) {
    word = wordParam;
  }
}
