package com.evvato.util.file.irl;

import com.evvato.util.file.irl.uff.CompressionType;

import java.nio.ByteBuffer;

/**
 * One IR pattern record as read by IrFunction: repeat and carrier fields plus its on/off
 * durations, kept raw or as nibble indexes into up to 16 unique values.
 */
public interface ISubFunction {

	/*
		getter/setter for the repeat start from IR file
	*/
	public int getRepeatStart();

	public void setRepeatStart(int repeatStart);

	/*
		getter/setter for the repeat end from IR file
	*/
	public int getRepeatEnd();

	public void setRepeatEnd(int repeatEnd);

	/*
		getter/setter for the carrier from IR file
	*/
	public int getCarrier();

	public void setCarrier(int carrier);

	/*
		getter/setter for the repeat count from IR file
	*/
	public int getRepeatCount();

	public void setRepeatCount(int repeatCount);

	/*
		getter/setter for the pattern count from IR file
	*/
	public int getPatternCount();

	public void setPatternCount(int patternCount);

	public String toString();

	public CompressionType getCompression();

	public void setCompression(CompressionType compression);

	public ByteBuffer getCompressedOnOffDurations();

	public void setCompressedOnOffDurations(ByteBuffer compressedOnOffDurations);

	public short[] getOnOffDurations();

	public void setOnOffDurations(short[] onOffDurations);

	/**
	 * Bytes this record takes, as IrFunction computes it from its durations and compression.
	 */
	public int getSizeOfSubFunction();

	public int getNumUniqueDurations();
}
