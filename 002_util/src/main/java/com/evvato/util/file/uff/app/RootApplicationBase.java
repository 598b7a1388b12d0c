/*
 * Writes and reads the two header sections that start each root application: a root section and a
 * project section, both tagged with the subclass's signature and given fixed parent and own ids.
 * unpack reads them from the shared buffer in that order, and pack concatenates them in the same
 * order, so the two methods must stay in step. Subclasses add their own content after these
 * sections.
 */
package com.evvato.util.file.uff.app;

import com.evvato.util.file.uff.app.section.ProjectSection;
import com.evvato.util.file.uff.app.section.RootSection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class
RootApplicationBase implements IUffApplication {
    private Logger log = LoggerFactory.getLogger(getClass());

    private static final short ROOT_PARENT_ID = 0;
    public static final short ROOT_ME_ID = 1;
    private static final short PROJECT_PARENT_ID = ROOT_ME_ID;
    private static final short PROJECT_ME_ID = 2;

    public static short firstAvailableID = 3;		//0 = root.parentID, 1 = root.meID, 2 = project ... 

    /**
     * getSignature runs here during superclass field initialization, before any subclass
     * constructor body, so an override must not rely on subclass instance fields.
     */
    RootSection root = new RootSection(getSignature(), ROOT_PARENT_ID, ROOT_ME_ID);
    ProjectSection project = new ProjectSection(getSignature(), PROJECT_PARENT_ID, PROJECT_ME_ID);

    @Override
    public void unpack(ByteBuffer uffBuffer) {
        log.info("Unpacking root application ({})", getSignature());
        root.unpack(uffBuffer);
        project.unpack(uffBuffer);
    }

    public abstract ApplicationId getSignature();

    @Override
    public ByteBuffer pack() {
        log.info("Packing root application ({})", getSignature());
        List<ByteBuffer> packedBuffers = new ArrayList<>(2);

        ByteBuffer rootSectionBuf = root.pack();
        packedBuffers.add(rootSectionBuf);

        ByteBuffer projectSectionBuf = project.pack();
        packedBuffers.add(projectSectionBuf);

        // The size comes from the limits, but put copies only the remaining bytes, so each section
        // buffer must come back positioned at zero.
        ByteBuffer packedBuf = ByteBuffer.allocate(rootSectionBuf.limit() + projectSectionBuf.limit())
            .order(ByteOrder.LITTLE_ENDIAN);

        for (Iterator<ByteBuffer> iterator = packedBuffers.iterator(); iterator.hasNext();) {
            ByteBuffer buf = iterator.next();
            packedBuf.put(buf);
        }
        packedBuf.rewind();
        return packedBuf;
    }
}
