/*
 * Stand-in for the phone that hosts the app, used by the start command (README): it starts the
 * router and camera stand-ins from stubs/data, then runs the app's launcher screen under
 * Robolectric and does only the host's part (Wi-Fi DHCP gateway 127.0.0.1, Wi-Fi connected, the
 * app's home time zone). It prints what the screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class Anfitrion {

    public static final File DATOS = new File("stubs/data");
    public static Router router;
    public static Camara[] camaras;

    public static void main(String[] args) throws Exception {
        iniciarDispositivos();
        Result r = new JUnitCore().run(Request.method(Anfitrion.class, "pantallaPrincipal"));
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.out.println(f.getTrace());
        detenerDispositivos();
        // exec:java would otherwise wait for the app's idle worker threads
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Starts the router on 127.0.0.1:8728 and the two cameras on 127.0.0.2 and 127.0.0.3. */
    public static synchronized void iniciarDispositivos() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"));
        detenerDispositivos();
        router = new Router("127.0.0.1", 8728, new File(DATOS, "router.txt"));
        router.start();
        camaras = new Camara[]{new Camara("127.0.0.2", new File(DATOS, "camara1")), new Camara("127.0.0.3", new File(DATOS, "camara2"))};
        for (Camara c : camaras) c.start();
    }

    public static synchronized void detenerDispositivos() throws Exception {
        if (router != null) router.close();
        if (camaras != null) for (Camara c : camaras) c.close();
        router = null;
        camaras = null;
    }

    /** The phone's Wi-Fi: DHCP gateway 127.0.0.1 (the router stand-in) and the connection state. */
    public static void wifi(boolean conectado) {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MOVIL");
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo.State estado = conectado ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(conectado ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, estado));
    }

    /** Lets the main looper run until the condition holds (work on other threads posts back to it). */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("La pantalla no llegó al estado esperado");
    }

    /** The text of every TextView in a row of a list. */
    public static String textoFila(ListView lista, int fila) {
        ListAdapter a = lista.getAdapter();
        return textos(a.getView(fila, null, lista)).trim();
    }

    /** How many of the row's five signal bars are lit (opaque), as the user sees the meter. */
    public static int barras(View fila) {
        int encendidas = 0;
        for (int i = 1; i <= 5; i++) {
            View barra = fila.findViewById(fila.getResources().getIdentifier("level" + i, "id", fila.getContext().getPackageName()));
            if (((android.graphics.drawable.ColorDrawable) barra.getBackground()).getAlpha() == 255) encendidas++;
        }
        return encendidas;
    }

    static String textos(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(textos(g.getChildAt(i)));
        }
        return sb.toString();
    }

    @Test
    public void pantallaPrincipal() throws Exception {
        wifi(true);
        Class<?> clase = Class.forName("com.lorverio.efivideosmart.MainActivity");
        final Activity pantalla = Robolectric.buildActivity(clase.asSubclass(Activity.class)).setup().get();
        final int idLista = pantalla.getResources().getIdentifier("listCamaras", "id", pantalla.getPackageName());
        final ListView lista = (ListView) pantalla.findViewById(idLista);
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return lista.getAdapter() != null || ShadowToast.getLatestToast() != null || (d != null && !d.isShowing());
            }
        });
        android.support.v7.app.ActionBar barra = ((AppCompatActivity) pantalla).getSupportActionBar();
        System.out.println("Título: " + barra.getTitle());
        System.out.println("Subtítulo: " + barra.getSubtitle());
        if (lista.getAdapter() != null) {
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                System.out.println("Cámara " + (i + 1) + ": " + textoFila(lista, i) + " (señal " + barras(lista.getAdapter().getView(i, null, lista)) + " de 5 barras)");
            }
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        if (alerta != null && alerta.isShowing()) System.out.println("Diálogo: " + shadowOf(alerta).getMessage());
    }
}
