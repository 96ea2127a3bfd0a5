/*
 * Checks ByteTools' four-byte big-endian ints: 258 = 1·256 + 2 gives {0, 0, 1, 2}, a negative
 * value survives the round trip, and fewer than four bytes throw EOFException.
 */
package com.valsavex.flippybird.networking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.EOFException;

import org.junit.Test;

public class ByteToolsTest {

	@Test
	public void intRoundTripsThroughFourBigEndianBytes() throws Exception {
		assertArrayEquals(new byte[] {0, 0, 1, 2}, ByteTools.intToByteArray(258));
		assertEquals(-123456789, ByteTools.byteArrayToInt(ByteTools.intToByteArray(-123456789)));
	}

	@Test(expected = EOFException.class)
	public void shortArrayThrowsEOF() throws Exception {
		ByteTools.byteArrayToInt(new byte[] {1, 2, 3});
	}
}
