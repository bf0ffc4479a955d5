/*
 * Maps one ORMLite row of a history table: a date-time text, a camera name, a camera IP and a
 * recording state. SqliteHelper creates its table on a fresh database and adds it when upgrading
 * from version 1. Reads and writes go through getHistorialRecDao. The column-name constants are
 * the names stored in the table and can be used when building queries.
 */
package com.lorverio.efivideosmart.clases;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/***
 *
 * Representa el historial de peticiones realizadas
 *
 */

@DatabaseTable
public class HistorialREC {

    public static final String ID_HISTORIAL = "_id";
    public static final String FECHA_HORA_HISTORIAL = "fecha_hora_historial";
    public static final String NOMBRE_CAM_HISTORIAL = "nombre_cam_historial";
    public static final String IP_CAM_HISTORIAL = "ip_cam_historial";
    public static final String ESTADO_GRABA_HISTORIAL = "estado_graba_historial";


    /**
     * generatedId leaves id at 0 on new objects. ORMLite fills it from the database when the row
     * is created.
     */
    @DatabaseField(columnName = ID_HISTORIAL, generatedId = true)
    private int id;


    /**
     * Stored as plain text, so ordering by this column compares strings, not times.
     */
    @DatabaseField(columnName = FECHA_HORA_HISTORIAL)
    private String fechaHoraHistorial;


    @DatabaseField(columnName = NOMBRE_CAM_HISTORIAL)
    private String nombreCamHistorial;

    @DatabaseField(columnName = IP_CAM_HISTORIAL)
    private String ipCamHistorial;



    /**
     * Defaults to 2 when built with the no-argument constructor, which ORMLite uses before setting
     * each column from a row. The four-argument constructor overwrites it.
     */
    @DatabaseField(columnName = ESTADO_GRABA_HISTORIAL)
    private int estadoGrabaHistorial = 2;




    /**
     * Needed by ORMLite to build objects when reading rows.
     */
    public HistorialREC() {
    }

    public HistorialREC(String fechaHoraHistorial, String nombreCamHistorial, String ipCamHistorial, int estadoGrabaHistorial) {
        this.fechaHoraHistorial = fechaHoraHistorial;
        this.nombreCamHistorial = nombreCamHistorial;
        this.ipCamHistorial = ipCamHistorial;
        this.estadoGrabaHistorial = estadoGrabaHistorial;

    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFechaHoraHistorial() {
        return fechaHoraHistorial;
    }

    public void setFechaHoraHistorial(String fechaHoraHistorial) {
        this.fechaHoraHistorial = fechaHoraHistorial;
    }

    public String getNombreCamHistorial() {
        return nombreCamHistorial;
    }

    public void setNombreCamHistorial(String nombreCamHistorial) {
        this.nombreCamHistorial = nombreCamHistorial;
    }

    public int getEstadoGrabaHistorial() {
        return estadoGrabaHistorial;
    }

    public void setEstadoGrabaHistorial(int estadoGrabaHistorial) {
        this.estadoGrabaHistorial = estadoGrabaHistorial;
    }

    public String getIpCamHistorial() {
        return ipCamHistorial;
    }

    public void setIpCamHistorial(String ipCamHistorial) {
        this.ipCamHistorial = ipCamHistorial;
    }
}
