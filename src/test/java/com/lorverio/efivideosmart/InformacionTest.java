/*
 * Tests the camera information screen that MenuInicio's info button opens. Each test starts the
 * stub devices with wifi on, and after opening the screen it waits until the latest dialog has
 * been shown and hidden before reading fields. One test reaches the menu from the main list,
 * checks the addresses, name and DDNS link shown, then taps refresh and checks that the camera
 * received setDDNSConfig twice, disabling and then enabling. The other closes the second camera
 * and expects an empty link and the DNS error toast.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 10: camera information and DDNS refresh. */
@RunWith(RobolectricTestRunner.class)
public class InformacionTest {

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /**
     * Ends only once a dialog exists and is no longer showing; a null dialog keeps it waiting, so
     * some dialog must have appeared.
     */
    private static void esperarSinProgreso() throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && !d.isShowing();
            }
        });
    }

    private static String texto(Informacion info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the info button, builds Informacion from the intent it queued, then waits for the
     * loading dialog to close so the fields are filled.
     */
    private static Informacion abrir(MenuInicio menu) throws Exception {
        menu.findViewById(R.id.imgbtninfo).performClick();
        Informacion info = Robolectric.buildActivity(Informacion.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        esperarSinProgreso();
        return info;
    }

    @Test
    public void muestraLosDatosGuardadosYElDdnsYLoRenueva() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView lista = (ListView) main.findViewById(R.id.listCamaras);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter() != null;
            }
        });
        // Position 0 of the camera list is the first stub camera.
        lista.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Informacion info = abrir(Robolectric.buildActivity(MenuInicio.class, intent).setup().get());

        // These are the values the screen read while the dialog was showing.
        assertEquals("127.0.0.2", texto(info, R.id.txtNroIpCam));
        assertEquals("127.0.0.1", texto(info, R.id.txtNroIpPuertaEnlace));
        assertEquals("127.0.0.9", texto(info, R.id.txtNroIpReal));
        assertEquals("MOVIL101-CAM01", texto(info, R.id.txtDescNombreCamara));
        assertEquals("ab1101.example.org", texto(info, R.id.txtLinkDns));

        // The refresh icon starts another round of requests, waited on the same way.
        info.findViewById(R.id.informacion_img_actualiza_dns).performClick();
        esperarSinProgreso();
        List<String> enviados = new ArrayList<String>();
        // Collects, in order, the isEnable value of every setDDNSConfig the camera received.
        for (Map<String, String> m : Anfitrion.camaras[0].recibidos()) {
            if (m.get("cmd").equals("setDDNSConfig")) enviados.add(m.get("isEnable"));
        }
        // The refresh must send a disable and then an enable, in that order, and leave the
        // camera's stored ddnsIsEnable at "1".
        assertEquals("[0, 1]", enviados.toString());
        assertEquals("1", Anfitrion.camaras[0].valor("ddnsIsEnable"));
    }

    @Test
    public void sinRespuestaDeLaCamaraAvisaQueNoHayDdns() throws Exception {
        // Camera 1 is closed before the screen opens, so its requests get no answer.
        Anfitrion.camaras[1].close();
        // MenuInicioTest.abrir opens a menu directly for the given address and camera name.
        Informacion info = abrir(MenuInicioTest.abrir("127.0.0.3", "MOVIL102-CAM02"));
        // With no answer, the link stays empty and the error string is shown as a toast.
        assertEquals("", texto(info, R.id.txtLinkDns));
        assertEquals(info.getString(R.string.error_recupera_dns), ShadowToast.getTextOfLatestToast());
    }
}
