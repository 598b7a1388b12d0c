/*
 * Reads a file-table record from an FSF block's data area: a zero-terminated path in the first 260
 * bytes, then little-endian 32-bit fields at fixed offsets. Instances sort by path, ignoring case.
 */
package com.evvato.util.file.fsf;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EntryBlock extends FSFBlock implements Comparable<EntryBlock>
{
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	public static final int FILE_PATH_MAX_LENGTH = 260;
	public static final int TIME_CREATED_OFFSET = 260;
	public static final int TIME_MODIFIED_OFFSET = 264;
	public static final int FLAGS_OFFSET = 268;
	public static final int START_BLOCK_OFFSET = 272;
	public static final int SIZE_BLOCKS_OFFSET = 276;
	public static final int SIZE_BYTES_OFFSET = 280;

	public EntryBlock(ByteBuffer in)
	{
		super(in);
	}

	public String getFilePath()
	{
		int cnt;
		// Stops at the first zero byte or at 260 bytes, so a path that fills the whole field needs
		// no terminator; the bytes are decoded with the platform charset.
		for (cnt = 0; cnt < FILE_PATH_MAX_LENGTH && m_data.get(cnt) != 0; cnt++);
		return new String(m_data.array(), 0, cnt);
	}

	public long getTimeCreated()
	{
		// The stored value is seconds, and widening to long before multiplying keeps, for example,
		// 2,000,000,000 s from overflowing int as it becomes 2,000,000,000,000 ms.
		return ((long) m_data.getInt(TIME_CREATED_OFFSET) * 1000);
	}

	public long getTimeModified()
	{
		return ((long) m_data.getInt(TIME_MODIFIED_OFFSET) * 1000);
	}

	public long getFlags()
	{
		// getInt is signed, so a stored value of 2^31 or more comes back negative.
		return m_data.getInt(FLAGS_OFFSET);
	}

	public long getStartBlock()
	{
		return m_data.getInt(START_BLOCK_OFFSET);
	}

	public long getSizeBlocks()
	{
		return m_data.getInt(SIZE_BLOCKS_OFFSET);
	}

	public long getSizeBytes()
	{
		return m_data.getInt(SIZE_BYTES_OFFSET);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());

		sb.append(getFilePath()).append(", ");
		sb.append("timeCreated=").append(sdf.format(new Date(getTimeCreated()))).append(", ");
		sb.append("timeModified=").append(sdf.format(new Date(getTimeModified()))).append(", ");
		sb.append("flags=").append(getFlags()).append(", ");
		sb.append("startBlock=").append(getStartBlock()).append(", ");
		sb.append("sizeBlocks=").append(getSizeBlocks()).append(", ");
		sb.append("sizeBytes=").append(getSizeBytes()).append(EOL);

		return sb.toString();
	}

	/**
	 * FSFFile.dump relies on this case-insensitive order for the TreeSet that lists entries.
	 */
	public int compareTo(EntryBlock eb)
	{
		return getFilePath().compareToIgnoreCase(eb.getFilePath());
	}
}
