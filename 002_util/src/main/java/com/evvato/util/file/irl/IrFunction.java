package com.evvato.util.file.irl;

import com.evvato.util.file.irl.uff.CompressionType;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one named function record and then patternCount - 1 sub-function records; the named record
 * itself becomes the first entry of subFunctions.
 */
public class IrFunction implements ISubFunction {
	final Logger logger = LoggerFactory.getLogger(IrFunction.class);
	
	/**
	 * The function number sits 21 bytes past the record start, after the name of a main record;
	 * sub-function records have no name but the same 21 bytes are still skipped.
	 */
	private final int FUNCTION_NUMBER_OFFSET = 21;
	private static final int SIZE_OF_FIXED_SUBFUNCTION_FIELDS = 10; 
	
	String name = "";
	int functionNumber = -1;
	int length;
	int repeatStart;
	int repeatEnd;
	int carrier;
	int repeatCount;
	int patternCount;
	
	int numberOfSubFunctions;
	
	// The RAW format broken out into these fields
	ShortBuffer rawOnOffDurations;
	CompressionType compression;
	
	ByteBuffer compressedOnOffDurations;
	short[] onOffDurations;

	
	List<ISubFunction> subFunctions;
	
	/**
	* Default constructor
	*/
	public IrFunction () {
		
	}
	/**
	 * Reads a main function, including its sub-functions, from the buffer
	 * @param buffer
	 */
	public IrFunction(IoBuffer buffer) {
		this(buffer, false);
	}
	
	public IrFunction(IoBuffer buffer, boolean isSubFunction) {
		int functionNumberPosition = buffer.position() + FUNCTION_NUMBER_OFFSET;
		
		// Get the pascal string first
		if (isSubFunction == false) {
			try {
				name = buffer.getString(IrlFile.CHAR_SET_DECODER);
				logger.debug("Unpacking IRfunction - " + name);
			} catch (CharacterCodingException e1) {
				 name = "";
			} 
		}
		
		// jump to the functionNumber location
		buffer.position(functionNumberPosition);
		// Seven unsigned shorts, 14 bytes, in the buffer's byte order.
		functionNumber = buffer.getUnsignedShort();
		length = buffer.getUnsignedShort();
		repeatStart = buffer.getUnsignedShort();
		repeatEnd = buffer.getUnsignedShort();
		carrier = buffer.getUnsignedShort();
		repeatCount = buffer.getUnsignedShort();
		patternCount = buffer.getUnsignedShort();
		
		if (isSubFunction == false) {
			numberOfSubFunctions = patternCount;
		} else {
			// Sub-function records never read further records, so nesting goes only one level
			// deep.
			numberOfSubFunctions = 1;
		}
		
		// Now create a view of the pulse data shorts (up to the length field specified)
		rawOnOffDurations = buffer.slice().asShortBuffer();
		rawOnOffDurations.limit(length);
		
		// moving up the buffer so that we can read the next sub-function
		buffer.position(buffer.position() + length*2);
			
		// Possible compression:
		//unique values (up to 16) prefixed by an array of nibbles, each 1/2 byte referencing a unique value (0->15)
		// prefixed by the number of unique values (up to 15)
		
		// repeatEnd - repeatStart +1 sounds like number of repeating sequences
		// but apparently the data doesn't match ... the terminator before repeatEnd does not match the last pulse in the sequence
		// decrementing to realign
		repeatEnd--;
		
		// Need max of 1/2 length of rawOnOffDurations frame
		compressedOnOffDurations = ByteBuffer.allocate((rawOnOffDurations.limit()/2) + (rawOnOffDurations.limit() % 2));
		// holds up to 16 unique durations
		ShortBuffer onOffDurationsBuf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); 

		
		compression = compress(rawOnOffDurations, compressedOnOffDurations, onOffDurationsBuf);
		// After compress the limit equals the number of unique durations found, even when it gives
		// up.
		onOffDurations = new short[onOffDurationsBuf.limit()];
		onOffDurationsBuf.get(onOffDurations);
		
		// uncompressed, so keep all the raw durations
		if (CompressionType.UNCOMPRESSED == compression) {
			onOffDurations = new short[rawOnOffDurations.limit()];
			rawOnOffDurations.rewind();
			rawOnOffDurations.get(onOffDurations);
		}
				
