/*
 * Lets the user choose a connection kind (network, Bluetooth or USB), pick or type an address, and
 * connect a printer through the binder returned when PosprinterService is bound. The spinner
 * position is stored in connectMode, and onClick routes the connect and select buttons by that
 * value. The select button opens a Bluetooth or USB picker, and each picker writes the chosen
 * address into addressField, which the connect methods then read. onCreate binds the service and
 * opens the static UDP socket that NetSerchingActivity sends and listens on, and onDestroy
 * disconnects, unbinds, unregisters the discovery receiver and closes that socket.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import n0.PrinterBinder;
import n0.PrinterCallback;

import net.posprinter.service.PosprinterService;
import net.lanvotor.charlie.xpsettingipwx.R;

import o0.UsbUtils;

import q0.NetConfig;

import r0.DiscoveryReceiver;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Spinner portSpinner;
    Button connectButton;
    Button disconnectButton;
    Button sbButton;
    Button ipButton;

    Button netButton;
    EditText addressField;

    /**
     * Spinner position: 0 network, 1 Bluetooth, 2 USB, 3 serial. It is set in onItemSelected and
     * read by onClick.
     */
    int connectMode;

    String usbSelected = "";
    /**
     * Set true only in a connect callback's onSuccess. It is cleared before each disconnect call,
     * and it gates the disconnect button and the IP settings screen.
     */
    public static boolean connected = false;
    /**
     * Kept so that a reopened Bluetooth dialog can unregister the previous receiver, and so that
     * onDestroy can unregister the last one.
     */
    private DiscoveryReceiver discvReceiver;

    //region USB
    String address;
    View usbLayout;
    private TextView usbCountText;
    private ListView usbListView;
    private ArrayAdapter<String> usbAdapter;
    private List<String> usbDevices;
    //endregion

    //region Bluetooth
    BluetoothAdapter bluetoothAdapter;
    /**
     * Rows have the form name + "\n" + address and are rebuilt by loadBondedDevices each time the
     * Bluetooth dialog opens.
     */
    private ArrayList<String> bondedDevices = new ArrayList<String>();
    /**
     * Filled by DiscoveryReceiver, which is handed this list and its adapter. It is never cleared
     * here, so rows from earlier scans stay.
     */
    private ArrayList<String> discoveredDevices = new ArrayList<String>();
    private ArrayAdapter<String> bondedAdapter;

    private View printerListView;
    private ArrayAdapter<String> discoveredAdapter;
    private ListView bondedListView;
    private ListView discoveredListView;

    AlertDialog dialog;

    String macAddress;

    private Button scanButton;
    private LinearLayout scanLayout;

    /**
     * Assigned when the bound service connects; every connect and disconnect path calls through
     * it.
     */
    public static PrinterBinder printerBinder;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast depends on the service's onBind returning a PrinterBinder.
            printerBinder = (PrinterBinder) service;
            Log.e("binder", "connected");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // printerBinder is not cleared here, so it keeps pointing at the last binder.
            Log.e("disbinder", "disconnected");

        }
    };

    public static Context appContext;

    /**
     * Static so that it outlives a single activity instance. It is bound to NetConfig.udpPort in
     * onCreate and shared with NetSerchingActivity for search broadcasts and replies.
     */
    public static DatagramSocket udpSocket;

    /**
     * In Bluetooth mode the field is disabled, so its text comes only from the device dialog.
     * Empty text shows a prompt, and success sets connected and relabels the connect button.
     */
    private void connectBluetooth() {
        String address = addressField.getText().toString();
        if (address.equals(null) || address.equals("")){
            showToast(getString(R.string.bleselect));
            return;
        }
        printerBinder.connectBluetooth(address, new PrinterCallback() {
            @Override
            public void onSuccess() {
                connected = true;
                showToast(getString(R.string.con_success));
                connectButton.setText(getString(R.string.con_success));
            }

            @Override
            public void onFailed() {
                connected = false;
                showToast(getString(R.string.con_failed));
            }
        });
    }

    private void connectNet() {
        // Any open connection is dropped before a new one is started.
        if (connected) {
            disconnectPrinter();
        }

        String sip = addressField.getText().toString();
        if (sip.equals(null) || sip.equals("")){
            showToast(getString(R.string.none_ipaddress));
            return;
        }

        // The typed text is passed as is, together with 9100. The result arrives only through the
        // callback, and unlike the Bluetooth and USB paths the button label is not changed.
        printerBinder.connectNet(sip, 9100, new PrinterCallback() {
            @Override
            public void onSuccess() {
                connected = true;
                showToast(getString(R.string.con_success));
                Log.e("connetNet", "connect");
            }

            @Override
            public void onFailed() {
                connected = false;
                showToast(getString(R.string.con_failed));
                Log.e("connetNet", "connect123");
            }
        });
    }

    private void connectUsb() {
        // The device string was copied into the field by the USB dialog; it is stored in the
        // address field as well as passed to the binder.
        address = addressField.getText().toString();
        if (address.equals(null) || address.equals("")){
            showToast(getString(R.string.usbselect));
            return;
        }
        printerBinder.connectUsb(getApplicationContext(), address, new PrinterCallback() {
            @Override
            public void onSuccess() {
                connected = true;
                showToast(getString(R.string.con_success));
                connectButton.setText(getString(R.string.con_success));
            }

            @Override
            public void onFailed() {
                connected = false;
                showToast(getString(R.string.con_failed));
                // Only the USB path shows failure on the button label.
                connectButton.setText(getString(R.string.con_failed));
            }
        });
    }

    private void disconnectPrinter(){
        // The flag is cleared before the result is known and both callbacks are empty, so
        // connected stays false even if the disconnect fails.
        connected = false;
        printerBinder.disconnect(new PrinterCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
            }
        });
    }

    /**
     * Rebuilds bondedDevices from the adapter's paired set on each dialog opening. When nothing is
     * paired, a single placeholder row is added instead; the bonded-row click rejects it because
     * its last 17 characters are not a valid address.
     */
    @SuppressLint("MissingPermission")
    private void loadBondedDevices() {
        // 获得已配对设备的Set集合
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                .getBondedDevices();
        //清空适配器数据源
        bondedDevices.clear();
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bondedAdapter.notifyDataSetChanged();
        }
        //遍历已配对设备的集合
        if (pairedDevices.size() > 0) {
            //将已配对的设备添加到适配器
            for (BluetoothDevice device : pairedDevices) {
                bondedDevices.add(device.getName() + "\n" + device.getAddress());
                //更新listview的item
                bondedAdapter.notifyDataSetChanged();
            }

        } else {
            bondedDevices.add("No can be matched to use bluetooth");
            bondedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must run after setContentView, because it looks up views in that layout; setupConnectSpinner
     * then wires their listeners.
     */
    private void bindViews(){
        connectButton = findViewById(R.id.buttonConnect);
        disconnectButton = findViewById(R.id.buttonDisconnect);
        sbButton = findViewById(R.id.buttonSB);
        portSpinner = findViewById(R.id.connectport);
        addressField = findViewById(R.id.showET);
        ipButton=findViewById(R.id.bt_ip);
        netButton=findViewById(R.id.bt_net);
        setupConnectSpinner();
    }

    /**
     * Wires views of the inflated Bluetooth dialog, so it is only valid after showBluetoothDialog
     * has assigned them. It runs again for each new dialog.
     */
    private void setListeners(){
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the discovered-devices section; discovery itself was started when
                // the dialog opened.
                scanLayout.setVisibility(View.VISIBLE);
            }
        });

        bondedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressLint("MissingPermission")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                        // Discovery is stopped before a device is chosen.
                        bluetoothAdapter.cancelDiscovery();
                    }

                    String info = bondedDevices.get(position);
                    // Entries are built as name + "\n" + address, and a Bluetooth MAC text such as
                    // "AA:BB:CC:DD:EE:FF" is 17 characters (6 pairs plus 5 colons). So the last 17
                    // characters are the address. Entries in another shape, such as the
                    // placeholder row, set no address.
                    macAddress = info.substring(info.length() - 17);
                    if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                        return;
                    }

                    // The dialog closes only after a valid address, so tapping the placeholder row
                    // leaves it open.
                    dialog.cancel();
                    addressField.setText(macAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        discoveredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    if (bluetoothAdapter != null
                            && bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                    String info = discoveredDevices.get(position);
                    // Also takes the last 17 characters, but without an address check. A row
                    // shorter than 17 characters throws, is caught below, and leaves the dialog
                    // open.
                    macAddress = info.substring(info.length() - 17);
                    dialog.cancel();
                    addressField.setText(macAddress);
                    Log.i("TAG", "mac=" + macAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Inflates a fresh layout on each call and lists the strings from UsbUtils. A null result is
     * treated as an empty list, so the header then shows a count of 0. Item clicks are wired after
     * show through bindUsbDialogItems.
     */
    private void showUsbDialog(){
        usbLayout = LayoutInflater.from(this).inflate(R.layout.usb_link, null);
        usbCountText = usbLayout.findViewById(R.id.textView1);
        usbListView = usbLayout.findViewById(R.id.listView1);

        usbDevices = UsbUtils.getDeviceList(this);
        if (usbDevices == null) {
            usbDevices = new ArrayList<String>();
        }

        // For example, three devices give the usb_pre_con text followed by "3".
        usbCountText.setText(getString(R.string.usb_pre_con) + usbDevices.size());

        usbAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, usbDevices);
        usbListView.setAdapter(usbAdapter);
        final AlertDialog usbDialog = new AlertDialog.Builder(this).setView(usbLayout).create();
        usbDialog.show();
        bindUsbDialogItems(usbDialog);

    }

    /**
     * Registers this activity as the click listener for all five buttons. A spinner change clears
     * the field and sets it up for the chosen mode: in network mode the user types the address; in
     * Bluetooth and USB modes the field is disabled and filled only through the select button.
     * Position 3 changes nothing.
     */
    private void setupConnectSpinner() {
        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        ipButton.setOnClickListener(this);
        netButton.setOnClickListener(this);
        sbButton.setOnClickListener(this);
        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored before the switch, so onClick sees every position, including 3.
                connectMode = position;
                switch (position) {
                    case 0: //Net
                        addressField.setText("");
                        addressField.setEnabled(true);
                        // Network mode has no picker, so the select button is hidden.
                        sbButton.setVisibility(View.GONE);
                        addressField.setHint(getString(R.string.hint));
                        break;
                    case 1: //BT
                        addressField.setText("");
                        sbButton.setVisibility(View.VISIBLE);
                        addressField.setHint(getString(R.string.bleselect));
                        addressField.setEnabled(false);
                        break;
                    case 2: //USB
                        addressField.setText("");
                        sbButton.setVisibility(View.VISIBLE);
                        addressField.setHint(getString(R.string.usbselect));
                        addressField.setEnabled(false);
                        break;
                    case 3: //Serial
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showToast(String text) {
        Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();
    }

    //region Bluetooth
    @SuppressLint("MissingPermission")
    private void showBluetoothDialog() {
        // Starts discovery unless it is already running, then builds a new dialog whose adapters
        // wrap the two shared lists.
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }

        printerListView = LayoutInflater.from(this).inflate(R.layout.printer_list, null);
        //bondedAdapter标记为已配对设备的适配器，顾名思义适配器中的数据为已配对设备，点击之后可以连接蓝牙。discoveredAdapter标记为未配对设备的蓝牙适配器。
        //listview列表内容比较简单，只有一个TextView而已
        bondedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bondedDevices);
        bondedListView = printerListView.findViewById(R.id.listView1);
        scanButton = printerListView.findViewById(R.id.btn_scan);
        scanLayout = printerListView.findViewById(R.id.ll1);
        discoveredListView = printerListView.findViewById(R.id.listView2);
        discoveredAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, discoveredDevices);

        bondedListView.setAdapter(bondedAdapter);
        discoveredListView.setAdapter(discoveredAdapter);
        dialog = new AlertDialog.Builder(this).setTitle("BLE").setView(printerListView).create();
        dialog.show();

        //发现设备的广播接收器
        if (discvReceiver != null) {
            // Unregistering the old receiver first means repeated openings do not leave several
            // receivers feeding the same list.
            unregisterReceiver(discvReceiver);
        }
        discvReceiver = new DiscoveryReceiver(discoveredDevices, discoveredAdapter, discoveredListView);
        //发现设备的广播
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        //搜索结束的广播
        IntentFilter disFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // One receiver is registered under two filters, for found devices and for discovery
        // finished; a single unregisterReceiver call later removes both registrations.
        registerReceiver(discvReceiver, foundFilter);
        registerReceiver(discvReceiver, disFilter);

        // Must follow the inflation above, because setListeners uses the views assigned there.
        setListeners();
        // Needs bondedAdapter, which is created above.
        loadBondedDevices();
    }

    /**
     * If Bluetooth is off, this asks the system to enable it with request code 1. The device
     * dialog is opened here only when Bluetooth is already enabled.
     */
    public void initBluetooth() {
        // 获取设配器
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 没有打开蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            // 弹出对话框提示用户是后打开
            Intent enabler = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enabler, 1);
        } else {
            showBluetoothDialog();
        }
    }
    //endregion

    //region USB

    public void bindUsbDialogItems(final AlertDialog dialog){
        // The dialog parameter hides the Bluetooth dialog field, so a tap closes the USB dialog.
        // The chosen string goes to usbSelected and into the field.
        usbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                usbSelected = usbDevices.get(position);
                addressField.setText(usbSelected);
                dialog.cancel();
                Log.e("usbDev: ", usbSelected);
            }
        } );
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Separate ifs on the view id; since the ids differ, only one branch runs per click.
        int id = v.getId();
        if(id == R.id.buttonConnect){
            switch (connectMode) {
                case 0:     // NET
                    connectNet();
                    break;
                case 1:     // BT
                    connectBluetooth();
                    break;
                case 2:     // USB
                    connectUsb();
                    break;
                case 3:     // Serial
                    break;
            }
        }
        // Resets the connect label so that a previous success or failure text is cleared. In
        // Bluetooth and USB modes it also opens the matching picker.
        if(id == R.id.buttonSB){
            switch (connectMode) {
                case 0:     // NET
                    connectButton.setText(getString(R.string.connect));
                    break;
                case 1:     // BT
                    initBluetooth();
                    connectButton.setText(getString(R.string.connect));
                    break;
                case 2:     // USB
                    showUsbDialog();
                    connectButton.setText(getString(R.string.connect));
                    break;
                case 3:     // Serial
                    break;
            }
        }
        if(id == R.id.buttonDisconnect){
            if(connected){
                // As in disconnectPrinter, the flag is cleared before the result arrives. Success
                // re-enables and relabels the connect button.
                connected = false;
                printerBinder.disconnect(new PrinterCallback() {
                    @Override
                    public void onSuccess() {
                        showToast(getString(R.string.toast_discon_success));
                        connectButton.setEnabled(true);
                        connectButton.setText(getString(R.string.connect));
                        Log.e("connetNet", "disconnect");
                    }
                    @Override
                    public void onFailed() {
                        showToast(getString(R.string.toast_discon_faile));
                    }
                });
            }else{
                showToast(getString(R.string.toast_present_con));
            }
        }
        if(id == R.id.bt_ip){
            // The IP settings screen opens only while connected, whereas the network search screen
            // below opens at any time.
            if(connected){
                Intent intent = new Intent(MainActivity.this, IPSettingActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(this, "先连接打印机！", Toast.LENGTH_SHORT).show();
            }

        }
        if(id == R.id.bt_net){
            Intent intent=new Intent(MainActivity.this,NetSerchingActivity.class);
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later through
        // serviceConnection, not during this call.
        bindService(new Intent(this, PosprinterService.class), serviceConnection, BIND_AUTO_CREATE);

        appContext = this;

        // Created once per process; a later instance reuses the existing socket. It is made
        // unbound (null) so that reuse-address can be set before the bind.
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket(null);
                udpSocket.setReuseAddress(true);
                // Binds the wildcard address on NetConfig.udpPort, the same port that the search
                // broadcasts target.
                udpSocket.bind(new InetSocketAddress(NetConfig.udpPort));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disconnects while the service is still bound, before unbindService.
        if (connected) {
            disconnectPrinter();
        }
        unbindService(serviceConnection);
        if (discvReceiver != null) {
            unregisterReceiver(discvReceiver);
        }

        udpSocket.close();
        // Nulling it lets the next onCreate create and bind a fresh socket.
        udpSocket = null;

    }

}
