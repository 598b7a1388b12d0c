package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This enumerator defines all of the UFF token definitions.  A token definition is
 * defined by a 2 byte value following the signature value
 * (see the description of the TokenType ENUM for more information).  These are the
 * known token definitions.
 */
public enum TokenDefinitions {
  // * * * signature token data  * * *
  RESERVED0(          (short)0      ),  ///< used internally
  /**
   * These are the 16-bit token data values that follow the signature byte.
   */
  PARENT_ID(          (short)1      ),  ///< This is the Parent ID start of section token definition in the version 1 header.
  ME_ID(              (short)2      ),  ///< This is the Section ID start of section token definition in the version 1 header.
  SECTION_NAME(       (short)3      ),  ///< This is the Section Name start of section token definition in the version 1 header.
  PROD_VERSION_UPPER( (short)4      ),  ///< version for the product
  PROD_VERSION_LOWER( (short)5      ),  ///< version for the product
  FILE_VERSION_UPPER( (short)6      ),  ///< version for the HEADER
  FILE_VERSION_LOWER( (short)7      ),  ///< version for the HEADER
  ;

  private final ByteBuffer id;  ///< the internal token definition as 2 bytes

  /**
   * @param id finds the internal token definition using 2 bytes
   */
  TokenDefinitions(short id) {
    // Each constant owns one buffer, and getTokenDefBuf hands out that same instance. After
    // putShort its position is 2, so relative reads find nothing until it is rewound.
    this.id = ByteBuffer.allocate( 2 );
    this.id.order(ByteOrder.LITTLE_ENDIAN);
    this.id.putShort(id);
  }

  /**
   * @return the internal token definition as 2 bytes in short form.
   */
  public short getTokenDef() {
    // An absolute read at index 0 ignores the position and uses the little-endian order set above.
    return id.getShort(0);
  }

  /**
   * @return the internal token definition as ByteBuffer.
   */
  public ByteBuffer getTokenDefBuf() {
    return id;
  }
}
// vim: softtabstop=2:shiftwidth=2:expandtab
