/*
 * Gives each application kind a fixed two-byte id, stored in a little-endian buffer and readable
 * as a short.
 */
package com.evvato.util.file.uff.app;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public enum ApplicationId {
    GLOBAL((short) 1),
    TPDESIGN((short) 3),
    AMXWIRE((short) 4),
    NETLINX((short) 5),
    VPXPRESS((short) 6),
    IRDATA((short) 7),
    FIRMWARE((short) 8),
    KIT((short) 9);

    private final ByteBuffer id = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);

    private ApplicationId(short id) {
        this.id.putShort(id);
    }
    
    public short getAppId() {
        // Absolute read, so it ignores the position of 2 left by the constructor.
        return id.getShort(0);
     }

    public ByteBuffer getAppIdBuf() {
        return id;
    }
}
