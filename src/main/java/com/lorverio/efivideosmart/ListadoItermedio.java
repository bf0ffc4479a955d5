/*
 * Shows a menu of four tappable panels, each of which opens the same list screen,
 * ListaVideosDescargados, with a different integer "tipo" extra telling it what to list. The
 * layout must be inflated before the panels and the toolbar are looked up, because both are found
 * by id inside it. Only the panel bound to videosPeticiones also passes a "ruta" extra.
 */
package com.lorverio.efivideosmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.lorverio.efivideosmart.clases.Util;

public class ListadoItermedio extends ActionBarActivity {

	LinearLayout vdescargados;
	LinearLayout vPeticiones;
	LinearLayout vgrabados;
	LinearLayout vcapturas;
	/**
	 * Written by each click listener just before it is copied into the Intent, so the starting 0
	 * is never sent; values used are 1, 4, 2 and 3.
	 */
	int tipo = 0;
	/**
	 * Barra principal personalizada
	 */
	private Toolbar mToolbar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_intermedio);
		vdescargados = (LinearLayout) findViewById(R.id.videodescargados);
		vPeticiones = (LinearLayout) findViewById(R.id.videosPeticiones);
		vgrabados = (LinearLayout) findViewById(R.id.videoGrabados);
		vcapturas = (LinearLayout) findViewById(R.id.capturasrealizadas);

		// Must run after setContentView, since findViewById returns null until the layout holding
		// miToolbar is set.
		initToolbar();


		vdescargados.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipo = 1;
				Intent i = new Intent();
				i.setClass(ListadoItermedio.this, ListaVideosDescargados.class);
				i.putExtra("tipo",tipo);
				startActivity(i);
			}
		});

		// Sends tipo 4 together with Util.pathStorage under "ruta", so the target screen gets both
		// a mode and a folder only for this panel.
		vPeticiones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipo = 4;
				Intent i = new Intent();
				i.setClass(ListadoItermedio.this, ListaVideosDescargados.class);
				i.putExtra("tipo",tipo);
				i.putExtra("ruta",Util.pathStorage);
				startActivity(i);
			}
		});

		vgrabados.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipo = 2;
				Intent i = new Intent();
				i.setClass(ListadoItermedio.this, ListaVideosDescargados.class);
				i.putExtra("tipo",tipo);
				startActivity(i);
			}
		});
		vcapturas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipo = 3;
				Intent i = new Intent();
				i.setClass(ListadoItermedio.this, ListaVideosDescargados.class);
				i.putExtra("tipo",tipo);
				startActivity(i);
			}
		});
	}

	/**
	 * Finds the toolbar and sets white title and subtitle text and a back arrow; any exception,
	 * such as a null toolbar when the id is absent from the layout, is printed and the screen
	 * stays usable without these settings.
	 */
	private void initToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitle(getString(R.string.menu_descargas));
			mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
			// The arrow acts like the system back button, closing this screen and returning to the
			// previous one.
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
