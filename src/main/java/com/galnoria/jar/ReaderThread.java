/*
 * Demultiplexes captured transport-stream data while capturing is set. It takes TS_BLOCK_SIZE
 * chunks from videoBuf, rewrites video packets and forwards them with PAT and PMT packets into
 * tsBuf, and reassembles video and audio payloads into the videoFrames and audioFrames rings.
 * Forwarding waits for a PAT, a PMT, a unit start and the byte pattern that sets spsSeen, and
 * video packets go out one packet late so they can still be patched. Audio is gathered only after
 * two marker video packets, byte-swapped, and also appended to audioBuf with PTS bookkeeping. Each
 * shared buffer is touched under its own lock, and waiting consumers are woken with notify.
 */
package com.galnoria.jar;

import android.util.Log;

import java.util.Arrays;

/**
 * Every local declared in run survives from one chunk to the next, so a frame or packet sequence
 * that spans two chunks is still reassembled.
 */
final class ReaderThread extends Thread {
    final GALNORIA library;

    ReaderThread(GALNORIA lib) {
        this.library = lib;
    }

    @Override
    public final void run() {
        // Bytes of the video frame being built in tmpVideoBuf; the frame is emitted when the next
        // payload start code arrives.
        int tmpVideoOffset = 0;
        // Counts video packets whose payload begins 00 00 00 01 103, capped at 2; reaching 2 sets
        // videoPktStarted, which gates both frame building and tsBuf forwarding.
        int tsStartCount = 0;
        int tmpAudioOffset = 0;
        // Once ccValid is set, this counter replaces the continuity counter of every forwarded
        // video packet, running 0..15 and wrapping to 0.
        int ccCounter = 0;
        boolean ccValid = false;
        boolean videoPktStarted = false;
        boolean audioPktStarted = false;
        // Set when 7 adaptation bytes have been stashed in cpAdp; they are written back into the
        // next forwarded packet that is not a unit start.
        boolean adptSaved = false;
        // Limits one reassembled video frame to 1000000 bytes; a larger frame resets all parsing
        // state.
        byte[] tmpVideoBuf = new byte[1000000];
        byte[] tsPacket = new byte[GALNORIA.TS_WINDOW_SIZE];
        // Audio staging holds up to 1920 bytes, although each frame is cut or padded to 960, e.g.
        // one 164-byte start packet, four 184-byte packets and one 60-byte tail (164 + 736 + 60).
        byte[] tmpAudioBuf = new byte[1920];
        byte[] audioPcm = new byte[1920];
        byte[] tsCCPacket = new byte[GALNORIA.TS_PACKET_SIZE];
        byte[] shiftBuf = new byte[GALNORIA.TS_PACKET_SIZE];
        // Holds the delayed video packet; a first byte other than 71 means nothing is pending,
        // which is the state after each reset.
        byte[] prevPacket = new byte[GALNORIA.TS_PACKET_SIZE];
        // Saved copy of adaptation bytes 5..11 from a nulled or unit-start packet.
        byte[] cpAdp = new byte[7];
        // PTS of the video frame being built, zeroed when that frame is emitted.
        long pvpts = 0;
        // PTS of the audio frame being built; it is overwritten only after the previous frame has
        // been flushed.
        long paudio = 0;
        long lastAudioPts = 0;
        Arrays.fill(prevPacket, (byte) 0);
        while (this.library.capturing) {
            // Only whole TS_BLOCK_SIZE chunks are taken; with less data the outer loop checks
            // again at once.
            if (this.library.videoBufFill >= GALNORIA.TS_BLOCK_SIZE) {
                int i;
                synchronized (GALNORIA.VIDEO_BUF_LOCK) {
                    // Copy the chunk and shift the remainder to the front under the same lock, so
                    // videoBufFill and the buffer contents never disagree for the writer.
                    System.arraycopy(this.library.videoBuf, 0, tsPacket, 0, GALNORIA.TS_BLOCK_SIZE);
                    this.library.videoBufFill -= GALNORIA.TS_BLOCK_SIZE;
                    System.arraycopy(this.library.videoBuf, GALNORIA.TS_BLOCK_SIZE, this.library.videoBuf, 0, this.library.videoBufFill);
                }
                // Packets start 4 bytes into the chunk and sit 188 bytes apart. Stopping 4 bytes
                // short of the end keeps i+187 inside tsPacket only if TS_BLOCK_SIZE leaves room
                // for the last full packet.
                for (i = 4; i < GALNORIA.TS_BLOCK_SIZE - 4; i += 188) {
                    synchronized (GALNORIA.TS_BUF_LOCK) {
                        // Until two marker video packets have been seen and a reader has started,
                        // the rewriting state is reset and nothing goes to tsBuf; the frame
                        // reassembly further down still runs.
                        if (!videoPktStarted || !this.library.tsReadStarted) {
                            Arrays.fill(prevPacket, (byte) 0);
                            Arrays.fill(cpAdp, (byte) 0);
                            ccCounter = 0;
                            ccValid = false;
                            adptSaved = false;
                        } else {
                            // On overflow tsBuf is discarded by resetting its fill to zero instead
                            // of waiting for the reader.
                            if (this.library.tsBufFill >= GALNORIA.TS_BUF_SIZE) {
                                if (GALNORIA.DEBUG_LOG) {
                                    Log.d("eMPIA Lib", "new_ts_buf Overflow!!!");
                                }
                                this.library.tsBufFill = 0;
                            }
                            // 71 is the TS sync byte; a third byte of 0 marks the PAT, which is
                            // patched by fillPatPacket and forwarded at once.
                            if (tsPacket[i] == (byte) 71 && tsPacket[i + 2] == (byte) 0) {
                                this.library.fillPatPacket(tsPacket, i);
                                System.arraycopy(tsPacket, i, this.library.tsBuf, this.library.tsBufFill, GALNORIA.TS_PACKET_SIZE);
                                this.library.tsBufFill += GALNORIA.TS_PACKET_SIZE;
                                this.library.patSent = true;
                            }
                            // PMT packets are forwarded only after a PAT has gone out, so a reader
                            // sees the tables in that order.
                            if (this.library.patSent && tsPacket[i] == (byte) 71 && tsPacket[i + 2] == (byte) 16) {
                                this.library.fillPmtPacket(tsPacket, i);
                                System.arraycopy(tsPacket, i, this.library.tsBuf, this.library.tsBufFill, GALNORIA.TS_PACKET_SIZE);
                                this.library.tsBufFill += GALNORIA.TS_PACKET_SIZE;
                                this.library.pmtSent = true;
                            }
                            // This thread only ever sets these flags, so once latched they stay
                            // set across later resets of the local state.
                            if (this.library.patSent && this.library.pmtSent) {
                                // 64 is the payload_unit_start bit of the second header byte.
                                if ((tsPacket[i + 1] & 64) == 64) {
                                    this.library.unitStartSeen = true;
                                }
                                if (tsPacket[i + 2] == (byte) 17 && this.library.unitStartSeen) {
                                    this.library.videoPidSeen = true;
                                }
                                // Bytes 28..32 are checked for the start code 00 00 00 01 followed
                                // by 103 before video is forwarded.
                                if (this.library.videoPidSeen && tsPacket[i + 28] == (byte) 0 && tsPacket[i + 29] == (byte) 0 && tsPacket[i + 30] == (byte) 0 && tsPacket[i + 31] == (byte) 1 && tsPacket[i + 32] == (byte) 103) {
                                    this.library.spsSeen = true;
                                }
                            }
                            // Video packets go to tsBuf only after PAT, PMT and the spsSeen
                            // pattern have all been seen.
                            if (this.library.patSent && this.library.pmtSent && this.library.spsSeen && tsPacket[i] == (byte) 71 && tsPacket[i + 2] == (byte) 17) {
                                // A video packet whose last 176 bytes are all zero is turned into a null packet
                                int zeroCount = 0;
                                // Scans back from byte 187; 176 zeros means bytes 12..187 carry no
                                // data.
                                while (tsPacket[(i + 187) - zeroCount] == (byte) 0) {
                                    zeroCount++;
                                    if (zeroCount == 176) {
                                        tsPacket[i + 1] = (byte) 31;
                                        tsPacket[i + 2] = (byte) -1;
                                        // Before the packet is nulled, nonzero adaptation bytes
                                        // 5..11 are saved so the next forwarded packet receives
                                        // them.
                                        if (tsPacket[i + 5] != (byte) 0) {
                                            System.arraycopy(tsPacket, i + 5, cpAdp, 0, 7);
                                            adptSaved = true;
                                        }
                                        // The first nulled packet seeds the counter, so if it
                                        // carried 7 the next forwarded video packet gets 7, then
                                        // 8.
                                        if (!ccValid) {
                                            ccValid = true;
                                            ccCounter = tsPacket[i + 3] & 15;
                                        }
                                        break;
                                    }
                                }
                                // Nulled packets are dropped: they are neither forwarded nor kept
                                // in prevPacket.
                                if (!(tsPacket[i + 1] == (byte) 31 && tsPacket[i + 2] == (byte) -1)) {
                                    // Output runs one packet behind: prevPacket holds the previous
                                    // video packet and is flushed only when the next one arrives,
                                    // so a packet can still be patched before it is sent.
                                    if (prevPacket[0] == (byte) 71) {
                                        // When the incoming packet starts a unit, the pending one
                                        // ends a unit and its trailing zeros become stuffing;
                                        // otherwise it is flushed unchanged.
                                        if (tsPacket[i] == (byte) 71 && tsPacket[i + 1] == (byte) 64) {
                                            // Move trailing zero bytes of the previous packet into adaptation stuffing
                                            if (prevPacket[1] == (byte) 64) {
                                                int tmpCCLostPktBytes = 0;
                                                // Trailing zero bytes are lost payload. Shifting the
                                                // payload right and filling the front with 0xFF
                                                // stuffing keeps a valid 188-byte packet. Example:
                                                // 10 zeros with prevPacket[1]==64 give an adaptation
                                                // length of 11, and 10 stuffing bytes at offsets
                                                // 6..15.
                                                while (prevPacket[187 - tmpCCLostPktBytes] == (byte) 0) {
                                                    tmpCCLostPktBytes++;
                                                }
                                                if (tmpCCLostPktBytes > 0) {
                                                    System.arraycopy(prevPacket, 6, shiftBuf, 0, 182 - tmpCCLostPktBytes);
                                                    prevPacket[4] = (byte) (tmpCCLostPktBytes + 1);
                                                    prevPacket[5] = (byte) 0;
                                                    for (int j = 0; j < tmpCCLostPktBytes; j++) {
                                                        prevPacket[j + 6] = (byte) -1;
                                                    }
                                                    System.arraycopy(shiftBuf, 0, prevPacket, tmpCCLostPktBytes + 6, 182 - tmpCCLostPktBytes);
                                                }
                                            } else {
                                                // Here the pending packet already has 7 adaptation
                                                // bytes, so stuffing starts at offset 12 and the
                                                // length is zeros + 7; e.g. 10 zeros give length 17,
                                                // stuffing at 12..21 and payload moved to 22..187.
                                                int tmpCCLostPktBytes = 0;
                                                while (prevPacket[187 - tmpCCLostPktBytes] == (byte) 0) {
                                                    tmpCCLostPktBytes++;
                                                }
                                                if (tmpCCLostPktBytes > 0) {
                                                    System.arraycopy(prevPacket, 12, shiftBuf, 0, 176 - tmpCCLostPktBytes);
                                                    prevPacket[4] = (byte) (tmpCCLostPktBytes + 7);
                                                    for (int j = 0; j < tmpCCLostPktBytes; j++) {
                                                        prevPacket[j + 12] = (byte) -1;
                                                    }
                                                    System.arraycopy(shiftBuf, 0, prevPacket, tmpCCLostPktBytes + 12, 176 - tmpCCLostPktBytes);
                                                }
                                            }
                                            System.arraycopy(prevPacket, 0, this.library.tsBuf, this.library.tsBufFill, GALNORIA.TS_PACKET_SIZE);
                                            this.library.tsBufFill += GALNORIA.TS_PACKET_SIZE;
                                        } else {
                                            System.arraycopy(prevPacket, 0, this.library.tsBuf, this.library.tsBufFill, GALNORIA.TS_PACKET_SIZE);
                                            this.library.tsBufFill += GALNORIA.TS_PACKET_SIZE;
                                        }
                                    }
                                    if (tsPacket[i] == (byte) 71 && tsPacket[i + 1] == (byte) 64) {
                                        // Payload-unit-start packets have their 7 adaptation bytes
                                        // removed and saved, and the adaptation length is forced
                                        // to 1. The packet is rebuilt with the 6-byte
                                        // accessUnitDelimiter spliced in at offset 22.
                                        if (tsPacket[i + 5] != (byte) 0) {
                                            System.arraycopy(tsPacket, i + 5, cpAdp, 0, 7);
                                            tsPacket[i + 5] = (byte) 0;
                                            adptSaved = true;
                                        }
                                        tsPacket[i + 4] = (byte) 1;
                                        System.arraycopy(tsPacket, i, tsCCPacket, 0, 6);
                                        // Bytes 12..27 move down to 6..21, closing the gap left by
                                        // dropping adaptation bytes 6..11, so the delimiter fits
                                        // at 22..27 and the packet stays 188 bytes.
                                        System.arraycopy(tsPacket, i + 12, tsCCPacket, 6, 16);
                                        System.arraycopy(this.library.accessUnitDelimiter, 0, tsCCPacket, 22, 6);
                                        System.arraycopy(tsPacket, i + 28, tsCCPacket, 28, 160);
                                        System.arraycopy(tsCCPacket, 0, tsPacket, i, 188);
                                    }
                                    // Saved adaptation bytes are restored into the next packet
                                    // that is not a unit start, and the flag is cleared so they
                                    // are used once.
                                    if (adptSaved && tsPacket[i + 1] != (byte) 64) {
                                        adptSaved = false;
                                        System.arraycopy(cpAdp, 0, tsPacket, i + 5, 7);
                                    }
                                    if (ccValid) {
                                        // The upper nibble of byte 3 is kept and the lower four
                                        // bits are replaced by the running counter.
                                        tsPacket[i + 3] = (byte) ((tsPacket[i + 3] & 255) & 240 | ccCounter);
                                        ccCounter++;
                                        if (ccCounter == 16) {
                                            ccCounter = 0;
                                        }
                                    }
                                    // The rewritten packet becomes the pending one and is flushed
                                    // when the next video packet arrives.
                                    System.arraycopy(tsPacket, i, prevPacket, 0, GALNORIA.TS_PACKET_SIZE);
                                }
                            }
                            // The reader is woken only after TS_FLUSH_THRESHOLD bytes have built
                            // up and it is waiting; notify must run inside this synchronized
                            // block.
                            if (this.library.tsBufFill >= GALNORIA.TS_FLUSH_THRESHOLD && this.library.tsWaiting) {
                                GALNORIA.TS_BUF_LOCK.notify();
                            }
                        }
                    }
                    // Frame reassembly reads the packet after any in-place rewrite above and runs
                    // outside TS_BUF_LOCK.
                    if (tsPacket[i] == (byte) 71 && tsPacket[i + 2] == (byte) 17) {
                        // tsPacket[i+4] is a signed byte, so a length above 127 makes the offset
                        // negative; the bounds checks below catch that. Example: adaptation length
                        // 1 gives 5 + 1 + 8 + 1 + 7 = 22, the offset where the delimiter was
                        // spliced in.
                        int payloadOffset = 5 + tsPacket[i + 4] + 8 + 1 + 7;
                        // A leading 00 00 00 01 09 48 sequence is skipped, so in the example the
                        // offset moves from 22 to 28.
                        if (payloadOffset >= 0 && payloadOffset + 6 <= 188 && tsPacket[i + payloadOffset] == (byte) 0 && tsPacket[(i + payloadOffset) + 1] == (byte) 0 && tsPacket[(i + payloadOffset) + 2] == (byte) 0 && tsPacket[(i + payloadOffset) + 3] == (byte) 1 && tsPacket[(i + payloadOffset) + 4] == (byte) 9 && tsPacket[(i + payloadOffset) + 5] == (byte) 48) {
                            payloadOffset += 6;
                        }
                        // A start code at the payload offset ends the frame being built and starts
                        // a new one.
                        if (payloadOffset >= 0 && payloadOffset + 5 <= 188 && tsPacket[i + payloadOffset] == (byte) 0 && tsPacket[(i + payloadOffset) + 1] == (byte) 0 && tsPacket[(i + payloadOffset) + 2] == (byte) 0 && tsPacket[(i + payloadOffset) + 3] == (byte) 1) {
                            if (tsPacket[(i + payloadOffset) + 4] == (byte) 103) {
                                if (tsStartCount < 2) {
                                    tsStartCount++;
                                }
                                if (tsStartCount == 2) {
                                    videoPktStarted = true;
                                }
                            }
                            // The frame gathered so far is emitted before this packet's payload is
                            // added.
                            if (tmpVideoOffset > 0) {
                                synchronized (GALNORIA.VIDEO_LOCK) {
                                    int pktIndex = 0;
                                    // Trailing zero bytes are trimmed: a frame of 100 bytes ending
                                    // 5, 0, 0 gives pktIndex 2 and a stored length of 98.
                                    while (tmpVideoBuf[(tmpVideoOffset - 1) - pktIndex] == (byte) 0) {
                                        pktIndex++;
                                        if (tmpVideoBuf[(tmpVideoOffset - 1) - pktIndex] != 0) {
                                            break;
                                        }
                                    }
                                    // The data array of each ring slot must be large enough for a
                                    // trimmed frame.
                                    System.arraycopy(tmpVideoBuf, 0, this.library.videoFrames[this.library.videoWriteIndex].data, 0, tmpVideoOffset - pktIndex);
                                    this.library.videoFrames[this.library.videoWriteIndex].length = tmpVideoOffset - pktIndex;
                                    this.library.videoFrames[this.library.videoWriteIndex].timestamp = pvpts;
                                    if (this.library.videoWaiting) {
                                        GALNORIA.VIDEO_LOCK.notify();
                                    }
                                    // Resetting pvpts and the offset here makes the next frame
                                    // start empty with no timestamp.
                                    pvpts = 0;
                                    tmpVideoOffset = 0;
                                    this.library.videoWriteIndex++;
                                    // Ring index wraps at VIDEO_BUF_COUNT; a slow consumer is
                                    // overwritten, never waited for.
                                    if (this.library.videoWriteIndex == GALNORIA.VIDEO_BUF_COUNT) {
                                        this.library.videoWriteIndex = 0;
                                    }
                                }
                            }
                        }
                        // Video bytes are collected only after two marker packets, so everything
                        // before the second one is skipped.
                        if (videoPktStarted) {
                            // On overflow both video and audio state reset, and two new marker
                            // packets are needed before collection resumes.
                            if (tmpVideoOffset + 160 > 1000000 || tmpVideoOffset + 176 > 1000000) {
                                audioPktStarted = videoPktStarted = false;
                                tsStartCount = 0;
                                tmpVideoOffset = 0;
                                tmpAudioOffset = 0;
                                if (GALNORIA.DEBUG_LOG) {
                                    Log.d("eMPIA Lib", "tmp_video_buf Overflow!!!");
                                }
                            } else if (tsPacket[i + 1] == (byte) 64) {
                                // ptsOffset is the first byte after the adaptation field; with
                                // length 1 it is 7, and the PTS is read from bytes 15..19.
                                int ptsOffset = 5 + (tsPacket[i + 4] & 255) + 1;
                                // The PTS and payload are taken only if every index stays inside
                                // the packet and the frame buffer.
                                if (payloadOffset >= 0 && payloadOffset <= 188 && ptsOffset + 12 < 188 && tmpVideoOffset + (188 - payloadOffset) <= 1000000) {
                                    // 33-bit PES timestamp spread over five bytes
                                    pvpts = (long) (tsPacket[(i + 8) + ptsOffset] & 255 & 14) << 29
                                            | (long) (tsPacket[(i + 9) + ptsOffset] & 255) << 22
                                            | (long) (tsPacket[(i + 10) + ptsOffset] & 255 & 254) << 14
                                            | (long) (tsPacket[(i + 11) + ptsOffset] & 255) << 7
                                            | (long) (tsPacket[(i + 12) + ptsOffset] & 255 & 254) >> 1;
                                    // Everything from the payload offset to the packet end is
                                    // appended; an offset of 28 adds 160 bytes.
                                    System.arraycopy(tsPacket, i + payloadOffset, tmpVideoBuf, tmpVideoOffset, 188 - payloadOffset);
                                    tmpVideoOffset += 188 - payloadOffset;
                                }
                            } else {
                                // Continuation packets add bytes 12..187, skipping the 4-byte
                                // header and the 8 bytes after it, 176 bytes each.
                                System.arraycopy(tsPacket, i + 12, tmpVideoBuf, tmpVideoOffset, 176);
                                tmpVideoOffset += 176;
                            }
                        }
                    }
                    // Audio packets, marked by a third byte of 34, are handled only once video
                    // collection has started.
                    if (tsPacket[i] == (byte) 71 && tsPacket[i + 2] == (byte) 34 && videoPktStarted) {
                        // On overflow the partial audio frame is dropped and collection waits for
                        // the next unit start.
                        if (tmpAudioOffset + 164 > 1920 || tmpAudioOffset + 60 > 1920 || tmpAudioOffset + 184 > 1920) {
                            tmpAudioOffset = 0;
                            audioPktStarted = false;
                            if (GALNORIA.DEBUG_LOG) {
                                Log.d("eMPIA Lib", "tmp_audio_buf Overflow!!!");
                            }
                        } else if (tsPacket[i + 1] == (byte) 64) {
                            if (!audioPktStarted) {
                                audioPktStarted = true;
                            }
                            // The previous frame is flushed with the previous paudio before this
                            // packet's PTS overwrites it below.
                            if (tmpAudioOffset > 0) {
                                // Frames are forced to 960 bytes: a shorter one is padded with the
                                // zeros left by the previous clear, and a longer one is cut.
                                if (tmpAudioOffset != 960) {
                                    if (GALNORIA.DEBUG_LOG) {
                                        Log.d("eMPIA Lib", "tmp_audio_buf_length = " + tmpAudioOffset);
                                    }
                                    tmpAudioOffset = 960;
                                }
                                // Swap the byte order of each 16-bit sample
                                for (int j = 0; j < tmpAudioOffset; j += 2) {
                                    audioPcm[j] = tmpAudioBuf[j + 1];
                                    audioPcm[j + 1] = tmpAudioBuf[j];
                                }
                                synchronized (GALNORIA.AUDIO_BUF_LOCK) {
                                    // audioBuf is fed only while a TS reader is running and the
                                    // tables have been sent; the audioFrames ring below is fed
                                    // regardless.
                                    if (this.library.tsReadStarted && this.library.patSent && this.library.pmtSent) {
                                        // On overflow audioBuf is discarded by resetting its fill
                                        // rather than waiting for the encoder.
                                        if (this.library.audioBufFill >= GALNORIA.AUDIO_BUF_SIZE || this.library.audioBufFill + tmpAudioOffset > GALNORIA.AUDIO_BUF_SIZE) {
                                            if (GALNORIA.DEBUG_LOG) {
                                                Log.d("eMPIA Lib", "pcm_buf Overflow!!!");
                                            }
                                            this.library.audioBufFill = 0;
                                        }
                                        System.arraycopy(audioPcm, 0, this.library.audioBuf, this.library.audioBufFill, tmpAudioOffset);
                                        this.library.audioBufFill += tmpAudioOffset;
                                        // lastAudioPts keeps the previous PTS so audioPtsDrift can
                                        // absorb the gap between the nominal AUDIO_FRAME_DURATION
                                        // and the measured PTS step.
                                        if (this.library.audioPts != -1) {
                                            lastAudioPts = this.library.audioPts;
                                        }
                                        this.library.audioPts = paudio;
                                        if (lastAudioPts != 0) {
                                            // Drift grows by the nominal duration minus the
                                            // measured step, so a step 30 larger than
                                            // AUDIO_FRAME_DURATION lowers the drift by 30.
                                            this.library.audioPtsDrift = (int) (this.library.audioPtsDrift + (GALNORIA.AUDIO_FRAME_DURATION - (this.library.audioPts - lastAudioPts)));
                                        }
                                        synchronized (GALNORIA.STATE_LOCK) {
                                            // The first PCM PTS seeds aacPts when it has none yet.
                                            if (this.library.aacPts == -1) {
                                                this.library.aacPts = this.library.audioPts;
                                            }
                                        }
                                        // The encoder is woken once a full BUF_PAGE_SIZE page is
                                        // available and it is waiting.
                                        if (this.library.audioBufFill >= GALNORIA.BUF_PAGE_SIZE && this.library.encoderWaiting) {
                                            GALNORIA.AUDIO_BUF_LOCK.notify();
                                        }
                                    }
                                }
                                // The ring slot receives the swapped PCM and the PTS of the frame
                                // just finished.
                                synchronized (GALNORIA.AUDIO_LOCK) {
                                    System.arraycopy(audioPcm, 0, this.library.audioFrames[this.library.audioWriteIndex].data, 0, tmpAudioOffset);
                                    this.library.audioFrames[this.library.audioWriteIndex].length = tmpAudioOffset;
                                    this.library.audioFrames[this.library.audioWriteIndex].timestamp = paudio;
                                    if (this.library.audioWaiting) {
                                        GALNORIA.AUDIO_LOCK.notify();
                                    }
                                    this.library.audioWriteIndex++;
                                    if (this.library.audioWriteIndex == GALNORIA.AUDIO_BUF_COUNT) {
                                        this.library.audioWriteIndex = 0;
                                    }
                                }
                                // Clearing both staging buffers is what makes later short frames
                                // pad with zeros.
                                tmpAudioOffset = 0;
                                Arrays.fill(tmpAudioBuf, (byte) 0);
                                Arrays.fill(audioPcm, (byte) 0);
                            }
                            // 33-bit PES timestamp spread over five bytes
                            paudio = (long) (tsPacket[i + 13] & 255 & 14) << 29
                                    | (long) (tsPacket[i + 14] & 255) << 22
                                    | (long) (tsPacket[i + 15] & 255 & 254) << 14
                                    | (long) (tsPacket[i + 16] & 255) << 7
                                    | (long) (tsPacket[i + 17] & 255 & 254) >> 1;
                            // PCM starts at byte 24 of a start packet and fills 164 bytes.
                            System.arraycopy(tsPacket, i + 24, tmpAudioBuf, tmpAudioOffset, 164);
                            tmpAudioOffset += 164;
                        } else if (audioPktStarted) {
                            // With the adaptation-field bit 32 set, only the last 60 bytes,
                            // 128..187, are taken as audio.
                            if ((tsPacket[i + 3] & 32) == 32) {
                                System.arraycopy(tsPacket, i + 128, tmpAudioBuf, tmpAudioOffset, 60);
                                tmpAudioOffset += 60;
                            } else {
                                // Without an adaptation field, all 184 bytes after the header are
                                // audio.
                                System.arraycopy(tsPacket, i + 4, tmpAudioBuf, tmpAudioOffset, 184);
                                tmpAudioOffset += 184;
                            }
                        }
                    }
                }
            }
        }
        // Reached once capturing is cleared; the local buffers are left for garbage collection.
        if (GALNORIA.DEBUG_LOG) {
            Log.d("eMPIA Lib", "ParseTSThread , clean memory");
        }
    }
}
