package com.lorverio.efivideosmart.clases;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    public static final String MI_IP = "10.37.0.1";
    public static final int MI_PUERTO = 8728;

    public static final String BROADCAST_ACTION_FINZALIZAR_PROCESO = "broadcastactionfinalizarproceso";

    /**
     * Resolved once at class load and ends in a separator, so file names can be appended directly.
     */
    public static final String MI_RUTA = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"VideoSmart" + File.separator;

    // falso verdadero responde a la entrada de videosservicio.isVideoIncompleto...
    public static final int FALSE = 0;
    public static final int TRUE = 1;

    // estados peticiones
    public static final int ESTADO_PETICIONES_PENDIENTE = 0;                    // aun esta pendiente
    public static final int ESTADO_PETICIONES_PROCESADOS = 1;                   // peticiones procesados con todos sus videos
    public static final int ESTADO_PETICIONES_SIN_GRABACION = 2;                // peticiones sin videos
    public static final int ESTADO_PETICIONES_GRABACION_INTERRUMPIDA = 3;       // peticiones con videos incompletos
    public static final int ESTADO_PETICIONES_DESCARGA_INCOMPLETA = 4;          // peticiones cuyos videos no se pudieron descargar todos
    public static final int ESTADO_PETICIONES_DESCARGA_COMPLETA = 5;            // peticiones con todos sus videos descargados
    public static final int ESTADO_PETICIONES_DESCARGA_TERMINADA_INCOMPLETA = 6;// peticiones cuya descarga termino sin completarse
    public static final int ESTADO_PETICIONES_TRASMITIENDO = 7;                 // peticion que se esta trasnmitiendo en el momento

    // estados path
    public static final int ESTADO_PATH_PENDIENTE = 0;              // path que aun no se va procesar
    public static final int ESTADO_PATH_TRANSFIRIENDO = 1;          // path que se esta transfiriendo
    public static final int ESTADO_PATH_COMPLETA = 2;               // path que ya se transfirio
    public static final int ESTADO_PATH_INCOMPLETA = 3;             // path cuya transferencia se interrumpio
    public static final int ESTADO_PATH_ERRONEO = 4;                // path que dio error al transferirse


    public static final String pathStorage = Environment.getExternalStorageDirectory().getPath()+ File.separator+"VideoSmart" + File.separator + "VideosPeticiones"+File.separator;

    public static String formatearFechaHora(long fechaHora){
        Date date = new Date(fechaHora);
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the default
        // time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return df.format(date);
    }

    public static String getNameImagen() {
        // kk counts hours 1 to 24, so the midnight hour appears as 24. Names only change once per
        // second, so two calls in the same second collide.
        final String dateStamp= new SimpleDateFormat("yyyyMMddkkmmss").format(new Date());
        return "vista"+dateStamp+".jpg";
    }
}
