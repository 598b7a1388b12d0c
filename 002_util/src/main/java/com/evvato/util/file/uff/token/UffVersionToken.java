package com.evvato.util.file.uff.token;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the UFF version token that is used
 * in UFF files.
 * <p>
 */
public class UffVersionToken extends Token {

  /**
   * Version tokens always carry token data 0; unpacking any other value throws UffException.
   */
  private static final Short EXPECTED_TOKEN_DATA = (short)0x0000;

  private Byte majorVersion = null;     ///< the major portion of the version is incremented when major
                                             ///  changes are made to the way that the UFF is organized.
                                             ///  If a new file with this value is loaded by an old
                                             ///  tool, then the tool should stop and report the
                                             ///  version mismatch
  private Byte minorVersion = null;     ///< any major change results in setting the minor version to zero.
                                             ///  The minor version is incremented when either sections
                                             ///  or token definitions are added.  Again when this new version
                                             ///  of UFF is loaded by an older tool, the user should be
                                             ///  informed of the version difference.

  /**
   * Constructs a new version token without versions set; any
   * version is accepted when unpacking.
   */
  public UffVersionToken() {
    // Versions stay null, which makes unpackPayLoad accept whatever the file contains. getToken
    // builds instances this way.
    setTokenData( UffVersionToken.EXPECTED_TOKEN_DATA );
  }

  /**
   * Constructs and sets the versions for a version token.
   * @param majorVersionParam major component of the UFF file version
   * @param minorVersionParam minor component of the UFF file version
   */
  public UffVersionToken( byte majorVersionParam, byte minorVersionParam ) {
    setTokenData( UffVersionToken.EXPECTED_TOKEN_DATA );
    majorVersion = majorVersionParam;
    minorVersion = minorVersionParam;
  }

  /**
   * @return Signature of this token
   */
  @Override
  public TokenType getSignature() {
    return TokenType.VERSION;
  }

  /**
   * Interpret the uffBuffer of bytes for the token's payload:
   * it is assumed that the caller positions the file pointer
   * at the start of the data.
   * After this method returns, the major and minor versions
   * are set to the unpacked values.
   * 
   * @throws com.evvato.util.file.uff.UffException when a version is already set
   * and the unpacked value differs from it.
   * @param uff_buffer  buffer to unpack
   */
  @Override
  protected void unpackPayLoad( ByteBuffer uff_buffer ) {
    // The payload is exactly two bytes, major then minor.
    byte majorVersionByte = uff_buffer.get();
    // When major is preset, for example (1,2), a file major of 3 throws here. Both fields are then
    // left unchanged, and the minor byte is not read.
    validate( majorVersion, majorVersionByte, getSignature() );
    majorVersion = majorVersionByte;
    byte minorVersionByte = uff_buffer.get();
    validate( minorVersion, minorVersionByte, getSignature() );
    minorVersion = minorVersionByte;
  }

  @Override
  protected ByteBuffer packPayLoad() {
    // Both versions must be set before packing, because unboxing a null Byte throws
    // NullPointerException. The full token is 5 bytes: FF 00 00 major minor.
    return ByteBuffer.allocate( 2 ).order( ByteOrder.LITTLE_ENDIAN ).put( majorVersion ).put( minorVersion ).rewind();
  }	

  @Override
  protected Short getExpectedTokenData() {
    return UffVersionToken.EXPECTED_TOKEN_DATA;
  }

  @Override
  protected String toStringContents() {
    // For a negative Byte, Formatter prints the unsigned form, so -1 shows as ff. An unset version
    // prints "null".
    return String.format( "UFF version major: 0x%02x   minor: 0x%02x", majorVersion, minorVersion);
  }
}
