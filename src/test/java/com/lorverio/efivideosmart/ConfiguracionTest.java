/*
 * Robolectric tests for the camera settings screen, run against the Camara object from stubs,
 * which records each command it receives and the values it holds. Each test opens the screen and
 * waits until the preview picture is shown and the progress dialog has closed. It then changes
 * controls and applies them through the toolbar action. Assertions compare what the screen shows
 * with what the camera reports, and check which commands were sent and which were not.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.Anfitrion;
import stubs.Camara;

/** Job 6: the camera settings screen, opened from MenuInicio for the camera stand-in at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest {

    /**
     * Screen under test, set by abrir, or built directly in the last test.
     */
    private Configuracion pantalla;
    /**
     * First camera started by Anfitrion. Tests preset its values with fijar before opening the
     * screen and read them back with valor afterwards.
     */
    private Camara camara;

    @Before
    public void iniciar() throws Exception {
        // Devices are started before each test and stopped in detener after it.
        Anfitrion.iniciarDispositivos();
        camara = Anfitrion.camaras[0];
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /** MenuInicio for the local camera, tap imageButton5, start the screen and wait for its values and picture. */
    private void abrir() throws Exception {
        // The screen is reached the way a user reaches it, through MenuInicio and its button, and
        // the intent that button starts is then used to build Configuracion.
        Intent menu = new Intent().putExtra("nombre4G", "").putExtra("nombreID", "MOVIL101-CAM01")
                .putExtra("ipCam", "127.0.0.2").putExtra("puerto", "88");
        MenuInicio inicio = Robolectric.buildActivity(MenuInicio.class, menu).setup().get();
        inicio.findViewById(R.id.imageButton5).performClick();
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Configuracion.class.getName(), intent.getComponent().getClassName());
        pantalla = Robolectric.buildActivity(Configuracion.class, intent).setup().get();
        final ImageView vista = (ImageView) pantalla.findViewById(R.id.imgVista);
        // Opening counts as finished only when the preview holds a decoded bitmap and the loading
        // dialog is gone, so the controls already show the camera's values.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return vista.getDrawable() instanceof BitmapDrawable && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** The toolbar action "Aplicar", then wait until its progress dialog closes. */
    private void aplicar() throws Exception {
        ((Toolbar) pantalla.findViewById(R.id.miToolbar)).getMenu().performIdentifierAction(R.id.action_ver_foto, 0);
        // Applying shows a progress dialog. Waiting for it to close lets the commands reach the
        // camera before its values are read.
        esperarDialogo();
    }

    private void esperarDialogo() throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // Only the most recent dialog is checked, so it must be the one opened by the
                // action just taken.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    private int barra(int id) {
        return ((SeekBar) pantalla.findViewById(id)).getProgress();
    }

    private CheckBox caja(int id) {
        return (CheckBox) pantalla.findViewById(id);
    }

    private List<String> comandos() {
        List<String> l = new ArrayList<String>();
        // Collects the cmd parameter of every request the camera received, in order, so tests can
        // check whether a command was sent and how often.
        for (Map<String, String> m : camara.recibidos()) l.add(m.get("cmd"));
        return l;
    }

    /** A user choosing an item of the IR LED spinner: touch it, then pick the item. */
    private void elegirInfrarrojo(int posicion) {
        Spinner sp = (Spinner) pantalla.findViewById(R.id.spinner1);
        long t = SystemClock.uptimeMillis();
        // A touch down followed by a cancel before setSelection make the change look like a user's
        // pick to the spinner. Idling the main looper for a second then runs the selection
        // callback and anything it posts.
        sp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        sp.setSelection(posicion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TimePicker reloj(int id) {
        return (TimePicker) pantalla.findViewById(id);
    }

    @Test
    public void muestraLosAjustesDeLaCamaraYAplicaLosCambios() throws Exception {
        abrir();
        assertEquals(pantalla.getString(R.string.config_camara1), ((TextView) pantalla.findViewById(R.id.lbTituloConfig)).getText().toString());
        // Later assertions show that seekBar1 is brightness, seekBar2 contrast, seekBar5 hue and
        // seekBar3 saturation; these are the camera's starting values.
        assertEquals(50, barra(R.id.seekBar1));
        assertEquals(48, barra(R.id.seekBar2));
        assertEquals(50, barra(R.id.seekBar5));
        assertEquals(52, barra(R.id.seekBar3));
        assertEquals(40, barra(R.id.seekBar4));
        assertEquals("Auto", ((Spinner) pantalla.findViewById(R.id.spinner1)).getSelectedItem());
        // Automatic IR mode hides both the schedule block and the LED toggle.
        assertEquals(View.GONE, pantalla.findViewById(R.id.ly_programado_1).getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.toggleButton1).getVisibility());
        assertFalse(caja(R.id.checkBox0).isChecked());
        assertFalse(caja(R.id.checkBox1).isChecked());
        assertTrue(caja(R.id.checkBox2).isChecked());

        ((SeekBar) pantalla.findViewById(R.id.seekBar1)).setProgress(70);
        ((SeekBar) pantalla.findViewById(R.id.seekBar2)).setProgress(30);
        // Each click flips its box. The first two turn on, giving isMirror and isFlip 1, and the
        // third turns off, giving isEnableAudio 0.
        caja(R.id.checkBox0).performClick();
        caja(R.id.checkBox1).performClick();
        caja(R.id.checkBox2).performClick();
        aplicar();

        assertEquals("70", camara.valor("brightness"));
        assertEquals("30", camara.valor("contrast"));
        assertEquals("1", camara.valor("isMirror"));
        assertEquals("1", camara.valor("isFlip"));
        assertEquals("0", camara.valor("isEnableAudio"));
        // Hue and IR settings were not touched, so their commands must not be sent at all.
        assertFalse(comandos().contains("setHue"));
        assertFalse(comandos().contains("setInfraLedConfig"));
        // the preview picture is fetched again after applying
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                // indexOf being lower than lastIndexOf means snapPicture2 appears at least twice:
                // once on opening and again after applying.
                return comandos().indexOf("snapPicture2") < comandos().lastIndexOf("snapPicture2");
            }
        });
    }

    @Test
    public void infrarrojoProgramadoValidaElHorarioYManualEnciendeElLed() throws Exception {
        // Mode 2 makes the screen open in the scheduled IR mode.
        camara.fijar("mode", "2");
        abrir();
        assertEquals("Programado", ((Spinner) pantalla.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.ly_programado_1).getVisibility());
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.ly_programado_2).getVisibility());
        // The schedule shown is 20:00 to 06:30, taken from the camera's first schedule slot.
        assertEquals(20, (int) reloj(R.id.timePicker1).getCurrentHour());
        assertEquals(0, (int) reloj(R.id.timePicker1).getCurrentMinute());
        assertEquals(6, (int) reloj(R.id.timePicker2).getCurrentHour());
        assertEquals(30, (int) reloj(R.id.timePicker2).getCurrentMinute());

        // "to" hour before "from", then same hour with earlier minutes: refused, nothing sent
        reloj(R.id.timePicker2).setCurrentHour(7);
        // From 20:00 to 07:30 counts as ending before it starts, so apply is refused.
        aplicar();
        assertEquals(pantalla.getString(R.string.valida_hora_desde_hasta), ShadowToast.getTextOfLatestToast());
        // 20:30 to 20:10 is the same hour with fewer minutes. ShadowToast.reset clears earlier
        // toasts so the next assertion sees only the new one.
        reloj(R.id.timePicker1).setCurrentMinute(30);
        reloj(R.id.timePicker2).setCurrentHour(20);
        reloj(R.id.timePicker2).setCurrentMinute(10);
        ShadowToast.reset();
        aplicar();
        assertEquals(pantalla.getString(R.string.valida_hora_desde_hasta), ShadowToast.getTextOfLatestToast());
        assertFalse(comandos().contains("setScheduleInfraLedConfig"));
        // The end hour still reads 6, which shows that neither refused apply reached the camera.
        assertEquals("6", camara.valor("endHour0"));

        reloj(R.id.timePicker2).setCurrentHour(23);
        reloj(R.id.timePicker2).setCurrentMinute(15);
        ShadowToast.reset();
        aplicar();
        // No toast at all: 20:30 to 23:15 is accepted and all four schedule values reach the
        // camera.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("20", camara.valor("startHour0"));
        assertEquals("30", camara.valor("startMin0"));
        assertEquals("23", camara.valor("endHour0"));
        assertEquals("15", camara.valor("endMin0"));

        // Position 1 is Manual: the LED toggle appears and the schedule block hides.
        elegirInfrarrojo(1);
        ToggleButton led = (ToggleButton) pantalla.findViewById(R.id.toggleButton1);
        assertEquals(View.VISIBLE, led.getVisibility());
        assertEquals(View.GONE, pantalla.findViewById(R.id.ly_programado_1).getVisibility());
        // Turning the LED on and applying sends mode 1 with infraLedState 1.
        led.performClick();
        aplicar();
        assertEquals("1", camara.valor("mode"));
        assertEquals("1", camara.valor("infraLedState"));

        // everything applied: back closes without asking
        pantalla.onBackPressed();
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void resetVistaFocoYSalirConCambiosSinAplicar() throws Exception {
        // The preset values differ from the defaults so the reset below is visible: brightness 90
        // and hue 10, with IR in Manual and the LED on.
        camara.fijar("brightness", "90");
        camara.fijar("hue", "10");
        camara.fijar("mode", "1");
        camara.fijar("infraLedState", "1");
        abrir();
        assertEquals(90, barra(R.id.seekBar1));
        assertEquals(10, barra(R.id.seekBar5));
        assertEquals("Manual", ((Spinner) pantalla.findViewById(R.id.spinner1)).getSelectedItem());
        assertTrue(((ToggleButton) pantalla.findViewById(R.id.toggleButton1)).isChecked());

        // button2 resets the image settings: the camera receives resetImageSetting and its values
        // return to 50. The bars are reloaded from the camera, with contrast back at 48.
        pantalla.findViewById(R.id.button2).performClick();
        esperarDialogo();
        assertTrue(comandos().contains("resetImageSetting"));
        assertEquals("50", camara.valor("brightness"));
        assertEquals("50", camara.valor("hue"));
        assertEquals(50, barra(R.id.seekBar1));
        assertEquals(50, barra(R.id.seekBar5));
        assertEquals(48, barra(R.id.seekBar2));

        // tapping the preview opens the saved picture in a viewer
        pantalla.findViewById(R.id.imgVista).performClick();
        esperarDialogo();
        Intent ver = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        // The viewer intent carries a file URI. The file must exist and be named vista plus
        // fourteen digits, the length of a yyyyMMddHHmmss stamp, inside the VideoSmart folder.
        File foto = new File(ver.getData().getPath());
        assertTrue(foto.isFile());
        assertTrue(foto.getName().matches("vista\\d{14}\\.jpg"));
        assertEquals("VideoSmart", foto.getParentFile().getName());

        // imageButton9 opens the focus help screen, which is identified by its toolbar subtitle.
        pantalla.findViewById(R.id.imageButton9).performClick();
        Intent foco = shadowOf(pantalla).getNextStartedActivity();
        assertEquals(FocoCam.class.getName(), foco.getComponent().getClassName());
        FocoCam focoCam = Robolectric.buildActivity(FocoCam.class, foco).setup().get();
        assertEquals(focoCam.getString(R.string.foco), ((Toolbar) focoCam.findViewById(R.id.miToolbar)).getSubtitle());

        ((SeekBar) pantalla.findViewById(R.id.seekBar3)).setProgress(80);
        // Saturation was changed to 80 but not applied, so back asks for confirmation instead of
        // closing.
        pantalla.onBackPressed();
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pantalla.getString(R.string.dialog_confirma_salir), shadowOf(pregunta).getMessage().toString());
        // The negative button keeps the screen open; idling the looper lets any posted work run
        // before the check.
        pregunta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pantalla.isFinishing());
        pantalla.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming closes the screen. Saturation on the camera is still 52 because leaving does
        // not apply the pending change.
        assertTrue(pantalla.isFinishing());
        assertEquals("52", camara.valor("saturation"));
    }

    @Test
    public void camaraQueNoRespondeAvisaYCierra() throws Exception {
        // The screen is opened directly with a camera address where nothing answers. It must show
        // the error toast and finish on its own.
        Intent intent = new Intent().putExtra("miCam", "127.0.0.7:88").putExtra("nroCam", "1");
        pantalla = Robolectric.buildActivity(Configuracion.class, intent).setup().get();
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return pantalla.isFinishing();
            }
        });
        assertEquals(pantalla.getString(R.string.error_camara), ShadowToast.getTextOfLatestToast());
    }
}
