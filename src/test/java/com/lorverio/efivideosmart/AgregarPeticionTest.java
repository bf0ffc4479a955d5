/*
 * Robolectric test that walks through the whole request-creation flow. It stores two camera names,
 * then opens AgregarPeticion from the requests list button. In order, it checks that saving
 * without a camera is refused and that the camera is picked by filtering ListadoCamaras, with the
 * result passed back by hand. It then checks that equal start and end times are refused and that a
 * valid range is stored as a pending request that appears as the list's first row. Each refusal is
 * confirmed both by the toast text and by the request table still being empty.
 */
package com.lorverio.efivideosmart;

import static com.lorverio.efivideosmart.ListadoPeticionesTest.hora;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.TablaCamaras;
import com.lorverio.efivideosmart.clases.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 14: adding a download request from the requests list, choosing the camera in ListadoCamaras. */
@RunWith(RobolectricTestRunner.class)
public class AgregarPeticionTest {

    /**
     * Sets one date and time pair to the given day and time. DatePicker months count from zero, so
     * month 2 is March, which is why the listing row later shows 03 as the month.
     */
    private static void fijar(AgregarPeticion a, int idFecha, int idHora, int dia, int hora, int minuto) {
        ((DatePicker) a.findViewById(idFecha)).updateDate(2024, 2, dia);
        ((TimePicker) a.findViewById(idHora)).setCurrentHour(hora);
        ((TimePicker) a.findViewById(idHora)).setCurrentMinute(minuto);
    }

    @Test
    public void eligeCamaraFechasYGuardaPendiente() throws Exception {
        // names stored by camera discovery
        Controlador.init(RuntimeEnvironment.getApplication());
        Controlador.getInstance().agregarcamara(new TablaCamaras("MOVIL101-CAM01"));
        Controlador.getInstance().agregarcamara(new TablaCamaras("MOVIL102-CAM02"));
        // setup takes the listing through create, start and resume, so its button and list are
        // ready to use.
        ActivityController<ListadoPeticiones> ctrl = Robolectric.buildActivity(ListadoPeticiones.class).setup();
        ListadoPeticiones listado = ctrl.get();
        ListView lista = (ListView) listado.findViewById(R.id.listpendientes);
        listado.findViewById(R.id.fabButton).performClick();
        Intent i = shadowOf(listado).getNextStartedActivity();
        assertEquals(AgregarPeticion.class.getName(), i.getComponent().getClassName());
        // The listing is paused while the add screen is on top, and resumed only after saving, so
        // the row checked at the end comes from the stored request.
        ctrl.pause();
        // The add screen is built from the recorded intent, because Robolectric records started
        // activities without running them.
        AgregarPeticion agregar = Robolectric.buildActivity(AgregarPeticion.class, i).setup().get();

        agregar.findViewById(R.id.btn_guardar_peticion).performClick();
        assertEquals(agregar.getString(R.string.peticion_sin_camara), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Controlador.getInstance().recuperarPeticiones().size());

        agregar.findViewById(R.id.tv_camara_peticion).performClick();
        // The camera list is opened for a result, so the test keeps the recorded intent and later
        // delivers the reply against that same intent.
        ShadowActivity.IntentForResult pedido = shadowOf(agregar).getNextStartedActivityForResult();
        assertEquals(ListadoCamaras.class.getName(), pedido.intent.getComponent().getClassName());
        ListadoCamaras camaras = Robolectric.buildActivity(ListadoCamaras.class, pedido.intent).setup().get();
        final ListView nombres = (ListView) camaras.findViewById(R.id.lv_filtro_nom_cam);
        assertEquals(2, nombres.getAdapter().getCount());
        ((EditText) camaras.findViewById(R.id.inputSearch)).setText("MOVIL102");
        // The filtered count is waited for instead of being read right after setText, because the
        // list narrows to one name only once the filter has run.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return nombres.getAdapter().getCount() == 1;
            }
        });
        // Clicking the only remaining row should pick it and finish the camera list with a result
        // code and intent, which receiveResult then hands to the add screen.
        nombres.performItemClick(nombres.getAdapter().getView(0, null, nombres), 0, 0);
        assertTrue(camaras.isFinishing());
        shadowOf(agregar).receiveResult(pedido.intent, shadowOf(camaras).getResultCode(), shadowOf(camaras).getResultIntent());
        assertEquals("MOVIL102-CAM02", ((TextView) agregar.findViewById(R.id.tv_camara_peticion)).getText().toString());

        // Start and end are both set to 08:05 on the same day; equal times must be refused.
        fijar(agregar, R.id.dp_desde, R.id.tp_desde, 9, 8, 5);
        fijar(agregar, R.id.dp_hasta, R.id.tp_hasta, 9, 8, 5);
        agregar.findViewById(R.id.btn_guardar_peticion).performClick();
        assertEquals(agregar.getString(R.string.valida_hora_desde_hasta), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Controlador.getInstance().recuperarPeticiones().size());

        // Moving the end ten minutes later makes the range valid.
        fijar(agregar, R.id.dp_hasta, R.id.tp_hasta, 9, 8, 15);
        agregar.findViewById(R.id.btn_guardar_peticion).performClick();
        assertTrue(agregar.isFinishing());
        List<Peticion> guardadas = Controlador.getInstance().recuperarPeticiones();
        assertEquals(1, guardadas.size());
        assertEquals("MOVIL102-CAM02", guardadas.get(0).getCamara());
        assertEquals(hora(9, 8, 5), guardadas.get(0).getFechaHoraDesde());
        assertEquals(hora(9, 8, 15), guardadas.get(0).getFechaHoraHasta());
        assertEquals(Util.ESTADO_PETICIONES_PENDIENTE, guardadas.get(0).getEstadoPeticion());

        ctrl.resume();
        // The row text is the camera name followed by start and end, each written as
        // day-month-year hour:minute.
        assertEquals("MOVIL102-CAM02 09-03-2024 08:05 09-03-2024 08:15", Anfitrion.textoFila(lista, 0));
        ImageView icono = (ImageView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.imagePeticion);
        // A pending request is shown with the history icon.
        assertEquals(R.drawable.ic_historial_24dp, shadowOf(icono.getDrawable()).getCreatedFromResId());
    }
}
