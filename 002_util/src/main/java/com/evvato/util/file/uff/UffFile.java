/*
 * Reads, writes and checks files laid out as a magic token, a version token, an
 * application-specific body and an end-of-file token, with subclasses supplying the body through
 * unpackAppSpecific and packAppSpecific. Static helpers load a whole file into a little-endian
 * buffer and check its header, its trailing EOF token and, for the app checks, the app ID of the
 * first start-section token. They log exceptions and return false instead of throwing. listFile
 * searches for the magic bytes and then dumps each token as text.
 */
package com.evvato.util.file.uff;

import com.evvato.util.file.uff.app.ApplicationId;
import com.evvato.util.file.uff.app.RootApplicationBase;
import com.evvato.util.file.uff.token.EndOfFileToken;
import com.evvato.util.file.uff.token.FileStartMagicToken;
import com.evvato.util.file.uff.token.StartSectionToken;
import com.evvato.util.file.uff.token.Token;
import com.evvato.util.file.uff.token.TokenType;
import com.evvato.util.file.uff.token.UffVersionToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Representation for a whole Unified File Format (UFF) file.
 */
public abstract class UffFile {

    /**
     * The static checks log exception messages here instead of throwing.
     */
    static final Logger log = LoggerFactory.getLogger(UffFile.class);
    
    protected static final byte MAJOR_VERSION = 1;
    protected static final byte MINOR_VERSION = 0;

    protected Short nextAvailableID = RootApplicationBase.firstAvailableID;

    /**
     * These token objects are static, so every instance and every static check reuses the same
     * three, always with version 1.0.
     */
    private static final FileStartMagicToken magicFileStart = new FileStartMagicToken();
    private static final UffVersionToken uffVersionToken = new UffVersionToken(MAJOR_VERSION, MINOR_VERSION);
    private static final EndOfFileToken eofToken = new EndOfFileToken();

    /**
     * Reads the body that follows the version token and must leave the buffer at the EOF token,
     * because unpackUnifiedFile reads that token next.
     */
    protected abstract void unpackAppSpecific(ByteBuffer buffer);
    /**
     * The returned buffer's limit sets the space reserved for the body, and its remaining bytes
     * are what get copied, so it should come back with position 0.
     */
    protected abstract ByteBuffer packAppSpecific();

    public abstract ApplicationId getSignature();

    public void readFile(String filename) {
        readFile(new File(filename));
    }

    /**
     * An IOException while loading is logged and swallowed, leaving this object unchanged; runtime
     * exceptions from unpacking still reach the caller.
     */
    public void readFile(File file) {
        try {
            log.info("Reading and unpacking {}", file.getName());
            ByteBuffer buffer = getFileBuffer(file);
            unpackUnifiedFile(buffer);
        } catch (IOException ioe) {
            log.error("Unable to read UFF file.", ioe);
        }
    }

    /**
     * Any exception is logged, and whatever was listed up to that point is returned, possibly an
     * empty string.
     */
    public static String listFile(String filename) {
        StringBuilder listing = new StringBuilder(1000);
        try {
	        ByteBuffer buffer = getFileBuffer(filename);
	        boolean foundMagic = false;
	        // Tests each offset for the magic type byte followed by 0, 0, 7, and the && chain
	        // stops reading at the first mismatch; with two other bytes before the header, the
	        // tries at offsets 0 and 1 fail and offset 2 matches.
	        while (!foundMagic && buffer.remaining() > 2) {
	            int lastPosition = buffer.position();
	            if (buffer.get() == TokenType.MAGIC.value().byteValue()
	                    && buffer.get() == 0
	                    && buffer.get() == 0
	                    && buffer.get() == 7) {
	                foundMagic = true;
	                // reset the position such that the magic value is part of the buffer we return
	                buffer.position(lastPosition);
	            } else {
	                // Retry one byte after the start of the failed attempt, not after the bytes it
	                // read, so a match that begins inside them is not skipped.
	                buffer.position(lastPosition + 1);
	            }
	        }
	
	        String indent = "";
	        Token tok = null;
	        // The null test covers the first pass; the loop ends once an EOF token has been
	        // appended or the buffer is empty.
	        while (buffer.remaining() > 0 && !(tok != null && tok.getSignature() == TokenType.EOF)) {
	            tok = Token.getToken(buffer);
	            listing.append(indent).append(tok.toString()).append("\n");
	            // Indentation is flat: each START sets four spaces and each END clears them, so
	            // nested sections get no extra indent.
	            if (tok.getSignature() == TokenType.START) indent = "    ";
	            else if (tok.getSignature() == TokenType.END) indent = "";
	        }
        } catch (Exception ex) {
        	log.error("Caught exception listing file {}: {}", filename, ex.getMessage());
        }
        return listing.toString();
    }

