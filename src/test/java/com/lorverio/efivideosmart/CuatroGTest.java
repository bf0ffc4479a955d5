/*
 * Drives the screen for cameras added by URL through Robolectric. Setup starts the stub devices
 * with wifi on, opens the main activity, waits for its camera list to get an adapter, then follows
 * the 4G menu item into a CuatroG screen whose RecyclerView holds the added rows. The helpers fill
 * and accept the add dialog, tap a row to build the MenuInicio it starts, and read a row's text
 * views. The tests check that an empty field is refused with a toast, that a URL on another port
 * or with no port reaches the stub camera, and that a URL with no camera behind it makes the menu
 * finish with a message.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.Anfitrion;
import stubs.Camara;

/** Job 4: 4G cameras by URL. */
@RunWith(RobolectricTestRunner.class)
public class CuatroGTest {

    /**
     * The CuatroG activity under test, rebuilt in each setup from the intent the main menu
     * started.
     */
    private CuatroG pantalla;
    /**
     * Extra stub camera that only the two-camera test starts; teardown closes it only when it is
     * set, so the other tests leave it null.
     */
    private Camara otroPuerto;
    private RecyclerView lista;

    @Before
    public void iniciar() throws Exception {
        // Devices are started before the main activity is built, so its list can load from them;
        // teardown stops them again.
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click is made only once the camera list has an adapter, that is, after main has
        // finished loading.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.listCamaras)).getAdapter() != null;
            }
        });
        shadowOf(main).clickMenuItem(R.id.action_camara_4g);
        // getNextStartedActivity takes the intent the menu click queued, so building CuatroG from
        // it gives the screen the same extras a real start would.
        pantalla = Robolectric.buildActivity(CuatroG.class, shadowOf(main).getNextStartedActivity()).setup().get();
        lista = (RecyclerView) pantalla.findViewById(R.id.recycler_camaras);
    }

    @After
    public void detener() throws Exception {
        if (otroPuerto != null) otroPuerto.close();
        Anfitrion.detenerDispositivos();
    }

    /**
     * Each call opens a fresh add dialog with the floating button and works on the latest
     * AlertDialog shown, so no other dialog may open in between.
     */
    private void agregar(String nombre, String url) {
        pantalla.findViewById(R.id.fab_btn_agregar).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_nombre_camara)).setText(nombre);
        ((EditText) d.findViewById(R.id.et_url_camara)).setText(url);
        // When a field is empty the row is not added; the toast and row counts in the first test
        // check this.
        MenuInicioTest.aceptar(d);
    }

    /** Taps the card of a row and opens the MenuInicio it starts. */
    private MenuInicio tocar(int fila) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // fila must be a visible row.
        lista.findViewHolderForAdapterPosition(fila).itemView.performClick();
        Intent intent = shadowOf(pantalla).getNextStartedActivity();
        return Robolectric.buildActivity(MenuInicio.class, intent).setup().get();
    }

    private String texto(int fila, int id) {
        return ((TextView) lista.findViewHolderForAdapterPosition(fila).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void agregaDosCamarasYAlTocarUnaLeeSuNombre() throws Exception {
        // the second camera answers on another port than 88
        otroPuerto = new Camara("127.0.0.4", new File(Anfitrion.DATOS, "camara2"), 0, 0);
        // The camera has to be started before its httpPort is read into the URL.
        otroPuerto.start();
        String url = "http://127.0.0.4:" + otroPuerto.httpPort() + "/";
        agregar("Bus 1", "http://127.0.0.2:88/");
        agregar("Bus 2", url);
        // The third add has an empty URL, so it is refused and the adapter still holds two rows.
        agregar("Bus 3", "");
        assertEquals(pantalla.getString(R.string.campos_vacios), ShadowToast.getTextOfLatestToast());
        assertEquals(2, lista.getAdapter().getItemCount());
        // getChildCount counts only views that are laid out, so both rows have been bound, which
        // texto needs.
        assertEquals(2, lista.getChildCount());
        assertEquals("Bus 1", texto(0, R.id.textViewcamara));
        assertEquals(url, texto(1, R.id.textViewurl));

        // Row 1 is "Bus 2", whose URL points at the extra camera.
        final MenuInicio menu = tocar(1);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) menu.findViewById(R.id.textView7)).getText().length() > 0;
            }
        });
        assertEquals("MOVIL102-CAM02", ((TextView) menu.findViewById(R.id.textView7)).getText().toString());
        assertEquals("4G Bus 2", ((TextView) menu.findViewById(R.id.lbName4g)).getText().toString());
        // The extra camera's count of getDevName requests must be one, so the name on screen came
        // from that camera and not from the default port.
        assertEquals(1, MenuInicioTest.cuenta(otroPuerto, "getDevName"));
    }

    @Test
    public void urlSinCamaraAvisaYCierra() throws Exception {
        // No stub camera answers at this URL, so opening the row fails.
        agregar("Bus 7", "http://127.0.0.7:88/");
        final MenuInicio menu = tocar(0);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the menu finishes itself, and by then its toast is the latest
                // one.
                return menu.isFinishing();
            }
        });
        assertEquals("Sin conexión o url no válida", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlSinPuertoUsaElPuertoPorDefecto() throws Exception {
        // A URL with the wrong port is opened first, and the test waits until that menu finishes.
        agregar("Bus 8", "http://127.0.0.2:8888/");
        final MenuInicio errada = tocar(0);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return errada.isFinishing();
            }
        });
        // This URL has no port, yet the menu must still read the stub camera's name, so the
        // default port is used.
        agregar("Bus 1", "http://127.0.0.2");
        final MenuInicio menu = tocar(1);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // The wait also stops if the menu finishes, so a failed connection ends in a
                // failing assert and does not wait on.
                return ((TextView) menu.findViewById(R.id.textView7)).getText().length() > 0 || menu.isFinishing();
            }
        });
        assertEquals("MOVIL101-CAM01", ((TextView) menu.findViewById(R.id.textView7)).getText().toString());
    }
}
