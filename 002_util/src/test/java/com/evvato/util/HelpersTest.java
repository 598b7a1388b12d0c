/*
 * Unit checks for three small helpers: the transfer path picked for a panel file by its extension,
 * the byte checksum of a buffer, and the lookup from a raw value to an enum constant.
 */
package com.evvato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvato.util.file.irl.uff.CompressionType;
import com.evvato.util.file.network.ByteBufferUtils;
import com.evvato.util.file.panel.AMXPanel;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The panel path, checksum and enum value helpers.
 */
public class HelpersTest {

	@Test
	public void prependsTransferDirectoryByExtension() {
		assertEquals("/AMXPanel/main.xma", AMXPanel.prependTransferDirectory("main.xma"));
		assertEquals("/AMXPanel/images/logo.PNG", AMXPanel.prependTransferDirectory("logo.PNG"));
		assertEquals("/AMXPanel/sounds/beep.wav", AMXPanel.prependTransferDirectory("beep.wav"));
		assertEquals("/AMXPanel/fonts/arial.ttf", AMXPanel.prependTransferDirectory("arial.ttf"));
		// "PNG" goes to the images folder but "Png" stays at the root, so only some letter cases
		// of an extension are recognised.
		assertEquals("/AMXPanel/logo.Png", AMXPanel.prependTransferDirectory("logo.Png"));
	}

	@Test
	public void sumsUnsignedBytesAndDrainsBuffer() {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 1, 2, (byte) 0xFF });
		// Bytes are summed as unsigned values: 1 + 2 + 255 = 258. Summed as signed, 0xFF would
		// count as -1 and give 2.
		assertEquals(258, ByteBufferUtils.computeChecksum(buffer));
		assertEquals(0, buffer.remaining());
	}

	@Test
	public void mapsValuesToEnumConstants() {
		EnumValueMap<Byte, CompressionType> map = new EnumValueMap<Byte, CompressionType>(CompressionType.class);
		assertEquals(CompressionType.COMPRESSED_ODD, map.get((byte) 0x81));
		// A value with no matching constant yields null rather than an exception.
		assertNull(map.get((byte) 1));
	}
}
