/*
 * Polls the library every 100 ms while capturing is set: on INPUT_SRC_4 it pulls a TS packet
 * whenever OEMSDK_timer reports true, and it stops the TS stream when the audio sample rate
 * changes to a positive value.
 */
package com.galnoria.jar;

final class PollThread extends Thread {
    final GALNORIA library;

    PollThread(GALNORIA lib) {
        this.library = lib;
    }

    @Override
    public final void run() {
        while (this.library.capturing) {
            synchronized (GALNORIA.FRONTEND_LOCK) {
                if (this.library.inputSource == GALNORIA.INPUT_SRC_4 && this.library.OEMSDK_timer()) {
                    this.library.get_ts_packet();
                }
            }
            synchronized (GALNORIA.CONFIG_LOCK) {
                this.library.audioSampleRate = this.library.OEMSDK_get_audiosamplerate(this.library.sensorType, this.library.inputSource);
                // A zero or negative rate is still stored as the last rate, so 48000, then 0, then
                // 48000 stops the stream on the third poll.
                if (this.library.lastAudioSampleRate != this.library.audioSampleRate && this.library.audioSampleRate > 0) {
                    this.library.stop_ts_stream();
                }
                this.library.lastAudioSampleRate = this.library.audioSampleRate;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
