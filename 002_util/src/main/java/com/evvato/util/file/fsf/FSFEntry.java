package com.evvato.util.file.fsf;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A file held in an FSF archive: its name, its times and its bytes, as FSFFile joins them from an
 * entry block and its chain of data blocks.
 */
public class FSFEntry
{
	private String fileName;
	private Date timeCreated;
	private Date timeModified;
	private ByteBuffer data;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public Date getTimeCreated()
	{
		return timeCreated;
	}

	public void setTimeCreated(Date timeCreated)
	{
		this.timeCreated = timeCreated;
	}

	public Date getTimeModified()
	{
		return timeModified;
	}

	public void setTimeModified(Date timeModified)
	{
		this.timeModified = timeModified;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public void setData(ByteBuffer data)
	{
		this.data = data;
	}
}
