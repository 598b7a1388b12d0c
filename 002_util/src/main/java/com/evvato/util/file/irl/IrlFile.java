package com.evvato.util.file.irl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An utility for reading the AMX .IRL file format. The information read includes:
 * 
 * <ul>
 * 	<li> manufacturer description </li>
 * 	<li> hand held model number </li>
 * 	<li> Device model number </li>
 * 	<li> Extra generic text </li>
 * 	<li> The raw encoded IR strings. </li>
 * </ul>
 * 
 * 
 */
public class IrlFile {
    final Logger logger = LoggerFactory.getLogger(IrlFile.class);
    /**
     * One decoder shared by every instance and by IrFunction for function names.
     */
    public static final CharsetDecoder CHAR_SET_DECODER = Charset.forName("UTF-8").newDecoder();

    /**
     * Fixed byte offsets from the start of the file; the manufacturer string starts at 0.
     */
    private final int HAND_CONTROL_MODEL_NUMBER_POS = 31;
    private final int DEVICE_MODEL_NUMBER_POS = 52;
    private final int GENERIC_TEXT_FIELD_POS = 73;

    String filename = "";
    String manufacturer = "";
    String handControlModelNumber = "";
    String deviceModelNumber = "";
    String genericTextField = "";

    ArrayList<IrFunction> irFunctions = new ArrayList<IrFunction>();

    public IrlFile() {
    }

    public IrlFile(String filename) {
        this.filename = filename;
        // On an IOException the error is logged and the object keeps its empty strings and no
        // functions.
        try {
            logger.info("Reading and unpacking {}", filename);
            ByteBuffer buffer = getFileBuffer(filename);
            unpackIRLFile(buffer);
        } catch (IOException ioe) {
            logger.error("problem with ir file", ioe);
        }
    }

    /**
     * Read and unpack the given .irl file.
     */
    public IrlFile(File file) {
        this.filename = file.getAbsolutePath();
        try {
            logger.info("Reading and unpacking {}", filename);
            ByteBuffer buffer = getFileBuffer(file);
            unpackIRLFile(buffer);
        } catch (IOException ioe) {
            logger.error("problem with ir file", ioe);
        }
    }

    /**
     * Read in an AMX IR file and return a little-endian buffer containing the entire contents.
     *
     * @param filename
     * @return
     * @throws IOException
     */
    private static ByteBuffer getFileBuffer(String filename) throws FileNotFoundException, IOException {
        return getFileBuffer(new File(filename));
    }

    private static ByteBuffer getFileBuffer(final File file) throws FileNotFoundException, IOException {
        FileInputStream inStream = new FileInputStream(file);
        FileChannel fileChannel = inStream.getChannel();
        final long fileSize = fileChannel.size();
        // The whole file goes into one heap buffer, so its size must fit an int.
        ByteBuffer buffer = ByteBuffer.allocate((int) fileSize);
        fileChannel.read(buffer);
        fileChannel.close();
        inStream.close();
        // Rewound so parsing starts at byte 0; little-endian for the unsigned shorts read by
        // IrFunction.
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    /**
     * The .irl file will be read and its format unravelled.
     *
     * @param bufferParam the contents read from the file
     */
    public void unpackIRLFile(ByteBuffer bufferParam) {
        logger.info("unpackIRLFile called");
        IoBuffer buffer = IoBuffer.wrap(bufferParam);
        // Set again on the wrapper because IrFunction reads its unsigned shorts through it.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        try {
            manufacturer = buffer.getString(CHAR_SET_DECODER);

            // jump to the hand control model number position and read it
            buffer.position(HAND_CONTROL_MODEL_NUMBER_POS);
            handControlModelNumber = buffer.getString(CHAR_SET_DECODER);

            // jump to the device model number position and read it
            buffer.position(DEVICE_MODEL_NUMBER_POS);
            deviceModelNumber = buffer.getString(CHAR_SET_DECODER);

            // jump to the generic text field and read it
            buffer.position(GENERIC_TEXT_FIELD_POS);
            // Unlike the null-terminated fields above, this one carries a length prefix.
            genericTextField = buffer.getPrefixedString(CHAR_SET_DECODER);

            // Every remaining byte is taken as function records; each IrFunction also consumes its
            // sub-function records, so the loop advances one named function at a time.
            while(buffer.hasRemaining()) {
                irFunctions.add(new IrFunction(buffer));
            }

        } catch (CharacterCodingException e) {
            // A decoding failure keeps the functions read so far and drops the rest.
            logger.error("problem with ir file character encodeing", e);
        }

    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
    
    public String getHandControlModelNumber() {
        return handControlModelNumber;
    }

    public void setHandControlModelNumber(String handControlModelNumber) {
        this.handControlModelNumber = handControlModelNumber;
    }

    public String getDeviceModelNumber() {
        return deviceModelNumber;
    }

    public void setDeviceModelNumber(String deviceModelNumber) {
        this.deviceModelNumber = deviceModelNumber;
    }

    public String getGenericTextField() {
        return genericTextField;
    }

    public void setGenericTextField(String genericTextField) {
        this.genericTextField = genericTextField;
    }

    public ArrayList<IrFunction> getIrFunctions() {
        return irFunctions;
    }

    public void setIrFunctions(ArrayList<IrFunction> irFunctions) {
        this.irFunctions = irFunctions;
    }

    public String toString() {

        StringBuffer strRet = new StringBuffer();

        strRet.append("filename(").append(filename).append(")");
        strRet.append("  manufacturer(").append(manufacturer).append(")");
        strRet.append("  hand control model(").append(handControlModelNumber).append(")");
        strRet.append("  device model(").append(deviceModelNumber).append(")");
        strRet.append("  info( ").append(genericTextField).append(")\n");
        strRet.append("  IRFunctions: \n");
        Iterator<IrFunction> iterator = irFunctions.iterator();
        while(iterator.hasNext()) {
            ISubFunction function = iterator.next();
            strRet.append("     ").append(function.toString()).append("\n");
        }

        return strRet.toString();
    }

}
