/*
 * Lists recorded-state history entries for cameras and lets the user filter them by name, delete
 * one or all of them, or check a camera's recording state right now. Every list change reloads the
 * entries from the Controlador singleton into camHistorial and swaps in a fresh adapter, so the
 * list positions always match that field. A context-menu choice stores the chosen entry's id in
 * codHistorial, which the confirm dialog or the ConsultaSiGrabaOno task later reads. That task
 * asks the camera over HTTP for its device state, parses the XML reply and stores the result as a
 * new history entry with the current time.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HistorialGrabando extends ActionBarActivity {

	private ListView lvListHistory;
	private EditText edFiltro;
	private ImageButton fabBtnEliminar;
	private Toolbar mToolbar;

	/**
	 * Replaced, not refilled, on each reload; it holds whatever list the last query returned,
	 * including a filtered one.
	 */
	private List<HistorialREC> camHistorial = new ArrayList<HistorialREC>();
	private AdaptadorCamaraVerificaHistorial adapter;
	private Controlador manager;
	/**
	 * Id picked from the context menu, shared with the dialog and task callbacks that run after
	 * onContextItemSelected returns.
	 */
	private int codHistorial = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historial_rec);

		lvListHistory = (ListView) findViewById(R.id.ls_historial);
		edFiltro = (EditText) findViewById(R.id.ed_filtro_history);

		fabBtnEliminar = (ImageButton) findViewById(R.id.fabBtnEliminar);

		initToolbar();
		registerForContextMenu(lvListHistory);
		Controlador.init(HistorialGrabando.this);

		manager = Controlador.getInstance();
		camHistorial = manager.recuperarHistorialRec();

		// The adapter and the options hint are set only when history exists; otherwise adapter
		// stays null until a reload creates one.
		if ((camHistorial != null) && (camHistorial.size() > 0)) {

			adapter = new AdaptadorCamaraVerificaHistorial(HistorialGrabando.this, camHistorial);
			lvListHistory.setAdapter(adapter);

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.aviso_opciones),
					Toast.LENGTH_SHORT).show();

		}

		edFiltro.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

				// Each keystroke re-queries by the upper-cased filter text, so the name match
				// depends on names being stored in upper case.
				camHistorial.clear();
				camHistorial = manager.recuperarHistorialRecPorNombre(edFiltro.getText().toString().toUpperCase());

				if (camHistorial != null) {

					adapter = new AdaptadorCamaraVerificaHistorial(HistorialGrabando.this, camHistorial);
					lvListHistory.setAdapter(adapter);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		fabBtnEliminar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder alert = new AlertDialog.Builder(HistorialGrabando.this);
				alert.setIcon(R.drawable.ic_launcher);
				alert.setTitle(getResources().getString(R.string.aviso));
				alert.setMessage(getResources().getString(R.string.aviso_eliminar));
				alert.setPositiveButton(getResources().getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								// Reloads the full, unfiltered history first so every entry is
								// deleted, not just the ones the filter shows.
								camHistorial.clear();
								camHistorial = manager.recuperarHistorialRec();

								if ((camHistorial != null) && (camHistorial.size() > 0)) {

									for (HistorialREC histoRec : camHistorial) {

										manager.eliminarHistorialRec(histoRec.getId());
									}
									adapter.notifyDataSetChanged();
									actualizarListado();
									// Clearing the filter fires the TextWatcher, which reloads the
									// list once more by name.
									edFiltro.setText("");
								}
							}
						});
				alert.setNegativeButton(getResources().getString(R.string.cancelar),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

				alert.show();

			}

		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Only the history list gets this menu; each item's id is its index in the menu_historial
		// array.
		if (v.getId() == R.id.ls_historial) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			menu.setHeaderIcon(R.drawable.ic_launcher);
			menu.setHeaderTitle(getResources().getString(R.string.aviso));

			String[] menuItems = getResources().getStringArray(R.array.menu_historial);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(0, i, i, menuItems[i]);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		@SuppressWarnings("unused")
		int menuItemIndex = item.getItemId();
		try {

			if (camHistorial.size() > 0) {
				// info.position indexes camHistorial, which is the list the current adapter shows,
				// filtered or not.
				codHistorial = camHistorial.get(info.position).getId();

			}

			try {

				// Actions are chosen by matching the item title, so the titles in menu_historial
				// must be exactly these Spanish strings.
				if (item.getTitle().equals("Eliminar")) {

					AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);

					dialogo1.setIcon(R.drawable.ic_launcher);
					dialogo1.setTitle(getResources().getString(R.string.app_name));
					dialogo1.setMessage(getApplicationContext().getResources().getString(
							R.string.dialogo_eliminar_historial));
					dialogo1.setCancelable(false);

					dialogo1.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogo1, int id) {

							manager.eliminarHistorialRec(codHistorial);
							adapter.notifyDataSetChanged();
							actualizarListado();
							edFiltro.setText("");
						}
					});
					dialogo1.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialogo1, int id) {

							dialogo1.dismiss();
						}
					});
					dialogo1.show();

				} else if (item.getTitle().equals("Verificar ahora")) {

					// The task receives the id, not the entry, and reloads the entry itself off
					// the main thread.
					new ConsultaSiGrabaOno().execute(codHistorial);
					edFiltro.setText("");
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
			return true;

		} catch (Exception ex) {

			ex.printStackTrace();
			Log.i("Depuracion", "error al cargar la lista");
		}

		return false;
	}

	class ConsultaSiGrabaOno extends AsyncTask<Integer, Void, Void> {

		/**
		 * raiz is set when the CGI_Result root tag is seen; miLink holds the request URL.
		 */
		private String raiz = "", miLink = "";
		private ProgressDialog dialog = null;
		private HistorialREC historial = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(HistorialGrabando.this);

			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
			dialog.setTitle(getResources().getString(R.string.renombre));
			dialog.setMessage(getResources().getString(R.string.espere));
			dialog.setCancelable(false);
			dialog.setTitle(getResources().getString(R.string.app_name));
			dialog.show();
			// Paired with liberarPantalla in onPostExecute, which runs even when the entry was not
			// found.
			Pantalla.fijarPantalla(HistorialGrabando.this);
		}

		@Override
		protected Void doInBackground(Integer... id) {

			historial = manager.recuperarHistorialRecId(id[0]);

			if (historial != null) {
				// The camera is reached on port 88 at the stored IP through its CGI getDevState
				// command.
				miLink = "http://" + historial.getIpCamHistorial()
						+ ":88/cgi-bin/CGIProxy.fcgi?cmd=getDevState&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";

				URL url;
				try {

					url = new URL(miLink);
					InputStream in = url.openStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder result = new StringBuilder();
					String line;

					try {
						while ((line = reader.readLine()) != null) {
							result.append(line);
						}
					} finally {
						reader.close();
					}

					try {
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(result.toString()));

						int eventType = xpp.getEventType();

						// Walks the events until the end of the document; only start tags are
						// checked, so the record element's text is the only value taken.
						while (eventType != XmlPullParser.END_DOCUMENT) {

							switch (eventType) {

							case XmlPullParser.START_TAG:

								if (xpp.getName().equals("CGI_Result")) {
									raiz = new String();
								}
								// estado de grabacion informado por la camara
								else if ((raiz != null) && (xpp.getName().equals("record"))) {
									// nextText reads the element's text and moves to its end tag;
									// text that is not a number throws and ends up in the catch
									// below.
									historial.setEstadoGrabaHistorial(Integer.parseInt(xpp.nextText()));

								}

								break;
							}
							eventType = xpp.next();
						}

					} catch (Exception e) {

						// Any failure to parse, connect or read sets the recording state to 2, so
						// a check always yields a state to store.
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
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void resultado) {

			if (historial != null) {
				// The check is stored as a new entry with the current time and the camera's name
				// and IP, leaving the checked entry as it was.
				manager.agregarHistorialRec(new HistorialREC(Util.formatearFechaHora(System.currentTimeMillis()),
						historial.getNombreCamHistorial(), historial.getIpCamHistorial(), historial
								.getEstadoGrabaHistorial()));

				adapter.notifyDataSetChanged();
				actualizarListado();
			}

			Pantalla.liberarPantalla(HistorialGrabando.this);
			dialog.dismiss();

		}
	}

	private void actualizarListado() {

		// Always reloads the full history, so a filter in the text box no longer matches the list
		// until it is cleared or edited.
		camHistorial.clear();
		camHistorial = manager.recuperarHistorialRec();

		if (camHistorial != null) {

			adapter = new AdaptadorCamaraVerificaHistorial(HistorialGrabando.this, camHistorial);
			lvListHistory.setAdapter(adapter);
		}
	}

	private void initToolbar() {

		mToolbar = (Toolbar) findViewById(R.id.miToolbar);

		// Any failure while styling the toolbar is only printed, so the screen still opens.
		try {

			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitle(getResources().getString(R.string.menu_historial_rec));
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

}
