/*
 * Drives the verify-recording flow in Robolectric against the simulated devices from Anfitrion.
 * Before each test the devices are started with wifi on, MainActivity is set up, and the drawer is
 * used to open VerificarGrabando. The tests tick cameras, press verify and build the results
 * screen from the intent it starts. They then check the result rows and icons, the getDevState
 * commands each simulated camera received, and the rows Controlador stores in the history.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.HistorialREC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 16: verify recording on the chosen cameras, results screen, history. */
@RunWith(RobolectricTestRunner.class)
public class VerificarGrabandoTest {

    /**
     * Screen under test, opened anew by iniciar for each test.
     */
    private VerificarGrabando pantalla;

    @Before
    public void iniciar() throws Exception {
        // Devices and wifi are up before abrir, because abrir waits on the camera list that
        // discovery fills from them.
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
        pantalla = abrir();
    }

    @After
    public void detener() throws Exception {
        // Stops the simulated devices so the next test's iniciar starts its own.
        Anfitrion.detenerDispositivos();
    }

    /** Discovery on MainActivity as the user sees it, then the drawer item "Verificar grabando". */
    static VerificarGrabando abrir() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView camaras = (ListView) main.findViewById(R.id.listCamaras);
        // Polls until the camera list has an adapter, the sign that discovery has finished.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return camaras.getAdapter() != null;
            }
        });
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 3, 3);
        // Robolectric only records the started intent, so the next screen is built by hand from
        // that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VerificarGrabando.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VerificarGrabando.class, intent).setup().get();
    }

    /** Presses verify and waits for the results screen, which it opens. */
    static VerificaGrabandoResultados verificar(final VerificarGrabando pantalla) throws Exception {
        pantalla.findViewById(R.id.fabBtnVerificar).performClick();
        // One-element array so the anonymous Callable can hand back the intent it found, as
        // captured locals must be final.
        final Intent[] siguiente = new Intent[1];
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so the one found is kept here rather
                // than fetched a second time.
                siguiente[0] = shadowOf(pantalla).getNextStartedActivity();
                return siguiente[0] != null;
            }
        });
        assertEquals(VerificaGrabandoResultados.class.getName(), siguiente[0].getComponent().getClassName());
        return Robolectric.buildActivity(VerificaGrabandoResultados.class, siguiente[0]).setup().get();
    }

    static int icono(ListView lista, int fila, int id) {
        // Builds the row afresh with no recycled view and returns the resource id its drawable was
        // made from, to compare with R.drawable constants.
        return shadowOf(((ImageView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Counts how many "getDevState" commands the given simulated camera has received, so a test
     * can prove a camera was queried or skipped.
     */
    static int getDevState(int camara) {
        int n = 0;
        for (Map<String, String> m : Anfitrion.camaras[camara].recibidos()) {
            if (m.get("cmd").equals("getDevState")) n++;
        }
        return n;
    }

    @Test
    public void todasMuestraElEstadoDeCadaCamaraLoGuardaYVaAlHistorial() throws Exception {
        pantalla.findViewById(R.id.chb_verifica_todas).performClick();
        VerificaGrabandoResultados resultados = verificar(pantalla);

        ListView lista = (ListView) resultados.findViewById(R.id.ls_verificar_rec_result);
        // Both cameras come back in order; camera 1 shows the recording icon and camera 2 the
        // stopped icon, matching history states 1 and 0.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("MOVIL101-CAM01", Anfitrion.textoFila(lista, 0));
        assertEquals("MOVIL102-CAM02", Anfitrion.textoFila(lista, 1));
        assertEquals(R.drawable.ic_grabando_18dp, icono(lista, 0, R.id.estado_graba));
        assertEquals(R.drawable.ic_parado_18dp, icono(lista, 1, R.id.estado_graba));
        // Each ticked camera is asked exactly once.
        assertEquals(1, getDevState(0));
        assertEquals(1, getDevState(1));

        List<HistorialREC> historial = Controlador.getInstance().recuperarHistorialRec();
        assertEquals(2, historial.size());
        assertEquals("MOVIL101-CAM01 127.0.0.2 1", historial.get(0).getNombreCamHistorial() + " " + historial.get(0).getIpCamHistorial() + " " + historial.get(0).getEstadoGrabaHistorial());
        assertEquals("MOVIL102-CAM02 127.0.0.3 0", historial.get(1).getNombreCamHistorial() + " " + historial.get(1).getIpCamHistorial() + " " + historial.get(1).getEstadoGrabaHistorial());

        resultados.findViewById(R.id.fab_btn_ir_historial).performClick();
        assertEquals(HistorialGrabando.class.getName(), shadowOf(resultados).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sinSeleccionAvisaYUnaCamaraSinRespuestaQuedaDesconocida() throws Exception {
        // With nothing ticked, verify only shows a toast and starts no screen.
        pantalla.findViewById(R.id.fabBtnVerificar).performClick();
        assertEquals(pantalla.getString(R.string.mensaje_no_hay_cam_seleccionada), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pantalla).getNextStartedActivity());

        // Camera 1 is closed so it cannot answer; only its row is ticked, so camera 2 must get no
        // getDevState. The row shows the attention icon and the history stores state 2.
        Anfitrion.camaras[0].close();
        ListView camaras = (ListView) pantalla.findViewById(R.id.ls_verificar_rec);
        camaras.getChildAt(0).findViewById(R.id.chk_nombre_cam).performClick();
        ListView lista = (ListView) verificar(pantalla).findViewById(R.id.ls_verificar_rec_result);

        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("MOVIL101-CAM01", Anfitrion.textoFila(lista, 0));
        assertEquals(R.drawable.ic_atencion_18dp, icono(lista, 0, R.id.estado_graba));
        assertEquals(0, getDevState(1));
        assertEquals(2, Controlador.getInstance().recuperarHistorialRec().get(0).getEstadoGrabaHistorial());
    }

    @Test
    public void unaFilaRecicladaMarcaYMuestraSuPropiaCamara() throws Exception {
        ListView camaras = (ListView) pantalla.findViewById(R.id.ls_verificar_rec);
        // A fresh row for camera 1 is ticked, then the same view is reused for camera 2, as when
        // scrolling. Its box must show camera 2's own unticked state, and a click must tick camera
        // 2 without unticking camera 1.
        View fila = camaras.getAdapter().getView(0, null, camaras);
        CheckBox chb = (CheckBox) fila.findViewById(R.id.chk_nombre_cam);
        chb.performClick();
        // the row scrolled away and now shows the second camera, not ticked
        camaras.getAdapter().getView(1, fila, camaras);
        assertFalse(chb.isChecked());
        chb.performClick();
        assertTrue(MainActivity.listadoCamaras.get(1).getCamaraChecked());
        assertTrue(MainActivity.listadoCamaras.get(0).getCamaraChecked());
    }

    @Test
    public void losResultadosRecreadosNoRepitenElHistorial() throws Exception {
        pantalla.findViewById(R.id.chb_verifica_todas).performClick();
        Intent intent = verificar(pantalla).getIntent();
        // the screen is rotated: it is created again with its saved state
        VerificaGrabandoResultados girada = Robolectric.buildActivity(VerificaGrabandoResultados.class, intent).setup(new Bundle()).get();
        assertEquals(2, ((ListView) girada.findViewById(R.id.ls_verificar_rec_result)).getAdapter().getCount());
        assertEquals(2, Controlador.getInstance().recuperarHistorialRec().size());
    }
}
