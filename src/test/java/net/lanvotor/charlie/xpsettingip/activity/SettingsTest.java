/*
 * Tests network search and settings. It opens NetSerchingActivity from MainActivity, searches, and
 * opens a found printer in NetSettingActivity. It checks the fields against the PrinterStandIn's
 * starting values, saves a change, and searches again to see the change applied to that printer
 * only. It also checks that the search listener thread ends on destroy, and that the set-IP screen
 * works only while connected.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import net.lanvotor.charlie.xpsettingipwx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /** Searches, waits for the replies, and clicks the row of the printer with that MAC. */
    private NetSettingActivity searchAndOpen(NetSerchingActivity activity, String mac) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        final ListView list = activity.findViewById(R.id.listView);
        assertEquals(0, list.getCount());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        ListAdapter rows = list.getAdapter();
        assertFalse(rows.getItem(0).equals(rows.getItem(1)));
        int position = rows.getItem(0).equals(mac) ? 0 : 1;
        assertEquals(mac, rows.getItem(position));
        list.performItemClick(null, position, position);
        return follow(activity, NetSettingActivity.class);
    }

    @Test
    public void searchAndChangeSecondPrinter() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.bt_net);
        NetSerchingActivity search = follow(main, NetSerchingActivity.class);
        NetSettingActivity settings = searchAndOpen(search, "00:11:22:33:44:56");
        assertEquals("00:11:22:33:44:56", text(settings.findViewById(R.id.tv_mac)));
        EditText ip = settings.findViewById(R.id.et_ip);
        assertEquals("192.168.1.88", text(ip));
        assertEquals("255.255.255.0", text(settings.findViewById(R.id.et_mask)));
        EditText gateway = settings.findViewById(R.id.et_gateway);
        assertEquals("192.168.1.1", text(gateway));
        CheckBox dhcp = settings.findViewById(R.id.cb_dhcp);
        assertTrue(dhcp.isChecked());

        // 256 is over 255, so toIpBytes rejects it and no request is sent.
        ip.setText("10.0.0.256");
        click(settings, R.id.bt_save);
        expectToast(R.string.invalid_ip);
        ip.setText("10.0.0.9");
        gateway.setText("10.0.0.1");
        dhcp.setChecked(false);
        click(settings, R.id.bt_save);
        expectToast(R.string.sent);

        // The second search shows the saved IP, gateway and DHCP state coming back from the
        // printer with this MAC.
        settings = searchAndOpen(search, "00:11:22:33:44:56");
        assertEquals("10.0.0.9", text(settings.findViewById(R.id.et_ip)));
        assertEquals("10.0.0.1", text(settings.findViewById(R.id.et_gateway)));
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_dhcp)).isChecked());
        // The printer with the other MAC kept its settings.
        settings = searchAndOpen(search, "00:11:22:33:44:55");
        assertEquals("192.168.1.87", text(settings.findViewById(R.id.et_ip)));
        assertEquals("192.168.1.1", text(settings.findViewById(R.id.et_gateway)));
        // Exactly one save request: the rejected attempt sent none.
        assertEquals(1, printer.saveRequests);
    }

    @Test
    public void closedSearchStopsListening() throws Exception {
        startMain();
        // The activity is destroyed right after setup, and its listener thread must then stop
        // within the 5 s that waitFor allows.
        final NetSerchingActivity search = Robolectric.buildActivity(NetSerchingActivity.class).setup().destroy().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !search.listenerThread.isAlive();
            }
        });
    }

    @Test
    public void setIpOnlyWhileConnected() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.bt_ip);
        // Before any connection, the click only shows this literal text and starts no activity.
        assertEquals("先连接打印机！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        connectNet(main);
        click(main, R.id.bt_ip);
        IPSettingActivity settings = follow(main, IPSettingActivity.class);
        EditText ip = settings.findViewById(R.id.et_ip);
        // Only three parts, so the address is rejected before anything is written.
        ip.setText("192.168.7");
        click(settings, R.id.bt_set);
        expectToast(R.string.invalid_ip);
        ip.setText("192.168.7.50");
        click(settings, R.id.bt_set);
        expectToast(R.string.sent);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The set-IP frame's 4 address bytes must land in the first printer's IP bytes,
                // 19-22.
                return Arrays.equals(new byte[] {(byte) 192, (byte) 168, 7, 50},
                        Arrays.copyOfRange(printer.printers.get(0), 19, 23));
            }
        });
        // 15 = the 11-byte command + 4 address bytes, which shows the rejected attempt sent
        // nothing over TCP.
        assertEquals(15, printer.receivedBytes);
    }
}
