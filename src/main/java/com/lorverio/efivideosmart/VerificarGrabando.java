/*
 * Lets the user pick cameras from the shared MainActivity.listadoCamaras list and asks each picked
 * camera over HTTP whether it is recording. The selection lives in each Camara's checked flag,
 * which the "all" checkbox can set for every camera at once. The floating button starts the
 * MostrarSiGrabaOno task only if at least one flag is set. The task queries the checked cameras
 * one after another in the background and writes a parsed value or a failure value into each
 * camera's result field. It then opens VerificaGrabandoResultados, which reads those same flags
 * and results from the shared list.
 */
package com.lorverio.efivideosmart;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.lorverio.efivideosmart.clases.Camara;
import com.lorverio.efivideosmart.clases.Pantalla;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VerificarGrabando extends ActionBarActivity
{
    private ImageButton btnVerficar;

    private ListView lvListadoCamaras;

    private AdaptadorCamaraVerifica adapter;

    private CheckBox cbTodas;

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verificar_rec);

        cbTodas = (CheckBox) findViewById(R.id.chb_verifica_todas);

        lvListadoCamaras = (ListView) findViewById(R.id.ls_verificar_rec);

        btnVerficar = (ImageButton) findViewById(R.id.fabBtnVerificar);

        initToolbar();

        // This must run before the checkbox listener is attached, because unchecking the box calls
        // notifyDataSetChanged on the adapter created here.
        fillList();

        cbTodas.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checking the box marks every camera and hides the per-camera list. Unchecking it
                // clears every mark and shows the list again.
                if (isChecked)
                {
                    for (Camara cama : MainActivity.listadoCamaras)
                    {
                        cama.setCamaraChecked(true);
                    }

                    lvListadoCamaras.setVisibility(View.GONE);
                }
                else
                {
                    for (Camara cama : MainActivity.listadoCamaras)
                    {
                        cama.setCamaraChecked(false);
                    }

                    // The adapter is notified and reattached, so the rows redraw with their
                    // cleared marks.
                    adapter.notifyDataSetChanged();
                    lvListadoCamaras.setAdapter(adapter);

                    lvListadoCamaras.setVisibility(View.VISIBLE);
                }
            }
        });

        btnVerficar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Scans the whole list; one checked camera is enough to start the check.
                boolean seleccionoAlgo = false;

                for (Camara cama : MainActivity.listadoCamaras)
                {
                    if (cama.getCamaraChecked())
                        seleccionoAlgo = true;
                }

                if (seleccionoAlgo)
                    new MostrarSiGrabaOno().execute();
                else
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.mensaje_no_hay_cam_seleccionada), Toast.LENGTH_SHORT).show();

            }
        });
    }

    private void fillList()
    {
        // Clears marks left from an earlier visit, because the camera objects are shared and keep
        // their flags between screens.
        for (Camara camara : MainActivity.listadoCamaras)
        {
            camara.setCamaraChecked(false);
        }

        adapter = new AdaptadorCamaraVerifica(VerificarGrabando.this, MainActivity.listadoCamaras);
        lvListadoCamaras.setAdapter(adapter);
    }

    private void initToolbar()
    {
        mToolbar = (Toolbar) findViewById(R.id.miToolbar);

        try
        {
            mToolbar.setTitle(getString(R.string.app_name));

            mToolbar.setSubtitle(getResources().getString(R.string.menu_check_rec));
            mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
            mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

            mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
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

    class MostrarSiGrabaOno extends AsyncTask<Void, Void, Void>
    {
        /**
         * Scratch fields reused for each camera in turn. raiz starts as an empty string and is
         * reset whenever a CGI_Result element opens.
         */
        private String miLink = "", raiz = "";

        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog = new ProgressDialog(VerificarGrabando.this);

            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
            dialog.setTitle(getResources().getString(R.string.renombre));
            dialog.setMessage(getResources().getString(R.string.espere));

            // The dialog can't be cancelled, so the user stays on this screen until every checked
            // camera has answered or failed.
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.show();

            //fijo la pantalla
            Pantalla.fijarPantalla(VerificarGrabando.this);
        }

        /**
         * Runs off the UI thread and changes the shared Camara objects directly. Cameras are
         * queried one after another, so the total wait grows with the number checked.
         */
        @Override
        protected Void doInBackground(Void... urls)
        {
            for (Camara cama : MainActivity.listadoCamaras)
            {
                if (cama.getCamaraChecked())
                {
                    // Each checked camera gets a getDevState request built from its stored IP
                    // address on port 88.
                    miLink = "http://" + cama.getIpCam() + ":88/cgi-bin/CGIProxy.fcgi?cmd=getDevState&usr=CAMERA_USER&pwd=CAMERA_PASSWORD";

                    try
                    {
                        URL url = new URL(miLink);

                        InputStream in = url.openStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                        StringBuilder result = new StringBuilder();

                        String line;

                        try
                        {
                            // The whole response body is joined into one string without line
                            // breaks before parsing.
                            while ((line = reader.readLine()) != null)
                                result.append(line);
                        }
                        finally
                        {
                            reader.close();
                        }

                        //comienza el procesamiento del xml
                        try
                        {
                            //creamos la fabrica de constructores
                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(true);

                            //creamos un nuevo analizador
                            XmlPullParser xpp = factory.newPullParser();

                            //dado un reader definimos la entrada del xml
                            xpp.setInput(new StringReader(result.toString()));

                            //obtenemos el tipo del primer evento
                            int eventType = xpp.getEventType();

                            //procesamos el documento hasta llegar a su fin
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                switch (eventType)
                                {
                                    case XmlPullParser.START_TAG:
                                        if (xpp.getName().equals("CGI_Result"))
                                        {
                                            raiz = new String();
                                        }
                                        else if (raiz != null)
                                        {
                                            if (xpp.getName().equals("record"))
                                            {
                                                // The text of a record element is parsed as an
                                                // integer and stored as the camera's result. A
                                                // non-numeric value throws, and the catch below
                                                // turns it into result 2. If no record element
                                                // appears, the camera keeps whatever result it held
                                                // before.
                                                cama.setResultChecked(Integer.parseInt(xpp.nextText()));
                                            }
                                        }
                                        break;

                                    case XmlPullParser.END_TAG:
                                        break;
                                }

                                //nos movemos al siguiente evento
                                eventType = xpp.next();
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any parse failure stores result 2, the same value every failure path
                            // below stores. One camera's error therefore does not stop the loop
                            // over the remaining cameras.
                            cama.setResultChecked(2);
                            Log.e("UbicacionCamara", "Exception parse xml: " + ex);
                        }
                    } catch (MalformedURLException e)
                    {
                        cama.setResultChecked(2);
                        Log.e("UbicacionCamara", "MalformedURLException");
                    } catch (IOException e)
                    {
                        // Covers an unreachable host, a refused connection or a read error on this
                        // camera.
                        cama.setResultChecked(2);
                        Log.e("UbicacionCamara", "IOException");
                    }
                    catch (Exception ex)
                    {
                        cama.setResultChecked(2);
                        Log.e("UbicacionCamara", "Exception");
                        ex.printStackTrace();
                    }
                }
            }

            // Results travel back through the Camara objects, not through the return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado)
        {
            //libero la pantalla
            Pantalla.liberarPantalla(VerificarGrabando.this);

            // The screen lock taken in onPreExecute has been released just before the dialog is
            // dismissed.
            dialog.dismiss();

            // Opens the results screen and finishes this one, so going back from the results
            // doesn't return here. The results screen reads the values just written into the
            // shared camera list.
            Intent intent = new Intent(VerificarGrabando.this, VerificaGrabandoResultados.class);
            startActivity(intent);
            finish();
        }
    }
}
