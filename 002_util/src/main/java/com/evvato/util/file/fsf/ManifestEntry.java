/*
 * Holds one manifest line's name, size and modified time; the time is shifted once by
 * adjustForManifestDST at construction and is emitted as two 32-bit FILETIME halves.
 */
package com.evvato.util.file.fsf;

import java.io.Serializable;

public class ManifestEntry implements Serializable, Comparable<ManifestEntry>
{
	private static final long serialVersionUID = 1168525679089796250L;
	
	private long size;
	private long timeModified;
	private String fileName;
	
	public ManifestEntry(String fileName, long timeModified, long size)
	{
		this.fileName = fileName;
		this.timeModified = DateHelper.adjustForManifestDST(timeModified);
		this.size = size;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getTimeModified()
	{
		return timeModified;
	}
	
	/**
	 * Milliseconds are multiplied into 100ns ticks before the epoch offset is added, and the
	 * 0xFFFFFFFF mask keeps each half an unsigned 32-bit value that DateHelper.decode recombines
	 * as (hi << 32) | lo.
	 */
	public long getTimeModifiedHigh()
	{
		/* Upper 32 bits of the modification time as a Windows FILETIME. */
		return ((((this.timeModified * 10000L) + 116444736000000000L) >> 32) & 0xFFFFFFFFL);
		
	}
	
	public long getTimeModifiedLow()
	{
		/* Lower 32 bits of the modification time as a Windows FILETIME. */
		return (((this.timeModified * 10000L) + 116444736000000000L) & 0xFFFFFFFFL);
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public int compareTo(ManifestEntry entry)
	{
		// Both names are uppercased, so the ordering ignores case.
		return fileName.toUpperCase().compareTo(entry.getFileName().toUpperCase());
	}
}
