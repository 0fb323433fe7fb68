package com.galnoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the USB capture device, which can't be had here. It is attached to Robolectric's
 * UsbManager, and BridgeConnectionShadow makes every UsbDeviceConnection answer as its bridge chip:
 * request 0 reads and writes a register file (registers 64-67 carry AC97), request 2 is I2C to the
 * device at the transfer's index (the EEPROM at 160 and the sensor's chips), and the bulk IN
 * endpoint streams TransportStream's blocks in real time. Attaching also registers PcmPageCodec as
 * the platform's AAC encoder, which Robolectric lacks.
 */
public final class CaptureDevice {
    static final int VENDOR_ID = 60186;
    static final int EEPROM = 160;
    static final int BULK_IN = UsbConstants.USB_DIR_IN | 1;
    // The sensors whose setupCapture creates audio slots: only these send PCM.
    private static final List<Integer> AUDIO_SENSORS = Arrays.asList(0xB9, 0xB8, 0x80, 0xC1, 0xF1, 0xC4, 0xC6);

    static volatile CaptureDevice attached;

    private final byte[] registers = new byte[65536];
    private final int[] ac97 = new int[128];
    private final Map<Integer, byte[]> chips = new HashMap<>();
    private final Map<Integer, Integer> pointers = new HashMap<>();
    private final TransportStream stream;

    private CaptureDevice(int sensorId) {
        stream = new TransportStream(AUDIO_SENSORS.contains(sensorId));
        // A 1920 x 1080 source, as read_cur_resolution decodes registers 27, 30 and 31.
        registers[27] = 0x03;
        registers[30] = (byte) 0xE0;
        registers[31] = 0x0E;
    }

    public static void attach(UsbManager manager, int sensorId, int brightness, int contrast,
                                       int saturation) {
        attach(manager, VENDOR_ID, 1, sensorId, brightness, contrast, saturation);
    }

    /**
     * Builds the device with one bulk IN endpoint, stores the sensor id and the picture settings
     * in its EEPROM where the driver reads them (its offsets plus 100), and attaches it.
     */
    public static void attach(UsbManager manager, int vendorId, int productId, int sensorId,
                                       int brightness, int contrast, int saturation) {
        CaptureDevice device = new CaptureDevice(sensorId);
        byte[] eeprom = device.chip(EEPROM);
        eeprom[140] = (byte) sensorId;
        eeprom[153] = (byte) brightness;
        eeprom[152] = (byte) contrast;
        eeprom[150] = (byte) saturation;

        UsbInterface usbInterface = new UsbInterface(0, 0, "capture", 255, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(BULK_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "stand-in", "capture", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, true, false, false, true).build(new IUsbSerialReader.Default());

        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(PcmPageCodec.PAGE_SIZE, PcmPageCodec.FRAME_SIZE, new PcmPageCodec()));
        // Only the latest attach is reached: every connection, to any device, answers as this one,
        // unlike the platform, where each connection talks to its own device.
        attached = device;
        shadowOf(manager).addOrUpdateUsbDevice(usbDevice, true);
    }

    /** The register space of the I2C device at this address, made empty on first use. */
    private byte[] chip(int address) {
        return chips.computeIfAbsent(address, a -> new byte[65536]);
    }

    // A vendor control transfer; bit 7 of the request type marks a read. Returns the bytes moved.
    synchronized int control(int requestType, int request, int index, byte[] buffer, int length) {
        boolean read = (requestType & UsbConstants.USB_DIR_IN) != 0;
        if (request == 0) {
            for (int k = 0; k < length; k++) {
                // wIndex is 16 bits wide.
                int reg = (index + k) & 0xFFFF;
                if (read) {
                    buffer[k] = registers[reg];
                } else {
                    writeRegister(reg, buffer[k]);
                }
            }
            return length;
        }
        if (request == 2) {
            return read ? i2cRead(index, buffer, length) : i2cWrite(index, buffer, length);
        }
        return -1;
    }

    int bulk(byte[] buffer, int length) {
        return stream.read(buffer, length);
    }

    // Writing register 66 starts an AC97 transfer of codec register value & 0x7f: bit 7 reads it
    // into registers 64/65 (little-endian), otherwise registers 64/65 are written to it.
    private void writeRegister(int reg, byte value) {
        registers[reg] = value;
        if (reg == 66) {
            int codecReg = value & 0x7f;
            if ((value & 0x80) != 0) {
                registers[64] = (byte) ac97[codecReg];
                registers[65] = (byte) (ac97[codecReg] >> 8);
            } else {
                ac97[codecReg] = (registers[64] & 255) | (registers[65] & 255) << 8;
            }
        }
    }

    // The EEPROM and 3-byte writes take a 16-bit big-endian address, other writes an 8-bit one;
    // the bytes after it are written from there on, and a read starts from the last address.
    private int i2cWrite(int address, byte[] data, int length) {
        byte[] chip = chip(address);
        boolean wide = (address == EEPROM && length >= 2) || length > 2;
        int pointer = wide ? (data[0] & 255) << 8 | (data[1] & 255) : data[0] & 255;
        int from = wide ? 2 : 1;
        for (int k = from; k < length; k++) {
            chip[(pointer + k - from) & 0xFFFF] = data[k];
        }
        pointers.put(address, pointer);
        return length;
    }

    private int i2cRead(int address, byte[] buffer, int length) {
        byte[] chip = chip(address);
        int pointer = pointers.getOrDefault(address, 0);
        for (int k = 0; k < length; k++) {
            buffer[k] = chip[(pointer + k) & 0xFFFF];
        }
        return length;
    }
}
