/*
 * Maps one ORMLite row per video request: the camera, the requested from and to times, the
 * creation, download and processed times, and a state. All times are long values and the state is
 * an int. This class attaches no meaning to them and checks nothing. SqliteHelper creates the
 * table and serves it through getPeticionDao, with codigo as the generated key.
 */
package com.lorverio.efivideosmart.clases;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Esta clase representa al objeto peticion que se persistira en la base de datos
 * mediante ORMLite (Lite Object Relational Mapping)
 */
@DatabaseTable
public class Peticion {

    /**
     * Names of the columns as stored. CAMARA has the same text as PeticionCamaraUrl.CAMARA, but no
     * ORMLite setting links the two tables.
     */
    public static final String CODIGO = "codigo";
    public static final String CAMARA = "camara";
    public static final String FECHA_HORA_DESDE = "fechaHoraDesde";
    public static final String FECHA_HORA_HASTA = "fechaHoraHasta";
    public static final String FECHA_HORA_CREACION = "fechaHoraCreacion";
    public static final String FECHA_HORA_DESCARGA = "fechaHoraDescarga";
    public static final String FECHA_HORA_PROCESADO = "fechaHoraProcesado";
    public static final String ESTADO_PETICION = "estadoPeticion";


    /**
     * declaramos la clave primaria autogenerada para nuestro ORM
     */
    @DatabaseField(columnName = CODIGO, generatedId = true)
    private int codigo;

    /**
     * camara del objeto
     */
    @DatabaseField(columnName = CAMARA)
    private String camara;

    /**
     * fecha y hora de creacion del objeto
     */
    @DatabaseField(columnName = FECHA_HORA_CREACION)
    private long fechaHoraCreacion;



    /**
     * fecha y hora desde la cual se pide el video
     */
    @DatabaseField(columnName = FECHA_HORA_DESDE)
    private long fechaHoraDesde;

    /**
     * End of the requested period, paired with fechaHoraDesde; their order is not checked.
     */
    @DatabaseField(columnName = FECHA_HORA_HASTA)
    private long fechaHoraHasta;


    /**
     * Stays 0 on objects built by the five-argument constructor until setFechaHoraDescarga is
     * called.
     */
    @DatabaseField(columnName = FECHA_HORA_DESCARGA)
    private long fechaHoraDescarga;

    /**
     * Like fechaHoraDescarga, this is 0 until set, so 0 is how an unset value reads back from the
     * table.
     */
    @DatabaseField(columnName = FECHA_HORA_PROCESADO)
    private long fechaHoraProcesado;

    /**
     * Request state as a plain int, filled from the constructor's estado argument.
     */
    @DatabaseField(columnName = ESTADO_PETICION)
    private int estadoPeticion;



    /**
     * Needed by ORMLite to build objects when reading rows.
     */
    public Peticion() {
    }

    /**
     * Leaves codigo 0 until ORMLite assigns it on insert, and leaves the download and processed
     * times at 0.
     */
    public Peticion(String camara, long fechaHoraCreacion, long fechaHoraDesde, long fechaHoraHasta, int estado) {
        this.camara = camara;
        this.fechaHoraCreacion = fechaHoraCreacion;
        this.fechaHoraDesde = fechaHoraDesde;
        this.fechaHoraHasta = fechaHoraHasta;
        this.estadoPeticion = estado;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getCamara() {
        return camara;
    }

    public void setCamara(String camara) {
        this.camara = camara;
    }

    public long getFechaHoraDesde() {
        return fechaHoraDesde;
    }

    public void setFechaHoraDesde(long fechaHoraDesde) {
        this.fechaHoraDesde = fechaHoraDesde;
    }

    public long getFechaHoraHasta() {
        return fechaHoraHasta;
    }

    public void setFechaHoraHasta(long fechaHoraHasta) {
        this.fechaHoraHasta = fechaHoraHasta;
    }

    public long getFechaHoraCreacion() {
        return fechaHoraCreacion;
    }

    public void setFechaHoraCreacion(long fechaHoraCreacion) {
        this.fechaHoraCreacion = fechaHoraCreacion;
    }

    public long getFechaHoraDescarga() {
        return fechaHoraDescarga;
    }

    public void setFechaHoraDescarga(long fechaHoraDescarga) {
        this.fechaHoraDescarga = fechaHoraDescarga;
    }

    public long getFechaHoraProcesado() {
        return fechaHoraProcesado;
    }

    public void setFechaHoraProcesado(long fechaHoraProcesado) {
        this.fechaHoraProcesado = fechaHoraProcesado;
    }

    public int getEstadoPeticion() {
        return estadoPeticion;
    }

    public void setEstadoPeticion(int estadoPeticion) {
        this.estadoPeticion = estadoPeticion;
    }

}
