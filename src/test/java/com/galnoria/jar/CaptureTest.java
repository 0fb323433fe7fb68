/*
 * Checks capture from CaptureDevice's bulk stream through GALNORIA: the sensor tables written at
 * start, the contents of the transport stream, AAC timestamps, video and PCM frames, and how
 * stop_ts_stream and capture_stop release readers that are blocked. Each test attaches a device
 * and starts capture through start(), and the @After method ends the capture again. Tests that
 * need a reader parked inside a read call start it on its own thread and wait with
 * waitUntilBlocked before acting on it.
 */
package com.galnoria.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.galnoria.stubs.CaptureDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 9-13: capturing from the stand-in device's stream. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final UsbManager usbManager =
            RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    /**
     * This is set by start() and stays null in any test that never started a capture, which stop()
     * checks for.
     */
    private GALNORIA galnoria;

    /**
     * Every capture test uses brightness 128, contrast 32 and saturation 32, and varies only the
     * sensor.
     */
    private void start(int sensorId) {
        CaptureDevice.attach(usbManager, sensorId, 128, 32, 32);
        start();
    }

    private void start() {
        galnoria = new GALNORIA(usbManager);
        galnoria.init();
        // The first capture_start must succeed; captureStartLoadsTheSensorTables shows that a
        // second call on a running capture returns false.
        assertTrue(galnoria.capture_start());
    }

    @After
    public void stop() {
        if (galnoria != null) {
            // Ends each test's capture; the null check skips tests whose start() never ran.
            galnoria.capture_stop();
        }
    }

    /**
     * Polls every 5 ms until the thread is WAITING. A thread in TIMED_WAITING does not count, and
     * the loop never ends if the thread never blocks.
     */
    private static void waitUntilBlocked(Thread thread) throws InterruptedException {
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
    }

    @Test
    public void captureStartLoadsTheSensorTables() {
        start(0xC4);
        assertFalse(galnoria.capture_start());
        // The first frame comes only after setupCapture has run.
        galnoria.read_video_data(new byte[1000000]);
        // These are values that capture_start is expected to have written for sensor 0xC4. Bridge
        // registers are read through EM2800_ReadByte and chip 138 through I2cRead.
        assertEquals(14, galnoria.OEMSDK_EM2800_ReadByte(80));
        assertEquals(112, galnoria.OEMSDK_EM2800_ReadByte(18));
        assertEquals(128, galnoria.OEMSDK_I2cRead(138, 243));
        assertEquals(56, galnoria.OEMSDK_I2cRead(138, 39));
        assertEquals(1, galnoria.OEMSDK_I2cRead(138, 12));
    }

    @Test
    public void transportStreamCarriesTheDriversTablesVideoAndAac() {
        start(0x80);
        byte[] ts = new byte[54520];
        // The poll thread's first sample rate is a change from none: it stops the stream once.
        assertEquals(0, galnoria.read_ts_data(ts));
        int video = 0;
        int audio = 0;
        boolean pat = false;
        boolean pmt = false;
        for (int read = 0; read < 3; read++) {
            // After the first zero-length read, every read is expected to fill the buffer
            // completely, with 290 packets.
            assertEquals(54520, galnoria.read_ts_data(ts));
            for (int at = 0; at < ts.length; at += 188) {
                assertEquals(0x47, ts[at]);
                int pid = (ts[at + 1] & 0x1f) << 8 | ts[at + 2] & 255;
                boolean unitStart = (ts[at + 1] & 0x40) != 0;
                if (pid == 0) {
                    // A PAT packet carries its section from offset 5, after the header and the
                    // pointer field at offset 4.
                    assertArrayEquals(galnoria.patSection, Arrays.copyOfRange(ts, at + 5, at + 21));
                    pat = true;
                } else if (pid == 0x10) {
                    assertArrayEquals(galnoria.pmtSection, Arrays.copyOfRange(ts, at + 5, at + 31));
                    pmt = true;
                } else if (pid == 0x11 && unitStart) {
                    assertArrayEquals(galnoria.accessUnitDelimiter, Arrays.copyOfRange(ts, at + 22, at + 28));
                    video++;
                } else if (pid == 0x22 && unitStart) {
                    // Offsets 4-6 hold the PES prefix 00 00 01 and offset 7 holds stream id 0xC0.
                    // At 18-19 the ADTS header begins with 0xFF 0xF1, which is the sync word,
                    // MPEG-4 and no CRC.
                    assertEquals((byte) 0xC0, ts[at + 7]);
                    assertEquals((byte) 0xFF, ts[at + 18]);
                    assertEquals((byte) 0xF1, ts[at + 19]);
                    audio++;
                }
            }
        }
        // All four kinds of packet must appear somewhere in the three reads.
        assertTrue(pat && pmt && video > 0 && audio > 0);
    }

    @Test
    public void stopTsStreamWakesABlockedReaderWithZero() throws Exception {
        start(0x80);
        byte[] ts = new byte[54520];
        // Reads until one returns data, which consumes the zero-length read caused by the first
        // stop.
        while (galnoria.read_ts_data(ts) == 0) {
            // The poll thread's first stop.
        }
        AtomicLong result = new AtomicLong(-1);
        Thread reader = new Thread(() -> result.set(galnoria.read_ts_data(ts)));
        // Stopping the stream before the reader starts leaves it nothing to read, so it blocks.
        // The second stop is then expected to wake it with 0.
        galnoria.stop_ts_stream();
        reader.start();
        waitUntilBlocked(reader);
        galnoria.stop_ts_stream();
        // The join has a 5-second timeout, so a reader that stays blocked leaves -1 in result and
        // fails the assert instead of hanging the test.
        reader.join(5000);
        assertEquals(0, result.get());
    }

    @Test
    public void aacTimestampsAt44100HzTakeTheShortStepEveryFifthFrame() {
        start(0xB8);
        byte[] ts = new byte[54520];
        // With sensor 0xB8 the very first read is expected to return a full block.
        assertEquals(54520, galnoria.read_ts_data(ts));
        // What the poll thread stores when the source turns to 44.1 kHz: the encoder restarts.
        synchronized (GALNORIA.CONFIG_LOCK) {
            galnoria.audioSampleRate = 44100;
        }
        List<Long> steps = new ArrayList<>();
        long last = -1;
        for (int read = 0; read < 6; read++) {
            assertEquals(54520, galnoria.read_ts_data(ts));
            for (int at = 0; at < ts.length; at += 188) {
                // Matches packets on PID 0x22 with the unit-start flag set. The mask 0x5f ignores
                // the error bit 0x80 and the priority bit 0x20 and requires the high PID bits to
                // be zero.
                if (ts[at + 2] == 0x22 && (ts[at + 1] & 0x5f) == 0x40) {
                    // Rebuilds the 33-bit PTS from PES bytes 9-13 and drops the marker bits. Byte
                    // 13 bits 3-1 become PTS bits 32-30, byte 14 becomes bits 29-22, byte 15 bits
                    // 7-1 become 21-15, byte 16 becomes 14-7 and byte 17 bits 7-1 become 6-0.
                    long pts = (long) (ts[at + 13] & 14) << 29 | (ts[at + 14] & 255) << 22
                            | (ts[at + 15] & 254) << 14 | (ts[at + 16] & 255) << 7 | (ts[at + 17] & 254) >> 1;
                    if (last >= 0) {
                        steps.add(pts - last);
                    }
                    last = pts;
                }
            }
        }
        // 1024 samples at 44.1 kHz last 2089.8 ticks of 90 kHz: four steps of 2090, then one of 2089.
        int first = steps.indexOf(2089L);
        // Requires ten more steps after the first short one so that two full five-step cycles can
        // be checked.
        assertTrue(first >= 0 && steps.size() > first + 10);
        for (int k = 1; k <= 10; k++) {
            // Five frames take 5 × 1024 × 90000 / 44100 ≈ 10449 ticks, which is 4 × 2090 + 2089.
            assertEquals(k % 5 == 0 ? 2089 : 2090, (long) steps.get(first + k));
        }
    }

    // A device whose interface has no bulk IN endpoint: no stream ever arrives, and no poll thread
    // stops the TS stream.
    private void startWithoutBulkEndpoint() {
        CaptureDevice.attach(usbManager, 0xB8, 128, 32, 32);
        // Takes the first device in the list and empties its interface 0 before start(), so the
        // driver finds no bulk IN endpoint.
        usbManager.getDeviceList().values().iterator().next().getInterface(0).setEndpoints(new UsbEndpoint[0]);
        start();
    }

    @Test
    public void captureWithoutABulkEndpointDropsTheConnection() throws Exception {
        startWithoutBulkEndpoint();
        // Waits up to 100 × 50 ms for register 27 to read 0. The device sets that register to 3,
        // and a GALNORIA without a connection reads every register as 0.
        for (int tries = 0; tries < 100 && galnoria.reg_read(27) != 0; tries++) {
            Thread.sleep(50);
        }
        assertEquals(0, galnoria.reg_read(27));
    }

    @Test
    public void captureStopReturnsZerosToBlockedTsAndAudioReaders() throws Exception {
        startWithoutBulkEndpoint();
        AtomicLong tsResult = new AtomicLong(-1);
        // A plain array is enough because join makes the reader thread's writes visible to this
        // thread.
        long[] audioResult = new long[] {-1, -1};
        Thread tsReader = new Thread(() -> tsResult.set(galnoria.read_ts_data(new byte[54520])));
        Thread audioReader = new Thread(() -> System.arraycopy(
                galnoria.read_audio_data(new byte[1920]), 0, audioResult, 0, 2));
        tsReader.start();
        audioReader.start();
        waitUntilBlocked(tsReader);
        waitUntilBlocked(audioReader);
        assertTrue(galnoria.capture_stop());
        tsReader.join(5000);
        audioReader.join(5000);
        assertEquals(0, tsResult.get());
        assertArrayEquals(new long[] {0, 0}, audioResult);
    }

    @Test
    public void videoFramesAreWholeAccessUnitsWithTheirPts() {
        start(0x80);
        byte[] frame = new byte[1000000];
        // The copy keeps the first frame's PTS as the base for the next three frames.
        long[] first = galnoria.read_video_data(frame).clone();
        for (int n = 1; n <= 3; n++) {
            long[] info = galnoria.read_video_data(frame);
            // Each frame is expected to be 3504 bytes, beginning with the 00 00 00 01 start code
            // and spaced 3000 ticks of 90 kHz apart, which is 30 frames per second.
            assertEquals(3504, info[0]);
            assertEquals(first[1] + 3000 * n, info[1]);
            assertEquals(0, info[2]);
            assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(frame, 4));
        }
    }

    @Test
    public void audioFramesAreLittleEndianPcm() {
        start(0x80);
        byte[] frame = new byte[1920];
        long firstPts = galnoria.read_audio_data(frame)[1];
        long[] info = galnoria.read_audio_data(frame);
        // 960 bytes are 240 four-byte stereo samples, which last 5 ms at 48 kHz. That is 450 ticks
        // of 90 kHz, the grid that the PTS check uses.
        assertEquals(960, info[0]);
        // The ring overwrites a slow reader, so only the frame grid is certain.
        assertTrue(info[1] != firstPts && (info[1] - firstPts) % 450 == 0);
        // A 1 kHz tone at 48 kHz moves little from one sample to the next in the right byte order.
        int peak = 0;
        // Steps 4 bytes at a time through one channel's 16-bit samples. The bound at + 6 <= 960
        // keeps the next sample's bytes inside the frame.
        for (int at = 0; at + 6 <= 960; at += 4) {
            // The low byte is masked and the high byte keeps its sign, which gives a signed
            // little-endian sample.
            short sample = (short) (frame[at] & 255 | frame[at + 1] << 8);
            short next = (short) (frame[at + 4] & 255 | frame[at + 5] << 8);
            assertTrue(Math.abs(next - sample) < 1100);
            peak = Math.max(peak, Math.abs(sample));
        }
        // A peak above 4000 rules out a silent frame.
        assertTrue(peak > 4000);
    }

    @Test
    public void captureStopReturnsZerosToABlockedReaderAndDropsTheConnection() throws Exception {
        start(0x80);
        // Each slot starts at -1, so a reader that never returns fails the comparison with zeros.
        long[] result = new long[] {-1, -1, -1};
        Thread reader = new Thread(() -> System.arraycopy(
                galnoria.read_video_data(new byte[1000000]), 0, result, 0, 3));
        reader.start();
        waitUntilBlocked(reader);
        assertTrue(galnoria.capture_stop());
        reader.join(5000);
        assertArrayEquals(new long[] {0, 0, 0}, result);
        assertFalse(galnoria.capture_stop());
        // Register 27 reads 0 once the connection is gone.
        assertEquals(0, galnoria.reg_read(27));
    }
}
