/*
 * Drives LiveView under Robolectric against the cameras that Anfitrion starts before each test and
 * stops after it. Each test reaches the live view the way a user does. MenuInicioTest.abrir builds
 * the camera menu, a click on imageButton8 records the next activity intent, and that intent
 * builds LiveView. esperarVivo advances the main looper in 500 ms steps inside Anfitrion.esperar,
 * so the picture refresh interval passes on Robolectric's clock. The tests then check the shown
 * picture, the saved capture, the growing video file, the toast when no camera answers, and the
 * password dialog that stops a 4G camera from opening.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.efivideosmart.clases.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.Anfitrion;

/** Job 9: live view, capture and recording; the daily password for 4G cameras. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Before
    public void iniciar() throws Exception {
        Anfitrion.iniciarDispositivos();
    }

    @After
    public void detener() throws Exception {
        Anfitrion.detenerDispositivos();
    }

    /** Lets the refresh interval pass until the condition holds. */
    private static void esperarVivo(final Callable<Boolean> condicion) throws Exception {
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each check first moves the main looper's clock on by 500 ms and runs whatever
                // falls due, so LiveView's timed refresh callbacks can run before the condition is
                // read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condicion.call();
            }
        });
    }

    /** The only file in a folder of VideoSmart (the test phone starts each test with empty storage). */
    private static File unico(String carpeta) {
        // listFiles gives null for a folder that was never created, so a missing folder fails here
        // with a NullPointerException rather than on the count.
        File[] archivos = new File(Util.MI_RUTA + carpeta).listFiles();
        assertEquals(1, archivos.length);
        return archivos[0];
    }

    @Test
    public void camaraLocalMuestraCapturaYGraba() throws Exception {
        MenuInicio menu = MenuInicioTest.abrir("127.0.0.2", "MOVIL101-CAM01");
        menu.findViewById(R.id.imageButton8).performClick();
        // setup() runs the whole create, start and resume sequence, and resume is where the
        // snapshot requests begin.
        ActivityController<LiveView> control = Robolectric.buildActivity(LiveView.class, shadowOf(menu).getNextStartedActivity()).setup();
        LiveView vivo = control.get();
        // the camera gets a second request only once the first picture is on screen
        esperarVivo(new Callable<Boolean>() {
            public Boolean call() {
                return MenuInicioTest.cuenta(Anfitrion.camaras[0], "snapPicture2") >= 2;
            }
        });
        // A drawable on img_vivo shows that the first snapshot was decoded and displayed.
        assertNotNull(((ImageView) vivo.findViewById(R.id.img_vivo)).getDrawable());

        // No wait follows the click, so the capture must already be on storage when performClick
        // returns.
        vivo.findViewById(R.id.btn_capturar).performClick();
        final byte[] foto = Files.readAllBytes(new File(Anfitrion.DATOS, "camara1/picture.jpg").toPath());
        // Byte-for-byte equality with the camera's picture.jpg means the capture is stored exactly
        // as received.
        assertArrayEquals(foto, Files.readAllBytes(unico("Capturas").toPath()));

        vivo.findViewById(R.id.btn_grabar).performClick();
        // unico runs right after the click, so the video file must exist before any frame is
        // appended.
        final File video = unico("VideosGrabados");
        // The test waits for one picture's worth of bytes and then for two, which shows that the
        // file keeps growing with new snapshots. For example, a 20,000-byte picture means waiting
        // for 20,000 bytes and then for 40,000.
        for (final int cuadros : new int[]{1, 2}) {
            esperarVivo(new Callable<Boolean>() {
                public Boolean call() {
                    return video.length() >= cuadros * foto.length;
                }
            });
        }
        // Pausing runs onPause while the cameras are still up, before detener stops them.
        control.pause();
    }

    @Test
    public void sinCamaraAvisaYNoCaptura() throws Exception {
        Anfitrion.camaras[0].close();
        MenuInicio menu = MenuInicioTest.abrir("127.0.0.2", "MOVIL101-CAM01");
        menu.findViewById(R.id.imageButton8).performClick();
        LiveView vivo = Robolectric.buildActivity(LiveView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        esperarVivo(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("No es posible visualizar", ShadowToast.getTextOfLatestToast());
        // Clearing the first toast means the next assertion can only pass on a toast raised by the
        // capture click.
        ShadowToast.reset();
        vivo.findViewById(R.id.btn_capturar).performClick();
        assertEquals("No es posible visualizar", ShadowToast.getTextOfLatestToast());
        // Without a picture, the capture must not even create the Capturas folder.
        assertFalse(new File(Util.MI_RUTA + "Capturas").exists());
    }

    @Test
    public void camara4GPideLaContraseniaDelDia() throws Exception {
        // A non-empty nombre4G marks the camera as 4G, whereas MenuInicioTest.abrir passes an
        // empty one.
        Intent intent = new Intent().putExtra("nombre4G", "4G Bus 1").putExtra("nombreID", "cam 4G")
                .putExtra("ipCam", "127.0.0.2").putExtra("puerto", "88");
        intent.setClassName("com.lorverio.efivideosmart", MenuInicio.class.getName());
        final MenuInicio menu = Robolectric.buildActivity(MenuInicio.class, intent).setup().get();
        // The test waits for textView7 to show a name, so the click lands on a menu that has
        // finished loading.
        Anfitrion.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) menu.findViewById(R.id.textView7)).getText().length() > 0;
            }
        });
        menu.findViewById(R.id.imageButton8).performClick();
        // For a 4G camera the click opens a password dialog instead of starting LiveView.
        AlertDialog pedido = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pedido.findViewById(R.id.et_password)).setText("clave-equivocada");
        MenuInicioTest.aceptar(pedido);

        // A wrong password yields a new dialog with this message, starts no activity and sends not
        // a single snapshot request to the camera.
        assertEquals("Contraseña incorrecta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(0, MenuInicioTest.cuenta(Anfitrion.camaras[0], "snapPicture2"));
    }
}