    /**
     * Each isKitFile, isFirmwareFile, isIrFile and isNetLinxFile overload only fixes the
     * ApplicationId passed to isUffApp.
     */
    public static boolean isKitFile(String filename) {
    	return isUffApp(new File(filename), ApplicationId.KIT);
    }
    
    public static boolean isKitFile(File file) {
    	return isUffApp(file, ApplicationId.KIT);
    }
    
    public static boolean isKitFile(byte[] array) {
    	return isUffApp(array, ApplicationId.KIT);
    }
    
    public static boolean isKitFile(ByteBuffer buffer) {
        return isUffApp(buffer, ApplicationId.KIT);
    }
    
    public static boolean isFirmwareFile(String filename) {
    	return isUffApp(new File(filename), ApplicationId.FIRMWARE);
    }
    
    public static boolean isFirmwareFile(File file) {
    	return isUffApp(file, ApplicationId.FIRMWARE);
    }
    
    public static boolean isFirmwareFile(byte[] array) {
    	return isUffApp(array, ApplicationId.FIRMWARE);
    }
    
    public static boolean isFirmwareFile(ByteBuffer buffer) {
        return isUffApp(buffer, ApplicationId.FIRMWARE);
    }
    
    public static boolean isIrFile(String filename) {
    	return isUffApp(new File(filename), ApplicationId.IRDATA);
    }
    
    public static boolean isIrFile(File file) {
    	return isUffApp(file, ApplicationId.IRDATA);
    }
    
    public static boolean isIrFile(byte[] array) {
    	return isUffApp(array, ApplicationId.IRDATA);
    }
    
    public static boolean isIrFile(ByteBuffer buffer) {
        return isUffApp(buffer, ApplicationId.IRDATA);
    }
    
    public static boolean isNetLinxFile(String filename) {
    	return isUffApp(new File(filename), ApplicationId.NETLINX);
    }
    
    public static boolean isNetLinxFile(File file) {
    	return isUffApp(file, ApplicationId.NETLINX);
    }
    
    public static boolean isNetLinxFile(byte[] array) {
    	return isUffApp(array, ApplicationId.NETLINX);
    }
    
    public static boolean isNetLinxFile(ByteBuffer buffer) {
        return isUffApp(buffer, ApplicationId.NETLINX);
    }
    
    
    public static boolean isUffApp (String filename, ApplicationId appType) {
    	return isUffApp(new File(filename), appType);
    }
    
    /**
     * A missing or unreadable file is logged and reported as false.
     */
    public static boolean isUffApp(File file, ApplicationId appType) {
        boolean isUffApp = false;
        try {
			isUffApp = isUffApp(getFileBuffer(file), appType);
		} catch (Exception ex) {
			log.error("Caught exception testing for a UFF app: {}", ex.getMessage());
		}
        return isUffApp;
    }
    
