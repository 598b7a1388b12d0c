package com.evvato.util.file.fsf;

import java.nio.ByteBuffer;

/**
 * One usage sector read as a bitmap: 512 bytes of 8 bits track 4096 blocks, and a set bit means
 * the block is in use.
 */
public class UsageBlock extends FSFBlock {

	/**
	 * Read the usage information from the existing sector
	 * 
	 * @param in -
	 *            ByteBuffer containing mapped in sector
	 */
	public UsageBlock(ByteBuffer in) {
		super(in);
	}

	/**
	 * The first free block, from the lowest block number
	 */
	public long getFirstFreeBlock() {
		m_data.rewind();
		for (int i = 0; i < FSF_BLOCK_SIZE; i++) {
			if (m_data.get(i) != (byte) 0xff) {
				// Sign extension of the byte does not matter, since only bits 0 to 7 are tested.
				int map = m_data.get(i);
				// bit j of byte i maps to block i * 8 + j, as in setBlockUsed
				for (int j = 0; j < 8; j++) {
					if ((map & (1 << j)) == 0) {
						// Absolute number is getThisBlock() * 4096 plus the local index; with
						// getThisBlock() == 2, byte 3 bit 5 gives 8192 + 29 = 8221.
						return getThisBlock() * 512L * 8L + (i * 8) + j;
					}
				}
			}
		}
		// Reached only when all 512 bytes are 0xff.
		return -1;
	}

	/**
	 * Set block in use or not, absolute is relative to beginning of file
	 * system
	 */
	public void setAbsoluteBlockUsed(long block, boolean inuse) {
		// Turns the absolute number into a local index; with getThisBlock() == 1, block 4101
		// becomes 5, which is byte 0 bit 5.
		block -= getThisBlock() * 512L * 8L;
		if (block < 0 || block >= 4096)
			throw new IndexOutOfBoundsException("Block out of range");
		int sector = (int) (block / 8);
		int bit = (int) (block % 8);
		if (inuse) {
			m_data.put(sector, (byte) (m_data.get(sector) | (1 << bit)));
		} else {
			m_data.put(sector, (byte) (m_data.get(sector) & (~(1 << bit))));
		}
	}

	/**
	 * Is a block used, or not, absolute is relative to the beginning of file
	 * system
	 */
	public boolean isAbsoluteBlockUsed(long block) {
		block -= getThisBlock() * 512L * 8L;
		if (block < 0 || block >= 4096)
			throw new IndexOutOfBoundsException("Block out of range: " + block);
		int sector = (int) (block / 8);
		int bit = (int) (block % 8);

		return ((m_data.get(sector) & (1 << bit)) != 0);
	}

	/**
	 * Set block in use or not, block is relative to 0
	 */
	public void setBlockUsed(long block, boolean inuse) {
		if (block < 0 || block >= 4096)
			throw new IndexOutOfBoundsException("Block out of range");
		int sector = (int) (block / 8);
		int bit = (int) (block % 8);
		if (inuse) {
			m_data.put(sector, (byte) (m_data.get(sector) | (1 << bit)));
		} else {
			m_data.put(sector, (byte) (m_data.get(sector) & (~(1 << bit))));
		}
	}

	/**
	 * Is a block used, or not, block is relative to 0
	 */
	public boolean isBlockUsed(long block) {
		if (block < 0 || block >= 4096)
			throw new IndexOutOfBoundsException("Block out of range: " + block);
		int sector = (int) (block / 8);
		int bit = (int) (block % 8);

		return ((m_data.get(sector) & (1 << bit)) != 0);
	}

}
