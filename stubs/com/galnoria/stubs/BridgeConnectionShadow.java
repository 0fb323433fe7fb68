package com.galnoria.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB connection to the capture device: a Robolectric shadow, listed in
 * robolectric.properties, that hands every transfer to the attached CaptureDevice.
 */
@Implements(UsbDeviceConnection.class)
public class BridgeConnectionShadow {

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        // Value and timeout are ignored here; the platform sends value as the request's wValue.
        return CaptureDevice.attached.control(requestType, request, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // As on the platform, the transfer goes to the endpoint's address: a null endpoint throws.
        return endpoint.getAddress() == CaptureDevice.BULK_IN ? CaptureDevice.attached.bulk(buffer, length) : -1;
    }
}
