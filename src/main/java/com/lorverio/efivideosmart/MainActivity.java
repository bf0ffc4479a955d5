/*
 * Finds cameras on the Wi-Fi network behind the DHCP gateway and lists them, with a side drawer
 * that opens other screens and turns the automatic download service on or off. On every resume or
 * refresh tap, actualizarListado reads the gateway address and runs RecuperarCamarasConectadas on
 * a thread pool. That task's background step connects to the gateway through ApiConn and collects
 * DHCP leases, wireless registrations and the ppp-out1 address. It then matches leases to radios
 * by MAC, asks each candidate for its name over HTTP on port 88, and saves names it has not seen
 * before through Controlador. Results go into the static listadoCamaras, which both the list
 * adapter and the click handler read by position. The drawer's download item is rebuilt by
 * actualizarItemMenuLateral from the service state, the stored active flag and isDesactivando, and
 * FinalizarProceso waits on that flag before stopping the service.
 */
package com.lorverio.efivideosmart;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Camara;
import com.lorverio.efivideosmart.clases.Dhcp;
import com.lorverio.efivideosmart.clases.ItemMenu;
import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.Radio;
import com.lorverio.efivideosmart.clases.SharedPreference;
import com.lorverio.efivideosmart.clases.TablaCamaras;
import com.lorverio.efivideosmart.clases.Util;
import com.lorverio.efivideosmart.servicios.ServicioDescargaAutomatica;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import libAPI.ApiConn;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends ActionBarActivity{

    /**
     * Milliseconds passed to InetAddress.isReachable in existePing; a gateway that does not answer
     * within this time is treated as absent and the ApiConn queries are skipped.
     */
    private static final int TIMEOUT = 5000;
    private WifiManager wifi;
    private DhcpInfo vdhcp;
    private ImageButton fabBtnActualizar;
    private RelativeLayout reLaMenu;
    private SharedPreference instShared;
    RecuperarCamarasConectadas asynkTask;
    private List<Dhcp> listaDhcp = new ArrayList<Dhcp>();
    private List<Radio> listaRadio = new ArrayList<Radio>();
    /**
     * Shared between the background scan, which clears and fills it, and the UI thread, which
     * builds the adapter from it and reads it by click position.
     */
    public static List<Camara> listadoCamaras = new ArrayList<Camara>();
    private List<TablaCamaras> listcamaras= new ArrayList<TablaCamaras>();
    private AdaptadorCamara adaptador;
    private Controlador controlador;
    private ListView listView;
    private DrawerLayout drawerLayout;
    private ImageView imgHeader;
    /**
     * Position of the last tapped camera, or -1 when none; onResume resets it after starting a new
     * scan.
     */
    public static int mSelectedItem = -1;
    private ListView listCamaras;
    /**
     * True from the moment a stop is requested until FinalizarProceso finishes; while set, the
     * drawer shows the "deactivating" label instead of the "deactivate" one.
     */
    private  boolean isDesactivando = false;
    private int puertoEfibus = Util.MI_PUERTO;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init has to run before getInstance, or the controller used by the scan to store camera
        // names is not set up.
        Controlador.init(this);
        controlador = Controlador.getInstance();
        // Must exist before recuperarIP on the next line, which writes the gateway through it, and
        // before actualizarItemMenuLateral, which reads the stored active flag.
        instShared = new SharedPreference(getApplicationContext());
        // Only an initial value: actualizarListado replaces it with a fresh task before running,
        // because an AsyncTask instance can execute once.
        asynkTask = new RecuperarCamarasConectadas(recuperarIP());
        listCamaras = (ListView) findViewById(R.id.listCamaras);
        fabBtnActualizar = (ImageButton) findViewById(R.id.fab_btn_actualizar);
        reLaMenu = (RelativeLayout) findViewById(R.id.mi_menu);
        imgHeader = (ImageView) findViewById(R.id.img_header);

        listView = (ListView)findViewById(R.id.list_view);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        // The header image is shown only in portrait; landscape and any other orientation hide it.
        switch(getResources().getConfiguration().orientation){
            case Configuration.ORIENTATION_PORTRAIT:
                imgHeader.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                imgHeader.setVisibility(View.GONE);
                break;
            default:
                imgHeader.setVisibility(View.GONE);
        }
        // Runs after listView is found, because it sets the menu adapter on that list.
        actualizarItemMenuLateral();
        getSupportActionBar().setSubtitle(getResources().getString(R.string.tit_main_listado));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_menu_white_24dp));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {


                // Positions follow the order in which actualizarItemMenuLateral adds items: 0
                // downloads, 1 automatic download toggle, 2 requests, 3 recording check, 4
                // recording history.
                switch (position) {
                    case 0:
                        startActivity(new Intent(MainActivity.this,ListadoItermedio.class));
                        break;
                    case 1:
                        // Activando o desactivando el servicio de descarga
                        ItemMenu item =  (ItemMenu)parent.getItemAtPosition(position);
                        // While a stop is in progress the item's title is the "deactivating" text,
                        // and a tap only shows a toast, so no second start or stop is issued
                        // before FinalizarProceso ends.
                        if(!item.getTitle().equals(getResources().getString(R.string.menu_desactivando_descarga_automatica))){
                            iniciarDetenerServicioDescargaAutomática();
                            actualizarItemMenuLateral();
                        }else{
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.menu_desactivando_descarga_automatica),Toast.LENGTH_LONG).show();
                        }

                        break;
                    case 2:
                        startActivity(new Intent(MainActivity.this,ListadoPeticiones.class));
                        break;
                    case 3:
                        startActivity(new Intent(MainActivity.this,VerificarGrabando.class));
                        break;
                    case 4:
                        startActivity(new Intent(MainActivity.this,HistorialGrabando.class));
                        break;
                    default:
                        break;
                }

                drawerLayout.closeDrawers();
            }

            /**
             * Iniciar o desactivar el servicio segun el estado en el que se encuentre
             */
            private void iniciarDetenerServicioDescargaAutomática() {
                // If the service is not running, it is started and the stored active flag is set
                // to true. Otherwise the service is asked by broadcast to finish, the menu
                // switches to "deactivating", and FinalizarProceso waits until the flag is false
                // before calling stopService.
                if(!isMyServiceRunning(ServicioDescargaAutomatica.class)){
                    Intent startIntent = new Intent(MainActivity.this,
                            ServicioDescargaAutomatica.class);
                    startService(startIntent);
                    SharedPreference instShared = new SharedPreference(getApplicationContext());
                    instShared.actualizarEstadoIsProcesoActivo(true);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.activacion_exitosa), Toast.LENGTH_LONG).show();
                }else{
                    sendBroadcast(new Intent(Util.BROADCAST_ACTION_FINZALIZAR_PROCESO));

                    isDesactivando = true;
                    actualizarItemMenuLateral();
                    new FinalizarProceso(instShared).execute();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.desactivando_proceso), Toast.LENGTH_LONG).show();
                }
            }

            // Scans every running service and returns true on the first whose class name equals
            // the given class's fully qualified name; the same check exists as an activity method
            // for use outside this listener.
            private boolean isMyServiceRunning(Class<?> serviceClass) {
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
                return false;
            }



        });


        fabBtnActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizarListado();
            }
        });


        listCamaras.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The catch covers a position beyond the current list, for example if a new scan
                // has just cleared listadoCamaras, and shows an error toast instead.
                try {
                    Camara itemValue = listadoCamaras.get(position);
                    mSelectedItem = position;
                    // Redraws the rows after mSelectedItem changes.
                    adaptador.notifyDataSetChanged();
                    Intent intent = new Intent(MainActivity.this,MenuInicio.class);
                    // The 4G name is sent empty and the port as the string "88", the same port
                    // recuperarNombreCamara uses to query the camera.
                    intent.putExtra("nombre4G", "");
                    intent.putExtra("nombreID", itemValue.getNombreID());
                    intent.putExtra("ipCam",itemValue.getIpCam());
                    intent.putExtra("puerto","88");

                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_camara), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Rebuilds all five items on each call. The second item depends on state: with the service not
     * running it reads "activate"; with it running, the stored flag active and no stop pending it
     * reads "deactivate"; in every other case it reads "deactivating". A new AdaptadorMenu is set
     * each time.
     */
    private void actualizarItemMenuLateral() {
        listadoMenu.clear();
        listadoMenu.add(new ItemMenu(R.drawable.ic_folder_open_black_24dp, getResources().getString(R.string.menu_descargas)));
        if(!isMyServiceRunning(ServicioDescargaAutomatica.class)){
            listadoMenu.add(new ItemMenu(R.drawable.ic_cloud_download_black_24dp, getResources().getString(R.string.menu_activar_descarga_automatica)));
        }else{
            if( instShared.isProcesoActivo() && !isDesactivando){
                listadoMenu.add(new ItemMenu(R.drawable.ic_acti_descarga_desactivada_24dp, getResources().getString(R.string.menu_desactivar_descarga_automatica)));
            }else{
                listadoMenu.add(new ItemMenu(R.drawable.ic_acti_descarga_desactivada_24dp, getResources().getString(R.string.menu_desactivando_descarga_automatica)));
            }

        }
        listadoMenu.add(new ItemMenu(R.drawable.ic_assignment_black_24dp, getResources().getString(R.string.menu_peticiones)));
        listadoMenu.add(new ItemMenu(R.drawable.ic_check_circle_black_24dp, getResources().getString(R.string.menu_check_rec)));
        listadoMenu.add(new ItemMenu(R.drawable.ic_playlist_add_check_black_24dp, getResources().getString(R.string.menu_historial_rec)));

        listView.setAdapter(new AdaptadorMenu(this, listadoMenu));
    }

    /**
     * Initialised when the object is built, before onCreate runs, so it is ready when
     * actualizarItemMenuLateral is first called.
     */
    private List<ItemMenu> listadoMenu = new ArrayList<>();

    //metodo para barra.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //Servicio
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Opens the 4G screen; an exception from startActivity is only printed.
        if (id == R.id.action_camara_4g) {
           try{
                Intent h = new Intent(this, CuatroG.class);
                startActivity(h);
            }catch (Exception e){
               e.printStackTrace();
            }

        } else if (id == android.R.id.home){
            if(drawerLayout.isDrawerOpen(reLaMenu)){
                drawerLayout.closeDrawers();
            }else{
                drawerLayout.openDrawer(reLaMenu);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen starts a new scan; the selection is cleared afterwards.
        actualizarListado();
        mSelectedItem = -1;
    }

    /**
     * Skips the scan when the gateway string is null or empty. Each call builds its own pool (60
     * core threads, at most 80, 10 s keep-alive, a queue holding 80). Calling shutdown right after
     * submitting lets the submitted task finish and then lets the threads exit.
     */
    private void actualizarListado() {
        String ip = recuperarIP();
        if(ip != null && ip.length()>0){
            int corePoolSize = 60;
            int maximumPoolSize = 80;
            int keepAliveTime = 10;
            try {
                BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
                Executor threadPoolExecutor = new ThreadPoolExecutor(
                        corePoolSize,
                        maximumPoolSize,
                        keepAliveTime,
                        TimeUnit.SECONDS,
                        workQueue
                );
                // A new instance is needed because an AsyncTask runs only once; the field is
                // replaced so the cancel button reaches the task that is actually running.
                asynkTask = null;
                asynkTask =  new RecuperarCamarasConectadas(ip);
                asynkTask.executeOnExecutor(threadPoolExecutor, new Void[0]);
                ((ThreadPoolExecutor) threadPoolExecutor).shutdown();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private String recuperarIP() {
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        vdhcp = wifi.getDhcpInfo();
        String ip = FormatIP(vdhcp.gateway);
        Log.e("MainRed","IP gateway "+ip);
        instShared.setPuertaEnlace(ip);
        instShared.setIpReal(getResources().getString( R.string.sin_conexion));

        return ip;
    }

    private String FormatIP(int IpAddress) {
        return Formatter.formatIpAddress(IpAddress);

    }

    /**
     * Returns true only when the Wi-Fi network info exists and reports connected; a null manager
     * or null info gives false.
     */
    protected Boolean conectadoWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null)
                if (info.isConnected()) {
                    return true;
                }
        }
        return false;
    }


    /**
     * Valida si existe un ping con una direccion ip enviada por parametro
     * */
    private boolean existePing(String ip){
        // Any failure leaves the result false. If name resolution throws, in stays null, and the
        // exception from isReachable is caught by the second catch.
        boolean existe = false;
        InetAddress in = null;
        try{
            in = InetAddress.getByName(ip);
        }catch(UnknownHostException u){ }catch(Exception e){}
        try{
            existe = in.isReachable(TIMEOUT);
        }catch(IOException io){}catch(Exception e){}
        return existe;
    }

    /**
     * Decides isConexion on the UI thread in onPreExecute; doInBackground and onPostExecute then
     * branch on it.
     */
    public class RecuperarCamarasConectadas extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog = null;
        private String ipGateway ;
        boolean isConexion = true;
        public RecuperarCamarasConectadas(String ipGateway) {
            this.ipGateway = ipGateway;
        }

        @Override
        protected void onPreExecute() {
            // Every way this task ends calls Pantalla.liberarPantalla to pair with this call: both
            // branches of onPostExecute, and onCancelled.
            Pantalla.fijarPantalla(MainActivity.this);
            // The adapter is removed so the list shows no rows while the background step clears
            // and refills listadoCamaras.
            listCamaras.setAdapter(null);
            if(conectadoWifi()){
                dialog = new ProgressDialog(MainActivity.this);
                dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setMessage(getResources().getString(R.string.espere));
                dialog.setCancelable(false);
                // Cancel dismisses the dialog and cancels the task with interruption, so
                // onCancelled runs instead of onPostExecute.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                asynkTask.cancel(true);
                            }
                        });
                dialog.show();
            }else{
                // Without Wi-Fi no dialog is shown, doInBackground does nothing, and onPostExecute
                // shows the connection alert.
                isConexion = false;
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if(isConexion){
            try{
                // All three lists are emptied so each scan starts from nothing; the static camera
                // list is cleared here on the background thread.
                listadoCamaras.clear();
                listaDhcp.clear();
                listaRadio.clear();
                // The gateway is queried only if it answers the ping; otherwise listaDhcp stays
                // empty and neither matching pass finds anything.
                if(existePing(ipGateway)){
                    final ApiConn ret = new ApiConn(ipGateway,puertoEfibus);
                    // start launches the connection thread and join waits for it; if it is still
                    // not connected afterwards, the scan ends with empty lists before login is
                    // attempted.
                    if(!ret.isConnected()) {
                        ret.start();

                        try {
                            ret.join();
                            if (!ret.isConnected())
                                return null;
                            ret.login("API_USER", new char[]{'A','P','I','_','P','A','S','S','W','O','R','D'});


                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }




                    String dat;
                    // Each getData call returns one lease record, until it returns null, an empty
                    // string or text containing "!done". Pieces 4 and 6 of the "="-split text are
                    // taken as IP and MAC, so fewer than seven pieces throws into the outer catch
                    // and ends the scan early.
                    ret.sendCommand("/ip/dhcp-server/lease/getall");
                    dat = ret.getData();
                    while (dat != null && !dat.equals("") && !dat.contains("!done")) {
                        String lineIP = dat.split("=")[4].replace(System.getProperty("line.separator"), "");
                        String lineMAC = dat.split("=")[6].replace(System.getProperty("line.separator"), "");
                        listaDhcp.add(new Dhcp(lineIP,lineMAC));
                        dat = ret.getData();
                    }

                    // For each registration record, the MAC is the text after "=mac-address=" and
                    // the signal is the text after "=signal-strength-ch0=", each cut at the next
                    // "=".
                    ret.sendCommand("/interface/wireless/registration-table/print");
                    dat = ret.getData();
                    while (dat != null && !dat.equals("") && !dat.contains("!done")) {
                        String lineMAC = dat.split("=mac-address=")[1].split("=")[0].replace(System.getProperty("line.separator"), "");
                        String lineNivelSenial = dat.split("=signal-strength-ch0=")[1].split("=")[0].replace(System.getProperty("line.separator"), "");
                        listaRadio.add(new Radio(lineMAC,lineNivelSenial));
                        dat = ret.getData();
                    }
                    //buscar ip
                    ret.sendCommand("/ip/address/print\n?dynamic=true");
                    String lineIp = ret.getData();
                    Log.v("MainApi","DAT3 "+lineIp);
                    while (lineIp != null && !lineIp.equals("") && !lineIp.contains("!done")) {
                        if (lineIp.contains("=interface=ppp-out1")) {
                            String lineAddress = lineIp.split("=address=")[1].split("=")[0].replace(System.getProperty("line.separator"), "").split("/")[0];
                            Log.v("MainApi","ADD "+lineAddress);
                            instShared.setIpReal(lineAddress);
                        }
                        lineIp = ret.getData();
                        Log.v("MainApi","DAT3 "+lineIp);
                    }

                    try {
                        // An IOException on disconnect is ignored; by this point the lists are
                        // already filled.
                        ret.disconnect();
                    } catch (IOException e) {
                    }
                }
                String nombreCam = "";
                int nivelSenialCam = 0;
                // Runs only when both lists are non-empty. Each radio and lease pair with equal
                // MACs, where the MAC contains "E8:AB:FA:", is queried with 5 s connect and 20 s
                // read timeouts. It is added even when the returned name is empty.
                if(listaRadio != null && listaRadio.size()>0 &&  listaDhcp != null && listaDhcp.size() > 0){
                for (Radio macActivas : listaRadio) {
                    for (Dhcp ipMac : listaDhcp) {
                        if(macActivas.getMacRadio().equals(ipMac.getMac()) && ipMac.getMac().contains("E8:AB:FA:")){
                            nombreCam = recuperarNombreCamara(ipMac.getIp(),5000,20000);
                            // A signal such as "-65" becomes -65; text that is not a number throws
                            // NumberFormatException into the outer catch, and the remaining pairs
                            // are not checked.
                            nivelSenialCam = Integer.valueOf(macActivas.getNivelSenial());
                                listadoCamaras.add(new Camara(ipMac.getMac(),nombreCam, ipMac.getIp() ,nivelSenialCam));

                            // A name is stored in the database only when recuperarNombres returns
                            // no rows for it, so repeated scans do not add it again.
                            listcamaras = controlador.recuperarNombres(nombreCam);
                            if(listcamaras.size()==0) {
                                TablaCamaras t = new TablaCamaras(nombreCam);
                                t.setNombre(nombreCam);
                                controlador.agregarcamara(t);
                            }
                        }
                    }
                }
                }

                //buscar camaras sin pasar por el radio
                for (Dhcp ipMac : listaDhcp) {
                    boolean yaListada = false;
                    // The OR accumulation makes yaListada true if any listed camera has the same
                    // IP.
                    for (Camara camara : listadoCamaras) yaListada |= camara.getIpCam().equals(ipMac.getIp());
                    if(ipMac.getIp().contains("192.168.") && !yaListada) {
                        nombreCam = recuperarNombreCamara(ipMac.getIp(), 1000, 2000);
                        if(!nombreCam.equals("")){
                            nivelSenialCam = 0;
                            listadoCamaras.add(new Camara(ipMac.getMac(), nombreCam, ipMac.getIp(), nivelSenialCam));
                            listcamaras = controlador.recuperarNombres(nombreCam);
                            if (listcamaras.size() == 0) {
                                TablaCamaras t = new TablaCamaras(nombreCam);
                                t.setNombre(nombreCam);
                                controlador.agregarcamara(t);
                            }
                        }
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Without Wi-Fi this shows the alert; otherwise it shows the camera list or a "no
            // cameras" toast, then releases the screen and dismisses the progress dialog.
            if(!isConexion){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setIcon(R.drawable.ic_launcher);
                    alertDialog.setMessage(getResources().getString(R.string.requiere_conexion_internet));
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(getResources().getString(R.string.app_name));
                    alertDialog.setPositiveButton(getResources().getString(R.string.aceptar), null);
                    alertDialog.show();
                    Pantalla.liberarPantalla(MainActivity.this);
                }else {
                if(listadoCamaras !=null && listadoCamaras.size()>0){
                    adaptador= new AdaptadorCamara(MainActivity.this, listadoCamaras);
                    listCamaras.setAdapter(adaptador);
                    adaptador.notifyDataSetChanged();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.no_hay_camaras),Toast.LENGTH_SHORT).show();
                }
                Pantalla.liberarPantalla(MainActivity.this);
                if (dialog != null) {
                        dialog.dismiss();
                }
            }
            asynkTask.cancel(true);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            Pantalla.liberarPantalla(MainActivity.this);
        }

        /**
         * Calls the camera's CGI getDevName command on port 88, reads the whole body and parses it
         * as XML. Any network or parse failure leaves the result as "", which the second matching
         * pass treats as "not a camera".
         */
        private String recuperarNombreCamara(String ipCam, int connectTimeout, int readTimeout) {
            String nameCam = "";
            String port = "88";
            String user = "CAMERA_USER";
            String pass ="CAMERA_PASSWORD";
            String cmd = "getDevName";
            String link = "http://"+ipCam+":"+port+"/cgi-bin/CGIProxy.fcgi?cmd="+cmd+"&usr="+user+"&pwd="+pass;
            try {
                URL url = new URL(link);
                URLConnection con = url.openConnection();
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                InputStream in = con.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                //parse xml
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(result.toString() ));
                    int eventType = xpp.getEventType();
                    // Walks events until END_DOCUMENT; every devName start tag overwrites nameCam,
                    // so the last one wins.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if(xpp.getName().equals("devName")) {
                                    nameCam = xpp.nextText();
                                }
                                break;
                        }
                        eventType = xpp.next();
                    }

                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: "+ e);
                }
            }  catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
                        e.printStackTrace();
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException DevName");
                        e.printStackTrace();
            }catch (Exception e) {
                Log.e("UbicacionCamara", "Exception DevName");
                e.printStackTrace();
            }
            return nameCam;
        }
    }


    /**
     * Runs the stop sequence off the UI thread: it polls the stored flag, stops the service once
     * the flag is false, and then on the UI thread clears isDesactivando and rebuilds the menu
     * from the current service state.
     */
    public class FinalizarProceso extends AsyncTask<Void, Void, Void> {
        SharedPreference instShared= null;
        public FinalizarProceso(SharedPreference instShared){
            this.instShared = instShared;
        }
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean continuar = true;
            // The loop ends only when the stored active flag reads false, checking every 500 ms.
            // An interrupt is printed and the loop keeps waiting.
            while(continuar){
                if(!this.instShared.isProcesoActivo()){

                    Intent i = new Intent(MainActivity.this, ServicioDescargaAutomatica.class);
                    MainActivity.this.stopService(i);
                    continuar = false;
                }else{
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the flag before rebuilding lets actualizarItemMenuLateral leave the
            // "deactivating" label.
            isDesactivando = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.desactivacion_correcta), Toast.LENGTH_LONG).show();
            actualizarItemMenuLateral();
        }
    }
}
