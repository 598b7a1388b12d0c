/*
 * Wraps the kit's single FirmwareDescriptionSection. Unpack, pack, id renumbering and the
 * description and filename getters all pass straight through to it.
 */
package com.evvato.util.file.uff.app.kit;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;

import java.nio.ByteBuffer;

public class KitFileApplication implements IUffApplication {

  FirmwareDescriptionSection firmwareDesc;

  public KitFileApplication(final short projectMeId, final Short nextAvailableID) {
    // The section is tagged with ApplicationId.KIT, takes the project ME id as its parent and
    // nextAvailableID as its own id.
    firmwareDesc = new FirmwareDescriptionSection(ApplicationId.KIT, projectMeId, nextAvailableID);
  }
  
  
  public String getFirmwareDescription() {
    return firmwareDesc.getDescription();
  }
  
  public String[] getFilenames() {
    return firmwareDesc.getFilenames();
  }
  
  
  @Override
  public void unpack(ByteBuffer uffBuffer) {
    firmwareDesc.unpack(uffBuffer);
  }

  @Override
  public ByteBuffer pack() {
    return firmwareDesc.pack();
  }

  /**
   * nextAvailableID is passed by value, so the next free id is returned for the caller to keep.
   */
  public Short updateIds(short parentId, Short nextAvailableID) {
    return firmwareDesc.updateIds(parentId, nextAvailableID);
  }
  
}
