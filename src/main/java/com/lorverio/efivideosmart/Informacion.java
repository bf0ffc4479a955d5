/*
 * Shows the details of one camera and lets the user refresh its dynamic DNS setting. onCreate
 * reads the "ip:port" string and the name from the intent extras. It shows the name, the host part
 * of the address, and the gateway and real IP held in SharedPreference. It then starts
 * RecuperarDNS, which asks the camera over HTTP for its DDNS configuration and writes the result
 * into txtDNS. The button starts ActualizarDNS, which sends a disable request and then an enable
 * request. Each task shows a non-cancelable progress dialog and locks rotation in onPreExecute,
 * then releases both in onPostExecute on the UI thread.
 */
package com.lorverio.efivideosmart;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.SharedPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class Informacion extends ActionBarActivity {
	
	private TextView txtNroIP;
	private TextView txtDNS;
	private TextView txtPuertaEnlace;
	private TextView txtNroIpReal;
	private TextView txtNombreCamara;
	/**
	 * Holds the full "host:port" value. Both tasks get it unsplit, so their requests go to that
	 * port, while only the screen shows the bare host.
	 */
	private String miCam="";
	private String miNombreCam="";
	private ImageButton actualizarDNS;
	private SharedPreference sharedP; 
	private Toolbar mToolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// vincula al xml
		setContentView(R.layout.informacion);
		
		// vincular los objetos con el xml
		txtNroIP = (TextView)findViewById(R.id.txtNroIpCam);
		txtDNS = (TextView)findViewById(R.id.txtLinkDns);
		txtPuertaEnlace = (TextView)findViewById(R.id.txtNroIpPuertaEnlace);
		txtNroIpReal = (TextView)findViewById(R.id.txtNroIpReal);
		txtNombreCamara = (TextView)findViewById(R.id.txtDescNombreCamara);
		actualizarDNS = (ImageButton)findViewById(R.id.informacion_img_actualiza_dns);
		
		initToolbar();
		
		// recuperando el extra del pasado por el intent. 
		Bundle bundle = getIntent().getExtras();
		// getExtras() and the split below need the caller to supply "miCam"; without it, onCreate
		// throws before anything is shown.
		miCam = bundle.getString("miCam");
		miNombreCam = bundle.getString("nombreID");
		
		sharedP = new SharedPreference(getApplicationContext());
		// separa la ip del puerto 
		String[] separados;
		String miIPcam="";
		separados = miCam.split(":");
		miIPcam = separados[0];
		Log.e("Informacion", "IPcam "+miIPcam);
		
		//se agregan los datos obtenidos. 
		txtNombreCamara.setText(miNombreCam);
		txtNroIP.setText(miIPcam);
		txtPuertaEnlace.setText(sharedP.getPuertaEnlace());
		txtNroIpReal.setText(sharedP.getIpReal());
		
		// clickListener del btnActualizsarDNS
		actualizarDNS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// genera un hilo que deshabilita y vuelve a habilitar el DDNS de la camara.
				new ActualizarDNS(miCam).execute();
				
			}
		});
		// genera un hilo que consulta el DDNS a la camara. 
		new RecuperarDNS(miCam).execute();
		
	}

	//----------------- hilo que consulta el DDNS a la camara -----------------------
	class RecuperarDNS extends AsyncTask<Void,Void,Void>{
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so each run owns its own dialog.
		 */
		ProgressDialog dialog = null;
		
		String miIPcam;
		/**
		 * Stays empty unless a tag line is found. onPostExecute treats empty as failure, which
		 * covers a null address, any request error, a missing tag and an empty tag.
		 */
		String ddns="";
		
		RecuperarDNS(String miIPcam){
			this.miIPcam=miIPcam;
		}
		        
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            
		            dialog= new ProgressDialog(Informacion.this);
		            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
		            dialog.setTitle(getResources().getString(R.string.renombre));
		            dialog.setMessage(getResources().getString(R.string.espere));
		            dialog.setCancelable(false);
		            dialog.setTitle(getResources().getString(R.string.app_name));
		            dialog.show();
		            // Rotation would recreate the activity while this task still refers to this
		            // instance and its dialog, so orientation stays locked until onPostExecute.
		            Pantalla.fijarPantalla(Informacion.this);//	No se Puede Rotar la pantalla
		            
		        }
		 
		        @Override
		        protected Void doInBackground(Void... urls) {
		        		String link; 
		        	
		        		InputStream is;
	    	        
		    	        if(miIPcam!=null){
		        			// comando para consultar la configuracion DDNS
	                        String cmd="getDDNSConfig";
	                        
		        			// The command and credentials go as query parameters; the reply is
		        			// read line by line below.
		        			link="http://"+miIPcam+"/cgi-bin/CGIProxy.fcgi?cmd="+cmd+"&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
		        			try {
		        				is=new URL(link).openStream();
		        				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        				StringBuilder out = new StringBuilder();
		        				String line;
		        				String desc = "";
		        				// Every line is gathered into out for the log. A line containing
		        				// the tag has its open and close tags stripped and is trimmed, so
		        				// "  <factoryDDNS>host1</factoryDDNS>" gives "host1". If several
		        				// lines match, the last one wins.
		        				while ((line = reader.readLine()) != null) {
		        					out.append(line);
		        					if(line.contains("factoryDDNS")){
		        						//Extraer Nombre
		        						desc=line.replace("<factoryDDNS>", "");
		        						ddns=desc.replace("</factoryDDNS>", "");
		        						
		        						ddns=ddns.trim();
		        					}
		        				}
		        				reader.close();
		        				System.out.println("RESULT: " + out);
		                    }catch (MalformedURLException e) {
		                    	Log.e("UbicacionCamara", "MalformedURLException");
		                    	e.printStackTrace();
		                    }catch (IOException e) {
		                    	Log.e("UbicacionCamara", "IOException DevName");
		                    	e.printStackTrace();
		                    }catch (Exception e) {
		                    	Log.e("UbicacionCamara", "Exception DevName");
		                    	e.printStackTrace();
		                    }
		        		}
		        
			// No value is returned; the result travels in the ddns field, which onPostExecute
			// reads after this method ends.
			return null;
	    }
		        
		        @Override
		        protected void onPostExecute(Void result) {
		        	//Rellenar directamente
		        	if(!ddns.equals(""))
		        		txtDNS.setText(ddns);
		        	else{
		        		// Clears any previous text so a failed query does not leave a stale
		        		// address on screen.
		        		txtDNS.setText("");
			        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_recupera_dns), Toast.LENGTH_LONG).show();
		        	}
		        	
		        	// Rotation is released and the dialog closed on both the success and the
		        	// failure branch.
		        	Pantalla.liberarPantalla(Informacion.this);	//	Habilita la rotacion de la Pantalla
		        	dialog.dismiss();
		    }
	}

	//----------------- hilo que deshabilita y vuelve a habilitar el DDNS de la camara -----------------------
	class ActualizarDNS extends AsyncTask<Void,Void,Void>{
		
		ProgressDialog dialog = null;
		
		String miIPcam;
		
		ActualizarDNS(String miIPcam){
			this.miIPcam=miIPcam;
		}
		        
		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            
		            dialog= new ProgressDialog(Informacion.this);
		            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
		            dialog.setTitle(getResources().getString(R.string.renombre));
		            dialog.setMessage(getResources().getString(R.string.espere));
		            dialog.setCancelable(false);
		            dialog.setTitle(getResources().getString(R.string.app_name));
		            dialog.show();
		            Pantalla.fijarPantalla(Informacion.this);//	No se Puede Rotar la pantalla
		        }
		 
		        @Override
		        protected Void doInBackground(Void... urls) {
		        		String link; 
	    	        
		    	        // Sends two setDDNSConfig requests in order: first isEnable=0, then
		    	        // isEnable=1, both with an empty hostName and ddnsServer=0. Each has its
		    	        // own try, so the enable request is still sent when the disable request
		    	        // fails.
		    	        if(miIPcam!=null){
		        			// comando para modificar la configuracion DDNS
	                        String cmd="setDDNSConfig";
	                        String entrada="";
	                        
	                        //Deshabilitar
	                        entrada= "&isEnable=0&hostName=&ddnsServer=0&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
		        			link="http://"+miIPcam+"/cgi-bin/CGIProxy.fcgi?cmd="+cmd+entrada;
		        			try {
		        				// Opening the stream is what sends the request. The reply body is
		        				// never read; it is closed at once and its content is ignored.
		        				new URL(link).openStream().close();
		                    }catch (MalformedURLException e) {
		                    	Log.e("UbicacionCamara", "MalformedURLException");
		                    	e.printStackTrace();
		                    }catch (IOException e) {
		                    	Log.e("UbicacionCamara", "IOException DevName");
		                    	e.printStackTrace();
		                    }catch (Exception e) {
		                    	Log.e("UbicacionCamara", "Exception DevName");
		                    	e.printStackTrace();
		                    }
		        			//Habilitar
		        			entrada= "&isEnable=1&hostName=&ddnsServer=0&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
		        			link="http://"+miIPcam+"/cgi-bin/CGIProxy.fcgi?cmd="+cmd+entrada;
		        			try {
		        				new URL(link).openStream().close();
		                    }catch (MalformedURLException e) {
		                    	Log.e("UbicacionCamara", "MalformedURLException");
		                    	e.printStackTrace();
		                    }catch (IOException e) {
		                    	Log.e("UbicacionCamara", "IOException DevName");
		                    	e.printStackTrace();
		                    }catch (Exception e) {
		                    	Log.e("UbicacionCamara", "Exception DevName");
		                    	e.printStackTrace();
		                    }
		        		}
		        
			return null;
	    }
		        
		        @Override
		        protected void onPostExecute(Void result) {
		        	
		        	// txtDNS is not queried again here, so the screen keeps the value shown by
		        	// RecuperarDNS.
		        	Pantalla.liberarPantalla(Informacion.this);	//	Habilita la rotacion de la Pantalla
		        	dialog.dismiss();
		    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/*********************** iniciar toolbar ***********************/
	private void initToolbar()
	{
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
