package com.lorverio.efivideosmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.lorverio.efivideosmart.clases.ItemMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreConMenuLateralYAvisaSinWifi() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView menu = (ListView) activity.findViewById(R.id.list_view);
        String[] esperados = {"Descargas", "Activar descarga automática", "Peticiones", "Verificar grabando", "Historial"};
        assertEquals(esperados.length, menu.getAdapter().getCount());
        for (int i = 0; i < esperados.length; i++) {
            assertEquals(esperados[i], ((ItemMenu) menu.getAdapter().getItem(i)).getTitle());
        }

        AlertDialog alerta = null;
        for (int i = 0; i < 100 && alerta == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            alerta = ShadowAlertDialog.getLatestAlertDialog();
            if (alerta == null) Thread.sleep(50);
        }
        assertNotNull(alerta);
        assertEquals(activity.getString(R.string.requiere_conexion_internet), shadowOf(alerta).getMessage().toString());
    }
}
