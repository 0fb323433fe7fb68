/*
 * Drives a USB capture bridge from Android. init finds and opens the device, reads a sensor type
 * byte from an I2C EEPROM and applies the stored picture settings; the rest of the class programs
 * the bridge and its attached chips through vendor control transfers. Register helpers hold
 * USB_LOCK around each transfer and its scratch buffer, and the I2C helpers also hold I2C_LOCK and
 * set register 6 before each transfer. capture_start launches three worker threads, setupCapture
 * loads the register tables for the detected type, and writeTsPackets and get_ts_packet append
 * 188-byte transport packets to tsBuf. Callers drain the video ring, the audio ring and tsBuf
 * through read_video_data, read_audio_data and read_ts_data, which wait on the matching lock while
 * their source is empty; capture_stop winds the bridge down, wakes those readers and drops the
 * buffers.
 */
package com.galnoria.jar;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class GALNORIA{
    /**
     * I2C_ENABLE_FLAG and I2C_SPEED_FLAG are OR-ed into the value written to bridge register 6
     * before I2C transfers. The EEPROM path at address 160 sets only the enable bit and clears bit
     * 2, which is the speed flag's bit.
     */
    private static int I2C_SPEED_FLAG = 4;
    private static int I2C_ENABLE_FLAG = 64;
    private static int I2C_CFG_1 = 1;
    /**
     * I2C_REQUEST is the bRequest value of every I2C control transfer, while plain register access
     * uses request 0. The same wIndex field therefore carries either a bridge register number or
     * an I2C device address, depending on the request.
     */
    private static int I2C_REQUEST = 2;
    private static int I2C_CFG_6 = 6;
    private static int I2C_CFG_8 = 8;
    private static int I2C_CFG_6_B = 6;
    /**
     * A ring holds VIDEO_BUF_COUNT or AUDIO_BUF_COUNT slots. Its read index wraps to 0 on reaching
     * the count, and the ring counts as empty when its read and write indices are equal.
     */
    static int VIDEO_BUF_COUNT = 20;
    static int AUDIO_BUF_COUNT = 10;
    static int FRAME_BUF_SIZE = 327200;
    static int AUDIO_BUF_SIZE = 96000;
    /**
     * TS_BUF_SIZE is 2030400 = 10800 * 188, and TS_FLUSH_THRESHOLD below is 54520 = 290 * 188, the
     * fixed chunk read_ts_data hands out. tsBufFill only grows and shrinks in multiples of 188, so
     * the overflow tests can compare it with TS_BUF_SIZE for equality.
     */
    static int TS_BUF_SIZE = 2030400;
    static int TS_BLOCK_SIZE = 16360;
    static int TS_FLUSH_THRESHOLD = 54520;
    static int TS_WINDOW_SIZE = 16920;
    static int BUF_PAGE_SIZE = 4096;
    static int TS_PACKET_SIZE = 188;
    // In 90 kHz PTS ticks at 48 kHz: an AAC frame of 1024 samples, and a PCM frame of 240.
    static int AAC_FRAME_DURATION = 1920;
    static int AUDIO_FRAME_DURATION = 450;

    /**
     * These are values of the EEPROM type byte that init compares with sensorType. All twelve
     * differ, so at most one branch of the init chain and of setupCapture can match a given byte.
     */
    static int SENSOR_HM1375 = 0xBD;
    static int SENSOR_OV5640 = 0xC0;
    static int SENSOR_IT6604 = 0xB9;
    static int SENSOR_TI5150 = 0xB8;
    static int SENSOR_IT6604_TI5150 = 0x80;
    static int SENSOR_OEM_1080P = 0xF1;
    static int SENSOR_OEM_VIDEO_DECODER2 = 0xFE;
    static int SENSOR_OEMID6 = 0xFF;
    static int SENSOR_EM2990 = 0xC1;
    static int SENSOR_ZA20S10 = 0xC4;
    static int SENSOR_GV7601_SPI = 0xC5;
    static int SENSOR_CP8210 = 0xC6;

    /**
     * INPUT_SRC_0 and INPUT_SRC_3 are the only sources for which resetFrontend runs its full pulse
     * sequence and read_source_videostandard queries the native layer. INPUT_SRC_4 is the default
     * that setupCapture selects for the combined front end.
     */
    private static int INPUT_SRC_0 = 0;
    private static int INPUT_SRC_1 = 1;
    private static int INPUT_SRC_2 = 2;
    private static int INPUT_SRC_3 = 3;
    static int INPUT_SRC_4 = 4;

    /**
     * The chosen standard is stored in videoStandard and passed unchanged to the native
     * videostandard call; this class does not interpret the value itself.
     */
    static int VIDEO_STD_1 = 1;
    private static int VIDEO_STD_2 = 2;
    private static int VIDEO_STD_3 = 3;

    /**
     * These are masks and register numbers for set_bitrate and capture_stop. Each REG_ constant
     * holds the register number in its name and each CFG_ constant holds the mask in its name, so
     * pairs such as CFG_16 and CFG_16_B are equal.
     */
    private static int CFG_18 = 18;
    private static int CFG_16 = 16;
    private static int CFG_64 = 64;
    private static int REG_30727 = 30727;
    private static int CFG_4 = 4;
    private static int REG_30789 = 30789;
    private static int CFG_16_B = 16;
    private static int CFG_1 = 1;
    private static int CFG_4_B = 4;
    private static int CFG_2 = 2;
    private static int REG_30747 = 30747;
    private static int CFG_4_C = 4;
    private static int CFG_8 = 8;
    private static int REG_30758 = 30758;
    private static int CFG_128 = 128;
    private static int CFG_64_B = 64;
    private static int REG_30760 = 30760;
    private static int REG_30761 = 30761;
    private static int REG_30762 = 30762;
    private static int REG_30763 = 30763;
    private static int REG_30764 = 30764;
    private static int REG_30765 = 30765;
    private static int REG_30766 = 30766;
    private static int CFG_128_B = 128;
    private static int REG_30780 = 30780;
    private static int REG_30842 = 30842;
    private static int CFG_8_B = 8;
    private static int CFG_7 = 7;
    private static int CFG_16_C = 16;
    private static int REG_30828 = 30828;
    private static int REG_30829 = 30829;
    private static int REG_30846 = 30846;
    private static int REG_30847 = 30847;
    private static int REG_30830 = 30830;
    private static int REG_30831 = 30831;
    private static int REG_30839 = 30839;
    private static int REG_30840 = 30840;
    private static int CFG_17 = 17;
    private static int CFG_34 = 34;
    private static int CFG_16_D = 16;
    private static int REG_30977 = 30977;
    private static int REG_30978 = 30978;
    private static int REG_30980 = 30980;
    private static int REG_30981 = 30981;
    private static int REG_30982 = 30982;
    private static int REG_30983 = 30983;
    private static int REG_30984 = 30984;
    private static int REG_30985 = 30985;
    private static int REG_30989 = 30989;
    private static int REG_31012 = 31012;
    private static int REG_31013 = 31013;
    private static int REG_31014 = 31014;
    private static int REG_31015 = 31015;
    private static int REG_31016 = 31016;
    private static int CFG_16_E = 16;
    private static int CFG_8_C = 8;
    private static int CFG_4_D = 4;
    private static int CFG_2_B = 2;
    private static int REG_31031 = 31031;
    private static int REG_31032 = 31032;
    private static int REG_31033 = 31033;
    private static int REG_31034 = 31034;
    private static int REG_31035 = 31035;
    private static int REG_31036 = 31036;
    private static int REG_31037 = 31037;
    private static int REG_31038 = 31038;
    private static int REG_31044 = 31044;
    private static int REG_31045 = 31045;
    private static int REG_31064 = 31064;
    private static int REG_31065 = 31065;
    private static int REG_31072 = 31072;
    private static int REG_31073 = 31073;
    private static int REG_31074 = 31074;
    private static int REG_31075 = 31075;
    private static int REG_31076 = 31076;
    private static int REG_31077 = 31077;
    private static int REG_31078 = 31078;
    private static int REG_31079 = 31079;

    /**
     * DEBUG_LOG only gates Log.d calls. Register read-backs that feed those logs still run when it
     * is false.
     */
    static boolean DEBUG_LOG = false;
    /**
     * Only one I2C transaction may run at a time, because the I2C helpers share eepromAddrBuf,
     * i2cAddrBuf, i2cWriteBuf and i2cReadBuf.
     */
    private static Object I2C_LOCK = new Object();
    /**
     * The locks are static, so every instance in the process shares them even though the buffers
     * they guard belong to each instance. USB_LOCK covers each control transfer together with the
     * scratch buffer it fills or sends.
     */
    static Object USB_LOCK = new Object();
    /**
     * FRONTEND_LOCK keeps the native calls made by set_inputsource, set_videostandard and the
     * status queries from interleaving, so a query always sees a finished input or standard
     * change.
     */
    static Object FRONTEND_LOCK = new Object();
    /**
     * VIDEO_BUF_LOCK and AUDIO_BUF_LOCK are distinct from VIDEO_LOCK and AUDIO_LOCK.
     * stop_ts_stream takes AUDIO_BUF_LOCK to reset the audio fill and timestamps, while the read
     * methods wait on VIDEO_LOCK and AUDIO_LOCK.
     */
    static Object VIDEO_BUF_LOCK = new Object();
    static Object AUDIO_BUF_LOCK = new Object();
    private static Object PRIVATE_LOCK = new Object();
    /**
     * Guards tsBuf, tsBufFill and the priming flags. Readers wait on it until enough packets are
     * queued.
     */
    static Object TS_BUF_LOCK = new Object();
    static Object STATE_LOCK = new Object();
    /**
     * capture_stop calls notify once on each of VIDEO_LOCK, AUDIO_LOCK and TS_BUF_LOCK after
     * clearing capturing, which releases at most one blocked reader per lock.
     */
    static Object VIDEO_LOCK = new Object();
    static Object AUDIO_LOCK = new Object();
    static Object CONFIG_LOCK = new Object();
    /**
     * usbDevice and usbConnection stay null until init finds a matching device. Every register and
     * I2C helper checks usbConnection inside USB_LOCK and takes its no-connection path while it is
     * null.
     */
    private UsbManager usbManager;
    UsbDevice usbDevice;
    UsbDeviceConnection usbConnection;
    /**
     * sensorType holds the raw EEPROM byte in the range 0..255. It is also 0 when no connection
     * could be opened, and the set_ picture methods refuse to run in that case.
     */
    int sensorType = 0;
    /**
     * The last front-end selection is kept here so that later native calls, such as
     * frontend_islocked and get_audio_samplerate, reuse the same source.
     */
    int inputSource = INPUT_SRC_4;
    int videoStandard = VIDEO_STD_1;
    /**
     * Read indices are private and advanced only by read_video_data and read_audio_data. Write
     * indices are package visible, and capture_stop resets all four to 0.
     */
    private int videoReadIndex = 0;
    int videoWriteIndex = 0;
    private int audioReadIndex = 0;
    int audioWriteIndex = 0;
    boolean syncFlag = false;
    /**
     * inputSourceSet is set by set_inputsource and by setupCapture after it picks defaults. Once
     * it is set, setupCapture no longer applies its default source to the combined front end.
     */
    boolean inputSourceSet = false;
    // The worker threads poll capturing and videoBufFill in loops that take no lock.
    volatile boolean capturing = true;
    private boolean initialized = false;
    /**
     * Each waiting flag records that a reader is about to wait on its lock. TS producers notify
     * only while tsWaiting is true, and read_ts_data clears it only after actually copying data,
     * so an early return leaves it set.
     */
    boolean encoderWaiting = false;
    boolean tsWaiting = false;
    boolean videoWaiting = false;
    boolean audioWaiting = false;
    /**
     * keyFrameFlag is consumed by read_video_data, which copies it into videoInfo[2] and clears it
     * outside VIDEO_LOCK. A set flag is therefore reported by one read only.
     */
    boolean keyFrameFlag = false;
    boolean tsReadStarted = false;
    /**
     * The TS stream is primed in five steps, each taken by the reader only once the flags of the
     * steps before it hold: the PAT, the PMT, a unit start, a video packet, then an SPS.
     * stop_ts_stream and capture_stop clear them all.
     */
    boolean patSent = false;
    boolean pmtSent = false;
    boolean spsSeen = false;
    boolean unitStartSeen = false;
    boolean videoPidSeen = false;
    /**
     * capture_start creates the three workers only while all three fields are null, and
     * capture_stop interrupts them and nulls the fields. These references therefore double as the
     * running state.
     */
    private CaptureThread captureThread = null;
    private ReaderThread readerThread = null;
    private EncodeAACThread encoderThread = null;
    /**
     * setupCapture creates pollThread only for some sensor types and only when it is null.
     * capture_stop interrupts it and resets the field to null.
     */
    PollThread pollThread = null;
    volatile int videoBufFill = 0;
    int audioBufFill = 0;
    /**
     * tsBufFill counts the queued bytes at the front of tsBuf. It is a multiple of 188 between 0
     * and TS_BUF_SIZE and changes only under TS_BUF_LOCK.
     */
    int tsBufFill = 0;
    /**
     * The continuity count for the audio packets of writeTsPackets persists across calls. It is
     * incremented before each packet is built, so the first packet ever written carries 1.
     */
    private int tsContinuityCounter = 0;
    /**
     * read_ts_data resets audioPtsDrift, aacPts and audioPts when a stream read starts.
     * stop_ts_stream resets audioPts and audioPtsDrift, but not aacPts.
     */
    int audioPtsDrift = 0;
    long aacPts = -1;
    long audioPts = -1;
    /**
     * encoder is null until createAudioEncoder runs and again after release_codec. read_ts_data
     * flushes it only when it is non-null.
     */
    MediaCodec encoder;
    /**
     * Only these field initialisers allocate the data arrays, and capture_stop sets them,
     * tsPacketBuf and both frame arrays to null.
     */
    byte[] videoBuf = new byte[FRAME_BUF_SIZE];
    byte[] audioBuf = new byte[AUDIO_BUF_SIZE];
    byte[] tsBuf = new byte[TS_BUF_SIZE];
    /**
     * writeTsPackets uses tsPacketBuf outside TS_BUF_LOCK. Only one thread may therefore run
     * writeTsPackets at a time.
     */
    private byte[] tsPacketBuf = new byte[TS_PACKET_SIZE];
    /**
     * read_video_data and read_audio_data return these arrays themselves and overwrite them on the
     * next call. A caller must copy the values out before reading again.
     */
    private long videoInfo[] = new long[4];
    private long audioInfo[] = new long[2];
    /**
     * These fields hold the last values accepted by the set_ methods, or the raw EEPROM bytes
     * stored by init. The getters return them without touching the chip.
     */
    private int brightness = 0;
    private int contrast = 0;
    private int saturation = 0;
    int audioSampleRate = 0;
    int lastAudioSampleRate = 0;
    /**
     * init fills every videoFrames slot, while audioFrames slots are created only by the
     * setupCapture branches of sensor types with audio. Until then the slots are null.
     */
    StreamBuffer[] videoFrames = new StreamBuffer[VIDEO_BUF_COUNT];
    AudioBuffer[] audioFrames = new AudioBuffer[AUDIO_BUF_COUNT];
    static {
        System.loadLibrary("oemsdk");
    }

    /**
     * These are native entry points. Each takes the sensor type and, where it applies, the input
     * source, and the Java side tracks nothing about their effects beyond the fields it passes.
     */
    private native int OEMSDK_init(int vendorId, int productId);
    final native int OEMSDK_capturestart(int sensorType, int inputSource);
    final native int OEMSDK_inputsource(int sensorType, int inputSource);
    final native int OEMSDK_videostandard(int sensorType, int inputSource, int videoStandard, boolean syncFlag);
    private native int OEMSDK_read_videostandard(int sensorType, int inputSource);
    private native int OEMSDK_get_videoframerate(int sensorType, int inputSource);
    final native int OEMSDK_get_audiosamplerate(int sensorType, int inputSource);
    private native int OEMSDK_frontend_islocked(int sensorType, int inputSource);
    private native boolean OEMSDK_frontend_ishdcpon(int sensorType, int inputSource);
    private native boolean OEMSDK_setup_scaler(int sensorType, int width, int height);
    final native boolean OEMSDK_timer();

    /**
     * The PAT and PMT sections built here are copied verbatim into outgoing packets by
     * fillPatPacket and fillPmtPacket, and the access unit delimiter into each video unit start
     * by the reader. Indices left unset stay 0.
     */
    public GALNORIA(UsbManager manager) {
        byte[] table = new byte[16];
        table[1] = (byte) -80;
        table[2] = (byte) 13;
        table[5] = (byte) -63;
        table[9] = (byte) 1;
        table[10] = (byte) -32;
        table[11] = (byte) 16;
        table[12] = (byte) 45;
        table[13] = (byte) 80;
        table[14] = (byte) -104;
        table[15] = (byte) 27;
        // fillPatPacket copies this 16-byte section to offset 5 of a packet, right after the
        // pointer field, so its length and the copy length there must agree.
        patSection = table;
        table = new byte[26];
        table[0] = (byte) 2;
        table[1] = (byte) -80;
        table[2] = (byte) 23;
        table[4] = (byte) 1;
        table[5] = (byte) -63;
        table[8] = (byte) -32;
        table[9] = (byte) 17;
        table[10] = (byte) -16;
        table[12] = (byte) 27;
        table[13] = (byte) -32;
        table[14] = (byte) 17;
        table[15] = (byte) -16;
        table[17] = (byte) 15;
        table[18] = (byte) -32;
        table[19] = (byte) 34;
        table[20] = (byte) -16;
        table[22] = (byte) -41;
        table[23] = (byte) -76;
        table[24] = (byte) -49;
        table[25] = (byte) -68;
        // fillPmtPacket copies exactly 26 bytes of this section, so changing the table's length
        // needs the copy length in that method changed with it.
        pmtSection = table;
        table = new byte[6];
        table[3] = (byte) 1;
        table[4] = (byte) 9;
        table[5] = (byte) 48;
        accessUnitDelimiter = table;
        // Scratch buffers are sized to the largest transfer each helper performs. i2cWriteBuf,
        // eepromAddrBuf and i2cAddrBuf hold at most 3 bytes, so no I2C write or read may exceed
        // that length.
        regReadBuf = new byte[1];
        ac97ReadBuf = new byte[2];
        regWriteBuf = new byte[1];
        wordWriteBuf = new byte[2];
        i2cArgs = new int[2];
        i2cWriteBuf = new byte[3];
        i2cControl = 0;
        eepromAddrBuf = new byte[3];
        i2cAddrBuf = new byte[3];
        i2cReadBuf = new byte[1];
        i2cAddrWord = 0;
        // The constructor does no USB I/O. init must run before any register, I2C or capture
        // method; until then the helpers see a null connection and return 0 or -1 without
        // transferring.
        usbManager = manager;
        usbDevice = null;
        usbConnection = null;
        videoReadIndex = 0;
        videoWriteIndex = 0;
        captureThread = null;
        readerThread = null;
        capturing = true;
        initialized = false;
        tsWaiting = false;
        videoWaiting = false;
    }
    /**
     * init returns 1 to 12 for a recognised type byte, and -1 for an unknown byte or when no
     * device matches. Besides detection, it applies the EEPROM picture settings and prepares the
     * video ring, and must run once before capture_start.
     */
    public int init() {
        // Only the first device in the manager's list that passes the ID test is used. If none
        // matches, usbDevice stays null and init returns -1 without opening anything.
        for (UsbDevice usbDevice : this.usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == 60186 || (usbDevice.getVendorId() == 7040 && usbDevice.getProductId() == 58893)) {
                this.usbDevice = usbDevice;
                break;
            }
        }
        if (this.usbDevice != null) {
            // openDevice returns null when the device cannot be opened. Every register helper then
            // takes its null path, the type byte reads as 0 and matches no constant, and init
            // returns -1, though OEMSDK_init still runs.
            this.usbConnection = this.usbManager.openDevice(this.usbDevice);
            // The type is read from the EEPROM at address 160 with a two-byte address and offset
            // 40, which i2cReadRegister turns into 140. Masking with & 255 turns the signed byte
            // into 0..255, so values such as 0xBD compare equal to their constants.
            this.sensorType = this.i2cReadRegister(160, 2, 40) & 255;
            int init_result;
            // Each recognised type maps to a fixed return code, 1 to 12 in the order of this
            // chain. Callers see only that code, while sensorType keeps the raw byte for the rest
            // of the class.
            if (this.sensorType == SENSOR_HM1375) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : HM1375");
                init_result = 1;
            } else if (this.sensorType == SENSOR_OV5640) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : OV5640");
                init_result = 2;
            } else if (this.sensorType == SENSOR_IT6604) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : IT6604");
                init_result = 3;
            } else if (this.sensorType == SENSOR_TI5150) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : TI5150");
                init_result = 4;
            } else if (this.sensorType == SENSOR_IT6604_TI5150) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : IT6604 + TI5150");
                init_result = 5;
            } else if (this.sensorType == SENSOR_OEMID6) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  OEMID6");
                init_result = 6;
            }else if (sensorType == SENSOR_EM2990) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  EM2990");
                init_result = 7;
            } else if (sensorType == SENSOR_ZA20S10) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  ZA20S10");
                init_result = 8;
            } else if (sensorType == SENSOR_CP8210) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  CP8210");
                init_result = 9;
            } else if (sensorType == SENSOR_GV7601_SPI) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  GV7601_SPI");
                init_result = 10;
            } else if (sensorType == SENSOR_OEM_1080P) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  OEM_1080P_16BIT_AC97_CCIR601");
                init_result = 11;
            } else if (sensorType ==  SENSOR_OEM_VIDEO_DECODER2) {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor :  OEM_VIDEO_DECODER2");
                init_result = 12;
            } else {
                if(DEBUG_LOG) Log.d("eMPIA Lib", "Detect sensor : ------ 0x" + sensorType);
                init_result = -1;
            }
            // Picture settings come from EEPROM offsets 53, 52 and 50, are stored in the fields,
            // and are then passed through the set_ methods, which check ranges again. An unknown
            // nonzero type still gets them, because the set_ methods only refuse a type of 0.
            brightness = i2cReadRegister(160, 2, 53) & 255;
            contrast = i2cReadRegister(160, 2, 52) & 255;
            saturation = i2cReadRegister(160, 2, 50) & 255;
            if(DEBUG_LOG){
                Log.d("eMPIA Lib", "brightness : " + brightness);
                Log.d("eMPIA Lib", "contrast   : " + contrast);
                Log.d("eMPIA Lib", "saturation : " + saturation);
            }
            set_brightness(brightness);
            set_contrast(contrast);
            set_saturation(saturation);
            // The video scratch buffer is cleared, and each of the VIDEO_BUF_COUNT ring slots gets
            // a fresh StreamBuffer bound to this instance. The audio ring is left to setupCapture.
            Arrays.fill(videoBuf,(byte) 0);
            for (int i = 0; i < VIDEO_BUF_COUNT; i++) {
                videoFrames[i] = new StreamBuffer(this);
            }
            // OEMSDK_init runs last, after the Java state is ready, with the IDs of the matched
            // device. Its result is not checked and does not affect init's return value.
            OEMSDK_init(usbDevice.getVendorId(), usbDevice.getProductId());
            return init_result;
        }
        if(DEBUG_LOG) Log.d("eMPIA Lib", "Cann't find eMPIA device!!!");
        return -1;
    }
    /**
     * The three workers start only when none exists, so a second call while running returns false
     * and starts nothing. init must have run first so that the connection and ring slots exist.
     */
    public boolean capture_start(){
        if (captureThread == null && readerThread == null && encoderThread == null) {
            captureThread = new CaptureThread(this);
            captureThread.start();
            readerThread = new ReaderThread(this);
            readerThread.start();
            encoderThread = new EncodeAACThread(this);
            encoderThread.start();
            return true;
        }else
            return false;
    }
    /**
     * capture_stop turns the encoder path off with a fixed order of bit changes, each followed by
     * a 50 ms pause and a read-back used only for logging. It then wakes blocked readers,
     * interrupts the workers and releases every buffer. It returns false after only the first step
     * when any of the three workers is missing.
     */
    public boolean capture_stop(){
        // For this sensor type, bit 0 of register 128 is set even when capture is not running.
        if (sensorType == SENSOR_IT6604) {
            setRegBits(128, 1);
        }
        if(captureThread != null && readerThread != null && encoderThread != null){
            // The order is: clear bit 3 of REG_31016, clear bit 6 of register 18, clear bit 2 of
            // REG_31016, set bit 1 of REG_31016, then clear bit 4 of register 18. set_bitrate
            // clears and later sets the same bits around its rate writes.
            clearRegBits(REG_31016, 8);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The read-back value only feeds the debug log. The register changes happen whether or
            // not logging is enabled.
            byte regValue = readRegByte(REG_31016);
            if(DEBUG_LOG) Log.d("eMPIA Lib", "capture_stop : step1 0x7928 = 0x" + Integer.toHexString(regValue & 255));
            clearRegBits(CFG_18, 64);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            regValue = readRegByte(CFG_18);
            if(DEBUG_LOG) Log.d("eMPIA Lib", "capture_stop : step2 0x12 = 0x" + Integer.toHexString(regValue & 255));
            clearRegBits(REG_31016, 4);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            regValue = readRegByte(REG_31016);
            if(DEBUG_LOG) Log.d("eMPIA Lib", "capture_stop : step3 0x7928 = 0x" + Integer.toHexString(regValue & 255));
            setRegBits(REG_31016, 2);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            regValue = readRegByte(REG_31016);
            if(DEBUG_LOG) Log.d("eMPIA Lib", "capture_stop : step4 0x7928 = 0x" + Integer.toHexString(regValue & 255));
            clearRegBits(CFG_18, 16);
            // Cleared before notifying, so a reader blocked in read_video_data, read_audio_data or
            // read_ts_data sees capturing == false and returns zeros instead of copying.
            capturing = false;
            synchronized (VIDEO_LOCK) {
                VIDEO_LOCK.notify();
            }
            synchronized (AUDIO_LOCK) {
                AUDIO_LOCK.notify();
            }
            synchronized (TS_BUF_LOCK) {
                TS_BUF_LOCK.notify();
            }
            // The first 500 ms pause gives threads that poll capturing time to see it cleared
            // before interrupt is sent. The second pause comes before the shared indices and
            // buffers are reset.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            captureThread.interrupt();
            readerThread.interrupt();
            encoderThread.interrupt();
            if (pollThread != null)
                pollThread.interrupt();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Indices and videoBufFill are reset outside any lock. The TS flags and fill are reset
            // under TS_BUF_LOCK, so a reader woken above sees a consistent empty state.
            videoReadIndex = 0;
            videoWriteIndex = 0;
            audioReadIndex = 0;
            audioWriteIndex = 0;
            videoBufFill = 0;
            synchronized (TS_BUF_LOCK) {
                patSent = false;
                pmtSent = false;
                spsSeen = false;
                unitStartSeen = false;
                videoPidSeen = false;
                tsReadStarted = false;
                tsBufFill = 0;
            }

            // Nulling the thread fields lets the all-null test in capture_start pass again. The
            // buffers are dropped, and System.gc only requests a collection; it does not force
            // one.
            captureThread = null;
            readerThread = null;
            encoderThread = null;
            pollThread = null;
            videoBuf = null;
            audioBuf = null;
            tsBuf = null;
            tsPacketBuf = null;
            // The audioFrames array is checked for null before its slots are cleared. For types
            // without audio, its slots were never filled.
            for(int i=0;i<VIDEO_BUF_COUNT;i++){
                videoFrames[i] = null;
            }
            videoFrames = null;
            if(audioFrames!= null){
                for(int i=0;i<AUDIO_BUF_COUNT;i++){
                    audioFrames[i] = null;
                }
                audioFrames = null;
            }
            if (DEBUG_LOG) Log.d("eMPIA Lib", "capture_stop , clean memory");
            System.gc();
            return true;
        }else
            return false;
    }
    /**
     * Only SENSOR_HM1375 and SENSOR_OV5640 accept a rate, and only 15 or 30: 15 writes 2 and 30
     * writes 0 to REG_30764. A negative transfer result gives false, but a missing connection
     * makes writeReg return 0, which still reports true.
     */
    public boolean set_fps(int fps){
        if(sensorType != SENSOR_HM1375 && sensorType != SENSOR_OV5640)
            return false;
        if(fps !=15 && fps!=30)
            return false;
        int bRet = fps ==  15 ? writeReg(REG_30764, 2) : writeReg(REG_30764, 0);
        if(bRet < 0)
            return false;
        else
            return true;
    }
    /**
     * The requested size goes straight to the native scaler with the current sensor type. No range
     * check happens on the Java side.
     */
    public boolean setup_scaler(int width, int height){
        return OEMSDK_setup_scaler(this.sensorType, width, height);
    }
    /**
     * Only three sensor types have a selectable input. The combined front end is reset for the new
     * source first. After a 100 ms pause, the native layer receives the source, the stored
     * standard and sync flag, and a capture start, all inside FRONTEND_LOCK.
     */
    public boolean set_inputsource(int src){
        if(sensorType != SENSOR_TI5150
                && sensorType != SENSOR_IT6604_TI5150
                && sensorType !=SENSOR_EM2990
                )
            return false;

        synchronized(FRONTEND_LOCK) {
            if (sensorType == SENSOR_IT6604_TI5150) {
                resetFrontend(src);
            }
            inputSource = src;
            // The 100 ms pause separates the register writes of resetFrontend from the native
            // selection calls that follow.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            OEMSDK_inputsource(sensorType, src);
            OEMSDK_videostandard(sensorType, src, videoStandard, syncFlag);
            OEMSDK_capturestart(sensorType, src);
            // With inputSourceSet true, setupCapture keeps this choice instead of applying
            // INPUT_SRC_4.
            inputSourceSet = true;
        }
        return true;
    }
    /**
     * The standard and sync flag are stored before they are applied, so a later set_inputsource
     * reapplies them. The native result is ignored; true means only that the sensor type supports
     * the call.
     */
    public boolean set_videostandard(int standard, boolean sync)
    {
        if (sensorType != SENSOR_TI5150
                && sensorType != SENSOR_IT6604_TI5150
                && sensorType != SENSOR_EM2990
                )
            return false;

        synchronized(FRONTEND_LOCK) {
            videoStandard = standard;
            syncFlag = sync;
            OEMSDK_videostandard(sensorType, inputSource, standard, sync);
        }
        return true;
    }
    /**
     * set_bitrate reprograms the encoder rate for a target in Mbit/s. It turns the affected bridge
     * blocks off, writes the target and five derived values as little-endian bytes, then turns the
     * blocks back on with 34, 1 and 4 ms pauses. It returns true without checking any transfer
     * result.
     */
    public boolean set_bitrate(int bitrate){
        // bitrate * 1000000 is int arithmetic, so it stays in range only for bitrate up to 2147.
        // bitrate must also be at least 1: at 0, the division by targetBr / 1000 below throws
        // ArithmeticException after the clearing steps have already run.
        int targetBr = bitrate * 1000000;
        if(DEBUG_LOG) Log.d("eMPIA Lib","set_bitrate : targetBR = "+targetBr);

        // Stop phase: clear bits 4 and 6 of register 18, clear bit 0 of REG_30789, set bit 1 of
        // REG_31016, clear bits 1, 2 and 4 of REG_30789, clear bits 3 and 2 of REG_31016, then
        // clear bit 2 of REG_30727.
        clearRegBits(CFG_18, CFG_16 | CFG_64);
        clearRegBits(REG_30789, CFG_1);
        setRegBits(REG_31016, CFG_2_B);
        clearRegBits(REG_30789, (CFG_2 | CFG_4_B) | CFG_16_B);
        clearRegBits(REG_31016, CFG_8_C);
        clearRegBits(REG_31016, CFG_4_D);
        clearRegBits(REG_30727, CFG_4);

        // Worked example for bitrate 4, targetBr 4000000: 4000000 / 48128 = 83, and 83 * 100 /
        // 1000 = 8; 45120000 / 4000 = 11280; 4000000 / 1504 = 2659, and 2659 * 150 / 1000 = 398; 8
        // << 4 = 128; 11280 * 10 / 100 = 1128; 11280 * 50 / 100 = 5640. The first division in each
        // expression is int division done before widening to long, so its remainder is lost.
        long tmp_register_30839 = targetBr / 48128 * 100L / 1000L;
        long tmp_register_31064 = 45120000 / (targetBr / 1000);
        long tmp_register_31072 = targetBr / 1504 * 150L / 1000L;
        long tmp_register_31074 = tmp_register_30839 << 4;
        long tmp_register_31076 = tmp_register_31064 * 10L / 100L;
        long tmp_register_31078 = tmp_register_31064 * 50L / 100L;

        // The 32-bit target goes out little-endian over four registers. writeReg keeps only the
        // low 8 bits of each shifted value, so 4000000 (0x003D0900) writes 0x00, 0x09, 0x3D, 0x00.
        writeReg(REG_31032, targetBr >> 0);
        writeReg(REG_31033, targetBr >> 8);
        writeReg(REG_31034, targetBr >> 16);
        writeReg(REG_31035, targetBr >> 24);

        // REG_30839 takes a single byte, so only its low 8 bits are sent. Each other value is
        // split low byte first: for the example, 11280 (0x2C10) puts 0x10 in REG_31064 and 0x2C in
        // REG_31065.
        writeReg(REG_30839, (int) tmp_register_30839);
        writeReg(REG_31064, (int) (tmp_register_31064 >> 0));
        writeReg(REG_31065, (int) (tmp_register_31064 >> 8));

        writeReg(REG_31072, (int) (tmp_register_31072 >> 0));
        writeReg(REG_31073, (int) (tmp_register_31072 >> 8));
        writeReg(REG_31074, (int) (tmp_register_31074 >> 0));
        writeReg(REG_31075, (int) (tmp_register_31074 >> 8));
        writeReg(REG_31076, (int) (tmp_register_31076 >> 0));
        writeReg(REG_31077, (int) (tmp_register_31076 >> 8));
        writeReg(REG_31078, (int) (tmp_register_31078 >> 0));
        writeReg(REG_31079, (int) (tmp_register_31078 >> 8));

        // The restart sets bit 4 of REG_31016 and bit 2 of REG_30727, clears bit 1 of REG_31016,
        // and sets bits 4 and 6 of register 18 before the 34 ms pause. Bits 2 and then 3 of
        // REG_31016 are set after that pause.
        setRegBits(REG_31016, CFG_16_E);
        setRegBits(REG_30727, CFG_4);
        clearRegBits(REG_31016, CFG_2_B);
        setRegBits(CFG_18, CFG_16 | CFG_64);

        try {
            Thread.sleep(34);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setRegBits(REG_31016, CFG_4_D);


        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        setRegBits(REG_31016, CFG_8_C);

        try {
            Thread.sleep(4);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Bits 1, 2 and 4 of REG_30789 are set before bit 0, the reverse of the clearing order at
        // the top of the method.
        setRegBits(REG_30789, (CFG_2 | CFG_4_B) | CFG_16_B);
        setRegBits(REG_30789, CFG_1);
        return true;
    }
    /**
     * Values 0..255 are accepted, and val - 128 is written to register 0x21. writeReg keeps the
     * low byte, so 0 is sent as 0x80, 128 as 0x00 and 255 as 0x7F. A rejected value leaves both
     * the field and the register unchanged.
     */
    public boolean set_brightness(int val){
        if(sensorType <= 0)
            return false;
        if(val<0 || val>255){
            if(DEBUG_LOG) Log.d("eMPIA Lib", "invalid brightness setting = " + val);
            return false;
        }
        brightness = val;
        writeReg(0x21, val - 128);
        return true;
    }
    /**
     * Values 0..63 are accepted, and half the value, by integer division, goes to register 0x20.
     * 63 becomes 31 and odd inputs lose their low bit, while the field keeps the full value for
     * get_contrast.
     */
    public boolean set_contrast(int val){
        if(sensorType <= 0)
            return false;
        if(val<0 || val>63){
            if(DEBUG_LOG) Log.d("eMPIA Lib", "invalid contrast setting = " + val);
            return false;
        }
        contrast = val;
        writeReg(0x20, val/2);
        return true;
    }
    /**
     * This follows the same range and halving rule as set_contrast, for register 0x22. For
     * example, 40 is written as 20.
     */
    public boolean set_saturation(int val){
        if(sensorType <= 0)
            return false;
        if(val<0 || val>63){
            if(DEBUG_LOG) Log.d("eMPIA Lib", "invalid saturation setting = " + val);
            return false;
        }
        saturation = val;
        writeReg(0x22, val/2);
        return true;
    }
    /**
     * The getters return cached fields and do no USB read, so they reflect the last accepted set_
     * call or the raw bytes init stored.
     */
    public int get_brightness(){
        return brightness;
    }
    public int get_contrast(){
        return contrast;
    }
    public int get_saturation(){
        return saturation;
    }
    /**
     * stop_ts_stream discards queued TS data and restarts priming: the five flags and
     * tsReadStarted are cleared, so the next read_ts_data flushes the encoder and resets the audio
     * state again. A waiting reader is notified, finds tsBufFill at 0 and returns 0. The audio
     * reset then happens under the separate AUDIO_BUF_LOCK.
     */
    public void stop_ts_stream(){
        synchronized(TS_BUF_LOCK){
            if(DEBUG_LOG) Log.d("eMPIA Lib","stop_ts_stream...");
            patSent = false;
            pmtSent = false;
            spsSeen = false;
            unitStartSeen = false;
            videoPidSeen = false;
            tsReadStarted = false;
            tsBufFill = 0;
            if(tsWaiting)
                TS_BUF_LOCK.notify();
        }
        synchronized(AUDIO_BUF_LOCK){
            audioBufFill = 0;
            audioPts = -1;
            audioPts = -1;
            audioPtsDrift = 0;
        }
    }
    /**
     * Only SENSOR_IT6604 and SENSOR_IT6604_TI5150 query the native layer, using the current input
     * source. Every other type reports a fixed 48000.
     */
    public int get_audio_samplerate(){
        if(sensorType == SENSOR_IT6604_TI5150 || sensorType == SENSOR_IT6604)
            return OEMSDK_get_audiosamplerate(this.sensorType, this.inputSource);
        else
             return 48000;
    }
    /**
     * Types that cannot report a rate get -1, so callers must treat negative values as unknown
     * rather than as a frame rate.
     */
    public int get_video_framerate(){
        if(sensorType == SENSOR_IT6604_TI5150 || sensorType == SENSOR_IT6604)
            return OEMSDK_get_videoframerate(this.sensorType, this.inputSource);
        else
            return -1;
    }
    /**
     * Unsupported types get 0, the same value an unlocked front end can return. The native query
     * runs inside FRONTEND_LOCK, so it cannot overlap an input or standard change.
     */
    public int frontend_islocked(){
        if(sensorType !=SENSOR_TI5150 && sensorType!=SENSOR_IT6604_TI5150 && sensorType !=SENSOR_IT6604 && sensorType != SENSOR_EM2990)
            return 0;
        int ret;
        synchronized(FRONTEND_LOCK){
            ret = OEMSDK_frontend_islocked(sensorType, inputSource);
            if(DEBUG_LOG) Log.d("eMPIA Lib", "frontend is locked = "+ret);
        }
        return ret;
    }
    /**
     * Unsupported types get false. Otherwise the native layer is asked under FRONTEND_LOCK, using
     * the current input source.
     */
    public boolean frontend_HDCPOn(){
        if(sensorType !=SENSOR_TI5150 && sensorType!=SENSOR_IT6604_TI5150 && sensorType !=SENSOR_IT6604 && sensorType != SENSOR_EM2990)
            return false;
        boolean bret ;
        synchronized(FRONTEND_LOCK){
            bret = OEMSDK_frontend_ishdcpon(sensorType,inputSource);
        }
        return bret;
    }
    /**
     * The result is -1 for unsupported types and -2 when the current input is neither INPUT_SRC_0
     * nor INPUT_SRC_3. Only those two inputs reach the native query, and FRONTEND_LOCK is held so
     * the input cannot change mid-query.
     */
    public int read_source_videostandard(){
        if(sensorType !=SENSOR_TI5150 && sensorType!=SENSOR_IT6604_TI5150 && sensorType != SENSOR_EM2990)
            return -1;
        synchronized (FRONTEND_LOCK) {
            if (inputSource == INPUT_SRC_0 || inputSource == INPUT_SRC_3) {
                return OEMSDK_read_videostandard(sensorType, inputSource);
            } else {
                return -2;
            }
        }
    }

    /**
     * Width and height are 10-bit counts from registers 30 and 31, each taking two high bits from
     * register 27, then multiplied by 4. For width, bit 2 of 27 becomes bit 9 and bit 0 becomes
     * bit 8; for height, bits 3 and 1 do the same. Registers 27 = 0x03, 30 = 0xE0, 31 = 0x0E give
     * 480 and 270, so 1920 x 1080. The maximum is 1023 * 4 = 4092, and a type of 0 gives 0, 0.
     */
    public int[] read_cur_resolution(){
        int[] wh = {0,0};
        int res0 = 0;
        int res1 = 0;
        if ( sensorType> 0) {
            byte regHigh = readRegByte(27);
            byte regWidth = readRegByte(30);
            byte regHeight = readRegByte(31);
            res0 = (((((regHigh & 255) & 4) >> 1) | ((regHigh & 255) & 1)) << 8) | (regWidth & 255);
            res1 = (((((regHigh & 255) & 8) >> 2) | (((regHigh & 255) & 2) >> 1)) << 8) | (regHeight & 255);
            wh[0] = res0 * 4;
            wh[1] = res1 * 4;
        }else{
            wh[0] = 0;
            wh[1] = 0;
        }
        return wh;
    }

    /**
     * Each call hands out one fixed chunk of TS_FLUSH_THRESHOLD bytes, so ts_buf must hold at
     * least 54520. It waits once on TS_BUF_LOCK while less than that is queued. It returns 0 when
     * it wakes to an empty buffer or a stopped capture; otherwise it returns 54520 and moves the
     * remainder to the front.
     */
    public int read_ts_data(byte[] ts_buf) {
        int i = 0;
        synchronized (TS_BUF_LOCK) {
            if (!tsReadStarted) {
                if (encoder != null) {
                    if(DEBUG_LOG) Log.d("eMPIA Lib", "read_ts_data : encoder.flush...");
                    encoder.flush();
                }
                // The first read after a start or stop_ts_stream drops whatever was queued before
                // it, so the data handed out begins with packets appended after this point.
                tsBufFill = 0;
                audioBufFill = 0;
                audioPts = -1;
                aacPts = -1;
                audioPtsDrift = 0;
                tsReadStarted = true;
            }
            // wait releases TS_BUF_LOCK so producers can append. They notify once the fill reaches
            // the threshold while tsWaiting is set; stop_ts_stream notifies when tsWaiting is set,
            // and capture_stop notifies without checking it.
            if (tsBufFill < TS_FLUSH_THRESHOLD) {
                tsWaiting = true;
                try {
                    TS_BUF_LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (tsBufFill == 0) {
                return i;
            }
            if (!capturing) {
                return i;
            }
            tsWaiting = false;
            // Example: with tsBufFill 60160, the first 54520 bytes are copied out and tsBufFill
            // becomes 5640. Those 5640 bytes then move to offset 0 through an overlapping
            // arraycopy, which System.arraycopy handles as if through a temporary copy.
            System.arraycopy(tsBuf, 0, ts_buf, 0, TS_FLUSH_THRESHOLD);
            tsBufFill -= TS_FLUSH_THRESHOLD;
            if (tsBufFill < 0) {
                tsBufFill = 0;
            }
            System.arraycopy(tsBuf, TS_FLUSH_THRESHOLD, tsBuf, 0, tsBufFill);
            i = TS_FLUSH_THRESHOLD;
        }
        return i;
    }

    /**
     * read_video_data copies the next ring slot into video_buf and reports its length, timestamp
     * and the key-frame flag in videoInfo. It waits once on VIDEO_LOCK when the ring is empty, and
     * an interrupt or a stopped capture yields length 0. video_buf must hold at least the slot's
     * length, or arraycopy throws IndexOutOfBoundsException.
     */
    public long[] read_video_data(byte[] video_buf) {
         synchronized (VIDEO_LOCK) {
             if (videoReadIndex == videoWriteIndex) {
                 videoWaiting = true;
                 try {
                     VIDEO_LOCK.wait();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                     videoInfo[0] = 0;
                     videoInfo[1] = 0;
                     videoInfo[2] = 0;
                     return videoInfo;
                 }
             }
             videoWaiting = false;
             if(!capturing){
                 videoInfo[0] = 0;
                 videoInfo[1] = 0;
                 videoInfo[2] = 0;
                 return videoInfo;
             }
             // Unlike read_audio_data, this leaves the slot's length as it was. Only
             // videoReadIndex moves on, wrapping from VIDEO_BUF_COUNT - 1 back to 0.
             System.arraycopy(videoFrames[videoReadIndex].data, 0, video_buf, 0, videoFrames[videoReadIndex].length);
             videoInfo[0] = videoFrames[videoReadIndex].length;
             videoInfo[1] = videoFrames[videoReadIndex].timestamp;
             videoInfo[3] = 0;
             videoReadIndex++;
             if (videoReadIndex == VIDEO_BUF_COUNT) {
                 videoReadIndex = 0;
             }
         }
        // The shared flag is read and cleared after VIDEO_LOCK is released, so a flag that is set
        // is reported as 1 by exactly one read.
        if(keyFrameFlag){
            videoInfo[2] = 1;
            keyFrameFlag = false;
        }else{
            videoInfo[2] = 0;
        }
        return videoInfo;

    }

    /**
     * read_audio_data follows the pattern of read_video_data for the audio ring: it waits once on
     * AUDIO_LOCK when empty and returns length and timestamp, or zeros on interrupt or stop. It
     * needs audioFrames slots, which exist only for sensor types whose setupCapture branch creates
     * them.
     */
    public long[] read_audio_data(byte[] audio_buf) {
        synchronized(AUDIO_LOCK){
            if(audioReadIndex==audioWriteIndex){
                audioWaiting = true;
                try{
                    AUDIO_LOCK.wait();
                }catch(InterruptedException e){
                    e.printStackTrace();
                    audioInfo[0] = 0;
                    audioInfo[1] = 0;
                    return audioInfo;
                }
            }
            audioWaiting = false;
            if(!capturing){
                 audioInfo[0] = 0;
                 audioInfo[1] = 0;
                 return audioInfo;
            }
            System.arraycopy(audioFrames[audioReadIndex].data, 0, audio_buf, 0, audioFrames[audioReadIndex].length);
            audioInfo[0] = audioFrames[audioReadIndex].length;
            audioInfo[1] = audioFrames[audioReadIndex].timestamp;
            // Setting the slot's length to 0 marks it consumed. The read index then wraps from
            // AUDIO_BUF_COUNT - 1 back to 0.
            audioFrames[audioReadIndex].length = 0;
            audioReadIndex++;
            if(audioReadIndex==AUDIO_BUF_COUNT){
                audioReadIndex = 0;
            }
        }

        return audioInfo;
    }

    /**
     * resetFrontend acts only for SENSOR_IT6604_TI5150. For any source other than INPUT_SRC_0 and
     * INPUT_SRC_3, including INPUT_SRC_4, register 132 is read, masked with 0x1d to keep bits 0,
     * 2, 3 and 4, written to register 128, and followed by a 100 ms pause. Sources 0 and 3 get a
     * timed pulse sequence with one I2C write.
     */
    final void resetFrontend(int source) {
        int[] cmd = new int[2];
        if (sensorType == SENSOR_IT6604_TI5150) {
            if (source == INPUT_SRC_4) {
                // The value comes from register 132 and goes to register 128, so this copies the
                // selected bits between two registers rather than editing 128 in place.
                writeReg(128, readRegByte(132) & 255 & 0x1d);
                try {
                    Thread.sleep(100);
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (source != INPUT_SRC_0 && source != INPUT_SRC_3) {
                writeReg(128, readRegByte(132) & 255 & 0x1d);
                try {
                    Thread.sleep(100);
                    return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // 29 and 31 differ only in bit 1 (value 2). Writing them in turn pulses that bit of
            // register 128 low for 200 ms and high for 100 ms, twice, with the I2C write to
            // address 144 between the two pulses.
            writeReg(128, 221);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The value read from register 132 is discarded; only the transfer itself takes place.
            readRegByte(132);
            writeReg(128, 31);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeReg(128, 29);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeReg(128, 31);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // cmd holds a register and value pair that i2cWriteBytes sends as two bytes to the I2C
            // device at address 144.
            cmd[0] = 137;
            cmd[1] = 255;
            i2cWriteBytes(144, 2, cmd);
            writeReg(128, 29);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeReg(128, 31);
            try {
                Thread.sleep(100);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Called by the poll thread when the front end's timer fires. Once the stream is primed, it
     * appends a PAT (PID 0) and a PMT (PID 0x10) packet to tsBuf, with the same overflow rule as
     * writeTsPackets.
     */
    final void get_ts_packet() {
        // A fresh packet is allocated on each call rather than reusing tsPacketBuf, so this method
        // can run while writeTsPackets builds a packet on another thread.
        byte[] packet = new byte[TS_PACKET_SIZE];
        synchronized (TS_BUF_LOCK) {
            // patSent is the first priming step, and until it is set every call returns without
            // queueing anything.
            if (!patSent)
                return;
            // The loop runs twice, for pid 0 and then 0x10; the next step reaches 0x20 and ends
            // it. The PID's high bits in byte 1 stay 0, so this header fits PIDs below 256 only.
            for (int pid = 0; pid <= 0x10; pid += 0x10) {
                // Payload-unit start, payload only, pointer field 0.
                packet[0] = 71;
                packet[1] = 64;
                packet[2] = (byte) pid;
                // Byte 3 keeps the continuity counter at 0 for every PAT and PMT packet this
                // method builds.
                packet[3] = 0x10;
                packet[4] = 0;
                if (pid == 0) {
                    fillPatPacket(packet, 0);
                } else {
                    fillPmtPacket(packet, 0);
                }
                // On overflow the whole 188-byte packet is dropped. Because the fill moves in
                // 188-byte steps and TS_BUF_SIZE is a multiple of 188, equality is a full test.
                if (tsBufFill == TS_BUF_SIZE) {
                    if (DEBUG_LOG) Log.d("eMPIA Lib", "new_ts_buf Overflow!!! , Drop PSI 188 bytes");
                } else {
                    System.arraycopy(packet, 0, tsBuf, tsBufFill, TS_PACKET_SIZE);
                    tsBufFill += TS_PACKET_SIZE;
                }
                // notify does not release TS_BUF_LOCK. A reader woken after the PAT cannot run
                // until this method leaves the block, by which time the PMT is queued as well.
                if (tsBufFill >= TS_FLUSH_THRESHOLD && tsWaiting) {
                    TS_BUF_LOCK.notify();
                }
            }
        }
    }

    // Splits the data into 188-byte TS packets (PID 0x22) and appends them to tsBuf.
    final void writeTsPackets(byte[] data, int length) {
        // data is read from offset length - remaining, so it must hold at least length bytes. A
        // length of 0 or less writes nothing and leaves the continuity counter unchanged.
        int remaining = length;
        int packetIndex = 0;
        while (remaining > 0) {
            Arrays.fill(tsPacketBuf, (byte) 0);
            // The counter advances for every packet, the first included, and wraps from 15 to 0,
            // so consecutive packets across calls count up without gaps.
            tsContinuityCounter = (tsContinuityCounter + 1) % 16;
            // Only the first packet of a call has the payload-unit-start bit (64 in byte 1), so
            // each call starts exactly one payload unit. The byte values in both branches are
            // otherwise the same.
            if (packetIndex == 0) {
                tsPacketBuf[0] = 71;
                tsPacketBuf[1] = 64;
                tsPacketBuf[2] = 34;
                tsPacketBuf[3] = (byte) (0x10 | tsContinuityCounter);
            } else {
                tsPacketBuf[0] = 71;
                tsPacketBuf[1] = 0;
                tsPacketBuf[2] = 34;
                tsPacketBuf[3] = (byte) (0x10 | tsContinuityCounter);
            }
            // Worked example, length 400: the first two packets carry 184 bytes each, leaving 32.
            // The third gets adaptation length 183 - 32 = 151, a flags byte at offset 5 and zero
            // stuffing from the fill, and the 32 bytes start at 5 + 151 = 156, ending at 188. With
            // exactly 184 remaining, the full-packet branch runs instead.
            if (remaining < 184) {
                // last packet: pad with an adaptation field
                tsPacketBuf[3] |= 0x20;
                tsPacketBuf[4] = (byte) (183 - remaining);
                tsPacketBuf[5] = 0;
                // With 183 remaining, the adaptation length is 0 and the copy starts at offset 5,
                // overwriting the flags byte just set, so the payload still ends at 188.
                System.arraycopy(data, length - remaining, tsPacketBuf, 5 + (tsPacketBuf[4] & 255), remaining);
                remaining = 0;
            } else {
                System.arraycopy(data, length - remaining, tsPacketBuf, 4, 184);
                remaining -= 184;
            }
            // TS_BUF_LOCK is taken once per packet. A PAT and PMT from get_ts_packet can therefore
            // fall between two packets of one call, and a reader can take a chunk that ends
            // partway through a call.
            synchronized (TS_BUF_LOCK) {
                // An overflow drops the packet, but packetIndex still advances, so the next packet
                // of the same call does not repeat the unit-start bit.
                if (tsBufFill == TS_BUF_SIZE) {
                    if (DEBUG_LOG) Log.d("eMPIA Lib", "new_ts_buf Overflow!!! , Drop AAC Frame 188 bytes");
                } else {
                    System.arraycopy(tsPacketBuf, 0, tsBuf, tsBufFill, TS_PACKET_SIZE);
                    tsBufFill += TS_PACKET_SIZE;
                }
                if (tsBufFill >= TS_FLUSH_THRESHOLD && tsWaiting) {
                    TS_BUF_LOCK.notify();
                }
                packetIndex++;
            }
        }
    }

    /**
     * reg_read performs the same transfer as readRegByte: a vendor device-to-host control transfer
     * (request type 0xC0) with the register number in wIndex, one byte and a 100 ms timeout. The
     * transfer count is ignored, and 0 is returned while no connection is open.
     */
    public byte reg_read(int reg){
        synchronized(USB_LOCK) {
            if (usbConnection == null) return 0;
            usbConnection.controlTransfer(192, 0, 0, reg, regReadBuf, 1, 100);
            return regReadBuf[0];
        }
    }
    /**
     * This returns the register byte widened to 0..255 instead of as a signed byte.
     */
    public int OEMSDK_EM2800_ReadByte(int reg){
        return readRegByte(reg) & 255;
    }
    /**
     * Every read-modify-write in the class goes through this method. The result is a signed byte,
     * so callers mask it with & 255 before comparing or OR-ing. With no connection it returns 0,
     * which callers cannot tell from a register holding 0.
     */
    final byte readRegByte(int regAddress) {
        synchronized(USB_LOCK) {
            if (usbConnection == null) return 0;
            usbConnection.controlTransfer(192, 0, 0, regAddress, regReadBuf, 1, 100);
            return regReadBuf[0];
        }
    }
    /**
     * Two bytes are read from register 64 into ac97ReadBuf and the transfer count is returned.
     * OEMSDK_ReadAC97 reads the bytes from that field after USB_LOCK has been released.
     */
    private int readAc97Data(){
        synchronized(USB_LOCK) {
            if (usbConnection == null)
                return 0;
            return usbConnection.controlTransfer(192, 0, 0, 64, ac97ReadBuf, 2, 100);
        }
    }
    /**
     * This public alias forwards to writeReg and returns its transfer count.
     */
    public int OEMSDK_EM2800_WriteByte(int reg,int value){
        return writeReg(reg, value);
    }
    /**
     * reg_write performs the same transfer as writeReg: a host-to-device vendor transfer (request
     * type 0x40) of one byte. It returns the byte count, a negative value when the transfer fails,
     * or 0 with no connection.
     */
    public int reg_write(int reg,int value){
        synchronized(USB_LOCK) {
            if (usbConnection == null) return 0;
            regWriteBuf[0] = (byte) value;
            return usbConnection.controlTransfer(64, 0, 0, reg, regWriteBuf, 1, 100);
        }
    }
    /**
     * Only the low 8 bits of value are sent, because of the byte cast. Callers such as
     * set_brightness (val - 128) and set_bitrate (shifted multi-byte values) rely on that
     * truncation.
     */
    final int writeReg(int reg, int value) {
        synchronized(USB_LOCK) {
            if (usbConnection == null) return 0;
            regWriteBuf[0] = (byte) value;
            return usbConnection.controlTransfer(64, 0, 0, reg, regWriteBuf, 1, 100);

        }
    }
    /**
     * A 16-bit value goes to register 64 little-endian, so 0x1234 is sent as 0x34 then 0x12.
     * OEMSDK_WriteAC97 uses this to stage the data word before naming the AC97 register.
     */
    private int writeRegWord(int regVal) {
        synchronized(USB_LOCK) {
            if (usbConnection == null) return 0;
            wordWriteBuf[0] = (byte) (regVal & 255);
            wordWriteBuf[1] = (byte) ((regVal >> 8) & 255);
            return usbConnection.controlTransfer(64, 0, 0, 64, wordWriteBuf, 2, 100);
        }
    }
    /**
     * The read and the write each take USB_LOCK separately. Callers must not change the same
     * register from another thread between them, or one of the two updates is lost.
     */
    private int setRegBits(int reg, int mask) {
        return writeReg(reg, (readRegByte(reg) & 255) | mask);
    }
    /**
     * & 255 removes the sign extension of the read byte before ~mask is applied, so a mask of 8
     * turns 0xFF into 0xF7.
     */
    final int clearRegBits(int reg, int mask) {
        return writeReg(reg, readRegByte(reg) & 255 & ~mask);
    }
    // Called under USB_LOCK once the connection is closed: the helpers above then take their
    // "no connection" path.
    final void dropConnection() {
        usbConnection = null;
    }
    // Current time in milliseconds.
    final long osGetTime() {
        return System.currentTimeMillis();
    }
    /**
     * The constructor builds these three tables once. The fill methods copy fixed lengths of 16
     * and 26 bytes from the section tables.
     */
    byte[] patSection;
    byte[] pmtSection;
    byte[] accessUnitDelimiter;
    /**
     * Each helper has its own scratch buffer. The register buffers are filled or sent inside
     * USB_LOCK, and the I2C buffers are filled inside I2C_LOCK.
     */
    private byte[] regReadBuf;
    private byte[] ac97ReadBuf;
    private byte[] regWriteBuf;
    private byte[] wordWriteBuf;
    private int[] i2cArgs;
    private byte[] i2cWriteBuf;
    private int i2cControl;
    byte[] eepromAddrBuf;
    byte[] i2cAddrBuf;
    byte[] i2cReadBuf;
    /**
     * i2cAddrWord holds the last EEPROM address i2c_Read computed, with 100 already added.
     */
    int i2cAddrWord;

    // Register/value pairs, terminated by 0xFFFF, 0xFFFF.
    final void loadSensorTableA() {
        // 184 ints make 92 pairs: 91 register writes followed by the terminator pair. Unassigned
        // elements stay 0, so an entry whose value line is absent writes 0 to its register.
        int[] table = new int[184];
        table[0] = 30752;
        table[2] = 30754;
        table[4] = 30738;
        table[5] = 32;
        table[6] = 30732;
        table[8] = 30780;
        table[9] = 87;
        table[10] = 30781;
        table[12] = 30782;
        table[13] = 235;
        table[14] = 30787;
        table[15] = 2;
        table[16] = 30788;
        table[17] = 136;
        table[18] = 30828;
        table[19] = 244;
        table[20] = 30829;
        table[21] = 251;
        table[22] = 30846;
        table[23] = 34;
        table[24] = 30847;
        table[26] = 30759;
        table[27] = 20;
        table[28] = 30830;
        table[29] = 24;
        table[30] = 30831;
        table[31] = 246;
        table[32] = 30840;
        table[33] = 49;
        table[34] = 30977;
        table[35] = 66;
        table[36] = 30978;
        table[37] = 41;
        table[38] = 30983;
        table[39] = 4;
        table[40] = 30989;
        table[41] = 28;
        table[42] = 31012;
        table[43] = 20;
        table[44] = 31013;
        table[46] = 31014;
        table[47] = 19;
        table[48] = 31015;
        table[50] = 31036;
        table[51] = 181;
        table[52] = 31037;
        table[53] = 11;
        table[54] = 31038;
        table[56] = 31044;
        table[57] = 17;
        table[58] = 31045;
        table[60] = 30737;
        table[61] = 1;
        table[62] = 30748;
        table[64] = 30749;
        table[66] = 30750;
        table[67] = 64;
        table[68] = 30751;
        table[69] = 180;
        table[70] = 30747;
        table[71] = 1;
        table[72] = 30747;
        table[73] = 1;
        table[74] = 31016;
        table[75] = 20;
        table[76] = 30738;
        table[77] = 32;
        table[78] = 30732;
        table[80] = 31016;
        table[81] = 16;
        table[82] = 31016;
        table[83] = 2;
        table[84] = 30764;
        table[86] = 30980;
        table[87] = 79;
        table[88] = 30981;
        table[89] = 44;
        table[90] = 30984;
        table[91] = 16;
        table[92] = 30985;
        table[93] = 14;
        table[94] = 30737;
        table[95] = 16;
        table[96] = 30747;
        table[97] = 1;
        table[98] = 30766;
        table[99] = 128;
        table[100] = 30839;
        table[101] = 22;
        table[102] = 30842;
        table[103] = 10;
        table[104] = 30982;
        table[106] = 31032;
        table[107] = 192;
        table[108] = 31033;
        table[109] = 216;
        table[110] = 31034;
        table[111] = 167;
        table[112] = 31035;
        table[114] = 31064;
        table[115] = 5;
        table[116] = 31065;
        table[117] = 16;
        table[118] = 31072;
        table[119] = 73;
        table[120] = 31073;
        table[121] = 4;
        table[122] = 31074;
        table[123] = 109;
        table[124] = 31075;
        table[125] = 1;
        table[126] = 31076;
        table[127] = 154;
        table[128] = 31077;
        table[129] = 1;
        table[130] = 31078;
        table[131] = 2;
        table[132] = 31079;
        table[133] = 8;
        table[134] = 30732;
        table[135] = 16;
        table[136] = 30738;
        table[137] = 96;
        table[138] = 31016;
        table[140] = 30789;
        table[141] = 5;
        table[142] = 31016;
        table[143] = 28;
        table[144] = 30736;
        table[145] = 8;
        table[146] = 30737;
        table[148] = 30766;
        table[149] = 8;
        table[150] = 30753;
        table[151] = 8;
        table[152] = 30752;
        table[153] = 16;
        table[154] = 30754;
        table[155] = 16;
        table[156] = 30740;
        table[157] = 50;
        table[158] = 30757;
        table[159] = 2;
        table[160] = 30758;
        table[161] = 48;
        table[162] = 30768;
        table[164] = 30769;
        table[165] = 48;
        table[166] = 30770;
        table[168] = 30771;
        table[169] = 32;
        table[170] = 30800;
        table[171] = 14;
        table[172] = 30759;
        table[173] = 20;
        table[174] = 30732;
        table[175] = 16;
        table[176] = 30738;
        table[177] = 112;
        table[178] = 30754;
        table[179] = 16;
        table[180] = 30752;
        table[181] = 16;
        // The terminator must be the only pair with both halves 65535. The loop stops at the first
        // such pair and never checks the array length.
        table[182] = 65535;
        table[183] = 65535;
        // Writes go out in table order, one control transfer each. Registers such as 30747, 31016
        // and 30738 appear more than once, so each write takes effect when sent and the order must
        // be kept.
        for (int i = 0; table[i] != 65535 || table[i + 1] != 65535; i += 2) {
            writeReg(table[i], table[i + 1]);
        }
    }
    /**
     * loadSensorTableB uses the same pair format and terminator as loadSensorTableA, with 78
     * register writes. Values above 255, such as 14336 for register 50, keep only their low byte
     * in writeReg, so that entry writes 0.
     */
    final void loadSensorTableB() {
        int[] table = new int[158];
        table[0] = 18;
        table[1] = 32;
        table[2] = 12;
        table[4] = 30780;
        table[5] = 87;
        table[6] = 128;
        table[7] = 207;
        table[8] = 67;
        table[9] = 110;
        table[10] = 68;
        table[11] = 8;
        table[12] = 30828;
        table[13] = 120;
        table[14] = 30829;
        table[15] = 105;
        table[16] = 30846;
        table[17] = 34;
        table[18] = 30847;
        table[20] = 39;
        table[21] = 20;
        table[22] = 30830;
        table[23] = 120;
        table[24] = 30831;
        table[25] = 105;
        table[26] = 30840;
        table[27] = 79;
        table[28] = 30977;
        table[29] = 66;
        table[30] = 30978;
        table[31] = 41;
        table[32] = 30983;
        table[33] = 4;
        table[34] = 30989;
        table[35] = 28;
        table[36] = 31012;
        table[37] = 1;
        table[38] = 31013;
        table[40] = 31014;
        table[42] = 31015;
        table[44] = 31036;
        table[45] = 181;
        table[46] = 31037;
        table[47] = 11;
        table[48] = 31038;
        table[50] = 31044;
        table[51] = 17;
        table[52] = 31045;
        table[54] = 17;
        table[56] = 17;
        table[57] = 1;
        table[58] = 28;
        table[60] = 29;
        table[62] = 18;
        table[63] = 32;
        table[64] = 30789;
        table[66] = 38;
        table[68] = 38;
        table[69] = 32;
        table[70] = 50;
        table[71] = 14336;
        table[72] = 30758;
        table[73] = 32;
        table[74] = 30764;
        table[75] = 2;
        table[76] = 30984;
        table[77] = 224;
        table[78] = 30985;
        table[79] = 31;
        table[80] = 17;
        table[81] = 16;
        table[82] = 30766;
        table[83] = 128;
        table[84] = 30842;
        table[85] = 10;
        table[86] = 30982;
        table[87] = 132;
        table[88] = 31016;
        table[89] = 2;
        table[90] = 30789;
        table[92] = 31016;
        table[93] = 2;
        table[94] = 30727;
        table[95] = 1;
        table[96] = 31032;
        table[98] = 31033;
        table[99] = 45;
        table[100] = 31034;
        table[101] = 49;
        table[102] = 31035;
        table[103] = 1;
        table[104] = 30839;
        table[105] = 41;
        table[106] = 31064;
        table[107] = 208;
        table[108] = 31065;
        table[109] = 8;
        table[110] = 31072;
        table[111] = 202;
        table[112] = 31073;
        table[113] = 7;
        table[114] = 31074;
        table[115] = 144;
        table[116] = 31075;
        table[117] = 2;
        table[118] = 31076;
        table[119] = 225;
        table[120] = 31077;
        table[122] = 31078;
        table[123] = 104;
        table[124] = 31079;
        table[125] = 4;
        table[126] = 31016;
        table[127] = 18;
        table[128] = 30727;
        table[129] = 5;
        table[130] = 31016;
        table[131] = 16;
        table[132] = 18;
        table[133] = 112;
        table[134] = 31016;
        table[135] = 20;
        table[136] = 31016;
        table[137] = 28;
        table[138] = 30789;
        table[139] = 22;
        table[140] = 30789;
        table[141] = 23;
        table[142] = 20;
        table[143] = 50;
        table[144] = 37;
        table[145] = 2;
        table[146] = 38;
        table[147] = 32;
        table[148] = 80;
        table[149] = 14;
        table[150] = 39;
        table[151] = 20;
        table[152] = 12;
        table[153] = 16;
        table[154] = 18;
        table[155] = 112;
        table[156] = 65535;
        table[157] = 65535;
        // Registers 31016, 30789 and 18 are written several times in this table, so each entry's
        // position is part of the sequence.
        for (int i = 0; table[i] != 65535 || table[i + 1] != 65535; i += 2) {
            writeReg(table[i], table[i + 1]);
        }
    }
    /**
     * loadSensorTableC uses the same pair format with 82 register writes. 8192 for register 50 is
     * sent as its low byte, 0.
     */
    final void loadSensorTableC() {
        int[] table = new int[166];
        table[0] = 31016;
        table[1] = 19;
        table[2] = 18;
        table[3] = 32;
        table[4] = 30789;
        table[5] = 22;
        table[6] = 31016;
        table[7] = 19;
        table[8] = 31016;
        table[9] = 19;
        table[10] = 30780;
        table[11] = 87;
        table[12] = 128;
        table[13] = 205;
        table[14] = 67;
        table[15] = 110;
        table[16] = 68;
        table[17] = 8;
        table[18] = 30828;
        table[19] = 120;
        table[20] = 30829;
        table[21] = 105;
        table[22] = 30846;
        table[23] = 34;
        table[24] = 30847;
        table[26] = 39;
        table[27] = 20;
        table[28] = 30830;
        table[29] = 120;
        table[30] = 30831;
        table[31] = 105;
        table[32] = 30840;
        table[33] = 79;
        table[34] = 30977;
        table[35] = 66;
        table[36] = 30978;
        table[37] = 41;
        table[38] = 30983;
        table[39] = 4;
        table[40] = 30989;
        table[41] = 28;
        table[42] = 31012;
        table[43] = 1;
        table[44] = 31013;
        table[46] = 31014;
        table[48] = 31015;
        table[50] = 31036;
        table[51] = 181;
        table[52] = 31037;
        table[53] = 11;
        table[54] = 31038;
        table[56] = 31044;
        table[57] = 17;
        table[58] = 31045;
        table[60] = 17;
        table[62] = 17;
        table[63] = 1;
        table[64] = 27;
        table[65] = 1;
        table[66] = 27;
        table[67] = 1;
        table[68] = 30747;
        table[69] = 1;
        table[70] = 30747;
        table[71] = 1;
        table[72] = 28;
        table[74] = 29;
        table[76] = 30;
        table[77] = 64;
        table[78] = 31;
        table[79] = 180;
        table[80] = 31016;
        table[81] = 19;
        table[82] = 18;
        table[83] = 32;
        table[84] = 30789;
        table[85] = 22;
        table[86] = 31016;
        table[87] = 19;
        table[88] = 31016;
        table[89] = 19;
        table[90] = 38;
        table[91] = 32;
        table[92] = 38;
        table[93] = 32;
        table[94] = 50;
        table[95] = 8192;
        table[96] = 30758;
        table[97] = 32;
        table[98] = 30758;
        table[99] = 32;
        table[100] = 30764;
        table[102] = 30980;
        table[103] = 79;
        table[104] = 30981;
        table[105] = 44;
        table[106] = 30984;
        table[107] = 16;
        table[108] = 30985;
        table[109] = 14;
        table[110] = 17;
        table[111] = 16;
        table[112] = 30766;
        table[113] = 128;
        table[114] = 30842;
        table[115] = 10;
        table[116] = 30982;
        table[118] = 30842;
        table[119] = 8;
        table[120] = 30842;
        table[121] = 24;
        table[122] = 30789;
        table[124] = 30727;
        table[125] = 1;
        table[126] = 30839;
        table[127] = 4;
        table[128] = 31016;
        table[129] = 18;
        table[130] = 30727;
        table[131] = 5;
        table[132] = 31016;
        table[133] = 16;
        table[134] = 18;
        table[135] = 112;
        table[136] = 31016;
        table[137] = 20;
        table[138] = 31016;
        table[139] = 28;
        table[140] = 30789;
        table[141] = 22;
        table[142] = 30789;
        table[143] = 23;
        table[144] = 16;
        table[145] = 8;
        table[146] = 17;
        table[148] = 46;
        table[149] = 8;
        table[150] = 20;
        table[151] = 50;
        table[152] = 37;
        table[153] = 2;
        table[154] = 38;
        table[155] = 32;
        table[156] = 80;
        table[157] = 14;
        table[158] = 39;
        table[159] = 20;
        table[160] = 12;
        table[161] = 16;
        table[162] = 18;
        table[163] = 112;
        table[164] = 65535;
        table[165] = 65535;
        // Entries run strictly in order until the 65535, 65535 pair.
        for (int i = 0; table[i] != 65535 || table[i + 1] != 65535; i += 2) {
            writeReg(table[i], table[i + 1]);
        }
    }
    /**
     * loadSensorTableD uses the same pair format with 102 register writes. 14336 for register 50
     * is again sent as its low byte, and registers 31016, 30842 and 30789 are each written several
     * times.
     */
    final void loadSensorTableD() {
        int[] table = new int[206];
        table[0] = 18;
        table[1] = 32;
        table[2] = 31016;
        table[3] = 17;
        table[4] = 31016;
        table[5] = 19;
        table[6] = 30780;
        table[7] = 87;
        table[8] = 128;
        table[9] = 207;
        table[10] = 30828;
        table[11] = 120;
        table[12] = 30829;
        table[13] = 105;
        table[14] = 30846;
        table[15] = 34;
        table[16] = 30847;
        table[18] = 39;
        table[19] = 20;
        table[20] = 30830;
        table[21] = 120;
        table[22] = 30831;
        table[23] = 105;
        table[24] = 30840;
        table[25] = 79;
        table[26] = 30977;
        table[27] = 66;
        table[28] = 30978;
        table[29] = 41;
        table[30] = 30983;
        table[31] = 4;
        table[32] = 30989;
        table[33] = 28;
        table[34] = 31012;
        table[35] = 1;
        table[36] = 31013;
        table[38] = 31014;
        table[40] = 31015;
        table[42] = 31036;
        table[43] = 181;
        table[44] = 31037;
        table[45] = 11;
        table[46] = 31038;
        table[48] = 31044;
        table[49] = 17;
        table[50] = 31045;
        table[52] = 144;
        table[53] = 40;
        table[54] = 128;
        table[55] = 207;
        table[56] = 122;
        table[57] = 24;
        table[58] = 15;
        table[59] = 12;
        table[60] = 46;
        table[61] = 128;
        table[62] = 17;
        table[63] = 16;
        table[64] = 17;
        table[65] = 17;
        table[66] = 28;
        table[68] = 29;
        table[70] = 31016;
        table[71] = 19;
        table[72] = 18;
        table[73] = 32;
        table[74] = 30789;
        table[75] = 22;
        table[76] = 31016;
        table[77] = 19;
        table[78] = 31016;
        table[79] = 19;
        table[80] = 38;
        table[81] = 32;
        table[82] = 38;
        table[83] = 32;
        table[84] = 50;
        table[85] = 14336;
        table[86] = 30758;
        table[87] = 32;
        table[88] = 30758;
        table[89] = 32;
        table[90] = 30764;
        table[92] = 30984;
        table[93] = 224;
        table[94] = 30985;
        table[95] = 31;
        table[96] = 17;
        table[97] = 16;
        table[98] = 30766;
        table[99] = 128;
        table[100] = 30842;
        table[101] = 11;
        table[102] = 30982;
        table[103] = 132;
        table[104] = 30842;
        table[105] = 8;
        table[106] = 30842;
        table[107] = 24;
        table[108] = 30789;
        table[110] = 30727;
        table[111] = 1;
        table[112] = 31032;
        table[114] = 31033;
        table[115] = 45;
        table[116] = 31034;
        table[117] = 49;
        table[118] = 31035;
        table[119] = 1;
        table[120] = 30839;
        table[121] = 8;
        table[122] = 31064;
        table[123] = 208;
        table[124] = 31065;
        table[125] = 8;
        table[126] = 31072;
        table[127] = 202;
        table[128] = 31073;
        table[129] = 7;
        table[130] = 31074;
        table[131] = 132;
        table[132] = 31075;
        table[134] = 31076;
        table[135] = 225;
        table[136] = 31077;
        table[138] = 31078;
        table[139] = 104;
        table[140] = 31079;
        table[141] = 4;
        table[142] = 31016;
        table[143] = 18;
        table[144] = 30727;
        table[145] = 5;
        table[146] = 31016;
        table[147] = 16;
        table[148] = 18;
        table[149] = 112;
        table[150] = 31016;
        table[151] = 20;
        table[152] = 31016;
        table[153] = 28;
        table[154] = 129;
        table[155] = 127;
        table[156] = 129;
        table[157] = 255;
        table[158] = 30789;
        table[159] = 22;
        table[160] = 30789;
        table[161] = 23;
        table[162] = 64;
        table[163] = 72;
        table[164] = 65;
        table[166] = 66;
        table[167] = 14;
        table[168] = 64;
        table[170] = 65;
        table[172] = 66;
        table[173] = 28;
        table[174] = 64;
        table[176] = 65;
        table[178] = 66;
        table[179] = 2;
        table[180] = 68;
        table[181] = 8;
        table[182] = 16;
        table[183] = 74;
        table[184] = 33;
        table[185] = 8;
        table[186] = 32;
        table[187] = 16;
        table[188] = 34;
        table[189] = 16;
        table[190] = 20;
        table[191] = 50;
        table[192] = 37;
        table[193] = 2;
        table[194] = 38;
        table[195] = 32;
        table[196] = 80;
        table[197] = 14;
        table[198] = 39;
        table[199] = 20;
        table[200] = 12;
        table[201] = 16;
        table[202] = 18;
        table[203] = 112;
        table[204] = 65535;
        table[205] = 65535;
        // Entries run strictly in order until the 65535, 65535 pair.
        for (int i = 0; table[i] != 65535 || table[i + 1] != 65535; i += 2) {
            writeReg(table[i], table[i + 1]);
        }
    }

    // 16-bit register/value pairs sent over I2C to address 72, terminated by 0xFFFF, 0xFF.
    final void initDemodulator() {
        int[] cmd = new int[3];
        // 1190 ints make 595 pairs: 594 writes, then the 65535, 255 terminator. Register numbers
        // reach 2209, so each needs two address bytes on the wire.
        int[] table = new int[1190];
        table[0] = 34;
        table[2] = 12;
        table[3] = 4;
        table[4] = 6;
        table[5] = 12;
        table[6] = 10;
        table[7] = 32;
        table[8] = 15;
        table[9] = 24;
        table[10] = 18;
        table[11] = 1;
        table[12] = 19;
        table[13] = 2;
        table[14] = 21;
        table[15] = 1;
        table[16] = 22;
        table[18] = 24;
        table[20] = 29;
        table[21] = 64;
        table[22] = 32;
        table[23] = 16;
        table[24] = 35;
        table[25] = 67;
        table[26] = 36;
        table[27] = 32;
        table[28] = 37;
        table[30] = 38;
        table[31] = 111;
        table[32] = 39;
        table[33] = 48;
        table[34] = 40;
        table[35] = 1;
        table[36] = 46;
        table[37] = 14;
        table[38] = 48;
        table[40] = 52;
        table[41] = 14;
        table[42] = 53;
        table[43] = 1;
        table[44] = 54;
        table[46] = 56;
        table[47] = 2;
        table[48] = 57;
        table[49] = 1;
        table[50] = 58;
        table[51] = 1;
        table[52] = 59;
        table[53] = 255;
        table[54] = 60;
        table[55] = 255;
        table[56] = 61;
        table[57] = 64;
        table[58] = 63;
        table[59] = 20;
        table[60] = 64;
        table[61] = 16;
        table[62] = 68;
        table[63] = 7;
        table[64] = 69;
        table[65] = 37;
        table[66] = 72;
        table[67] = 127;
        table[68] = 78;
        table[69] = 255;
        table[70] = 112;
        table[72] = 113;
        table[73] = 79;
        table[74] = 114;
        table[76] = 115;
        table[77] = 48;
        table[78] = 116;
        table[79] = 19;
        table[80] = 117;
        table[81] = 64;
        table[82] = 118;
        table[83] = 36;
        table[84] = 120;
        table[85] = 15;
        table[86] = 122;
        table[87] = 5;
        table[88] = 123;
        table[89] = 242;
        table[90] = 124;
        table[91] = 16;
        table[92] = 128;
        table[93] = 201;
        table[94] = 129;
        table[96] = 130;
        table[97] = 40;
        table[98] = 131;
        table[99] = 176;
        table[100] = 132;
        table[101] = 112;
        table[102] = 134;
        table[103] = 62;
        table[104] = 135;
        table[105] = 112;
        table[106] = 136;
        table[107] = 17;
        table[108] = 137;
        table[109] = 60;
        table[110] = 138;
        table[111] = 135;
        table[112] = 141;
        table[113] = 100;
        table[114] = 144;
        table[115] = 7;
        table[116] = 145;
        table[117] = 9;
        table[118] = 146;
        table[119] = 12;
        table[120] = 147;
        table[121] = 12;
        table[122] = 148;
        table[123] = 12;
        table[124] = 149;
        table[125] = 12;
        table[126] = 150;
        table[127] = 1;
        table[128] = 151;
        table[130] = 152;
        table[131] = 4;
        table[132] = 153;
        table[133] = 8;
        table[134] = 154;
        table[135] = 12;
        table[136] = 288;
        table[137] = 55;
        table[138] = 289;
        table[139] = 129;
        table[140] = 290;
        table[141] = 235;
        table[142] = 291;
        table[143] = 41;
        table[144] = 292;
        table[145] = 80;
        table[146] = 293;
        table[147] = 222;
        table[148] = 294;
        table[149] = 177;
        table[150] = 317;
        table[151] = 15;
        table[152] = 318;
        table[153] = 15;
        table[154] = 319;
        table[155] = 15;
        table[156] = 320;
        table[157] = 20;
        table[158] = 321;
        table[159] = 10;
        table[160] = 322;
        table[161] = 20;
        table[162] = 323;
        table[163] = 10;
        table[164] = 324;
        table[165] = 8;
        table[166] = 325;
        table[167] = 4;
        table[168] = 326;
        table[169] = 40;
        table[170] = 327;
        table[171] = 60;
        table[172] = 328;
        table[173] = 40;
        table[174] = 329;
        table[175] = 60;
        table[176] = 330;
        table[177] = 150;
        table[178] = 331;
        table[179] = 200;
        table[180] = 336;
        table[181] = 20;
        table[182] = 337;
        table[183] = 48;
        table[184] = 338;
        table[185] = 84;
        table[186] = 339;
        table[187] = 112;
        table[188] = 340;
        table[189] = 20;
        table[190] = 341;
        table[191] = 48;
        table[192] = 342;
        table[193] = 84;
        table[194] = 343;
        table[195] = 112;
        table[196] = 344;
        table[197] = 20;
        table[198] = 345;
        table[199] = 48;
        table[200] = 346;
        table[201] = 84;
        table[202] = 347;
        table[203] = 112;
        table[204] = 348;
        table[205] = 48;
        table[206] = 349;
        table[208] = 472;
        table[209] = 32;
        table[210] = 473;
        table[211] = 8;
        table[212] = 474;
        table[213] = 32;
        table[214] = 475;
        table[215] = 8;
        table[216] = 476;
        table[217] = 32;
        table[218] = 477;
        table[219] = 8;
        table[220] = 478;
        table[221] = 32;
        table[222] = 479;
        table[223] = 8;
        table[224] = 480;
        table[225] = 32;
        table[226] = 481;
        table[227] = 8;
        table[228] = 482;
        table[229] = 255;
        table[230] = 483;
        table[232] = 484;
        table[233] = 16;
        table[234] = 485;
        table[235] = 16;
        table[236] = 486;
        table[237] = 2;
        table[238] = 487;
        table[239] = 16;
        table[240] = 488;
        table[241] = 16;
        table[242] = 489;
        table[243] = 16;
        table[244] = 490;
        table[245] = 16;
        table[246] = 492;
        table[247] = 250;
        table[248] = 491;
        table[249] = 16;
        table[250] = 544;
        table[251] = 240;
        table[252] = 545;
        table[253] = 160;
        table[254] = 546;
        table[256] = 547;
        table[257] = 128;
        table[258] = 548;
        table[259] = 128;
        table[260] = 549;
        table[262] = 550;
        table[263] = 128;
        table[264] = 551;
        table[265] = 128;
        table[266] = 552;
        table[268] = 553;
        table[269] = 128;
        table[270] = 554;
        table[271] = 128;
        table[272] = 555;
        table[274] = 556;
        table[275] = 128;
        table[276] = 557;
        table[277] = 18;
        table[278] = 558;
        table[279] = 16;
        table[280] = 559;
        table[281] = 18;
        table[282] = 560;
        table[283] = 16;
        table[284] = 561;
        table[285] = 18;
        table[286] = 562;
        table[287] = 16;
        table[288] = 563;
        table[289] = 18;
        table[290] = 564;
        table[291] = 16;
        table[292] = 565;
        table[293] = 128;
        table[294] = 566;
        table[295] = 2;
        table[296] = 567;
        table[297] = 128;
        table[298] = 568;
        table[299] = 2;
        table[300] = 569;
        table[301] = 128;
        table[302] = 570;
        table[303] = 2;
        table[304] = 571;
        table[305] = 128;
        table[306] = 572;
        table[307] = 2;
        table[308] = 573;
        table[310] = 574;
        table[311] = 2;
        table[312] = 575;
        table[314] = 576;
        table[315] = 2;
        table[316] = 577;
        table[318] = 578;
        table[319] = 2;
        table[320] = 579;
        table[322] = 580;
        table[323] = 2;
        table[324] = 593;
        table[325] = 16;
        table[326] = 640;
        table[328] = 641;
        table[329] = 65;
        table[330] = 642;
        table[332] = 643;
        table[333] = 109;
        table[334] = 644;
        table[336] = 645;
        table[337] = 188;
        table[338] = 646;
        table[339] = 1;
        table[340] = 647;
        table[341] = 69;
        table[342] = 648;
        table[343] = 1;
        table[344] = 649;
        table[345] = 123;
        table[346] = 650;
        table[347] = 1;
        table[348] = 651;
        table[349] = 172;
        table[350] = 652;
        table[351] = 1;
        table[352] = 653;
        table[353] = 210;
        table[354] = 654;
        table[355] = 1;
        table[356] = 655;
        table[357] = 246;
        table[358] = 656;
        table[359] = 2;
        table[360] = 657;
        table[361] = 22;
        table[362] = 658;
        table[363] = 2;
        table[364] = 659;
        table[365] = 53;
        table[366] = 660;
        table[367] = 2;
        table[368] = 661;
        table[369] = 110;
        table[370] = 662;
        table[371] = 2;
        table[372] = 663;
        table[373] = 162;
        table[374] = 664;
        table[375] = 2;
        table[376] = 665;
        table[377] = 255;
        table[378] = 666;
        table[379] = 3;
        table[380] = 667;
        table[381] = 81;
        table[382] = 668;
        table[383] = 3;
        table[384] = 669;
        table[385] = 155;
        table[386] = 670;
        table[388] = 671;
        table[389] = 133;
        table[390] = 704;
        table[391] = 128;
        table[392] = 705;
        table[393] = 1;
        table[394] = 706;
        table[395] = 113;
        table[396] = 707;
        table[397] = 4;
        table[398] = 708;
        table[399] = 15;
        table[400] = 709;
        table[401] = 4;
        table[402] = 710;
        table[403] = 61;
        table[404] = 711;
        table[405] = 4;
        table[406] = 712;
        table[407] = 148;
        table[408] = 713;
        table[409] = 1;
        table[410] = 714;
        table[411] = 87;
        table[412] = 715;
        table[413] = 4;
        table[414] = 716;
        table[415] = 15;
        table[416] = 717;
        table[417] = 4;
        table[418] = 718;
        table[419] = 143;
        table[420] = 719;
        table[421] = 4;
        table[422] = 720;
        table[423] = 158;
        table[424] = 721;
        table[425] = 1;
        table[426] = 736;
        table[427] = 6;
        table[428] = 737;
        table[429] = 192;
        table[430] = 738;
        table[431] = 224;
        table[432] = 752;
        table[433] = 72;
        table[434] = 753;
        table[435] = 1;
        table[436] = 754;
        table[437] = 50;
        table[438] = 755;
        table[439] = 4;
        table[440] = 756;
        table[441] = 22;
        table[442] = 757;
        table[443] = 4;
        table[444] = 758;
        table[445] = 82;
        table[446] = 759;
        table[447] = 4;
        table[448] = 760;
        table[449] = 170;
        table[450] = 761;
        table[451] = 1;
        table[452] = 762;
        table[453] = 88;
        table[454] = 763;
        table[455] = 4;
        table[456] = 764;
        table[457] = 86;
        table[458] = 765;
        table[459] = 4;
        table[460] = 766;
        table[461] = 221;
        table[462] = 767;
        table[463] = 4;
        table[464] = 768;
        table[465] = 51;
        table[466] = 769;
        table[467] = 2;
        table[468] = 804;
        table[470] = 805;
        table[471] = 1;
        table[472] = 819;
        table[473] = 134;
        table[474] = 820;
        table[476] = 821;
        table[477] = 134;
        table[478] = 832;
        table[479] = 64;
        table[480] = 833;
        table[481] = 68;
        table[482] = 834;
        table[483] = 74;
        table[484] = 835;
        table[485] = 43;
        table[486] = 836;
        table[487] = 148;
        table[488] = 837;
        table[489] = 63;
        table[490] = 838;
        table[491] = 142;
        table[492] = 839;
        table[493] = 81;
        table[494] = 840;
        table[495] = 117;
        table[496] = 841;
        table[497] = 92;
        table[498] = 842;
        table[499] = 106;
        table[500] = 843;
        table[501] = 104;
        table[502] = 844;
        table[503] = 94;
        table[504] = 848;
        table[505] = 124;
        table[506] = 849;
        table[507] = 120;
        table[508] = 850;
        table[509] = 8;
        table[510] = 851;
        table[511] = 4;
        table[512] = 852;
        table[513] = 128;
        table[514] = 853;
        table[515] = 154;
        table[516] = 854;
        table[517] = 204;
        table[518] = 855;
        table[519] = 255;
        table[520] = 856;
        table[521] = 255;
        table[522] = 858;
        table[523] = 255;
        table[524] = 859;
        table[526] = 860;
        table[527] = 112;
        table[528] = 861;
        table[529] = 128;
        table[530] = 863;
        table[531] = 160;
        table[532] = 1160;
        table[533] = 48;
        table[534] = 864;
        table[535] = 223;
        table[536] = 865;
        table[538] = 866;
        table[539] = 255;
        table[540] = 867;
        table[541] = 3;
        table[542] = 868;
        table[543] = 255;
        table[544] = 891;
        table[545] = 17;
        table[546] = 892;
        table[547] = 30;
        table[548] = 896;
        table[549] = 255;
        table[550] = 899;
        table[551] = 80;
        table[552] = 906;
        table[553] = 100;
        table[554] = 907;
        table[555] = 100;
        table[556] = 910;
        table[557] = 60;
        table[558] = 913;
        table[559] = 42;
        table[560] = 915;
        table[561] = 30;
        table[562] = 916;
        table[563] = 100;
        table[564] = 917;
        table[565] = 35;
        table[566] = 920;
        table[567] = 3;
        table[568] = 921;
        table[569] = 69;
        table[570] = 922;
        table[571] = 6;
        table[572] = 923;
        table[573] = 139;
        table[574] = 924;
        table[575] = 13;
        table[576] = 925;
        table[577] = 22;
        table[578] = 926;
        table[579] = 10;
        table[580] = 927;
        table[581] = 16;
        table[582] = 928;
        table[583] = 16;
        table[584] = 929;
        table[585] = 229;
        table[586] = 930;
        table[587] = 6;
        table[588] = 932;
        table[589] = 24;
        table[590] = 933;
        table[591] = 72;
        table[592] = 934;
        table[593] = 45;
        table[594] = 935;
        table[595] = 120;
        table[596] = 940;
        table[597] = 90;
        table[598] = 941;
        table[599] = 15;
        table[600] = 942;
        table[601] = 127;
        table[602] = 943;
        table[603] = 4;
        table[604] = 944;
        table[605] = 53;
        table[606] = 945;
        table[607] = 20;
        table[608] = 879;
        table[609] = 4;
        table[610] = 880;
        table[611] = 10;
        table[612] = 881;
        table[613] = 4;
        table[614] = 882;
        table[615] = 16;
        table[616] = 883;
        table[617] = 64;
        table[618] = 884;
        table[619] = 32;
        table[620] = 885;
        table[621] = 4;
        table[622] = 886;
        table[624] = 887;
        table[625] = 8;
        table[626] = 888;
        table[627] = 8;
        table[628] = 889;
        table[629] = 4;
        table[630] = 890;
        table[631] = 8;
        table[632] = 1056;
        table[634] = 1057;
        table[636] = 1058;
        table[638] = 1059;
        table[639] = 132;
        table[640] = 1072;
        table[641] = 16;
        table[642] = 1073;
        table[643] = 96;
        table[644] = 1074;
        table[645] = 16;
        table[646] = 1075;
        table[647] = 32;
        table[648] = 1076;
        table[650] = 1077;
        table[651] = 48;
        table[652] = 1078;
        table[654] = 1104;
        table[655] = 253;
        table[656] = 1105;
        table[657] = 216;
        table[658] = 1106;
        table[659] = 160;
        table[660] = 1107;
        table[661] = 80;
        table[662] = 1108;
        table[664] = 1113;
        table[665] = 4;
        table[666] = 1114;
        table[668] = 1115;
        table[669] = 48;
        table[670] = 1116;
        table[671] = 1;
        table[672] = 1117;
        table[673] = 112;
        table[674] = 1120;
        table[676] = 1121;
        table[678] = 1122;
        table[680] = 1125;
        table[681] = 134;
        table[682] = 1126;
        table[683] = 132;
        table[684] = 1144;
        table[686] = 1152;
        table[687] = 96;
        table[688] = 1153;
        table[689] = 6;
        table[690] = 1154;
        table[691] = 12;
        table[692] = 1200;
        table[693] = 76;
        table[694] = 1201;
        table[695] = 134;
        table[696] = 1202;
        table[698] = 1203;
        table[699] = 24;
        table[700] = 1204;
        table[702] = 1205;
        table[704] = 1206;
        table[705] = 48;
        table[706] = 1207;
        table[708] = 1208;
        table[710] = 1209;
        table[711] = 16;
        table[712] = 1210;
        table[714] = 1211;
        table[716] = 1213;
        table[718] = 1232;
        table[719] = 86;
        table[720] = 1238;
        table[721] = 48;
        table[722] = 1245;
        table[723] = 16;
        table[724] = 1241;
        table[725] = 22;
        table[726] = 1235;
        table[727] = 24;
        table[728] = 1344;
        table[729] = 1;
        table[730] = 1345;
        table[731] = 6;
        table[732] = 1346;
        table[733] = 1;
        table[734] = 1347;
        table[735] = 59;
        table[736] = 1408;
        table[737] = 80;
        table[738] = 1409;
        table[739] = 48;
        table[740] = 1410;
        table[741] = 45;
        table[742] = 1411;
        table[743] = 22;
        table[744] = 1412;
        table[745] = 30;
        table[746] = 1413;
        table[747] = 15;
        table[748] = 1414;
        table[749] = 8;
        table[750] = 1415;
        table[751] = 16;
        table[752] = 1424;
        table[753] = 16;
        table[754] = 1425;
        table[755] = 16;
        table[756] = 1426;
        table[757] = 5;
        table[758] = 1427;
        table[759] = 5;
        table[760] = 1428;
        table[761] = 4;
        table[762] = 1429;
        table[763] = 6;
        table[764] = 1456;
        table[765] = 4;
        table[766] = 1457;
        table[768] = 1508;
        table[769] = 2;
        table[770] = 1509;
        table[772] = 1510;
        table[773] = 129;
        table[774] = 1511;
        table[775] = 2;
        table[776] = 1512;
        table[777] = 9;
        table[778] = 1513;
        table[780] = 1514;
        table[781] = 232;
        table[782] = 1515;
        table[783] = 1;
        table[784] = 1638;
        table[785] = 2;
        table[786] = 1639;
        table[787] = 224;
        table[788] = 1663;
        table[789] = 25;
        table[790] = 1660;
        table[792] = 1661;
        table[794] = 1666;
        table[796] = 1667;
        table[798] = 1672;
        table[800] = 1673;
        table[802] = 1678;
        table[804] = 1679;
        table[806] = 1685;
        table[808] = 1684;
        table[810] = 1687;
        table[811] = 25;
        table[812] = 1691;
        table[814] = 1692;
        table[815] = 32;
        table[816] = 1824;
        table[818] = 1829;
        table[819] = 106;
        table[820] = 1830;
        table[821] = 3;
        table[822] = 1835;
        table[823] = 100;
        table[824] = 1836;
        table[825] = 100;
        table[826] = 1837;
        table[827] = 32;
        table[828] = 1838;
        table[829] = 130;
        table[830] = 1839;
        table[831] = 8;
        table[832] = 2048;
        table[833] = 22;
        table[834] = 2049;
        table[835] = 79;
        table[836] = 2050;
        table[838] = 2051;
        table[839] = 104;
        table[840] = 2052;
        table[841] = 1;
        table[842] = 2053;
        table[843] = 40;
        table[844] = 2054;
        table[845] = 16;
        table[846] = 2056;
        table[847] = 29;
        table[848] = 2057;
        table[849] = 24;
        table[850] = 2058;
        table[851] = 16;
        table[852] = 2059;
        table[853] = 7;
        table[854] = 2061;
        table[855] = 15;
        table[856] = 2062;
        table[857] = 15;
        table[858] = 2064;
        table[860] = 2065;
        table[861] = 8;
        table[862] = 2066;
        table[863] = 32;
        table[864] = 2135;
        table[865] = 10;
        table[866] = 2136;
        table[867] = 4;
        table[868] = 2137;
        table[869] = 1;
        table[870] = 2138;
        table[871] = 4;
        table[872] = 2139;
        table[873] = 24;
        table[874] = 2140;
        table[875] = 3;
        table[876] = 2141;
        table[877] = 127;
        table[878] = 2142;
        table[879] = 4;
        table[880] = 2143;
        table[882] = 2144;
        table[883] = 3;
        table[884] = 2145;
        table[885] = 127;
        table[886] = 2146;
        table[887] = 4;
        table[888] = 2147;
        table[890] = 2148;
        table[891] = 2;
        table[892] = 2149;
        table[893] = 127;
        table[894] = 2150;
        table[895] = 1;
        table[896] = 2151;
        table[898] = 2152;
        table[899] = 64;
        table[900] = 2153;
        table[901] = 1;
        table[902] = 2154;
        table[904] = 2155;
        table[905] = 64;
        table[906] = 2156;
        table[907] = 1;
        table[908] = 2157;
        table[910] = 2158;
        table[911] = 64;
        table[912] = 2160;
        table[914] = 2161;
        table[915] = 20;
        table[916] = 2162;
        table[917] = 1;
        table[918] = 2163;
        table[919] = 32;
        table[920] = 2164;
        table[922] = 2165;
        table[923] = 20;
        table[924] = 2166;
        table[926] = 2167;
        table[927] = 236;
        table[928] = 2069;
        table[930] = 2070;
        table[931] = 76;
        table[932] = 2071;
        table[934] = 2072;
        table[935] = 123;
        table[936] = 2073;
        table[938] = 2074;
        table[939] = 202;
        table[940] = 2075;
        table[941] = 1;
        table[942] = 2076;
        table[943] = 62;
        table[944] = 2077;
        table[945] = 1;
        table[946] = 2078;
        table[947] = 119;
        table[948] = 2079;
        table[949] = 1;
        table[950] = 2080;
        table[951] = 170;
        table[952] = 2081;
        table[953] = 1;
        table[954] = 2082;
        table[955] = 206;
        table[956] = 2083;
        table[957] = 1;
        table[958] = 2084;
        table[959] = 238;
        table[960] = 2085;
        table[961] = 2;
        table[962] = 2086;
        table[963] = 22;
        table[964] = 2087;
        table[965] = 2;
        table[966] = 2088;
        table[967] = 51;
        table[968] = 2089;
        table[969] = 2;
        table[970] = 2090;
        table[971] = 101;
        table[972] = 2091;
        table[973] = 2;
        table[974] = 2092;
        table[975] = 145;
        table[976] = 2093;
        table[977] = 2;
        table[978] = 2094;
        table[979] = 220;
        table[980] = 2095;
        table[981] = 3;
        table[982] = 2096;
        table[983] = 40;
        table[984] = 2097;
        table[985] = 3;
        table[986] = 2098;
        table[987] = 116;
        table[988] = 2099;
        table[989] = 3;
        table[990] = 2100;
        table[991] = 255;
        table[992] = 2178;
        table[994] = 2179;
        table[995] = 62;
        table[996] = 2180;
        table[998] = 2181;
        table[999] = 112;
        table[1000] = 2182;
        table[1002] = 2183;
        table[1003] = 184;
        table[1004] = 2184;
        table[1005] = 1;
        table[1006] = 2185;
        table[1007] = 40;
        table[1008] = 2186;
        table[1009] = 1;
        table[1010] = 2187;
        table[1011] = 91;
        table[1012] = 2188;
        table[1013] = 1;
        table[1014] = 2189;
        table[1015] = 138;
        table[1016] = 2190;
        table[1017] = 1;
        table[1018] = 2191;
        table[1019] = 177;
        table[1020] = 2192;
        table[1021] = 1;
        table[1022] = 2193;
        table[1023] = 217;
        table[1024] = 2194;
        table[1025] = 1;
        table[1026] = 2195;
        table[1027] = 238;
        table[1028] = 2196;
        table[1029] = 2;
        table[1030] = 2197;
        table[1031] = 15;
        table[1032] = 2198;
        table[1033] = 2;
        table[1034] = 2199;
        table[1035] = 76;
        table[1036] = 2200;
        table[1037] = 2;
        table[1038] = 2201;
        table[1039] = 116;
        table[1040] = 2202;
        table[1041] = 2;
        table[1042] = 2203;
        table[1043] = 195;
        table[1044] = 2204;
        table[1045] = 3;
        table[1046] = 2205;
        table[1047] = 15;
        table[1048] = 2206;
        table[1049] = 3;
        table[1050] = 2207;
        table[1051] = 87;
        table[1052] = 2208;
        table[1053] = 3;
        table[1054] = 2209;
        table[1055] = 255;
        table[1056] = 256;
        table[1057] = 1;
        table[1058] = 257;
        table[1059] = 1;
        table[1061] = 1;
        table[1062] = 44;
        table[1064] = 5;
        table[1065] = 1;
        table[1066] = 6;
        table[1067] = 8;
        table[1068] = 10;
        table[1070] = 37;
        table[1072] = 38;
        table[1073] = 108;
        table[1074] = 69;
        table[1075] = 53;
        table[1076] = 112;
        table[1077] = 34;
        table[1078] = 113;
        table[1079] = 63;
        table[1080] = 114;
        table[1081] = 34;
        table[1082] = 122;
        table[1083] = 6;
        table[1084] = 123;
        table[1085] = 20;
        table[1086] = 132;
        table[1087] = 96;
        table[1088] = 478;
        table[1089] = 80;
        table[1090] = 480;
        table[1091] = 80;
        table[1092] = 482;
        table[1093] = 80;
        table[1094] = 492;
        table[1095] = 40;
        table[1096] = 544;
        table[1098] = 565;
        table[1099] = 136;
        table[1100] = 566;
        table[1101] = 2;
        table[1102] = 567;
        table[1103] = 136;
        table[1104] = 568;
        table[1105] = 2;
        table[1106] = 569;
        table[1107] = 136;
        table[1108] = 570;
        table[1109] = 2;
        table[1110] = 571;
        table[1111] = 136;
        table[1112] = 572;
        table[1113] = 2;
        table[1114] = 573;
        table[1115] = 4;
        table[1116] = 574;
        table[1117] = 2;
        table[1118] = 575;
        table[1119] = 4;
        table[1120] = 576;
        table[1121] = 2;
        table[1122] = 577;
        table[1123] = 4;
        table[1124] = 578;
        table[1125] = 2;
        table[1126] = 579;
        table[1127] = 4;
        table[1128] = 580;
        table[1129] = 2;
        table[1130] = 882;
        table[1132] = 1125;
        table[1133] = 134;
        table[1134] = 1344;
        table[1136] = 1345;
        table[1137] = 208;
        table[1138] = 1346;
        table[1140] = 1347;
        table[1141] = 250;
        table[1142] = 1508;
        table[1143] = 8;
        table[1144] = 1509;
        table[1146] = 1510;
        table[1147] = 7;
        table[1148] = 1511;
        table[1149] = 5;
        table[1150] = 1512;
        table[1151] = 10;
        table[1152] = 1513;
        table[1154] = 1514;
        table[1155] = 217;
        table[1156] = 1515;
        table[1157] = 2;
        table[1158] = 1692;
        table[1159] = 48;
        table[1160] = 2049;
        table[1161] = 48;
        table[1162] = 2136;
        table[1163] = 48;
        table[1164] = 2137;
        table[1165] = 1;
        table[1166] = 2138;
        table[1167] = 3;
        table[1168] = 2139;
        table[1169] = 232;
        table[1170] = 2140;
        table[1171] = 3;
        table[1172] = 2141;
        table[1173] = 127;
        table[1174] = 2142;
        table[1175] = 3;
        table[1176] = 2143;
        table[1177] = 232;
        table[1178] = 2144;
        table[1179] = 3;
        table[1180] = 2145;
        table[1181] = 127;
        table[1182] = 2146;
        table[1183] = 3;
        table[1184] = 2147;
        table[1185] = 232;
        table[1186] = 2148;
        table[1188] = 65535;
        table[1189] = 255;
        // Before the table, bridge registers are prepared with 10 ms pauses. 0x0f is set to 0x0b.
        // Register 0x84 is read, bit 3 is OR-ed in and the result is written to 0x80. Bit 3 of
        // 0x90 is set in place. Then 0x80 gets 0x4c, and 0x84 is read once more without using the
        // result.
        writeReg(0x0f, 0x0b);
        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        int temp = readRegByte(0x84) & 255;
        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        writeReg(0x80, temp | 8);
        temp = readRegByte(0x90) & 255;
        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        writeReg(0x90, temp | 8);
        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        writeReg(0x80, 0x4c);
        try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }
        readRegByte(0x84);

        // Each entry becomes one 3-byte I2C write to address 72: the register's high byte, its low
        // byte, then the value's low 8 bits. 288, 55 goes out as 0x01, 0x20, 0x37. The loop stops
        // at the first 65535, 255 pair.
        for (int offset = 0; table[offset] != 65535 || table[offset + 1] != 255; offset += 2) {
            cmd[0] = (65280 & table[offset]) >> 8;
            cmd[1] = table[offset] & 255;
            cmd[2] = table[offset + 1] & 255;
            i2cWriteBytes(72, 3, cmd);
        }
    }
    // 8-bit register/value pairs sent over I2C to address 138, terminated by 0xFF, 0xFF.
    final void loadSensorTableE() {
        // 1382 ints make 691 pairs, the last being the 255, 255 terminator. Elements left unset
        // are 0, so the first pair writes 0 to register 0. Register 0 is written again at several
        // points with values 1, 2, 3, 4, 6 and 7, and entries must keep their order around those
        // writes.
        int[] table = new int[1382];
        table[2] = 13;
        table[3] = 2;
        table[4] = 14;
        table[5] = 8;
        table[6] = 216;
        table[7] = 232;
        table[8] = 19;
        table[9] = 17;
        table[10] = 26;
        table[11] = 215;
        table[12] = 27;
        table[13] = 52;
        table[14] = 28;
        table[15] = 16;
        table[16] = 30;
        table[17] = 3;
        table[18] = 35;
        table[19] = 217;
        table[20] = 150;
        table[21] = 8;
        table[22] = 159;
        table[23] = 192;
        table[24] = 208;
        table[25] = 85;
        table[26] = 210;
        table[27] = 42;
        table[28] = 211;
        table[29] = 12;
        table[30] = 212;
        table[31] = 41;
        table[32] = 213;
        table[33] = 11;
        table[34] = 214;
        table[35] = 200;
        table[36] = 215;
        table[37] = 178;
        table[38] = 220;
        table[39] = 136;
        table[40] = 221;
        table[41] = 240;
        table[42] = 222;
        table[43] = 140;
        table[44] = 43;
        table[45] = 1;
        table[46] = 45;
        table[47] = 241;
        table[48] = 71;
        table[50] = 72;
        table[52] = 73;
        table[54] = 74;
        table[55] = 203;
        table[56] = 75;
        table[58] = 76;
        table[59] = 210;
        table[60] = 77;
        table[61] = 8;
        table[62] = 78;
        table[63] = 151;
        table[64] = 79;
        table[66] = 80;
        table[68] = 81;
        table[70] = 82;
        table[71] = 10;
        table[72] = 83;
        table[74] = 84;
        table[75] = 2;
        table[76] = 85;
        table[78] = 86;
        table[79] = 205;
        table[80] = 87;
        table[82] = 88;
        table[83] = 85;
        table[84] = 89;
        table[86] = 90;
        table[87] = 125;
        table[88] = 91;
        table[90] = 92;
        table[92] = 93;
        table[94] = 94;
        table[95] = 201;
        table[96] = 95;
        table[97] = 8;
        table[98] = 96;
        table[99] = 37;
        table[100] = 97;
        table[101] = 8;
        table[102] = 98;
        table[103] = 127;
        table[104] = 99;
        table[106] = 100;
        table[107] = 4;
        table[108] = 101;
        table[110] = 102;
        table[111] = 82;
        table[112] = 103;
        table[113] = 8;
        table[114] = 104;
        table[115] = 42;
        table[116] = 105;
        table[117] = 8;
        table[118] = 106;
        table[119] = 122;
        table[120] = 107;
        table[122] = 108;
        table[123] = 207;
        table[124] = 109;
        table[125] = 7;
        table[126] = 110;
        table[127] = 138;
        table[128] = 111;
        table[130] = 112;
        table[131] = 207;
        table[132] = 113;
        table[133] = 7;
        table[134] = 114;
        table[135] = 138;
        table[136] = 115;
        table[138] = 116;
        table[139] = 210;
        table[140] = 117;
        table[141] = 7;
        table[142] = 118;
        table[143] = 134;
        table[144] = 123;
        table[145] = 8;
        table[146] = 124;
        table[147] = 122;
        table[148] = 125;
        table[149] = 8;
        table[150] = 126;
        table[151] = 132;
        table[152] = 127;
        table[153] = 8;
        table[154] = 128;
        table[155] = 52;
        table[156] = 129;
        table[157] = 8;
        table[158] = 130;
        table[159] = 102;
        table[160] = 135;
        table[162] = 136;
        table[163] = 100;
        table[164] = 137;
        table[166] = 138;
        table[167] = 120;
        table[168] = 140;
        table[170] = 141;
        table[171] = 210;
        table[172] = 142;
        table[173] = 7;
        table[174] = 143;
        table[175] = 134;
        table[176] = 144;
        table[178] = 145;
        table[179] = 34;
        table[180] = 40;
        table[182] = 41;
        table[183] = 6;
        table[184] = 42;
        table[186] = 43;
        table[187] = 188;
        table[188] = 44;
        table[189] = 8;
        table[190] = 45;
        table[191] = 68;
        table[192] = 48;
        table[194] = 49;
        table[195] = 190;
        table[196] = 160;
        table[198] = 161;
        table[199] = 43;
        table[200] = 166;
        table[202] = 167;
        table[203] = 175;
        table[204] = 185;
        table[206] = 186;
        table[207] = 35;
        table[208] = 12;
        table[209] = 1;
        table[210] = 172;
        table[212] = 173;
        table[213] = 16;
        table[214] = 178;
        table[216] = 32;
        table[217] = 150;
        table[218] = 180;
        table[219] = 1;
        table[220] = 33;
        table[221] = 3;
        table[223] = 1;
        table[224] = 2;
        table[225] = 82;
        table[226] = 19;
        table[227] = 17;
        table[228] = 1;
        table[229] = 218;
        table[230] = 2;
        table[231] = 82;
        table[232] = 5;
        table[233] = 248;
        table[234] = 6;
        table[235] = 160;
        table[236] = 7;
        table[237] = 244;
        table[238] = 9;
        table[239] = 23;
        table[240] = 10;
        table[241] = 18;
        table[242] = 11;
        table[243] = 3;
        table[244] = 19;
        table[245] = 17;
        table[246] = 62;
        table[247] = 128;
        table[248] = 63;
        table[249] = 129;
        table[250] = 64;
        table[251] = 129;
        table[252] = 65;
        table[253] = 130;
        table[254] = 66;
        table[255] = 131;
        table[256] = 67;
        table[257] = 133;
        table[258] = 68;
        table[259] = 134;
        table[260] = 69;
        table[261] = 135;
        table[262] = 70;
        table[263] = 137;
        table[264] = 71;
        table[265] = 138;
        table[266] = 72;
        table[267] = 140;
        table[268] = 73;
        table[269] = 142;
        table[270] = 74;
        table[271] = 144;
        table[272] = 75;
        table[273] = 146;
        table[274] = 76;
        table[275] = 148;
        table[276] = 77;
        table[277] = 150;
        table[278] = 78;
        table[279] = 152;
        table[280] = 79;
        table[281] = 155;
        table[282] = 80;
        table[283] = 157;
        table[284] = 81;
        table[285] = 159;
        table[286] = 82;
        table[287] = 161;
        table[288] = 83;
        table[289] = 164;
        table[290] = 84;
        table[291] = 167;
        table[292] = 85;
        table[293] = 169;
        table[294] = 86;
        table[295] = 172;
        table[296] = 87;
        table[297] = 175;
        table[298] = 88;
        table[299] = 178;
        table[300] = 89;
        table[301] = 183;
        table[302] = 90;
        table[303] = 188;
        table[304] = 91;
        table[305] = 191;
        table[306] = 92;
        table[307] = 197;
        table[308] = 93;
        table[309] = 204;
        table[310] = 94;
        table[311] = 214;
        table[312] = 95;
        table[313] = 59;
        table[314] = 96;
        table[315] = 13;
        table[316] = 97;
        table[317] = 191;
        table[318] = 98;
        table[319] = 12;
        table[320] = 99;
        table[321] = 62;
        table[322] = 158;
        table[323] = 155;
        table[324] = 159;
        table[325] = 128;
        table[326] = 160;
        table[327] = 196;
        table[328] = 178;
        table[330] = 179;
        table[331] = 128;
        table[332] = 180;
        table[334] = 181;
        table[335] = 128;
        table[336] = 182;
        table[338] = 183;
        table[340] = 184;
        table[342] = 185;
        table[344] = 186;
        table[346] = 187;
        table[347] = 128;
        table[348] = 188;
        table[350] = 189;
        table[351] = 128;
        table[352] = 191;
        table[353] = 16;
        table[354] = 192;
        table[355] = 64;
        table[356] = 193;
        table[357] = 16;
        table[358] = 194;
        table[359] = 1;
        table[360] = 195;
        table[361] = 8;
        table[362] = 196;
        table[364] = 197;
        table[365] = 16;
        table[366] = 198;
        table[368] = 199;
        table[369] = 128;
        table[370] = 200;
        table[371] = 64;
        table[372] = 12;
        table[373] = 200;
        table[374] = 201;
        table[375] = 64;
        table[376] = 202;
        table[377] = 2;
        table[378] = 212;
        table[380] = 213;
        table[382] = 214;
        table[383] = 3;
        table[384] = 215;
        table[385] = 255;
        table[386] = 216;
        table[388] = 217;
        table[389] = 8;
        table[390] = 218;
        table[392] = 219;
        table[393] = 16;
        table[394] = 220;
        table[396] = 221;
        table[398] = 222;
        table[399] = 32;
        table[400] = 226;
        table[401] = 128;
        table[402] = 227;
        table[403] = 32;
        table[404] = 228;
        table[405] = 32;
        table[406] = 229;
        table[408] = 230;
        table[410] = 231;
        table[412] = 232;
        table[414] = 233;
        table[416] = 234;
        table[418] = 235;
        table[419] = 4;
        table[420] = 236;
        table[422] = 237;
        table[423] = 160;
        table[424] = 238;
        table[425] = 128;
        table[426] = 239;
        table[428] = 240;
        table[429] = 23;
        table[430] = 241;
        table[431] = 72;
        table[432] = 242;
        table[434] = 243;
        table[435] = 46;
        table[436] = 244;
        table[437] = 144;
        table[438] = 245;
        table[439] = 32;
        table[440] = 246;
        table[441] = 48;
        table[442] = 247;
        table[443] = 32;
        table[444] = 248;
        table[445] = 80;
        table[446] = 249;
        table[447] = 32;
        table[448] = 250;
        table[450] = 251;
        table[452] = 252;
        table[453] = 32;
        table[454] = 253;
        table[456] = 254;
        table[459] = 2;
        table[460] = 22;
        table[462] = 23;
        table[463] = 11;
        table[464] = 24;
        table[465] = 19;
        table[466] = 25;
        table[467] = 29;
        table[468] = 26;
        table[469] = 37;
        table[470] = 27;
        table[471] = 52;
        table[472] = 28;
        table[473] = 64;
        table[474] = 29;
        table[475] = 86;
        table[476] = 30;
        table[477] = 105;
        table[478] = 31;
        table[479] = 137;
        table[480] = 32;
        table[481] = 165;
        table[482] = 33;
        table[483] = 190;
        table[484] = 34;
        table[485] = 214;
        table[486] = 35;
        table[487] = 235;
        table[488] = 36;
        table[489] = 128;
        table[490] = 37;
        table[491] = 8;
        table[492] = 38;
        table[494] = 39;
        table[495] = 12;
        table[496] = 40;
        table[498] = 41;
        table[499] = 128;
        table[500] = 42;
        table[501] = 128;
        table[502] = 43;
        table[504] = 44;
        table[505] = 4;
        table[506] = 45;
        table[507] = 8;
        table[508] = 46;
        table[509] = 12;
        table[510] = 47;
        table[511] = 16;
        table[512] = 48;
        table[513] = 24;
        table[514] = 49;
        table[515] = 32;
        table[516] = 50;
        table[517] = 48;
        table[518] = 51;
        table[519] = 64;
        table[520] = 52;
        table[521] = 96;
        table[522] = 53;
        table[523] = 128;
        table[524] = 54;
        table[525] = 160;
        table[526] = 55;
        table[527] = 192;
        table[528] = 56;
        table[529] = 224;
        table[530] = 57;
        table[531] = 64;
        table[532] = 58;
        table[533] = 64;
        table[534] = 59;
        table[535] = 64;
        table[536] = 60;
        table[537] = 64;
        table[538] = 61;
        table[539] = 64;
        table[540] = 62;
        table[541] = 64;
        table[542] = 63;
        table[543] = 64;
        table[544] = 64;
        table[545] = 32;
        table[546] = 65;
        table[547] = 32;
        table[548] = 66;
        table[550] = 160;
        table[551] = 32;
        table[552] = 161;
        table[554] = 162;
        table[555] = 80;
        table[556] = 163;
        table[558] = 164;
        table[559] = 80;
        table[560] = 165;
        table[562] = 166;
        table[563] = 8;
        table[564] = 167;
        table[566] = 168;
        table[567] = 12;
        table[568] = 169;
        table[570] = 170;
        table[572] = 171;
        table[573] = 32;
        table[574] = 172;
        table[575] = 16;
        table[576] = 173;
        table[577] = 80;
        table[578] = 174;
        table[580] = 175;
        table[581] = 128;
        table[582] = 176;
        table[584] = 177;
        table[585] = 1;
        table[586] = 178;
        table[588] = 179;
        table[589] = 2;
        table[590] = 180;
        table[592] = 181;
        table[593] = 128;
        table[594] = 182;
        table[595] = 8;
        table[596] = 183;
        table[598] = 184;
        table[599] = 16;
        table[600] = 185;
        table[602] = 186;
        table[604] = 187;
        table[606] = 188;
        table[607] = 2;
        table[608] = 189;
        table[609] = 2;
        table[610] = 190;
        table[611] = 4;
        table[612] = 191;
        table[613] = 7;
        table[614] = 192;
        table[615] = 17;
        table[616] = 193;
        table[617] = 4;
        table[618] = 194;
        table[619] = 6;
        table[620] = 195;
        table[621] = 9;
        table[622] = 196;
        table[623] = 13;
        table[624] = 197;
        table[625] = 19;
        table[626] = 198;
        table[627] = 28;
        table[628] = 199;
        table[629] = 6;
        table[630] = 200;
        table[631] = 9;
        table[632] = 201;
        table[633] = 12;
        table[634] = 202;
        table[635] = 18;
        table[636] = 203;
        table[637] = 25;
        table[638] = 204;
        table[639] = 36;
        table[640] = 205;
        table[641] = 7;
        table[642] = 206;
        table[643] = 11;
        table[644] = 207;
        table[645] = 15;
        table[646] = 208;
        table[647] = 21;
        table[648] = 209;
        table[649] = 30;
        table[650] = 210;
        table[651] = 43;
        table[652] = 211;
        table[653] = 9;
        table[654] = 212;
        table[655] = 12;
        table[656] = 213;
        table[657] = 17;
        table[658] = 214;
        table[659] = 25;
        table[660] = 215;
        table[661] = 35;
        table[662] = 216;
        table[663] = 49;
        table[664] = 217;
        table[666] = 218;
        table[667] = 2;
        table[668] = 219;
        table[669] = 2;
        table[670] = 220;
        table[671] = 4;
        table[672] = 221;
        table[673] = 7;
        table[674] = 222;
        table[675] = 17;
        table[676] = 223;
        table[677] = 4;
        table[678] = 224;
        table[679] = 6;
        table[680] = 225;
        table[681] = 9;
        table[682] = 226;
        table[683] = 13;
        table[684] = 227;
        table[685] = 19;
        table[686] = 228;
        table[687] = 28;
        table[688] = 229;
        table[689] = 6;
        table[690] = 230;
        table[691] = 9;
        table[692] = 231;
        table[693] = 12;
        table[694] = 232;
        table[695] = 18;
        table[696] = 233;
        table[697] = 25;
        table[698] = 234;
        table[699] = 36;
        table[700] = 235;
        table[701] = 7;
        table[702] = 236;
        table[703] = 11;
        table[704] = 237;
        table[705] = 15;
        table[706] = 238;
        table[707] = 21;
        table[708] = 239;
        table[709] = 30;
        table[710] = 240;
        table[711] = 43;
        table[712] = 241;
        table[713] = 7;
        table[714] = 242;
        table[715] = 11;
        table[716] = 243;
        table[717] = 15;
        table[718] = 244;
        table[719] = 21;
        table[720] = 245;
        table[721] = 30;
        table[722] = 246;
        table[723] = 43;
        table[724] = 248;
        table[725] = 18;
        table[726] = 249;
        table[727] = 48;
        table[728] = 252;
        table[729] = 2;
        table[730] = 253;
        table[731] = 16;
        table[733] = 3;
        table[734] = 76;
        table[735] = 4;
        table[736] = 77;
        table[737] = 100;
        table[738] = 78;
        table[739] = 4;
        table[740] = 79;
        table[741] = 100;
        table[742] = 80;
        table[743] = 4;
        table[744] = 81;
        table[745] = 100;
        table[746] = 82;
        table[748] = 83;
        table[749] = 70;
        table[750] = 84;
        table[751] = 64;
        table[752] = 85;
        table[754] = 86;
        table[755] = 140;
        table[756] = 87;
        table[757] = 128;
        table[758] = 88;
        table[760] = 89;
        table[762] = 90;
        table[763] = 12;
        table[764] = 44;
        table[765] = 28;
        table[766] = 45;
        table[767] = 222;
        table[768] = 46;
        table[770] = 74;
        table[771] = 224;
        table[772] = 1;
        table[774] = 2;
        table[776] = 3;
        table[777] = 7;
        table[778] = 4;
        table[779] = 126;
        table[780] = 5;
        table[782] = 6;
        table[784] = 7;
        table[785] = 4;
        table[786] = 8;
        table[787] = 55;
        table[788] = 9;
        table[789] = 1;
        table[790] = 10;
        table[791] = 127;
        table[792] = 11;
        table[793] = 5;
        table[794] = 12;
        table[795] = 255;
        table[796] = 13;
        table[798] = 14;
        table[799] = 215;
        table[800] = 15;
        table[801] = 3;
        table[802] = 16;
        table[803] = 95;
        table[804] = 17;
        table[805] = 2;
        table[806] = 18;
        table[807] = 255;
        table[808] = 19;
        table[809] = 4;
        table[810] = 20;
        table[811] = 127;
        table[812] = 21;
        table[813] = 1;
        table[814] = 22;
        table[815] = 175;
        table[816] = 23;
        table[817] = 2;
        table[818] = 24;
        table[819] = 135;
        table[820] = 36;
        table[821] = 8;
        table[822] = 37;
        table[823] = 8;
        table[824] = 38;
        table[825] = 68;
        table[826] = 39;
        table[827] = 68;
        table[828] = 40;
        table[829] = 8;
        table[830] = 41;
        table[831] = 8;
        table[832] = 42;
        table[833] = 68;
        table[834] = 43;
        table[835] = 68;
        table[836] = 33;
        table[837] = 210;
        table[838] = 47;
        table[839] = 4;
        table[840] = 48;
        table[842] = 49;
        table[843] = 16;
        table[844] = 50;
        table[846] = 51;
        table[847] = 144;
        table[848] = 52;
        table[849] = 112;
        table[850] = 53;
        table[851] = 96;
        table[852] = 54;
        table[853] = 64;
        table[854] = 55;
        table[855] = 5;
        table[856] = 56;
        table[857] = 10;
        table[858] = 57;
        table[859] = 20;
        table[860] = 58;
        table[861] = 32;
        table[862] = 60;
        table[863] = 128;
        table[864] = 62;
        table[865] = 8;
        table[866] = 63;
        table[867] = 8;
        table[868] = 64;
        table[869] = 8;
        table[870] = 66;
        table[871] = 8;
        table[872] = 67;
        table[873] = 3;
        table[874] = 76;
        table[875] = 4;
        table[876] = 77;
        table[877] = 100;
        table[878] = 78;
        table[879] = 4;
        table[880] = 79;
        table[881] = 100;
        table[882] = 80;
        table[883] = 4;
        table[884] = 81;
        table[885] = 100;
        table[886] = 82;
        table[888] = 83;
        table[889] = 70;
        table[890] = 84;
        table[891] = 64;
        table[892] = 85;
        table[894] = 86;
        table[895] = 140;
        table[896] = 87;
        table[897] = 128;
        table[898] = 118;
        table[899] = 79;
        table[900] = 119;
        table[901] = 73;
        table[902] = 120;
        table[903] = 69;
        table[904] = 121;
        table[905] = 67;
        table[906] = 122;
        table[907] = 64;
        table[908] = 123;
        table[909] = 64;
        table[910] = 124;
        table[911] = 58;
        table[912] = 125;
        table[913] = 54;
        table[914] = 126;
        table[915] = 50;
        table[916] = 127;
        table[917] = 47;
        table[918] = 128;
        table[919] = 47;
        table[920] = 129;
        table[921] = 41;
        table[922] = 130;
        table[923] = 37;
        table[924] = 131;
        table[925] = 34;
        table[926] = 132;
        table[927] = 32;
        table[928] = 133;
        table[929] = 32;
        table[930] = 134;
        table[931] = 26;
        table[932] = 135;
        table[933] = 22;
        table[934] = 136;
        table[935] = 18;
        table[936] = 137;
        table[937] = 16;
        table[938] = 138;
        table[939] = 16;
        table[940] = 139;
        table[941] = 10;
        table[942] = 140;
        table[943] = 5;
        table[944] = 141;
        table[945] = 2;
        table[946] = 142;
        table[948] = 145;
        table[949] = 1;
        table[950] = 146;
        table[951] = 25;
        table[952] = 147;
        table[954] = 148;
        table[955] = 1;
        table[956] = 149;
        table[957] = 81;
        table[958] = 150;
        table[960] = 151;
        table[961] = 161;
        table[963] = 4;
        table[964] = 65;
        table[965] = 230;
        table[966] = 66;
        table[967] = 21;
        table[968] = 67;
        table[969] = 16;
        table[970] = 68;
        table[971] = 128;
        table[972] = 1;
        table[973] = 1;
        table[974] = 2;
        table[976] = 3;
        table[977] = 6;
        table[978] = 4;
        table[979] = 127;
        table[980] = 5;
        table[981] = 1;
        table[982] = 6;
        table[984] = 7;
        table[985] = 3;
        table[986] = 8;
        table[987] = 55;
        table[988] = 9;
        table[990] = 10;
        table[992] = 11;
        table[993] = 7;
        table[994] = 12;
        table[995] = 127;
        table[996] = 13;
        table[998] = 14;
        table[1000] = 15;
        table[1001] = 4;
        table[1002] = 16;
        table[1003] = 55;
        table[1004] = 17;
        table[1005] = 48;
        table[1006] = 18;
        table[1007] = 255;
        table[1008] = 19;
        table[1010] = 20;
        table[1012] = 21;
        table[1014] = 22;
        table[1015] = 255;
        table[1016] = 23;
        table[1017] = 255;
        table[1018] = 24;
        table[1019] = 255;
        table[1020] = 25;
        table[1021] = 60;
        table[1022] = 26;
        table[1023] = 16;
        table[1024] = 27;
        table[1025] = 4;
        table[1026] = 28;
        table[1028] = 29;
        table[1029] = 16;
        table[1030] = 30;
        table[1032] = 31;
        table[1034] = 32;
        table[1035] = 255;
        table[1036] = 33;
        table[1037] = 66;
        table[1038] = 34;
        table[1039] = 53;
        table[1040] = 35;
        table[1041] = 44;
        table[1042] = 36;
        table[1043] = 96;
        table[1044] = 37;
        table[1045] = 95;
        table[1046] = 38;
        table[1047] = 48;
        table[1048] = 39;
        table[1049] = 57;
        table[1050] = 40;
        table[1051] = 51;
        table[1052] = 41;
        table[1053] = 2;
        table[1054] = 42;
        table[1055] = 5;
        table[1056] = 43;
        table[1057] = 7;
        table[1058] = 44;
        table[1059] = 10;
        table[1060] = 45;
        table[1061] = 2;
        table[1062] = 46;
        table[1063] = 5;
        table[1064] = 47;
        table[1065] = 7;
        table[1066] = 48;
        table[1067] = 10;
        table[1068] = 49;
        table[1069] = 2;
        table[1070] = 50;
        table[1071] = 5;
        table[1072] = 51;
        table[1073] = 7;
        table[1074] = 52;
        table[1075] = 10;
        table[1076] = 53;
        table[1077] = 1;
        table[1078] = 54;
        table[1079] = 106;
        table[1080] = 55;
        table[1082] = 56;
        table[1083] = 99;
        table[1084] = 57;
        table[1085] = 134;
        table[1086] = 58;
        table[1087] = 66;
        table[1088] = 59;
        table[1089] = 32;
        table[1090] = 60;
        table[1091] = 240;
        table[1092] = 61;
        table[1093] = 10;
        table[1094] = 62;
        table[1095] = 10;
        table[1096] = 63;
        table[1097] = 10;
        table[1098] = 64;
        table[1099] = 10;
        table[1100] = 69;
        table[1101] = 16;
        table[1102] = 70;
        table[1103] = 16;
        table[1104] = 71;
        table[1105] = 12;
        table[1106] = 72;
        table[1108] = 73;
        table[1109] = 16;
        table[1110] = 74;
        table[1112] = 75;
        table[1113] = 16;
        table[1114] = 91;
        table[1115] = 3;
        table[1116] = 92;
        table[1117] = 3;
        table[1118] = 93;
        table[1119] = 3;
        table[1120] = 94;
        table[1121] = 3;
        table[1122] = 95;
        table[1123] = 5;
        table[1124] = 96;
        table[1125] = 1;
        table[1126] = 97;
        table[1127] = 3;
        table[1128] = 98;
        table[1129] = 5;
        table[1130] = 99;
        table[1131] = 1;
        table[1132] = 101;
        table[1133] = 8;
        table[1134] = 112;
        table[1135] = 128;
        table[1136] = 113;
        table[1137] = 128;
        table[1138] = 128;
        table[1139] = 85;
        table[1140] = 129;
        table[1141] = 44;
        table[1142] = 130;
        table[1143] = 85;
        table[1144] = 131;
        table[1145] = 44;
        table[1146] = 132;
        table[1147] = 85;
        table[1148] = 133;
        table[1149] = 44;
        table[1150] = 134;
        table[1151] = 85;
        table[1152] = 135;
        table[1153] = 44;
        table[1154] = 136;
        table[1155] = 85;
        table[1156] = 137;
        table[1157] = 44;
        table[1158] = 138;
        table[1159] = 85;
        table[1160] = 139;
        table[1161] = 44;
        table[1162] = 140;
        table[1163] = 85;
        table[1164] = 141;
        table[1165] = 44;
        table[1166] = 142;
        table[1167] = 85;
        table[1168] = 143;
        table[1169] = 44;
        table[1170] = 144;
        table[1171] = 1;
        table[1172] = 145;
        table[1174] = 146;
        table[1175] = 16;
        table[1176] = 147;
        table[1178] = 148;
        table[1179] = 85;
        table[1180] = 149;
        table[1181] = 44;
        table[1182] = 150;
        table[1183] = 86;
        table[1184] = 151;
        table[1185] = 44;
        table[1186] = 152;
        table[1187] = 128;
        table[1188] = 153;
        table[1189] = 128;
        table[1191] = 6;
        table[1192] = 220;
        table[1193] = 16;
        table[1194] = 221;
        table[1196] = 214;
        table[1197] = 12;
        table[1198] = 215;
        table[1199] = 16;
        table[1200] = 216;
        table[1201] = 24;
        table[1202] = 217;
        table[1203] = 32;
        table[1204] = 218;
        table[1205] = 48;
        table[1207] = 7;
        table[1208] = 1;
        table[1209] = 28;
        table[1210] = 2;
        table[1211] = 4;
        table[1212] = 3;
        table[1213] = 254;
        table[1214] = 4;
        table[1215] = 33;
        table[1216] = 5;
        table[1217] = 33;
        table[1218] = 6;
        table[1219] = 5;
        table[1220] = 7;
        table[1221] = 6;
        table[1222] = 8;
        table[1223] = 36;
        table[1224] = 9;
        table[1225] = 32;
        table[1226] = 10;
        table[1228] = 11;
        table[1229] = 5;
        table[1230] = 12;
        table[1231] = 28;
        table[1232] = 13;
        table[1233] = 25;
        table[1234] = 14;
        table[1235] = 6;
        table[1236] = 15;
        table[1237] = 254;
        table[1238] = 16;
        table[1239] = 33;
        table[1240] = 17;
        table[1241] = 25;
        table[1242] = 18;
        table[1243] = 6;
        table[1244] = 19;
        table[1245] = 13;
        table[1246] = 20;
        table[1247] = 38;
        table[1248] = 21;
        table[1249] = 25;
        table[1250] = 22;
        table[1251] = 5;
        table[1252] = 23;
        table[1253] = 11;
        table[1254] = 24;
        table[1255] = 23;
        table[1256] = 25;
        table[1258] = 26;
        table[1259] = 163;
        table[1260] = 27;
        table[1261] = 64;
        table[1262] = 28;
        table[1263] = 44;
        table[1264] = 29;
        table[1265] = 67;
        table[1266] = 30;
        table[1267] = 40;
        table[1268] = 31;
        table[1269] = 128;
        table[1270] = 32;
        table[1271] = 163;
        table[1272] = 33;
        table[1273] = 192;
        table[1274] = 34;
        table[1275] = 44;
        table[1276] = 35;
        table[1277] = 195;
        table[1278] = 36;
        table[1279] = 40;
        table[1280] = 37;
        table[1281] = 5;
        table[1282] = 147;
        table[1283] = 54;
        table[1284] = 148;
        table[1285] = 85;
        table[1286] = 149;
        table[1287] = 96;
        table[1288] = 150;
        table[1289] = 115;
        table[1290] = 151;
        table[1291] = 85;
        table[1292] = 152;
        table[1293] = 255;
        table[1294] = 153;
        table[1295] = 104;
        table[1296] = 154;
        table[1297] = 53;
        table[1298] = 155;
        table[1299] = 25;
        table[1300] = 156;
        table[1301] = 85;
        table[1302] = 157;
        table[1303] = 255;
        table[1304] = 158;
        table[1305] = 104;
        table[1306] = 159;
        table[1307] = 53;
        table[1308] = 160;
        table[1309] = 25;
        table[1310] = 161;
        table[1312] = 162;
        table[1313] = 101;
        table[1314] = 163;
        table[1315] = 73;
        table[1316] = 164;
        table[1317] = 70;
        table[1318] = 165;
        table[1319] = 51;
        table[1320] = 166;
        table[1321] = 192;
        table[1322] = 167;
        table[1323] = 122;
        table[1324] = 168;
        table[1325] = 2;
        table[1326] = 169;
        table[1327] = 32;
        table[1328] = 170;
        table[1329] = 43;
        table[1330] = 171;
        table[1331] = 16;
        table[1332] = 172;
        table[1333] = 207;
        table[1334] = 173;
        table[1335] = 12;
        table[1336] = 174;
        table[1337] = 240;
        table[1338] = 175;
        table[1339] = 248;
        table[1340] = 176;
        table[1341] = 16;
        table[1342] = 177;
        table[1343] = 207;
        table[1344] = 178;
        table[1345] = 12;
        table[1346] = 179;
        table[1347] = 240;
        table[1348] = 180;
        table[1349] = 248;
        table[1350] = 222;
        table[1351] = 3;
        table[1352] = 223;
        table[1353] = 1;
        table[1354] = 227;
        table[1355] = 1;
        table[1356] = 228;
        table[1357] = 128;
        table[1358] = 231;
        table[1359] = 6;
        table[1360] = 232;
        table[1361] = 164;
        table[1362] = 235;
        table[1363] = 16;
        table[1364] = 236;
        table[1366] = 237;
        table[1368] = 238;
        table[1369] = 70;
        table[1370] = 239;
        table[1371] = 64;
        table[1372] = 240;
        table[1373] = 128;
        table[1374] = 241;
        table[1375] = 16;
        table[1376] = 242;
        table[1378] = 243;
        table[1379] = 128;
        table[1380] = 255;
        table[1381] = 255;
        // One buffer is reused for every pair. i2cWriteBytes copies it into i2cWriteBuf under
        // I2C_LOCK before the transfer.
        int[] regValBuf = new int[2];
        // No real entry may be 255 with value 255, since that shape ends the loop. Pairs such as
        // 152, 255 are fine because the register half differs.
        for (int offset = 0; table[offset] != 255 || table[offset + 1] != 255; offset += 2) {
            regValBuf[0] =(table[offset] & 255);
            regValBuf[1] = (table[offset + 1] & 255);
            i2cWriteBytes(138, 2, regValBuf);
        }
    }

    /**
     * Bit 0 of register 67 is polled up to 100 times with no pause between reads, returning true
     * once it reads 0. With no connection, readRegByte gives 0, so this reports ready at once.
     */
    private boolean waitAc97Ready(){
        int tries;
        for(tries=0;tries<100;tries++){
            if((readRegByte(67) & 1) == 0)
                break;
        }
        if(tries==100 && DEBUG_LOG)
            Log.d("eMPIA Lib","!!!!!  AC97 not ready\n");
        if(tries==100)
            return false;
        else
            return true;
    }

    /**
     * OEMSDK_WriteAC97 waits for the port but ignores the ready result. It stages the 16-bit value
     * in register 64, then writes the AC97 register number to register 66. A negative staging
     * result is returned without touching 66; otherwise the result of the register write is
     * returned.
     */
    public int OEMSDK_WriteAC97(int reg,int value){
        waitAc97Ready();
        int bRet = writeRegWord(value);
        if(bRet < 0)
            return bRet;
        return writeReg(66, reg);
    }

    /**
     * The register number is written to register 66 with bit 7 set (reg | 128) to request a read.
     * Two bytes are then fetched from register 64 and combined little-endian, so 0x34, 0x12 gives
     * 0x1234. A negative request result is returned as is, and the count from readAc97Data is not
     * checked.
     */
    public int OEMSDK_ReadAC97(int reg){
        waitAc97Ready();
        int bRet = writeReg(66, reg | 128);
        if(bRet <0)
            return bRet;
        readAc97Data();
        return (ac97ReadBuf[0] & 255) | ((ac97ReadBuf[1] & 255) << 8);
    }

    /**
     * i2c_Read writes an address and then reads readData.length bytes from the I2C device at
     * read_addr, returning the count read, or -1 for empty arrays or no connection. For address
     * 160, the first two bytes of addrBytes form a little-endian address, 100 is added and the sum
     * goes out high byte first, so addrBytes needs at least two elements. {0x28, 0x00} becomes
     * 140, sent as 0x00, 0x8C.
     */
    public int i2c_Read(int read_addr,byte[] addrBytes,byte[] readData){
        synchronized (I2C_LOCK) {
            if(addrBytes.length > 0 && readData.length > 0) {
                if (read_addr == 160) {
                    // For 160, register 6 keeps its other bits, clears bit 2 and sets the enable
                    // bit. For other addresses, register 6 is overwritten with enable and speed
                    // together.
                    writeReg(6, (readRegByte(6) & 255 & 0xfb) | I2C_ENABLE_FLAG);
                    i2cAddrWord = (((addrBytes[1] & 255) << 8) | (addrBytes[0] & 255)) + 100;
                    // writeData is as long as addrBytes, but only its first two elements are set,
                    // so any further bytes go out as 0.
                    byte[] writeData = new byte[addrBytes.length];
                    writeData[0] = (byte) ((i2cAddrWord & 65280) >> 8);
                    writeData[1] = (byte) (i2cAddrWord & 255);
                    synchronized (USB_LOCK) {
                        if (usbConnection == null)
                            return -1;
                        // The address write and the read happen under one hold of USB_LOCK, so no
                        // other register access can fall between them. The write's result is not
                        // checked.
                        usbConnection.controlTransfer(64, I2C_REQUEST, 0, read_addr, writeData, writeData.length, 100);
                        int readLen = usbConnection.controlTransfer(192, I2C_REQUEST, 0, read_addr, readData, readData.length, 100);
                        return readLen;
                    }
                } else {
                    writeReg(6, I2C_ENABLE_FLAG | I2C_SPEED_FLAG);
                    synchronized (USB_LOCK) {
                        if (usbConnection == null)
                            return -1;
                        usbConnection.controlTransfer(64, I2C_REQUEST, 0, read_addr, addrBytes, addrBytes.length, 100);
                        int readLen = usbConnection.controlTransfer(192, I2C_REQUEST, 0, read_addr, readData, readData.length, 100);
                        return readLen;
                    }
                }
            }else
                return -1;
        }
    }

    /**
     * i2cReadRegister reads one byte at register offset from the I2C device at read_addr and
     * returns it as a signed byte, which callers mask with & 255. length is the number of address
     * bytes sent and must be 1 to 3, the size of the address buffers. It returns 0 for a length of
     * 0 or no connection, a value callers cannot tell from a stored 0.
     */
    private byte i2cReadRegister(int read_addr,int length, int offset) {
        synchronized (I2C_LOCK) {
            if (length > 0) {
                if (read_addr != 160) {
                    writeReg(6, I2C_ENABLE_FLAG | I2C_SPEED_FLAG);
                    this.i2cAddrBuf[0] =(byte) offset;
                    synchronized (USB_LOCK) {
                        if (usbConnection == null)
                            return 0;
                        usbConnection.controlTransfer(64, I2C_REQUEST, 0, read_addr, i2cAddrBuf, length, 100);
                        usbConnection.controlTransfer(192, I2C_REQUEST, 0, read_addr, i2cReadBuf, 1, 100);
                    }
                } else {
                    // EEPROM at 160: 16-bit address, offset by 100
                    writeReg(6, (readRegByte(6) & 255 & 0xfb) | I2C_ENABLE_FLAG);
                    // From init: offset 40 becomes 140, so eepromAddrBuf holds 0x00, 0x8C, and
                    // with length 2 both bytes are sent. Byte 2 of the buffer is never set here.
                    offset += 100;
                    this.eepromAddrBuf[0] = (byte) ((offset & 65280) >> 8);
                    this.eepromAddrBuf[1] = (byte) (offset & 255);
                    for (int i = 0; i < length; i++) {
                        this.i2cAddrBuf[i] = this.eepromAddrBuf[i];
                    }
                    synchronized (USB_LOCK) {
                        if (usbConnection == null)
                            return 0;
                        usbConnection.controlTransfer(64, I2C_REQUEST, 0, read_addr, i2cAddrBuf, length, 100);
                        usbConnection.controlTransfer(192, I2C_REQUEST, 0, read_addr, i2cReadBuf, 1, 100);
                    }
                }
                // i2cReadBuf holds one byte, so each read asks for exactly one regardless of
                // length.
                return i2cReadBuf[0];
            }
            return 0;
        }
    }

    /**
     * i2c_Write sends data as one I2C write to addr after updating register 6, and returns the
     * byte count, or 0 for empty data or no connection. It sends the caller's array directly, so
     * the 3-byte limit of i2cWriteBytes does not apply.
     */
    public int i2c_Write(int addr,byte[] data){
        synchronized (I2C_LOCK) {
            if(data.length > 0) {
                // The enable and speed bits are OR-ed into i2cControl and never cleared, so the
                // value written to register 6 only gains bits.
                i2cControl |= I2C_ENABLE_FLAG | I2C_SPEED_FLAG;
                writeReg(6, i2cControl);
                synchronized (USB_LOCK) {
                    if (usbConnection == null) return 0;
                    return usbConnection.controlTransfer(64, I2C_REQUEST, 0, addr, data, data.length, 100);
                }
            }else return 0;
        }
    }

    /**
     * This reads one register with a single address byte and widens the result to 0..255.
     */
    public int OEMSDK_I2cRead(int addr,int offset){
        return i2cReadRegister(addr, 1, offset) & 255;
    }

    /**
     * The low byte of each of the first byteCount ints is copied into i2cWriteBuf and sent as one
     * I2C write to regAddress. byteCount must be at most 3, the buffer size, or the copy throws
     * ArrayIndexOutOfBoundsException. A byteCount of 0 or less sends nothing and returns 0.
     */
    private int i2cWriteBytes(int regAddress, int byteCount, int[] byteArray) {
        synchronized (I2C_LOCK) {
            if (byteCount > 0) {
                for (int i = 0; i < byteCount; i++) {
                    i2cWriteBuf[i] = (byte) byteArray[i];
                }
                i2cControl |= I2C_ENABLE_FLAG | I2C_SPEED_FLAG;
                writeReg(6, i2cControl);
                synchronized (USB_LOCK) {
                    if (usbConnection == null) return 0;
                    return usbConnection.controlTransfer(64, I2C_REQUEST, 0, regAddress, i2cWriteBuf, byteCount, 100);
                }
            }
            return 0;
        }
    }

    /**
     * One 8-bit register and value are written to the I2C device at addr. i2cArgs is filled before
     * I2C_LOCK is taken, so calls from different threads must not overlap.
     */
    public int OEMSDK_I2cWrite(int addr,int reg,int value){
        i2cArgs[0] = reg & 255;
        i2cArgs[1] = value & 255;
        return i2cWriteBytes(addr, 2, i2cArgs);
    }

    // Sensor specific setup done when capture begins.
    final void setupCapture() {
        // Each branch tests a different constant, so at most one runs. For SENSOR_OV5640,
        // SENSOR_HM1375, SENSOR_OEMID6, SENSOR_OEM_VIDEO_DECODER2 and SENSOR_GV7601_SPI no
        // audioFrames slots are created, so read_audio_data has no slots to read for them.
        if (sensorType == SENSOR_OV5640) {
            // The first step is 72 bridge register writes in the same pair format and terminator
            // as loadSensorTableA.
            int[] regTable = new int[146];
            regTable[0] = 30738;
            regTable[1] = 32;
            regTable[2] = 30780;
            regTable[3] = 87;
            regTable[4] = 128;
            regTable[5] = 207;
            regTable[6] = 67;
            regTable[7] = 110;
            regTable[8] = 68;
            regTable[9] = 136;
            regTable[10] = 68;
            regTable[11] = 136;
            regTable[12] = 30828;
            regTable[13] = 120;
            regTable[14] = 30829;
            regTable[15] = 105;
            regTable[16] = 30846;
            regTable[17] = 34;
            regTable[18] = 30847;
            regTable[20] = 39;
            regTable[21] = 20;
            regTable[22] = 30830;
            regTable[23] = 120;
            regTable[24] = 30831;
            regTable[25] = 105;
            regTable[26] = 30840;
            regTable[27] = 79;
            regTable[28] = 30977;
            regTable[29] = 66;
            regTable[30] = 30978;
            regTable[31] = 41;
            regTable[32] = 30983;
            regTable[33] = 4;
            regTable[34] = 30989;
            regTable[35] = 28;
            regTable[36] = 31012;
            regTable[37] = 1;
            regTable[38] = 31013;
            regTable[40] = 31014;
            regTable[42] = 31015;
            regTable[44] = 31036;
            regTable[45] = 181;
            regTable[46] = 31037;
            regTable[47] = 11;
            regTable[48] = 31038;
            regTable[50] = 31044;
            regTable[51] = 17;
            regTable[52] = 31045;
            regTable[54] = 28;
            regTable[56] = 29;
            regTable[58] = 31016;
            regTable[59] = 20;
            regTable[60] = 18;
            regTable[61] = 32;
            regTable[62] = 12;
            regTable[64] = 31016;
            regTable[65] = 16;
            regTable[66] = 31016;
            regTable[67] = 2;
            regTable[68] = 30764;
            regTable[70] = 30984;
            regTable[71] = 104;
            regTable[72] = 30985;
            regTable[73] = 31;
            regTable[74] = 17;
            regTable[75] = 16;
            regTable[76] = 30766;
            regTable[77] = 128;
            regTable[78] = 30842;
            regTable[79] = 11;
            regTable[80] = 30982;
            regTable[82] = 31032;
            regTable[84] = 31033;
            regTable[85] = 45;
            regTable[86] = 31034;
            regTable[87] = 49;
            regTable[88] = 31035;
            regTable[89] = 1;
            regTable[90] = 30839;
            regTable[91] = 41;
            regTable[92] = 31064;
            regTable[93] = 208;
            regTable[94] = 31065;
            regTable[95] = 8;
            regTable[96] = 31072;
            regTable[97] = 202;
            regTable[98] = 31073;
            regTable[99] = 7;
            regTable[100] = 31074;
            regTable[101] = 144;
            regTable[102] = 31075;
            regTable[103] = 2;
            regTable[104] = 31076;
            regTable[105] = 225;
            regTable[106] = 31077;
            regTable[108] = 31078;
            regTable[109] = 104;
            regTable[110] = 31079;
            regTable[111] = 4;
            regTable[112] = 30842;
            regTable[113] = 8;
            regTable[114] = 30842;
            regTable[115] = 24;
            regTable[116] = 12;
            regTable[117] = 16;
            regTable[118] = 18;
            regTable[119] = 96;
            regTable[120] = 31016;
            regTable[122] = 30789;
            regTable[123] = 23;
            regTable[124] = 31016;
            regTable[125] = 28;
            regTable[126] = 17;
            regTable[128] = 46;
            regTable[129] = 8;
            regTable[130] = 20;
            regTable[131] = 50;
            regTable[132] = 37;
            regTable[133] = 2;
            regTable[134] = 38;
            regTable[136] = 80;
            regTable[137] = 14;
            regTable[138] = 39;
            regTable[139] = 20;
            regTable[140] = 12;
            regTable[141] = 16;
            regTable[142] = 18;
            regTable[143] = 96;
            regTable[144] = 65535;
            regTable[145] = 65535;
            for (int i = 0; regTable[i] != 65535 || regTable[i + 1] != 65535; i += 2) {
                writeReg(regTable[i], regTable[i + 1]);
            }
            // bridgeTable holds 15 pairs of a 16-bit register and an 8-bit value. Each is sent to
            // I2C address 40 as high byte, low byte, value, until the 65535, 255 pair.
            int[] cmd = new int[3];
            int[] bridgeTable = new int[32];
            bridgeTable[0] = 2;
            bridgeTable[1] = 157;
            bridgeTable[2] = 4;
            bridgeTable[3] = 2;
            bridgeTable[4] = 5;
            bridgeTable[5] = 3;
            bridgeTable[6] = 6;
            bridgeTable[7] = 1;
            bridgeTable[8] = 9;
            bridgeTable[9] = 1;
            bridgeTable[10] = 10;
            bridgeTable[11] = 1;
            bridgeTable[12] = 20;
            bridgeTable[13] = 66;
            bridgeTable[14] = 21;
            bridgeTable[15] = 132;
            bridgeTable[16] = 54;
            bridgeTable[17] = 32;
            bridgeTable[18] = 23;
            bridgeTable[19] = 30;
            bridgeTable[20] = 24;
            bridgeTable[21] = 30;
            bridgeTable[22] = 25;
            bridgeTable[24] = 30;
            bridgeTable[25] = 8;
            bridgeTable[26] = 31;
            bridgeTable[27] = 8;
            bridgeTable[28] = 21;
            bridgeTable[29] = 4;
            bridgeTable[30] = 65535;
            bridgeTable[31] = 255;
            // Before the I2C tables, register 15 gets 11 and bit 3 of register 144 is set,
            // followed by a 100 ms pause. Register 16 is then written, and one 3-byte write goes
            // to address 120 ahead of the table for address 40.
            writeReg(15, 11);
            writeReg(144, readRegByte(144) & 255 | 8);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeReg(16, 32);
            cmd[0] = 48;
            cmd[1] = 8;
            cmd[2] = 130;
            i2cWriteBytes(120, 3, cmd);
            for (int i = 0; bridgeTable[i] != 65535 || bridgeTable[i + 1] != 255; i += 2) {
                cmd[0] = (bridgeTable[i] & 65280) >> 8;
                cmd[1] = bridgeTable[i] & 255;
                cmd[2] = bridgeTable[i + 1] & 255;
                i2cWriteBytes(40, 3, cmd);
            }
            // sensorTable holds 252 pairs sent to I2C address 120 with the same 3-byte split,
            // until the 65535, 255 pair.
            int[] sensorTable = new int[506];
            sensorTable[0] = 12547;
            sensorTable[1] = 17;
            sensorTable[2] = 12296;
            sensorTable[3] = 66;
            sensorTable[4] = 12547;
            sensorTable[5] = 3;
            sensorTable[6] = 12311;
            sensorTable[8] = 12312;
            sensorTable[10] = 12340;
            sensorTable[11] = 24;
            sensorTable[12] = 12341;
            sensorTable[13] = 18;
            sensorTable[14] = 12342;
            sensorTable[15] = 56;
            sensorTable[16] = 12343;
            sensorTable[17] = 19;
            sensorTable[18] = 12552;
            sensorTable[19] = 1;
            sensorTable[20] = 13872;
            sensorTable[21] = 54;
            sensorTable[22] = 13873;
            sensorTable[23] = 14;
            sensorTable[24] = 13874;
            sensorTable[25] = 226;
            sensorTable[26] = 13875;
            sensorTable[27] = 18;
            sensorTable[28] = 13857;
            sensorTable[29] = 224;
            sensorTable[30] = 14084;
            sensorTable[31] = 160;
            sensorTable[32] = 14083;
            sensorTable[33] = 90;
            sensorTable[34] = 14101;
            sensorTable[35] = 120;
            sensorTable[36] = 14103;
            sensorTable[37] = 1;
            sensorTable[38] = 14091;
            sensorTable[39] = 96;
            sensorTable[40] = 14085;
            sensorTable[41] = 26;
            sensorTable[42] = 14597;
            sensorTable[43] = 2;
            sensorTable[44] = 14598;
            sensorTable[45] = 16;
            sensorTable[46] = 14593;
            sensorTable[47] = 10;
            sensorTable[48] = 14129;
            sensorTable[49] = 18;
            sensorTable[50] = 13824;
            sensorTable[51] = 8;
            sensorTable[52] = 13825;
            sensorTable[53] = 51;
            sensorTable[54] = 12333;
            sensorTable[55] = 96;
            sensorTable[56] = 13856;
            sensorTable[57] = 82;
            sensorTable[58] = 14107;
            sensorTable[59] = 32;
            sensorTable[60] = 18204;
            sensorTable[61] = 80;
            sensorTable[62] = 14867;
            sensorTable[63] = 67;
            sensorTable[64] = 14872;
            sensorTable[66] = 14873;
            sensorTable[67] = 248;
            sensorTable[68] = 13877;
            sensorTable[69] = 19;
            sensorTable[70] = 13878;
            sensorTable[71] = 3;
            sensorTable[72] = 13876;
            sensorTable[73] = 64;
            sensorTable[74] = 13858;
            sensorTable[75] = 1;
            sensorTable[76] = 15361;
            sensorTable[77] = 52;
            sensorTable[78] = 15364;
            sensorTable[79] = 40;
            sensorTable[80] = 15365;
            sensorTable[81] = 152;
            sensorTable[82] = 15366;
            sensorTable[84] = 15367;
            sensorTable[85] = 8;
            sensorTable[86] = 15368;
            sensorTable[88] = 15369;
            sensorTable[89] = 28;
            sensorTable[90] = 15370;
            sensorTable[91] = 156;
            sensorTable[92] = 15371;
            sensorTable[93] = 64;
            sensorTable[94] = 14368;
            sensorTable[95] = 65;
            sensorTable[96] = 14369;
            sensorTable[97] = 7;
            sensorTable[98] = 14356;
            sensorTable[99] = 49;
            sensorTable[100] = 14357;
            sensorTable[101] = 49;
            sensorTable[102] = 14336;
            sensorTable[104] = 14337;
            sensorTable[106] = 14338;
            sensorTable[108] = 14339;
            sensorTable[109] = 4;
            sensorTable[110] = 14340;
            sensorTable[111] = 10;
            sensorTable[112] = 14341;
            sensorTable[113] = 63;
            sensorTable[114] = 14342;
            sensorTable[115] = 7;
            sensorTable[116] = 14343;
            sensorTable[117] = 155;
            sensorTable[118] = 14344;
            sensorTable[119] = 2;
            sensorTable[120] = 14345;
            sensorTable[121] = 130;
            sensorTable[122] = 14346;
            sensorTable[123] = 1;
            sensorTable[124] = 14347;
            sensorTable[125] = 228;
            sensorTable[126] = 14348;
            sensorTable[127] = 7;
            sensorTable[128] = 14349;
            sensorTable[129] = 104;
            sensorTable[130] = 14350;
            sensorTable[131] = 3;
            sensorTable[132] = 14351;
            sensorTable[133] = 216;
            sensorTable[134] = 14352;
            sensorTable[136] = 14353;
            sensorTable[137] = 16;
            sensorTable[138] = 14354;
            sensorTable[140] = 14355;
            sensorTable[141] = 6;
            sensorTable[142] = 13848;
            sensorTable[144] = 13842;
            sensorTable[145] = 41;
            sensorTable[146] = 14088;
            sensorTable[147] = 100;
            sensorTable[148] = 14089;
            sensorTable[149] = 82;
            sensorTable[150] = 14092;
            sensorTable[151] = 3;
            sensorTable[152] = 14850;
            sensorTable[153] = 3;
            sensorTable[154] = 14851;
            sensorTable[155] = 216;
            sensorTable[156] = 14856;
            sensorTable[157] = 1;
            sensorTable[158] = 14857;
            sensorTable[159] = 39;
            sensorTable[160] = 14858;
            sensorTable[162] = 14859;
            sensorTable[163] = 246;
            sensorTable[164] = 14862;
            sensorTable[165] = 3;
            sensorTable[166] = 14861;
            sensorTable[167] = 4;
            sensorTable[168] = 14868;
            sensorTable[169] = 3;
            sensorTable[170] = 14869;
            sensorTable[171] = 216;
            sensorTable[172] = 16385;
            sensorTable[173] = 2;
            sensorTable[174] = 16388;
            sensorTable[175] = 2;
            sensorTable[176] = 12288;
            sensorTable[178] = 12290;
            sensorTable[179] = 28;
            sensorTable[180] = 12292;
            sensorTable[181] = 255;
            sensorTable[182] = 12294;
            sensorTable[183] = 195;
            sensorTable[184] = 12302;
            sensorTable[185] = 69;
            sensorTable[186] = 12334;
            sensorTable[187] = 8;
            sensorTable[188] = 17152;
            sensorTable[189] = 48;
            sensorTable[190] = 20511;
            sensorTable[192] = 18195;
            sensorTable[193] = 3;
            sensorTable[194] = 17415;
            sensorTable[195] = 4;
            sensorTable[196] = 17422;
            sensorTable[198] = 17931;
            sensorTable[199] = 53;
            sensorTable[200] = 17932;
            sensorTable[201] = 34;
            sensorTable[202] = 18487;
            sensorTable[203] = 68;
            sensorTable[204] = 14372;
            sensorTable[205] = 2;
            sensorTable[206] = 20480;
            sensorTable[207] = 167;
            sensorTable[208] = 20481;
            sensorTable[209] = 163;
            sensorTable[210] = 20864;
            sensorTable[211] = 255;
            sensorTable[212] = 20865;
            sensorTable[213] = 242;
            sensorTable[214] = 20866;
            sensorTable[216] = 20867;
            sensorTable[217] = 20;
            sensorTable[218] = 20868;
            sensorTable[219] = 37;
            sensorTable[220] = 20869;
            sensorTable[221] = 36;
            sensorTable[222] = 20870;
            sensorTable[223] = 9;
            sensorTable[224] = 20871;
            sensorTable[225] = 9;
            sensorTable[226] = 20872;
            sensorTable[227] = 9;
            sensorTable[228] = 20873;
            sensorTable[229] = 117;
            sensorTable[230] = 20874;
            sensorTable[231] = 84;
            sensorTable[232] = 20875;
            sensorTable[233] = 224;
            sensorTable[234] = 20876;
            sensorTable[235] = 178;
            sensorTable[236] = 20877;
            sensorTable[237] = 66;
            sensorTable[238] = 20878;
            sensorTable[239] = 61;
            sensorTable[240] = 20879;
            sensorTable[241] = 86;
            sensorTable[242] = 20880;
            sensorTable[243] = 70;
            sensorTable[244] = 20881;
            sensorTable[245] = 248;
            sensorTable[246] = 20882;
            sensorTable[247] = 4;
            sensorTable[248] = 20883;
            sensorTable[249] = 112;
            sensorTable[250] = 20884;
            sensorTable[251] = 240;
            sensorTable[252] = 20885;
            sensorTable[253] = 240;
            sensorTable[254] = 20886;
            sensorTable[255] = 3;
            sensorTable[256] = 20887;
            sensorTable[257] = 1;
            sensorTable[258] = 20888;
            sensorTable[259] = 4;
            sensorTable[260] = 20889;
            sensorTable[261] = 18;
            sensorTable[262] = 20890;
            sensorTable[263] = 4;
            sensorTable[264] = 20891;
            sensorTable[266] = 20892;
            sensorTable[267] = 6;
            sensorTable[268] = 20893;
            sensorTable[269] = 130;
            sensorTable[270] = 20894;
            sensorTable[271] = 56;
            sensorTable[272] = 21377;
            sensorTable[273] = 30;
            sensorTable[274] = 21378;
            sensorTable[275] = 91;
            sensorTable[276] = 21379;
            sensorTable[277] = 8;
            sensorTable[278] = 21380;
            sensorTable[279] = 10;
            sensorTable[280] = 21381;
            sensorTable[281] = 126;
            sensorTable[282] = 21382;
            sensorTable[283] = 136;
            sensorTable[284] = 21383;
            sensorTable[285] = 124;
            sensorTable[286] = 21384;
            sensorTable[287] = 108;
            sensorTable[288] = 21385;
            sensorTable[289] = 16;
            sensorTable[290] = 21386;
            sensorTable[291] = 1;
            sensorTable[292] = 21387;
            sensorTable[293] = 152;
            sensorTable[294] = 21248;
            sensorTable[295] = 8;
            sensorTable[296] = 21249;
            sensorTable[297] = 48;
            sensorTable[298] = 21250;
            sensorTable[299] = 16;
            sensorTable[300] = 21251;
            sensorTable[302] = 21252;
            sensorTable[303] = 8;
            sensorTable[304] = 21253;
            sensorTable[305] = 8;
            sensorTable[306] = 21254;
            sensorTable[307] = 8;
            sensorTable[308] = 21255;
            sensorTable[309] = 22;
            sensorTable[310] = 21257;
            sensorTable[311] = 8;
            sensorTable[312] = 21258;
            sensorTable[313] = 48;
            sensorTable[314] = 21259;
            sensorTable[315] = 4;
            sensorTable[316] = 21260;
            sensorTable[317] = 6;
            sensorTable[318] = 21632;
            sensorTable[319] = 1;
            sensorTable[320] = 21633;
            sensorTable[321] = 8;
            sensorTable[322] = 21634;
            sensorTable[323] = 20;
            sensorTable[324] = 21635;
            sensorTable[325] = 40;
            sensorTable[326] = 21636;
            sensorTable[327] = 81;
            sensorTable[328] = 21637;
            sensorTable[329] = 101;
            sensorTable[330] = 21638;
            sensorTable[331] = 113;
            sensorTable[332] = 21639;
            sensorTable[333] = 125;
            sensorTable[334] = 21640;
            sensorTable[335] = 135;
            sensorTable[336] = 21641;
            sensorTable[337] = 145;
            sensorTable[338] = 21642;
            sensorTable[339] = 154;
            sensorTable[340] = 21643;
            sensorTable[341] = 170;
            sensorTable[342] = 21644;
            sensorTable[343] = 184;
            sensorTable[344] = 21645;
            sensorTable[345] = 205;
            sensorTable[346] = 21646;
            sensorTable[347] = 221;
            sensorTable[348] = 21647;
            sensorTable[349] = 234;
            sensorTable[350] = 21648;
            sensorTable[351] = 29;
            sensorTable[352] = 21888;
            sensorTable[353] = 2;
            sensorTable[354] = 21891;
            sensorTable[355] = 64;
            sensorTable[356] = 21892;
            sensorTable[357] = 64;
            sensorTable[358] = 21897;
            sensorTable[359] = 16;
            sensorTable[360] = 21898;
            sensorTable[362] = 21899;
            sensorTable[363] = 248;
            sensorTable[364] = 22528;
            sensorTable[365] = 35;
            sensorTable[366] = 22529;
            sensorTable[367] = 20;
            sensorTable[368] = 22530;
            sensorTable[369] = 15;
            sensorTable[370] = 22531;
            sensorTable[371] = 15;
            sensorTable[372] = 22532;
            sensorTable[373] = 18;
            sensorTable[374] = 22533;
            sensorTable[375] = 38;
            sensorTable[376] = 22534;
            sensorTable[377] = 12;
            sensorTable[378] = 22535;
            sensorTable[379] = 8;
            sensorTable[380] = 22536;
            sensorTable[381] = 5;
            sensorTable[382] = 22537;
            sensorTable[383] = 5;
            sensorTable[384] = 22538;
            sensorTable[385] = 8;
            sensorTable[386] = 22539;
            sensorTable[387] = 13;
            sensorTable[388] = 22540;
            sensorTable[389] = 8;
            sensorTable[390] = 22541;
            sensorTable[391] = 3;
            sensorTable[392] = 22542;
            sensorTable[394] = 22543;
            sensorTable[396] = 22544;
            sensorTable[397] = 3;
            sensorTable[398] = 22545;
            sensorTable[399] = 9;
            sensorTable[400] = 22546;
            sensorTable[401] = 7;
            sensorTable[402] = 22547;
            sensorTable[403] = 3;
            sensorTable[404] = 22548;
            sensorTable[406] = 22549;
            sensorTable[407] = 1;
            sensorTable[408] = 22550;
            sensorTable[409] = 3;
            sensorTable[410] = 22551;
            sensorTable[411] = 8;
            sensorTable[412] = 22552;
            sensorTable[413] = 13;
            sensorTable[414] = 22553;
            sensorTable[415] = 8;
            sensorTable[416] = 22554;
            sensorTable[417] = 5;
            sensorTable[418] = 22555;
            sensorTable[419] = 6;
            sensorTable[420] = 22556;
            sensorTable[421] = 8;
            sensorTable[422] = 22557;
            sensorTable[423] = 14;
            sensorTable[424] = 22558;
            sensorTable[425] = 41;
            sensorTable[426] = 22559;
            sensorTable[427] = 23;
            sensorTable[428] = 22560;
            sensorTable[429] = 17;
            sensorTable[430] = 22561;
            sensorTable[431] = 17;
            sensorTable[432] = 22562;
            sensorTable[433] = 21;
            sensorTable[434] = 22563;
            sensorTable[435] = 40;
            sensorTable[436] = 22564;
            sensorTable[437] = 70;
            sensorTable[438] = 22565;
            sensorTable[439] = 38;
            sensorTable[440] = 22566;
            sensorTable[441] = 8;
            sensorTable[442] = 22567;
            sensorTable[443] = 38;
            sensorTable[444] = 22568;
            sensorTable[445] = 100;
            sensorTable[446] = 22569;
            sensorTable[447] = 38;
            sensorTable[448] = 22570;
            sensorTable[449] = 36;
            sensorTable[450] = 22571;
            sensorTable[451] = 34;
            sensorTable[452] = 22572;
            sensorTable[453] = 36;
            sensorTable[454] = 22573;
            sensorTable[455] = 36;
            sensorTable[456] = 22574;
            sensorTable[457] = 6;
            sensorTable[458] = 22575;
            sensorTable[459] = 34;
            sensorTable[460] = 22576;
            sensorTable[461] = 64;
            sensorTable[462] = 22577;
            sensorTable[463] = 66;
            sensorTable[464] = 22578;
            sensorTable[465] = 36;
            sensorTable[466] = 22579;
            sensorTable[467] = 38;
            sensorTable[468] = 22580;
            sensorTable[469] = 36;
            sensorTable[470] = 22581;
            sensorTable[471] = 34;
            sensorTable[472] = 22582;
            sensorTable[473] = 34;
            sensorTable[474] = 22583;
            sensorTable[475] = 38;
            sensorTable[476] = 22584;
            sensorTable[477] = 68;
            sensorTable[478] = 22585;
            sensorTable[479] = 36;
            sensorTable[480] = 22586;
            sensorTable[481] = 38;
            sensorTable[482] = 22587;
            sensorTable[483] = 40;
            sensorTable[484] = 22588;
            sensorTable[485] = 66;
            sensorTable[486] = 22589;
            sensorTable[487] = 206;
            sensorTable[488] = 20517;
            sensorTable[490] = 14863;
            sensorTable[491] = 48;
            sensorTable[492] = 14864;
            sensorTable[493] = 40;
            sensorTable[494] = 14875;
            sensorTable[495] = 48;
            sensorTable[496] = 14878;
            sensorTable[497] = 40;
            sensorTable[498] = 14865;
            sensorTable[499] = 96;
            sensorTable[500] = 14879;
            sensorTable[501] = 20;
            sensorTable[502] = 12296;
            sensorTable[503] = 2;
            sensorTable[504] = 65535;
            sensorTable[505] = 255;
            int[] sensorCmd = new int[3];
            for (int i = 0; sensorTable[i] != 65535 || sensorTable[i + 1] != 255; i += 2) {
                sensorCmd[0] = (sensorTable[i] & 65280) >> 8;
                sensorCmd[1] = sensorTable[i] & 255;
                sensorCmd[2] = sensorTable[i + 1] & 255;
                i2cWriteBytes(120, 3, sensorCmd);
            }
            // patchTable sends 48 more pairs to address 120. It writes registers already in
            // sensorTable, such as 12296 and 12340, with new values, so it must follow
            // sensorTable.
            int[] patchTable = new int[98];
            patchTable[0] = 12340;
            patchTable[1] = 24;
            patchTable[2] = 12341;
            patchTable[3] = 17;
            patchTable[4] = 12342;
            patchTable[5] = 84;
            patchTable[6] = 15367;
            patchTable[7] = 7;
            patchTable[8] = 14368;
            patchTable[9] = 65;
            patchTable[10] = 14369;
            patchTable[11] = 6;
            patchTable[12] = 14356;
            patchTable[13] = 17;
            patchTable[14] = 14357;
            patchTable[15] = 17;
            patchTable[16] = 14336;
            patchTable[17] = 1;
            patchTable[18] = 14337;
            patchTable[19] = 80;
            patchTable[20] = 14338;
            patchTable[21] = 1;
            patchTable[22] = 14339;
            patchTable[23] = 178;
            patchTable[24] = 14340;
            patchTable[25] = 8;
            patchTable[26] = 14341;
            patchTable[27] = 239;
            patchTable[28] = 14342;
            patchTable[29] = 5;
            patchTable[30] = 14343;
            patchTable[31] = 243;
            patchTable[32] = 14344;
            patchTable[33] = 7;
            patchTable[34] = 14345;
            patchTable[35] = 130;
            patchTable[36] = 14346;
            patchTable[37] = 4;
            patchTable[38] = 14347;
            patchTable[39] = 60;
            patchTable[40] = 14348;
            patchTable[41] = 9;
            patchTable[42] = 14349;
            patchTable[43] = 196;
            patchTable[44] = 14350;
            patchTable[45] = 4;
            patchTable[46] = 14351;
            patchTable[47] = 96;
            patchTable[48] = 14355;
            patchTable[49] = 4;
            patchTable[50] = 13848;
            patchTable[51] = 4;
            patchTable[52] = 13842;
            patchTable[53] = 43;
            patchTable[54] = 14088;
            patchTable[55] = 98;
            patchTable[56] = 14089;
            patchTable[57] = 18;
            patchTable[58] = 14092;
            patchTable[60] = 16388;
            patchTable[61] = 6;
            patchTable[62] = 18195;
            patchTable[63] = 2;
            patchTable[64] = 17415;
            patchTable[65] = 4;
            patchTable[66] = 17931;
            patchTable[67] = 55;
            patchTable[68] = 17932;
            patchTable[69] = 32;
            patchTable[70] = 14372;
            patchTable[71] = 4;
            patchTable[72] = 20481;
            patchTable[73] = 131;
            patchTable[74] = 12296;
            patchTable[75] = 2;
            patchTable[76] = 12290;
            patchTable[77] = 28;
            patchTable[78] = 12294;
            patchTable[79] = 195;
            patchTable[80] = 14856;
            patchTable[81] = 1;
            patchTable[82] = 14857;
            patchTable[83] = 80;
            patchTable[84] = 14858;
            patchTable[85] = 1;
            patchTable[86] = 14859;
            patchTable[87] = 24;
            patchTable[88] = 14862;
            patchTable[89] = 3;
            patchTable[90] = 14861;
            patchTable[91] = 4;
            patchTable[92] = 16387;
            patchTable[93] = 130;
            patchTable[94] = 16387;
            patchTable[95] = 8;
            patchTable[96] = 65535;
            patchTable[97] = 255;
            int[] patchCmd = new int[3];
            for (int i = 0; patchTable[i] != 65535 || patchTable[i + 1] != 255; i += 2) {
                patchCmd[0] = (patchTable[i] & 65280) >> 8;
                patchCmd[1] = patchTable[i] & 255;
                patchCmd[2] = patchTable[i + 1] & 255;
                i2cWriteBytes(120, 3, patchCmd);
            }
        }
        // This loads bridge table A, then sends the 16-bit I2C table to address 72.
        if (sensorType == SENSOR_HM1375) {
            loadSensorTableA();
            initDemodulator();
        }
        // Register 128 is set to 255 and then has bit 0 cleared. Registers 13 and 80 are written,
        // and the native capture starts on input 0. A poll thread is created only if none exists,
        // so repeated setup does not start a second one.
        if (sensorType == SENSOR_IT6604) {
            writeReg(128, 255);
            clearRegBits(128, 1);
            writeReg(13, 255);
            writeReg(80, 14);
            OEMSDK_capturestart(sensorType, 0);
            if (pollThread == null) {
                pollThread = new PollThread(this);
                pollThread.start();
            }
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // These are the same register writes as the SENSOR_IT6604 branch, without clearing bit 0
        // of register 128 and without a poll thread.
        if (sensorType == SENSOR_TI5150) {
            writeReg(128, 255);
            writeReg(13, 255);
            writeReg(80, 14);
            OEMSDK_capturestart(sensorType, 0);
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // If set_inputsource has not run, this selects INPUT_SRC_4 and VIDEO_STD_1, resets the
        // front end for that source, and applies both through the native layer without taking
        // FRONTEND_LOCK. A source chosen earlier is kept.
        if (sensorType == SENSOR_IT6604_TI5150) {
            if (!inputSourceSet) {
                inputSource = INPUT_SRC_4;
                videoStandard = VIDEO_STD_1;
                resetFrontend(INPUT_SRC_4);
                OEMSDK_inputsource(sensorType, inputSource);
                OEMSDK_videostandard(sensorType, inputSource, videoStandard, syncFlag);
                OEMSDK_capturestart(sensorType, inputSource);
                inputSourceSet = true;
            }
            if (pollThread == null) {
                pollThread = new PollThread(this);
                pollThread.start();
            }
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // These are the same start-up writes as the SENSOR_TI5150 branch, plus a poll thread.
        if (sensorType == SENSOR_EM2990) {
            writeReg(128, 255);
            writeReg(13, 255);
            writeReg(80, 14);
            OEMSDK_capturestart(sensorType, 0);
            if (pollThread == null) {
                pollThread = new PollThread(this);
                pollThread.start();
            }
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // These two types load only table B and get no audio slots.
        if (sensorType == SENSOR_OEMID6 || sensorType == SENSOR_OEM_VIDEO_DECODER2) {
            loadSensorTableB();
        }
        // Table B is followed by four direct register writes and the audio slots.
        if (sensorType == SENSOR_OEM_1080P) {
            loadSensorTableB();
            writeReg(16, 8);
            writeReg(17, 0);
            writeReg(46, 136);
            writeReg(44, 0);
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // This loads tables D and E, then decoderTable: 12 pairs sent to address 138 as two bytes
        // each, starting with register 0 set to 1.
        if (sensorType == SENSOR_ZA20S10) {
            loadSensorTableD();
            loadSensorTableE();
            int[] decoderTable = new int[26];
            decoderTable[1] = 1;
            decoderTable[2] = 6;
            decoderTable[3] = 160;
            decoderTable[4] = 32;
            decoderTable[6] = 33;
            decoderTable[8] = 34;
            decoderTable[9] = 7;
            decoderTable[10] = 35;
            decoderTable[11] = 128;
            decoderTable[12] = 36;
            decoderTable[14] = 37;
            decoderTable[16] = 38;
            decoderTable[17] = 4;
            decoderTable[18] = 39;
            decoderTable[19] = 56;
            decoderTable[22] = 12;
            decoderTable[23] = 1;
            decoderTable[24] = 255;
            decoderTable[25] = 255;
            int[] decoderCmd = new int[2];
            for (int i = 0; decoderTable[i] != 255 || decoderTable[i + 1] != 255; i += 2) {
                decoderCmd[0] = decoderTable[i] & 255;
                decoderCmd[1] = decoderTable[i + 1] & 255;
                i2cWriteBytes(138, 2, decoderCmd);
            }
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
        }
        // This creates the audio slots and then writes table C.
        if (sensorType == SENSOR_CP8210) {
            for (int i = 0; i < AUDIO_BUF_COUNT; i++) {
                audioFrames[i] = new AudioBuffer(this);
            }
            loadSensorTableC();
        }
        if (sensorType == SENSOR_GV7601_SPI) {
            loadSensorTableB();
        }
    }

    /**
     * The 183 bytes from offset + 5 to offset + 187 are set to 0xFF, then the 16-byte PAT section
     * is laid over the start. packet must hold offset + 188 bytes, and bytes before offset + 5,
     * including the pointer field at offset + 4, are left to the caller.
     */
    final void fillPatPacket(byte[] packet, int offset) {
        for (int i = 0; i < 183; i++) {
            packet[i + offset + 5] = -1;
        }
        System.arraycopy(patSection, 0, packet, offset + 5, 16);
    }

    /**
     * This follows the same fill-then-overlay pattern as fillPatPacket, with the 26-byte PMT
     * section, leaving 157 bytes of 0xFF after it.
     */
    final void fillPmtPacket(byte[] packet, int offset) {
        for (int i = 0; i < 183; i++) {
            packet[i + offset + 5] = -1;
        }
        System.arraycopy(pmtSection, 0, packet, offset + 5, 26);
    }

    /**
     * createAudioEncoder creates and configures an AAC encoder but does not start it: two channels
     * at sampleRate, 131072 bit/s, profile 2 (AACObjectLC in MediaCodecInfo.CodecProfileLevel),
     * and flag 1, CONFIGURE_FLAG_ENCODE. A caller must call start before queueing input. It throws
     * IOException when no encoder for the type exists and otherwise returns true.
     */
    final boolean createAudioEncoder(int sampleRate) throws IOException {
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = new MediaFormat();
        format.setString("mime", "audio/mp4a-latm");
        format.setInteger("channel-count", 2);
        format.setInteger("sample-rate", sampleRate);
        format.setInteger("bitrate", 131072);
        format.setInteger("aac-profile", 2);
        encoder.configure(format, null, null, 1);
        return true;
    }

    /**
     * Forgets a stopped and released encoder, so read_ts_data does not flush it and the next
     * createAudioEncoder makes a new one.
     */
    final void release_codec() {
        encoder = null;
    }

    // 7-byte ADTS header for an AAC frame of the given payload length.
    static void writeAdtsHeader(int sampleRate, byte[] header, int payloadLength) {
        // The 13-bit frame length counts the 7 header bytes. For payload 368 the length is 375
        // (0x177): lowBits = (375 & 7) << 5 = 0xE0, midBits = 375 >> 3 = 46 and highBits = 0, so
        // bytes 3 to 5 are 0x80, 46, 0xE0. The byte cast of midBits keeps bits 3 to 10 of the
        // length.
        int frameLength = payloadLength + 7;
        int lowBits = (frameLength & 0xffff & 7) << 5;
        int midBits = (frameLength & 0xffff) >> 3;
        int highBits = (frameLength & 0xffff & 0x1800) >> 11;
        // Bytes 0 and 1 are the fixed ADTS start pattern. Byte 2 has one value for 44100 and a
        // single other value for every other rate.
        header[0] = -1;
        header[1] = -15;
        if (sampleRate == 44100) {
            header[2] = 80;
        } else {
            header[2] = 76;
        }
        // highBits holds length bits 11 and 12 and is OR-ed at bits 6 and 7 of byte 3, where 0x80
        // is already set. For lengths under 2048 it is 0 and byte 3 is 0x80.
        header[3] = (byte) (0x80 | (highBits & 0xff) << 6);
        header[4] = (byte) midBits;
        header[5] = (byte) lowBits;
        header[6] = 0;
    }

    // Builds an audio PES packet with a PTS header followed by the payload; returns its length.
    static int writePesPacket(byte[] pes, byte[] payload, int length, long pts) {
        // pes must hold length + 14 bytes: 9 bytes of fixed header, 5 PTS bytes and the payload.
        // Clearing it first makes every byte not set below 0.
        Arrays.fill(pes, (byte) 0);
        pes[0] = 0;
        pes[1] = 0;
        pes[2] = 1;
        // Byte 3 is stream id 0xC0, and bytes 4 and 5 hold length + 8 big-endian, counting the
        // bytes after the length field. Only the low 16 bits are kept, so length must stay below
        // 65528.
        pes[3] = -64;
        pes[4] = (byte) ((length + 8 & 0xff00) >> 8);
        pes[5] = (byte) (length + 8 & 0xff);
        // Bytes 6 to 8 are 0x84, then 0x80 signalling a PTS-only header, then 5, the number of
        // header bytes that follow.
        pes[6] = -124;
        pes[7] = -128;
        pes[8] = 5;
        // The PTS goes into bytes 9 to 13 with marker bits set to 1. Byte 9 takes pts >> 29 OR-ed
        // with 0x21, byte 10 bits 22 to 29, byte 11 bits 15 to 21, byte 12 bits 7 to 14, and byte
        // 13 bits 0 to 6. For pts 90000 the bytes are 0x21, 0x00, 0x05, 0xBF, 0x21.
        pes[13] = (byte) (((pts & 0x7fL) << 1) + 1L);
        pes[12] = (byte) (pts >> 7);
        pes[11] = (byte) (((pts >> 15 & 0x7fL) << 1) + 1L);
        pes[10] = (byte) (pts >> 22);
        pes[9] = (byte) (pts >> 29 | 0x21L);
        // The payload follows at offset 14, and the returned total is length + 14, the number of
        // bytes of pes in use.
        System.arraycopy(payload, 0, pes, 14, length);
        return length + 14;
    }
}
