/*
 * Lists the recording days stored on a camera's FTP server and opens the next screen for the day
 * the user picks. onCreate reads the camera address and name from the intent, wires the list click
 * and starts TareaCargarDias, whose background step calls recuperarListadoDias. That method also
 * stores the base path of the day folders in the shared field path. A click joins path with the
 * raw day name and runs TareaCargarCarpetasPorDias, which asks isCarpetasPorDia whether the day
 * holds several entries and then starts VideosCamaraDiasAvi or VideosCamaraAvi. arrVideoDias and
 * arrDiasProcesado are filled in parallel, so one list position indexes both.
 */
package com.lorverio.efivideosmart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorverio.efivideosmart.clases.Pantalla;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class VideosCamaraDias extends ActionBarActivity {

	private ListView lvDias;
	private String ipCam;
	private String nombreCam;
	
	private Toolbar mToolbar;
	
	/**
	 * Raw FTP folder names, index-aligned with the display dates in arrDiasProcesado; both stay
	 * null until the day list has loaded.
	 */
	private String[] arrVideoDias;
	String[] arrDiasProcesado;
	/**
	 * Base FTP path of the day folders, written only by recuperarListadoDias on the worker thread
	 * and read by the click handler.
	 */
	private String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_videos_dias); 
		Bundle datos = this.getIntent().getExtras();    	
		// Both extras are needed: the address is used for every FTP connection, and the name for
		// the title and the toolbar subtitle.
		ipCam = datos.getString("miCam");
		nombreCam = datos.getString("nombreID");
		this.setTitle(nombreCam);
		lvDias = (ListView)findViewById(R.id.lv_videos_dias);
		
    	initToolbar();
  		
		lvDias.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int posicion, long id) { 
				
				// Example: path /IPCamera/X/record/ and day 20150312 give
				// /IPCamera/X/record/20150312/. Rows exist only after TareaCargarDias has set the
				// adapter, so path is already filled when a click arrives.
				String pathBunder = path +arrVideoDias[posicion] +"/" ;
				new TareaCargarCarpetasPorDias(pathBunder,posicion).execute();
			}
		});
		new TareaCargarDias().execute();
	}
	
	/**
	 * Indica si hay 'carpetas' por dia o directamente hay videos AVI
	 */
	public boolean isCarpetasPorDia(String path){
		// Opens its own connection and lists the given path. It returns true only when the path
		// holds more than one entry, so one entry, no entries or any connection failure all give
		// false. Example: a day folder with three hour subfolders returns true.
		FTPClient client = null;
	   	boolean estado = false;
	   	FTPFile[] files;
		try {
			InetAddress server = InetAddress.getByName(ipCam);
			int port = 50021;
			final String user = "CAMERA_USER";
			final String pass = "CAMERA_PASSWORD";
		     client = new FTPClient();
		     client.connect(server,port);
		     client.login(user, pass);
		     // Active mode has the server open the data connection back to the device for the
		     // listing transfer.
		     client.enterLocalActiveMode();
		     client.setFileType(FTPClient.BINARY_FILE_TYPE);
		     files = client.listFiles(path);
		     if(files.length > 1){
		    	 estado = true;
		     }
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs on success and failure alike, so no call leaves a connection open once it
				// has been created.
				if (client != null) client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return estado;
	}
	/**
	 * Retona el listado de dias
	 */
	public ArrayList<String> recuperarListadoDias(){
		

	   // Takes the first entry under /IPCamera/ as the camera folder, stores its record subfolder
	   // in path and returns the names listed there in server order. If /IPCamera/ lists nothing,
	   // files[0] throws, the catch-all prints it, and the empty list comes back with path
	   // unchanged.
	   String nombreFolder = "";
	   	ArrayList<String> listDias = new ArrayList<String>();
		FTPClient client = null;
		FTPFile[] files;
		
		try {
			InetAddress server = InetAddress.getByName(ipCam);
			int port = 50021;
			final String user = "CAMERA_USER";
			final String pass = "CAMERA_PASSWORD";
		     client = new FTPClient();
		     client.connect(server,port);
		     client.login(user, pass);
		     client.enterLocalActiveMode();
		     client.setFileType(FTPClient.BINARY_FILE_TYPE);
		    
		     files = client.listFiles("/IPCamera/");
		     
			nombreFolder = files[0].getName();
			path = "/IPCamera/"+nombreFolder+"/record/";
			files = client.listFiles(path);
			for(int i = 0; i<files.length; i++){
				listDias.add(files[i].getName());
			}
			
		     
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (client != null) client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return listDias;
    }
	
	/** Inicializa modificaciones sobre el Toolbar **/
	private void initToolbar() {
		// Any failure here, including a missing toolbar view, is printed, and the screen carries
		// on without the toolbar styling.
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
		 	 mToolbar.setTitle(getString(R.string.app_name));
		  	 mToolbar.setSubtitle(getResources().getString(R.string.peticiones_camara) +" "+nombreCam+" - "+ getResources().getString(R.string.tit_menu_ini_descarga));
		     mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
		     mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		     mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
		     mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 

	
	/** ---------- TAREA: Cargar dias ---------- ***/
	public class  TareaCargarDias extends AsyncTask<Void, Void, Void>{
		/**
		 * Filled on the worker thread in doInBackground and read on the UI thread in
		 * onPostExecute.
		 */
		private ArrayList<String> listDias;
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with liberarPantalla in onPostExecute. The dialog cannot be cancelled, so it
			// stays up until the listing ends.
			Pantalla.fijarPantalla(VideosCamaraDias.this);
			dialog = new ProgressDialog(VideosCamaraDias.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			listDias = recuperarListadoDias();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				// If the list is empty because the connection failed or there are no days, no
				// adapter is set and nothing can be clicked.
				if(listDias != null && listDias.size()>0){
					arrVideoDias = new String[listDias.size()];
					arrDiasProcesado = new String[listDias.size()];
					for(int i=0;i<listDias.size();i++){
						String dia = listDias.get(i);
						// Moves the first four characters to the end and the next two to the
						// middle, so 20150312 becomes 12-03-2015. A name shorter than six
						// characters throws; the catch below prints it, and no adapter is set.
						arrDiasProcesado[i] = dia.substring(6,dia.length())+ "-"+dia.substring(4,6)+"-"+dia.substring(0, 4);
						arrVideoDias[i] = dia;
					}
					ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(VideosCamaraDias.this, android.R.layout.simple_list_item_1, arrDiasProcesado);
					lvDias.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Reached even when parsing failed, so the dialog is always dismissed once the task
			// finishes.
			dialog.dismiss();
			Pantalla.liberarPantalla(VideosCamaraDias.this);
			super.onPostExecute(result);
		}
		
	}
	
	/** ---------- TAREA: Recuperar las carpetas por dia ---------- ***/
	
	public class  TareaCargarCarpetasPorDias extends AsyncTask<Void, Void, Void>{
		/**
		 * Full path of the chosen day folder; it shadows the activity's path field.
		 */
		private String path;
		private ProgressDialog dialog;
		private boolean isCarpetasPorDia;
		/**
		 * Position of the clicked row, used to take the display date from arrDiasProcesado.
		 */
		private int posicionArr;
		public TareaCargarCarpetasPorDias(String path, int posicionArr){
			this.path = path;
			this.posicionArr = posicionArr;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Pantalla.fijarPantalla(VideosCamaraDias.this);
			dialog = new ProgressDialog(VideosCamaraDias.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			isCarpetasPorDia = isCarpetasPorDia(path);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
			dialog.dismiss();
			
			Pantalla.liberarPantalla(VideosCamaraDias.this);
			Intent i = new Intent();
			
			i.putExtra("miCam", ipCam);
			i.putExtra("path",path);
			i.putExtra("diaElegido",arrDiasProcesado[posicionArr]);
			i.putExtra("nombreID",nombreCam);
			
			// More than one entry sends the day to VideosCamaraDiasAvi to list its subfolders.
			// Otherwise, including after a connection failure, VideosCamaraAvi opens the same path
			// with carpetasAvi set to false; VideosCamaraDiasAvi sends true on its own route.
			if(isCarpetasPorDia){
				i.setClass(VideosCamaraDias.this, VideosCamaraDiasAvi.class);
				startActivity(i);
			}else{
				i.putExtra("carpetasAvi", false);
				i.setClass(VideosCamaraDias.this, VideosCamaraAvi.class);
				startActivity(i);
			}
			super.onPostExecute(result);
		}
		
	}
}
