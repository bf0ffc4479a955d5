/*
 * Maps one ORMLite row per video path: the path text, its from and to times, a last-movement time,
 * a state, the owning request id and a completion flag. The three times are stored as long values
 * and the state and flag as int, with no meaning attached here. The request id is a plain int
 * column with no foreign-key setting, so nothing here ties it to an existing Peticion row.
 * SqliteHelper creates the table and serves it through getPathDao.
 */
package com.lorverio.efivideosmart.clases;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Esta clase representa al objeto que se persistira en la base de datos
 * mediante ORMLite (Lite Object Relational Mapping)
 * Tabla de la base de datos de todas las Paths de cada peticion
 *
 *
 */
@DatabaseTable
public class PathPorPeticiones {

    /**
     * Column names as written to the table. onUpgrade does not migrate this table, so renaming one
     * affects only newly created databases.
     */
    public static final String ID_PATH = "idPath";
    public static final String RUTA_PATH = "pathVideo";
    public static final String FECHA_HORA_DESDE_VIDEO = "fechaHoraDesdeVideo";
    public static final String FECHA_HORA_HASTA_VIDEO = "fechaHoraHastaVideo";
    public static final String FECHA_HORA_ULT_MOV = "fechaHoraUltMov";
    public static final String ESTADO_PATH = "estadoPath";
    public static final String ID_PETICION = "idPeticion";
    public static final String IS_COMPLETO = "isCompleto";

    /**
     * declaramos la clave primaria autogenerada para nuestro ORM
     */
    @DatabaseField(columnName = ID_PATH, generatedId = true)
    private int idPath;

    /**
     * ruta del objeto
     */
    @DatabaseField(columnName = RUTA_PATH)
    private String path;


    /**
     * fecha y hora del segmento de video
     */
    @DatabaseField(columnName = FECHA_HORA_DESDE_VIDEO)
    private long fechaHoraDesdeVideo;


    /**
     * End time of the segment, paired with fechaHoraDesdeVideo. Nothing here checks that it is not
     * earlier than the start.
     */
    @DatabaseField(columnName = FECHA_HORA_HASTA_VIDEO)
    private long fechaHoraHastaVideo;


    /**
     * Stored as a long like the other two times; its unit is whatever the caller passes.
     */
    @DatabaseField(columnName = FECHA_HORA_ULT_MOV)
    private long fechaHoraUltMov;


    /**
     * Path state as a plain int; its values are set by callers, not defined here.
     */
    @DatabaseField(columnName = ESTADO_PATH)
    private int estadoPath;

    /**
     * indica el id de la peticion para el cual esta path fue generado
     */
    @DatabaseField(columnName = ID_PETICION)
    private int idPeticion;


    /**
     * Completion flag kept as an int column rather than a boolean, so whatever number the caller
     * writes is stored as is.
     */
    @DatabaseField(columnName = IS_COMPLETO)
    private int isCompleto;


    public PathPorPeticiones() {
    }

    /**
     * Takes the request id as idpeticion and stores it in idPeticion. idPath stays 0 until ORMLite
     * assigns it on insert.
     */
    public PathPorPeticiones(String path, long fechaHoraDesdeVideo, long fechaHoraHastaVideo, long fechaHoraUltMov, int estadoPath, int idpeticion, int isCompleto) {
        this.path = path;
        this.fechaHoraDesdeVideo = fechaHoraDesdeVideo;
        this.fechaHoraHastaVideo = fechaHoraHastaVideo;
        this.fechaHoraUltMov = fechaHoraUltMov;
        this.estadoPath = estadoPath;
        this.idPeticion = idpeticion;
        this.isCompleto = isCompleto;
    }

    public int getIdPath() {
        return idPath;
    }

    public void setIdPath(int idPath) {
        this.idPath = idPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getFechaHoraDesdeVideo() {
        return fechaHoraDesdeVideo;
    }

    public void setFechaHoraDesdeVideo(long fechaHoraDesdeVideo) {
        this.fechaHoraDesdeVideo = fechaHoraDesdeVideo;
    }

    public long getFechaHoraHastaVideo() {
        return fechaHoraHastaVideo;
    }

    public void setFechaHoraHastaVideo(long fechaHoraHastaVideo) {
        this.fechaHoraHastaVideo = fechaHoraHastaVideo;
    }

    public long getFechaHoraUltMov() {
        return fechaHoraUltMov;
    }

    public void setFechaHoraUltMov(long fechaHoraUltMov) {
        this.fechaHoraUltMov = fechaHoraUltMov;
    }

    public int getEstadoPath() {
        return estadoPath;
    }

    public void setEstadoPath(int estadoPath) {
        this.estadoPath = estadoPath;
    }

    public int getIdPeticion() {
        return idPeticion;
    }

    public void setIdPeticion(int idPeticion) {
        this.idPeticion = idPeticion;
    }

    public int getIsCompleto() {
        return isCompleto;
    }

    public void setIsCompleto(int isCompleto) {
        this.isCompleto = isCompleto;
    }
}
