/*
 * Tests MainActivity's connection screen. Spinner positions 0, 1 and 2 are the network, Bluetooth
 * and USB modes, and each changes the address field and the pick button. Network connect and
 * disconnect run against the PrinterStandIn. Bluetooth and USB devices are chosen from dialogs,
 * with Robolectric shadows supplying the adapter state, the paired devices and the USB devices,
 * and each choice is then connected.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.lanvotor.charlie.xpsettingipwx.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ConnectTest extends AppTestBase {

    /**
     * Idling after setSelection lets the spinner's listener run before the field is looked up and
     * returned.
     */
    private EditText select(MainActivity activity, int mode) {
        ((Spinner) activity.findViewById(R.id.connectport)).setSelection(mode);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.showET);
    }

    @Test
    public void connectionModeSetsFieldAndPickButton() throws Exception {
        MainActivity activity = startMain();
        View pick = activity.findViewById(R.id.buttonSB);
        // Bluetooth mode disables typing, shows the bleselect hint and reveals the pick button.
        EditText field = select(activity, 1);
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.bleselect), field.getHint());
        assertEquals(View.VISIBLE, pick.getVisibility());
        field.setText("00:11:22:33:44:01");
        field = select(activity, 2);
        assertFalse(field.isEnabled());
        assertEquals(activity.getString(R.string.usbselect), field.getHint());
        // The address typed in Bluetooth mode is cleared when the mode switches to USB.
        assertEquals("", field.getText().toString());
        field = select(activity, 0);
        assertTrue(field.isEnabled());
        assertEquals(View.GONE, pick.getVisibility());
    }

    @Test
    public void connectOverNetwork() throws Exception {
        MainActivity activity = startMain();
        // With the field still empty, the click gives none_ipaddress.
        click(activity, R.id.buttonConnect);
        expectToast(R.string.none_ipaddress);

        select(activity, 0).setText("127.0.0.3");
        click(activity, R.id.buttonConnect);
        expectToast(R.string.con_failed);
        assertFalse(MainActivity.connected);

        connectNet(activity);
        assertTrue(MainActivity.connected);
    }

    @Test
    public void disconnect() throws Exception {
        MainActivity activity = startMain();
        // Disconnecting before any connection gives toast_present_con.
        click(activity, R.id.buttonDisconnect);
        expectToast(R.string.toast_present_con);

        connectNet(activity);
        ((Button) activity.findViewById(R.id.buttonConnect)).setText(R.string.con_success);
        click(activity, R.id.buttonDisconnect);
        expectToast(R.string.toast_discon_success);
        assertFalse(MainActivity.connected);
        assertEquals(activity.getString(R.string.connect),
                ((Button) activity.findViewById(R.id.buttonConnect)).getText().toString());
        // closedConnections counts the TCP connections that the PrinterStandIn saw end, so the
        // value 1 shows that the socket really closed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return printer.closedConnections == 1;
            }
        });
    }

    @Test
    public void pickBluetoothPrinterAndConnect() throws Exception {
        MainActivity activity = startMain();
        EditText field = select(activity, 1);
        click(activity, R.id.buttonSB);
        // The shadow adapter starts disabled, so the first pick asks for ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<BluetoothDevice>();
        paired.add(adapter.getRemoteDevice("00:11:22:33:44:01"));
        paired.add(adapter.getRemoteDevice("00:11:22:33:44:02"));
        shadowOf(adapter).setBondedDevices(paired);
        click(activity, R.id.buttonSB);
        // The second click must not register a second ACTION_FOUND receiver, which the count of 1
        // checks.
        click(activity, R.id.buttonSB);
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Scanning reveals the discovered-devices section ll1.
        dialog.findViewById(R.id.btn_scan).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll1).getVisibility());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(found).setName("Found");
        // The same device is broadcast twice, but DiscoveryReceiver's address check lists it only
        // once.
        for (int i = 0; i < 2; i++) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView discovered = dialog.findViewById(R.id.listView2);
        assertEquals(1, discovered.getAdapter().getCount());
        // The row has the shape "name\naddress" that DiscoveryReceiver builds.
        assertEquals("Found\n00:11:22:33:44:03", discovered.getAdapter().getItem(0));

        ListView bonded = dialog.findViewById(R.id.listView1);
        assertEquals(2, bonded.getAdapter().getCount());
        // Clicking row 1 must put only that device's address, 44:02, into the field and close the
        // dialog.
        bonded.performItemClick(null, 1, 1);
        assertEquals("00:11:22:33:44:02", field.getText().toString());
        assertFalse(dialog.isShowing());
        click(activity, R.id.buttonConnect);
        expectToast(R.string.con_success);
        assertTrue(MainActivity.connected);
    }

    @Test
    public void pickUsbPrinterAndConnect() throws Exception {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (String name : new String[] {"/dev/bus/usb/001/002", "/dev/bus/usb/001/003"}) {
            // The device name comes from the mName field, set here by reflection. The true
            // argument grants USB permission, and both devices exist before startMain.
            UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
            ReflectionHelpers.setField(device, "mName", name);
            shadowOf(manager).addOrUpdateUsbDevice(device, true);
        }
        MainActivity activity = startMain();
        EditText field = select(activity, 2);

        click(activity, R.id.buttonSB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog header is usb_pre_con followed by the device count, here 2.
        assertEquals(activity.getString(R.string.usb_pre_con) + 2,
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        ListView devices = dialog.findViewById(R.id.listView1);
        // The name is read back from row 1, so the test does not depend on the order the devices
        // are listed in.
        String name = (String) devices.getAdapter().getItem(1);
        devices.performItemClick(null, 1, 1);
        assertEquals(name, field.getText().toString());
        assertFalse(dialog.isShowing());

        click(activity, R.id.buttonConnect);
        expectToast(R.string.con_success);
        assertTrue(MainActivity.connected);
    }
}
