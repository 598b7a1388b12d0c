package com.evvato.util.file.uff.token;

import com.evvato.util.EnumValue;
import com.evvato.util.EnumValueMap;

/**
 * This enumerator enumerates all of the UFF tokens.  Each token type
 * has a signature associated with it to determine what kind of token
 * object will be created.
 */
public enum TokenType implements EnumValue<Byte> {
  // * * * fundamental token signatures * * *
  EOF(                  (byte)0       ),  ///< end of file symbol
  /**
   * Each value is the single signature byte that packToken writes first and getToken reads back.
   */
  START(                (byte)1       ),  ///< start of new section
  END(                  (byte)2       ),  ///< end of new section
  BYTE(                 (byte)3       ),  ///< token has a single byte of data 
  WORD(                 (byte)4       ),  ///< token has a single word of data 
  LWORD(                (byte)5       ),  ///< token has a single long word of data 
  /**
   * This type and the array types from ARRAY_OF_LWORDS to ARRAY_OF_DOUBLES have no class
   * registered in Token, so getToken cannot build them.
   */
  FLOAT(                (byte)6       ),  ///< token has a single float of data 
  DOUBLE(               (byte)7       ),  ///< token has a single double of data 
  ARRAY_OF_BYTES(       (byte)8       ),  ///< token has an array of bytes contents
  ARRAY_OF_WORDS(       (byte)9       ),  ///< token has an array of words contents
  ARRAY_OF_LWORDS(      (byte)10      ),  ///< token has an array of long words contents
  ARRAY_OF_FLOATS(      (byte)11      ),  ///< token has an array of float contents
  ARRAY_OF_DOUBLES(     (byte)12      ),  ///< token has an array of doubles contents
  STRING(               (byte)13      ),  ///< token has a single string on nul terminated on short boundary
  ARRAY_OF_STRINGS(     (byte)14      ),  ///< token has an array of strings contents
  // * * * header token signatures * * *
  MAGIC(                (byte)0xFE    ),  ///< signature of start of UFF
  VERSION(              (byte)0xFF    ),  ///< signature for version of UFF
  ;

  private final Byte value;

  private static EnumValueMap<Byte, TokenType> map = new EnumValueMap<>(TokenType.class);

  /**
   * @param value Finds the token value using a byte
   */
  TokenType( byte value ) {
    this.value = value;
  }

  /**
   * @return the TokenType signature value.
   */
  @Override
  public Byte value() {
    return value;
  }

  /**
   * The primitive byte read from a buffer is autoboxed to Byte here. The result is used as the key
   * into Token's class table.
   */
  public static TokenType lookup(final Byte val) {
    return map.get(val);
  }
}
