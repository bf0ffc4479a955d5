/*
 * Tests MenuInicio, the per-camera menu, on its recording check and its rename, and holds static
 * helpers that LiveViewTest reuses. Each test opens the menu through abrir, as MainActivity would,
 * and drives a dialog. It then reads both the screen and the camera side: cuenta counts the
 * commands a camera received by their cmd parameter, and Controlador returns the stored history.
 * The camera calls finish asynchronously, so esperarDialogo and esperarAviso poll through
 * Anfitrion.esperar. aceptar clicks the positive button and drains the main looper, so the
 * handler's effects are in place before the next assertion.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.HistorialREC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Jobs 8 and 11: checking that the camera records, renaming it. */
@RunWith(RobolectricTestRunner.class)
public class MenuInicioTest {

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /** MenuInicio as MainActivity opens it for a camera found on the router. */
    static MenuInicio abrir(String ip, String nombre) {
        // These are the extras MainActivity sends for a camera found on the router: an empty
        // nombre4G and port 88.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("nombre4G", "").putExtra("nombreID", nombre)
                .putExtra("ipCam", ip).putExtra("puerto", "88");
        intent.setClassName("com.lorverio.efivideosmart", MenuInicio.class.getName());
        return Robolectric.buildActivity(MenuInicio.class, intent).setup().get();
    }

    /** Waits until no progress dialog is showing and returns the latest alert dialog. */
    static AlertDialog esperarDialogo() throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so it must be excluded explicitly, and
                // isShowing skips a dialog that has already been dismissed.
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void aceptar(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs everything already posted to the main looper, including work queued by the
        // button's handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int cuenta(stubs.Camara camara, String cmd) {
        int n = 0;
        // Only entries whose cmd matches are counted. The same command sent twice counts twice,
        // and an entry with no cmd never counts.
        for (Map<String, String> m : camara.recibidos()) if (cmd.equals(m.get("cmd"))) n++;
        return n;
    }

    private String verificar(MenuInicio menu) throws Exception {
        menu.findViewById(R.id.imageBtnVerif).performClick();
        AlertDialog d = esperarDialogo();
        // The verdict is carried by the dialog title.
        String titulo = shadowOf(d).getTitle().toString();
        aceptar(d);
        return titulo;
    }

    @Test
    public void verificaGrabandoNoGrabandoYDesconocidoYLoGuardaEnElHistorial() throws Exception {
        MenuInicio menu = abrir("127.0.0.2", "MOVIL101-CAM01");
        // Three checks in turn. The camera as started reports recording, record set to 0 reports
        // not recording, and a closed camera gives the unknown verdict.
        assertEquals(menu.getString(R.string.dialogo_verficacion_ok), verificar(menu));
        Anfitrion.camaras[0].fijar("record", "0");
        assertEquals(menu.getString(R.string.dialogo_verficacion_nok), verificar(menu));
        Anfitrion.camaras[0].close();
        assertEquals(menu.getString(R.string.dialogo_verficacion_nose), verificar(menu));

        // The closed camera logs no third getDevState, so the count stays at 2.
        assertEquals(2, cuenta(Anfitrion.camaras[0], "getDevState"));
        List<HistorialREC> filas = Controlador.getInstance().recuperarHistorialRec();
        assertEquals(3, filas.size());
        // History rows follow check order, with state 1 for recording, 0 for not recording and 2
        // for unknown, and every row keeps the camera's name and address.
        int[] estados = {1, 0, 2};
        for (int i = 0; i < 3; i++) {
            assertEquals(estados[i], filas.get(i).getEstadoGrabaHistorial());
            assertEquals("MOVIL101-CAM01", filas.get(i).getNombreCamHistorial());
            assertEquals("127.0.0.2", filas.get(i).getIpCamHistorial());
        }
    }

    private void renombrar(MenuInicio menu, String nombre) {
        // imageButton7 opens the rename dialog, whose content view is the EditText.
        menu.findViewById(R.id.imageButton7).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(nombre);
        aceptar(d);
    }

    @Test
    public void renombraConservandoLosUltimosCincoCaracteres() throws Exception {
        final MenuInicio menu = abrir("127.0.0.2", "MOVIL101-CAM01");
        // A space, a dot and an ampersand each fail validation; only letters, digits, _ and -
        // pass.
        for (String invalido : new String[]{"COCHE 230", "COCHE.230", "COCHE&230"}) {
            renombrar(menu, invalido);
            assertEquals("Se permiten valores alfanuméricos y los simbolos: _ - ",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // None of the rejected names reaches the camera.
        assertEquals(0, cuenta(Anfitrion.camaras[0], "setDevName"));

        // The typed name, a dash and the last five characters of the old name make the new one:
        // COCHE_230 plus - plus CAM01 gives COCHE_230-CAM01, both on the camera and in textView7.
        renombrar(menu, "COCHE_230");
        esperarAviso();
        assertEquals("Cambio exitoso", ShadowToast.getTextOfLatestToast());
        assertEquals("COCHE_230-CAM01", Anfitrion.camaras[0].valor("devName"));
        assertEquals("COCHE_230-CAM01", ((TextView) menu.findViewById(R.id.textView7)).getText().toString());

        Anfitrion.camaras[0].close();
        // The reset is needed because the earlier Cambio exitoso toast would otherwise end
        // esperarAviso at once.
        ShadowToast.reset();
        // With the camera closed the rename fails, so the error toast appears and textView7 keeps
        // the previous name.
        renombrar(menu, "OTRO");
        esperarAviso();
        assertEquals(menu.getString(R.string.cambio_nombre_cam_error), ShadowToast.getTextOfLatestToast());
        assertEquals("COCHE_230-CAM01", ((TextView) menu.findViewById(R.id.textView7)).getText().toString());
    }

    private static void esperarAviso() throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
    }
}
