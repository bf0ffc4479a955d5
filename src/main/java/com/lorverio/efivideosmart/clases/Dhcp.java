package com.lorverio.efivideosmart.clases;

/**
 * Par ip / mac de una concesion DHCP del router.
 */
public class Dhcp {

    private String ip;
    private String mac;

    public Dhcp(String ip, String mac) {
        this.ip = ip;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public String getMac() {
        return mac;
    }
}
