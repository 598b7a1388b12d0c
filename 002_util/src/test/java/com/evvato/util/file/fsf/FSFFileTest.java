/*
 * Writes a small FSF archive byte by byte into a temporary folder. It then checks that FSFFile
 * reads its one entry, derives a manifest from it, extracts the file with its time, and writes a
 * block dump. Two refusals are also checked: an entry path that leads out of the extract folder
 * throws, and a file that is not an archive reads as empty.
 */
package com.evvato.util.file.fsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FSF files built from their byte layout: one entry holding "hello".
 */
public class FSFFileTest {
	/**
	 * The time is in seconds and written as 32-bit values into the entry. It reads back in
	 * milliseconds, hence TIME * 1000 in the asserts.
	 */
	static final long TIME = 1700000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void block(ByteBuffer b, int number, int bytesUsed, byte[] data) {
		// Each block is 4 + 4 + 4 + 2 + 512 = 526 bytes. It holds its own number, two zero ints
		// that the dump shows as Prev and Next, a short of bytes used, and 512 data bytes padded
		// with zeros.
		b.putInt(number).putInt(0).putInt(0).putShort((short) bytesUsed).put(Arrays.copyOf(data, 512));
	}

	/** Header listing from block 1; usage block 0 marking blocks 0-2; entry block 1; data block 2. */
	private File fsf(String name) throws IOException {
		ByteBuffer entry = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).put(name.getBytes());
		entry.position(EntryBlock.TIME_CREATED_OFFSET);
		// After the two times come 0, 2, 1 and 5. The dump line "Start: 2 - Blocks: 1 - Bytes: 5"
		// shows the last three as the first data block, the block count and the size.
		entry.putInt((int) TIME).putInt((int) TIME).putInt(0).putInt(2).putInt(1).putInt(5);
		// There are 12 bytes for the file id and the int after it, then three 526-byte blocks: 12
		// + 1578 = 1590, the size the dump reports.
		ByteBuffer b = ByteBuffer.allocate(12 + 3 * 526).order(ByteOrder.LITTLE_ENDIAN);
		b.put(FSFFile.FSF_FILE_ID).putInt(1);
		block(b, 0, 0, new byte[] { 7 });
		block(b, 1, 284, entry.array());
		block(b, 2, 5, "hello".getBytes());
		File file = tmp.newFile();
		Files.write(file.toPath(), b.array());
		return file;
	}

	@Test
	public void readsEntryAndManifest() throws Exception {
		FSFFile fsf = new FSFFile(fsf("test.txt"));
		assertEquals(1, fsf.size());
		FSFEntry entry = fsf.getEntry("test.txt");
		assertEquals("test.txt", entry.getFileName());
		assertEquals(TIME * 1000, entry.getTimeCreated().getTime());
		assertEquals(TIME * 1000, entry.getTimeModified().getTime());
		assertEquals("hello", new String(entry.getData().array()));

		String manifest = fsf.getManifest().toString();
		assertTrue(manifest, manifest.startsWith("5|") && manifest.endsWith("|test.txt\r\n"));
		// The manifest time is compared through adjustForManifestDST, so it may differ from the
		// entry time by a daylight-saving shift.
		assertEquals(DateHelper.adjustForManifestDST(TIME * 1000), DateHelper.decode(manifest).getTime());
		List<FSFEntry> entries = fsf.entries(true);
		// entries(true) adds the generated manifest as a second entry after the real one.
		assertEquals(2, entries.size());
		assertEquals(FSFFile.MANIFEST_XMA, entries.get(1).getFileName());
		assertEquals(manifest, new String(entries.get(1).getData().array()));

		// a block takes only the given range of an array
		FSFBlock block = new FSFBlock(ByteBuffer.allocate(526));
		block.setData("xhello".getBytes(), 1, 4);
		// Only 4 bytes from offset 1 are copied, so the fifth byte of the block data stays zero.
		assertEquals("hell\0", new String(block.getData().array(), 0, 5));
	}

	@Test
	public void extractsAndDumps() throws Exception {
		FSFFile fsf = new FSFFile(fsf("test.txt").getPath());
		File dir = new File(tmp.getRoot(), "out");
		fsf.extract(dir);
		File file = new File(dir, "test.txt");
		assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
		// The extracted file gets its last-modified time from the entry, in milliseconds.
		assertEquals(TIME * 1000, file.lastModified());

		File dump = tmp.newFile();
		fsf.dump(dump.getPath());
		String text = new String(Files.readAllBytes(dump.toPath()));
		assertTrue(text, text.contains("Blocks Used: 3 - Last Block: 2 - Expected Size: 1590 bytes - Actual Size: 1590"));
		assertTrue(text, text.contains("Start: 2 - Blocks: 1 - Bytes: 5\n"));
		assertTrue(text, text.contains("1: This:      2 - Prev:      0 - Next:      0 - Bytes used:   5"));
	}

	@Test
	public void rejectsPathOutsideExtractFolderAndOtherFiles() throws Exception {
		File dir = tmp.newFolder("out");
		try {
			new FSFFile(fsf("../evil.txt")).extract(dir);
			fail("extracted outside " + dir);
		} catch (IOException expected) {
		}
		// The IOException must come before anything is written outside, which the missing evil.txt
		// confirms.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		File text = tmp.newFile();
		Files.write(text.toPath(), "not an FSF file".getBytes());
		// A file without the FSF id yields an empty archive rather than an exception.
		assertEquals(0, new FSFFile(text).size());
	}
}
