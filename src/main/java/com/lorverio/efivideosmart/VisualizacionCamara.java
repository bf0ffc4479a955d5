/*
 * Shows a snapshot from a camera and lets the user open it in an image viewer. onCreate starts
 * recuperarYguardarImagen with the camera address; the task downloads one still picture over HTTP,
 * saves it as a JPEG in MI_RUTA after deleting older .jpg files, and shows it. The refresh button
 * runs the same task again. Tapping the image runs VerFoto, which looks for a .jpg in MI_RUTA and
 * hands it to a viewer. The two tasks share only that folder, so VerFoto opens what the last
 * successful download left, or reports failure after a failed one, because that path deletes the
 * files.
 */
package com.lorverio.efivideosmart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class VisualizacionCamara extends ActionBarActivity {
	
	private String cam="";
	private String nroCam="";
	private TextView lbCamara;
	private Toolbar mToolbar;
	
	private ImageView imgCamara;
	private ImageView imgActualizarCam;
	/**
	 * Snapshot folder on external storage, computed once when the class loads.
	 */
	private static final String MI_RUTA = Environment.getExternalStorageDirectory().toString() + "/VideoSmart/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vista_camaras);
		
		lbCamara = (TextView)findViewById(R.id.lbVistaCamara);
		imgCamara = (ImageView)findViewById(R.id.visualizacionCam);
		imgActualizarCam = (ImageView)findViewById(R.id.fab_btn_actualizar_vista);
		// toolbar
		initToolbar();
		Bundle datos = this.getIntent().getExtras();    	
		cam = datos.getString("miCam");
		nroCam = datos.getString("nroCam");
		lbCamara.setText(R.string.vista_camara1);
		// The first snapshot loads as soon as the screen opens; cam becomes the host part of the
		// request URL.
		new recuperarYguardarImagen().execute(cam);
		
		imgCamara.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new VerFoto().execute();
			}
		});
		
		imgActualizarCam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new recuperarYguardarImagen().execute(cam);
			}
		});
		
	}
	
	/** Inicializa modificaciones sobre el Toolbar **/
	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			 	 mToolbar.setTitle(getString(R.string.app_name));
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
	
	/**
	 * Tarea de recuperar y guardar la imagen
	 */
	class recuperarYguardarImagen extends  AsyncTask<String, Void, Bitmap> {
		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		 	dialog = new ProgressDialog(VisualizacionCamara.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			Pantalla.fijarPantalla(VisualizacionCamara.this);
		}
		@Override	
		protected Bitmap doInBackground(String... urls) {
			 // Uses the camera address as host and asks the camera's CGI endpoint for a single
			 // still picture.
			 String link = "http://"+urls[0]+"/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
			 Bitmap bitmap = null;
			 try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						InputStream in = new URL(link).openStream();
						// decodeStream returns null for data that is not an image; compress then
						// throws a NullPointerException, which the last catch turns into a null
						// result.
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// Re-encodes the decoded bitmap as JPEG at quality 100, so the saved bytes
						// are JPEG whatever format the camera sent.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					    File root = new File(MI_RUTA);
					    if (!root.exists()) {
				            // mkdir creates only the last directory level; if the folder is still
				            // missing, the FileOutputStream below throws and the result is null.
				            root.mkdir(); 
				      	}
				      	// Deletes every file whose name contains .jpg before the new one is
				      	// written, so VerFoto cannot pick up an earlier snapshot.
				      	File[] misFiles = root.listFiles();
				    	if(misFiles!=null){
				    		for (File elemento : misFiles) {
					    		if(elemento.toString().contains(".jpg")){
					    			elemento.delete();
					    		}
					    	}
				    	}
						File miFile = new File(root.getAbsolutePath(), Util.getNameImagen());
						OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(miFile));
						// The inner finally closes the stream even if write fails; the IOException
						// then reaches the outer catch and the result becomes null.
						try {
							outputStream.write(bytes.toByteArray());
						} finally {
							outputStream.close();
						}
			 } catch (MalformedURLException e) {
				 bitmap = null;
				 Log.e("UbicacionCamara","MalformedURLException");
			 } catch (IOException e) {	 
				 bitmap = null;
				 Log.e("UbicacionCamara","IOException");	
			 } catch (Exception e) {	
				 bitmap = null;
				 Log.e("UbicacionCamara","Exception");
				 e.printStackTrace();
			 }
			 return bitmap;
		}
		@Override
		 protected void onPostExecute(Bitmap result) {
			// On failure the stored .jpg files are also deleted, so a later tap makes VerFoto show
			// the toast instead of opening an outdated snapshot.
			if(result!=null){
				imgCamara.setImageBitmap(result);
			}else{
				Toast.makeText(getApplicationContext(),
						"No es posible visualizar", Toast.LENGTH_SHORT)
						.show();
				
			    File root = new File(MI_RUTA);
	      		if(root.exists()){
	      			//Elimino todas las imagenes.
	      			File[] misFiles = root.listFiles();
	      			 if(misFiles!=null){
	      				for (File elemento : misFiles) {
			    			if(elemento.toString().contains(".jpg")){
			    				elemento.delete();
			    			}
			    		}
	      			 }
	      		}
			}
			
			// Reached on both branches, pairing with fijarPantalla in onPreExecute.
			Pantalla.liberarPantalla(VisualizacionCamara.this);
			dialog.dismiss();
		 }
	}
	
		
	/**
	 * Finds a saved .jpg in MI_RUTA off the UI thread and opens it through an ACTION_VIEW intent,
	 * or shows a toast when none is found.
	 */
	class VerFoto extends  AsyncTask<Bitmap, Void, File> {
		
		ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		 	dialog = new ProgressDialog(VisualizacionCamara.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			Pantalla.fijarPantalla(VisualizacionCamara.this);
		}
		@Override	
		protected File doInBackground(Bitmap... urls) {
			
				 File miVista = null;
				 try {
				   
				    File root = new File(MI_RUTA);
				    
				    if (root.exists()) {
				       
				    	File[] misFiles = root.listFiles();
						 if(misFiles!=null){
							 
							 // If several .jpg files exist, the last one in listFiles order is
							 // taken, and that order is unspecified.
							 for (File elemento : misFiles) {
					    			if(elemento.toString().contains(".jpg")){
					    				
					    				Log.i("TESTER", "vista "+ elemento.toString());
					    				miVista = elemento;
					    			}
				    		}
						}			           
				    }
				    
				 } catch (Exception e) {	
					 Log.e("VisualizacionCamara","Exception");
					 e.printStackTrace();
					 // Any failure gives null, which onPostExecute turns into the toast.
					 return null;
				 }
			 return miVista;
		}
		@Override
		 protected void onPostExecute(File result) {
			 if(result!=null){
				 
				 Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				 intent.setDataAndType(Uri.fromFile(result), "image/*");
				 startActivity(intent);
				 
			}else{
				Toast.makeText(getApplicationContext(),
						"No es posible visualizar", Toast.LENGTH_SHORT)
						.show();
			}
			Pantalla.liberarPantalla(VisualizacionCamara.this);
			dialog.dismiss();
		 }
	}
	
}
