/*
 * Tests the AVI list screen, built straight from an intent rather than reached through the day
 * screens. The RECORD path and the filas, descargar, enCamara and descargado helpers come from
 * VideosCamaraDiasTest. Simulated devices start before each test and stop after it.
 */
package com.lorverio.efivideosmart;

import static com.lorverio.efivideosmart.VideosCamaraDiasTest.RECORD;
import static com.lorverio.efivideosmart.VideosCamaraDiasTest.descargado;
import static com.lorverio.efivideosmart.VideosCamaraDiasTest.descargar;
import static com.lorverio.efivideosmart.VideosCamaraDiasTest.enCamara;
import static com.lorverio.efivideosmart.VideosCamaraDiasTest.filas;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 7, the AVI list: end hour past midnight, resuming a partial download, a failed download. */
@RunWith(RobolectricTestRunner.class)
public class VideosCamaraAviTest {

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /** The AVI screen as VideosCamaraDias or VideosCamaraDiasAvi opens it. */
    static ListView abrir(String carpeta, boolean carpetasAvi) throws Exception {
        // Extras as the day screens send them: camera IP, remote folder under RECORD, chosen day,
        // camera name, and whether the folder holds AVI subfolders.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideosCamaraAvi.class)
                .putExtra("miCam", "127.0.0.2").putExtra("path", RECORD + carpeta)
                .putExtra("diaElegido", "10-03-2024").putExtra("nombreID", "MOVIL101-CAM01")
                .putExtra("carpetasAvi", carpetasAvi);
        ListView lista = (ListView) Robolectric.buildActivity(VideosCamaraAvi.class, i).setup().get().findViewById(R.id.lv_videos_avi);
        // Returns only after filas has seen the adapter set, so callers get a filled list.
        filas(lista);
        return lista;
    }

    /**
     * The folder for 21:30 yields an end of 21:40, not a time on the following day.
     */
    @Test
    public void laHoraFinalPasadaLaMedianocheSeVuelveAtras() throws Exception {
        // listed 00:40 UTC of the next day
        assertEquals("[Video desde 21:30 hasta 21:40 ]", filas(abrir("20240309/20240309_213000/", true)).toString());
    }

    @Test
    public void unaDescargaParcialSeReanudaDesdeSuLargo() throws Exception {
        // Only the first 1000 bytes of the camera file are stored locally, as after a cut
        // download. The resume must send "REST 1000", and the final file must equal the whole
        // original.
        String remoto = "20240310/20240310_093000/schedule_20240310_093000.avi";
        byte[] original = Files.readAllBytes(enCamara(remoto).toPath());
        File local = descargado("schedule_20240310_093000.avi");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), Arrays.copyOf(original, 1000));

        AlertDialog fin = descargar(abrir("20240310/", false), 0);

        assertEquals("La descarga schedule_20240310_093000.avi se ralizo con exito.", shadowOf(fin).getMessage().toString());
        // progreso is the last progress dialog that descargar found shown.
        assertEquals(100, VideosCamaraDiasTest.progreso.getProgress());
        assertTrue(Anfitrion.camaras[0].ftpRecibidos().contains("REST 1000"));
        assertArrayEquals(original, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void sinConexionConLaCamaraAvisaDelError() throws Exception {
        ListView lista = abrir("20240310/", false);
        // Devices stop after the list loaded, so the download of row 1, the 09:40 file, cannot
        // connect and the error dialog appears.
        Anfitrion.detenerDispositivos();
        AlertDialog fin = descargar(lista, 1);
        assertEquals("Ocurrio un error al descargar schedule_20240310_094000.avi, puede que el archivo este corrupto",
                shadowOf(fin).getMessage().toString());
    }

    @Test
    public void cancelarLaDescargaSueltaElWakeLock() throws Exception {
        // The list's context is the activity, so it can be called directly.
        VideosCamaraAvi avi = (VideosCamaraAvi) abrir("20240310/", false).getContext();
        File local = descargado("schedule_20240310_093000.avi");
        local.getParentFile().mkdirs();
        // as the download question's Accept does
        avi.descargarVideo("127.0.0.2", RECORD + "20240310/20240310_093000/" + local.getName(), local.getPath(),
                local.getParent(), local.getName(), "Video desde 09:30 hasta 09:40");
        // The most recent wake lock is the one the download took; it must be held while the
        // download runs.
        final PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wl.isHeld());
        // The negative button of the latest alert dialog cancels; the poll waits for the "Descarga
        // cancelada" toast and for the lock to be released.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return "Descarga cancelada".equals(ShadowToast.getTextOfLatestToast()) && !wl.isHeld();
            }
        });
    }
}
