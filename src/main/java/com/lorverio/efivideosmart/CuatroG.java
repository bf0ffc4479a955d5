/*
 * Lists the 4G cameras saved as name and URL pairs and lets the user add one through a dialog. The
 * Controlador singleton is initialised in onCreate and used both to list and to save. After each
 * accepted insert, the whole list is queried again and put into a new AdaptadorRecyclerMain
 * instead of updating the existing adapter.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.AdaptadorRecyclerMain;
import com.lorverio.efivideosmart.clases.PeticionCamaraUrl;

/**
 * Camaras 4G guardadas por URL: listado y alta.
 */
public class CuatroG extends ActionBarActivity {

	private RecyclerView recycler;
	private Controlador manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cuatro_g);
		Controlador.init(this);
		manager = Controlador.getInstance();
		recycler = (RecyclerView) findViewById(R.id.recycler_camaras);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		ImageButton btnAgregar = (ImageButton) findViewById(R.id.fab_btn_agregar);
		btnAgregar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agregarCamara();
			}
		});
		initToolbar();
		actualizarListado();
	}

	/**
	 * Replaces the adapter with a fresh query result on each call, so the list matches what is
	 * stored at that moment.
	 */
	private void actualizarListado() {
		recycler.setAdapter(new AdaptadorRecyclerMain(manager.recuperarCamarasUrl(), getApplicationContext(), this));
	}

	private void agregarCamara() {
		// The dialog view is inflated with a null parent because AlertDialog adds it to its own
		// layout. The EditTexts are final so that the button listener can read them when it is
		// pressed.
		View vista = getLayoutInflater().inflate(R.layout.dialogo_camara_url, null);
		final EditText etNombre = (EditText) vista.findViewById(R.id.et_nombre_camara);
		final EditText etUrl = (EditText) vista.findViewById(R.id.et_url_camara);
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setIcon(R.drawable.ic_launcher);
		alerta.setTitle(getResources().getString(R.string.agregar_camara));
		alerta.setView(vista);
		alerta.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nombre = etNombre.getText().toString().trim();
				String url = etUrl.getText().toString().trim();
				// Both fields are trimmed first, so input made only of spaces counts as empty and
				// nothing is saved, but the dialog still closes.
				if (nombre.length() == 0 || url.length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.campos_vacios), Toast.LENGTH_SHORT).show();
				} else {
					manager.agregarCamaraUrl(new PeticionCamaraUrl(nombre, url));
					actualizarListado();
				}
			}
		});
		// A null listener only dismisses the dialog, without saving.
		alerta.setNegativeButton(getResources().getString(R.string.cancelar), null);
		alerta.show();
	}

	private void initToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		mToolbar.setTitle(getString(R.string.app_name));
		mToolbar.setSubtitle(getString(R.string.tit_cuatro_g));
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
