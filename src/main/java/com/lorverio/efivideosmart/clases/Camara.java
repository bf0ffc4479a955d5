/*
 * Holds one camera's details in memory: MAC number, name, company mail, IP, signal level, and a
 * checked flag with a check result. No persistence or validation is applied. Each constructor
 * fills only the fields it takes and leaves the rest at their defaults: null for strings, 0 for
 * nivelSenial, false for camaraChecked and 2 for resultChecked.
 */
package com.lorverio.efivideosmart.clases;

public class Camara {

    private String nroMac;
    private String nombreID;
    private String mailEmpresa;
    private String ipCam;
    private int nivelSenial;
    private boolean camaraChecked;
    /**
     * Stays 2 with every constructor except the (String, String, boolean, int) one, which
     * overwrites it.
     */
    private int resultChecked = 2;

    public Camara() {
    }

    /**
     * The three MAC-based constructors leave camaraChecked false and resultChecked 2.
     */
    public Camara(String nroMac, String nombreID) {

        this.nroMac = nroMac;
        this.nombreID = nombreID;

    }

    public Camara(String nroMac, String nombreID, String ipCam) {

        this.nroMac = nroMac;
        this.nombreID = nombreID;
        this.ipCam = ipCam;

    }

    public Camara(String nroMac, String nombreID, String ipCam, int nivelSenial) {

        this.nroMac = nroMac;
        this.nombreID = nombreID;
        this.ipCam = ipCam;
        this.nivelSenial = nivelSenial;

    }

    /**
     * The constructors that take camaraChecked leave nroMac and nivelSenial unset, so code reading
     * them must handle null and 0.
     */
    public Camara(String nombreID, String ipCam, boolean camaraChecked) {

        this.nombreID = nombreID;
        this.ipCam = ipCam;
        this.camaraChecked = camaraChecked;

    }

    public Camara(String nombreID, String ipCam, boolean camaraChecked, int resultChecked) {

        this.nombreID = nombreID;
        this.ipCam = ipCam;
        this.camaraChecked = camaraChecked;
        this.resultChecked = resultChecked;

    }


    public String getNroMac() {
        return nroMac;
    }

    public void setNroMac(String nroMac) {
        this.nroMac = nroMac;
    }

    public String getNombreID() {
        return nombreID;
    }

    public void setNombreID(String nombreID) {
        this.nombreID = nombreID;
    }

    public String getMailEmpresa() {
        return mailEmpresa;
    }

    public void setMailEmpresa(String mailEmpresa) {
        this.mailEmpresa = mailEmpresa;
    }

    public String getIpCam() {
        return ipCam;
    }

    public void setIpCam(String ipCam) {
        this.ipCam = ipCam;
    }

    public int getNivelSenial() {
        return nivelSenial;
    }

    public void setNivelSenial(int nivelSenial) {
        this.nivelSenial = nivelSenial;
    }

    public boolean getCamaraChecked() {
        return camaraChecked;
    }

    public void setCamaraChecked(boolean camaraChecked) {
        this.camaraChecked = camaraChecked;
    }

    public int getResultChecked() {
        return resultChecked;
    }

    public void setResultChecked(int resultChecked) {
        this.resultChecked = resultChecked;
    }
}
