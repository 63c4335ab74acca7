package com.garvozo.ubiomacpa;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB pulse sensor (a device, not rebuilt here): a Robolectric shadow of
 * UsbDeviceConnection that answers like the sensor. A write of the poll byte 55 to the OUT
 * endpoint asks for a packet; the next read from the IN endpoint gets byte n and then n samples
 * of 3 bytes each, every sample the next value of a running counter (big-endian), cut to the
 * reader's buffer. A read with no packet asked for times out (-1). It tells whether the app holds
 * its interface. plugIn adds the sensor (vendor 1240, product 63) to Robolectric's UsbManager
 * with permission; device describes any USB device.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPulseSensor extends ShadowUsbDeviceConnection {

    public static final int POLL = 55;
    /** Samples the sensor announces in each packet. */
    public static volatile int samplesPerPacket = 3;
    private static int counter;
    private boolean asked;
    private boolean claimed;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed = true;
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        claimed = false;
        return super.releaseInterface(usbInterface);
    }

    /** Whether the app holds the sensor's interface. */
    public boolean isClaimed() {
        return claimed;
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            asked = length > 0 && buffer[0] == POLL;
            return length;
        }
        if (!asked) {
            return -1;
        }
        asked = false;
        int n = samplesPerPacket;
        buffer[0] = (byte) n;
        int bytes = Math.min(n * 3, length - 1);
        for (int i = 0; i + 2 < bytes; i += 3, counter++) {
            buffer[i + 1] = (byte) (counter >> 16);
            buffer[i + 2] = (byte) (counter >> 8);
            buffer[i + 3] = (byte) counter;
        }
        return bytes + 1;
    }

    /** Plugs the sensor in: one interface with an interrupt IN and an interrupt OUT endpoint. */
    public static UsbDevice plugIn(Context context) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, "pulse", UsbConstants.USB_CLASS_HID, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "pulse", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = device("/dev/bus/usb/001/002", 1240, 63, configuration);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** A USB device as the system describes it; UsbDevice's constructor is hidden. */
    public static UsbDevice device(String name, int vendor, int product, UsbConfiguration... configurations) {
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, name),
                ClassParameter.from(int.class, vendor),
                ClassParameter.from(int.class, product),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "sensor maker"),
                ClassParameter.from(String.class, "pulse sensor"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, configurations),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                }),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }
}
