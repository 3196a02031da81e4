/*
 * A Serializable holder for one printer's settings, so it can travel between activities as an
 * intent extra. It keeps the MAC as display text and as bytes, plus the IP, mask, gateway and DHCP
 * flag as raw byte arrays. Setters store the arrays they are given, and getters return those same
 * arrays without copying, so writing to a returned array changes this object.
 */
package p0;

import java.io.Serializable;

/**
 * A printer found by a network search, with the settings its reply reports.
 */
public class PrinterInfo implements Serializable {

    private String macText;
    private byte[] macBytes;
    private byte[] ipBytes;
    private byte[] maskBytes;
    private byte[] gatewayBytes;
    /**
     * NetSettingActivity reads only element 0 of this array, and treats the value 1 as DHCP on.
     */
    private byte[] dhcpBytes;

    public String getMacText() {
        return macText;
    }

    public void setMacText(String macText) {
        this.macText = macText;
    }

    public byte[] getMacBytes() {
        return macBytes;
    }

    public void setMacBytes(byte[] macBytes) {
        this.macBytes = macBytes;
    }

    public byte[] getIpBytes() {
        return ipBytes;
    }

    public void setIpBytes(byte[] ipBytes) {
        this.ipBytes = ipBytes;
    }

    public byte[] getMaskBytes() {
        return maskBytes;
    }

    public void setMaskBytes(byte[] maskBytes) {
        this.maskBytes = maskBytes;
    }

    public byte[] getGatewayBytes() {
        return gatewayBytes;
    }

    public void setGatewayBytes(byte[] gatewayBytes) {
        this.gatewayBytes = gatewayBytes;
    }

    public byte[] getDhcpBytes() {
        return dhcpBytes;
    }

    public void setDhcpBytes(byte[] dhcpBytes) {
        this.dhcpBytes = dhcpBytes;
    }
}
