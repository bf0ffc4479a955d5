/*
 * Maps one ORMLite row pairing a camera name with a URL, under a generated id. No unique
 * constraint is set on camara, so several rows can hold the same camera. SqliteHelper serves the
 * table through getTablaCamarasurl, and AdaptadorRecyclerMain lists these records.
 */
package com.lorverio.efivideosmart.clases;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Registro de las URL de las camaras
 */
@DatabaseTable
public class PeticionCamaraUrl {

    public static final String ID_URL_CAMARA = "id_url_camara";
    public static final String CAMARA = "camara";
    public static final String URL = "url";

    /**
     * declaramos la clave primaria autogenerada para nuestro ORM
     */
    @DatabaseField(columnName = ID_URL_CAMARA, generatedId = true)
    private int id_url_camara;


    /**
     * camara del objeto
     */
    @DatabaseField(columnName = CAMARA)
    private String camara;


    @DatabaseField(columnName = URL)
    private String url;

    public PeticionCamaraUrl() {
    }


    /**
     * id_url_camara stays 0 until ORMLite assigns it on insert.
     */
    public PeticionCamaraUrl(String camara, String url) {
        this.camara = camara;
        this.url = url;
    }


    public String getCamara() {
        return camara;
    }

    public void setCamara(String camara) {
        this.camara = camara;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId_url_camara() {
        return id_url_camara;
    }

    public void setId_url_camara(int id_url_camara) {
        this.id_url_camara = id_url_camara;
    }
}
