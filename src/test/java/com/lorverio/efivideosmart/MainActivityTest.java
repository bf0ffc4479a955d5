/*
 * Exercises MainActivity's first screen under Robolectric: the side menu, the camera list built
 * from what the router reports, the refresh button, and opening a camera's menu. Anfitrion starts
 * the devices before each test and stops them after it, and Anfitrion.wifi decides whether the
 * phone appears connected. abrir builds the activity and waits for its camera search to settle.
 * The search ends in one of three ways: a list adapter, a toast, or an alert dialog that is not a
 * progress dialog. abrir sets the activity and lista fields, which the tests and their wait
 * conditions then read.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.ItemMenu;
import com.lorverio.efivideosmart.clases.SharedPreference;
import com.lorverio.efivideosmart.clases.TablaCamaras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Jobs 1 to 3: finding the cameras through the router, opening one, the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ListView lista;

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    private void abrir() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        lista = (ListView) activity.findViewById(R.id.listCamaras);
        // The search runs in the background, so abrir polls instead of asserting at once.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // ProgressDialog extends AlertDialog, so the second instanceof excludes the
                // spinner shown during the search. Without it, the wait would end as soon as the
                // search began.
                return lista.getAdapter() != null || ShadowToast.getLatestToast() != null
                        || ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
    }

    @Test
    public void abreConMenuLateralYAvisaSinWifi() throws Exception {
        // With wifi off, abrir ends on the requiere_conexion_internet alert rather than on a list.
        Anfitrion.wifi(false);
        abrir();

        ListView menu = (ListView) activity.findViewById(R.id.list_view);
        String[] esperados = {"Descargas", "Activar descarga automática", "Peticiones", "Verificar grabando", "Historial"};
        // Exactly five side-menu entries appear, in this order. Item 1 is the download toggle that
        // ServicioDescargaAutomaticaTest clicks.
        assertEquals(esperados.length, menu.getAdapter().getCount());
        for (int i = 0; i < esperados.length; i++) {
            assertEquals(esperados[i], ((ItemMenu) menu.getAdapter().getItem(i)).getTitle());
        }
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alerta);
        assertEquals(activity.getString(R.string.requiere_conexion_internet), shadowOf(alerta).getMessage().toString());
    }

    @Test
    public void listaLasCamarasDelRouterConSuNombreYSenial() throws Exception {
        Anfitrion.wifi(true);
        abrir();

        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("MOVIL101-CAM01", Anfitrion.textoFila(lista, 0));
        assertEquals("MOVIL102-CAM02", Anfitrion.textoFila(lista, 1));
        // barras counts the signal bars drawn in a row: the first camera shows 4 and the second
        // shows 2.
        assertEquals(4, Anfitrion.barras(lista.getAdapter().getView(0, null, lista)));
        assertEquals(2, Anfitrion.barras(lista.getAdapter().getView(1, null, lista)));

        List<String> guardadas = new ArrayList<String>();
        // The search also stores the names through Controlador, one TablaCamaras row per camera,
        // in list order.
        for (TablaCamaras t : Controlador.getInstance().recuperarTablaNombres()) guardadas.add(t.getNombre());
        assertEquals(2, guardadas.size());
        assertEquals("[MOVIL101-CAM01, MOVIL102-CAM02]", guardadas.toString());
        // The search also saves the real IP and the gateway address in SharedPreference, using the
        // values the devices give.
        assertEquals("127.0.0.9", new SharedPreference(RuntimeEnvironment.getApplication()).getIpReal());
        assertEquals("127.0.0.1", new SharedPreference(RuntimeEnvironment.getApplication()).getPuertaEnlace());
    }

    @Test
    public void sinCamarasAvisaYElBotonActualizarVuelveABuscar() throws Exception {
        // Stopping the devices before opening leaves no camera to find, so abrir ends on the
        // no_hay_camaras toast.
        Anfitrion.detenerDispositivos();
        Anfitrion.wifi(true);
        abrir();
        assertEquals(activity.getString(R.string.no_hay_camaras), ShadowToast.getTextOfLatestToast());

        // The devices are restarted before the click, so the second search finds both cameras. The
        // wait relies on the empty first search having left the adapter null.
        Anfitrion.iniciarDispositivos();
        activity.findViewById(R.id.fab_btn_actualizar).performClick();
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return lista.getAdapter() != null;
            }
        });
        assertEquals(2, lista.getAdapter().getCount());
    }

    @Test
    public void tocarUnaCamaraAbreSuMenu() throws Exception {
        Anfitrion.wifi(true);
        abrir();

        // Position 1 is the second camera, MOVIL102-CAM02.
        lista.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuInicio.class.getName(), intent.getComponent().getClassName());
        // The address and the port travel as string extras.
        assertEquals("127.0.0.3", intent.getStringExtra("ipCam"));
        assertEquals("88", intent.getStringExtra("puerto"));

        MenuInicio menu = Robolectric.buildActivity(MenuInicio.class, intent).setup().get();
        // The menu built from that intent shows the name of the camera it was opened for.
        assertEquals("MOVIL102-CAM02", ((android.widget.TextView) menu.findViewById(R.id.textView7)).getText().toString());
    }
}
