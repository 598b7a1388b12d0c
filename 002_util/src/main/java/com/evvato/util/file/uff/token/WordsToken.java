package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents a UFF token that contains an array of words.
 */
public class WordsToken extends PreSizedArrayToken {
  private static final int NUM_BYTES_PER_WORD  = 2;  ///< used for allocation of byte buffers

  /**
   * Constructs an WordsToken without initialization:
   * the wordDefinition and words must be set before
   * the WordsToken can be packed into a file.
   * <p>
   */
  public WordsToken() {
    // NO-OP
  }

  /**
   * Constructs an WordsToken that has been initialized with a
   * wordDefinition to satisfy the token's definition requirements
   * but must have words initialized before packing.
   * <p>
   *
   * @param definitionParam wordDefinition for this token instance
   */
  public WordsToken( short definitionParam ) {
    // tokenData is set to the same value so packed data matches what unpacking expects.
    definition = definitionParam;
    setTokenData( definitionParam );
  }

  /**
   * Constructs an WordsToken that has been initialized with a
   * wordDefinition and words array to satisfy control.
   * <p>
   *
   * @param definitionParam wordDefinition for this token instance
   * @param wordsParam short array of words for available tokens
   */
  public WordsToken( short definitionParam,
                     short[] wordsParam ) {

    definition = definitionParam;
    setTokenData( definitionParam );
    setWords( wordsParam );
  }

  /**
   * Find and returns the signature for this token.
   * <p>
   *
   * @return signature value for this token type
   */
  @Override
  public TokenType getSignature() {
    return TokenType.ARRAY_OF_WORDS;
  }

  /**
   * Returns the buffer containing the words for this token.
   * <p>
   *
   * @return copy of words for this token
   */
  public short[] getWords() {
    // This is bytes / 2, so 6 content bytes give 3 words. An odd trailing byte is dropped.
    short[] words = new short[  tokenContentsLength * 8 / 16 ];
    // Rewinding makes asShortBuffer start at byte 0. It then reads in contents' byte order, which
    // setWords sets to LITTLE_ENDIAN.
    contents.rewind();
    contents.asShortBuffer().get( words );
    return words;
  }

  /**
   * Initializes the words buffer for this instance.
   * <p>
   *
   * @param wordsParam words to use to initialize buffer
   */
  public void setWords( short[] wordsParam ) {
    // Two bytes per word, so 3 words need 6 bytes. An empty array gives length 0 and an empty
    // buffer.
    tokenContentsLength = wordsParam.length * WordsToken.NUM_BYTES_PER_WORD;
    ByteBuffer buf = ByteBuffer.allocate(tokenContentsLength).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < wordsParam.length; i++) {
      buf.putShort(wordsParam[i]);
    }
    // The buffer is stored with its position at the end; getWords rewinds before reading.
    contents = buf;
  }

  @Override
  protected String toStringContents() {
    short[] words = getWords();
    // This is only a starting capacity; each entry is longer than 6 characters, so the builder
    // grows as needed.
    StringBuilder wordsBuffer = new StringBuilder( words.length * 6 );
    for( int i=0; i < words.length; i++ ) {
      wordsBuffer.append( String.format( "  (%s: 0x%04x)", i, words[i] ) );
    }
    return wordsBuffer.toString();
  }
}
