/*
 * Simple holder for one video: file name, start and end dates as text, and a boolean incomplete
 * flag.
 */
package com.lorverio.efivideosmart.clases;

public class Video {

    private String nombreArchivoFile;
    private String fechaIncio;
    private String fechaFin;
    private boolean isVideoIncompleto;

    public Video(){

    }

    /**
     * Leaves isVideoIncompleto at its default of false.
     */
    public Video(String nombreArchivoFile, String fechaIncio, String fechaFin){
        this.nombreArchivoFile = nombreArchivoFile;
        this.fechaIncio = fechaIncio;
        this.fechaFin = fechaFin;
    }

    /**
     * The fecha argument fills fechaIncio.
     */
    public Video(String nombreArchivoFile, String fecha, String fechaFin, boolean isVideoIncompleto){
        this.nombreArchivoFile = nombreArchivoFile;
        this.fechaIncio = fecha;
        this.fechaFin = fechaFin;
        this.isVideoIncompleto = isVideoIncompleto;
    }

    public String getNombreArchivoFile() {
        return nombreArchivoFile;
    }

    public void setNombreArchivoFile(String nombreArchivoFile) {
        this.nombreArchivoFile = nombreArchivoFile;
    }

    public String getFechaIncio() {
        return fechaIncio;
    }

    public void setFechaIncio(String fechaIncio) {
        this.fechaIncio = fechaIncio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public boolean isVideoIncompleto() {
        return isVideoIncompleto;
    }

    /**
     * Despite the setter name, this writes the isVideoIncompleto field.
     */
    public void setVideoIncompleto(boolean videoIncompleto) {
        isVideoIncompleto = videoIncompleto;
    }
}
