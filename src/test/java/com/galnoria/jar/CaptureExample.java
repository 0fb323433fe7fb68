/*
 * Drives the capture path end to end against a CaptureDevice with sensor 0x80 and prints what it
 * sees instead of asserting. It opens and starts the device, then reads transport-stream blocks
 * until at least 300000 bytes have arrived. Along the way it counts packets per PID, checks the
 * first PAT and PMT against the driver's own tables, and counts video unit starts and ADTS frames.
 * It then takes five video frames and five audio frames and stops the capture.
 */
package com.galnoria.jar;

import android.hardware.usb.UsbManager;

import com.galnoria.stubs.CaptureDevice;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app would use it, against the stand-in device with sensor 0x80
 * (IT6604 + TI5150): open it, capture, read the transport stream, video and audio frames, stop.
 * Run it with: mvn -B test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void run() {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Sensor 0x80, then brightness 128, contrast 32 and saturation 32, which attach stores in
        // the device's EEPROM for init to read.
        CaptureDevice.attach(usbManager, 0x80, 128, 32, 32);
        GALNORIA galnoria = new GALNORIA(usbManager);
        System.out.println("init: sensor code " + galnoria.init());
        int[] resolution = galnoria.read_cur_resolution();
        System.out.println("resolution: " + resolution[0] + " x " + resolution[1]);
        System.out.println("capture_start: " + galnoria.capture_start());

        // 54520 is 290 × 188, a whole number of TS packets per read.
        byte[] ts = new byte[54520];
        Map<Integer, Integer> packetsPerPid = new TreeMap<>();
        int total = 0;
        int bad = 0;
        int videoStarts = 0;
        int videoStartsWithDelimiter = 0;
        int adtsFrames = 0;
        byte[] pat = null;
        byte[] pmt = null;
        // With full 54520-byte reads this takes six reads (6 × 54520 = 327120), because five give
        // only 272600.
        while (total < 300000) {
            int length = galnoria.read_ts_data(ts);
            // A zero-length read adds nothing to the total, so the loop just reads again.
            if (length == 0) {
                System.out.println("read_ts_data: 0 (the TS stream was stopped), reading again");
                continue;
            }
            total += length;
            // The loop steps whole 188-byte packets; any partial packet at the end of a read is
            // not examined.
            for (int at = 0; at + 188 <= length; at += 188) {
                if (ts[at] != 0x47) {
                    bad++;
                    continue;
                }
                // The 13-bit PID is the low 5 bits of byte 1 followed by byte 2. For example,
                // bytes 0x40 and 0x22 give PID 0x22.
                int pid = (ts[at + 1] & 0x1f) << 8 | ts[at + 2] & 255;
                // Bit 0x40 of byte 1 is the payload-unit-start flag.
                boolean unitStart = (ts[at + 1] & 0x40) != 0;
                packetsPerPid.merge(pid, 1, Integer::sum);
                if (pid == 0 && pat == null) {
                    // Only the first PAT and PMT are kept. Their sections start at offset 5, after
                    // the 4-byte header and the pointer field, and run 16 and 26 bytes.
                    pat = Arrays.copyOfRange(ts, at + 5, at + 21);
                } else if (pid == 0x10 && pmt == null) {
                    pmt = Arrays.copyOfRange(ts, at + 5, at + 31);
                } else if (pid == 0x11 && unitStart) {
                    videoStarts++;
                    if (Arrays.equals(Arrays.copyOfRange(ts, at + 22, at + 28), galnoria.accessUnitDelimiter)) {
                        videoStartsWithDelimiter++;
                    }
                } else if (pid == 0x22 && unitStart && ts[at + 18] == (byte) 0xFF
                        && (ts[at + 19] & 0xF0) == 0xF0) {
                    adtsFrames++;
                }
            }
        }
        System.out.println("TS: " + total + " bytes, " + total / 188 + " packets, " + bad
                + " without the sync byte; packets per PID " + packetsPerPid);
        System.out.println("PAT is GALNORIA's table: " + Arrays.equals(pat, galnoria.patSection)
                + ", PMT is GALNORIA's table: " + Arrays.equals(pmt, galnoria.pmtSection));
        System.out.println("video unit starts: " + videoStarts + ", with the access-unit delimiter: "
                + videoStartsWithDelimiter + "; ADTS frames on 0x22: " + adtsFrames);

        byte[] video = new byte[1000000];
        // Starts at -1 so that the first frame prints no PTS step.
        long lastPts = -1;
        for (int i = 0; i < 5; i++) {
            // The call returns the frame length in frame[0] and its PTS in frame[1].
            long[] frame = galnoria.read_video_data(video);
            System.out.println("video frame: " + frame[0] + " bytes, starts " + String.format(
                    "%02x %02x %02x %02x %02x", video[0], video[1], video[2], video[3], video[4])
                    + (lastPts < 0 ? "" : ", PTS step " + (frame[1] - lastPts)));
            lastPts = frame[1];
        }
        // The buffer holds 1920 bytes, while CaptureTest expects each audio frame to be 960 bytes.
        byte[] audio = new byte[1920];
        for (int i = 0; i < 5; i++) {
            long[] frame = galnoria.read_audio_data(audio);
            System.out.println("audio frame: " + frame[0] + " bytes, PTS " + frame[1]);
        }
        System.out.println("capture_stop: " + galnoria.capture_stop());
    }
}
