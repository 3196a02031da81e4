/*
 * Finds printers on the local network by broadcasting a search text over MainActivity.udpSocket
 * and listing each distinct reply. A thread started in onCreate receives datagrams, skips the
 * app's own search and save messages, and forwards every other payload as a package-local
 * "udpReceiver" broadcast. UdpReceiver handles that broadcast on the main thread, parses the
 * payload into a PrinterInfo, and adds it only if its MAC text is new. addresses and printers grow
 * in step, so one list position indexes both, and tapping a row opens NetSettingActivity with that
 * PrinterInfo.
 */
package net.lanvotor.charlie.xpsettingip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import net.lanvotor.charlie.xpsettingipwx.R;

import p0.PrinterInfo;

import q0.NetConfig;
import q0.PrinterListAdapter;

import r0.ByteUtils;

public class NetSerchingActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * MAC text per printer; it is both the adapter's data and the duplicate check. printers holds
     * the parsed record at the same index.
     */
    private List<String> addresses = new ArrayList<>();
    private List<PrinterInfo> printers = new ArrayList<>();
    private PrinterListAdapter adapter;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private UdpReceiver udpReceiver = new UdpReceiver();

    private void registerUdpReceiver() {
        IntentFilter intentFilter = new IntentFilter("udpReceiver");
        // Not exported, so only broadcasts sent by this app reach it; the sender also sets the
        // package.
        ContextCompat.registerReceiver(this, udpReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Reads fixed offsets from the start of the reply: 6 bytes at 11 as the MAC (kept both as text
     * and as raw bytes), 4 bytes each at 19, 23 and 27, and 1 byte at 33. For example, the MAC
     * spans bytes 11 to 16 and the IP spans bytes 19 to 22.
     */
    private PrinterInfo parsePrinterInfo(byte[] buffer){
        PrinterInfo printerInfo = new PrinterInfo();
        //macAddress
        printerInfo.setMacText(ByteUtils.toMacString(ByteUtils.subBytes(buffer, 11, MAC_LENGTH)));
        printerInfo.setMacBytes(ByteUtils.subBytes(buffer, 11, MAC_LENGTH));
        //Ip address
        printerInfo.setIpBytes(ByteUtils.subBytes(buffer, 19, IP_LENGTH));
        //mask
        printerInfo.setMaskBytes(ByteUtils.subBytes(buffer, 23, IP_LENGTH));
        //Gateway
        printerInfo.setGatewayBytes(ByteUtils.subBytes(buffer, 27, IP_LENGTH));
        // Dhcp
        printerInfo.setDhcpBytes(ByteUtils.subBytes(buffer, 33, 1));

        return printerInfo;
    }

    private class UdpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "udpReceiver":

                    receivedBytes = intent.getByteArrayExtra("udpReceiver");

                    PrinterInfo printerInfo = parsePrinterInfo(receivedBytes);

                    // Matching on MAC text means a printer that answers several times appears only
                    // once.
                    if (!addresses.contains(printerInfo.getMacText())) {
                        printers.add(printerInfo);
                        addresses.add(printerInfo.getMacText());
                        adapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    }

    ListView listView;
    FloatingActionButton fab;
    Thread listenerThread;

    private void initViews(){
        listView = findViewById(R.id.listView);
        fab = findViewById(R.id.fab);
        // The adapter wraps addresses, so rows show the MAC text.
        adapter = new PrinterListAdapter(getApplicationContext(), addresses);
        listView.setAdapter(adapter);
        fab.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because printers and addresses are always appended together and cleared
                // together.
                PrinterInfo printer=printers.get(position);

                Intent intent=new Intent(NetSerchingActivity.this,NetSettingActivity.class);
                Bundle bundle=new Bundle();
                bundle.putSerializable("printer",printer);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
    }


    private InetAddress broadcastAddress;
    /**
     * Clears both lists and refreshes the view before sending, so replies from an earlier search
     * disappear. The send runs on a new thread, since Android rejects network calls on the main
     * thread.
     */
    private void refreshList(){
        addresses.clear();
        printers.clear();
        adapter.notifyDataSetChanged();
        try {
            // The broadcast address is a setting (the limited broadcast by default). Replies
            // arrive through listenTask on the shared socket.
            broadcastAddress = InetAddress.getByName(NetConfig.broadcastAddress);
        } catch (Exception e) {
            // If the lookup fails, broadcastAddress keeps its previous value.
            e.printStackTrace();
            Log.d("refreshTheList", "ip error");
        }

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // This is the text that listenTask skips, so the app's own broadcast
                        // coming back on the socket is not listed.
                        String text = "XP0001FIND";
                        byte[] buffer = text.getBytes();
                        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length,
                                broadcastAddress, NetConfig.udpPort);

                        try {
                            MainActivity.udpSocket.send(datagramPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), R.string.send_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * Holds the last forwarded payload, written by UdpReceiver.
     */
    private byte[] receivedBytes;
    private Runnable listenTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The timeout is set on the shared socket.
                MainActivity.udpSocket.setSoTimeout(500);
                while (!listenerThread.isInterrupted()) {
                    // A fresh 1024-byte buffer is used for each packet, because its array is
                    // handed to the broadcast. A longer datagram is cut off at 1024 bytes.
                    byte[] buf = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(buf, 1024);

                    // interrupt() does not wake receive(), so it times out twice a second for the
                    // loop to see that the activity is gone.
                    try {
                        MainActivity.udpSocket.receive(dp);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // Checked again after receive, so a packet that arrives after interruption is
                    // not forwarded.
                    if (listenerThread.isInterrupted()) // 检测线程是否已经被中断
                    {
                        return;
                    }

                    // Decoded with the default charset only for comparison and logging; the raw
                    // bytes are what get forwarded.
                    String str = new String(dp.getData(), dp.getOffset(), dp.getLength());

                    // Ignore our own search and save requests
                    if (str.equals("XP0001FIND")) {
                    }
                    else if(str.contains("XP0001SAVE")){

                    } else {

                        Log.d("get result :", str);

                        Intent intent = new Intent();
                        intent.setAction("udpReceiver");
                        intent.setPackage(getPackageName());
                        // Passes the whole 1024-byte buffer, not just dp.getLength() bytes, so the
                        // parser's offsets count from the start of the reply.
                        intent.putExtra("udpReceiver",dp.getData());
                        sendBroadcast(intent);

                    }
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * Field sizes used by parsePrinterInfo.
     */
    private static final int MAC_LENGTH = 6;
    private static final int IP_LENGTH = 4;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.fab){
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_seting);

        // The listener runs until onDestroy interrupts it.
        listenerThread = new Thread(listenTask);
        listenerThread.start();
        registerUdpReceiver();

        initViews();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(udpReceiver);
        // Because receive times out every 500 ms, the thread sees the interrupt and stops within
        // about that time.
        listenerThread.interrupt();
        super.onDestroy();
    }
}
