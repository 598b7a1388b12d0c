/*
 * Reads and writes a kit. A kit is a unified file whose app-specific body is a kit root
 * application, holding a description and a filename list, followed by one firmware application per
 * listed filename. Unpacking reads the root first, then builds and unpacks a FirmwareApplication
 * for each filename, in order, from the same buffer. Packing writes the same pieces in the same
 * order, so the layout round-trips. In this class the firmware array is assigned only by
 * unpacking, so getFirmware, toNote, prettyPrint and packing need an unpacked file.
 */
package com.evvato.util.file.uff.app.kit;

import com.evvato.util.file.uff.UffFile;
import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.firmware.FirmwareApplication;
import com.evvato.util.file.uff.app.firmware.holder.IFirmwareHolder;
import com.evvato.util.file.uff.app.firmware.holder.impl.FirmwareHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Unified File format contains a collection of Firmware files.
 */
public class KitFile extends UffFile {
  private Logger log = LoggerFactory.getLogger(getClass());
  
  private static ApplicationId SIGNATURE = ApplicationId.KIT;

  // Default project ME id is expected to be 0x1
  KitFileRootApplication kitfileApp = new KitFileRootApplication(new KitFileApplication((short)1, nextAvailableID));
  /**
   * Null until unpackAppSpecific runs. After that it holds one entry per filename in the
   * description section, in listed order.
   */
  FirmwareApplication[] firmwareApps;
  
  
  public KitFile() {
  }

