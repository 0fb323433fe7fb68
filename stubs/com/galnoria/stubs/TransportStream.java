package com.galnoria.stubs;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the capture device's bulk stream: blocks of a 4-byte header and 87 MPEG-TS packets,
 * each handed out once its stream time has come, so the stream runs in real time. The packets come
 * in stream-time order, with a continuity counter per PID: a PAT (PID 0) and a PMT (PID 0x10) every
 * 100 ms; H.264 on PID 0x11 at 30 fps, one PES per frame over VIDEO_PACKETS packets that each carry
 * an 8-byte adaptation field, an SPS every 15th frame and a slice otherwise; and, for sensors with
 * audio, 48 kHz stereo 16-bit big-endian PCM (a 1 kHz tone) on PID 0x22, one 960-byte frame every
 * 450 ticks of the 90 kHz clock.
 */
final class TransportStream {
    static final int BLOCK_SIZE = 4 + 87 * 188;
    static final int VIDEO_PACKETS = 20;
    private static final long START = 90000;

    private final boolean audio;
    private final int[] continuity = new int[0x2000];
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    private long psiTime = START;
    private long videoTime = START;
    private long audioTime = START;
    private int videoFrame;
    private int audioFrame;
    private long startNanos = -1;

    TransportStream(boolean audio) {
        this.audio = audio;
    }

    /** Fills the buffer with the next block once it is due; -1 when the wait is interrupted. */
    synchronized int read(byte[] buffer, int length) {
        if (length < BLOCK_SIZE) {
            return -1;
        }
        while (packets.size() < 87) {
            nextEvent();
        }
        long now = System.nanoTime();
        if (startNanos < 0) {
            startNanos = now;
        }
        Arrays.fill(buffer, 0, 4, (byte) 0);
        long due = 0;
        for (int k = 0; k < 87; k++) {
            System.arraycopy(packets.poll(), 0, buffer, 4 + k * 188, 188);
            due = times.poll();
        }
        long waitMillis = (startNanos + (due - START) * 1000000000L / 90000 - now) / 1000000;
        try {
            if (waitMillis > 0) {
                Thread.sleep(waitMillis);
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return BLOCK_SIZE;
    }

    private void nextEvent() {
        long next = Math.min(psiTime, Math.min(videoTime, audio ? audioTime : Long.MAX_VALUE));
        if (next == psiTime) {
            psi();
            psiTime += 9000;
        } else if (next == videoTime) {
            video();
            videoTime += 3000;
        } else {
            audio();
            audioTime += 450;
        }
    }

    // The device's own tables: program 1 on PMT PID 0x10, with H.264 on 0x11 and LPCM on 0x22.
    private void psi() {
        byte[] pat = packet(0, true, false, psiTime);
        byte[] table = {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xE0, 0x10};
        section(pat, table);
        byte[] pmt = packet(0x10, true, false, psiTime);
        table = new byte[] {0x02, (byte) 0xB0, 0x17, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) 0xE0, 0x11, (byte) 0xF0, 0x00, 0x1B, (byte) 0xE0, 0x11, (byte) 0xF0, 0x00,
                (byte) 0x80, (byte) 0xE0, 0x22, (byte) 0xF0, 0x00};
        section(pmt, table);
    }

    // Pointer field 0, the section, its CRC-32/MPEG-2, then 0xFF stuffing.
    private static void section(byte[] packet, byte[] table) {
        Arrays.fill(packet, 4, 188, (byte) 0xFF);
        packet[4] = 0;
        System.arraycopy(table, 0, packet, 5, table.length);
        int crc = 0xFFFFFFFF;
        for (byte b : table) {
            crc ^= (b & 255) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
        }
        for (int k = 0; k < 4; k++) {
            packet[5 + table.length + k] = (byte) (crc >>> (24 - 8 * k));
        }
    }

    private void video() {
        long pts = videoTime;
        for (int n = 0; n < VIDEO_PACKETS; n++) {
            byte[] packet = packet(0x11, n == 0, true, pts);
            packet[4] = 7;
            Arrays.fill(packet, 12, 188, (byte) (1 + (videoFrame + n) % 255));
            if (n == 0) {
                // PCR 4500 ticks ahead of the PTS, then a PES header with 2 stuffing bytes.
                long pcr = pts - 4500;
                packet[5] = 0x10;
                packet[6] = (byte) (pcr >> 25);
                packet[7] = (byte) (pcr >> 17);
                packet[8] = (byte) (pcr >> 9);
                packet[9] = (byte) (pcr >> 1);
                packet[10] = (byte) ((pcr & 1) << 7 | 0x7E);
                packet[11] = 0;
                byte[] header = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 7};
                System.arraycopy(header, 0, packet, 12, header.length);
                pts(packet, 21, pts);
                packet[26] = (byte) 0xFF;
                packet[27] = (byte) 0xFF;
                byte[] nal = {0, 0, 0, 1, (byte) (videoFrame % 15 == 0 ? 0x67 : 0x41)};
                System.arraycopy(nal, 0, packet, 28, nal.length);
            } else {
                packet[5] = 0;
                Arrays.fill(packet, 6, 12, (byte) 0xFF);
            }
        }
        videoFrame++;
    }

    // A unit start with 164 bytes from byte 24, four packets of 184 and one of 60.
    private void audio() {
        byte[] pcm = new byte[960];
        for (int s = 0; s < 480; s++) {
            int sample = audioFrame * 240 + s / 2;
            short value = (short) (8000 * Math.sin(2 * Math.PI * sample / 48));
            pcm[2 * s] = (byte) (value >> 8);
            pcm[2 * s + 1] = (byte) value;
        }
        byte[] first = packet(0x22, true, false, audioTime);
        byte[] header = {0, 0, 1, (byte) 0xC0, 0x03, (byte) 0xCE, (byte) 0x80, (byte) 0x80, 11};
        System.arraycopy(header, 0, first, 4, header.length);
        pts(first, 13, audioTime);
        Arrays.fill(first, 18, 24, (byte) 0xFF);
        System.arraycopy(pcm, 0, first, 24, 164);
        for (int n = 0; n < 4; n++) {
            System.arraycopy(pcm, 164 + 184 * n, packet(0x22, false, false, audioTime), 4, 184);
        }
        byte[] last = packet(0x22, false, true, audioTime);
        last[4] = 123;
        last[5] = 0;
        Arrays.fill(last, 6, 128, (byte) 0xFF);
        System.arraycopy(pcm, 900, last, 128, 60);
        audioFrame++;
    }

    private byte[] packet(int pid, boolean unitStart, boolean adaptation, long time) {
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        packet[1] = (byte) ((unitStart ? 0x40 : 0) | pid >> 8);
        packet[2] = (byte) pid;
        packet[3] = (byte) ((adaptation ? 0x30 : 0x10) | continuity[pid]);
        continuity[pid] = (continuity[pid] + 1) & 15;
        packets.add(packet);
        times.add(time);
        return packet;
    }

    private static void pts(byte[] packet, int at, long pts) {
        packet[at] = (byte) (0x21 | (pts >> 29) & 0x0E);
        packet[at + 1] = (byte) (pts >> 22);
        packet[at + 2] = (byte) ((pts >> 14) & 0xFE | 1);
        packet[at + 3] = (byte) (pts >> 7);
        packet[at + 4] = (byte) ((pts << 1) & 0xFE | 1);
    }
}
