/*
 * Holds the kit's description section: a description string token followed by a filename-list
 * token. The base section's unpack and pack hooks read and write them in that fixed order. KitFile
 * creates one firmware application for each filename listed here.
 */
package com.evvato.util.file.uff.app.kit;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.section.UnifiedFileSection;
import com.evvato.util.file.uff.token.StringToken;
import com.evvato.util.file.uff.token.StringsToken;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is the firmware sources section within the Environment Group of the KIT file structure.
 */
public class FirmwareDescriptionSection extends UnifiedFileSection {

  private static final Short SECTION_SIGNATURE = 0x0101;
  private static final short FIRMWARE_DESCRIPTION_ID = 0x0101;
  private static final short FIRMWARE_FILENAMES_ID = 0x0102;
  
  /**
   * These tokens are filled only by unpackSpecific, and this class has no setters, so packed
   * content is whatever was last unpacked.
   */
  private StringToken descriptionTok = new StringToken(FIRMWARE_DESCRIPTION_ID);
  private StringsToken filenamesTok = new StringsToken(FIRMWARE_FILENAMES_ID);
  
  
  public FirmwareDescriptionSection(ApplicationId applicationIdParam) {
    super(applicationIdParam);
  }

  public FirmwareDescriptionSection(ApplicationId applicationIdParam, short parentId, Short meId) {
    super(applicationIdParam, parentId, meId);
  }

  // accessors ------------------------
  
  public int getFileCount() {
    // Counts the filenames by the length of the token's string array.
    return filenamesTok.getContentStrings().length;
  }
  
  public String[] getFilenames() {
    return filenamesTok.getContentStrings();
  }

  public String getDescription() {
    return descriptionTok.getString();
  }
  
  // SECTION implementation --------------------------------------

  @Override
  protected void unpackSpecific(ByteBuffer uff_buffer) {
    // The description is read before the filenames. packSpecific writes them in the same order,
    // and changing either order would break round trips.
    descriptionTok.unpackToken(uff_buffer);
    filenamesTok.unpackToken(uff_buffer);
  }

  @Override
  protected ByteBuffer packSpecific() {
    // pack each token and copy into buffer to return
    ByteBuffer descriptionBuf = descriptionTok.packToken();
    ByteBuffer filenamesBuf = filenamesTok.packToken();

    // Copies each token buffer into one little-endian buffer and rewinds it so the caller reads
    // from byte 0. For example, a 12-byte description token and a 30-byte filenames token give a
    // 42-byte buffer.
    return ByteBuffer.allocate(
        descriptionBuf.limit() + filenamesBuf.limit()).order(ByteOrder.LITTLE_ENDIAN)
          .put(descriptionBuf)
          .put(filenamesBuf).rewind();
  }

  @Override
  public Short getSignature() {
    return SECTION_SIGNATURE;
  }
  
}
