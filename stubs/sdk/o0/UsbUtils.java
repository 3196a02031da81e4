/*
 * Stand-in for the printer maker's SDK (not available here): USB device look-up.
 */
package o0;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbUtils {

    /** The names of the attached USB devices, as connectUsb takes them. */
    public static List<String> getDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return new ArrayList<String>(manager.getDeviceList().keySet());
    }
}
