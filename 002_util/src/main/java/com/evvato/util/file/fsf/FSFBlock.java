/*
 * Holds one 526-byte FSF block: a 14-byte header of three block numbers and a used-byte count,
 * then a 512-byte data area in a little-endian buffer that subclasses read by offset.
 */
package com.evvato.util.file.fsf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FSFBlock
{
	public static final int FSF_BLOCK_SIZE = 512;
	public static final String EOL = System.getProperty("line.separator");	
	
	private long m_thisBlock = 0;
	private long m_prevBlock = 0;
	private long m_nextBlock = 0;
	private int m_bytesUsed = 0;
	
	ByteBuffer m_data = ByteBuffer.allocate(FSF_BLOCK_SIZE);
		
	/**
	 * Reads from the source buffer's current position, using that buffer's byte order for the
	 * header, and advances it by 526 bytes; if fewer bytes remain, BufferUnderflowException is
	 * thrown.
	 */
	public FSFBlock(ByteBuffer in)
	{
		m_data.order(ByteOrder.LITTLE_ENDIAN);
		
		m_thisBlock = in.getInt();
		m_prevBlock = in.getInt();
		m_nextBlock = in.getInt();
		m_bytesUsed = in.getShort();
	
		in.get(m_data.array());
		m_data.rewind();
	}

	public void setThisBlock(long block)
	{
		m_thisBlock = block;
	}
	
	public void setPrevBlock(long block)
	{
		m_prevBlock = block;
	}
	
	public void setNextBlock(long block)
	{
		m_nextBlock = block;
	}
	
	/**
	 * Copies at most 512 bytes into the start of the data area; bytes past the copied length, and
	 * the used-byte count, stay as they were.
	 */
	public void setData(byte[] data)
	{
		if (data.length >= FSF_BLOCK_SIZE)
		{
			System.arraycopy(data, 0, m_data.array(), 0, FSF_BLOCK_SIZE);
		}
		else
		{
			System.arraycopy(data, 0, m_data.array(), 0, data.length);
		}
	}
	
	public void setData(byte[] data, int start, int length)
	{
		if (length >= FSF_BLOCK_SIZE)
		{
			System.arraycopy(data, start, m_data.array(), 0, FSF_BLOCK_SIZE);
		}
		else
		{
			System.arraycopy(data, start, m_data.array(), 0, length);
		}
	}
	
	public long getThisBlock()
	{
		return m_thisBlock;
	}
	
	public long getPrevBlock()
	{
		return m_prevBlock;
	}
	
	public long getNextBlock()
	{
		return m_nextBlock;
	}
	 
	public int getBytesUsed()
	{
		return m_bytesUsed;
	}
	
	/**
	 * Returns the internal buffer itself, rewound, so any write through it changes this block's
	 * data.
	 */
	public ByteBuffer getData()
	{
		m_data.rewind();
		return m_data;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(128);
		
		sb.append("thisBlock=").append(getThisBlock()).append(", ");
		sb.append("prevBlock=").append(getPrevBlock()).append(", ");
		sb.append("nextBlock=").append(getNextBlock()).append(", ");
		sb.append("bytesUsed=").append(getBytesUsed()).append(EOL);
		
		return sb.toString();
	}	
}
