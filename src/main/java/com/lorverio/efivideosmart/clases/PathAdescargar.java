/*
 * Carries one download item in memory: the request id, camera IP and name, a path, a destination
 * route and a priority. All are strings except the int id. It has no ORMLite annotations, so
 * SqliteHelper does not store it. The no-argument constructor leaves the strings null and
 * idpeticion 0.
 */
package com.lorverio.efivideosmart.clases;

public class PathAdescargar {

    private String ip;
    private String camara;
    private String path;
    private String ruta;
    /**
     * Priority is kept as a string, so comparing two items is textual unless the caller parses it.
     */
    private String prioridad;
    private int idpeticion;

    public PathAdescargar(){

    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCamara() {
        return camara;
    }

    public void setCamara(String camara) {
        this.camara = camara;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRuta() {
        return ruta;
    }

    public void setRuta(String ruta) {
        this.ruta = ruta;
    }

    public String getPrioridad() {
        return prioridad;
    }

    public void setPrioridad(String prioridad) {
        this.prioridad = prioridad;
    }

    public PathAdescargar(int idpeticion, String ip, String camara, String path, String ruta, String prioridad){
        this.idpeticion = idpeticion;
        this.ip = ip;
        this.camara = camara;
        this.path = path;
        this.ruta = ruta;
        this.prioridad = prioridad;

    }

    public int getIdpeticion() {
        return idpeticion;
    }

    public void setIdpeticion(int idpeticion) {
        this.idpeticion = idpeticion;
    }
}
