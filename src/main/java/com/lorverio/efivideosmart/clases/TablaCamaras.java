/*
 * ORMLite entity for a camera row holding a name, a registration time and a last-connection time,
 * both stored as long. The column-name constants are public so queries elsewhere can name the same
 * columns the annotations use.
 */
package com.lorverio.efivideosmart.clases;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TablaCamaras {

    public static final String CODIGO = "codigo";
    public static final String NOMBRE = "nombre";
    public static final String FECHA_HORA_ALTA = "fechaHoraAlta";
    public static final String FECHA_HORA_ULT_CONEX = "fechaHoraUltConex";

    /**
     * generatedId makes the database assign codigo on insert; before that it stays 0.
     */
    @DatabaseField(generatedId = true, columnName = CODIGO)
    private int codigo;
    @DatabaseField(columnName = NOMBRE)
    private String nombre;
    @DatabaseField(columnName = FECHA_HORA_ALTA)
    private long fechaHoraAlta;
    @DatabaseField(columnName = FECHA_HORA_ULT_CONEX)
    private long fechaHoraUltConex;

    /**
     * ORMLite needs a no-argument constructor to build objects when it reads rows.
     */
    public TablaCamaras(){

    }

    /**
     * Only the name is set; both times stay 0 until set.
     */
    public TablaCamaras(String nombre){
       this.nombre = nombre;
    }

    public TablaCamaras(String nombre, long fechaAlta, long fechaUltCon){
       this.nombre = nombre;
       this.fechaHoraAlta = fechaAlta;
       this.fechaHoraUltConex = fechaUltCon;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public long getFechaHoraAlta() {
        return fechaHoraAlta;
    }

    public void setFechaHoraAlta(long fechaHoraAlta) {
        this.fechaHoraAlta = fechaHoraAlta;
    }

    public long getFechaHoraUltConex() {
        return fechaHoraUltConex;
    }

    public void setFechaHoraUltConex(long fechaHoraUltConex) {
        this.fechaHoraUltConex = fechaHoraUltConex;
    }
}
