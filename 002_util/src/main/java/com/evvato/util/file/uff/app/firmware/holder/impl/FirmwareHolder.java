/*
 * Takes a snapshot of one FirmwareApplication. The constructor packs the application once into a
 * complete unified firmware file and copies its file name, parent id, object id and firmware ids.
 * The getters then return these stored values instead of asking the application again. Setters can
 * replace the buffer, name and ids later, but the firmware id array has no setter.
 */
package com.evvato.util.file.uff.app.firmware.holder.impl;

import com.evvato.util.file.uff.app.firmware.FirmwareApplication;
import com.evvato.util.file.uff.app.firmware.FirmwareFile;
import com.evvato.util.file.uff.app.firmware.holder.IFirmwareHolder;
import com.evvato.util.file.uff.token.BytesToken;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareHolder implements IFirmwareHolder {
  final Logger log = LoggerFactory.getLogger(FirmwareHolder.class);

  private ByteBuffer firmwareBuf; // unified firmware file buffer
  private String fileName;
  private Short parentId;
  private Short objectId;
  private short[] firmwareId;

  /**
   * Packing happens here, so building each holder costs one full pack of the application.
   */
  public FirmwareHolder(FirmwareApplication firmwareApp) {
    firmwareBuf = new FirmwareFile(firmwareApp).packUnifiedFile();
    log.debug("Firmware file first 100 bytes: {}", BytesToken.toString(firmwareBuf));
    
    this.fileName = firmwareApp.getFileName();
    this.parentId = firmwareApp.getFirmParentId();
    this.objectId = firmwareApp.getFirmObjectId();
    this.firmwareId = firmwareApp.getFirmId();
  }

  @Override
  public ByteBuffer getFirmwareBuf() {
    return firmwareBuf;
  }

  public void setFirmwareBuf(ByteBuffer firmwareBuf) {
    this.firmwareBuf = firmwareBuf;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * The stored Short is unboxed to an int here. A null given to setParentId therefore throws
   * NullPointerException on this call, and getObjectId behaves the same way.
   */
  @Override
  public int getParentId() {
    return parentId;
  }

  public void setParentId(Short parentId) {
    this.parentId = parentId;
  }

  @Override
  public int getObjectId() {
    return objectId;
  }

  public void setObjectId(Short objectId) {
    this.objectId = objectId;
  }

  @Override
  public short[] getFirmwareId() {
    return firmwareId;
  }

  /**
   * For example, name fw.bin, a 512-byte limit, PID 1, OID 3 and ids {0x1a, 0x02} give "fw.bin,
   * len = 512, PID = 1, OID = 3, FW_ID(s) = 0x1a 0x02 ". A space follows every id, including the
   * last one.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append(String.format("%s, len = %d, PID = %d, OID = %d, FW_ID(s) = ",
        fileName, firmwareBuf.limit(), parentId, objectId));
    for (int i=0; i<firmwareId.length; i++) {
      sb.append( String.format("0x%02x", firmwareId[i]) ).append(" ");
    }
    return sb.toString();
  }

}
