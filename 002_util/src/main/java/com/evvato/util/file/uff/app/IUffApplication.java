/*
 * Contract for reading an application's parts from a file buffer and writing them back.
 */
package com.evvato.util.file.uff.app;

import java.nio.ByteBuffer;

public interface IUffApplication {

    public abstract void unpack(ByteBuffer uffBuffer);

    public abstract ByteBuffer pack();
}
