/*
 * Record of a request being processed: date text, camera name, camera IP and the from and to times
 * as longs, all set in the constructor. Only the IP and the two times have getters, so fecha and
 * nombre cannot be read back.
 */
package com.lorverio.efivideosmart.clases;

/**
 * Peticion que el servicio esta procesando, con la ip de su camara.
 */
public class PeticionesEnProceso {

    private String fecha;
    private String nombre;
    private String ip;
    private long horadesde;
    private long horahasta;

    public PeticionesEnProceso(String fecha, String nombre, String ip, long horadesde, long horahasta) {
        this.fecha = fecha;
        this.nombre = nombre;
        this.ip = ip;
        this.horadesde = horadesde;
        this.horahasta = horahasta;
    }

    public String getIp() {
        return ip;
    }

    public long getHoradesde() {
        return horadesde;
    }

    public long getHorahasta() {
        return horahasta;
    }
}
