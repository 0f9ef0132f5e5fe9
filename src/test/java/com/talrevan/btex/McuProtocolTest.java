/*
 * Checks frame encoding, stream decoding and the helper lookups of the protocol class against
 * fixed bytes. A frame is laid out as a5 5a, version, sequence, command, payload length, payload
 * and two CRC bytes. GOOD is seq 7, WRITE (6) and the word 0x0201 stored little-endian as 01 02.
 * The decoder tests feed GOOD after bad or split input to show that decoding recovers, and they
 * read the public rejected counter.
 */
package com.talrevan.btex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class McuProtocolTest {
    private static final byte[] GOOD = McuProtocol.encode(7, McuProtocol.WRITE, McuProtocol.words(0x0201));

    private static byte[] join(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    private static void assertRejectedThenGood(byte[] bad) {
        McuProtocol.Decoder decoder = new McuProtocol.Decoder();
        // Exactly one frame, GOOD, must survive behind the bad bytes.
        assertEquals(1, decoder.accept(join(bad, GOOD)).size());
        assertEquals(1, decoder.rejected);
    }

    @Test
    public void encodeLaysOutFramesAndLittleEndianWords() {
        // The CRC is pinned by its result over the nine-digit ASCII check string.
        assertEquals(0x4b37, McuProtocol.crc("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9));
        assertArrayEquals(new byte[] {(byte) 0xa5, 0x5a, 1, 7, 6, 2, 1, 2, (byte) 0x95, 0x13}, GOOD);
        assertEquals(0x0201, McuProtocol.word(GOOD, 6));
        // Sequence and command must each fit one byte, the payload is capped at 32 bytes, and each
        // word must fit 16 bits.
        assertThrows(IllegalArgumentException.class, () -> McuProtocol.encode(256, 1, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> McuProtocol.encode(0, 256, new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> McuProtocol.encode(0, 1, new byte[33]));
        assertThrows(IllegalArgumentException.class, () -> McuProtocol.words(0x10000));
    }

    @Test
    public void decoderJoinsSplitFramesAndSkipsNoise() {
        McuProtocol.Decoder decoder = new McuProtocol.Decoder();
        assertTrue(decoder.accept(Arrays.copyOf(GOOD, 3)).isEmpty());
        byte[] rest = Arrays.copyOfRange(GOOD, 3, GOOD.length);
        // The first call keeps the three bytes; the rest completes GOOD, and the noise 11 a5 00,
        // whose lone a5 is not followed by 5a, is skipped without counting as a rejection before
        // the second GOOD.
        assertEquals(2, decoder.accept(join(rest, join(new byte[] {0x11, (byte) 0xa5, 0}, GOOD))).size());
        assertEquals(0, decoder.rejected);
    }

    @Test
    public void decoderCountsRejectedFramesAndResets() {
        byte[] badCrc = GOOD.clone();
        badCrc[9] ^= 1;
        assertRejectedThenGood(badCrc);
        // Version 2 with an empty payload and a valid CRC.
        assertRejectedThenGood(new byte[] {(byte) 0xa5, 0x5a, 2, 0, 0, 0, 1, (byte) 0x9c});
        // A length of 33 is rejected from the header alone, after six bytes, with no payload or
        // CRC sent.
        assertRejectedThenGood(new byte[] {(byte) 0xa5, 0x5a, 1, 0, 1, 33});

        McuProtocol.Decoder decoder = new McuProtocol.Decoder();
        decoder.accept(join(badCrc, Arrays.copyOf(GOOD, 4)));
        // Reset must clear both the counter and the four buffered bytes, so the rest of GOOD,
        // which holds no a5 5a, decodes to nothing.
        decoder.reset();
        assertEquals(0, decoder.rejected);
        assertTrue(decoder.accept(Arrays.copyOfRange(GOOD, 4, GOOD.length)).isEmpty());
    }

    @Test
    public void pinNamesStateAndStatusTexts() {
        assertEquals("P6.0", McuProtocol.pinName(0));
        // Index 10 is the third pin of the second group: indexes 0 to 7 map to P6.x, 8 to 15 to
        // P7.x.
        assertEquals("P7.2", McuProtocol.pinName(10));
        assertThrows(IllegalArgumentException.class, () -> McuProtocol.pinName(16));
        byte[] state = McuProtocol.words(0x200, 0, 0, 0, 0xffff);
        assertTrue(McuProtocol.validState(state));
        // An 11-byte state is rejected, while the five words make exactly ten bytes.
        assertFalse(McuProtocol.validState(Arrays.copyOf(state, 11)));
        // Byte 1 is the high byte of the first word, so this turns 0x0200 into 0x0300.
        state[1] = 3;
        assertFalse(McuProtocol.validState(state));
        state[1] = 0;
        // Clearing byte 9 turns the last word from 0xffff into 0x00ff.
        state[9] = 0;
        assertFalse(McuProtocol.validState(state));
        assertEquals("CRC错误", McuProtocol.error(6));
        // An unlisted code gets a generic text with the number appended.
        assertEquals("未知状态码10", McuProtocol.error(10));
    }
}
