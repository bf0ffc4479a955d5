/*
 * Lets the user pick a camera by name. onCreate loads every name from
 * Controlador.getInstance().recuperarTablaNombres() into an ArrayAdapter, and the search box
 * filters that adapter as the user types. A click puts the chosen name in the "camara" extra, sets
 * RESULT_OK and finishes, so the screen is meant to be started for a result.
 */
package com.lorverio.efivideosmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.TablaCamaras;

import java.util.ArrayList;
import java.util.List;

public class ListadoCamaras extends Activity {

	private List<TablaCamaras> camarasList;
	ListView lstOpciones;
	EditText inputSearch; 
	ArrayList<TablaCamaras> arrayListLinea;
	String descOpcionSeleccionada;
	private String[] items;
	ArrayAdapter<String> adapter;
	
    private Toolbar mToolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listadocamaras);
		
		lstOpciones = (ListView)this.findViewById(R.id.lv_filtro_nom_cam);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.setHint(getResources().getString(R.string.buscar));

		initToolbar();
		
		arrayListLinea= Controlador.getInstance().recuperarTablaNombres();
		
		// One slot per row returned by the controller, filled in the same order.
		items = new String[arrayListLinea.size()];
		//Cargar Listviews
		for(int i=0;i<arrayListLinea.size();i++)
		{
			items[i] = arrayListLinea.get(i).getNombre();
		}
		
		//Cargar el adaptador, le paso el vector cargado
		adapter = new ArrayAdapter<String>(this,R.layout.camara,R.id.Nombrecamara,items);
		lstOpciones.setAdapter(adapter);
		// click que escucha la posicion en el listview para luego retornar el texto de la posicion ka cual se le hiso click
		lstOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Reads the name from the clicked row view rather than items[position]. After
				// filtering, the position refers to the filtered list, not to items.
				descOpcionSeleccionada=((TextView)v.findViewById(R.id.Nombrecamara)).getText().toString();
				// Reuses the launching intent as the result, so any extras it already carried are
				// returned along with "camara".
				Intent i = getIntent();					
				i.putExtra("camara",descOpcionSeleccionada);
				setResult(RESULT_OK, i);
				finish(); // se finaliza el layout 
			}
		});
		
		inputSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				adapter.getFilter().filter(cs);   
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}
	
	/*********************** iniciar toolbar ***********************/
	private void initToolbar() {
		// Besides the shared setup, this toolbar shows a subtitle naming the search action.
		mToolbar = (Toolbar) findViewById(R.id.miToolbar);
		try {
			mToolbar.setTitle(getString(R.string.app_name));
			mToolbar.setSubtitle(getResources().getString(R.string.tit_peticiones_agregar_buscar));
			mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
			mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {onBackPressed();}});
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
}
