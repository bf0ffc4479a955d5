/*
 * Lists the files of one folder, with the folder chosen by the int extra "tipo". Values 1 to 3 use
 * fixed folders under external storage (VideosDescargados, VideosGrabados and Capturas in
 * VideoSmart). Value 4 lists the entries of the folder given in the "ruta" extra, and value 5
 * lists the files of such a folder. Each branch creates the folder if it is missing, shows the
 * entry names in the ListView, and indexes the same File array by click position. A click opens
 * the file with an ACTION_VIEW intent, except under tipo 4, which restarts this activity with tipo
 * 5 and the clicked entry's path. Any other tipo leaves the list empty.
 */
package com.lorverio.efivideosmart;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ListaVideosDescargados extends ActionBarActivity {
	
	private ListView lvVideosDescargaddos;
	private TextView tvtitulo;
	private TextView tvPath;
	private String path;
	private Toolbar mToolbar;
	File carpetaPeticiones;
	/**
	 * Kept as a field so the tipo 4 click listener can map a list position back to its File.
	 */
	File [] archivosPeticiones;
	String rutaBundle;
	
	// para carpeta videos
		File carpetaVideos;
		/**
		 * Same role as archivosPeticiones, for tipo 5.
		 */
		File [] archivosVideos;
		
		// listas
		List<String> nombresPeticiones;
		List<String> nombresVideos;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_videos_descargados);
		
		// vinculando al xml
		lvVideosDescargaddos = (ListView) findViewById(R.id.lv_videos_descargados);	
		tvtitulo = (TextView)findViewById(R.id.lbVideosGuardados);
		tvPath = (TextView)findViewById(R.id.tv_path);
		
		//obteniendo los extras pasados por el intent. 
		Bundle extras=getIntent().getExtras();
		// Only tipo 4 and 5 read this path. A missing extras Bundle makes this line throw.
		rutaBundle = extras.getString("ruta");
		
		// getInt gives 0 when the extra is absent, which falls to the default branch and leaves
		// the list empty.
		int tipo=extras.getInt("tipo");
		
		initToolbar();
		
		switch (tipo) {
		case 1:
			//colocar el path de carpeta videoSmart y VideoDescargados
			path = Environment.getExternalStorageDirectory().getPath()+File.separator
							+ "VideoSmart"+File.separator+"VideosDescargados"+File.separator;
			tvtitulo.setText("Videos descargados");		
			tvPath.setText(path);
			File f= new File(path);
			// mkdir creates only the last folder. If VideoSmart does not exist it fails, listFiles
			// returns null, and the list stays empty.
			if(!f.exists()) f.mkdir();
			List<String> nombres= new ArrayList<String>();
			// Declared final so the listener can capture it. Names are added in the array's order
			// and the adapter is not filtered, so a click position equals the array index.
			final File[] archivos= f.listFiles();
			if(archivos!=null){
				for(File a : archivos){
					nombres.add(a.getName());
				}
			}
			ArrayAdapter<String> ad=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres);
			lvVideosDescargaddos.setAdapter(ad);
			
			lvVideosDescargaddos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//Reproducir Archivo
					Uri fileUri = Uri.fromFile(archivos[position]);

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The MIME type is guessed from the file name's extension. It can be null for
					// an unknown extension, and the intent is then sent without a type.
					String mime = URLConnection.guessContentTypeFromName(fileUri.toString());
					intent.setDataAndType(fileUri, mime);

					// This branch catches any exception and only prints it. Branches 2, 3 and 5
					// instead show a toast when no app can open the file.
					try {
					    startActivity(intent);
					} catch (Exception e) {
					    e.printStackTrace();
					}
				}
			});
			break;
		case 2:
			//colocar el path de la carpeta videoSmart y VideosGrabados
			path =  Environment.getExternalStorageDirectory().getPath()+ File.separator
						+"VideoSmart"+File.separator+"VideosGrabados"+File.separator;
			tvtitulo.setText("Videos grabados en vivo");		
			tvPath.setText(path);
			// Reuses f, nombres and ad from case 1. Their declarations are in scope for the whole
			// switch, but they are not initialized on this path, so they are assigned again here.
			f= new File(path);
			if(!f.exists())f.mkdir();
			nombres= new ArrayList<String>();
			final File[] archivos2= f.listFiles();
			if(archivos2!=null){
				for(File a : archivos2){
					nombres.add(a.getName());
				}
			}
			ad=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres);
			lvVideosDescargaddos.setAdapter(ad);
			
			lvVideosDescargaddos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//Reproducir Archivo
					Uri fileUri = Uri.fromFile(archivos2[position]);

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					String mime = URLConnection.guessContentTypeFromName(fileUri.toString());
					intent.setDataAndType(fileUri, mime);
					try {
					    startActivity(intent);
					} catch (ActivityNotFoundException e) {
					    Toast.makeText(ListaVideosDescargados.this, getString(R.string.instalar_vlc), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			break;
			
		case 3:
			//colocar el path de la carpeta videoSmart y Capturas
			
			path= Environment.getExternalStorageDirectory().getPath()+File.separator+
							"VideoSmart"+File.separator+"Capturas"+File.separator;
			tvPath.setText(path);
			tvtitulo.setText("Capturas realizadas en vivo");
			f= new File(path);
			if(!f.exists()) f.mkdir();
			nombres= new ArrayList<String>();
			final File[] archivos3= f.listFiles();
			if(archivos3!=null){
				for(File a : archivos3){
					nombres.add(a.getName());
				}
			}
			ad=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres);
			lvVideosDescargaddos.setAdapter(ad);
			lvVideosDescargaddos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//Reproducir Archivo
					Uri fileUri = Uri.fromFile(archivos3[position]);

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					String mime = URLConnection.guessContentTypeFromName(fileUri.toString());
					intent.setDataAndType(fileUri, mime);
					try {
					    startActivity(intent);
					} catch (ActivityNotFoundException e) {
					    Toast.makeText(ListaVideosDescargados.this, getString(R.string.sin_app_abrir), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			break;
		case 4://Mostrar Listado de peticiones.
			tvPath.setText(rutaBundle);
			tvtitulo.setText("Lista de peticiones");
			carpetaPeticiones=new File(rutaBundle);
    		// The folder path comes from the caller, and it is created if it does not exist.
    		if(!carpetaPeticiones.exists())carpetaPeticiones.mkdir();
    		nombresPeticiones= new ArrayList<String>();
    		this.archivosPeticiones= carpetaPeticiones.listFiles();
    		if(archivosPeticiones!=null){
    			for(File a : archivosPeticiones){
    				nombresPeticiones.add(a.getName());
    			}
    		}
    		ArrayAdapter<String> adapterP = new ArrayAdapter<String>(this, R.layout.simple_list_item, nombresPeticiones);
    		lvVideosDescargaddos.setAdapter(adapterP);
    		
    		//Listener del Listado
			lvVideosDescargaddos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// se abre la misma actividad con tipo 5 para listar los archivos de la peticion seleccionada.
					
					Intent i= new Intent(ListaVideosDescargados.this, ListaVideosDescargados.class);
					// String.valueOf on a File gives its path, so the new instance lists that
					// entry. If the entry is a plain file, mkdir is skipped and listFiles returns
					// null, so the list is empty.
					i.putExtra("ruta", String.valueOf(archivosPeticiones[position]));
					i.putExtra("tipo", 5);
					startActivity(i);
				}
			});
			
			
			break;
			
		case 5://Mostrar Listado de videos de la peticion.
			tvPath.setText(rutaBundle); // muestra la ruta.
			tvtitulo.setText("Lista de videos de la petición");
			carpetaVideos=new File(rutaBundle);// se apunta a path recibido. 
			if(!carpetaVideos.exists())carpetaVideos.mkdir(); // si no existe se vuelve a crear 
			nombresVideos= new ArrayList<String>(); // lista para guardar los Nombres de videos a mostrar en el Listview.
			// listFiles gives no set order, but names are taken from this same array, so positions
			// still match.
			this.archivosVideos= carpetaVideos.listFiles(); // se obtienen los archivos de la carpeta.
			if(archivosVideos!=null){
				// se recorre Array de Archivos de la ruta. 
				for(File a : archivosVideos){
    				nombresVideos.add(a.getName());
    			}
			}
			ArrayAdapter<String> adapterV = new ArrayAdapter<String>(this, R.layout.simple_list_item, nombresVideos);
    		lvVideosDescargaddos.setAdapter(adapterV);
			
			lvVideosDescargaddos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					//Reproducir Archivo
					Uri fileUri = Uri.fromFile(archivosVideos[position]);

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					String mime = URLConnection.guessContentTypeFromName(fileUri.toString());
					intent.setDataAndType(fileUri, mime);
					try {
					    startActivity(intent);
					} catch (ActivityNotFoundException e) {
					    Toast.makeText(ListaVideosDescargados.this, getString(R.string.instalar_vlc), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			break;	
		// No adapter or listener is set, so the screen shows only the toolbar and empty labels.
		default:
			break;
		}
		
	}
	
	
	/*********************** iniciar toolbar ***********************/
	private void initToolbar()
	{
		// Same setup as the other screens. A missing toolbar is caught and printed rather than
		// ending onCreate.
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {onBackPressed();}});
		}
		catch (Exception e) { e.printStackTrace(); }
	}

}
