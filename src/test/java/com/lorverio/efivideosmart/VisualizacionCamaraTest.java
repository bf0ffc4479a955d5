/*
 * Opens the camera picture screen from MenuInicio and follows the snapPicture2 requests that
 * simulated camera 0 receives. The saved picture is checked as a single vistaYYYYMMDDhhmmss.jpg in
 * Util.MI_RUTA that replaces older ones. A refresh keeps one file, tapping the picture opens it in
 * a viewer, and a failed refresh shows a toast and leaves no picture.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.lorverio.efivideosmart.clases.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 5: the camera's picture. */
@RunWith(RobolectricTestRunner.class)
public class VisualizacionCamaraTest {

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /**
     * A fetch is done when the camera has received exactly `pedidos` snapPicture2 requests and the
     * latest dialog exists and is hidden.
     */
    private static void esperarFin(final int pedidos) throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return MenuInicioTest.cuenta(Anfitrion.camaras[0], "snapPicture2") == pedidos && d != null && !d.isShowing();
            }
        });
    }

    /**
     * Lists only the .jpg files in the app folder.
     */
    private static File[] vistas() {
        return new File(Util.MI_RUTA).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });
    }

    @Test
    public void muestraGuardaActualizaYAbreLaVista() throws Exception {
        // A stale picture is created first; showing the new one must delete it.
        new File(Util.MI_RUTA).mkdirs();
        File vieja = new File(Util.MI_RUTA, "vista20200101101010.jpg");
        assertTrue(vieja.createNewFile());

        MenuInicio menu = MenuInicioTest.abrir("127.0.0.2", "MOVIL101-CAM01");
        menu.findViewById(R.id.imageButton1).performClick();
        VisualizacionCamara vista = Robolectric.buildActivity(VisualizacionCamara.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        esperarFin(1);
        assertNotNull(((ImageView) vista.findViewById(R.id.visualizacionCam)).getDrawable());
        File[] guardadas = vistas();
        assertEquals(1, guardadas.length);
        assertTrue(guardadas[0].getName().matches("vista\\d{14}\\.jpg"));
        assertFalse(vieja.exists());
        byte[] inicio = new byte[2];
        new java.io.FileInputStream(guardadas[0]).read(inicio);
        // The saved file starts with FF D8, the JPEG start marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, inicio);

        vista.findViewById(R.id.fab_btn_actualizar_vista).performClick();
        esperarFin(2);
        // A refresh replaces the picture instead of adding a second one.
        assertEquals(1, vistas().length);

        vista.findViewById(R.id.visualizacionCam).performClick();
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Intent ver = shadowOf(vista).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.fromFile(vistas()[0]), ver.getData());
        assertEquals("image/*", ver.getType());

        // With the camera closed, the refresh gets no answer, so the request count stays at 2, the
        // "No es posible visualizar" toast shows and no .jpg remains.
        Anfitrion.camaras[0].close();
        vista.findViewById(R.id.fab_btn_actualizar_vista).performClick();
        esperarFin(2);
        assertEquals("No es posible visualizar", ShadowToast.getTextOfLatestToast());
        assertEquals(0, vistas().length);
    }
}
