/*
 * Shows the outcome of a recording check. On creation it collects each camera still marked as
 * checked in the shared MainActivity.listadoCamaras list, where VerificarGrabando's background
 * task stored a result per camera. It logs one history entry per collected camera through the
 * Controlador singleton and lists those cameras with AdaptadorCamaraVerificaResult. The floating
 * button leaves for the history screen.
 */
package com.lorverio.efivideosmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorverio.efivideosmart.basedatos.Controlador;
import com.lorverio.efivideosmart.clases.Camara;
import com.lorverio.efivideosmart.clases.HistorialREC;
import com.lorverio.efivideosmart.clases.Util;

import java.util.ArrayList;
import java.util.List;

public class VerificaGrabandoResultados extends ActionBarActivity
{
    private Toolbar mToolbar;

    /**
     * Cameras shown in the list, built only from the checked entries of the shared camera list and
     * kept in that list's order.
     */
    private List<Camara> camResult = new ArrayList<>();

    private ListView lvListCamRec;

    private AdaptadorCamaraVerificaResult adapter;

    private Controlador manager;

    private ImageButton fabBtnIrHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verificar_rec_result);

        lvListCamRec = (ListView) findViewById(R.id.ls_verificar_rec_result);

        fabBtnIrHistorial = (ImageButton) findViewById(R.id.fab_btn_ir_historial);

        initToolbar();

        // The Controlador singleton is initialized with this activity before getInstance is used
        // to reach it for storing history entries.
        Controlador.init(VerificaGrabandoResultados.this);
        manager = Controlador.getInstance();

        // Emptied before it is rebuilt, so the list holds only the cameras found in this pass.
        camResult.clear();

        for (Camara cama : MainActivity.listadoCamaras)
        {
            // The checked flag was set on the previous screen and is still on the shared camera
            // object.
            if (cama.getCamaraChecked())
            {
                camResult.add(cama);

                // a screen recreated from its saved state (e.g. rotated) already stored its history
                if (savedInstanceState == null)
                    manager.agregarHistorialRec(new HistorialREC(Util.formatearFechaHora(System.currentTimeMillis()), cama.getNombreID(), cama.getIpCam(), cama.getResultChecked()));
            }
        }

        // When no camera was checked, no adapter is set and the list stays empty.
        if (camResult != null && camResult.size() > 0)
        {
            adapter = new AdaptadorCamaraVerificaResult(VerificaGrabandoResultados.this, camResult);
            lvListCamRec.setAdapter(adapter);
        }

        /**
         * eventos del fab
         */
        fabBtnIrHistorial.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the history screen and finishes this one, so going back from the history
                // screen skips these results.
                Intent intent = new Intent(VerificaGrabandoResultados.this, HistorialGrabando.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initToolbar()
    {
        mToolbar = (Toolbar) findViewById(R.id.miToolbar);

        try
        {
            mToolbar.setTitle(getString(R.string.app_name));

            mToolbar.setSubtitle(getResources().getString(R.string.tit_resultados_rec));
            mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
            mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

            mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
            // The navigation arrow behaves like the system back button.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
