/*
 * Stand-in for receipt printers on the network (devices, not had here). It listens on one
 * loopback address only: TCP 9100 for a connection to the first printer, and UDP for search and
 * save requests, which each simulated printer answers. A printer's MAC, IP, mask, gateway and
 * DHCP are its state, kept in the layout of a search reply: MAC 11-16, IP 19-22, mask 23-26,
 * gateway 27-30, DHCP 33.
 * Run on its own: java stubs/printer/PrinterStandIn.java 127.0.0.2 19100
 */
package printer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

public class PrinterStandIn {

    public final List<byte[]> printers = Arrays.asList(new byte[34], new byte[34]);
    public volatile int receivedBytes;
    public volatile int closedConnections;
    public volatile int saveRequests;
    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public PrinterStandIn(String address, int udpPort) throws IOException {
        for (int i = 0; i < printers.size(); i++) {
            byte[] settings = {0, 0x11, 0x22, 0x33, 0x44, (byte) (0x55 + i), 0, 0, (byte) 192, (byte) 168, 1, (byte) (87 + i),
                    (byte) 255, (byte) 255, (byte) 255, 0, (byte) 192, (byte) 168, 1, 1, 0, 0, (byte) i};
            System.arraycopy(settings, 0, printers.get(i), 11, settings.length);
        }
        InetAddress host = InetAddress.getByName(address);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, 9100));
        // The app's socket is bound to the same port on every address, so both set SO_REUSEADDR.
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, udpPort));
        new Thread(new Runnable() {
            @Override
            public void run() {
                serveTcp();
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                serveUdp();
            }
        }).start();
        System.out.println("printer stand-in on " + address + ", TCP 9100, UDP " + udpPort);
    }

    private static String describe(byte[] p) throws IOException {
        return String.format("printer %02X:%02X:%02X:%02X:%02X:%02X ip %s mask %s gateway %s dhcp %d", p[11], p[12], p[13],
                p[14], p[15], p[16], InetAddress.getByAddress(Arrays.copyOfRange(p, 19, 23)).getHostAddress(),
                InetAddress.getByAddress(Arrays.copyOfRange(p, 23, 27)).getHostAddress(),
                InetAddress.getByAddress(Arrays.copyOfRange(p, 27, 31)).getHostAddress(), p[33]);
    }

    private void serveTcp() {
        try {
            while (true) {
                try (Socket client = tcp.accept()) {
                    System.out.println("TCP connection from " + client.getRemoteSocketAddress());
                    InputStream in = client.getInputStream();
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = in.read(data)) > 0) {
                        receivedBytes += count;
                        System.out.println("TCP received " + new String(data, 0, count) + " " + Arrays.toString(Arrays.copyOf(data, count)));
                        if (count >= 15 && new String(data, 0, 11).equals("XP0001SETIP")) {
                            System.arraycopy(data, 11, printers.get(0), 19, 4);
                            System.out.println("applied IP: " + describe(printers.get(0)));
                        }
                    }
                }
                closedConnections++;
                System.out.println("TCP connection closed");
            }
        } catch (IOException e) {
            System.out.println("TCP stopped: " + e.getMessage());
        }
    }

    private void serveUdp() {
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                udp.receive(request);
                byte[] data = request.getData();
                String command = new String(data, 0, Math.min(10, request.getLength()));
                System.out.println("UDP " + command + " from " + request.getSocketAddress());
                saveRequests += command.equals("XP0001SAVE") ? 1 : 0;
                for (byte[] printer : printers) {
                    if (command.equals("XP0001FIND")) {
                        byte[] reply = printer.clone();
                        System.arraycopy(data, 0, reply, 0, 10);
                        udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    } else if (command.equals("XP0001SAVE") && request.getLength() >= 34
                            && Arrays.equals(data, 11, 17, printer, 11, 17)) {
                        System.arraycopy(data, 19, printer, 19, 15);
                        System.out.println("applied: " + describe(printer));
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("UDP stopped: " + e.getMessage());
        }
    }

    public void close() throws IOException {
        tcp.close();
        udp.close();
    }

    public static void main(String[] args) throws IOException {
        new PrinterStandIn(args[0], Integer.parseInt(args[1]));
    }
}
