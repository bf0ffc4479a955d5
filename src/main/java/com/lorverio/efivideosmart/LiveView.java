/*
 * Shows a near-live picture by downloading a single snapshot over HTTP again and again from the
 * camera whose address, port and credentials arrive as intent extras. onResume starts a loop:
 * pedirFoto launches a RecuperarFoto task, and that task's onPostExecute shows the picture and
 * schedules the next request INTERVALO ms later. So a new request starts only after the previous
 * one has finished. onPause stops the loop and closes any recording. Each good picture is kept as
 * fotoActual for the capture button and, while the toggle is on, appended to the open recording
 * file.
 */
package com.lorverio.efivideosmart;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorverio.efivideosmart.clases.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Vista en vivo: pide a la camara su foto (snapPicture2) una y otra vez mientras la pantalla
 * esta visible. Captura la foto actual en VideoSmart/Capturas y graba las fotos recibidas como
 * un Motion-JPEG en VideoSmart/VideosGrabados.
 */
public class LiveView extends ActionBarActivity {

	/**
	 * Pause in milliseconds between the end of one download and the start of the next, so at most
	 * two pictures arrive per second.
	 */
	private static final long INTERVALO = 500;
	private ImageView imagen;
	private String link;
	private byte[] fotoActual;
	private OutputStream grabacion;
	/**
	 * Checked by pedirFoto so that a task finishing after onPause does not restart the loop while
	 * the screen is hidden.
	 */
	private boolean visible;
	private final Handler handler = new Handler();
	private final Runnable pedirFoto = new Runnable() {
		@Override
		public void run() {
			if (visible) {
				new RecuperarFoto().execute();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_view);
		Bundle extras = getIntent().getExtras();
		// The query string is built by plain concatenation from the extras; a missing webPort
		// extra reads as 0.
		link = "http://" + extras.getString("ip") + ":" + extras.getInt("webPort")
				+ "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=" + extras.getString("userName") + "&pwd=" + extras.getString("password");
		imagen = (ImageView) findViewById(R.id.img_vivo);
		Button btnCapturar = (Button) findViewById(R.id.btn_capturar);
		ToggleButton btnGrabar = (ToggleButton) findViewById(R.id.btn_grabar);
		btnCapturar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capturar();
			}
		});
		btnGrabar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton boton, boolean grabar) {
				if (grabar) {
					grabacion = abrir("VideosGrabados", "video", ".mjpeg");
				} else {
					cerrarGrabacion();
				}
			}
		});
		initToolbar(extras.getString("devName"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		// Posted rather than run directly, so the first request starts after onResume returns.
		handler.post(pedirFoto);
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		// Removing the callback cancels a scheduled request. A task already running still
		// finishes, but the pedirFoto it schedules sees visible false and does nothing.
		handler.removeCallbacks(pedirFoto);
		cerrarGrabacion();
	}

	/**
	 * Creates the folder under Util.MI_RUTA when needed and opens a file named prefix plus a
	 * yyyyMMddHHmmss stamp plus extension, for example captura, fourteen digits, then .jpg.
	 * Returns null when the file cannot be opened.
	 */
	private OutputStream abrir(String carpeta, String prefijo, String extension) {
		File dir = new File(Util.MI_RUTA + carpeta);
		dir.mkdirs();
		String nombre = prefijo + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + extension;
		try {
			return new FileOutputStream(new File(dir, nombre));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private void capturar() {
		// Nothing is saved until at least one picture has arrived.
		if (fotoActual == null) {
			Toast.makeText(getApplicationContext(), R.string.sin_imagen, Toast.LENGTH_SHORT).show();
			return;
		}
		OutputStream out = abrir("Capturas", "captura", ".jpg");
		try {
			out.write(fotoActual);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cerrarGrabacion() {
		// The stream is set to null after closing, so onPostExecute stops writing frames. A second
		// call, such as from onPause after the toggle was already turned off, then does nothing.
		if (grabacion != null) {
			try {
				grabacion.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			grabacion = null;
		}
	}

	/**
	 * Reads the whole response body into memory on a background thread and passes it to
	 * onPostExecute on the main thread. Any failure, including a connect or read timeout, yields
	 * null.
	 */
	class RecuperarFoto extends AsyncTask<Void, Void, byte[]> {
		@Override
		protected byte[] doInBackground(Void... params) {
			try {
				URLConnection con = new URL(link).openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(10000);
				InputStream in = con.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int leidos;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((leidos = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, leidos);
				}
				in.close();
				return bytes.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] foto) {
			// A failure shows a toast, but the next request is still scheduled below, so the view
			// retries every interval while the camera does not answer.
			if (foto == null || foto.length == 0) {
				Toast.makeText(getApplicationContext(), R.string.sin_imagen, Toast.LENGTH_SHORT).show();
			} else {
				fotoActual = foto;
				imagen.setImageBitmap(BitmapFactory.decodeByteArray(foto, 0, foto.length));
				if (grabacion != null) {
					try {
						// Frames are appended back to back with no separator, which is the layout
						// of the .mjpeg file.
						grabacion.write(foto);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			handler.postDelayed(pedirFoto, INTERVALO);
		}
	}

	private void initToolbar(String nombre) {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		mToolbar.setTitle(getString(R.string.app_name));
		mToolbar.setSubtitle(nombre);
		mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
		mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
