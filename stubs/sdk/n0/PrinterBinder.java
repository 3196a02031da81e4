/*
 * Stand-in for the printer maker's SDK (not available here): what PosprinterService's binder
 * offers. Each call works off the main thread and reports to its callback on the main thread.
 */
package n0;

import android.content.Context;

public interface PrinterBinder {

    void connectNet(String ip, int port, PrinterCallback callback);

    void connectBluetooth(String mac, PrinterCallback callback);

    void connectUsb(Context context, String deviceName, PrinterCallback callback);

    void disconnect(PrinterCallback callback);

    /** Sends the bytes over the open connection. */
    void write(byte[] data, PrinterCallback callback);
}
