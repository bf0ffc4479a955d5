package com.lorverio.efivideosmart.clases;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide access to the "appDatos" preferences file; getInstance returns null until init has
 * run.
 */
public class SharedPreference {
    private static SharedPreference instance;
    private static Context context;
    private static final String PROCESO_ACTIVO = "procesoactivo";
    private static final String IP_PUERTA_ENLACE = "ipPuertaEnlace";
    private static final String IP_REAL = "ipReal";
    private static final String SHARED_PREFS_FILE = "appDatos";

//    MODE_PRIVATE: Por defecto. El fichero sólo puede ser accedido por la aplicación que lo creó
//    MODE_WORLD_READABLE: Permite que otras aplicaciones tengan permisos de lectura sobre el fichero de preferencias
//    MODE_WORLD_WRITEABLE: Permite que otras aplicaciones tengan permisos de escritura sobre el fichero de preferencias
    private static final int MODE_PRIVATE = Context.MODE_PRIVATE;

    /**
     * Only the first call builds the instance; later calls are ignored.
     */
    public static void init(Context ctx) {
        if (instance == null)
            instance = new SharedPreference(ctx);
    }

    /**
     * Every construction replaces the static context used by all instances, including the one made
     * by init.
     */
    public SharedPreference(Context ctx) {
        context = ctx;
    }

    public static SharedPreference getInstance() {
        return instance;
    }
    private SharedPreferences getSettings() {
        return context.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
    }

    public void actualizarEstadoIsProcesoActivo(boolean estado) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putBoolean(PROCESO_ACTIVO, estado);
        // commit writes synchronously, so the value is stored when this returns.
        edit.commit();
    }

    public boolean isProcesoActivo() {
        return getSettings().getBoolean(PROCESO_ACTIVO, false);
    }

    public void setPuertaEnlace(String puertaEnlace) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putString(IP_PUERTA_ENLACE,puertaEnlace);
        edit.commit();
    }

    public String getPuertaEnlace() {
        // Empty string when no gateway has been saved.
        return getSettings().getString(IP_PUERTA_ENLACE, "");
    }

    public void setIpReal(String ipReal) {
        SharedPreferences.Editor edit = getSettings().edit();
        edit.putString(IP_REAL,ipReal);
        edit.commit();
    }

    public String getIpReal() {
        // Text shown when no address has been saved yet.
        return getSettings().getString(IP_REAL, "sin conexi\u00f3n");
    }

}
