/*
 * Shows a menu screen for one network camera whose address, port and names arrive as intent
 * extras, and sends each button either to another screen or to a background HTTP call on the
 * camera's CGI endpoint. onCreate reads the extras, derives the port suffix that every URL is
 * built from, may fetch the device name, and wires the listeners. Each of the four AsyncTask inner
 * classes shows a non-cancelable progress dialog and calls Pantalla.fijarPantalla before its work,
 * then calls liberarPantalla and dismisses the dialog in onPostExecute. The tasks read and write
 * the activity fields ipCam, sufijoPuerto and nombreID directly, and the verify task stores its
 * result through the Controlador singleton that onCreate initializes.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.HistorialREC;
import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MenuInicio extends ActionBarActivity {
	private Controlador manager;
	/**
	 * Port suffix with its leading colon. Every camera URL and both LiveView ports are built from
	 * it, and substring(1) strips the colon: ":88" gives "88" and then port 88.
	 */
	private String sufijoPuerto = ":88";
	private ImageButton imgBtnCam1, imgBtnConfig1, imgBtnConfig2, btnEditarNombreCam, imgBtnInfo, imgBtnVerificar, imbBtnStreaming;
	private Toolbar mToolbar;
	private TextView lbCoche, lbLinkVlc, lbName4g, lbWifi;
	/**
	 * These come from the launching intent. nombreID is replaced when the camera reports a name or
	 * a rename succeeds. Whether nombre4G is empty decides between the direct streaming path and
	 * the password-guarded one, and whether the recordings screen opens.
	 */
	private String ipCam, nombreID, nombre4G, puerto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_inicio);
		imgBtnCam1 = (ImageButton) findViewById(R.id.imageButton1);
		imgBtnConfig1 = (ImageButton) findViewById(R.id.imageButton5);
		imgBtnConfig2 = (ImageButton) findViewById(R.id.imageButton6);
		imbBtnStreaming = (ImageButton) findViewById(R.id.imageButton8);
		imgBtnVerificar = (ImageButton) findViewById(R.id.imageBtnVerif);
		btnEditarNombreCam = (ImageButton) findViewById(R.id.imageButton7);
		imgBtnInfo = (ImageButton) findViewById(R.id.imgbtninfo);
		lbWifi = (TextView) findViewById(R.id.lbConectar);
		lbCoche = (TextView) findViewById(R.id.textView7);
		lbName4g = (TextView) findViewById(R.id.lbName4g);
		lbLinkVlc = (TextView) findViewById(R.id.tv_link_vlc);
		initToolbar();

		// init runs before getInstance so that manager is ready when ConsultaGraba stores a
		// history row.
		Controlador.init(this);
		manager = Controlador.getInstance();

		// The launching intent must carry extras, because a null bundle would throw on the next
		// line. nombre4G must also be non-null, since equals is later called on it.
		Bundle bundle = this.getIntent().getExtras();

		nombre4G = bundle.getString("nombre4G");
		nombreID = bundle.getString("nombreID");

		ipCam = bundle.getString("ipCam");
		puerto = bundle.getString("puerto");
		// A "puerto" of "8080" gives ":8080". A null or empty value keeps ":88".
		if (puerto != null && puerto.length() > 0) {
			sufijoPuerto = ":" + puerto;
		}
		lbName4g.setText(nombre4G);

		// A non-empty nombre4G makes the camera supply the displayed name, and
		// RecuperarNombreCamara finishes this activity if that fails. An empty one shows the
		// passed nombreID without any network call.
		if (!nombre4G.equals("")) {

			new RecuperarNombreCamara(ipCam, sufijoPuerto.substring(1)).execute();
		} else {
			lbCoche.setText(nombreID);
		}

		// se verifica si esta instalado el vlc para meostrar link de descarga
		int flags = PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_UNINSTALLED_PACKAGES;
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> applications = pm.getInstalledApplications(flags);
		boolean estado = false;
		for (ApplicationInfo appInfo : applications) {
			if (appInfo.packageName.equals("org.videolan.vlc")) {
				estado = true;
				break;
			}
		}

		if (!estado) {
			lbLinkVlc.setVisibility(View.VISIBLE);
			lbLinkVlc.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc&hl=es"));
					startActivity(intent);
				}
			});
		} else {
			lbLinkVlc.setVisibility(View.GONE);
		}

		imgBtnCam1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(MenuInicio.this, VisualizacionCamara.class);
				// The viewer and config screens get host and port joined, as "host:port".
				intent1.putExtra("miCam", ipCam + sufijoPuerto);
				intent1.putExtra("nroCam", "1");
				startActivity(intent1);
			}
		});

		imgBtnConfig1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(MenuInicio.this, Configuracion.class);
				intent2.putExtra("miCam", ipCam + sufijoPuerto);
				intent2.putExtra("nroCam", "1");
				startActivity(intent2);
			}
		});

		imgBtnConfig2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nombre4G set, the recordings screen is replaced by a notice. Otherwise it
				// receives ipCam without the port suffix, unlike the other screens.
				if (!nombre4G.equals("")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MenuInicio.this);
					alert.setIcon(R.drawable.ic_launcher);
					alert.setTitle(getResources().getString(R.string.app_name));
					alert.setMessage(getResources().getString(R.string.mje_aviso_4g));
					// This second setTitle replaces the app_name title, so the notice shows the
					// aviso string.
					alert.setTitle(getResources().getString(R.string.aviso));
					alert.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
					alert.show();
				} else {
					Intent intent2 = new Intent(MenuInicio.this, VideosCamaraDias.class);
					intent2.putExtra("miCam", ipCam);
					intent2.putExtra("nombreID", nombreID);
					startActivity(intent2);
				}
			}
		});

		imgBtnVerificar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ConsultaGraba takes the address from its argument, not from the field.
				new ConsultaGraba().execute(ipCam);
			}
		});

		imbBtnStreaming.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty nombre4G opens LiveView at once. Otherwise the same launch happens only
				// after the password dialog accepts.
				if (nombre4G.equals("")) {

					Intent intent = new Intent(MenuInicio.this, LiveView.class);
					intent.putExtra("devName", nombreID);
					intent.putExtra("ip", ipCam);
					// Web and media port both come from the same suffix. A non-numeric "puerto"
					// extra makes parseInt throw here.
					intent.putExtra("webPort", Integer.parseInt(sufijoPuerto.substring(1)));
					intent.putExtra("mediaPort", Integer.parseInt(sufijoPuerto.substring(1)));
					intent.putExtra("userName", "LIVE_VIEW_USER");
					intent.putExtra("password", "LIVE_VIEW_PASSWORD");
					intent.putExtra("uid", "");
					startActivity(intent);
				} else {
					View alertLayout = getLayoutInflater().inflate(R.layout.dialogo_mostrar_pass, null);
					final EditText etPassword = (EditText) alertLayout.findViewById(R.id.et_password);
					CheckBox cbShowPassword = (CheckBox) alertLayout.findViewById(R.id.cb_show_password);

					// The password starts visible. The checkbox masks or unmasks it by swapping
					// the transformation method, where null means plain text.
					cbShowPassword.setChecked(true);
					etPassword.setTransformationMethod(null);

					cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								etPassword.setTransformationMethod(null);
							} else {
								etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
							}
						}
					});

					AlertDialog.Builder alerta2 = new AlertDialog.Builder(MenuInicio.this);
					alerta2.setIcon(R.drawable.ic_launcher);
					alerta2.setTitle(getResources().getString(R.string.app_name));
					alerta2.setView(alertLayout);
					alerta2.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							String pass = etPassword.getText().toString();
							// A mismatch only shows a notice and the dialog closes. A match runs
							// the same LiveView launch as the direct path.
							if (!isContraseniaValida(pass)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(MenuInicio.this);
								builder.setIcon(R.drawable.ic_launcher);
								builder.setTitle(getResources().getString(R.string.aviso));
								builder.setMessage("Contraseña incorrecta");
								builder.setPositiveButton(getResources().getString(R.string.aceptar), null);
								builder.create();
								builder.show();
							} else {
								Intent intent = new Intent(MenuInicio.this, LiveView.class);
								intent.putExtra("devName", nombreID);
								intent.putExtra("ip", ipCam);
								intent.putExtra("webPort", Integer.parseInt(sufijoPuerto.substring(1)));
								intent.putExtra("mediaPort", Integer.parseInt(sufijoPuerto.substring(1)));
								intent.putExtra("userName", "LIVE_VIEW_USER");
								intent.putExtra("password", "LIVE_VIEW_PASSWORD");
								intent.putExtra("uid", "");
								startActivity(intent);
							}
						}
					});
					alerta2.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alerta2.show();
				}

			}
		});

		imgBtnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent3 = new Intent(MenuInicio.this, Informacion.class);
				intent3.putExtra("miCam", ipCam + sufijoPuerto);
				intent3.putExtra("nombreID", nombreID);
				startActivity(intent3);
			}
		});

		btnEditarNombreCam.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(MenuInicio.this);

				alert.setIcon(R.drawable.ic_launcher);
				alert.setTitle(getResources().getString(R.string.app_name));
				alert.setMessage(R.string.dialogo);

				// Set an EditText view to get user input
				final EditText input = new EditText(MenuInicio.this);
				input.setHint("COCHE_230_CAM1");

				alert.setView(input);

				alert.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String nombreNew = input.getText().toString();
						// An empty entry passes isPalabraValida, because zero matches equals zero
						// length. SeteoDeviceName still appends the camera suffix to it.
						if (!isPalabraValida(nombreNew)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MenuInicio.this);
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle(getResources().getString(R.string.aviso));
							builder.setMessage("Se permiten valores alfanuméricos y los simbolos: _ - ");
							builder.setPositiveButton(getResources().getString(R.string.aceptar), null);
							builder.create();
							builder.show();
						} else {
							new SeteoDeviceName(nombreNew).execute();
						}
					}
				});

				alert.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.show();
			}

		});

	}

	/**
	 * Counts the characters that are letters, digits, '-' or '_' and accepts only when all of them
	 * matched. For example, "CAM_1" gives 5 of 5 and true, while "CAM 1" gives 4 of 5 and false.
	 * Character.isLetterOrDigit also accepts non-ASCII letters such as 'ñ'. An empty string
	 * returns true, and null throws.
	 */
	public static boolean isPalabraValida(String cadena) {
		int cont = 0;
		for (int i = 0; i < cadena.length(); i++) {
			char caracter = cadena.charAt(i);
			if (Character.isLetterOrDigit(caracter) || caracter == '-' || caracter == '_') {
				cont++;
			}
		}
		return cont == cadena.length() ? true : false;
	}

	/**
	 * Builds the expected password from a fixed prefix plus the current day of month in GMT, as
	 * two digits from "dd" (the 5th gives "05"). It then compares exactly and case-sensitively.
	 * Because the day is taken in GMT, near midnight it can differ from the device's local day.
	 */
	public static boolean isContraseniaValida(String cadena) {
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("dd/MM/yy");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateStrGmt = dateFormatGmt.format(new Date());
		String[] date = dateStrGmt.split("/");
		String dia = date[0];
		Log.e("MenuInicio", "lingitud " + cadena.length() + " dia " + dia);
		return (cadena.equals("PASSWORD_PREFIX" + dia));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume rather than onCreate, so the SSID label is refreshed each time the user
		// returns to this screen. getSSID can return the name wrapped in quotes.
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		lbWifi.setText("WI-FI: " + wifiInfo.getSSID());

	}

	/**
	 * The try/catch covers a missing toolbar view: findViewById would return null and the
	 * resulting exception is only printed, leaving the screen without a toolbar. The back arrow
	 * calls onBackPressed.
	 */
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the camera for getDevState, copies the <record> value into a HistorialREC as the
	 * recording state, turns any failure into state 2, then saves a timestamped row and shows the
	 * outcome in a dialog.
	 */
	class ConsultaGraba extends AsyncTask<String, Void, Void> {
		/**
		 * raiz starts as "" rather than null, so a record tag is read whether or not CGI_Result
		 * was seen first.
		 */
		private String raiz = "", miLink = "";
		private ProgressDialog dialog = null;
		private HistorialREC historial = null;
		private String resultadoEstado = "";
		private Drawable resultadoEstadoImagen;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(MenuInicio.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			// This second setTitle overrides the renombre title above, so the dialog shows the app
			// name. The other tasks do the same.
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			// Paired with liberarPantalla in onPostExecute.
			Pantalla.fijarPantalla(MenuInicio.this);
		}

		@Override
		protected Void doInBackground(String... urls) {

			historial = new HistorialREC();
			historial.setIpCamHistorial(urls[0]);
			historial.setNombreCamHistorial(nombreID);
			// The host comes from the task argument, stored in historial, and the port from the
			// shared suffix.
			miLink = "http://" + historial.getIpCamHistorial() + sufijoPuerto + "/cgi-bin/CGIProxy.fcgi?cmd=getDevState&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
			try {
				InputStream in = new URL(miLink).openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder result = new StringBuilder();
				String line;
				// readLine drops line breaks, so the XML is joined into one string before parsing.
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

						case XmlPullParser.START_TAG:
							if (xpp.getName().equals("CGI_Result")) {
								raiz = new String();
							} else if (raiz != null) {
								if (xpp.getName().equals("record")) {
									// nextText returns the element's text. A non-numeric value
									// makes parseInt throw, and the catch below sets state 2.
									historial.setEstadoGrabaHistorial(Integer.parseInt(xpp.nextText()));
								}

							}
							break;
						}
						eventType = xpp.next();
					}
				} catch (Exception e) {
					// State 2 means unknown. onPostExecute shows the "nose" text and warning icon
					// for it, and for any value other than 0 or 1.
					historial.setEstadoGrabaHistorial(2);
					Log.e("UbicacionCamara", "Exception parse xml: " + e);
				}
			} catch (MalformedURLException e) {
				historial.setEstadoGrabaHistorial(2);
				Log.e("UbicacionCamara", "MalformedURLException");
			} catch (IOException e) {
				historial.setEstadoGrabaHistorial(2);
				Log.e("UbicacionCamara", "IOException");
			} catch (Exception e) {
				historial.setEstadoGrabaHistorial(2);
				Log.e("UbicacionCamara", "Exception");
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void resultado) {
			Pantalla.liberarPantalla(MenuInicio.this);
			dialog.dismiss();
			if (historial != null) {
				// The row is stamped with the completion time from Util.formatearFechaHora, not
				// the request time. It copies name, address and state from the working object.
				manager.agregarHistorialRec(new HistorialREC(Util.formatearFechaHora(System.currentTimeMillis()), historial.getNombreCamHistorial(),
						historial.getIpCamHistorial(), historial.getEstadoGrabaHistorial()));
				TextView txtResult = new TextView(MenuInicio.this);
				txtResult.setText(getResources().getString(R.string.menu_ver_historial_rec));
				txtResult.setTextSize(18f);
				txtResult.setTextColor(getResources().getColor(R.color.color_link));
				txtResult.setGravity(Gravity.CENTER);
				txtResult.setPadding(0, 20, 0, 0);
				// 0 picks the nok text with the parado icon, 1 picks the ok text with the grabando
				// icon, and any other value picks the nose text with the atencion icon.
				switch (historial.getEstadoGrabaHistorial()) {
				case 0:
					resultadoEstado = getResources().getString(R.string.dialogo_verficacion_nok);
					resultadoEstadoImagen = getResources().getDrawable(R.drawable.ic_parado_18dp);
					break;
				case 1:
					resultadoEstado = getResources().getString(R.string.dialogo_verficacion_ok);
					resultadoEstadoImagen = getResources().getDrawable(R.drawable.ic_grabando_18dp);
					break;
				default:
					resultadoEstado = getResources().getString(R.string.dialogo_verficacion_nose);
					resultadoEstadoImagen = getResources().getDrawable(R.drawable.ic_atencion_18dp);
					break;
				}

				AlertDialog.Builder dialogoVerfif = new AlertDialog.Builder(MenuInicio.this);
				dialogoVerfif.setIcon(resultadoEstadoImagen);
				dialogoVerfif.setTitle(resultadoEstado);
				dialogoVerfif.setView(txtResult);
				// The link text opens HistorialGrabando. The dialog itself cannot be cancelled and
				// closes only through its accept button.
				txtResult.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MenuInicio.this, HistorialGrabando.class);
						startActivity(intent);
					}
				});
				dialogoVerfif.setCancelable(false);
				dialogoVerfif.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						dialogo1.dismiss();
					}
				});
				dialogoVerfif.show();
			}
		}
	}

	/**
	 * Checks whether the camera answers getDevName with result 0. If it does, the rename button is
	 * shown; otherwise a toast appears.
	 */
	public class RecuperarCamaras extends AsyncTask<Void, Void, Void> {
		boolean isCam1;
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(MenuInicio.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			Pantalla.fijarPantalla(MenuInicio.this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			isCam1 = hacerPing(ipCam + sufijoPuerto);
			return null;
		}

		/**
		 * Returns true only when the joined response contains "<result>0</result>". A null ip, or
		 * a failure before any data is read, leaves resultado empty and gives false.
		 */
		private boolean hacerPing(String ip) {
			String resultado = "";
			if (ip != null) {

				String link = "http://" + ip + "/cgi-bin/CGIProxy.fcgi?cmd=getDevName&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";

				try {
					InputStream in = new URL(link).openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line;

					while ((line = reader.readLine()) != null) {
						resultado += line;
					}
					reader.close();
				} catch (MalformedURLException e) {
					Log.e("UbicacionCamara", "MalformedURLException hacerPing");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("UbicacionCamara", "IOException hacerPing");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("UbicacionCamara", "Exception hacerPing");
					e.printStackTrace();
				}
			}
			return resultado.contains("<result>0</result>");
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCam1) {
				btnEditarNombreCam.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.camaras_no_detectadas), Toast.LENGTH_LONG).show();
			}
			Pantalla.liberarPantalla(MenuInicio.this);
			dialog.dismiss();
		}
	}

	/**
	 * Fetches the camera's devName. An empty result stands for failure and closes the activity.
	 */
	class RecuperarNombreCamara extends AsyncTask<Void, Void, String> {
		String ipCamara, miPuerto;
		ProgressDialog dialog = null;

		RecuperarNombreCamara(String ipCamara, String miPuerto) {
			this.ipCamara = ipCamara;
			this.miPuerto = miPuerto;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(MenuInicio.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			Pantalla.fijarPantalla(MenuInicio.this);
		}

		@Override
		protected String doInBackground(Void... urls) {
			String nameCam = "";
			// Uses the activity field ipCam, not ipCamara. The port is miPuerto, which onCreate
			// passes as the suffix without its colon.
			String link = "http://" + ipCam + ":" + miPuerto + "/cgi-bin/CGIProxy.fcgi?cmd=getDevName&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";
			try {
				InputStream in = new URL(link).openStream();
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
						case XmlPullParser.START_TAG:
							// If several devName tags appear, the last one wins.
							if (xpp.getName().equals("devName")) {
								nameCam = xpp.nextText();
							}
							break;
						default:
							break;
						}
						eventType = xpp.next();
					}
				} catch (Exception e) {
					Log.e("UbicacionCamara", "Exception parse xml: " + e);
				}
			} catch (MalformedURLException e) {
				Log.e("UbicacionCamara", "MalformedURLException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("UbicacionCamara", "IOException DevName");
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("UbicacionCamara", "Exception DevName");
				e.printStackTrace();
			}
			return nameCam;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty name means a network error, a parse error or an empty tag. It shows a toast
			// and finishes the activity, so the menu stays open only once the camera has answered.
			// Both branches release the screen and dismiss the dialog first.
			if (!result.equals("")) {
				nombreID = result;
				lbCoche.setText(nombreID);
				Pantalla.liberarPantalla(MenuInicio.this);
				dialog.dismiss();
			} else {
				Toast.makeText(getApplicationContext(), "Sin conexión o url no válida", Toast.LENGTH_LONG).show();
				Pantalla.liberarPantalla(MenuInicio.this);
				dialog.dismiss();
				finish();
			}
		}
	}

	class SeteoDeviceName extends AsyncTask<Void, Void, Void> {
		ProgressDialog dialog = null;
		String nombreNew;
		/**
		 * Stays null when the request fails before the body is read, and onPostExecute treats that
		 * as an error.
		 */
		StringBuilder result = null;

		SeteoDeviceName(String nombreNew) {
			this.nombreNew = nombreNew;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(MenuInicio.this);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			Pantalla.fijarPantalla(MenuInicio.this);
		}

		@Override
		protected Void doInBackground(Void... urls) {
			try {
				// Keeps the last five characters of the current name and appends them. For
				// example, nombreID "COCHE_230_CAM1" gives "_CAM1", so typing "BUS7" sends
				// "BUS7-_CAM1". A current name shorter than five characters throws here and is
				// caught, so no request is sent, result stays null and the error toast shows.
				String nombreCam = nombreID.substring(nombreID.length() - 5, nombreID.length());
				// Writes back to the field so that onPostExecute assigns the suffixed name. A
				// later rename then takes the same five-character suffix again from the new name.
				nombreNew = nombreNew + "-" + nombreCam;
				setDeviceName(ipCam, nombreNew, 1);
			} catch (Exception e) {
				Log.e("UbicacionCamara", "Exception");
				e.printStackTrace();
			}
			return null;
		}

		private void setDeviceName(String ipCam, String nombreNew, int descCam) {
			if (ipCam != null) {
				// The name goes into the query string unencoded. The typed part is limited by
				// isPalabraValida to letters, digits, '-' and '_'.
				String link = "http://" + ipCam + sufijoPuerto + "/cgi-bin/CGIProxy.fcgi?cmd=setDevName&devName=" + nombreNew + "&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";

				try {
					InputStream is = new URL(link).openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					result = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					reader.close();
					System.out.println("RESULT: " + result);

				} catch (MalformedURLException e) {
					Log.e("UbicacionCamara", "MalformedURLException");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("UbicacionCamara", "IOException DevName");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("UbicacionCamara", "Exception DevName");
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Void resultado) {

			// Success requires the response to contain ">0<", as in "<result>0</result>". Only
			// then do nombreID and the label take the new name; any other reply, or none, shows
			// the error toast.
			if (result != null && result.toString().contains(">0<")) {
				Toast.makeText(getApplicationContext(), "Cambio exitoso", Toast.LENGTH_LONG).show();
				nombreID = nombreNew;
				lbCoche.setText(nombreID);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cambio_nombre_cam_error), Toast.LENGTH_LONG).show();
			}
			Pantalla.liberarPantalla(MenuInicio.this);
			dialog.dismiss();
		}
	}

}
