/*
 * Screen that creates one pending download request. Tapping the camera label starts ListadoCamaras
 * for a result, and the chosen name comes back as the "camara" extra, which is kept in a field.
 * The save button turns the two date and time picker pairs into epoch milliseconds and checks that
 * a camera is chosen and that the end comes after the start. It then stores a Peticion with the
 * current time as its creation time and closes the screen.
 */
package com.lorverio.efivideosmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.Util;

import java.util.Calendar;

/**
 * Alta de una peticion de descarga: camara, fecha y hora desde / hasta.
 */
public class AgregarPeticion extends ActionBarActivity {

	private static final int ELEGIR_CAMARA = 1;
	private TextView tvCamara;
	private DatePicker dpDesde, dpHasta;
	private TimePicker tpDesde, tpHasta;
	/**
	 * Empty until a camera is picked; guardar refuses to save while it is empty or null.
	 */
	private String camara = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agregar_peticion);
		tvCamara = (TextView) findViewById(R.id.tv_camara_peticion);
		dpDesde = (DatePicker) findViewById(R.id.dp_desde);
		tpDesde = (TimePicker) findViewById(R.id.tp_desde);
		dpHasta = (DatePicker) findViewById(R.id.dp_hasta);
		tpHasta = (TimePicker) findViewById(R.id.tp_hasta);
		tpDesde.setIs24HourView(true);
		tpHasta.setIs24HourView(true);
		Button btnGuardar = (Button) findViewById(R.id.btn_guardar_peticion);

		tvCamara.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AgregarPeticion.this, ListadoCamaras.class), ELEGIR_CAMARA);
			}
		});
		btnGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guardar();
			}
		});
		initToolbar();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data leaves the previous choice in place. If the
		// extra is missing, camara becomes null, which guardar also treats as no camera.
		if (requestCode == ELEGIR_CAMARA && resultCode == RESULT_OK && data != null) {
			camara = data.getStringExtra("camara");
			tvCamara.setText(camara);
		}
	}

	/**
	 * Builds a local time in milliseconds from a date picker and a time picker; both DatePicker
	 * and Calendar count months from zero, so the month passes straight through. Seconds and
	 * milliseconds are cleared so two pickers showing the same minute give equal values. Otherwise
	 * the milliseconds left over from getInstance would make that comparison unreliable.
	 */
	private long fechaHora(DatePicker fecha, TimePicker hora) {
		Calendar c = Calendar.getInstance();
		c.set(fecha.getYear(), fecha.getMonth(), fecha.getDayOfMonth(), hora.getCurrentHour(), hora.getCurrentMinute(), 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private void guardar() {
		long desde = fechaHora(dpDesde, tpDesde);
		long hasta = fechaHora(dpHasta, tpHasta);
		// The camera is checked first, so a request without a camera gets that toast even when the
		// times are also wrong. Equal times count as invalid: 08:05 to 08:05 gives hasta equal to
		// desde and is refused, while 08:05 to 08:15 is 600000 ms later and is saved.
		if (camara == null || camara.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.peticion_sin_camara, Toast.LENGTH_SHORT).show();
		} else if (hasta <= desde) {
			Toast.makeText(getApplicationContext(), R.string.valida_hora_desde_hasta, Toast.LENGTH_SHORT).show();
		} else {
			// init runs here so the singleton exists even when this screen is the first to use it.
			Controlador.init(this);
			Controlador.getInstance().agregarPeticion(new Peticion(camara, System.currentTimeMillis(), desde, hasta, Util.ESTADO_PETICIONES_PENDIENTE));
			finish();
		}
	}

	private void initToolbar() {
		Toolbar mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		mToolbar.setTitle(getString(R.string.app_name));
		mToolbar.setSubtitle(getString(R.string.tit_peticiones_agregar));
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
