/*
 * Plain holder pairing a radio's MAC text with its signal-level text; neither value is parsed or
 * checked.
 */
package com.lorverio.efivideosmart.clases;

public class Radio {

    private String macRadio;
    private String nivelSenial;


    /**
     * Leaves both fields null until the setters or the other constructor fill them.
     */
    public Radio(){}

    public Radio(String macRadio, String nivelSenial) {
        this.macRadio = macRadio;
        this.nivelSenial = nivelSenial;
    }

    public String getMacRadio() {
        return macRadio;
    }

    public void setMacRadio(String macRadio) {
        this.macRadio = macRadio;
    }

    public String getNivelSenial() {
        return nivelSenial;
    }

    public void setNivelSenial(String nivelSenial) {
        this.nivelSenial = nivelSenial;
    }
}
