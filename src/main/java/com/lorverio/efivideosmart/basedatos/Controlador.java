/*
 * Single point of database access: a static instance wraps one SqliteHelper and offers simple
 * ORMLite queries and updates for cameras, 4G camera URLs, recording history, download requests
 * and the paths of each request. init must run before getInstance, which otherwise returns null.
 * Every method catches SQLException, prints it and returns an empty list, null or nothing, so
 * callers cannot tell a failed query from an empty result.
 */
package com.lorverio.efivideosmart.basedatos;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lorverio.efivideosmart.clases.HistorialREC;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.PeticionCamaraUrl;
import com.lorverio.efivideosmart.clases.TablaCamaras;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acceso unico a la base de datos: una sola instancia sobre los DAO de SqliteHelper.
 * Se llama init(Context) antes de getInstance().
 */
public class Controlador {

    private static Controlador instancia;
    /**
     * Kept so later init calls can compare against it; it always holds an application context.
     */
    private final Context aplicacion;
    private final SqliteHelper helper;

    private Controlador(Context aplicacion) {
        this.aplicacion = aplicacion;
        helper = new SqliteHelper(aplicacion);
    }

    /** Una instancia por aplicacion. */
    public static synchronized void init(Context context) {
        // The application context is stored instead of the caller's activity, so the helper holds
        // no activity. A new instance is built only when none exists or when a different
        // application context arrives, so repeated calls from each screen reuse the same helper.
        if (instancia == null || instancia.aplicacion != context.getApplicationContext()) {
            instancia = new Controlador(context.getApplicationContext());
        }
    }

    /**
     * Not synchronized and does no setup; every screen here calls init first.
     */
    public static Controlador getInstance() {
        return instancia;
    }

    /* ************ camaras ************ */

    public List<TablaCamaras> recuperarNombres(String nombre) {
        try {
            // Exact match on the name; SelectArg sends the value as a bound argument instead of
            // placing it in the SQL text.
            return helper.getTablaCamarasDao().queryBuilder().where().eq(TablaCamaras.NOMBRE, new SelectArg(nombre)).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<TablaCamaras>();
        }
    }

    public ArrayList<TablaCamaras> recuperarTablaNombres() {
        try {
            // Sorted ascending by name, and the result is copied into an ArrayList to match the
            // return type.
            return new ArrayList<TablaCamaras>(helper.getTablaCamarasDao().queryBuilder().orderBy(TablaCamaras.NOMBRE, true).query());
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<TablaCamaras>();
        }
    }

    public void agregarcamara(TablaCamaras camara) {
        try {
            helper.getTablaCamarasDao().create(camara);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<PeticionCamaraUrl> recuperarCamarasUrl() {
        try {
            return helper.getTablaCamarasurl().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<PeticionCamaraUrl>();
        }
    }

    public void agregarCamaraUrl(PeticionCamaraUrl camara) {
        try {
            helper.getTablaCamarasurl().create(camara);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* ************ historial de grabacion ************ */

    public void agregarHistorialRec(HistorialREC historial) {
        try {
            helper.getHistorialRecDao().create(historial);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<HistorialREC> recuperarHistorialRec() {
        try {
            return helper.getHistorialRecDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<HistorialREC>();
        }
    }

    public List<HistorialREC> recuperarHistorialRecPorNombre(String nombre) {
        try {
            // Substring search: the name is wrapped in % on both sides, so "CAM0" matches every
            // camera name that contains it.
            return helper.getHistorialRecDao().queryBuilder().where()
                    .like(HistorialREC.NOMBRE_CAM_HISTORIAL, new SelectArg("%" + nombre + "%")).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<HistorialREC>();
        }
    }

    /**
     * Returns null both when no row has that id and when the query fails.
     */
    public HistorialREC recuperarHistorialRecId(int id) {
        try {
            return helper.getHistorialRecDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void eliminarHistorialRec(int id) {
        try {
            helper.getHistorialRecDao().deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* ************ peticiones ************ */

    public void agregarPeticion(Peticion peticion) {
        try {
            helper.getPeticionDao().create(peticion);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Peticion> recuperarPeticiones() {
        try {
            return helper.getPeticionDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Peticion>();
        }
    }

    public List<Peticion> recuperarPeticionesPorEstado(int estado) {
        try {
            return helper.getPeticionDao().queryForEq(Peticion.ESTADO_PETICION, estado);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<Peticion>();
        }
    }

    public Peticion recuperarPeticionPorIdPeticion(int codigo) {
        try {
            return helper.getPeticionDao().queryForId(codigo);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void actualizarEstadoPeticion(int codigo, int estado) {
        try {
            UpdateBuilder<Peticion, Integer> ub = helper.getPeticionDao().updateBuilder();
            // Only the estado column of the row whose codigo matches is changed; an unknown code
            // updates no row.
            ub.updateColumnValue(Peticion.ESTADO_PETICION, estado).where().eq(Peticion.CODIGO, codigo);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the request row and then every path row whose request id equals the code, so no
     * paths remain linked to the removed request.
     */
    public void eliminarPeticionConSuPaths(int codigo) {
        try {
            helper.getPeticionDao().deleteById(codigo);
            DeleteBuilder<PathPorPeticiones, Integer> db = helper.getPathDao().deleteBuilder();
            db.where().eq(PathPorPeticiones.ID_PETICION, codigo);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /* ************ paths de cada peticion ************ */

    public void agregarPathPeticion(PathPorPeticiones path) {
        try {
            helper.getPathDao().create(path);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<PathPorPeticiones> recuperarPathPorPeticionesPorCodPeticion(int codigo) {
        try {
            return helper.getPathDao().queryForEq(PathPorPeticiones.ID_PETICION, codigo);
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<PathPorPeticiones>();
        }
    }

    public void actualizarEstadoPathPeticion(int idPath, int estado) {
        try {
            UpdateBuilder<PathPorPeticiones, Integer> ub = helper.getPathDao().updateBuilder();
            // Also sets the last-movement time to the current time in milliseconds, so every state
            // change of a path records when it happened.
            ub.updateColumnValue(PathPorPeticiones.ESTADO_PATH, estado)
                    .updateColumnValue(PathPorPeticiones.FECHA_HORA_ULT_MOV, System.currentTimeMillis())
                    .where().eq(PathPorPeticiones.ID_PATH, idPath);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
