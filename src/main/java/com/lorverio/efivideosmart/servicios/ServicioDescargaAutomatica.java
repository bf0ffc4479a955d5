/*
 * Runs a foreground Android service whose worker thread repeats a pass about every 20 seconds.
 * Each pass finds the cameras connected to the Wi-Fi gateway through its router API and matches
 * finished pending requests against the video files listed on each camera's FTP server. It stores
 * the matching paths in the database, then downloads the paths of processed requests to external
 * storage. The database is reached only through the Controlador singleton, and each state change
 * is followed by a BROADCAST_ACTUALIZAR_LISTADO broadcast so a screen can redraw. The worker runs
 * while the static thread field is non-null and the service is listed as running. The working
 * lists and the Timeout flag are instance fields shared between the pass and the FTP helpers,
 * which within this class are called only from that worker thread.
 */
package com.lorverio.efivideosmart.servicios;

import android.app.ActivityManager;
import android.app.Notification;
import android.support.v4.app.NotificationCompat;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.lorverio.efivideosmart.MainActivity;
import com.lorverio.efivideosmart.R;
import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Camara;
import com.lorverio.efivideosmart.clases.Dhcp;
import com.lorverio.efivideosmart.clases.PathAdescargar;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.PeticionesEnProceso;
import com.lorverio.efivideosmart.clases.Radio;
import com.lorverio.efivideosmart.clases.SharedPreference;
import com.lorverio.efivideosmart.clases.TablaCamaras;
import com.lorverio.efivideosmart.clases.Util;
import com.lorverio.efivideosmart.clases.VideosServicio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import libAPI.ApiConn;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServicioDescargaAutomatica extends Service {
	private static final String TAG = "SERVICIO";
	public static final String BROADCAST_ACTUALIZAR_LISTADO = "com.lorverio.efivideosmart.actualizarlistpeticiones";
	private static final String LOG_TAG = "ServicioDescargaAutomatica";
	/**
	 * Shared by every start command: the worker loop runs only while this is non-null, so setting
	 * it to null ends the loop after the current pass.
	 */
	private static Thread thread;
	Context context;
	private Controlador controlador;
	private List<Camara> listadoCamaras = new ArrayList<Camara>();
	/**
	 * Cameras found at the start of the current pass; replaced every cycle, and null when the
	 * router API can't be reached.
	 */
	List<Camara> camarasconectadas = new ArrayList<Camara>();
	private List<Dhcp> listaDhcp = new ArrayList<Dhcp>();
	/**
	 * Accumulator filled by recupearvideoscumplepeticion, which returns this same list object; the
	 * pass clears it after storing paths, otherwise matches from one request would be stored again
	 * under the next.
	 */
	private List<PathPorPeticiones> listapeticion = new ArrayList<PathPorPeticiones>();
	private List<Radio> listaRadio = new ArrayList<Radio>();
	private List<Dhcp> ipMacActivas = new ArrayList<Dhcp>();
	private List<TablaCamaras> listcamaras= new ArrayList<TablaCamaras>();
	/**
	 * Cycle length in milliseconds; a pass that ends early sleeps out the remainder. The int and
	 * long constants carry the same 20000 ms.
	 */
	private static final int tiempoSleepInt = 20000;
	private static final long tiempoSleepLong = 20000;
	/**
	 * Start time of the current pass in epoch milliseconds; requests ending at or before it are
	 * treated as finished, and the sleep is measured from it.
	 */
	private static long tiempoGuardo = 0;
	private static long tiempoEnvio = 0;
	List<PathPorPeticiones> listadoprocesado= new ArrayList<PathPorPeticiones>();
	List<PathPorPeticiones> listadoActualizarEstados= new ArrayList<PathPorPeticiones>();
      
	/**
	 * Set to false by descargarVideo once a read loop ends or the local file was already complete,
	 * and to true when the download throws; the pass recomputes a request's final state only while
	 * it is false. It keeps its value between calls and starts as true.
	 */
	Boolean Timeout = true;

	// detiene el hilo del proceso
	public BroadcastReceiver broadcastFinalizarProceso = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the field is cleared; the running thread sees it at its next while check, so a
			// pass already in progress finishes first.
			thread = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// we do not employ binding. null is ok
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The application context is kept for the wake lock and preference access done later from
		// the worker thread.
		this.context = getApplicationContext();

		Controlador.init(this);
		this.controlador = Controlador.getInstance();
		
		// registra el receiver para detener el proceso
		registerReceiver(broadcastFinalizarProceso, new IntentFilter(Util.BROADCAST_ACTION_FINZALIZAR_PROCESO));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Received Start Foreground Intent");

		// establecer pendingIntent para abrir la interfaz de usuario cuando se selecciona la notificación
		int NOTIFICATION_ID = 1596;
		Intent startBackIntent = new Intent(this, MainActivity.class);
		// The request code works out to 1596 - 1595 = 1.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID-1595, startBackIntent, 0);
		
		// crear el objeto de notificación que se muestra al usuario
		// establecer la información de la notificación; abre la actividad cuando se selecciona
		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher_small).setTicker(getResources().getString(R.string.estado_notificacion)).setWhen(System.currentTimeMillis())
				.setContentTitle(getResources().getString(R.string.app_name)).setContentText(getResources().getString(R.string.titulo_notificacion)).setContentIntent(pendingIntent).build();
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed while the service runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// llamando a esto, notificamos al sistema que el servicio se iniciará en primer plano (mantenerlo).
		startForeground(NOTIFICATION_ID, notification);

	    // Each start command builds a new worker and stores it in the static field, replacing any
	    // earlier reference; the loop compares against that field, not against its own thread.
	    thread = new Thread(new Runnable() {
		@Override
		public void run() {
			tiempoGuardo = System.currentTimeMillis();
		
			// Both conditions are checked once per pass: a cleared field or a service no longer
			// listed by the ActivityManager ends the loop.
			while(thread != null && isMyServiceRunning(ServicioDescargaAutomatica.class)) {					
				try {	
					camarasconectadas = RecuperarCamarasConectadas(recuperarIP());
					List<Peticion> peticionList =  controlador.recuperarPeticionesPorEstado(Util.ESTADO_PETICIONES_PENDIENTE);
					int j;
					for(int i=0; i<peticionList.size();i++){
						String nombrepeticion=peticionList.get(i).getCamara();
						int codigopeticion=peticionList.get(i).getCodigo();
						long horadesde=peticionList.get(i).getFechaHoraDesde();
						long horahasta=peticionList.get(i).getFechaHoraHasta();
						//mirando en la base de datos si alguna ya paso la fecha de fin de peticion y descargar muchos videos como le quepan en la sd
						if(horahasta<=tiempoGuardo){
							Date date = new Date(horadesde);  
							SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd");  
							String fecha = df2.format(date);
							// Videos for a request can sit in the folder of the day before its
							// start, so the date 86400000 ms (24 hours) earlier is formatted too;
							// both use the device time zone.
							Date dateAnterior = new Date(horadesde-86400000);  
							SimpleDateFormat df21 = new SimpleDateFormat("yyyyMMdd");  
							String fechaDiaAnterior = df21.format(dateAnterior);
							
							for(Camara camaraConectada : camarasconectadas){
								//se busca la camara y se toma su ip
								String ip = camaraConectada.getIpCam();
								String nombre=camaraConectada.getNombreID();
								// Only cameras whose device name equals the request's camera name
								// are searched; with several matches each one is handled in turn.
								if(nombre.equals(nombrepeticion)){
									PeticionesEnProceso peticionenproceso = new PeticionesEnProceso(fecha, nombre, ip, horadesde, horahasta);
									//se recupera la lista de videos disponibles en ftp
									List<VideosServicio> listadovideos=recuperarListadeVideos(fecha,peticionenproceso.getIp());
									
									/*** COMPLETO EL PATH DE INICIO Y FIN SI LOS VIDEOS QUE QUEDAN COMPLETO ***/
									List<PathPorPeticiones> listadoPathPorPeticiones;
									if (listadovideos!=null){
										// The returned list is the shared listapeticion field, so
										// from here listadoPathPorPeticiones and listapeticion are
										// the same object.
										listadoPathPorPeticiones= recupearvideoscumplepeticion(listadovideos, peticionenproceso,codigopeticion);
									}else{
										listadoPathPorPeticiones= new ArrayList<PathPorPeticiones>();
									}
									// Nothing found on the request's day: the previous day's
									// folder is tried before the request is marked as having no
									// recording.
									if(listadoPathPorPeticiones.size()==0){
										//se busca dentro del dia anterior
										listadovideos=recuperarListadeVideos(fechaDiaAnterior,peticionenproceso.getIp());
										if (listadovideos!=null){
											listadoPathPorPeticiones= recupearvideoscumplepeticion(listadovideos, peticionenproceso,codigopeticion);
										}else{
											listadoPathPorPeticiones= new ArrayList<PathPorPeticiones>();
										}
										if(listadoPathPorPeticiones.size()==0){
											//no existen path en dias anteriores, se da por procesado
											controlador.actualizarEstadoPeticion(codigopeticion, Util.ESTADO_PETICIONES_SIN_GRABACION);
											//actualiza el listado y lo vuelve a pintar
											sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
											// continue moves on to the next connected camera, not
											// to the next request.
											continue;
										}else{
											for(PathPorPeticiones pp : listadoPathPorPeticiones){
												//agrega el path
												controlador.agregarPathPeticion(pp);
											}
											//cambia de estado
											controlador.actualizarEstadoPeticion(codigopeticion, Util.ESTADO_PETICIONES_PROCESADOS);		
											sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
											// Cleared after storing so these matches are not added
											// again for the next request.
											listapeticion.clear();
			
											continue;
										}
									}else{
										
										boolean isContieneInicioPeticion=false;
										// listapeticion is the list just returned, so this stores
										// every match found on the request's day.
										for(PathPorPeticiones pp : listapeticion){
											//agrega el path
											controlador.agregarPathPeticion(pp);
											// A video contains the request start only when it
											// begins strictly before it and ends strictly after
											// it; with a request from 10:00, a video 09:55–10:05
											// counts and a video 10:00–10:05 does not.
											if(pp.getFechaHoraDesdeVideo()<peticionenproceso.getHoradesde()&&peticionenproceso.getHoradesde()<pp.getFechaHoraHastaVideo()){
												isContieneInicioPeticion=true;
											}
										}
										//cambia de estado
					  					controlador.actualizarEstadoPeticion(codigopeticion, Util.ESTADO_PETICIONES_PROCESADOS);		
					  					sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
										listapeticion.clear();
										
										// When no video on the request's day spans its start, the
										// opening part may be in the previous day's folder, so
										// that day is searched too and its matches are stored
										// under the same request.
										if(!isContieneInicioPeticion){
										    List<VideosServicio> listadovideos1 = recuperarListadeVideos(fechaDiaAnterior,peticionenproceso.getIp());
										    if (listadovideos1!=null){
										    	// listapeticion was cleared just above, so this
										    	// holds only the previous day's matches.
										    	listadoPathPorPeticiones = recupearvideoscumplepeticion(listadovideos1, peticionenproceso, codigopeticion);
										    }else{
										    	listadoPathPorPeticiones= new ArrayList<PathPorPeticiones>();
										    }
										    if(listadoPathPorPeticiones.size()>0){
												for(PathPorPeticiones pp : listadoPathPorPeticiones){
													//agrega el path
													controlador.agregarPathPeticion(pp);
													if(pp.getFechaHoraDesdeVideo()<peticionenproceso.getHoradesde()&&peticionenproceso.getHoradesde()<pp.getFechaHoraHastaVideo()){
														
													}
												}
												controlador.actualizarEstadoPeticion(codigopeticion, Util.ESTADO_PETICIONES_PROCESADOS);		
												sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
												listapeticion.clear();
											}
										}
									}
								}
							}
						}
					}
					
					 // Free space on external storage: e.g. 100000 available blocks of 4096 bytes
					 // are 409600000 bytes, which is 390 MB after dividing by 1048576, enough to
					 // pass the check below.
					 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					    long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
					    long megAvailable = bytesAvailable / 1048576;
					    // Downloads start only with more than 270 MB free; otherwise a toast is
					    // shown and this pass downloads nothing.
					    if(megAvailable>270){
						   List<Peticion> peticionLista=controlador.recuperarPeticionesPorEstado(Util.ESTADO_PETICIONES_PROCESADOS);
						   // Cameras are queried again here, so a camera that dropped off since
						   // the start of the pass is not chosen.
						   List<Camara> camaras=RecuperarCamarasConectadas(recuperarIP());
						   List<PathAdescargar> listpathadescargar= new ArrayList<PathAdescargar>();
						   String pathPeticion=null;
						   List<Camara> filtradasCamaras = new ArrayList<Camara>();
						   int id=0;
						   
						   //tomar los el path de la peticion a descargar
						   for (int i=0; i<peticionLista.size();i++){
							   id=peticionLista.get(i).getCodigo();
							   String camara=peticionLista.get(i).getCamara();
							   String fechaHoraDesde=Util.formatearFechaHora(peticionLista.get(i).getFechaHoraDesde());
							   String fechaHoraHasta=Util.formatearFechaHora(peticionLista.get(i).getFechaHoraHasta());
							   // id, pathPeticion and filtradasCamaras keep the last request of the
							   // loop, the one downloaded below from its own cameras. Each folder is
							   // named "<camera> <from> - <to>" and ends with a separator.
							   pathPeticion=Util.pathStorage+peticionLista.get(i).getCamara()+" "+fechaHoraDesde+" - "+fechaHoraHasta+File.separator;
							   File diapeticion = new File(pathPeticion);
							   // mkdirs creates the request's folder and any missing parents; an
							   // existing folder is left as it is.
							   diapeticion.mkdirs();
							   //mirar cual de las camaras esta conectada para agregarla a disponibles
							   filtradasCamaras.clear();
							   
							   for(j=0;j<camaras.size();j++){
								   String ipCamOn=camaras.get(j).getIpCam();
								   String nombreCamOn=camaras.get(j).getNombreID();
								   // Each connected camera with the request's name becomes a
								   // candidate; the list was cleared above for the current
								   // request.
								   if(camara.equals(nombreCamOn)){
									  filtradasCamaras.add(camaras.get(j));
								   }
							   }
						   }
						   //mirar cual tiene mejor nivel de conexion
							int nivelSenial=-2000;
							String nombreCamOnAux=null;
							String ipAux=null;
						  // The candidate with the highest signal wins, starting from -2000 so any
						  // reported level beats it; ties keep the first. E.g. levels -60 and -45
						  // pick the camera at -45.
						  for(Camara c : filtradasCamaras){
								  
							   if(c.getNivelSenial()>nivelSenial){
								   nivelSenial=c.getNivelSenial();
								   nombreCamOnAux=c.getNombreID();
								   ipAux=c.getIpCam();
							   }
						  }
							// id holds the code of the last request iterated, or 0 when there were
							// none. ipAux stays null when no requested camera is connected, and then
							// nothing is downloaded in this cycle.
							PathAdescargar pathaDes= new PathAdescargar(id,ipAux, nombreCamOnAux, "", "", "");
							if(ipAux!=null){
								listpathadescargar.add(pathaDes);
							}
							
							// The list holds at most one entry: the chosen camera for the last
							// request.
							for(int h=0;h<listpathadescargar.size();h++){
								
								 int idPeticion=listpathadescargar.get(h).getIdpeticion();
								 String ipDescargar=listpathadescargar.get(h).getIp();
								 // Every stored path of the request is downloaded in order, each
								 // into the request's folder.
								 listadoprocesado=controlador.recuperarPathPorPeticionesPorCodPeticion(idPeticion);
								 for(j=0;j<listadoprocesado.size();j++){
									 String path=listadoprocesado.get(j).getPath();
									 String nombreVideo=listadoprocesado.get(j).getPath();
									 int idpath=listadoprocesado.get(j).getIdPath();
									 nombreVideo=nombreVideo.split("/")[6];

									 descargarVideo(ipDescargar,path,pathPeticion+nombreVideo,idpath,idPeticion);
								 }
								 // Timeout holds the outcome of the last descargarVideo call.
								 if(Timeout!=true){
									 listadoActualizarEstados=controlador.recuperarPathPorPeticionesPorCodPeticion(idPeticion);
									
									 int estadoPathPeticion=0;
									 // The final state starts as complete. Any incomplete path
									 // lowers it to incomplete, and the first erroneous path sets
									 // terminated-incomplete and stops the scan, so a later
									 // incomplete path can't override it.
									 int estadoFinalPeticion=Util.ESTADO_PETICIONES_DESCARGA_COMPLETA;
									 for(j=0;j<listadoActualizarEstados.size();j++){
										 
										 estadoPathPeticion=listadoActualizarEstados.get(j).getEstadoPath();
										 if(estadoPathPeticion==Util.ESTADO_PATH_INCOMPLETA){
											 estadoFinalPeticion=Util.ESTADO_PETICIONES_DESCARGA_INCOMPLETA;
										 }
										 if(estadoPathPeticion==Util.ESTADO_PATH_ERRONEO){
											 estadoFinalPeticion=Util.ESTADO_PETICIONES_DESCARGA_TERMINADA_INCOMPLETA;
											 break;
										 }
									 }
									 controlador.actualizarEstadoPeticion(idPeticion, estadoFinalPeticion);
									sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
									
								 }
							}
					    }else{
					    	// Toasts need the main looper, so the message is posted there from
					    	// this worker thread.
					    	Handler handler = new Handler(Looper.getMainLooper());
					        handler.post(new Runnable() {
							    public void run() { Toast.makeText(getApplicationContext(), "Necesita liberar espacio para descargar videos", Toast.LENGTH_SHORT).show();

							     }
							});	
					    }

					// Sleeps out the rest of the 20000 ms cycle, e.g. a pass that took 5000 ms
					// sleeps 15000 ms; a pass of 20000 ms or more starts the next one at once.
					if (System.currentTimeMillis() - tiempoGuardo < tiempoSleepInt){					
						PowerManager pm= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						// The partial wake lock keeps the CPU running through the sleep, and
						// finally releases it even after an interrupt.
						PowerManager.WakeLock wl= pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServicioDescargaAutomatica");	
						wl.acquire();
						try {
							TimeUnit.MILLISECONDS.sleep(tiempoSleepLong - (System.currentTimeMillis() - tiempoGuardo));
						} catch (InterruptedException e) {
							Log.i(LOG_TAG, "GuardaTrama-Thread-Sleep-InterruptedException");
						} finally {
							if(wl!=null)
								wl.release();
						}
					}
					
					// The next cycle is measured from the end of this one's sleep.
					tiempoGuardo = System.currentTimeMillis();
				 } catch (Exception e) {
					Log.e(LOG_TAG, "PROCESO-Thread-Exception", e);
					// A failed pass sleeps the rest of its 20000 ms cycle too, and the next cycle is
					// measured from there.
					try {
						TimeUnit.MILLISECONDS.sleep(Math.max(0, tiempoSleepLong - (System.currentTimeMillis() - tiempoGuardo)));
					} catch (InterruptedException ie) {
						Log.i(LOG_TAG, "GuardaTrama-Thread-Sleep-InterruptedException");
					}
					tiempoGuardo = System.currentTimeMillis();
				 }
				
				 //envia a actualizar la pantalla en caso de que haya algun cambio       
                 sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
			}
			// Once the loop ends, the stored preference records that the process is no longer
			// active.
			SharedPreference preference = new SharedPreference(context);
			preference.actualizarEstadoIsProcesoActivo(false);			
		}
		
		// Gateway of the current Wi-Fi DHCP lease, formatted as a dotted IPv4 string; the router
		// API is reached at this address.
		private String recuperarIP() {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			DhcpInfo vdhcp = wifi.getDhcpInfo();
			return Formatter.formatIpAddress(vdhcp.gateway);
		}
		
		
		// Searches the ActivityManager's running services by class name; Integer.MAX_VALUE asks
		// for the whole list.
		private boolean isMyServiceRunning(Class<?> serviceClass) {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (serviceClass.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}

		// Adds to listapeticion every video whose end is after its start and that overlaps the
		// request: it contains the request start, contains the request end, or lies strictly
		// inside. For a request 10:00–10:30, a video 10:25–10:35 is kept and a video 10:30–10:40
		// is not. All comparisons are strict, so a video with exactly the request's bounds matches
		// none of the three. Each match becomes a pending path stamped with the current time and
		// the video's incomplete flag.
		private List<PathPorPeticiones> recupearvideoscumplepeticion(List<VideosServicio> listadovideos,PeticionesEnProceso peticionenproceso, int codigopeticion) {
			
			for(int j=0; j< listadovideos.size();j++){
				long fechaInicioVideo=listadovideos.get(j).getFechaInicioLong();
				long fechaFinVideo=listadovideos.get(j).getFechaFinLong();
				
				long fechaInicioPeticion=peticionenproceso.getHoradesde();
				long fechaFinPeticion=peticionenproceso.getHorahasta();
			
				String path=listadovideos.get(j).getPath();
				int isCompleto=listadovideos.get(j).isVideoIncompleto();
				
				long tiempoultimomov=System.currentTimeMillis();	

					if(fechaFinVideo>fechaInicioVideo){
			    		if((fechaInicioVideo<fechaInicioPeticion && fechaInicioPeticion<fechaFinVideo )||
			    		(fechaInicioVideo<fechaFinPeticion && fechaFinPeticion<fechaFinVideo) ||
			    		(fechaInicioVideo>fechaInicioPeticion && fechaFinVideo<fechaFinPeticion)){
			    			
			        		PathPorPeticiones Opath = new PathPorPeticiones(path, fechaInicioVideo, fechaFinVideo, tiempoultimomov, Util.ESTADO_PATH_PENDIENTE, codigopeticion,isCompleto);
			        		listapeticion.add(Opath);
			    		}
					}
			}
			return listapeticion;
		}
		
	});
	
	thread.setPriority(Thread.MAX_PRIORITY);
	thread.start();

	return super.onStartCommand(intent, flags, startId);
   }

	@Override
	public void onDestroy() {
		// Interrupting wakes the worker from its sleep; clearing the field makes its while check
		// fail, so it leaves the loop.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			thread = null;
		}
		// Pairs with the registration done in onCreate.
		unregisterReceiver(broadcastFinalizarProceso);
		Log.i(LOG_TAG, "Received Stop Foreground Intent");

		stopForeground(true);
		stopSelf();
		super.onDestroy();
	}

	
	/**
	 * Builds the video list for one yyyyMMdd day of a camera by walking its FTP tree: record path,
	 * day folders, hour folders of the matching day, then the files of each hour folder. Each step
	 * opens its own FTP session.
	 */
	private List<VideosServicio> recuperarListadeVideos(String fecha, String ipCamara) {
		ArrayList<VideosServicio> listDias = new ArrayList<VideosServicio>();
		String miPath = recuperarPathCam(ipCamara);
		List<VideosServicio> listArchivos=null;
		List<String> listCarpetasDia=new ArrayList<String>();
		
		Log.d(TAG, "Recuperando lista de dias yyyymmdd ");
		List<String> listDias1 = recuperarListadoDias(ipCamara);
		if((listDias1!=null)&&(listDias1.size()>0)){
			String pathBunder;
			Log.d(TAG, "compara que la fecha pedida sea esa carpeta");
									
			for (String diarecuperada:listDias1){
				// Day folder names are compared as exact strings with the requested date.
				if (diarecuperada.equals(fecha)){
					pathBunder = miPath+fecha+File.separator;
					listCarpetasDia = recuperarCarpetasPorDia(pathBunder, ipCamara);
					Log.d(TAG, "Recuperada carpeta del dia");

					if((listCarpetasDia!=null)&&(listCarpetasDia.size()>0)){
						for (String diaHoras : listCarpetasDia){
										
							String pathBunder2 = pathBunder+diaHoras+File.separator;
							Log.d(TAG, "Recuperando archivos de videos para una fecha");
							listDias.addAll(recuperarArchivos(pathBunder2, ipCamara));
							// listArchivos points at the accumulating list, so it becomes non-null
							// once any hour folder has been listed.
							listArchivos=listDias;
											
							Log.d(TAG, "listado Videos guardado");
						}
					}
				}
			}
		}
	
		// The files of every hour folder of the day are returned. The result is null when the day
		// folder is missing or has no subfolders, and callers test for that.
		return listArchivos;
	}
	
	/*
	 * recibe un path y ip de camara y busca los archivos de video dentro de esa ruta FTP
	 */
	public ArrayList<VideosServicio> recuperarArchivos(String path, String ipCam) {
		// Lists one FTP folder in a single session, then parses the listing locally: _idx entries
		// give shifted times that mark videos incomplete, and each .avi entry becomes a video with
		// start and end in epoch milliseconds. Any exception is printed and the videos parsed so
		// far are returned, possibly none.
		ArrayList<VideosServicio> videosErroneos = new ArrayList<VideosServicio>();
		ArrayList<VideosServicio> listVideos = new ArrayList<VideosServicio>();
		ArrayList<VideosServicio> videosErroneosidx = new ArrayList<VideosServicio>();
		int i, z;
		FTPFile[] files;
		String user, fechaFin, fechaInicio, nombreArchivoFile;
		String pass,aux2, diafin,  monthH, fecha;
		int year, month, day, hour, min, seg, hourh, dayH, minh, monthHi;
		long fechaFinLong, fechaInicioLong;
		
		InetAddress server;
		FTPClient ftp;
    	try{
    		int port;
	    	server = InetAddress.getByName(ipCam);
			// The camera's FTP server listens on port 50021; every FTP helper here uses the same
			// port and login.
			port = 50021;
			user = "FTP_USER_PLACEHOLDER";
			pass = "FTP_PASSWORD_PLACEHOLDER";
				ftp = new FTPClient();
			ftp.connect(server, port);
			ftp.login(user, pass);
			// Active mode: the camera opens the data connection back to the phone for each
			// transfer.
			ftp.enterLocalActiveMode();
			ftp.setFileType(ftp.BINARY_FILE_TYPE);
			// The session is closed right after listing, so everything below works only on the
			// returned entries.
			files = ftp.listFiles(path);
			ftp.logout();
			ftp.disconnect();
			//var para validar que hay videos incompletos=> se busca en los archvios que tengan extencion avi pero que le falte los .dat y _idx
			for(z = 0; z < files.length; z++) {  
                
				if(files[z].getName().contains("_idx")){
					//revisa los idx para validad los erroneos desde avi
					aux2 = files[z].getRawListing();
					// The time is read from fixed character columns 56-62 of the raw listing line,
					// so these offsets depend on the server's listing layout.
					fechaFin = aux2.substring(56, 62);
	    			nombreArchivoFile = files[z].getName();
	    			int hora=Integer.parseInt(fechaFin.substring(0, 2));
	    			// The hour is moved back 3 and wrapped into 0-23: 01 becomes 22, and 12
	    			// becomes 09 with a leading zero; a wrapped hour is at least 21, so it needs
	    			// no padding.
	    			hora=hora-3;
	    			if(hora<0){
	    				hora= hora+24;
	    				fechaFin=hora+fechaFin.substring(2, 6);
	    			}else{
	    				if(hora<10){
	    					fechaFin="0"+hora+fechaFin.substring(2, 6);	    					
	    				}else{
	    					fechaFin=hora+fechaFin.substring(2, 6);
	    				}
	    			}
					// Each _idx entry keeps only its full path and shifted time; that time is what
					// marks matching videos below.
					videosErroneosidx.add(new VideosServicio(path+nombreArchivoFile,fechaFin));
				}else{
					if(files[z].getName().contains(".dat")){
						
					}
				}
            }
			
		    for(i = 0; i < files.length; i++) {  
                
                // Only names containing .avi become videos; other entries are skipped here.
                if(files[i].getName().contains(".avi")) {       
                	//get de los datos avi
                	aux2 = files[i].getRawListing();
                	// Raw listing columns: 56-62 hold the end time, 48-55 the month and day of the
                	// end, and 71-79 a yyyyMMdd date used for the start.
                	fechaFin = aux2.substring(56, 62);
                	
                	diafin = aux2.substring(48,55);
                	
                	fecha = aux2.substring(71, 79);
                	
                	hour = Integer.parseInt(fechaFin.substring(0, 2));
                	
                	//obtiene nombre de file y asigna fecha hora min
                	nombreArchivoFile = files[i].getName();
                	// Characters 18-24 of the file name hold the start time; only its first four
                	// digits are kept, as HH:mm.
                	fechaInicio = nombreArchivoFile.substring(18, 24);
                	fechaInicio=fechaInicio.substring(0,2)+":"+fechaInicio.substring(2,4);
                	
                	//desde el nombre del archivo se obtiene la hora y minuto de inicio
                	//desde el listado del avi se obtiene el mes, el dia del mes y la hora y minuto de fin
                	
                	//FECHA  INICIO
                	year = Integer.valueOf(fecha.substring(0, 4));
    				month = Integer.valueOf(fecha.substring(4, 6));
    				day = Integer.valueOf(fecha.substring(6, 8));
    				 
    				hour = Integer.valueOf(fechaInicio.substring(0, 2));
    				min = Integer.valueOf(fechaInicio.substring(3, 5));
    				
    				seg=0;
    				
    				//FECHA  FIN EN EL AVI
                	hourh = Integer.valueOf(fechaFin.substring(0, 2));
            
    				minh = Integer.valueOf(fechaFin.substring(3, 5));
    				
    				monthH= diafin.substring(1, 4);
    				
    				// The day field is padded differently for one- and two-digit days: " Mar  5"
    				// splits on the double space into [" Mar", "5"], while " Mar 15" splits on
    				// single spaces into ["", "Mar", "15"].
    				if(diafin.contains("  ")){
    					String[] diaAuxFecha=diafin.split("  ");
    					dayH=Integer.valueOf(diaAuxFecha[1]);
    				}else{
    					String[] diaAuxFecha=diafin.split(" ");
    					dayH=Integer.valueOf(diaAuxFecha[2]);
    				}
    				
                	
                	//setea calendario ini y fin
    			    Calendar desde = Calendar.getInstance(); 
    				// Calendar months are zero-based, so the 1-based month from the date is
    				// reduced by one.
    				desde.set(year, month-1, day, hour, min, seg); 
    				
    				// Month name mapped to its zero-based Calendar index; an unknown name gives 0.
    				monthHi=reperarIntMes(monthH);
    			   					
    			    fechaInicioLong=desde.getTimeInMillis();  
    			   					
    				
    				Calendar hasta = Calendar.getInstance();
    				// The end uses the year of the start date, with the month and day taken from
    				// the listing.
    				hasta.set(year, monthHi, dayH, hourh, minh, seg);
    				
    				// la hora de fin del listado se corre 3 horas
    				fechaFinLong=hasta.getTimeInMillis()-10800000; 
    			  				
    				Date date = new Date(fechaFinLong);  
    				SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");  
    				// The end is reformatted as HH:mm in local time, the form compared with the
    				// _idx times below.
    				fechaFin=df2.format(date);
    				fechaFin=fechaFin.replace(" ", "");
    				
    				// A video is kept only when its shifted end falls after its start.
    				if(fechaFinLong>fechaInicioLong){
    					listVideos.add(new VideosServicio(path+nombreArchivoFile, fecha, fechaInicio, fechaFin, fechaInicioLong, fechaFinLong));
    				}
					
	    		}			
				
            } 
		    // An _idx time equal to a video's HH:mm end time marks that video incomplete.
		    for(i=0;i<videosErroneosidx.size();i++){
		    	String horavideoErroneo=videosErroneosidx.get(i).getFechaFin().trim();
		    	for(int j=0;j<listVideos.size();j++){
		    		String horavideo=listVideos.get(j).getFechaFin();
		    		if(horavideoErroneo.equals(horavideo)){
		    			if(listVideos.get(j).getPath().contains("_idx")){
		    				listVideos.remove(j);
		    			}else{
		    				listVideos.get(j).setVideoIncompleto(Util.TRUE);
		    			}
		    		}
		    	}
		    }
		    for(i=0;i<listVideos.size();i++){
		    	for(int j=0;j<videosErroneosidx.size();j++){
		    		if(listVideos.get(i).getNombreArchivoFile().contains((CharSequence) videosErroneosidx.get(j))){
		    				listVideos.get(i).setVideoIncompleto(Util.TRUE);
		    		}
		    	}
		    }
		}
		catch (UnknownHostException hostErroneo)
        {
           hostErroneo.printStackTrace();
        }
        catch (SocketException exeSocket)
        {
        	exeSocket.printStackTrace();
        }
        catch (IOException exeIO)
        {
             exeIO.printStackTrace();
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
     		return listVideos;
    	}

	
/**
 * Returns the zero-based index of a three-letter English month abbreviation; any other string
 * returns 0, the same value as Jan.
 */
private int reperarIntMes(String mes) {
	String[] months={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
	for(int i=0;i<months.length;i++){
		if(months[i].equals(mes)){
			return i;
		}
	}
	return 0;
}

/**
 * Returns the names of the day folders under the camera's record folder, which is found under the
 * first entry listed in /IPCamera/. An empty list is returned on any failure.
 */
public ArrayList<String> recuperarListadoDias(String ipCamara){
	ArrayList<String> listDias = new ArrayList<String>();
	
	InetAddress server;
	FTPClient ftp;
	try{
	
		
		int port;
		String user, pass, path;
		FTPFile[] files;

		server = InetAddress.getByName(ipCamara);
		port = 50021;
		user = "FTP_USER_PLACEHOLDER";
		pass = "FTP_PASSWORD_PLACEHOLDER";
		
		ftp = new FTPClient();
		ftp.connect(server, port);
		ftp.login(user, pass);
		ftp.enterLocalActiveMode();
		ftp.setFileType(ftp.BINARY_FILE_TYPE);
		files = ftp.listFiles("/IPCamera/");
		// Only the first entry of /IPCamera/ is used; an empty listing throws and falls through to
		// the catch, leaving the list empty.
		path = "/IPCamera/"+files[0].getName()+"/record/";
		files = ftp.listFiles(path);
				
		if(files != null){
			for(int i = 0; i < files.length; i++) {
				listDias.add(files[i].getName());
			}
		}
		
		
		ftp.logout();
		ftp.disconnect();		
	}
	catch (UnknownHostException hostErroneo)
    {
       hostErroneo.printStackTrace();
    }
    catch (SocketException exeSocket)
    {
       exeSocket.printStackTrace();
    }
    catch (IOException exeIO)
    {
       exeIO.printStackTrace();
    }     
    catch (Exception e)
    {
       e.printStackTrace();
    }
	
		return listDias;
	}

/**
 * Builds /IPCamera/<first entry>/record/ in its own FTP session; returns an empty string when
 * anything fails.
 */
public String recuperarPathCam(String ipCamara) {
	FTPFile[] files;
	String path,miPath;
	String user;
	String pass;
	int port;
	InetAddress ia;
	FTPClient ftp; 
	
	miPath="";
	try{
	port = 50021;
	user = "FTP_USER_PLACEHOLDER";
	pass = "FTP_PASSWORD_PLACEHOLDER";
		ia= InetAddress.getByName(ipCamara);
	ftp = new FTPClient();
	ftp.connect(ia, port);
	ftp.login(user, pass);
	ftp.enterLocalActiveMode();
	ftp.setFileType(ftp.BINARY_FILE_TYPE);
	files = ftp.listFiles("/IPCamera/");
	
	
	//arma el path de la carpeta que se encuentra en el directorio raiz	
	miPath="/IPCamera/"+files[0].getName()+"/record/";
	
	ftp.logout();
	ftp.disconnect();
	}
	catch (UnknownHostException hostErroneo)
    {
       hostErroneo.printStackTrace();
    }
    catch (SocketException exeSocket)
    {
       exeSocket.printStackTrace();
    }
    catch (IOException exeIO)
    {
       exeIO.printStackTrace();
    }     
    catch (Exception e)
    {
       e.printStackTrace();
    }
	return miPath;
	}

/**
 * Lists the entry names of one day folder, i.e. its hour folders; an empty list on failure.
 */
public ArrayList<String> recuperarCarpetasPorDia(String path, String ipCamara){
    
    String user;
    String pass;
    int port;
    ArrayList<String> listHsDias = new ArrayList<String>();
    
    				  
	InetAddress server;
	FTPClient ftp;
	FTPFile[] files;
	try
    {
        server = InetAddress.getByName(ipCamara);
		port = 50021;
		user = "FTP_USER_PLACEHOLDER";
		pass = "FTP_PASSWORD_PLACEHOLDER";
		
		ftp = new FTPClient();
		ftp.connect(server, port);
		ftp.login(user, pass);
		ftp.enterLocalActiveMode();
		ftp.setFileType(ftp.BINARY_FILE_TYPE);
		files = ftp.listFiles(path);
				
		//recorre el listado de items recuperados del directorio
        for(int i = 0; i < files.length; i++) {
                listHsDias.add(files[i].getName());
        }
		
        ftp.logout();
	    ftp.disconnect();		
    }
    catch (UnknownHostException hostErroneo)
    {
       hostErroneo.printStackTrace();
    }
    catch (SocketException exeSocket)
    {
       exeSocket.printStackTrace();
    }
    catch (IOException exeIO)
    {
       exeIO.printStackTrace();
    }     
    catch (Exception e)
    {
       e.printStackTrace();
    }
    return listHsDias; 
}

//se agrega a un listado las camaras del balance que estan conectadas
public List<Camara> RecuperarCamarasConectadas(String ipGateway) { 

	// The shared lists are cleared first, so each call returns only cameras found now; the
	// returned list is the listadoCamaras field itself and is reused by the next call.
	listadoCamaras.clear();
	listaDhcp.clear();
	listaRadio.clear();
	ipMacActivas.clear();
	try {
			listadoCamaras.clear();
			listaDhcp.clear();
			listaRadio.clear();

			// Connects to the router API at the Wi-Fi gateway on Util.MI_PUERTO.
			ApiConn ret = new ApiConn(recuperarIP(), Util.MI_PUERTO);

			// When not yet connected, the connection thread is started and joined, and login is
			// sent only on this path. A failed connection or an interrupted join returns null
			// instead of a list.
			if(!ret.isConnected()) {
				
				ret.start();
				try {
						ret.join();
						
						if(!ret.isConnected()){
					
							return null;
						}
						else {
						ret.login("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER".toCharArray());
						
					}
						
					} catch(InterruptedException ex) {
						ex.printStackTrace();
						return null;
					}
			}
			
			// Each reply line of the lease list up to !done is split on =; element 4 is read as
			// the IP and element 6 as the MAC, with line separators removed.
			ret.sendCommand("/ip/dhcp-server/lease/getall");
			String line = ret.getData();

				while (line != null && !line.equals("") && !line.contains("!done")) {
						String lineIP = line.split("=")[4].replace(System.getProperty("line.separator"), "");
						String lineMAC = line.split("=")[6].replace(System.getProperty("line.separator"), "");
						
						listaDhcp.add(new Dhcp(lineIP, lineMAC));
						line = ret.getData();
				}
				
			// For each wireless client, the text after =mac-address= and after
			// =signal-strength-ch0=, each up to the next =, gives the MAC and the signal level.
			ret.sendCommand("/interface/wireless/registration-table/print");
			line = ret.getData();
			
				while (line != null && !line.equals("") && !line.contains("!done")) {
							String lineMAC = line.split("=mac-address=")[1].split("=")[0].replace(System.getProperty("line.separator"), "");
							String lineNivelSenial = line.split("=signal-strength-ch0=")[1].split("=")[0].replace(System.getProperty("line.separator"), "");
							
							listaRadio.add(new Radio(lineMAC, lineNivelSenial));
							
							Log.v("MAC activas", "=====***** "+lineMAC+" Senial "+lineNivelSenial+" *****=====");
							line = ret.getData();
				}
				
							// A failed disconnect is ignored; the data already read is still used.
							try
				            {
				                 ret.disconnect();
				            }
				            catch (IOException macDesactiva)
				            {
				                
				            }
				
				//for que recorre la lista de macs activas y las busca en la lista de dhcp, si se encuentra se aguarda la ip y la mac en el objeto lista de activas
				if(listaRadio != null && listaRadio.size() > 0){
					if(listaDhcp != null && listaDhcp.size() > 0){
						// A camera is a wireless client whose MAC also has a DHCP lease and starts
						// with E8:AB:FA:. Its name comes from the camera over HTTP, and its signal
						// must parse as an integer, or the catch ends the scan with the cameras
						// found so far.
						for (Radio macActivas : listaRadio) { 
							for (Dhcp ipMac : listaDhcp){
								if(macActivas.getMacRadio().equals(ipMac.getMac())){
									if(ipMac.getMac().contains("E8:AB:FA:")){
										
										String nombreCam = recuperarNombreCamara(ipMac.getIp());
										int nivelSenialCam = (Integer.valueOf(macActivas.getNivelSenial()));
										listadoCamaras.add(new Camara(ipMac.getMac(), nombreCam, ipMac.getIp(), nivelSenialCam));
										// Each camera name is added to the database once; a name
										// already stored is left untouched.
										listcamaras=controlador.recuperarNombres(nombreCam);
										if(listcamaras.size()==0){
											TablaCamaras t = new TablaCamaras(nombreCam);
											t.setNombre(nombreCam);
											controlador.agregarcamara(t);
										}
										
										Log.v("IP MAC activas", "=====***** "+"IP "+ipMac.getIp()+" MAC " +ipMac.getMac()+" NS " +macActivas.getNivelSenial() +" *****===== ");
									}
								}
							}
						}
						}
					}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	return listadoCamaras;
}

/**
 * Gateway of the current Wi-Fi DHCP lease as a dotted string; the router API and the camera
 * queries start from this address.
 */
private String recuperarIP() {
	//se crea una variable de tipo WifiManager
	WifiManager wifi;
	//se crea un objeto que recibe el servicio
	wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE); 
	//se instancia un objeto de la case que recibe la info del servicio
	DhcpInfo vdhcp = wifi.getDhcpInfo();
	//se formatea la ip del gateway
	return this.FormatIP(vdhcp.gateway);
}

private String FormatIP(int IpAddress) {
	return Formatter.formatIpAddress(IpAddress);
}

/**
 * Asks the camera for its device name over HTTP on port 88 and returns the text of the devName
 * element in the XML reply. The result is an empty string when the request or parsing fails or no
 * such element exists.
 */
private String recuperarNombreCamara(String ipCam) {	
	//URL de conexion
	String nameCam = "";
	
	String link = "http://" + ipCam + ":88/cgi-bin/CGIProxy.fcgi?cmd=getDevName&usr=FTP_USER_PLACEHOLDER&pwd=FTP_PASSWORD_PLACEHOLDER";
	try {
		URL url = new URL(link);
		InputStream in = url.openStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));

		StringBuilder result = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			result.append(line);
		}
		reader.close();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(result.toString()));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (xpp.getName().equals("devName")) {
						nameCam = xpp.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				};

				eventType = xpp.next();
			}

			} catch (Exception ex) {
				Log.e("SERVICIO", "Exception parse xml: " + ex);
			}

		} catch (MalformedURLException e) {
			Log.e("SERVICIO", "MalformedURLException DevName");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SERVICIO", "IOException DevName");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("SERVICIO", "Exception DevName");
			e.printStackTrace();
		}

		return nameCam;
	}	