  public KitFile(final byte[] array) {
    // Wraps the array as little-endian before unpacking. The ByteBuffer constructor uses the
    // buffer as given, keeping its own byte order.
    unpackUnifiedFile(ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN));
  }

  public KitFile(final ByteBuffer buffer) {
    unpackUnifiedFile(buffer);
  }

  @Override
  public ApplicationId getSignature() {
    return SIGNATURE;
  }

  @Override
  protected void unpackAppSpecific(ByteBuffer uffBuffer) {
    // unpack kitfile application -- will return unpacked environment group and its section(s) (i.e. notes) 
    kitfileApp.unpack(uffBuffer);
    
    if (log.isDebugEnabled()) log.debug("Description\n{}\n\n", kitfileApp.getFirmwareDescription());

    // unpack firmware applications
    String[] fileNames = kitfileApp.getFilenames();
    // The filename count sizes the array. An empty list therefore gives a kit with no firmware and
    // an empty getFirmware result.
    firmwareApps = new FirmwareApplication[fileNames.length];
    for (int i=0; i<fileNames.length; i++) {
      firmwareApps[i] = new FirmwareApplication(fileNames[i], (short)1, nextAvailableID); // Default project ME id is expected to be 0x1
      // Every application reads from the same uffBuffer one after another. The order of filenames
      // must therefore match the order of applications in the file.
      firmwareApps[i].unpack(uffBuffer);

      log.info("unpack firmware: filename({})    description({})    parent id({})    object id({})    version({})",
          new Object[]{fileNames[i], firmwareApps[i].getDescription(), 
          firmwareApps[i].getFirmParentId(), firmwareApps[i].getFirmObjectId(), firmwareApps[i].getVersion()});
    }
  }

  @Override
  protected ByteBuffer packAppSpecific() {
    // won't know how much to buffer to allocate -- repack with a minor performance hit
    
    ByteBuffer kitfileAppBuf = kitfileApp.pack();
    
    // now can presumably allocate the buffer
    int totalsize = kitfileAppBuf.capacity();
    // Packs the kit application and every firmware application up front to learn their sizes,
    // using each buffer's capacity. For example, a 40-byte kit buffer plus firmware buffers of 100
    // and 60 bytes gives 200 bytes.
    ByteBuffer[] firmwareAppsBufs = new ByteBuffer[firmwareApps.length];
    for (int i=0; i<firmwareApps.length; i++) {
      firmwareAppsBufs[i] = firmwareApps[i].pack();
      totalsize += firmwareAppsBufs[i].capacity();
    }
    
    ByteBuffer kitSpecificBuf = ByteBuffer.allocate(totalsize).order(ByteOrder.LITTLE_ENDIAN);
    // Writes the kit application first and then the firmware buffers in array order, matching
    // unpackAppSpecific. The result is rewound for the caller.
    kitSpecificBuf.put(kitfileAppBuf);
    for (int i=0; i<firmwareAppsBufs.length; i++) {
      kitSpecificBuf.put(firmwareAppsBufs[i]);
    }
    
    return kitSpecificBuf.rewind();
  }
  
  
  /**
   * Return a collection of firmware objects.
   * @return a firmware holder for each firmware application in the kit.
   */
  public List<IFirmwareHolder> getFirmware() {
    // Each FirmwareHolder packs a full unified firmware file when it is built. Every call
    // therefore builds fresh holders and costs one pack per application.
    ArrayList<IFirmwareHolder> kitFirmware = new ArrayList<IFirmwareHolder>(firmwareApps.length); // firmware file references
    for (int i=0; i<firmwareApps.length; i++) {
      kitFirmware.add(new FirmwareHolder(firmwareApps[i]));
    }
    
    return kitFirmware;
  }
  
  public String toNote() {
    // Builds a plain-text note: the kit description, then six labelled lines per firmware
    // application in array order, framed by separator lines.
    StringBuilder sb = new StringBuilder(10000);
    
    sb.append("===========================================================\n");
    sb.append(String.format("Description:  %s\n\nContents:\n\n", kitfileApp.getFirmwareDescription()));

    for (int i=0; i<firmwareApps.length; i++) {
      FirmwareApplication fa = firmwareApps[i];
      sb.append(String.format("Filename: %s\n", fa.getFileName()));      
      sb.append(String.format("FW ID...: %s\n", fa.getFirmIdString()));
      sb.append(String.format("Firmware: %s\n", fa.getDescription()));
      sb.append(String.format("Version.: %s\n", fa.getVersion()));
      sb.append(String.format("Target..: %s\n", fa.getTargetPart()));
      sb.append(String.format("Read Me.: %s\n\n", fa.getReadme()));
    }
    sb.append("===========================================================\n");
  
    return sb.toString();
  }

  /**
   * Create a human readable representation of this application and all of its contents and IUffApplication 
   * objects.
   * @return pretty print as string.
   */
  public String prettyPrint() {
    // Prints the filenames stored in the description section, then each firmware application by
    // index with its description fields, ids, checksum and data length. The checksum is padded to
    // at least four hex digits, so 0x2a prints as 0x002a.
    StringBuilder sb = new StringBuilder(10000);
    
    sb.append(String.format("*** KIT ***\n"));

    sb.append(String.format("Firmware Desc: %s\n", kitfileApp.getFirmwareDescription()));   
    sb.append("Filenames:\n");
    String[] filenames = kitfileApp.getFilenames();
    for (int i=0; i<filenames.length; i++) {
      sb.append(String.format("    %s\n", filenames[i]));
    }
    sb.append("\n");

    for (int i=0; i<firmwareApps.length; i++) {
      FirmwareApplication fa = firmwareApps[i];
      sb.append(String.format("Firmware app (%d)  %s\n", i, fa.getFileName()));      
      sb.append("-- Firmware Description\n");
      sb.append(String.format("  Firmware IDs:  %s\n", fa.getFirmIdString()));
      sb.append(String.format("   Target Part:  %s\n", fa.getTargetPart()));
      sb.append(String.format("       Version:  %s\n", fa.getVersion()));
      sb.append(String.format("   Description:  %s\n", fa.getDescription()));
      sb.append(String.format("        Readme:  %s\n", fa.getReadme()));
      sb.append(String.format("     Parent ID:  %d\n", fa.getFirmParentId()));
      sb.append(String.format("     Object ID:  %d\n", fa.getFirmObjectId()));
      
      sb.append("-- Firmware Data\n");
      sb.append(String.format("      Checksum:  0x%04x\n", fa.getChecksum()));        
      sb.append(String.format("      Data Len:  %d\n", fa.getLengthOfData()));        
      
      sb.append("\n");
    }
    
    return sb.toString();
  }
 
}
