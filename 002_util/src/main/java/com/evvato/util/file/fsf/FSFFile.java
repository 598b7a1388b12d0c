/*
 * Loads a whole FSF container file into memory and exposes the files stored inside it. Parsing
 * checks an 8-byte signature, follows a chain of usage blocks from block 0, and follows a chain of
 * entry blocks from the start block named in the header, indexing the entries by path. Each stored
 * file is in turn a chain of data blocks linked by next-block numbers and ended by 0. Every reader
 * shares one buffer and repositions it before decoding each block, so concurrent calls on one
 * instance would interfere. The contents can be read out as entries, a manifest, a text dump, or
 * files written to a directory.
 */
package com.evvato.util.file.fsf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFFile
{
	/**
	 * In the dump, each usage row shows 10 groups of 8 block flags, so one row covers 80 blocks.
	 */
	public static final int SECTORS_PER_ROW = 10;
	public static final int BLOCKS_PER_SECTOR = 8;
	public static final String MANIFEST_XMA = "manifest.xma";

	public static final byte[] FSF_FILE_ID =
	{ 0x00, 0x46, 0x53, 0x46, 0x49, 0x4C, 0x45, 0x00 };

	/**
	 * The 8 signature bytes plus the 4-byte entry-list start block; block 0 begins right after
	 * them.
	 */
	public static final int FSF_HEADER_SIZE = 12;

	public static final String EOL = System.getProperty("line.separator");

	private Logger logger = LoggerFactory.getLogger(FSFFile.class);
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private File file;
	/**
	 * Holds the whole file's contents; it stays null when the file does not exist or cannot be
	 * read.
	 */
	private ByteBuffer fsfBuffer;
	private List<UsageBlock> usageList;
	private Map<String, EntryBlock> entryTable;
	private long listStartBlock;

	public FSFFile(File fsfFile) throws IOException
	{
		file = fsfFile;
		parseFsfFile();
	}

	public FSFFile(String filename) throws IOException
	{
		file = new File(filename);
		parseFsfFile();
	}

	/**
	 * Decodes every entry in hash-map order; when manifestFlag is set, a generated manifest.xma
	 * entry holding Manifest.toString in the platform charset is appended last.
	 */
	public List<FSFEntry> entries(boolean manifestFlag)
	{
		List<FSFEntry> list = new ArrayList<FSFEntry>(entryTable.size());

		for (EntryBlock eb : entryTable.values())
		{
			FSFEntry entry = getEntry(eb);
			list.add(entry);
		}

		if (manifestFlag)
		{
			byte[] bytes = this.getManifest().toString().getBytes();
			ByteBuffer buffer = ByteBuffer.wrap(bytes);

			FSFEntry entry = new FSFEntry();
			entry.setFileName(MANIFEST_XMA);
			entry.setData(buffer);
			list.add(entry);
		}

		return list;
	}

	public FSFEntry getEntry(EntryBlock entryBlock)
	{
		FSFEntry entry = null;

		if (entryBlock != null)
		{
			entry = new FSFEntry();

			entry.setFileName(entryBlock.getFilePath());
			entry.setTimeCreated(new Date(entryBlock.getTimeCreated()));
			entry.setTimeModified(new Date(entryBlock.getTimeModified()));

			// Capacity is the recorded byte size, so the chain's used bytes must fit within it, or
			// put throws BufferOverflowException.
			ByteBuffer dataBuffer = ByteBuffer.allocate((int) entryBlock.getSizeBytes());
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			entry.setData(dataBuffer);

			FSFBlock block;

			long currBlockNum = entryBlock.getStartBlock();
			// Block number 0 ends the chain; it can act as the end marker because block 0 holds
			// the first usage block.
			while (currBlockNum != 0)
			{
				fsfBuffer.position((int) getBlockOffset(currBlockNum));
				block = new FSFBlock(this.fsfBuffer);
				// Only each block's used bytes are copied, so the unused tail of the last block is
				// dropped; the buffer's position is left at the end of the data.
				dataBuffer.put(block.getData().array(), 0, block.getBytesUsed());
				currBlockNum = block.getNextBlock();
			}
		}

		return entry;
	}

	public FSFEntry getEntry(String name)
	{
		FSFEntry entry = null;
		// The lookup uses the exact path as stored, case included; an unknown name returns null.
		EntryBlock entryBlock = entryTable.get(name);

		if (entryBlock != null)
		{
			logger.debug("Found EntryBlock: {}", entryBlock);
			entry = getEntry(entryBlock);
		}

		return entry;
	}

	public String getName()
	{
		if (file != null)
			return file.getAbsolutePath();

		return "";
	}

	/*
	 * Returns the number of files contained in the FSF file.
	 */
	public int size()
	{
		return entryTable.size();
	}

	public void dump(String filename) throws IOException
	{
		File file = new File(filename);

		FileOutputStream fos = null;
		FileChannel channel = null;

		try
		{
			fos = new FileOutputStream(file);
			channel = fos.getChannel();

			String dumpString = dump();
			ByteBuffer buffer = ByteBuffer.wrap(dumpString.getBytes());

			channel.write(buffer);
		}
		catch (IOException ex)
		{
			logger.error("Caught IOException on dump.", ex);
			throw ex;
		}
		finally
		{
			// Closing the stream also closes its channel, so the later channel close has no
			// further effect.
			if (fos != null)
				fos.close();

			if (channel != null)
				channel.close();
		}
	}

	public String dump()
	{
		int blocksUsed = 0;
		long lastBlock = 0;
		long absoluteBlock = 0;

		Formatter f = new Formatter(new StringBuilder(1000000));

		f.format("--- Diagnostic Dump for %s (%s) --- \n\n", this.getName(), sdf.format(new Date()));

		f.format("--- Block Usage:\n\n");

		// Each usage block's 512 data bytes are read as 512 groups of 8 flags, so one usage block
		// spans 4096 block numbers.
		for (UsageBlock ub : usageList)
		{
			// The value printed as First Free Sector is the usage block's used-byte count.
			f.format("    This: %d - Prev: %d - Next: %d - First Free Sector: %d\n\n", ub.getThisBlock(), ub.getPrevBlock(),
					ub.getNextBlock(), ub.getBytesUsed());

			int count = 0;

			for (int sector = 0; sector < FSFBlock.FSF_BLOCK_SIZE; sector++)
			{
				if (count == 0)
					f.format("    %6d: ", absoluteBlock);

				f.format(" ");

				for (int block = 0; block < BLOCKS_PER_SECTOR; block++)
				{
					int currentBlock = sector * BLOCKS_PER_SECTOR + block;
					if (ub.isBlockUsed(currentBlock))
					{
						f.format("X");
						blocksUsed++;
						// This is relative to the current usage block's own block number, and the
						// last used flag seen across all usage blocks sets the final value.
						lastBlock = ub.getThisBlock() + (sector * BLOCKS_PER_SECTOR) + block;
					}
					else
					{
						f.format(".");
					}
				}

				if (++count == SECTORS_PER_ROW)
				{
					f.format("\n");
					absoluteBlock += (BLOCKS_PER_SECTOR * SECTORS_PER_ROW);
					count = 0;
				}
			}

			// The 512 groups make 51 full rows and 2 leftover groups, so this adds 16 and
			// absoluteBlock advances by exactly 51*80+16 = 4096 per usage block.
			absoluteBlock += (count * BLOCKS_PER_SECTOR);

			f.format("\n\n");
		}

		// The expected size counts 526 bytes per used block plus the 12-byte header; for example,
		// 3 used blocks give 3*526+12 = 1590 bytes.
		f.format("    Blocks Used: %d - Last Block: %d - Expected Size: %d bytes - Actual Size: %d bytes\n\n", blocksUsed,
				lastBlock, blocksUsed * 526 + FSF_HEADER_SIZE, fsfBuffer.capacity());

		// The TreeSet orders entries by path, ignoring case, through EntryBlock.compareTo.
		TreeSet<EntryBlock> set = new TreeSet<EntryBlock>(entryTable.values());

		f.format("--- File Entries:\n\n");

		for (EntryBlock eb : set)
		{
			f.format("    %s\n", eb.getFilePath());
			// Times pass through adjustForDumpDST before formatting, unlike the raw values that
			// EntryBlock.toString shows.
			f.format("        Created: %s - Modified: %s\n", sdf.format(new Date(DateHelper.adjustForDumpDST(eb.getTimeCreated()))),
					sdf.format(new Date(DateHelper.adjustForDumpDST(eb.getTimeModified()))));
			f.format("        This: %d - Prev: %d - Next: %d\n", eb.getThisBlock(), eb.getPrevBlock(), eb.getNextBlock());
			f.format("        Start: %d - Blocks: %d - Bytes: %d\n\n", eb.getStartBlock(), eb.getSizeBlocks(), eb.getSizeBytes());

			FSFBlock block;

			int count = 0;
			long nextBlock = eb.getStartBlock();
			while (nextBlock != 0)
			{
				// The shared buffer is repositioned before each block because reading a block
				// advances it.
				fsfBuffer.position((int) getBlockOffset(nextBlock));
				block = new FSFBlock(fsfBuffer);
				nextBlock = block.getNextBlock();
				f.format("        %6d: This: %6d - Prev: %6d - Next: %6d - Bytes used: %3d\n", ++count, 
						block.getThisBlock(), block.getPrevBlock(), block.getNextBlock(), block.getBytesUsed());
			}

			f.format("\n");
		}

		String dumpString = f.toString();
		f.close();

		return dumpString;
	}

	public Manifest getManifest()
	{
		// Builds a new Manifest from the current entries on every call.
		return new Manifest(entryTable.values());
	}

	public void extract(File directory) throws IOException
	{
		FileOutputStream fos = null;
		FileChannel channel = null;

		if (!directory.exists())
			directory.mkdirs(); // make it if it doesn't exist

		// If the path is still not a writable directory at this point, the method returns without
		// writing anything or throwing.
		if (directory.isDirectory() && directory.canWrite())
		{
			List<FSFEntry> entries = entries(false);

			for (FSFEntry entry : entries)
			{
				ByteBuffer buffer = entry.getData();
				// getEntry leaves the position at the end of the data; without this rewind the
				// write would output nothing.
				buffer.rewind();

				File newFile = new File(directory, entry.getFileName());

				// The canonical-path check stops names such as ../x from landing outside the
				// directory; the first such entry throws, and files already written stay in place.
				if (!isWithinDirectory(directory, newFile))
				{
					logger.error("Entry lies outside the extraction directory:  {}", entry.getFileName());
					throw new IOException("Entry lies outside the extraction directory: " + entry.getFileName());
				}

				try
				{
					fos = new FileOutputStream(newFile);
					channel = fos.getChannel();
					channel.write(buffer);
					// The stream and channel are closed here and closed again in finally, where
					// the second close has no effect.
					channel.close();
					fos.close();

					// The file's modification time is set from the entry's stored time, with no
					// DST adjustment.
					newFile.setLastModified(entry.getTimeModified().getTime());
				}
				catch (IOException ex)
				{
					logger.error("Error exporting file:  {}", newFile.getAbsolutePath());
					throw ex;
				}
				finally
				{
					if (fos != null)
						fos.close();

					if (channel != null)
						channel.close();

				}
			}
		}
	}

	private static boolean isWithinDirectory(File directory, File candidate) throws IOException
	{
		String base = directory.getCanonicalPath();
		String path = candidate.getCanonicalPath();
		// The trailing separator keeps a sibling such as /out2/x from matching the base /out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	public void extract(String directory) throws IOException
	{
		File dir = new File(directory);
		extract(dir);
	}

	protected void parseFsfFile() throws IOException
	{
		FileInputStream fis = null;
		FileChannel channel = null;

		usageList = new ArrayList<UsageBlock>();
		entryTable = new HashMap<String, EntryBlock>();

		// When the file is missing or unreadable, both tables stay empty and fsfBuffer stays null,
		// so size() returns 0.
		if (file.exists() && file.isFile() && file.canRead())
		{
			try
			{
				fis = new FileInputStream(file);
				channel = fis.getChannel();

				fsfBuffer = ByteBuffer.allocateDirect((int) channel.size());
				// Every multi-byte field, including the block headers read later, is decoded
				// little-endian through this order.
				fsfBuffer.order(ByteOrder.LITTLE_ENDIAN);

				long bytesRead = channel.read(fsfBuffer);
				logger.debug("bytes read = {}", bytesRead);

				// Rewinding makes parsing start at the signature.
				fsfBuffer.rewind();

				logger.debug("buffer details: {}", fsfBuffer);

				byte[] header = new byte[8];
				fsfBuffer.get(header);

				if (Arrays.equals(header, FSF_FILE_ID))
				{
					logger.debug("{} is an FSF file.", file.getAbsolutePath());

					listStartBlock = fsfBuffer.getInt();
					logger.debug("list start block:  {}", listStartBlock);

					// Usage block 0 is read straight after the 12-byte header, which is where
					// getBlockOffset(0) points.
					UsageBlock ub = new UsageBlock(fsfBuffer);
					usageList.add(ub);

					logger.debug("UsageBlock: {}", ub);

					// traverse UsageBlock linked list
					while (ub.getNextBlock() != 0)
					{
						long pos = getBlockOffset(ub.getNextBlock());
						fsfBuffer.position((int) pos);

						ub = new UsageBlock(fsfBuffer);
						usageList.add(ub);
					}

					logger.debug("Read in {} Usage Blocks.", usageList.size());

					fsfBuffer.position((int) getBlockOffset(listStartBlock));

					EntryBlock eb = new EntryBlock(fsfBuffer);
					// Keyed by path, so for a duplicate path only the entry read last is kept.
					entryTable.put(eb.getFilePath(), eb);

					// traverse EntryBlock linked list
					while (eb.getNextBlock() != 0)
					{
						long pos = getBlockOffset(eb.getNextBlock());
						fsfBuffer.position((int) pos);

						eb = new EntryBlock(fsfBuffer);
						entryTable.put(eb.getFilePath(), eb);
					}

					logger.debug("Read in {} Entry Blocks.", entryTable.size());
				}
				else
				{
					// A file without the signature leaves both tables empty and does not throw.
					logger.warn("{} is NOT an FSF file.", file.getAbsolutePath());
				}
			}
			catch (IOException ex)
			{
				logger.error("Caught IOException", ex);
				throw ex;
			}
			finally
			{
				try
				{
					if (channel != null)
						channel.close();

					if (fis != null)
						fis.close();
				}
				catch (IOException ex)
				{
					logger.error("Caught IOException closing FSFFile internals.", ex);
				}
			}
		}
		else
		{
			logger.warn("{} does not exist or cannot be read.", file.getAbsolutePath());
		}
	}

	/**
	 * For example, block 3 starts at 3*526+12 = 1590 bytes.
	 */
	protected long getBlockOffset(long block)
	{
		// each block on disk is 526 bytes: a 14-byte block header plus 512 data bytes
		return (block * 526L) + FSF_HEADER_SIZE;
	}
}
