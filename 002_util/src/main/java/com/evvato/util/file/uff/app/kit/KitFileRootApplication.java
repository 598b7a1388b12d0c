/*
 * Top-level kit application. The root sections handled by RootApplicationBase come first in the
 * buffer, followed by the wrapped KitFileApplication. Unpack and pack keep that order, and the
 * getters and updateIds delegate to the kit application.
 */
package com.evvato.util.file.uff.app.kit;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.IUffApplication;
import com.evvato.util.file.uff.app.RootApplicationBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KitFileRootApplication extends RootApplicationBase implements IUffApplication {
  private static ApplicationId SIGNATURE = ApplicationId.KIT;
  
  KitFileApplication kitApplication;

  /**
   * Construct with the kit application instance.
   * @param kitAppParam the kit application wrapped by this root application
   */
  public KitFileRootApplication(final KitFileApplication kitAppParam) {
    kitApplication = kitAppParam;
  }
  
  
  public String getFirmwareDescription() {
    return kitApplication.getFirmwareDescription();
  }
  
  public String[] getFilenames() {
    return kitApplication.getFilenames();
  }
  
  
  @Override
  public void unpack(final ByteBuffer uffBuffer) {
    // The root sections must be read first because pack writes them ahead of the kit application.
    super.unpack(uffBuffer);
    
    kitApplication.unpack(uffBuffer);
  }
  
  @Override
  public ByteBuffer pack() {
    ByteBuffer rootSectionsBuf = super.pack();

    ByteBuffer kitApplicationBuf = kitApplication.pack();
    
    // Joins the two buffers by their limits and rewinds the result. For example, 16 root bytes and
    // 42 kit bytes give a 58-byte buffer.
    return ByteBuffer.allocate(
          rootSectionsBuf.limit() + kitApplicationBuf.limit()).order(ByteOrder.LITTLE_ENDIAN)
            .put(rootSectionsBuf)
            .put(kitApplicationBuf).rewind();
  }
  
  public Short updateIds(short parentId, Short nextAvailableID) {
    return kitApplication.updateIds(parentId, nextAvailableID);
  }
  

  @Override
  public ApplicationId getSignature() {
    return SIGNATURE;
  }
}
