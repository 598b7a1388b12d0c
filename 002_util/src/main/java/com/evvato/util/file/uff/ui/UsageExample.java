/*
 * Reads each kit file named on the command line and writes every firmware image it holds to its
 * own file under a fixed base directory, named by the holder's file name. main fills the selection
 * array from the arguments, then render walks the files and their firmware holders in order. A
 * name that resolves outside the base directory stops the run with an IOException.
 */
package com.evvato.util.file.uff.ui;

import com.evvato.util.file.uff.app.firmware.holder.IFirmwareHolder;
import com.evvato.util.file.uff.app.kit.KitFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;

public class UsageExample {

  private File[] selection;

  /**
   * Runs the example on the kit files named on the command line.
   */
  public static void main( String[] args ) throws IOException {
    UsageExample example = new UsageExample();
    // One File per argument; with no arguments render loops zero times and writes nothing.
    example.selection = new File[ args.length ];
    for( int i = 0; i < args.length; i++ ) example.selection[ i ] = new File( args[ i ] );
    example.render();
  }

  public void render() throws IOException {
    FileOutputStream outputFile = null;
    try {
      for( int i = 0; i < selection.length; i++ ) {
        KitFile kf = new KitFile();
        kf.readFile( selection[ i ].toString() );
        Iterator<IFirmwareHolder> iterator = kf.getFirmware().iterator();
        while( iterator.hasNext() ) {
          IFirmwareHolder firmwareHolder = iterator.next();
          File baseDir = new File("C:/home/sampleuser/tmp/");
          File aFile = new File(baseDir, firmwareHolder.getFileName());
          // Appending the separator rejects names like "../x" and also sibling paths that share
          // the prefix, such as "tmp2/x".
          if( !aFile.getCanonicalPath().startsWith( baseDir.getCanonicalPath() + File.separator ) ) {
            throw new IOException( "Invalid firmware file name: " + firmwareHolder.getFileName() );
          }
          outputFile = new FileOutputStream(aFile);
          FileChannel channel = outputFile.getChannel();
          channel.write( firmwareHolder.getFirmwareBuf() );
          channel.close();
        }
      }
    }
    catch( Exception e ) {
      System.out.println( "problem occurred" );
      // The exception is rethrown after the message, so callers still see the failure; finally
      // still runs.
      throw e;
    }
    finally {
      if( outputFile != null ) {
        outputFile.close();
      }
    }
  }
}
