/*
 * Tests the screen of download requests. Each test stores Peticion rows and their
 * PathPorPeticiones through the Controlador, may create the matching folder under
 * Util.pathStorage, then builds ListadoPeticiones and reads its rows and state icons. A tap opens
 * a detail dialog with the request's fields, its paths and a folder button that leads to the tipo
 * 5 file list. A long press offers deleting the request alone or together with its folder. A
 * BROADCAST_ACTUALIZAR_LISTADO broadcast reloads the list, and the detail dialog must come back
 * after the activity is recreated.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;

import stubs.Anfitrion;

/** Job 13: the list of download requests, their detail, deleting them and the refresh broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ListadoPeticionesTest {

    private Controlador db;
    private ListadoPeticiones activity;
    private ListView lista;

    @Before
    public void iniciar() {
        // init must come before getInstance; the screen reads the same store that db writes to.
        Controlador.init(RuntimeEnvironment.getApplication());
        db = Controlador.getInstance();
    }

    /**
     * Millis for a day of a fixed month and year at h:m in the default time zone; clear() zeroes
     * the seconds and milliseconds so the formatted times match exactly, e.g. hora(9, 8, 5) shows
     * as 08:05 on day 9.
     */
    static long hora(int dia, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, dia, h, m);
        return c.getTimeInMillis();
    }

    private Peticion peticion(String camara, long desde, long hasta, int estado) {
        // Every request gets the same creation time, hora(11, 7, 0), which the detail shows as its
        // movement time.
        Peticion p = new Peticion(camara, hora(11, 7, 0), desde, hasta, estado);
        db.agregarPeticion(p);
        return p;
    }

    private File carpeta(String camara, long desde, long hasta) throws Exception {
        // The folder name is joined to Util.pathStorage by plain concatenation, as camera,
        // formatted start, " - ", formatted end, and the detail must show this same path.
        File f = new File(Util.pathStorage + camara + " " + Util.formatearFechaHora(desde) + " - " + Util.formatearFechaHora(hasta));
        f.mkdirs();
        // assertTrue fails if the file already exists, so each camera and time pair is created
        // only once per test.
        assertTrue(new File(f, "schedule_20240309_080000.avi").createNewFile());
        return f;
    }

    private int icono(int fila) {
        return VerificarGrabandoTest.icono(lista, fila, R.id.imagePeticion);
    }

    private void abrir() {
        activity = Robolectric.buildActivity(ListadoPeticiones.class).setup().get();
        lista = (ListView) activity.findViewById(R.id.listpendientes);
    }

    private static String texto(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private AlertDialog mantener(int fila) {
        // Calls the listener directly with a freshly built row view, so the list does not need to
        // be laid out.
        lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getAdapter().getView(fila, null, lista), fila, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listaDetalleYCarpetaDeUnaPeticion() throws Exception {
        Peticion p = peticion("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15), Util.ESTADO_PETICIONES_DESCARGA_COMPLETA);
        peticion("MOVIL102-CAM02", hora(10, 10, 0), hora(10, 10, 30), Util.ESTADO_PETICIONES_SIN_GRABACION);
        String dia = "/IPCamera/CAM_E8ABFA000001/record/20240309/20240309_080000/";
        db.agregarPathPeticion(new PathPorPeticiones(dia + "schedule_20240309_080000.avi", hora(9, 8, 0), hora(9, 8, 10), hora(11, 7, 1), Util.ESTADO_PATH_COMPLETA, p.getCodigo(), 0));
        db.agregarPathPeticion(new PathPorPeticiones(dia + "schedule_20240309_081000.avi", hora(9, 8, 10), hora(9, 8, 20), hora(11, 7, 2), Util.ESTADO_PATH_TRANSFIRIENDO, p.getCodigo(), 0));
        File carpeta = carpeta("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        abrir();

        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("MOVIL101-CAM01 09-03-2024 08:05 09-03-2024 08:15", Anfitrion.textoFila(lista, 0));
        assertEquals("MOVIL102-CAM02 10-03-2024 10:00 10-03-2024 10:30", Anfitrion.textoFila(lista, 1));
        // A complete download gets the completado icon, and a request with no recording gets
        // sinvideo.
        assertEquals(R.drawable.completado, icono(0));
        assertEquals(R.drawable.sinvideo, icono(1));

        // The detail dialog appears once the main looper has run the click.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog detalle = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MOVIL101-CAM01", texto(detalle, R.id.tv_detalle_camara));
        assertEquals("09-03-2024 08:05", texto(detalle, R.id.tv_detalle_peticion_desde));
        assertEquals("09-03-2024 08:15", texto(detalle, R.id.tv_detalle_peticion_hasta));
        assertEquals("Descarga completa", texto(detalle, R.id.tv_detalle_peticion_estado));
        // The movement time equals the request's creation time, hora(11, 7, 0).
        assertEquals("11-03-2024 07:00", texto(detalle, R.id.tv_detalle_peticion_movimiento));
        // The route shown is the folder that carpeta made for the same camera and times.
        assertEquals(carpeta.getPath(), texto(detalle, R.id.tv_detalle_peticion_Ruta));
        ListView paths = (ListView) detalle.findViewById(R.id.listdetalles);
        // Each path row shows start, end, state text and its own time, in the order the paths were
        // stored.
        assertEquals("09-03-2024 08:00 09-03-2024 08:10 Completa 11-03-2024 07:01", Anfitrion.textoFila(paths, 0));
        assertEquals("09-03-2024 08:10 09-03-2024 08:20 Transfiriendo 11-03-2024 07:02", Anfitrion.textoFila(paths, 1));

        // The folder button starts the tipo 5 list, which must show the one video created in the
        // folder.
        detalle.findViewById(R.id.carpeta).performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListaVideosDescargados.class.getName(), i.getComponent().getClassName());
        assertEquals(5, i.getIntExtra("tipo", 0));
        ListaVideosDescargados videos = Robolectric.buildActivity(ListaVideosDescargados.class, i).setup().get();
        ListView lv = (ListView) videos.findViewById(R.id.lv_videos_descargados);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("schedule_20240309_080000.avi", lv.getAdapter().getItem(0));
    }

    @Test
    public void eliminaSoloLaPeticionOConSusVideosYRecargaConElAviso() throws Exception {
        Peticion p = peticion("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15), Util.ESTADO_PETICIONES_DESCARGA_COMPLETA);
        db.agregarPathPeticion(new PathPorPeticiones("/x/a.avi", hora(9, 8, 0), hora(9, 8, 10), hora(11, 7, 1), Util.ESTADO_PATH_COMPLETA, p.getCodigo(), 0));
        peticion("MOVIL102-CAM02", hora(10, 10, 0), hora(10, 10, 30), Util.ESTADO_PETICIONES_PENDIENTE);
        File carpeta1 = carpeta("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15));
        File carpeta2 = carpeta("MOVIL102-CAM02", hora(10, 10, 0), hora(10, 10, 30));
        abrir();

        // The neutral button deletes only the request: its paths go, but its folder stays.
        mantener(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("MOVIL102-CAM02 10-03-2024 10:00 10-03-2024 10:30", Anfitrion.textoFila(lista, 0));
        assertEquals(0, db.recuperarPathPorPeticionesPorCodPeticion(p.getCodigo()).size());
        assertTrue(carpeta1.exists());

        AlertDialog d = mantener(0);
        // The negative button carries the label for deleting the request with its videos, and it
        // removes the folder as well.
        assertEquals(activity.getString(R.string.peticiones_eliminar_peticion_videos), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(0, db.recuperarPeticiones().size());
        assertFalse(carpeta2.exists());

        // a request stored by the service shows once it broadcasts
        peticion("MOVIL101-CAM01", hora(9, 21, 35), hora(9, 21, 45), Util.ESTADO_PETICIONES_TRASMITIENDO);
        // The row stored just above shows only after this broadcast is handled on the main looper.
        activity.sendBroadcast(new Intent(ListadoPeticiones.BROADCAST_ACTUALIZAR_LISTADO));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(R.drawable.transmitiendo, icono(0));
    }

    @Test
    public void elDetalleSobreviveAlGiroYNoMarcaUnaRutaIncompleta() throws Exception {
        Peticion p = peticion("MOVIL101-CAM01", hora(9, 8, 5), hora(9, 8, 15), Util.ESTADO_PETICIONES_DESCARGA_COMPLETA);
        // The two paths differ in state and in their last argument, and the detail must mark only
        // the first one as complete.
        db.agregarPathPeticion(new PathPorPeticiones("/x/a.avi", hora(9, 8, 0), hora(9, 8, 10), hora(11, 7, 1), Util.ESTADO_PATH_COMPLETA, p.getCodigo(), 1));
        db.agregarPathPeticion(new PathPorPeticiones("/x/b.avi", hora(9, 8, 10), hora(9, 8, 20), hora(11, 7, 2), Util.ESTADO_PATH_TRANSFIRIENDO, p.getCodigo(), 0));
        ActivityController<ListadoPeticiones> c = Robolectric.buildActivity(ListadoPeticiones.class).setup();
        lista = (ListView) c.get().findViewById(R.id.listpendientes);
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity; after idling, the latest dialog must still
        // show the same request.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog detalle = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MOVIL101-CAM01", texto(detalle, R.id.tv_detalle_camara));
        ListView paths = (ListView) detalle.findViewById(R.id.listdetalles);
        View fila = paths.getAdapter().getView(0, null, paths);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.tvdestallecompleto).getVisibility());
        // the row of the complete path is reused for the incomplete one
        paths.getAdapter().getView(1, fila, paths);
        // Handing the first row's view back as convertView checks that the adapter clears the mark
        // instead of keeping it.
        assertEquals(View.GONE, fila.findViewById(R.id.tvdestallecompleto).getVisibility());
        detalle.findViewById(R.id.carpeta).performClick();
        // The folder button still works after recreation, and it starts from the new activity,
        // c.get().
        assertEquals(ListaVideosDescargados.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
