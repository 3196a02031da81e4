package r0;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Adds each Bluetooth device that discovery finds to the list of discovered printers.
 */
public class DiscoveryReceiver extends BroadcastReceiver {

    private final List<String> devices;
    private final ArrayAdapter<String> adapter;

    /** The list view shows the devices through the adapter, which is refreshed on each find. */
    public DiscoveryReceiver(List<String> devices, ArrayAdapter<String> adapter, ListView listView) {
        this.devices = devices;
        this.adapter = adapter;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A device is listed once, even when a scan reports it again.
            for (String entry : devices) {
                if (entry.endsWith(device.getAddress())) {
                    return;
                }
            }
            // MainActivity's item click parses this "name\naddress" shape.
            devices.add(device.getName() + "\n" + device.getAddress());
            adapter.notifyDataSetChanged();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.d("DiscoveryReceiver", "discovery finished, " + devices.size() + " found");
        }
    }
}
