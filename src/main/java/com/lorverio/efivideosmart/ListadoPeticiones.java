/*
 * Shows the stored requests (Peticion) read from the Controlador singleton in a ListView and lets
 * the user add, inspect and delete them. A tap opens a DetallePeticion dialog for the request's
 * code, a long press offers removing just the record or also its video folder on storage, and the
 * floating button opens AgregarPeticion. The list is rebuilt from the database in onCreate, in
 * onResume and whenever the BROADCAST_ACTUALIZAR_LISTADO broadcast arrives, which is only listened
 * for between onStart and onStop. Row positions index peticionList directly, so the list and the
 * adapter must always be built from the same query result.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.Util;

import java.io.File;
import java.util.List;

public class ListadoPeticiones extends ActionBarActivity {
	AdaperPeticiones adaptador;
	List<Peticion> peticionList;
	private ListView lvEstadoPathsPorPeticion;
	private ImageButton mFabButton;
	DetallePeticion dialogo;

	private Toolbar mToolbar;

	private Controlador manager;
	/**
	 * Position of the last long-pressed row, kept in a field so the dialog button callbacks can
	 * read it after onItemLongClick has returned.
	 */
	int pos;

	/**
	 * Set just before a reload after deletion so the adapter is replaced even when the list is now
	 * empty; otherwise the last deleted row would remain visible. Cleared once the adapter is
	 * rebuilt.
	 */
	Boolean eliminando = false;

	/**
	 * Evento para recargar el listado de peticiones
	 */
	public static final String BROADCAST_ACTUALIZAR_LISTADO = "com.lorverio.efivideosmart.actualizarlistpeticiones";
	public BroadcastReceiver broadcastActualizarListado = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recuperarPeticionesnuevas();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peticiones);
		initToolbar();

		// init must come before getInstance, which hands back the shared database controller.
		Controlador.init(ListadoPeticiones.this);
		manager = Controlador.getInstance();

		lvEstadoPathsPorPeticion = (ListView) findViewById(R.id.listpendientes);
		mFabButton = (ImageButton) findViewById(R.id.fabButton);

		mFabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ListadoPeticiones.this,AgregarPeticion.class);
				startActivity(i);
			}
		});

		peticionList = manager.recuperarPeticiones();
		// With no stored requests no adapter is set, and the list shows nothing.
		if (peticionList != null && peticionList.size() > 0) {
			adaptador = new AdaperPeticiones(ListadoPeticiones.this,peticionList);
			lvEstadoPathsPorPeticion.setAdapter(adaptador);
		}

		lvEstadoPathsPorPeticion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
				int codigo=peticionList.get(position).getCodigo();

				FragmentManager fragmentManager=getSupportFragmentManager();
				dialogo = new DetallePeticion(ListadoPeticiones.this, codigo);
				dialogo.show(fragmentManager,"tagAlerta");

			}

		});

		lvEstadoPathsPorPeticion.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {


				AlertDialog.Builder builder = new AlertDialog.Builder(ListadoPeticiones.this);
				builder.setTitle(getResources().getString(R.string.peticiones_eliminar));

				builder.setMessage(getResources().getString(R.string.peticiones_eliminar_mensaje));
				pos=position;
				// Removes only the database record of the request and its paths, leaving files on
				// storage.
				builder.setNeutralButton(getResources().getString(R.string.peticiones_eliminar_solo_peticion), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						manager.eliminarPeticionConSuPaths(peticionList.get(pos).getCodigo());
						eliminando=true;
						recuperarPeticionesnuevas();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.peticiones_eliminar_peticion_videos), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String desde=Util.formatearFechaHora(peticionList.get(pos).getFechaHoraDesde());
						String hasta=Util.formatearFechaHora(peticionList.get(pos).getFechaHoraHasta());

						// The folder name is built from the request itself: Util.pathStorage, then
						// the camera, a space, the formatted start, " - " and the formatted end;
						// for camera "Cam1" this gives pathStorage + "Cam1 <desde> - <hasta>".
						String pathvideo=Util.pathStorage+peticionList.get(pos).getCamara()+" "+desde+" - "+hasta;
						File files = new File(pathvideo);
						// The folder and its contents are deleted first, then the record, then the
						// list is reloaded.
						deleteDirectory(files);
						manager.eliminarPeticionConSuPaths(peticionList.get(pos).getCodigo());
						eliminando=true;
						recuperarPeticionesnuevas();
					}
				});
				// A null listener means this button just closes the dialog.
				builder.setPositiveButton(getResources().getString(R.string.cancelar), null);

				builder.create();
				builder.show();
				// Returning true consumes the long press so the item click listener does not also
				// open the detail dialog.
				return true;
			}

		});

	}

	/**
	 * Deletes depth-first: files are removed and subfolders recursed into before the folder
	 * itself, since File.delete cannot remove a non-empty directory. The result is only that of
	 * deleting the top path, false when it did not exist.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Re-queries the database and replaces the adapter when there are rows or a deletion just
	 * happened; an empty result without a deletion keeps the current adapter.
	 */
	private void recuperarPeticionesnuevas() {
		peticionList = manager.recuperarPeticiones();
		if ((peticionList != null && peticionList.size() > 0) || eliminando) {
			adaptador = new AdaperPeticiones(ListadoPeticiones.this,peticionList);
			lvEstadoPathsPorPeticion.setAdapter(adaptador);
			eliminando=false;
		}
	}

	@Override
	protected void onResume() {
		// Reloads on every return to the screen so a request added in AgregarPeticion shows up;
		// like onCreate, an empty result leaves the previous adapter in place.
		peticionList = manager.recuperarPeticiones();
		if (peticionList != null && peticionList.size() > 0) {
			lvEstadoPathsPorPeticion.setAdapter(new AdaperPeticiones(ListadoPeticiones.this,peticionList));
		}

		super.onResume();
	}

	@Override
	protected void onStart() {
		// Listening only while the screen is started, so broadcasts sent while it is stopped do
		// not trigger a reload; onResume covers the refresh on return.
		registerReceiver(broadcastActualizarListado,
				new IntentFilter(BROADCAST_ACTUALIZAR_LISTADO));
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Registered again by onStart when the screen comes back.
		unregisterReceiver(broadcastActualizarListado);
		super.onStop();
	}

	/**
	 * Same toolbar setup as the other screens, with the requests subtitle; a missing toolbar only
	 * prints the exception.
	 */
	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);

		try {
			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitle(getResources().getString(R.string.tit_peticiones));
			mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
			mToolbar.setNavigationOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v){
					onBackPressed();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
