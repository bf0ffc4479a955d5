/*
 * Walks a camera's recordings from MenuInicio's recordings button through the day list, the hour
 * list and the AVI list. It then downloads over FTP from simulated camera 0 and checks rows, FTP
 * commands, file bytes and the intents that follow. Its static helpers wait on screens, dialogs
 * and FTP sessions by polling through Anfitrion.esperar, and VideosCamaraAviTest reuses them.
 * progreso is shared state that descargar sets and tests read afterwards.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.Anfitrion;
import stubs.Camara;

/** Job 7: browsing a camera's card by day and hour and downloading a recording. */
@RunWith(RobolectricTestRunner.class)
public class VideosCamaraDiasTest {

    /**
     * Recordings folder on the camera card; enCamara maps it onto the simulated card under
     * Anfitrion.DATOS.
     */
    static final String RECORD = "/IPCamera/CAM_E8ABFA000001/record/";

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /**
     * An empty nombre4G is a wifi camera; "4G MOVIL101" makes the recordings button show only the
     * 4G notice.
     */
    static MenuInicio menu(String nombre4G) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MenuInicio.class)
                .putExtra("nombre4G", nombre4G).putExtra("nombreID", "MOVIL101-CAM01")
                .putExtra("ipCam", "127.0.0.2").putExtra("puerto", "88");
        return Robolectric.buildActivity(MenuInicio.class, i).setup().get();
    }

    /** Waits for the list to be filled and returns its rows. */
    static List<String> filas(final ListView lista) throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter() != null;
            }
        });
        List<String> filas = new ArrayList<String>();
        // Items are read back as strings, giving rows such as "09-03-2024".
        for (int i = 0; i < lista.getAdapter().getCount(); i++) filas.add((String) lista.getAdapter().getItem(i));
        return filas;
    }

    /** Waits for the screen to start another one and returns its intent. */
    static Intent siguiente(final Activity a) throws Exception {
        // peek leaves the intent in place while polling; it is consumed only once it exists.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Set by descargar to the progress dialog of the last download, kept so tests can read its
     * message and final progress after it closes.
     */
    static ProgressDialog progreso;

    /** Accepts the download question of a row and returns the dialog shown when the download ends. */
    static AlertDialog descargar(ListView lista, int fila) throws Exception {
        // Clicking a row shows the download question, whose Accept starts the download.
        lista.performItemClick(null, fila, fila);
        final AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The end dialog is the first showing alert dialog that is neither the question nor a
        // ProgressDialog, which is itself an AlertDialog.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != pregunta && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        // Scans every shown dialog so the last ProgressDialog among them is kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progreso = (ProgressDialog) d;
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the camera has no FTP session open: a screen closes its connection once it has its answer. */
    static void sinSesionesFtp() throws Exception {
        // Reads the stub camera's private "sessions" set by reflection and polls until it is
        // empty.
        final Field sesiones = Camara.class.getDeclaredField("sessions");
        sesiones.setAccessible(true);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Set<?>) sesiones.get(Anfitrion.camaras[0])).isEmpty();
            }
        });
    }

    static File enCamara(String ruta) {
        return new File(Anfitrion.DATOS, "camara1/sd" + RECORD + ruta);
    }

    /**
     * Downloads land in VideoSmart/VideosDescargados under the test phone's external storage.
     */
    static File descargado(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "VideoSmart/VideosDescargados/" + nombre);
    }

    @Test
    public void recorreDiasYHorasYDescargaUnVideo() throws Exception {
        MenuInicio menu = pulsarGrabaciones(menu(""));
        VideosCamaraDias dias = Robolectric.buildActivity(VideosCamaraDias.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView lista = (ListView) dias.findViewById(R.id.lv_videos_dias);
        // Day folders 20240309 and 20240310 are listed as dd-MM-yyyy.
        assertEquals("[09-03-2024, 10-03-2024]", filas(lista).toString());
        // Waits for the FTP session to close before the next click, so each screen's session is
        // checked separately.
        sinSesionesFtp();

        lista.performItemClick(null, 0, 0);
        Intent i = siguiente(dias);
        sinSesionesFtp();
        assertEquals(VideosCamaraDiasAvi.class.getName(), i.getComponent().getClassName());
        VideosCamaraDiasAvi horas = Robolectric.buildActivity(VideosCamaraDiasAvi.class, i).setup().get();
        lista = (ListView) horas.findViewById(R.id.listView1);
        // Hour folders such as 20240309_080000 are listed as HH:MM.
        assertEquals("[08:00, 21:30]", filas(lista).toString());
        sinSesionesFtp();

        lista.performItemClick(null, 0, 0);
        VideosCamaraAvi avi = Robolectric.buildActivity(VideosCamaraAvi.class, shadowOf(horas).getNextStartedActivity()).setup().get();
        lista = (ListView) avi.findViewById(R.id.lv_videos_avi);
        // the listed end keeps the blank that follows HH:MM in the LIST line
        assertEquals("[Video desde 08:00 hasta 08:10 , Video desde 08:10 hasta 08:20 ]", filas(lista).toString());

        AlertDialog fin = descargar(lista, 0);
        assertEquals("Descargando Video desde 08:00 hasta 08:10 ", shadowOf(progreso).getMessage().toString());
        // The progress dialog ended at 100 and showed the row's text after "Descargando ".
        assertEquals(100, progreso.getProgress());
        assertEquals("La descarga schedule_20240309_080000.avi se ralizo con exito.", shadowOf(fin).getMessage().toString());
        String remoto = "20240309/20240309_080000/schedule_20240309_080000.avi";
        // The file is fetched with RETR and its full remote path, and the local bytes must match
        // the card's.
        assertTrue(Anfitrion.camaras[0].ftpRecibidos().contains("RETR " + RECORD + remoto));
        File local = descargado("schedule_20240309_080000.avi");
        assertArrayEquals(Files.readAllBytes(enCamara(remoto).toPath()), Files.readAllBytes(local.toPath()));

        // The end dialog's neutral button opens the downloaded-videos list with tipo 1.
        fin.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        i = siguiente(avi);
        assertEquals(ListaVideosDescargados.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("tipo", 0));

        // A second download of the same row finds the local file; its positive button opens that
        // file with ACTION_VIEW.
        fin = descargar(lista, 0);
        assertEquals("El video schedule_20240309_080000.avi ya fue descargado anteriormente", shadowOf(fin).getMessage().toString());
        fin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        i = siguiente(avi);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.fromFile(local), i.getData());
    }

    @Test
    public void unDiaConUnaCarpetaVaDirectoALosVideosYMarcaLaGrabacionInterrumpida() throws Exception {
        VideosCamaraDias dias = Robolectric.buildActivity(VideosCamaraDias.class,
                shadowOf(pulsarGrabaciones(menu(""))).getNextStartedActivity()).setup().get();
        ListView lista = (ListView) dias.findViewById(R.id.lv_videos_dias);
        filas(lista);
        // Day 10-03-2024 has one folder, so the day screen skips the hour list and opens the AVI
        // list with carpetasAvi false. The second recording carries the "(*)" mark.
        lista.performItemClick(null, 1, 1);
        Intent i = siguiente(dias);
        assertEquals(VideosCamaraAvi.class.getName(), i.getComponent().getClassName());
        assertFalse(i.getBooleanExtra("carpetasAvi", true));
        VideosCamaraAvi avi = Robolectric.buildActivity(VideosCamaraAvi.class, i).setup().get();
        assertEquals("[Video desde 09:30 hasta 09:40 , Video desde 09:40 hasta 09:50  (*)]",
                filas((ListView) avi.findViewById(R.id.lv_videos_avi)).toString());
    }

    @Test
    public void unaCamara4GSoloMuestraElAviso() throws Exception {
        // A 4G camera starts no screen and sends no FTP command; it only shows the mje_aviso_4g
        // notice.
        MenuInicio menu = pulsarGrabaciones(menu("4G MOVIL101"));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(Anfitrion.camaras[0].ftpRecibidos().isEmpty());
        assertEquals(menu.getString(R.string.mje_aviso_4g), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * imageButton6 is the recordings button; the menu is returned so calls can be chained.
     */
    static MenuInicio pulsarGrabaciones(MenuInicio menu) {
        menu.findViewById(R.id.imageButton6).performClick();
        return menu;
    }
}
