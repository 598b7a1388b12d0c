/*
 * Extends a fixed IRL sample with records written by record, then reads the result back. The test
 * checks how IrlFile groups records into functions and which compression it picks for each
 * pattern. It also checks that IrUffFile turns the IRL file into a unified file that reads back
 * and repacks to the same bytes.
 */
package com.evvato.util.file.irl.uff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvato.util.file.irl.ISubFunction;
import com.evvato.util.file.irl.IrFunction;
import com.evvato.util.file.irl.IrlFile;
import com.evvato.util.file.uff.UffFile;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IRL files built from their byte layout, read and converted to IR unified files.
 */
public class IrUffFileTest {
	/** "Maker", hand control "Remote", device "Dev", text "hi", function "Power" #1 with durations 100, 200 and P=1. */
	static final byte[] IRL = HexFormat.of().parseHex(
			"4d616b6572000000000000000000000000000000000000000000000000000052656d6f7465000000"
			+ "00000000000000000000000044657600000000000000000000000000000000000002006869506f77"
			+ "6572000000000000000000000000000000000100020001000200560000000100006400c8");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A record: name, then number, length, repeat start/end, carrier, repeat count, patterns. */
	private static void record(ByteBuffer b, String name, int patterns, int... durations) {
		// Names take a fixed 21 bytes, cut or padded with zeros.
		b.put(Arrays.copyOf(name.getBytes(), 21));
		// The header shorts are little-endian, in the order the comment above gives. Their values
		// are number 2, the duration count, repeat start 1, repeat end 2, carrier 0x56, repeat
		// count 0, and then the pattern count.
		for (int v : new int[] { 2, durations.length, 1, 2, 0x56, 0, patterns })
			b.putShort((short) v);
		// Only the durations are big-endian. The order is switched back afterwards so the next
		// record's header is written little-endian again.
		b.order(ByteOrder.BIG_ENDIAN);
		for (int d : durations)
			b.putShort((short) d);
		b.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The sample, then "Vol" (16 distinct durations and a repeat; a record of 17 distinct), "Off" (P=0)
	 * and "Long" (300 durations of 2 distinct values).
	 */
	private File irlFile() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN).put(IRL);
		int[] durations = new int[17];
		for (int i = 0; i < 17; i++)
			durations[i] = 10 * (i + 1);
		int[] sixteen = durations.clone();
		// Setting the last of the 17 values to 10 repeats the first, leaving 16 distinct ones,
		// which read as COMPRESSED_ODD. The next record keeps all 17 distinct and reads as
		// UNCOMPRESSED.
		sixteen[16] = 10;
		record(b, "Vol", 2, sixteen);
		record(b, "", 0, durations);
		record(b, "Off", 0, 5, 5);
		int[] many = new int[300];
		for (int i = 0; i < many.length; i++)
			many[i] = 100 * (1 + i % 2);
		record(b, "Long", 1, many);
		File file = tmp.newFile();
		// Only the bytes written are saved, not the whole 2000-byte buffer, so the reader sees no
		// trailing zeros.
		Files.write(file.toPath(), Arrays.copyOf(b.array(), b.position()));
		return file;
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() reads the bytes without moving the source buffer's position.
		buffer.duplicate().get(bytes);
		return bytes;
	}

	@Test
	public void readsIrlFile() throws Exception {
		IrlFile irl = new IrlFile(irlFile().getPath());
		assertEquals("Maker", irl.getManufacturer());
		assertEquals("Dev", irl.getDeviceModelNumber());
		assertEquals("Remote", irl.getHandControlModelNumber());
		assertEquals("hi", irl.getGenericTextField());
		List<IrFunction> functions = irl.getIrFunctions();
		// Five records make four functions, because the unnamed record becomes Vol's second
		// sub-function.
		assertEquals(4, functions.size());
		IrFunction power = functions.get(0);
		assertEquals("Power", power.getFunctionName());
		assertEquals(1, power.getSubFunctions().size());
		assertEquals(CompressionType.COMPRESSED_EVEN, power.getCompression());
		assertArrayEquals(new short[] { 100, 200 }, power.getOnOffDurations());

		List<ISubFunction> vol = functions.get(1).getSubFunctions();
		assertEquals(2, vol.size());
		assertEquals(CompressionType.COMPRESSED_ODD, vol.get(0).getCompression());
		assertEquals(16, vol.get(0).getNumUniqueDurations());
		assertEquals(CompressionType.UNCOMPRESSED, vol.get(1).getCompression());
		assertEquals(17, vol.get(1).getOnOffDurations().length);
		assertEquals(0x56, vol.get(1).getCarrier());

		IrFunction many = functions.get(3);
		assertEquals(CompressionType.COMPRESSED_EVEN, many.getCompression());
		assertArrayEquals(new short[] { 100, 200 }, many.getOnOffDurations());
	}

	@Test
	public void convertsIrlToIrUnifiedFileAndReadsItBack() throws Exception {
		byte[] written = bytes(new IrUffFile(new IrlFile(irlFile())).packUnifiedFile());
		assertTrue(UffFile.isIrFile(written));

		File file = tmp.newFile();
		Files.write(file.toPath(), written);
		IrUffFile back = new IrUffFile();
		back.readFile(file);
		// Repacking what was read back must give the very bytes written, so the round trip drops
		// nothing the unified file stores.
		assertArrayEquals(written, bytes(back.packUnifiedFile()));
		assertEquals("Maker", back.irApp.irDescriptionSection.getManufacturer());
		List<IrFunctionHolder> functions = back.irApp.irFunctionSections;
		assertEquals(4, functions.size());
		IrFunction vol = functions.get(1).getFunctionSection().getIrFunction();
		assertEquals("Vol", vol.getFunctionName());
		assertEquals(2, vol.getPatternCount());
		assertEquals(2, functions.get(1).getSubFunctions().length);
		assertEquals(0x56, vol.getSubFunctions().get(1).getCarrier());
		// Off was written with a pattern count of 0, yet it reads back with one sub-function.
		assertEquals(1, functions.get(2).getSubFunctions().length);
	}
}