/**
 * Size of a remote file from a listing of its path: only a result of exactly one entry that is a
 * file gives a size, otherwise -1.
 */
protected long getFileSize(FTPClient ftp, String filePath)
        throws Exception {

    long fileSize = -1;
    FTPFile[] files = ftp.listFiles(filePath);

    if (files.length == 1 && files[0].isFile()) {
        fileSize = files[0].getSize();
    }
    return fileSize;
}

/**
 * Downloads one remote video to pathStorage over FTP, resuming from the length of an existing
 * local file, and records path and request states through controlador as it goes. Each read waits
 * at most 1000 ms, and a short transfer is retried from the current offset with fresh sessions.
 * The return value is always 0; results are reported only through the database and Timeout.
 */
protected int descargarVideo(String ipCam,String pathFtp,String pathStorage, int idpath, int idPeticion){
    	
     try {
		InetAddress server;
		int port;
		String user;
		String pass;
    
    	server = InetAddress.getByName(ipCam);
		port = 50021;
		user = "FTP_USER_PLACEHOLDER";
		pass = "FTP_PASSWORD_PLACEHOLDER";

			FTPClient ftp = new FTPClient();
			ftp.connect(server, port);
			ftp.login(user, pass);
			ftp.enterLocalActiveMode();
			ftp.setFileType(ftp.BINARY_FILE_TYPE);
		// fileSize is -1 when the listing isn't a single file; every size comparison below uses
		// this value.
		long fileSize=getFileSize(ftp,pathFtp); 
		
		// Marked as transferring before any data moves, so the list shows the download as started.
		controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_TRANSFIRIENDO);
		controlador.actualizarEstadoPeticion(idPeticion,Util.ESTADO_PETICIONES_TRASMITIENDO);
		
		//actualiza el listado y lo vuelve a pintar
		sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
	    
	    OutputStream outputStream = null;
	    File f = new File(pathStorage);
	    // Resume case: when a shorter local file exists, the transfer restarts at its length and
	    // appends to it. When the local file is already as long as the remote one, nothing is
	    // transferred and the path ends downloaded, as after a complete transfer.
	    if (f.exists()) {
	    	
	    	long tamanioFile = f.length();
	    	if(tamanioFile<fileSize){
	    		ftp.setRestartOffset(tamanioFile);
	    		System.out.println("Re reading from position "+tamanioFile);
	    		f.getParentFile().createNewFile();
	    		outputStream = new BufferedOutputStream(new FileOutputStream(f,true));
	    	}else{
	    		controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_COMPLETA);
	    		controlador.actualizarEstadoPeticion(idPeticion, Util.ESTADO_PETICIONES_DESCARGA_COMPLETA);
	    		sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
	    		Timeout=false;
	    		ftp.disconnect();
	    		return 0;
	    	}
	    } else {
	       // New file: written from the start.
	       outputStream = new BufferedOutputStream(new FileOutputStream(pathStorage));
	    }
	    // Data stream for the file; with the restart offset set above, it begins at the local
	    // length.
	    InputStream inputStream=ftp.retrieveFileStream(pathFtp);
		byte[] bytesArray = new byte[4096];
		int bytesRead = -1;
		// totalBytesRead starts at the bytes already on disk (0 for a new file) and is what gets
		// compared with fileSize below.
		int totalBytesRead = (int) f.length();
		double mult, result;

		// cada lectura espera como maximo un segundo
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Callable<Integer> readTask = new Callable<Integer>() {
			       public Integer call() throws Exception{
			    	   return inputStream.read(bytesArray);
			       }
			      }; 
			      
		Future<Integer> future = executor.submit(readTask);
		bytesRead = future.get(1000, TimeUnit.MILLISECONDS);
		
			// Each chunk is appended and progress is printed as a percentage: e.g. 2048000 of
			// 4096000 bytes prints 50.0. A read of -1, end of stream, ends the loop.
			while (bytesRead >= 0){
				outputStream.write(bytesArray, 0, bytesRead);
				totalBytesRead += bytesRead;
				mult = totalBytesRead * 100.0;
			    result = mult/fileSize; 
				System.out.println("PROGRESO  "+result);
				future = executor.submit(readTask);
				bytesRead = future.get(1000, TimeUnit.MILLISECONDS);
			
			}
			executor.shutdown();
			inputStream.close();
			// Timeout is cleared only when the read loop ends without an exception (or, above, when
			// the local file was already complete). The main loop computes a final request state
			// only while Timeout is false.
			Timeout=false;
			// Fewer bytes than the remote size means the stream ended early; the retry loop
			// reconnects and resumes at totalBytesRead until the size is reached.
			if (totalBytesRead < fileSize) {
				System.out.println(pathStorage + ": Errored out !!!");

				
				if (ftp.isConnected()) {
					// intentos counts failed attempts. It goes back to 0 each time a stream opens,
					// and after 15 failures with a 1000 ms pause each, the retries stop with an
					// error log.
					int intentos = 0;
					reintentos:
					while(totalBytesRead<fileSize){	
					Exception error;
					try {
					
						System.out.println("RENAUDANDO...");
						ftp.disconnect();
						ftp.connect(server, port);
						ftp.login(user, pass);
						ftp.enterLocalActiveMode();
						ftp.setFileType(ftp.BINARY_FILE_TYPE);
					    ftp.setRestartOffset(totalBytesRead);
					    
						System.out.println("Re reading from position "+totalBytesRead);
						InputStream in = ftp.retrieveFileStream(pathFtp);
						BufferedInputStream inputStream1 = new BufferedInputStream(in);
						try {
							byte[] bytesArray2 = new byte[4096];
							intentos = 0;
									while ((bytesRead = inputStream1.read(bytesArray2)) != -1) {
										outputStream.write(bytesArray2, 0, bytesRead);
										totalBytesRead += bytesRead;
										mult = totalBytesRead * 100.0;
									    result = mult/fileSize; 
								}    
									inputStream1.close();
									// completePendingCommand reads the server's reply for the
									// transfer; only a positive completion marks the path complete
									// and leaves the retries, otherwise the outer while checks the
									// byte count again.
									ftp.completePendingCommand();
									
									    if (FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
											controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_COMPLETA);
											break;
									    }
									    continue reintentos;
								} catch (Exception ex2) {	
									error = ex2;
								}
				    	} catch (Exception ex) {
				    		error = ex;
				        }
					// Reached only after an exception in the attempt.
					Thread.sleep(1000);
					intentos++;
					if(intentos>=15){
						Log.e("FTP DESCARGA ZIP", "IP EQUIPO: "+ipCam+" - PATH: "+pathFtp+" - SUPERO EL NUMERO DE INTENTOS DE DESCARGA > 15", error);
						break;
					}
					
					}
				}
			}else if(totalBytesRead == fileSize){
				// Exactly the remote size: path and request are recorded as complete.
				controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_COMPLETA);					
				controlador.actualizarEstadoPeticion(idPeticion, Util.ESTADO_PETICIONES_DESCARGA_COMPLETA);
				//actualiza el listado y lo vuelve a pintar
				sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
		    } else if (totalBytesRead > 0 && totalBytesRead < fileSize){
			    controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_TRANSFIRIENDO);
			    controlador.actualizarEstadoPeticion(idPeticion, Util.ESTADO_PETICIONES_TRASMITIENDO);
				//actualiza el listado y lo vuelve a pintar
				sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
	        }
		
		
			// The local file is flushed and closed after either branch; resumed bytes go through
			// the same stream.
			outputStream.flush();
			outputStream.close();
			
	    ftp.disconnect();
	 }  catch (SocketTimeoutException runEx) {
 		// A socket timeout puts the path back to pending so a later pass downloads it again.
 		controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_PENDIENTE);
 		
 		sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
		
	} catch (Exception ex2) {
		
		// The states set inside this if are followed by the unconditional updates below, so the
		// stored result ends as path pending and request processed. Timeout set to true keeps the
		// pass from recomputing the request's final state.
		if (idpath!=0){
			controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_ERRONEO);
			controlador.actualizarEstadoPeticion(idPeticion, Util.ESTADO_PETICIONES_PENDIENTE);
			//actualiza el listado y lo vuelve a pintar
			sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
		}		
		Timeout=true;
		controlador.actualizarEstadoPathPeticion(idpath, Util.ESTADO_PATH_PENDIENTE);
		controlador.actualizarEstadoPeticion(idPeticion, Util.ESTADO_PETICIONES_PROCESADOS);
		//actualiza el listado y lo vuelve a pintar
		sendBroadcast(new Intent(BROADCAST_ACTUALIZAR_LISTADO));
	}	
	    
	return 0;
}

}
