/*
 * Takes the PrinterInfo passed in the "printer" intent extra and fills the MAC label, the three
 * address fields and the DHCP box from its byte arrays. On save it checks all three addresses and
 * packs them into a 34-byte request laid out like a search reply. It then broadcasts the request
 * on a worker thread through the UDP socket that MainActivity keeps in a static field. Toasts from
 * that thread go through runOnUiThread.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.InetAddress;

import net.lanvotor.charlie.xpsettingipwx.R;

import p0.PrinterInfo;

import q0.NetConfig;

import r0.ByteUtils;

/**
 * Shows the network settings of a printer found by NetSerchingActivity and saves edited ones.
 */
public class NetSettingActivity extends AppCompatActivity implements View.OnClickListener {

    PrinterInfo printer;
    TextView macText;
    EditText ipField;
    EditText maskField;
    EditText gatewayField;
    CheckBox dhcpBox;

    /**
     * The save request has the layout of a search reply: the command in bytes 0-9, MAC 11-16,
     * IP 19-22, mask 23-26, gateway 27-30 and the DHCP flag in byte 33.
     */
    private byte[] buildSaveRequest(byte[] ip, byte[] mask, byte[] gateway) {
        // Bytes 10, 17-18 and 31-32 stay zero. The printer's MAC array needs at least 6 bytes, or
        // arraycopy throws.
        byte[] request = new byte[34];
        // "XP0001SAVE" is exactly 10 ASCII bytes, which fills bytes 0-9.
        System.arraycopy("XP0001SAVE".getBytes(), 0, request, 0, 10);
        System.arraycopy(printer.getMacBytes(), 0, request, 11, 6);
        System.arraycopy(ip, 0, request, 19, 4);
        System.arraycopy(mask, 0, request, 23, 4);
        System.arraycopy(gateway, 0, request, 27, 4);
        // The flag is 1 when checked and 0 otherwise, matching onCreate, which checks the box only
        // when the first DHCP byte is 1.
        request[33] = (byte) (dhcpBox.isChecked() ? 1 : 0);
        return request;
    }

    @Override
    public void onClick(View v) {
        byte[] ip = ByteUtils.toIpBytes(ipField.getText().toString());
        byte[] mask = ByteUtils.toIpBytes(maskField.getText().toString());
        byte[] gateway = ByteUtils.toIpBytes(gatewayField.getText().toString());
        if (ip == null || mask == null || gateway == null) {
            showToast(getString(R.string.invalid_ip));
            return;
        }
        // Declared final so that the anonymous Runnable can capture it.
        final byte[] request = buildSaveRequest(ip, mask, gateway);

        // Sending runs off the main thread because Android rejects network I/O there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.udpSocket.send(new DatagramPacket(request, request.length,
                            InetAddress.getByName(NetConfig.broadcastAddress), NetConfig.udpPort));
                    // "Sent" only means that send returned without an exception, because no reply
                    // is awaited.
                    showToast(getString(R.string.sent));
                } catch (Exception e) {
                    // Any failure in resolving the address or in sending is caught here, so the
                    // worker thread ends quietly after the toast.
                    Log.e("NetSetting", "save failed", e);
                    showToast(getString(R.string.send_failed));
                }
            }
        }).start();
    }

    private void showToast(final String text) {
        // showToast is also called from the worker thread, so the Toast is posted to the UI thread
        // rather than built here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setting);
        macText = findViewById(R.id.tv_mac);
        ipField = findViewById(R.id.et_ip);
        maskField = findViewById(R.id.et_mask);
        gatewayField = findViewById(R.id.et_gateway);
        dhcpBox = findViewById(R.id.cb_dhcp);
        findViewById(R.id.bt_save).setOnClickListener(this);

        // getSerializableExtra gives null when the extra is missing, and then the next line
        // throws, so callers must supply a PrinterInfo.
        printer = (PrinterInfo) getIntent().getSerializableExtra("printer");
        macText.setText(printer.getMacText());
        // toIpString reads each byte as unsigned, so a stored (byte) 192 shows as 192 rather than
        // -64.
        ipField.setText(ByteUtils.toIpString(printer.getIpBytes()));
        maskField.setText(ByteUtils.toIpString(printer.getMaskBytes()));
        gatewayField.setText(ByteUtils.toIpString(printer.getGatewayBytes()));
        dhcpBox.setChecked(printer.getDhcpBytes()[0] == 1);
    }
}
