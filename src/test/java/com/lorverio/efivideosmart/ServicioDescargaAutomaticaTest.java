/*
 * Tests ServicioDescargaAutomatica, which copies the recordings that pending Peticion rows ask for
 * from each camera's storage into one folder per request. Requests are stored through Controlador,
 * and the service is started either from MainActivity's side menu or directly. The tests follow
 * the outcome through request states, PathPorPeticiones rows, downloaded files, the FTP commands
 * each camera received and the free space registered with ShadowStatFs. Robolectric records a
 * startService call without running the service, so the Sistema shadow builds and destroys it on
 * the main looper and keeps the running-services list in step. detener destroys any live service
 * and joins the worker thread kept in the service's static field.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertArrayEquals;
import static com.lorverio.efivideosmart.ListadoPeticionesTest.hora;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.ItemMenu;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.SharedPreference;
import com.lorverio.efivideosmart.clases.Util;
import com.lorverio.efivideosmart.servicios.ServicioDescargaAutomatica;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import stubs.Anfitrion;
import stubs.Camara;

/** Job 15: the automatic download service, started and stopped from MainActivity's side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicioDescargaAutomaticaTest.Sistema.class)
public class ServicioDescargaAutomaticaTest {

    /** The host's part: a started service is listed as running and created; a stopped one is unlisted and destroyed. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Sistema extends ShadowContextImpl {
        /**
         * Holds the service built by the last startService, or null once stopService has destroyed
         * it. It is static and shared, so iniciar clears it, detener destroys a leftover one, and
         * a test reads null as proof the stop finished.
         */
        static ServiceController<ServicioDescargaAutomatica> servicio;

        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            // The service is listed as running at once, before it is created, so a
            // running-services query right after the call already sees it.
            listar(intent.getComponent());
            // Creation is posted rather than done inline, so it runs only when the main looper is
            // next idled, after the caller has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    servicio = Robolectric.buildService(ServicioDescargaAutomatica.class, intent).create().startCommand(0, 1);
                }
            });
            // super still records the intent, which getNextStartedService reads in
            // descargaDesdeElMenuLateral.
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            // Clearing the list first makes the service read as stopped at once, while onDestroy
            // runs later on the main looper.
            listar(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    servicio.destroy();
                    servicio = null;
                }
            });
            return super.stopService(intent);
        }
    }

    /**
     * Replaces the whole list of running services with one entry for the given component, or with
     * an empty list for null.
     */
    static void listar(ComponentName c) {
        List<ActivityManager.RunningServiceInfo> l = new ArrayList<ActivityManager.RunningServiceInfo>();
        if (c != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = c;
            l.add(info);
        }
        ShadowActivityManager am = shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        am.setServices(l);
    }

    private Controlador db;

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
        // Controlador is bound to the application Robolectric created for this test before any
        // request is stored.
        Controlador.init(RuntimeEnvironment.getApplication());
        db = Controlador.getInstance();
        // The field is static and would otherwise still hold a previous test's service.
        Sistema.servicio = null;
    }

    @After
    public void detener() throws Exception {
        // the worker ends after onDestroy's interrupt; it must not outlive its test
        Field campo = ServicioDescargaAutomatica.class.getDeclaredField("thread");
        // The worker is read before destroy so that the join still has the thread even if
        // destroying the service changes the field. A null value means no worker was started.
        campo.setAccessible(true);
        Thread trabajador = (Thread) campo.get(null);
        if (Sistema.servicio != null) Sistema.servicio.destroy();
        // The join waits at most 30 s; the devices stop only after that, so the worker does not
        // see them vanish.
        if (trabajador != null) trabajador.join(30000);
        Anfitrion.detenerDispositivos();
    }

    private Peticion pedir(String camara, long desde, long hasta) {
        // Each request is stored as pending and stamped with the current time; tests read its code
        // back through getCodigo.
        Peticion p = new Peticion(camara, System.currentTimeMillis(), desde, hasta, Util.ESTADO_PETICIONES_PENDIENTE);
        db.agregarPeticion(p);
        return p;
    }

    private int estado(Peticion p) {
        return db.recuperarPeticionPorIdPeticion(p.getCodigo()).getEstadoPeticion();
    }

    /**
     * Renders a request's stored paths, one entry per path: file name, video start and end as
     * HH:mm, e with the path state, c with the completeness flag, and a closing ';'. For example,
     * a video from 08:00 to 08:10 in state 2, not complete, gives "name.avi 08:00-08:10 e2 c0;".
     */
    private String videos(Peticion p) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        StringBuilder sb = new StringBuilder();
        for (PathPorPeticiones pp : db.recuperarPathPorPeticionesPorCodPeticion(p.getCodigo())) {
            sb.append(pp.getPath().substring(pp.getPath().lastIndexOf('/') + 1)).append(' ')
                    .append(f.format(pp.getFechaHoraDesdeVideo())).append('-').append(f.format(pp.getFechaHoraHastaVideo()))
                    .append(" e").append(pp.getEstadoPath()).append(" c").append(pp.getIsCompleto()).append(';');
        }
        return sb.toString();
    }

    private static String carpeta(String camara, long desde, long hasta) {
        // This is the folder the service fills for a request: the storage path, the camera name, a
        // space, then the formatted start and end joined by " - ".
        return Util.pathStorage + camara + " " + Util.formatearFechaHora(desde) + " - " + Util.formatearFechaHora(hasta);
    }

    private static int icono(ListView lista, int fila) {
        return VerificarGrabandoTest.icono(lista, fila, R.id.imagePeticion);
    }

    private static String titulo(ListView menu) {
        // Item 1 of the side menu is the download toggle, and its title shows whether the service
        // is on.
        return ((ItemMenu) menu.getAdapter().getItem(1)).getTitle();
    }

    @Test
    public void descargaDesdeElMenuLateral() throws Exception {
        // Requests are listed in insertion order. Rows 0, 1 and 2 of ListadoPeticiones are the
        // interrupted, the empty and the downloadable request.
        final Peticion interrumpida = pedir("MOVIL101-CAM01", hora(10, 9, 35), hora(10, 9, 45));
        final Peticion sinVideo = pedir("MOVIL101-CAM01", hora(9, 12, 0), hora(9, 12, 30));
        final Peticion pedida = pedir("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        // a partial file left by an interrupted download is resumed from its length
        final String dia = "/IPCamera/CAM_E8ABFA000001/record/20240309/20240309_080000/";
        final File carpeta = new File(carpeta("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15)));
        carpeta.mkdirs();
        // The first 1000 bytes of the camera's first video are placed in the request's folder as
        // the partial file.
        byte[] primero = Files.readAllBytes(new File(Anfitrion.camaras[0].sd(), dia + "schedule_20240309_080000.avi").toPath());
        Files.write(new File(carpeta, "schedule_20240309_080000.avi").toPath(), Arrays.copyOf(primero, 1000));
        // The external storage gets 1,000,000 total, free and available blocks, enough for the
        // free-space check to pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // The list is built before the service starts, so the test can watch row 2 change from the
        // history icon to completado.
        final ListView filas = (ListView) Robolectric.buildActivity(ListadoPeticiones.class).setup().get().findViewById(R.id.listpendientes);
        assertEquals(R.drawable.ic_historial_24dp, icono(filas, 2));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView menu = (ListView) main.findViewById(R.id.list_view);
        // Clicking item 1 starts the service through the context, and Sistema turns that call into
        // a created and started service.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 0);
        assertEquals(main.getString(R.string.activacion_exitosa), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.menu_desactivar_descarga_automatica), titulo(menu));
        assertEquals(ServicioDescargaAutomatica.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // one cycle (the first runs at once) stores the paths and downloads them
        final File segundo = new File(carpeta, "schedule_20240309_081000.avi");
        // The wait needs three things: the second video at full size, the request marked complete,
        // and the list icon refreshed to completado.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return segundo.length() == new File(Anfitrion.camaras[0].sd(), dia + segundo.getName()).length()
                        && estado(pedida) == Util.ESTADO_PETICIONES_DESCARGA_COMPLETA && icono(filas, 2) == R.drawable.completado;
            }
        });
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // While active, the service shows a notification with titulo_notificacion as its text;
        // after the stop none may remain.
        Notification aviso = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.titulo_notificacion), aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // both videos of hour folder 080000 overlap 08:05-08:15, the 21:30 one does not
        assertEquals("schedule_20240309_080000.avi 08:00-08:10 e2 c0;schedule_20240309_081000.avi 08:10-08:20 e2 c0;", videos(pedida));
        // The FTP log must show a REST with the partial file's 1000 bytes.
        assertTrue(Anfitrion.camaras[0].ftpRecibidos().contains("REST 1000"));
        for (String video : new String[]{"schedule_20240309_080000.avi", segundo.getName()}) {
            // Each video is fetched with RETR on the camera's full path, and the local copy,
            // including the resumed one, must match it byte for byte.
            assertTrue(Anfitrion.camaras[0].ftpRecibidos().contains("RETR " + dia + video));
            assertArrayEquals(Files.readAllBytes(new File(Anfitrion.camaras[0].sd(), dia + video).toPath()), Files.readAllBytes(new File(carpeta, video).toPath()));
        }
        // the interrupted recording is marked, its _idx companion is no video; only the last request downloads per cycle
        assertEquals("schedule_20240310_093000.avi 09:30-09:40 e0 c0;schedule_20240310_094000.avi 09:40-09:50 e0 c1;", videos(interrumpida));
        assertEquals(Util.ESTADO_PETICIONES_PROCESADOS, estado(interrumpida));
        assertEquals(Util.ESTADO_PETICIONES_SIN_GRABACION, estado(sinVideo));
        assertEquals("", videos(sinVideo));
        // Icons follow the states: procesado for row 0 and sinvideo for row 1.
        assertEquals(R.drawable.procesado, icono(filas, 0));
        assertEquals(R.drawable.sinvideo, icono(filas, 1));

        // A second click on the same item turns the service off.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 0);
        assertEquals(main.getString(R.string.desactivando_proceso), ShadowToast.getTextOfLatestToast());
        // While stopping, the title reads menu_desactivando_descarga_automatica; it becomes
        // menu_activar_descarga_automatica only once the stop has completed.
        assertEquals(main.getString(R.string.menu_desactivando_descarga_automatica), titulo(menu));
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // Both the final toast and a null Sistema.servicio are needed, and the latter is
                // set only after destroy has run.
                return main.getString(R.string.desactivacion_correcta).equals(ShadowToast.getTextOfLatestToast()) && Sistema.servicio == null;
            }
        });
        assertEquals(main.getString(R.string.menu_activar_descarga_automatica), titulo(menu));
        // After the stop the saved flag is off, no notification remains and the interrupted
        // request stays processed.
        assertFalse(new SharedPreference(main).isProcesoActivo());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(Util.ESTADO_PETICIONES_PROCESADOS, estado(interrumpida));
    }

    @Test
    public void cadaPeticionSeDescargaDeSuCamara() throws Exception {
        // same slot on both cameras; the weaker camera's request is listed last, so it goes first
        final Peticion[] pedidas = {pedir("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15)), pedir("MOVIL102-CAM02", hora(9, 8, 5), hora(9, 8, 15))};
        // Threads alive before the start are recorded, so that only threads created afterwards are
        // checked at the end.
        final Set<Thread> antes = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        iniciarServicio();
        // The loop checks pedidas[1] before pedidas[0], the order in which they are downloaded.
        for (int i = 1; i >= 0; i--) {
            final Peticion p = pedidas[i];
            // This is each camera's recording folder for the hour checked; the camera's number in
            // the path is i + 1.
            final File sd = new File(Anfitrion.camaras[i].sd(), "IPCamera/CAM_E8ABFA00000" + (i + 1) + "/record/20240309/20240309_080000");
            final File carpeta = new File(carpeta(p.getCamara(), hora(9, 8, 5), hora(9, 8, 15)));
            // the request is 5 between its files too: wait until the folder holds exactly the camera's videos
            Anfitrion.esperar(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    if (estado(p) != Util.ESTADO_PETICIONES_DESCARGA_COMPLETA
                            || !new TreeSet<String>(Arrays.asList(sd.list())).equals(new TreeSet<String>(Arrays.asList(carpeta.list())))) return false;
                    for (String video : sd.list())
                        if (!Arrays.equals(Files.readAllBytes(new File(sd, video).toPath()), Files.readAllBytes(new File(carpeta, video).toPath()))) return false;
                    return true;
                }
            });
        }
        // the threads that read each download end with it
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // Executors' default thread names start with pool-, so any such thread created
                // during the test means an executor used by a download is still alive.
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (!antes.contains(t) && t.getName().startsWith("pool-")) return false;
                return true;
            }
        });
    }

    private static void iniciarServicio() {
        // Idling right after the start runs the creation Sistema posted, so the service is up
        // before the test goes on.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ServicioDescargaAutomatica.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unVideoYaDescargadoEnteroQuedaDescargadoSinBajarlo() throws Exception {
        final Peticion pedida = pedir("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        File sd = new File(Anfitrion.camaras[0].sd(), "IPCamera/CAM_E8ABFA000001/record/20240309/20240309_080000");
        File carpeta = new File(carpeta("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15)));
        carpeta.mkdirs();
        // Both videos are copied whole in advance, so each local length already equals the
        // camera's.
        for (String video : sd.list()) Files.copy(new File(sd, video).toPath(), new File(carpeta, video).toPath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        iniciarServicio();
        // The request must reach complete with both paths in state 2 on the strength of the local
        // files alone.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return estado(pedida) == Util.ESTADO_PETICIONES_DESCARGA_COMPLETA && videos(pedida).equals(
                        "schedule_20240309_080000.avi 08:00-08:10 e2 c0;schedule_20240309_081000.avi 08:10-08:20 e2 c0;");
            }
        });
        // No RETR may reach the camera, and a failure names the offending command.
        for (String c : Anfitrion.camaras[0].ftpRecibidos()) assertFalse(c, c.startsWith("RETR"));
    }

    @Test
    public void sinRouterUnCicloFallidoTambienEsperaSusVeinteSegundos() throws Exception {
        pedir("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        // With the router closed, the cycle cannot find the cameras.
        Anfitrion.router.close();
        iniciarServicio();
        // 3 s is far below the 20 s pause, so at most one pass may be seen; a failed cycle that
        // skipped its pause would repeat and broadcast more.
        Thread.sleep(3000);
        // each pass ends with a broadcast to refresh the list
        int pasadas = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        assertTrue(pasadas + " pasadas en 3 s", pasadas <= 1);
    }

    @Test
    public void sinSuCamaraConectadaNoSeDescargaDeOtraDireccion() throws Exception {
        // MOVIL109-CAM09 is not among the cameras the router lists.
        Peticion pedida = pedir("MOVIL109-CAM09", hora(9, 8, 5), hora(9, 8, 15));
        // A stored path in state 0 with the request already processed would lead straight to a
        // download if the service took the path's address without finding the camera.
        db.agregarPathPeticion(new PathPorPeticiones("/IPCamera/CAM_E8ABFA000001/record/20240309/20240309_080000/schedule_20240309_080000.avi",
                hora(9, 8, 0), hora(9, 8, 10), System.currentTimeMillis(), 0, pedida.getCodigo(), 0));
        db.actualizarEstadoPeticion(pedida.getCodigo(), Util.ESTADO_PETICIONES_PROCESADOS);
        // whatever answers on the phone's own address
        Camara local = new Camara("127.0.0.1", new File(Anfitrion.DATOS, "camara1"));
        local.start();
        try {
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
            iniciarServicio();
            Thread.sleep(3000);
            assertEquals("[]", local.ftpRecibidos().toString());
            assertEquals(Util.ESTADO_PETICIONES_PROCESADOS, estado(pedida));
        } finally {
            // Closing in finally keeps this extra camera from outliving the test when an assertion
            // fails.
            local.close();
        }
    }

    @Test
    public void con270MiBLibresNoDescargaYPideEspacio() throws Exception {
        final Peticion pedida = pedir("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        // 69120 free blocks of 4096 bytes are 283,115,520 bytes, that is 270 MiB, which the
        // service treats as too little.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 69120, 69120, 69120);
        iniciarServicio();
        final String aviso = "Necesita liberar espacio para descargar videos";
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return aviso.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The paths are still stored in state 0 and the request is marked processed, but nothing
        // is fetched and the request's folder is never created.
        assertEquals(Util.ESTADO_PETICIONES_PROCESADOS, estado(pedida));
        assertEquals("schedule_20240309_080000.avi 08:00-08:10 e0 c0;schedule_20240309_081000.avi 08:10-08:20 e0 c0;", videos(pedida));
        for (String c : Anfitrion.camaras[0].ftpRecibidos()) assertFalse(c, c.startsWith("RETR"));
        assertFalse(new File(carpeta("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15))).exists());
    }
}
