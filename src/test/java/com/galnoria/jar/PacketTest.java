/*
 * Checks the packets that GALNORIA builds itself, without opening a device. It covers the ADTS
 * header, a PES packet carrying a PTS, the PAT and PMT that get_ts_packet adds once patSent is
 * set, and how writeTsPackets splits a payload into 188-byte packets, pads the last one and drops
 * packets when tsBuf is full.
 */
package com.galnoria.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packets that the driver itself writes into the transport stream. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    @Test
    public void adtsHeaderCarriesTheRateAndTheFrameLength() {
        byte[] header = new byte[7];
        // Frame length 373 is written as 373 + 7 = 380 across bytes 3-5: byte 4 is 380 >> 3 = 47
        // and byte 5's top bits are (380 & 7) << 5 = 0x80. Byte 2, 0x4C, encodes AAC LC with rate
        // index 3, and 44100 gives index 4 and 0x50.
        GALNORIA.writeAdtsHeader(48000, header, 373);
        assertArrayEquals(new byte[] {-1, -15, 0x4C, (byte) 0x80, 47, (byte) 0x80, 0}, header);
        GALNORIA.writeAdtsHeader(44100, header, 373);
        assertEquals(0x50, header[2]);
    }

    @Test
    public void pesPacketHasTheLengthAndTheMarkedPts() {
        byte[] pes = new byte[1024];
        byte[] payload = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // 24 bytes are the 14-byte header plus 10 bytes of payload, and the PES length field 18 is
        // 24 - 6. The PTS 0x123456789 has top bits 0x123456789 >> 30 = 4, so its first byte is
        // 0x20 | 4 << 1 | 1 = 0x29.
        assertEquals(24, GALNORIA.writePesPacket(pes, payload, 10, 0x123456789L));
        assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xC0, 0, 18, (byte) 0x84, (byte) 0x80, 5,
                0x29, (byte) 0x8D, 0x15, (byte) 0xCF, 0x13}, Arrays.copyOf(pes, 14));
        assertArrayEquals(payload, Arrays.copyOfRange(pes, 14, 24));
    }

    @Test
    public void timerAddsThePatAndPmtOnlyToAPrimedStream() {
        GALNORIA galnoria = new GALNORIA(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        galnoria.get_ts_packet();
        // While patSent is false, the call writes nothing.
        assertEquals(0, galnoria.tsBufFill);
        galnoria.patSent = true;
        galnoria.get_ts_packet();
        assertEquals(2 * 188, galnoria.tsBufFill);
        byte[] ts = galnoria.tsBuf;
        // Each table packet has PID 0, or 0x10 for the PMT, with the unit-start flag, payload
        // only, continuity 0 and pointer field 0.
        assertArrayEquals(new byte[] {0x47, 0x40, 0, 0x10, 0}, Arrays.copyOf(ts, 5));
        assertArrayEquals(galnoria.patSection, Arrays.copyOfRange(ts, 5, 21));
        assertArrayEquals(new byte[] {0x47, 0x40, 0x10, 0x10, 0}, Arrays.copyOfRange(ts, 188, 193));
        assertArrayEquals(galnoria.pmtSection, Arrays.copyOfRange(ts, 193, 219));
        // Byte 375 is the last byte of the PMT packet and is padded with 0xFF.
        assertEquals(-1, ts[375]);
    }

    @Test
    public void tsPacketsSplitThePayloadAndPadTheLastOne() {
        GALNORIA galnoria = new GALNORIA(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        byte[] data = new byte[400];
        for (int k = 0; k < data.length; k++) {
            data[k] = (byte) (k + 1);
        }
        // The 400 bytes split into 184 + 184 + 32, which makes three packets on PID 0x22 with
        // continuity counters 1, 2 and 3. Only the first packet sets the unit-start flag.
        galnoria.writeTsPackets(data, 400);
        assertEquals(3 * 188, galnoria.tsBufFill);
        byte[] ts = galnoria.tsBuf;
        assertArrayEquals(new byte[] {0x47, 0x40, 0x22, 0x11}, Arrays.copyOf(ts, 4));
        assertArrayEquals(Arrays.copyOf(data, 184), Arrays.copyOfRange(ts, 4, 188));
        assertArrayEquals(new byte[] {0x47, 0, 0x22, 0x12}, Arrays.copyOfRange(ts, 188, 192));
        // The last 32 bytes end the packet behind a 151-byte adaptation field.
        assertArrayEquals(new byte[] {0x47, 0, 0x22, 0x33, (byte) 151, 0}, Arrays.copyOfRange(ts, 376, 382));
        assertArrayEquals(new byte[150], Arrays.copyOfRange(ts, 382, 532));
        assertArrayEquals(Arrays.copyOfRange(data, 368, 400), Arrays.copyOfRange(ts, 532, 564));

        // Exactly 184 bytes fill one packet without an adaptation field.
        galnoria.writeTsPackets(data, 184);
        assertEquals(4 * 188, galnoria.tsBufFill);
        // The counter carries over between calls, so this payload-only packet gets continuity 4.
        assertEquals(0x14, ts[567]);

        // A full buffer drops the packet.
        galnoria.tsBufFill = GALNORIA.TS_BUF_SIZE;
        // With tsBufFill at TS_BUF_SIZE the packet is dropped and the fill stays unchanged.
        galnoria.writeTsPackets(data, 100);
        assertEquals(GALNORIA.TS_BUF_SIZE, galnoria.tsBufFill);
    }
}
