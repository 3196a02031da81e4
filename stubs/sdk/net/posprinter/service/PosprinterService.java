/*
 * Stand-in for the printer maker's SDK service (not available here): a small working replacement
 * that holds one connection to a printer, a TCP socket, a Bluetooth RFCOMM socket or a USB
 * device, and hands out a binder that implements PrinterBinder.
 */
package net.posprinter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import n0.PrinterBinder;
import n0.PrinterCallback;

public class PosprinterService extends Service {

    /** The serial port profile, which Bluetooth printers offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int TIMEOUT = 5000;

    // One thread runs the operations in the order they are asked for.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new PrinterBinderImpl();

    private Closeable socket;
    private OutputStream out;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;

    private interface Task {
        void run() throws Exception;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void submit(final Task task, final PrinterCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    task.run();
                    ok = true;
                } catch (Exception e) {
                    Log.e("PosprinterService", "printer operation failed", e);
                }
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    /** Closes whichever connection is open; false when none was. */
    private boolean close() throws IOException {
        boolean open = socket != null || usbConnection != null;
        if (socket != null) {
            socket.close();
        }
        if (usbConnection != null) {
            usbConnection.close();
        }
        socket = null;
        out = null;
        usbDevice = null;
        usbConnection = null;
        return open;
    }

    private void writeUsb(byte[] data) throws IOException {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbConnection.claimInterface(usbInterface, true);
                    if (usbConnection.bulkTransfer(endpoint, data, data.length, TIMEOUT) < 0) {
                        throw new IOException("USB transfer failed");
                    }
                    return;
                }
            }
        }
        throw new IOException("no bulk OUT endpoint");
    }

    private class PrinterBinderImpl extends Binder implements PrinterBinder {

        @Override
        public void connectNet(final String ip, final int port, PrinterCallback callback) {
            submit(new Task() {
                @Override
                public void run() throws IOException {
                    Socket tcp = new Socket();
                    tcp.connect(new InetSocketAddress(ip, port), TIMEOUT);
                    close();
                    socket = tcp;
                    out = tcp.getOutputStream();
                }
            }, callback);
        }

        @Override
        public void connectBluetooth(final String mac, PrinterCallback callback) {
            submit(new Task() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() throws IOException {
                    BluetoothSocket rfcomm = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    rfcomm.connect();
                    close();
                    socket = rfcomm;
                    out = rfcomm.getOutputStream();
                }
            }, callback);
        }

        @Override
        public void connectUsb(final Context context, final String deviceName, PrinterCallback callback) {
            submit(new Task() {
                @Override
                public void run() throws IOException {
                    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    UsbDevice device = manager.getDeviceList().get(deviceName);
                    UsbDeviceConnection connection = device == null ? null : manager.openDevice(device);
                    if (connection == null) {
                        throw new IOException("cannot open USB device " + deviceName);
                    }
                    close();
                    usbDevice = device;
                    usbConnection = connection;
                }
            }, callback);
        }

        @Override
        public void disconnect(PrinterCallback callback) {
            submit(new Task() {
                @Override
                public void run() throws IOException {
                    if (!close()) {
                        throw new IOException("not connected");
                    }
                }
            }, callback);
        }

        @Override
        public void write(final byte[] data, PrinterCallback callback) {
            submit(new Task() {
                @Override
                public void run() throws IOException {
                    if (out != null) {
                        out.write(data);
                        out.flush();
                    } else if (usbConnection != null) {
                        writeUsb(data);
                    } else {
                        throw new IOException("not connected");
                    }
                }
            }, callback);
        }
    }
}
