// Stand-in for a USB CCID smart-card reader and the contactless card on it, and for the system's USB permission
// dialog, as Robolectric shadows (registered in robolectric.properties). Robolectric's own UsbDeviceConnection
// shadow cannot answer bulk IN transfers, so Connection speaks CCID for the reader it was opened on.
package com.talvelor.pos;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class UsbCardReader {
    public static final int USB_CLASS_CCID = 0x0B;

    /** Card UID on each attached device, by device name; an empty UID is an empty reader. */
    private static final Map<String, byte[]> cards = new ConcurrentHashMap<>();

    // A contactless storage card's answer to reset (PC/SC part 3).
    private static final byte[] ATR = hex("3B8F8001804F0CA000000306030001000000006A");

    private UsbCardReader() {
    }

    /** Attaches a USB device with one interface of the given class, holding cardUid when it is a reader. */
    public static UsbDevice plugIn(String deviceName, int vendorId, String manufacturer, String product,
                                   int interfaceClass, byte[] cardUid) {
        UsbInterface usbInterface = new UsbInterface(0, 0, product, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 100);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        String serial = deviceName.replaceAll("\\D", "");
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, 0x5022, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        cards.put(deviceName, cardUid);
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    public static byte[] hex(String value) {
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** The kernel's device id for /dev/bus/usb/BBB/DDD: bus * 1000 + device. */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** The permission dialog, answered as a user tapping Allow, or Deny where a test sets allow to false. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        public boolean allow = true;

        /** The user answers once the dialog is up: on the main looper, after this call has returned. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (allow) grantPermission(device);
                Intent answer = new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0, answer);
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** A CCID reader on its bulk endpoints: each command written is answered on the next bulk IN read. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private static final int ICC_PRESENT_ACTIVE = 0x00;
        private static final int NO_ICC_PRESENT = 0x02;
        private static final int COMMAND_FAILED = 0x40;
        private static final int ICC_MUTE = 0xFE;
        private static final int CMD_NOT_SUPPORTED = 0x00;

        @RealObject
        private UsbDeviceConnection realConnection;
        private final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                replies.add(answer(Arrays.copyOfRange(buffer, offset, offset + length)));
                return length;
            }
            byte[] reply = replies.poll();
            if (reply == null) {
                SystemClock.sleep(timeout);
                return -1;
            }
            int count = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, count);
            return count;
        }

        private byte[] answer(byte[] command) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            byte[] uid = cards.get(device.getDeviceName());
            boolean cardPresent = uid != null && uid.length > 0;
            int dataLength = (command[1] & 0xFF) | (command[2] & 0xFF) << 8 | (command[3] & 0xFF) << 16 | (command[4] & 0xFF) << 24;
            byte[] payload = Arrays.copyOfRange(command, 10, 10 + dataLength);
            int iccStatus = cardPresent ? ICC_PRESENT_ACTIVE : NO_ICC_PRESENT;
            switch (command[0]) {
                case 0x65: // PC_to_RDR_GetSlotStatus -> RDR_to_PC_SlotStatus
                    return message(0x81, command, iccStatus, 0, new byte[0]);
                case 0x62: // PC_to_RDR_IccPowerOn -> RDR_to_PC_DataBlock with the ATR
                case 0x6F: // PC_to_RDR_XfrBlock -> RDR_to_PC_DataBlock with the card's answer
                    if (!cardPresent) return message(0x80, command, COMMAND_FAILED | iccStatus, ICC_MUTE, new byte[0]);
                    return message(0x80, command, iccStatus, 0, command[0] == 0x62 ? ATR : cardAnswer(uid, payload));
                default:
                    return message(0x81, command, COMMAND_FAILED | iccStatus, CMD_NOT_SUPPORTED, new byte[0]);
            }
        }

        /** The card knows GET DATA for its UID (FF CA 00 00); any other instruction is not supported. */
        private static byte[] cardAnswer(byte[] uid, byte[] apdu) {
            boolean getUid = apdu.length >= 4 && (apdu[0] & 0xFF) == 0xFF && (apdu[1] & 0xFF) == 0xCA
                    && apdu[2] == 0 && apdu[3] == 0;
            byte[] data = getUid ? uid : new byte[0];
            byte[] answer = Arrays.copyOf(data, data.length + 2);
            answer[data.length] = (byte) (getUid ? 0x90 : 0x6D);
            answer[data.length + 1] = 0x00;
            return answer;
        }

        private static byte[] message(int type, byte[] command, int status, int error, byte[] data) {
            byte[] message = new byte[10 + data.length];
            message[0] = (byte) type;
            message[1] = (byte) data.length;
            message[2] = (byte) (data.length >> 8);
            message[5] = command[5]; // slot
            message[6] = command[6]; // sequence
            message[7] = (byte) status;
            message[8] = (byte) error;
            System.arraycopy(data, 0, message, 10, data.length);
            return message;
        }
    }
}
