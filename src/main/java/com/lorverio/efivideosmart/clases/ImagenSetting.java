/*
 * Holds five picture settings (brightness, contrast, color, saturation and sharpness) as unparsed
 * strings. Nothing here checks ranges or formats, so callers must convert and validate the values
 * themselves. The no-argument constructor leaves all five null.
 */
package com.lorverio.efivideosmart.clases;

public class ImagenSetting {

    private String brillo;
    private String contraste;
    private String color;
    private String saturacion;
    private String nitidez;



    public ImagenSetting(){
    }


    /**
     * Arguments are stored in the given order. Swapping two of them still compiles, because all
     * five share one type.
     */
    public ImagenSetting(String brillo, String contraste, String color, String saturacion, String nitidez){

        this.brillo = brillo;
        this.contraste = contraste;
        this.color = color;
        this.saturacion = saturacion;
        this.nitidez = nitidez;
    }


    public String getBrillo() {
        return brillo;
    }

    public void setBrillo(String brillo) {
        this.brillo = brillo;
    }

    public String getContraste() {
        return contraste;
    }

    public void setContraste(String contraste) {
        this.contraste = contraste;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSaturacion() {
        return saturacion;
    }

    public void setSaturacion(String saturacion) {
        this.saturacion = saturacion;
    }

    public String getNitidez() {
        return nitidez;
    }

    public void setNitidez(String nitidez) {
        this.nitidez = nitidez;
    }
}
