/*
 * Reads a typed IPv4 address and checks it with ByteUtils.toIpBytes. It appends the address's four
 * bytes to the set-IP command and writes the frame through the binder that MainActivity keeps in a
 * static field. A toast reports invalid text, or whether the write callback succeeded or failed.
 * onCreate must bind the field and the button first, because onClick reads ipField.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import n0.PrinterCallback;

import net.lanvotor.charlie.xpsettingipwx.R;

import r0.ByteUtils;

/**
 * Sets the IP address of the printer connected in MainActivity.
 */
public class IPSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /** The set-IP frame is this command followed by the 4 address bytes. */
    private static final String SET_IP_COMMAND = "XP0001SETIP";

    EditText ipField;

    @Override
    public void onClick(View v) {
        byte[] ip = ByteUtils.toIpBytes(ipField.getText().toString());
        // Text that is not four dotted numbers up to 255 (e.g. "192.168.7", only three parts) ends
        // here, and nothing is written.
        if (ip == null) {
            showToast(getString(R.string.invalid_ip));
            return;
        }
        byte[] command = SET_IP_COMMAND.getBytes();
        // Example: the 11-byte command plus the 4 address bytes gives a 15-byte frame, with the
        // address in bytes 11-14.
        byte[] frame = Arrays.copyOf(command, command.length + ip.length);
        System.arraycopy(ip, 0, frame, command.length, ip.length);

        MainActivity.printerBinder.write(frame, new PrinterCallback() {
            @Override
            public void onSuccess() {
                showToast(getString(R.string.sent));
            }

            @Override
            public void onFailed() {
                showToast(getString(R.string.send_failed));
            }
        });
    }

    private void showToast(String text) {
        Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_setting);
        ipField = findViewById(R.id.et_ip);
        findViewById(R.id.bt_set).setOnClickListener(this);
    }
}
