package com.galnoria.jar;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

 /**
  * Reads fixed-size bulk blocks from the device's first interface and appends them to the owner's
  * video buffer until capturing is cleared; always closes the USB connection on exit.
  */
 final class CaptureThread extends Thread {
	 final GALNORIA owner;
	 CaptureThread(GALNORIA parent) {
		owner = parent;
	}	
	 
	@Override
	public final void run() {
		boolean endpoint_found = false;

		do {
			//======================================
			if (owner.usbDevice == null) {
				if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib","Cann't find eMPIA device!!!");
				return;
			}
			//======================================			
			UsbInterface usbInterface = owner.usbDevice.getInterface(0);
	        owner.usbConnection.claimInterface(usbInterface, true);
	        
	        owner.setupCapture();
			
			UsbEndpoint bulkEndpoint = null;
			
			UsbEndpoint usbEndpoint;
			
			// Scans every endpoint, so when several bulk IN endpoints exist the last one listed
			// wins.
			for(int i = 0; i < usbInterface.getEndpointCount(); i++) {
				usbEndpoint = usbInterface.getEndpoint(i);
				if(usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {					
						bulkEndpoint = usbEndpoint;
						endpoint_found = true;						
					}
				}
			}
			
			// Without a bulk IN endpoint nothing can be read: the interface is released and the
			// connection closed below.
			if(endpoint_found!=true){	
				if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib","Cann't find bulk endpoint!!!");
				owner.osGetTime();
				break;
			}
			
			
			//======================================			
			
			byte[] ts_buf = new byte[owner.TS_BLOCK_SIZE];
			int length = -1;

			while (owner.capturing) {
				length = owner.usbConnection.bulkTransfer(bulkEndpoint,
						ts_buf, ts_buf.length, 5000);
				
				// Only full blocks are stored; short reads, timeouts (negative length) and
				// zero-length reads drop the data.
				if (length == owner.TS_BLOCK_SIZE) {
					synchronized (owner.VIDEO_BUF_LOCK) {

						// Wraps to the start when the buffer is full, overwriting unread data
						// rather than growing.
						if (owner.videoBufFill >= owner.FRAME_BUF_SIZE) {
							owner.videoBufFill = 0;
							if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib","ts_buf Overflow!!!");
						}
						try {
							System.arraycopy(ts_buf, 0, owner.videoBuf,
									owner.videoBufFill, length);
							owner.videoBufFill += length;
						} catch (NullPointerException e) {
							if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "ts_buf = null !!!");
						}

					}
				} else {
					if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "length != 16360, length : "
							+ length);
					// A failed read after streaming has started marks the AAC timestamp invalid
					// with -1, under the state lock.
					if (owner.tsReadStarted) {
						synchronized (owner.STATE_LOCK) {
							owner.aacPts = -1;
						}
					}
				}

			}
			//======================================
		} while (false);
			
		// Runs once capturing goes false or no bulk endpoint exists; when usbDevice is null the
		// method returns earlier and this is skipped.
		owner.usbConnection.releaseInterface(owner.usbDevice.getInterface(0));
		owner.usbConnection.close();			

		synchronized (owner.USB_LOCK) {
			owner.dropConnection();
		}
		if(GALNORIA.DEBUG_LOG) Log.d("eMPIA Lib", "CaptureThread , clean memory");
		
	}
}
