/*
 * Data holder with two groups of fields that the constructors fill separately. One group is file
 * name, start and end text and an int incomplete flag; the other is path, a date text and start
 * and end times as Long. Fields a constructor does not set stay null, or 0 for the int flag, so
 * callers must read the group their constructor filled.
 */
package com.lorverio.efivideosmart.clases;

public class VideosServicio {


    private String nombreArchivoFile;
    private String fechaIncio;
    private String fechaFin;
    /**
     * Stored as int, not boolean; Util.FALSE (0) and Util.TRUE (1) are the values meant for it.
     */
    private int isVideoIncompleto;

    private String path;
    private String fecha;
    /**
     * Long wrappers, so these getters return null when not set; unboxing that into a long throws
     * NullPointerException.
     */
    private Long fechaInicioLong;
    private Long fechaFinLong;

    public VideosServicio(){

    }

    /**
     * Sets only path and fechaFin; every other field keeps its default.
     */
    public VideosServicio(String path, String fechaFin){
        this.path = path;
        this.fechaFin = fechaFin;
    }

    public VideosServicio(String path, String fecha, String fechaIncio, String fechaFin, Long fechaInicioLong, Long fechaFinLong){
        this.path = path;
        this.fecha = fecha;
        this.fechaIncio = fechaIncio;
        this.fechaFin = fechaFin;
        this.fechaInicioLong = fechaInicioLong;
        this.fechaFinLong = fechaFinLong;
    }

    /**
     * The fecha argument fills fechaIncio, not the fecha field, so getFecha returns null for
     * objects built here.
     */
    public VideosServicio(String nombreArchivoFile, String fecha, String fechaFin, int isVideoIncompleto){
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

    /**
     * Returns the int flag; compare it with Util.TRUE rather than testing it as a boolean.
     */
    public int isVideoIncompleto() {
        return isVideoIncompleto;
    }

    public void setVideoIncompleto(int videoIncompleto) {
        isVideoIncompleto = videoIncompleto;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public Long getFechaInicioLong() {
        return fechaInicioLong;
    }

    public void setFechaInicioLong(Long fechaInicioLong) {
        this.fechaInicioLong = fechaInicioLong;
    }

    public Long getFechaFinLong() {
        return fechaFinLong;
    }

    public void setFechaFinLong(Long fechaFinLong) {
        this.fechaFinLong = fechaFinLong;
    }
}
