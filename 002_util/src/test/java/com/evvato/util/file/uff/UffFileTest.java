/*
 * Checks the unified-file classes against two fixed byte images: a kit holding one firmware entry,
 * and that entry's firmware file. It covers type detection, the token listing, repacking each
 * image to identical bytes, and the firmware taken out of the kit. It also round-trips a strings
 * token built for writing. Last, it checks the rejections: plain text and a kit with its version
 * changed fail detection, and those two plus a firmware image with one byte altered make the
 * readers and the usage example throw UffException.
 */
package com.evvato.util.file.uff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvato.util.file.uff.app.firmware.FirmwareFile;
import com.evvato.util.file.uff.app.firmware.holder.IFirmwareHolder;
import com.evvato.util.file.uff.app.kit.KitFile;
import com.evvato.util.file.uff.token.StringsToken;
import com.evvato.util.file.uff.ui.UsageExample;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Kit and firmware files from the byte layouts of the unified file format.
 */
public class UffFileTest {
	/** Kit "Kit" holding "fw.tsk": ids {0x1234}, "PART", "1.0", "Desc", parent 7, object 9, data 01 02 FF. */
	static final byte[] KIT = HexFormat.of().parseHex(
			"fe000007631333781a2cafb09bebff00000100010900010004010000000402000100020900010001"
			+ "090002000401000100040200020002090002000109000101040100010004020003000d0101080000"
			+ "004b006900740000000e02010e000000660077002e00740073006b00000002090001010108000101"
			+ "040100010004020003000901010200000034120d02010a000000500041005200540000000d030108"
			+ "00000031002e00300000000d04010a00000044006500730063000000040601070004070109000208"
			+ "00010101080002010401000100040200030005010102010000080201030000000102ff0208000201"
			+ "000000");
	/** The firmware file of that kit's entry. */
	static final byte[] FIRMWARE = HexFormat.of().parseHex(
			"fe000007631333781a2cafb09bebff00000100010800010004010000000402000100020800010001"
			+ "08000200040100010004020002000208000200010800010104010001000402000300090101020000"
			+ "0034120d02010a000000500041005200540000000d03010800000031002e00300000000d04010a00"
			+ "00004400650073006300000004060107000407010900020800010101080002010401000100040200"
			+ "040005010102010000080201030000000102ff0208000201000000");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(byte[] bytes) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] bytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	@Test
	public void identifiesAndListsUnifiedFiles() throws Exception {
		File kit = write(KIT);
		// The checks accept a path, a File or a byte array. A kit passes as a unified file but not
		// as a firmware file.
		assertTrue(UffFile.isKitFile(kit.getPath()));
		assertTrue(UffFile.isUffFile(kit));
		assertFalse(UffFile.isFirmwareFile(kit));
		assertTrue(UffFile.isFirmwareFile(FIRMWARE));
		assertFalse(UffFile.isIrFile(FIRMWARE));

		// Each listed line is "(NAME:0xCODE), value", nested tokens are indented by four spaces,
		// and the listing ends with the EOF token.
		String[] lines = UffFile.listFile(kit.getPath()).split("\n");
		assertTrue(lines[0].startsWith("(MAGIC:0x0000)"));
		assertEquals("(START:0x0009), 0x01", lines[2]);
		assertEquals("    (WORD:0x0002), 0x0001", lines[4]);
		assertEquals("(EOF:0x0000), NONE", lines[lines.length - 1]);
		assertTrue(String.join("\n", lines).contains("    (ARRAY_OF_STRINGS:0x0102), Strings:"));
		assertTrue(String.join("\n", lines).contains("(0) :fw.tsk"));
	}

	@Test
	public void readsKitAndExtractsItsFirmware() throws Exception {
		KitFile kit = new KitFile();
		kit.readFile(write(KIT).getPath());
		// Repacking the parsed kit must give back exactly the bytes that were read.
		assertArrayEquals(KIT, bytes(kit.packUnifiedFile()));
		// the names are still there after packing
		assertTrue(kit.prettyPrint().contains("Filenames:\n    fw.tsk\n"));
		assertTrue(kit.toNote().contains("Filename: fw.tsk\nFW ID...: 0x1234 \nFirmware: Desc\n"));

		List<IFirmwareHolder> firmware = kit.getFirmware();
		assertEquals(1, firmware.size());
		IFirmwareHolder holder = firmware.get(0);
		assertEquals("fw.tsk", holder.getFileName());
		assertEquals(7, holder.getParentId());
		assertEquals(9, holder.getObjectId());
		assertArrayEquals(new short[] { 0x1234 }, holder.getFirmwareId());
		// The firmware held in the kit equals the standalone FIRMWARE image, byte for byte.
		assertArrayEquals(FIRMWARE, bytes(holder.getFirmwareBuf()));
		// The 187 in len is the length of the FIRMWARE image.
		assertTrue(holder.toString().startsWith("fw.tsk, len = 187, PID = 7, OID = 9"));

		// a strings token built for writing carries its definition and the length of the names set
		StringsToken names = new StringsToken((short) 0x0102);
		// Names are UTF-16LE, each ending in a zero character. The read-back strings show that the
		// zero is not part of a name.
		names.setContents(ByteBuffer.wrap("fw.tsk\0".getBytes(StandardCharsets.UTF_16LE)));
		StringsToken back = new StringsToken((short) 0x0102);
		// Packing the token and unpacking it into a fresh one must keep the names.
		back.unpackToken(names.packToken());
		assertArrayEquals(new String[] { "fw.tsk" }, back.getContentStrings());
	}

	@Test
	public void readsAndWritesFirmwareFile() throws Exception {
		FirmwareFile firmware = new FirmwareFile("fw.tsk");
		firmware.readFile(write(FIRMWARE));
		IFirmwareHolder holder = firmware.getFirmware();
		// After reading, the holder reports a name other than the one passed to the constructor.
		assertEquals("AMX_Firmware.tsk", holder.getFileName());
		assertEquals(7, holder.getParentId());
		assertEquals(9, holder.getObjectId());
		assertArrayEquals(FIRMWARE, bytes(firmware.packUnifiedFile()));
		// Building from a byte array must give the same image as reading the same bytes from a
		// file.
		assertArrayEquals(FIRMWARE, bytes(new FirmwareFile(FIRMWARE).packUnifiedFile()));
	}

	@Test
	public void rejectsWhatIsNotAUnifiedFileOfThisVersion() throws Exception {
		byte[] text = "not a unified file".getBytes();
		byte[] version2 = KIT.clone();
		// Setting byte 17 to 2 makes the kit claim version 2.0, as the failure messages state, so
		// the version check alone has to reject it.
		version2[17] = 2;
		byte[] badData = FIRMWARE.clone();
		badData[badData.length - 9] = 0;
		// Only text and version2 go through detection. badData is checked only by the firmware
		// reader below.
		for (byte[] bad : new byte[][] { text, version2 }) {
			assertFalse(UffFile.isUffFile(bad));
			assertFalse(UffFile.isKitFile(bad));
		}
		for (byte[] bad : new byte[][] { text, version2, badData }) {
			try {
				new FirmwareFile(bad);
				fail("read " + HexFormat.of().formatHex(bad));
			} catch (UffException expected) {
			}
		}
		try {
			new KitFile().readFile(write(version2));
			fail("read a kit of version 2.0");
		} catch (UffException expected) {
		}
		try {
			// The example program lets the UffException reach its caller instead of handling it.
			UsageExample.main(new String[] { write(version2).getPath() });
			fail("the example read a kit of version 2.0");
		} catch (UffException expected) {
		}
	}
}
