/*
 * Tests the menu of phone folders and the file lists it opens. Each panel starts
 * ListaVideosDescargados with an int extra "tipo": 1 downloaded, 2 recorded, 3 captures, 4 request
 * folders, and 5 for one request folder given in "ruta". The list must show its folder's files and
 * open a tapped file with an ACTION_VIEW intent. Files are created empty on external storage, and
 * the last test turns on activity checking so that no app resolves the view intent and a toast is
 * expected instead.
 */
package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.lorverio.efivideosmart.clases.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLConnection;

/** Job 12: the phone's files (downloaded videos, request folders, live recordings, captures). */
@RunWith(RobolectricTestRunner.class)
public class ListadoItermedioTest {

    private ListadoItermedio menu;

    /** Taps a panel and opens the list it asks for. */
    private ListaVideosDescargados panel(int id, int tipo) {
        // The click must queue exactly the list activity with the expected tipo; the list is then
        // built from that intent so it gets the extras.
        menu.findViewById(id).performClick();
        Intent i = shadowOf(menu).getNextStartedActivity();
        assertEquals(ListaVideosDescargados.class.getName(), i.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing extra fails against any expected type from 1 to
        // 5.
        assertEquals(tipo, i.getIntExtra("tipo", 0));
        return Robolectric.buildActivity(ListaVideosDescargados.class, i).setup().get();
    }

    /** Checks the list shows only the file, and that tapping it asks to open it. */
    private void abreElArchivo(ListaVideosDescargados lista, File archivo) {
        ListView lv = (ListView) lista.findViewById(R.id.lv_videos_descargados);
        // The list must hold exactly this one file, shown by its name without the path.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(archivo.getName(), lv.getAdapter().getItem(0));
        lv.performItemClick(null, 0, 0);
        Intent ver = shadowOf(lista).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.fromFile(archivo), ver.getData());
        // The type must equal what URLConnection guesses from the file name, e.g. image/jpeg for
        // the .jpg capture.
        assertEquals(URLConnection.guessContentTypeFromName(Uri.fromFile(archivo).toString()), ver.getType());
    }

    /**
     * mkdirs and createNewFile just return false when the folder or file already exists, so a
     * second call leaves both as they are.
     */
    private static File archivo(File carpeta, String nombre) throws Exception {
        carpeta.mkdirs();
        File f = new File(carpeta, nombre);
        f.createNewFile();
        return f;
    }

    @Test
    public void cadaPanelListaSuCarpetaYAbreSusArchivos() throws Exception {
        // Only the root is created, so the downloads folder does not exist yet when its panel
        // first opens.
        File raiz = new File(Environment.getExternalStorageDirectory(), "VideoSmart");
        raiz.mkdirs();
        menu = Robolectric.buildActivity(ListadoItermedio.class).setup().get();

        // a missing folder is created and listed empty
        ListView vacia = (ListView) panel(R.id.videodescargados, 1).findViewById(R.id.lv_videos_descargados);
        // With its folder missing, the downloads panel shows an empty list and creates the folder.
        assertEquals(0, vacia.getAdapter().getCount());
        assertTrue(new File(raiz, "VideosDescargados").isDirectory());

        // The files are added after the menu exists, and each list is built fresh from its panel,
        // so they show up.
        File video = archivo(new File(raiz, "VideosDescargados"), "schedule_20240309_080000.avi");
        File grabado = archivo(new File(raiz, "VideosGrabados"), "video20240309100000.mjpeg");
        File captura = archivo(new File(raiz, "Capturas"), "captura20240309100000.jpg");
        abreElArchivo(panel(R.id.videodescargados, 1), video);
        abreElArchivo(panel(R.id.videoGrabados, 2), grabado);
        abreElArchivo(panel(R.id.capturasrealizadas, 3), captura);
    }

    @Test
    public void unaCarpetaDePeticionAbreSusVideos() throws Exception {
        // The request folder under Util.pathStorage is named by camera, start and end, and panel 4
        // lists such folders by name.
        File carpeta = new File(Util.pathStorage, "MOVIL101-CAM01 09-03-2024 08:00 - 09-03-2024 08:20");
        File video = archivo(carpeta, "schedule_20240309_080000.avi");
        menu = Robolectric.buildActivity(ListadoItermedio.class).setup().get();

        ListaVideosDescargados peticiones = panel(R.id.videosPeticiones, 4);
        ListView lv = (ListView) peticiones.findViewById(R.id.lv_videos_descargados);
        int fila = -1;
        // The folder is found by name because other folders may sit beside it; fila stays -1 if it
        // is absent.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (carpeta.getName().equals(lv.getAdapter().getItem(i))) fila = i;
        lv.performItemClick(null, fila, fila);
        Intent i = shadowOf(peticiones).getNextStartedActivity();
        // Tapping a request folder opens tipo 5 with the folder path in "ruta".
        assertEquals(5, i.getIntExtra("tipo", 0));
        assertEquals(carpeta.getPath(), i.getStringExtra("ruta"));
        abreElArchivo(Robolectric.buildActivity(ListaVideosDescargados.class, i).setup().get(), video);
    }

    @Test
    public void sinAplicacionQueAbraElArchivoAvisaYSigue() throws Exception {
        File raiz = new File(Environment.getExternalStorageDirectory(), "VideoSmart");
        archivo(new File(raiz, "VideosGrabados"), "video20240309100000.mjpeg");
        archivo(new File(raiz, "Capturas"), "captura20240309100000.jpg");
        File carpeta = new File(Util.pathStorage, "MOVIL101-CAM01 09-03-2024 08:00 - 09-03-2024 08:20");
        archivo(carpeta, "schedule_20240309_080000.avi");
        // With activity checking on, startActivity throws for any intent no activity resolves, and
        // the lists must turn that into a toast and go on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu = Robolectric.buildActivity(ListadoItermedio.class).setup().get();
        // The tipo 5 list is started directly with the folder path, in the form the request panel
        // uses.
        Intent peticion = new Intent(menu, ListaVideosDescargados.class).putExtra("ruta", carpeta.getPath()).putExtra("tipo", 5);

        ListaVideosDescargados[] listas = {panel(R.id.videoGrabados, 2), panel(R.id.capturasrealizadas, 3),
                Robolectric.buildActivity(ListaVideosDescargados.class, peticion).setup().get()};
        // The recorded video and the request video give the player hint; the capture gives the
        // generic no-app message.
        int[] avisos = {R.string.instalar_vlc, R.string.sin_app_abrir, R.string.instalar_vlc};
        // Each list holds one file, so position 0 taps that file.
        for (int i = 0; i < 3; i++) {
            ((ListView) listas[i].findViewById(R.id.lv_videos_descargados)).performItemClick(null, 0, 0);
            // Only the latest toast is read, so each list is checked right after its own tap.
            assertEquals(menu.getString(avisos[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
