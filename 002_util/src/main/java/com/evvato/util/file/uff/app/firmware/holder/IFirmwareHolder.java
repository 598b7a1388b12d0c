/*
 * Read-only view of one kit firmware image: its packed buffer, file name, parent and object ids,
 * and firmware ids.
 */
package com.evvato.util.file.uff.app.firmware.holder;

import java.nio.ByteBuffer;

public interface IFirmwareHolder {
  public ByteBuffer getFirmwareBuf(); // unified firmware file buffer
  public String getFileName();
  public int getParentId();
  public int getObjectId();
  public short[] getFirmwareId();
}
