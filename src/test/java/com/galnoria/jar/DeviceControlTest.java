/*
 * Checks opening the device and controlling it through GALNORIA against CaptureDevice. It covers
 * the sensor code that init returns and the cases init refuses, the ranges of the picture
 * settings, and register, AC97 and I2C round trips. It also covers the encoder and frame-rate
 * registers, input and standard selection, and the front-end status. The helper open() attaches a
 * device with the given sensor and brightness 100, contrast 40 and saturation 30, then runs init.
 */
package com.galnoria.jar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import com.galnoria.stubs.CaptureDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-8: opening the device and controlling it, against the stand-in device and SDK. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private final UsbManager usbManager =
            RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);

    private GALNORIA open(int sensorId) {
        CaptureDevice.attach(usbManager, sensorId, 100, 40, 30);
        GALNORIA galnoria = new GALNORIA(usbManager);
        galnoria.init();
        return galnoria;
    }

    @Test
    public void initReadsTheSensorAndAppliesTheStoredPictureSettings() {
        CaptureDevice.attach(usbManager, 0x80, 100, 40, 30);
        GALNORIA galnoria = new GALNORIA(usbManager);
        // Sensor 0x80 makes init return 5; the accepted product with sensor 0xBD in the next test
        // returns 1.
        assertEquals(5, galnoria.init());
        assertEquals(100, galnoria.get_brightness());
        assertEquals(40, galnoria.get_contrast());
        assertEquals(30, galnoria.get_saturation());
        // The stored settings reach the registers as brightness minus 128 and as half the contrast
        // and half the saturation. Here 100 gives -28, 40 gives 20 and 30 gives 15.
        assertEquals((byte) (100 - 128), galnoria.reg_read(0x21));
        assertEquals(20, galnoria.reg_read(0x20));
        assertEquals(15, galnoria.reg_read(0x22));
    }

    @Test
    public void initRefusesAMissingDeviceAnUnknownSensorAndAnotherVendorsProduct() {
        // With nothing attached to this UsbManager, init returns -1.
        assertEquals(-1, new GALNORIA(usbManager).init());
        CaptureDevice.attach(usbManager, 0x12, 100, 40, 30);
        assertEquals(-1, new GALNORIA(usbManager).init());
        // Vendor 7040 is refused with product 1 but accepted with product 58893.
        CaptureDevice.attach(usbManager, 7040, 1, 0x80, 100, 40, 30);
        assertEquals(-1, new GALNORIA(usbManager).init());
        CaptureDevice.attach(usbManager, 7040, 58893, 0xBD, 100, 40, 30);
        assertEquals(1, new GALNORIA(usbManager).init());
    }

    @Test
    public void pictureSettingsKeepToTheirRanges() {
        GALNORIA closed = new GALNORIA(usbManager);
        // Setting anything on a GALNORIA without a connection returns false.
        assertFalse(closed.set_brightness(10));

        GALNORIA galnoria = open(0x80);
        assertTrue(galnoria.set_brightness(255));
        // 255 - 128 = 127.
        assertEquals(127, galnoria.reg_read(0x21));
        assertFalse(galnoria.set_brightness(256));
        assertFalse(galnoria.set_brightness(-1));
        // The refused values 256 and -1 leave the stored brightness at 255.
        assertEquals(255, galnoria.get_brightness());
        assertTrue(galnoria.set_contrast(63));
        // Contrast 63 is written as 31, which is half rounded down.
        assertEquals(31, galnoria.reg_read(0x20));
        assertFalse(galnoria.set_contrast(64));
        assertEquals(63, galnoria.get_contrast());
        assertFalse(galnoria.set_saturation(64));
        assertTrue(galnoria.set_saturation(0));
        assertEquals(0, galnoria.get_saturation());
        assertEquals(0, galnoria.reg_read(0x22));
    }

    @Test
    public void registersAreWrittenAndReadBack() {
        GALNORIA closed = new GALNORIA(usbManager);
        // Without a connection, writes return 0 and reads return 0.
        assertEquals(0, closed.reg_write(0x10, 0xA5));
        assertEquals(0, closed.reg_read(0x10));

        GALNORIA galnoria = open(0x80);
        assertEquals(1, galnoria.reg_write(0x10, 0xA5));
        // reg_read returns a signed byte, so 0xA5 compares as (byte) 0xA5, while EM2800_ReadByte
        // returns it as 0-255.
        assertEquals((byte) 0xA5, galnoria.reg_read(0x10));
        assertEquals(0xA5, galnoria.OEMSDK_EM2800_ReadByte(0x10));
        // The value 0x13C is stored as its low byte, 0x3C.
        assertEquals(1, galnoria.OEMSDK_EM2800_WriteByte(0x11, 0x13C));
        assertEquals(0x3C, galnoria.OEMSDK_EM2800_ReadByte(0x11));
    }

    @Test
    public void ac97RegistersAreWrittenAndReadBack() {
        GALNORIA galnoria = open(0x80);
        assertEquals(1, galnoria.OEMSDK_WriteAC97(0x2C, 0xBB80));
        assertEquals(1, galnoria.OEMSDK_WriteAC97(0x02, 0x0808));
        assertEquals(0xBB80, galnoria.OEMSDK_ReadAC97(0x2C));
        assertEquals(0x0808, galnoria.OEMSDK_ReadAC97(0x02));
    }

    @Test
    public void i2cReachesTheEepromAndTheSensorChips() {
        GALNORIA closed = new GALNORIA(usbManager);
        assertEquals(-1, closed.i2c_Read(160, new byte[] {40, 0}, new byte[1]));

        GALNORIA galnoria = open(0x80);
        // The write returns 2, which is the register byte plus the value byte.
        assertEquals(2, galnoria.OEMSDK_I2cWrite(138, 0x10, 0x5A));
        assertEquals(0x5A, galnoria.OEMSDK_I2cRead(138, 0x10));
        assertEquals(0x44, galnoria.OEMSDK_EM2800_ReadByte(6));

        // The EEPROM's read address is the given little-endian one plus 100, sent at low speed.
        byte[] sensorId = new byte[1];
        // Offset 40 plus 100 is EEPROM address 140, where attach put the sensor id 0x80.
        assertEquals(1, galnoria.i2c_Read(160, new byte[] {40, 0}, sensorId));
        assertEquals((byte) 0x80, sensorId[0]);
        assertEquals(0x40, galnoria.OEMSDK_EM2800_ReadByte(6));
        // The write's address bytes 0 and 200 reach the device unchanged as address 200. The read
        // of {100, 0} becomes 100 + 100 = 200, so it finds the 7.
        assertEquals(3, galnoria.i2c_Write(160, new byte[] {0, (byte) 200, 7}));
        byte[] stored = new byte[1];
        galnoria.i2c_Read(160, new byte[] {100, 0}, stored);
        assertEquals(7, stored[0]);

        // An empty address makes a read return -1 and a write return 0.
        assertEquals(-1, galnoria.i2c_Read(138, new byte[0], stored));
        assertEquals(0, galnoria.i2c_Write(138, new byte[0]));
    }

    @Test
    public void encoderSettingsReachTheirRegisters() {
        GALNORIA galnoria = open(0x80);
        assertTrue(galnoria.set_bitrate(4));
        int[][] expected = {{31032, 0x00}, {31033, 0x09}, {31034, 0x3D}, {31035, 0x00}, {30839, 8},
                {31064, 0x10}, {31065, 0x2C}, {31072, 0x8E}, {31073, 0x01}, {31074, 0x80},
                {31075, 0}, {31076, 0x68}, {31077, 0x04}, {31078, 0x08}, {31079, 0x16}};
        for (int[] pair : expected) {
            // EM2800_ReadByte returns unsigned values, so the expected bytes are compared as
            // 0-255.
            assertEquals("register " + pair[0], pair[1], galnoria.OEMSDK_EM2800_ReadByte(pair[0]));
        }
        assertTrue(galnoria.setup_scaler(1280, 720));
        // setup_scaler is accepted, but set_fps is refused on sensor 0x80. On 0xBD it writes 2 for
        // 15 fps and 0 for 30 fps to register 30764, and refuses 25.
        assertFalse(galnoria.set_fps(15));

        GALNORIA camera = open(0xBD);
        assertTrue(camera.set_fps(15));
        assertEquals(2, camera.OEMSDK_EM2800_ReadByte(30764));
        assertTrue(camera.set_fps(30));
        assertEquals(0, camera.OEMSDK_EM2800_ReadByte(30764));
        assertFalse(camera.set_fps(25));
    }

    @Test
    public void inputAndStandardAreSelectedOnTheSensorsWithADecoder() {
        GALNORIA galnoria = open(0x80);
        // Before an input is chosen the standard reads -2. On the 0xBD camera it reads -1, and
        // input and standard cannot be set.
        assertEquals(-2, galnoria.read_source_videostandard());
        assertTrue(galnoria.set_inputsource(0));
        // Sources 0 and 3 get the reset pulses on register 128, the others a masked copy of 132.
        assertEquals(31, galnoria.OEMSDK_EM2800_ReadByte(128));
        assertEquals(1, galnoria.read_source_videostandard());
        assertTrue(galnoria.set_videostandard(2, false));
        assertEquals(2, galnoria.read_source_videostandard());
        // Filling register 132 with 0xFF makes its masked copy in register 128 show as 0x1D.
        galnoria.reg_write(132, 0xFF);
        assertTrue(galnoria.set_inputsource(4));
        assertEquals(0x1D, galnoria.OEMSDK_EM2800_ReadByte(128));
        assertEquals(-2, galnoria.read_source_videostandard());

        GALNORIA camera = open(0xBD);
        assertFalse(camera.set_inputsource(0));
        assertFalse(camera.set_videostandard(2, false));
        assertEquals(-1, camera.read_source_videostandard());
    }

    @Test
    public void sourceStatusComesFromTheFrontEndOnItsSensors() {
        // Without a connection the resolution is {0, 0}.
        assertArrayEquals(new int[] {0, 0}, new GALNORIA(usbManager).read_cur_resolution());

        GALNORIA galnoria = open(0x80);
        // The front end reports a lock only after input 3 is selected. The 1920 × 1080 then comes
        // from registers 27, 30 and 31, which the device sets.
        assertEquals(0, galnoria.frontend_islocked());
        assertTrue(galnoria.set_inputsource(3));
        assertEquals(1, galnoria.frontend_islocked());
        assertFalse(galnoria.frontend_HDCPOn());
        assertEquals(48000, galnoria.get_audio_samplerate());
        assertEquals(30, galnoria.get_video_framerate());
        assertArrayEquals(new int[] {1920, 1080}, galnoria.read_cur_resolution());

        GALNORIA camera = open(0xBD);
        // The 0xBD camera reports no lock and a frame rate of -1, but still a 48000 sample rate.
        assertEquals(0, camera.frontend_islocked());
        assertEquals(-1, camera.get_video_framerate());
        assertEquals(48000, camera.get_audio_samplerate());
    }
}
