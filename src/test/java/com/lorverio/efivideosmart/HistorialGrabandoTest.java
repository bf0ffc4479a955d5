/*
 * Tests the recording history screen. Setup stores three history rows through the Controlador,
 * opens the main activity and clicks item 4 of its menu list to reach HistorialGrabando, whose
 * ListView shows those rows. The helpers long-press a row and pick an option, confirm the latest
 * dialog and return its message, type into the filter, and re-check a row's camera while waiting
 * for the row that gets appended. The tests cover filtering, deleting one row or all of them, a
 * fresh check against a camera that reports it is not recording, filter text with quotes, and a
 * check against a closed camera.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.HistorialREC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 17: the recording history. */
@RunWith(RobolectricTestRunner.class)
public class HistorialGrabandoTest {

    private HistorialGrabando pantalla;
    private ListView lista;

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
        Anfitrion.wifi(true);
        // The Controlador must be initialised before getInstance is called; the rows are stored
        // before the screen is built, so all three load when it is created.
        Controlador.init(RuntimeEnvironment.getApplication());
        // The last argument is the stored state; the asserts map 1, 0 and 2 to the recording,
        // stopped and attention icons.
        Controlador.getInstance().agregarHistorialRec(new HistorialREC("01-03-2024 10:00", "MOVIL101-CAM01", "127.0.0.2", 1));
        Controlador.getInstance().agregarHistorialRec(new HistorialREC("01-03-2024 10:05", "MOVIL102-CAM02", "127.0.0.3", 0));
        Controlador.getInstance().agregarHistorialRec(new HistorialREC("02-03-2024 08:00", "MOVIL101-CAM01", "127.0.0.2", 2));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView camaras = (ListView) main.findViewById(R.id.listCamaras);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return camaras.getAdapter() != null;
            }
        });
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 4, 4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that position 4 leads to this screen before the screen is built from the intent.
        assertEquals(HistorialGrabando.class.getName(), intent.getComponent().getClassName());
        pantalla = Robolectric.buildActivity(HistorialGrabando.class, intent).setup().get();
        lista = (ListView) pantalla.findViewById(R.id.ls_historial);
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /** Long press on a row and choose an option of its menu (0 Eliminar, 1 Verificar ahora). */
    private void menu(int fila, int opcion) {
        // getChildAt indexes only the laid-out children, so fila must be a visible row.
        lista.getChildAt(fila).performLongClick();
        // Option 0 deletes the row and option 1 checks its camera again.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(opcion);
    }

    private String confirmar() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Idling the main looper lets the work started by the button run before the list and the
        // store are checked.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(d).getMessage().toString();
    }

    private void filtrar(String texto) {
        ((EditText) pantalla.findViewById(R.id.ed_filtro_history)).setText(texto);
        // The filter applies through the main looper, so the looper is idled before the list shows
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Re-checks the camera of a row and waits for the new row. */
    private void verificarAhora(int fila) throws Exception {
        // The adapter count before the check; the new row makes the child count one higher.
        final int antes = lista.getAdapter().getCount();
        menu(fila, 1);
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // This compares the child count, so the wait also needs the list to lay out the
                // new row.
                return lista.getChildCount() == antes + 1;
            }
        });
    }

    private String fila(int i) {
        // Returns the row text followed by the id of its state icon, e.g. "... MOVIL101-CAM01 "
        // plus R.drawable.ic_grabando_18dp for state 1.
        return Anfitrion.textoFila(lista, i) + " " + VerificarGrabandoTest.icono(lista, i, R.id.estado_history);
    }

    @Test
    public void listaFiltraEliminaVerificaYBorraTodo() throws Exception {
        // Opening the screen shows the options hint as a toast.
        assertEquals(pantalla.getString(R.string.aviso_opciones), ShadowToast.getTextOfLatestToast());
        assertEquals(3, lista.getChildCount());
        assertEquals("01-03-2024 10:00 MOVIL101-CAM01 " + R.drawable.ic_grabando_18dp, fila(0));
        assertEquals("01-03-2024 10:05 MOVIL102-CAM02 " + R.drawable.ic_parado_18dp, fila(1));
        assertEquals("02-03-2024 08:00 MOVIL101-CAM01 " + R.drawable.ic_atencion_18dp, fila(2));

        // The lower-case "cam02" keeps only the MOVIL102-CAM02 row, so the filter ignores case
        // here.
        filtrar("cam02");
        assertEquals(1, lista.getChildCount());
        assertEquals("01-03-2024 10:05 MOVIL102-CAM02 " + R.drawable.ic_parado_18dp, fila(0));

        menu(0, 0);
        // Deleting the one filtered row leaves the two MOVIL101 rows, and the list shows both, so
        // after the delete the filter no longer limits it.
        assertEquals("¿Desea eliminar este registro?", confirmar());
        assertEquals(2, lista.getChildCount());
        // Looking up by "MOVIL101" returns both rows, so the lookup matches on part of the name.
        assertEquals(2, Controlador.getInstance().recuperarHistorialRecPorNombre("MOVIL101").size());
        assertEquals(2, Controlador.getInstance().recuperarHistorialRec().size());

        // Camera 0 now reports record "0", so the check must store state 0 and show the stopped
        // icon.
        Anfitrion.camaras[0].fijar("record", "0");
        // Row 1 is the second MOVIL101-CAM01 row; the new row is appended at index 2 with the
        // current time, which is why its text is matched by a pattern.
        verificarAhora(1);
        assertEquals(1, VerificarGrabandoTest.getDevState(0));
        assertTrue(fila(2), fila(2).matches("\\d\\d-\\d\\d-20\\d\\d \\d\\d:\\d\\d MOVIL101-CAM01 " + R.drawable.ic_parado_18dp));
        HistorialREC nueva = Controlador.getInstance().recuperarHistorialRec().get(2);
        // The stored row keeps the camera's address and state 0.
        assertEquals("127.0.0.2 0", nueva.getIpCamHistorial() + " " + nueva.getEstadoGrabaHistorial());

        pantalla.findViewById(R.id.fabBtnEliminar).performClick();
        assertEquals("¿Desea eliminar todo el historial?", confirmar());
        // Deleting everything empties both the list and the store.
        assertEquals(0, lista.getChildCount());
        assertEquals(0, Controlador.getInstance().recuperarHistorialRec().size());
    }

    @Test
    public void filtroSinCoincidenciasYCamaraInalcanzable() throws Exception {
        // the name is a parameter: pasted into the SQL this would match every row
        filtrar("' OR ''='");
        // The adapter holds no rows, so the quote text was matched literally and did not become
        // part of the query.
        assertEquals(0, lista.getAdapter().getCount());
        assertEquals(0, lista.getChildCount());
        // a stale adapter would make this next layout throw IllegalStateException
        lista.layout(lista.getLeft(), lista.getTop(), lista.getRight(), lista.getBottom());

        // Clearing the filter brings back all three rows before camera 1 is closed.
        filtrar("");
        Anfitrion.camaras[1].close();
        // Row 1 is the MOVIL102-CAM02 row; with its camera closed, the check stores state 2 and
        // shows the attention icon.
        verificarAhora(1);
        // substring(17) drops the time-stamp prefix: 10 date characters, a space, 5 time
        // characters and a trailing space make 17.
        assertEquals("MOVIL102-CAM02 " + R.drawable.ic_atencion_18dp, fila(3).substring(17));
        assertEquals(2, Controlador.getInstance().recuperarHistorialRec().get(3).getEstadoGrabaHistorial());
        assertEquals(0, VerificarGrabandoTest.getDevState(0));
    }
}
