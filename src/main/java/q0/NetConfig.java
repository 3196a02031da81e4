package q0;

/**
 * Settings of the UDP search and setup requests that printers on the local network answer.
 */
public class NetConfig {

    /** The port the printers listen on; the app's shared socket binds it too. */
    public static int udpPort = 19100;

    /**
     * Where search and save requests are sent. The limited broadcast address reaches printers on
     * the local segment only.
     */
    public static String broadcastAddress = "255.255.255.255";
}