    /**
     * Wrapped as little-endian to match the byte order getFileBuffer sets for files.
     */
    public static boolean isUffApp (byte[] array, ApplicationId appType) {
    	return isUffApp(ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN), appType);
    }
    
    /**
     * Reads the magic, version and first start-section tokens from the current position, then
     * jumps to three bytes before the capacity to read the EOF token, so the buffer must hold
     * exactly the file. The result is true only if the section's app ID equals appType's. The
     * buffer's position is left moved.
     */
    public static boolean isUffApp(ByteBuffer buffer,  ApplicationId appType) {
        boolean isUffApp = false;
        try {
            magicFileStart.unpackToken(buffer);
            uffVersionToken.unpackToken(buffer);
            StartSectionToken sst = new StartSectionToken();
            sst.unpackToken(buffer);
            buffer.position(buffer.capacity() - 3);
            eofToken.unpackToken(buffer);
            if (appType.getAppId() == sst.getAppId())
            	isUffApp = true;
            else
            	isUffApp = false;
        } catch (Exception ex) {
			log.error("Caught exception testing for a UFF app: {}", ex.getMessage());
		}
        return isUffApp;
    }
    
    public static boolean isUffFile (String filename) {
    	return isUffFile(new File(filename));
    }
    
    public static boolean isUffFile(File file) {
        boolean isUff = false;
        try {
			isUff = isUffFile(getFileBuffer(file));
		} catch (Exception ex) {
			log.error("Caught exception testing for a UFF file: {}", ex.getMessage());
		}
        return isUff;
    }
    
    public static boolean isUffFile (byte[] array) {
    	return isUffFile(ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN));
    }
    
    /**
     * Same header and trailer checks as isUffApp without reading a section, so a file of any
     * application type passes.
     */
    public static boolean isUffFile(ByteBuffer buffer) {
        boolean isUff = false;
        try {
            magicFileStart.unpackToken(buffer);
            uffVersionToken.unpackToken(buffer);
            buffer.position(buffer.capacity() - 3);
            eofToken.unpackToken(buffer);
            isUff = true;
        } catch (Exception ex) {
			log.error("Caught exception testing for a UFF file: {}", ex.getMessage());
		}
        return isUff;
    }
    
    /**
     * Reads the whole file into one direct buffer sized to the channel, then rewinds to position 0
     * and sets little-endian order for the token readers; try-with-resources closes the channel
     * and file before the buffer is returned.
     */
    private static ByteBuffer getFileBuffer(File file) throws FileNotFoundException, IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
		        FileChannel channel = raf.getChannel();) {
		ByteBuffer bb = ByteBuffer.allocateDirect((int) channel.size());
		log.trace("New ByteBuffer is direct?  {}", bb.isDirect());
        channel.read(bb);
        bb.rewind();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb;
		}
    }

    private static ByteBuffer getFileBuffer(String filename) throws FileNotFoundException, IOException {
        return getFileBuffer(new File(filename));
    }

    /**
     * Each token is read from where the previous one stopped, so this order must match
     * packUnifiedFile; exceptions here are not caught.
     */
    public void unpackUnifiedFile(ByteBuffer buffer) {
        log.trace("unpackUnifiedFile called");
        magicFileStart.unpackToken(buffer);
        uffVersionToken.unpackToken(buffer);
        unpackAppSpecific(buffer);
        eofToken.unpackToken(buffer);
    }

    /**
     * Allocates the sum of the four parts' limits and copies them in order, so a 100-byte body
     * gives 100 bytes plus the three token limits; the final rewind lets the caller read from the
     * start.
     */
    public ByteBuffer packUnifiedFile() {
        log.trace("Packing unified file ({})", getSignature());
        ByteBuffer magicBuf = magicFileStart.packToken();
        ByteBuffer versionBuf = uffVersionToken.packToken();
        ByteBuffer specificBuf = packAppSpecific();
        ByteBuffer endOfFileBuf = eofToken.packToken();

        return ByteBuffer
                .allocate(magicBuf.limit() +
                        versionBuf.limit() +
                        specificBuf.limit() +
                        endOfFileBuf.limit())
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(magicBuf)
                .put(versionBuf)
                .put(specificBuf)
                .put(endOfFileBuf)
                .rewind();
    }
}
