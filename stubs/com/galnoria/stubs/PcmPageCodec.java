package com.galnoria.stubs;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the platform's AAC encoder, which Robolectric lacks. It is not AAC: each 4096-byte
 * page of 16-bit stereo PCM becomes a 512-byte frame, one byte per pair of stereo samples (the
 * high byte of their summed left channels), short enough to fit behind the ADTS header in the
 * driver's 1024-byte PES buffer.
 */
final class PcmPageCodec implements ShadowMediaCodec.CodecConfig.Codec {
    static final int PAGE_SIZE = 4096;
    static final int FRAME_SIZE = PAGE_SIZE / 8;

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 8 && out.hasRemaining()) {
            short first = Short.reverseBytes(in.getShort());
            in.getShort();
            short second = Short.reverseBytes(in.getShort());
            in.getShort();
            out.put((byte) ((first + second) >> 9));
        }
    }
}
