/*
 * Lists the hour folders inside one chosen day on a camera's FTP server and opens VideosCamaraAvi
 * for the folder picked. onCreate reads the camera address, day path, display date and name from
 * the intent, wires the click and starts TareaCargarCarpetasDia. That task fetches the names
 * through recuperarCarpetasPorDia off the UI thread. Its onPostExecute fills arrCarpetaDias with
 * raw names and arrCarpetaDiasProcesado with hh:mm labels at matching indexes, so the clicked
 * position picks the raw name to append to path.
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

public class VideosCamaraDiasAvi extends ActionBarActivity {

	private ListView lvCarpetas;
	private String ipCam;
	private String nombreCam;
	
	private Toolbar mToolbar;
	
	private String[] arrCarpetaDias;
	private String[] arrCarpetaDiasProcesado;
	private String path;
	private String diaElegido;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_videos_dias_carpetas);
		lvCarpetas = (ListView)findViewById(R.id.listView1);
    	Bundle datos = this.getIntent().getExtras();    	
		ipCam = datos.getString("miCam");
		// VideosCamaraDias builds this path with a trailing slash, so folder names can be appended
		// to it directly.
		path = datos.getString("path");
		diaElegido = datos.getString("diaElegido");
		nombreCam = datos.getString("nombreID");

		// diaElegido is the dd-mm-yyyy label made in VideosCamaraDias, not a path part.
		this.setTitle(nombreCam+" "+diaElegido);
		
    	initToolbar();
 
    	
    	lvCarpetas.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int posicion, long id) { 
				
				// Example: path /IPCamera/X/record/20150312/ plus folder F gives
				// /IPCamera/X/record/20150312/F/.
				String pathBunder = path +arrCarpetaDias[posicion] +"/" ;
				
				Intent i = new Intent(VideosCamaraDiasAvi.this, VideosCamaraAvi.class);
				i.putExtra("miCam", ipCam);
				i.putExtra("path", pathBunder);
				i.putExtra("diaElegido", diaElegido);
				i.putExtra("nombreID",nombreCam);
				// true marks that this route went through an hour folder; VideosCamaraDias sends
				// false when a day has one entry or none.
				i.putExtra("carpetasAvi", true);
				startActivity(i);
			}
		});
		new TareaCargarCarpetasDia(path).execute();
	}
	
	/**
	 * Retona el listado de carpetas por dia
	 */
	public ArrayList<String> recuperarCarpetasPorDia(String path){
		
		// Uses the same connection steps as VideosCamaraDias and returns the names under path in
		// server order, or an empty list on any failure. The return inside try still runs finally
		// first, so the connection is closed before the method returns.
		FTPClient client = null;
		FTPFile[] files;
		ArrayList<String> listDias = new ArrayList<String>();
		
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
		    
			files = client.listFiles(path);
			for(int i = 0; i<files.length; i++){
				listDias.add(files[i].getName());
			}
			return listDias;
			
		     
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
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
	 	 mToolbar.setTitle(getString(R.string.app_name));
	  	 mToolbar.setSubtitle(getResources().getString(R.string.peticiones_camara) +" "+nombreCam+" - " + getResources().getString(R.string.tit_menu_ini_descarga_horas));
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


	/** ---------- TAREA: Cargar carpetas por día ---------- ***/
	
	public class  TareaCargarCarpetasDia extends AsyncTask<Void, Void, Void>{
		/**
		 * Written in doInBackground on the worker thread and read in onPostExecute on the UI
		 * thread.
		 */
		private ArrayList<String> listDias;
		private ProgressDialog dialog;
		private String path;
		
		public TareaCargarCarpetasDia(String path) {
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Pantalla.fijarPantalla(VideosCamaraDiasAvi.this);
			dialog = new ProgressDialog(VideosCamaraDiasAvi.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			listDias = recuperarCarpetasPorDia(path);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				// An empty result leaves the list without an adapter, so no row can be clicked and
				// arrCarpetaDias is never read while null.
				if(listDias != null && listDias.size()>0){
					arrCarpetaDias = new String[listDias.size()];
					arrCarpetaDiasProcesado = new String[listDias.size()];
					for(int i=0;i<listDias.size();i++){
						arrCarpetaDias[i] = listDias.get(i);
						// Drops the first nine characters and formats the next four as hh:mm, so a
						// name whose characters from index 9 begin with 1430 shows 14:30. A name
						// too short for this throws, the catch prints it, and the list keeps no
						// adapter.
						String hora = listDias.get(i).substring(9, listDias.get(i).length());
						arrCarpetaDiasProcesado[i] = hora.substring(0,2)+ ":"+hora.substring(2,4);
					}
					
					ArrayAdapter<String> adapter = 
					new ArrayAdapter<String>(VideosCamaraDiasAvi.this, android.R.layout.simple_list_item_1, arrCarpetaDiasProcesado);
					lvCarpetas.setAdapter(adapter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs whether or not parsing succeeded, so the blocking dialog always closes.
			dialog.dismiss();
			
			Pantalla.liberarPantalla(VideosCamaraDiasAvi.this);
			super.onPostExecute(result);
		}
		
	}
}
