/*
 * Shows the details of one stored request as a dialog: the camera, its from and to times, its
 * creation time, a text for its state and the storage folder where its videos are expected. The
 * request id travels in the fragment arguments, so onCreateDialog reloads both the request and its
 * path records from the Controlador singleton each time the dialog is built. Tapping the folder
 * row opens ListaVideosDescargados on that folder path and closes the dialog.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DetallePeticion extends DialogFragment{
	
	private Controlador manager;
	private List<PathPorPeticiones> listPathPorPeticion;
	private Peticion peticion;
	
	int idPet;
	
	ListView lvDetalle;
	
	AdaptadorDetallePeticion adaptador;
	
	TextView camara;
	TextView peticion_desde;
	TextView peticion_hasta;
	TextView peticion_movimiento;
	TextView peticion_estado;
	TextView peticion_ruta;
	LinearLayout carpeta;
	/**
	 * Host activity, used as the context for the database, the adapter and the intent;
	 * onCreateDialog overwrites it from getActivity() so it is valid after recreation.
	 */
	ListadoPeticiones contextListadoPeticiones;
	
	 /**
	  * Display text for the request state; it is a field, so a state with no matching case leaves
	  * whatever value it already held.
	  */
	 String estado;
	
	/** Used when the system recreates the dialog (e.g. on rotation); onCreateDialog restores it. */
	public DetallePeticion(){
	}

	/**
	 * The id is stored both in the field and in the arguments Bundle, because only the arguments
	 * survive when the system rebuilds the fragment.
	 */
	public DetallePeticion(ListadoPeticiones c, int id){
		contextListadoPeticiones = c;
		idPet = id;
		Bundle args = new Bundle();
		args.putInt("idPet", id);
		setArguments(args);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast throws a ClassCastException unless the hosting activity is a ListadoPeticiones.
		contextListadoPeticiones = (ListadoPeticiones) getActivity();
		idPet = getArguments().getInt("idPet");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View v = inflater.inflate(R.layout.detallespeticion, null);
		builder.setView(v);

		// init must run before getInstance so the singleton has a context before any query.
		Controlador.init(contextListadoPeticiones);
		manager = Controlador.getInstance();
		
		lvDetalle = (ListView) v.findViewById(R.id.listdetalles);
		camara = (TextView) v.findViewById(R.id.tv_detalle_camara);
		peticion_desde = (TextView) v.findViewById(R.id.tv_detalle_peticion_desde);
		peticion_hasta = (TextView) v.findViewById(R.id.tv_detalle_peticion_hasta);
		peticion_movimiento = (TextView) v.findViewById(R.id.tv_detalle_peticion_movimiento);
		peticion_estado = (TextView) v.findViewById(R.id.tv_detalle_peticion_estado);
		peticion_ruta = (TextView) v.findViewById(R.id.tv_detalle_peticion_Ruta);
		carpeta = (LinearLayout) v.findViewById(R.id.carpeta);

		peticion = manager.recuperarPeticionPorIdPeticion(idPet);
		listPathPorPeticion = manager.recuperarPathPorPeticionesPorCodPeticion(idPet);
		
		camara.setText(peticion.getCamara());
		
		// The three stored times are epoch milliseconds, each shown as day-month-year hour:minute
		// in the default time zone.
		Date peticiondesde = new Date(peticion.getFechaHoraDesde());
		SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String fechad = df2.format(peticiondesde);
		
		Date peticionhasta = new Date(peticion.getFechaHoraHasta());
		SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String fechah = df1.format(peticionhasta);
		
		Date ultmovi = new Date(peticion.getFechaHoraCreacion());
		SimpleDateFormat df12 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String movi = df12.format(ultmovi);
		
		// Maps each Util state constant to a fixed Spanish label; both PROCESADOS and PENDIENTE
		// read as pending.
		switch(peticion.getEstadoPeticion()){
   		
   		case Util.ESTADO_PETICIONES_PENDIENTE:
   			estado = "Pendiente";
   		
   		break;
   		
   		case Util.ESTADO_PETICIONES_PROCESADOS:
   			estado = "Pendiente. Videos existente";
   			
   		break;
   		
   		case Util.ESTADO_PETICIONES_SIN_GRABACION:
   			estado = "Sin grabación para rango solicitado";
   		
   		break;
   		
   		case Util.ESTADO_PETICIONES_GRABACION_INTERRUMPIDA:
   			estado = "No se descarga por grabación interrumpida";
   		
   		break;
   		
   		case Util.ESTADO_PETICIONES_DESCARGA_INCOMPLETA:
   			estado = "Descarga incompleta";
   		break;
   		
   		case Util.ESTADO_PETICIONES_DESCARGA_COMPLETA:
   			estado = "Descarga completa";
   		break;
   		
   		case Util.ESTADO_PETICIONES_DESCARGA_TERMINADA_INCOMPLETA:
   			estado = "Descarga completa(*)";
   		break;
   		}
		
		final String nombrecamara = peticion.getCamara();
		
		peticion_desde.setText(fechad);
		peticion_hasta.setText(fechah);
		peticion_movimiento.setText(movi);
		peticion_estado.setText(estado);
		// The folder path is built from the same formatted from and to strings shown above, so
		// changing the date pattern also changes the folder that gets opened.
		peticion_ruta.setText(Util.pathStorage + nombrecamara +" " +fechad + " - " +fechah);
		carpeta.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(contextListadoPeticiones, ListaVideosDescargados.class);
				// The path is read back from the TextView and sent as a CharSequence extra
				// together with the type value 5.
				i.putExtra("ruta", peticion_ruta.getText());
				i.putExtra("tipo", 5);
				startActivity(i);
				dismiss();
				
			}
		});
		
		// Lists the path records of this request, with the camera name given to the adapter.
		lvDetalle.setAdapter(new AdaptadorDetallePeticion(contextListadoPeticiones, listPathPorPeticion,nombrecamara ));
		

		return builder.create();
	}
}