		// Should note the sub and then possible iterate over the sub functions
		ISubFunction firstSubFunction = new IrFunction();
			// copy the beans over to create the first subfunction
		try {
			// Fills the first sub-function from this record's bean properties; subFunctions is
			// still null at this point.
			BeanUtils.copyProperties(firstSubFunction, this);

			subFunctions = new ArrayList<ISubFunction>(numberOfSubFunctions);
			subFunctions.add(firstSubFunction);
			// Starts at 1 because this record is already the first entry; a patternCount of 0
			// still yields one entry.
			for (int i = 1; i < numberOfSubFunctions; i++) {
				ISubFunction subFunction = new IrFunction(buffer, true);
				subFunctions.add(subFunction);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 10 fixed bytes, then, if compressed, the nibble bytes plus one byte for the unique-value
	 * count noted in the constructor, then 2 bytes per stored duration. 7 durations with 3 unique
	 * values give 10 + 4 + 1 + 6 = 21; uncompressed they give 10 + 14 = 24.
	 */
	@Override
	public int getSizeOfSubFunction() {
		int sizeOf = SIZE_OF_FIXED_SUBFUNCTION_FIELDS;
		if (this.compression != CompressionType.UNCOMPRESSED) {
			sizeOf += compressedOnOffDurations.limit()+1;
		}
		sizeOf += onOffDurations.length*2;
		return sizeOf;
	}

	/**
	 * Name, terminating byte and 2-byte sub-function count, then each sub-function; "Power" with
	 * one 21-byte sub-function gives 5 + 1 + 2 + 21 = 29. subFunctions must be non-null.
	 */
	public int getSizeOfFunction() {
		int sizeOf = name.length()+1 + 2; // which include terminating null byte and the subfunction count

		Iterator<ISubFunction> iterator = subFunctions.iterator();
		while(iterator.hasNext()) {
			ISubFunction function = iterator.next();
			sizeOf += function.getSizeOfSubFunction();
		}
		
		return sizeOf;
	}

	public String getFunctionName() {
		return name;
	}
	public void setFunctionName(String name) {
		this.name = name;
	}
	public int getFunctionNumber() {
		return functionNumber;
	}
	public void setFunctionNumber(int functionNumber) {
		this.functionNumber = functionNumber;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getRepeatStart()
	 */
	public int getRepeatStart() {
		return repeatStart;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setRepeatStart(int)
	 */
	public void setRepeatStart(int repeatStart) {
		this.repeatStart = repeatStart;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getRepeatEnd()
	 */
	public int getRepeatEnd() {
		return repeatEnd;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setRepeatEnd(int)
	 */
	public void setRepeatEnd(int repeatEnd) {
		this.repeatEnd = repeatEnd;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getCarrier()
	 */
	public int getCarrier() {
		return carrier;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setCarrier(int)
	 */
	public void setCarrier(int carrier) {
		this.carrier = carrier;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getRepeatCount()
	 */
	public int getRepeatCount() {
		return repeatCount;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setRepeatCount(int)
	 */
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getPatternCount()
	 */
	public int getPatternCount() {
		return patternCount;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setPatternCount(int)
	 */
	public void setPatternCount(int patternCount) {
		this.patternCount = patternCount;
	}
	
	/**
	 * Compresses uncompressedDurations into nibble indexes in compressedDurations, collecting up to
	 * 16 unique values in uniqueDurations
	 * 
	 * @param uncompressedDurations
	 * @param compressedDurations
	 * @param uniqueDurations
	 * @return UNCOMPRESSED if there are more than 16 unique durations, otherwise COMPRESSED_EVEN or COMPRESSED_ODD
	 */
	public static CompressionType compress (ShortBuffer uncompressedDurations, ByteBuffer compressedDurations, ShortBuffer uniqueDurations) {
		HashSet<Short> uniqueNumbers = new HashSet<Short>(uncompressedDurations.limit()); // set to max, smaller doesn't make sense
		HashMap<Short, Byte> uniqueNumberPositions = new HashMap<Short, Byte>(uncompressedDurations.limit()); // set to max, smaller doesn't make sense
		byte currentUniqueNumberPosition = 0;
		int currentCompressedPosition = 0;
		int numberOfDurations = uncompressedDurations.remaining();
		
		// The loop stops at a seventeenth distinct value, which leaves the input UNCOMPRESSED.
		// Reads go by absolute index from 0, so the source should sit at position 0 for
		// remaining() to be the count.
		while ((currentCompressedPosition < numberOfDurations) && ((currentUniqueNumberPosition < 16)
				|| uniqueNumbers.contains(uncompressedDurations.get(currentCompressedPosition)))) {
			short currentDuration = uncompressedDurations.get(currentCompressedPosition);
			byte uniqueNumberPosition;
			if (uniqueNumbers.contains(currentDuration) == false) {
				uniqueNumbers.add(currentDuration);
				uniqueNumberPositions.put(currentDuration, currentUniqueNumberPosition);
				uniqueDurations.put(currentDuration);
				// return and increment for next 
				uniqueNumberPosition = currentUniqueNumberPosition;
				currentUniqueNumberPosition++;	
			} else {
				uniqueNumberPosition = uniqueNumberPositions.get(currentDuration);
			}
		
				
			// create compressed values
			final int currentNibbleBytePosition = currentCompressedPosition/2;
			// An even index starts a new byte with a relative put, index in the high nibble; an
			// odd index ORs into the low nibble of that byte. Durations 100, 200, 100 give unique
			// values 100, 200 and bytes 0x01, 0x00.
			if ((currentCompressedPosition % 2) == 0) {
				// even so we are on the high nibble or, lowest index 0, highest index 15
				compressedDurations.put((byte)((uniqueNumberPosition<<4)&(0xf<<4)));
			} else {
				byte highNibble = compressedDurations.get(currentNibbleBytePosition);
				compressedDurations.put(currentNibbleBytePosition, (byte)((highNibble) | (uniqueNumberPosition&(0xf))));
			}
			currentCompressedPosition++;
			
		}

		// Flipped so both buffers read from 0 up to what was written.
		uniqueDurations.flip();
		compressedDurations.flip();
		
		// If not all durations could be compressed, report them as uncompressed
		CompressionType compressionValue;
		if (currentCompressedPosition < numberOfDurations) {
			// It is uncompressed
			compressionValue = CompressionType.UNCOMPRESSED;
			uncompressedDurations.rewind();
		} else {
			// An odd count leaves the low nibble of the last byte as 0 padding.
			if ((uncompressedDurations.limit()%2) == 0) {
				compressionValue = CompressionType.COMPRESSED_EVEN;
			} else {
				compressionValue = CompressionType.COMPRESSED_ODD;
			}
		}
		return compressionValue;
	}
	
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#toString()
	 */
	public String toString() {
		StringBuilder strRet = new StringBuilder(200);
		strRet.append("   ");
		strRet.append(String.format("%21s:", getFunctionName()));
		strRet.append(String.format(" num(0x%04x)",getFunctionNumber()));
		strRet.append(String.format(" len(0x%04x)",length));
		strRet.append(String.format(", R strt(0x%04x)",getRepeatStart()));
		strRet.append(String.format(", R end(0x%04x)",getRepeatEnd()));
		strRet.append(String.format(", carrier(0x%04x)",getCarrier()));
		strRet.append(String.format(", R cnt(0x%04x)",getRepeatCount()));
		strRet.append(String.format(", P cnt(0x%04x)",getPatternCount()));
		strRet.append(", data=");
		for ( short duration : onOffDurations ) {
			strRet.append(String.format("0x%04x ", duration));
		}
		strRet.append(", compressed=");
		if (getCompression() != CompressionType.UNCOMPRESSED) {
			ByteBuffer compressed = getCompressedOnOffDurations();
			// The buffer is the field itself, so it is rewound before and after reading.
			compressed.rewind();
			while (compressed.hasRemaining()) {
				byte twoNibbles = compressed.get();
				strRet.append(String.format("%01x %01x ", (twoNibbles>>4)&0xf, (twoNibbles)&0xf));
			}
			compressed.rewind();
		}
		
		return strRet.toString();
		
	}
	
	/**
	 * @return the subFunctions
	 */
	public List<ISubFunction> getSubFunctions() {
		return subFunctions;
	}
	/**
	 * @param subFunctions the subFunctions to set
	 */
	public void setSubFunctions(List<ISubFunction> subFunctions) {
		this.subFunctions = subFunctions;
	}


	/**
	 * @return the compression
	 */
	public CompressionType getCompression() {
		return compression;
	}
	/**
	 * @param compression the compression to set
	 */
	public void setCompression(CompressionType compression) {
		this.compression = compression;
	}
	/**
	 * @return the compressedOnOffDurations
	 */
	public ByteBuffer getCompressedOnOffDurations() {
		return compressedOnOffDurations;
	}
	/**
	 * @param compressedOnOffDurations the compressedOnOffDurations to set
	 */
	public void setCompressedOnOffDurations(ByteBuffer compressedOnOffDurations) {
		this.compressedOnOffDurations = compressedOnOffDurations;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getOnOffDurations()
	 */
	public short[] getOnOffDurations() {
		return onOffDurations;
	}
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#setOnOffDurations(short[])
	 */
	public void setOnOffDurations(short[] onOffDurations) {
		this.onOffDurations = onOffDurations;
	}
	
	/* (non-Javadoc)
	 * @see com.evvato.util.file.irl.ISubFunction#getNumUniqueDurations()
	 */
	public int getNumUniqueDurations () {
		// When uncompressed this counts every raw duration, not distinct ones.
		return onOffDurations.length;
	}
}
