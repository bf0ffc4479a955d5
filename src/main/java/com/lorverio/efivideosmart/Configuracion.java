/*
 * Implements a camera settings screen: it reads image, infrared LED, mirror/flip, audio and
 * LED-schedule settings from a network camera through HTTP GET requests to its CGIProxy.fcgi
 * endpoint, shows them in widgets, and sends back only the settings the user changed. onCreate
 * reads the camera host from the starting intent and launches Inicio. Inicio fetches and parses
 * the XML responses in the background, fills the widgets, then sets banInicio and clears every
 * change flag so the screen starts unchanged. Widget listeners write into shared value fields
 * (valor*, prog*) and raise matching ban* flags. The toolbar action runs Visualizar, which sends
 * one request per raised flag, clears the flags and refreshes the snapshot through recuperarBMP;
 * ResetearColores and VerFoto handle the image reset and opening the saved snapshot.
 */
package com.lorverio.efivideosmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorverio.efivideosmart.clases.ImagenSetting;
import com.lorverio.efivideosmart.clases.Pantalla;
import com.lorverio.efivideosmart.clases.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The fields below are shared between listeners on the UI thread and AsyncTask bodies on a
 * background thread; no synchronization is used, and the code relies on each task being started
 * from, and finishing back on, the UI thread.
 */
public class Configuracion extends ActionBarActivity {

    // Variables
    private TextView lbCamara;
    /**
     * The five seek bars hold hue, brightness, contrast, saturation and sharpness; their progress
     * is mirrored into the matching valor* field by the listeners registered in onCreate.
     */
    private SeekBar seeBarColor;
    private SeekBar seeBarBrillo;
    private SeekBar seeBarContraste;
    private SeekBar seeBarSaturacion;
    private SeekBar seeBarNitidez;
    /**
     * Spinner positions 0, 1 and 2 are matched to ledMode "0", "1", "2" in Inicio.onPostExecute
     * and to the items "Auto", "Manual" and "Programado" in its selection listener.
     */
    private Spinner spInfrarrojo;
    private Spinner spModo;
    /**
     * Manual infrared on/off switch; it is visible only while the LED mode is manual (ledMode "1"
     * or item "Manual").
     */
    private ToggleButton tbtnLedOnOff;
    private CheckBox checkMirror;
    private CheckBox checkFlip;
    /**
     * Audio checkbox; its state becomes valorAudio, which is sent as the isEnableAudio parameter.
     */
    private CheckBox checkGAprendido;
    /**
     * Button that opens the FocoCam activity with no extras.
     */
    private ImageButton imgBtnFoco;
    /**
     * Shows the last snapshot; tapping it opens the saved JPEG file through VerFoto instead of
     * reusing the bitmap already on screen.
     */
    private ImageView vistaCamara;
    private Button btnResetColores;
    private Toolbar mToolbar;
    /**
     * Both layouts are shown together only for the programmed LED mode and hidden together for the
     * other modes.
     */
    private LinearLayout lyProgramado1;
    private LinearLayout lyProgramado2;
    // Variables
    private ImagenSetting imageSet = null;
    /**
     * Host part of every request URL, taken from the "miCam" intent extra.
     */
    private String cam = "";
    private String nroCam = "";
    /**
     * Raw text of the matching XML tags as the camera returned them; each stays "" until a
     * response sets it, so a failed request makes every "0"/"1"/"2" comparison in
     * Inicio.onPostExecute fail and leaves the widget as laid out.
     */
    private String ledMode = "";
    private String ledOnOff = "";
    private String mirroron = "";
    private String flipon = "";
    private String audio = "";
    /**
     * Values to send for each setting; seek bar values are the raw progress, and mirror, flip,
     * audio and infrared use 0 or 1.
     */
    private int valorColor = 0;
    private int valorBrillo = 0;
    private int valorContraste = 0;
    private int valorSaturacion = 0;
    private int valorNitidez = 0;
    private int valorMirror = 0;
    private int valorFlip = 0;
    /**
     * LED mode to send: 0 Auto, 1 Manual, 2 Programado, as set by the spinner listener.
     */
    private int valorLedmode = 0;
    private int valorAudio = 0;
    private int valorInfraLed = 0;
    /**
     * Starts at 3, which matches no spinner item; banModo is only raised together with a value of
     * 0, 1 or 2, so Visualizar never builds the power-frequency URL from 3.
     */
    private int valorModo = 3;
    private int guardar = 0;
    /**
     * Each ban* flag marks a setting with a pending change. Visualizar sends a request only for
     * flags that are true, and onBackPressed asks for confirmation while any of them is true.
     */
    private boolean banColor = false;
    private boolean banBrillo = false;
    private boolean banContraste = false;
    private boolean banSaturacion = false;
    private boolean banNitidez = false;
    private boolean banMirror = false;
    private boolean banFlip = false;
    private boolean banAudio = false;
    private boolean banLedMode = false;
    private boolean banInfraled = false;
    private boolean banProgramado = false;
    private boolean banModo = false;
    /**
     * Stays false until Inicio.onPostExecute has loaded the camera values. The checkbox, toggle
     * and spinner listeners ignore events while it is false, so the values the loader sets do not
     * count as user edits.
     */
    private boolean banInicio = false;
    /**
     * Only used as a marker that the CGI_Result element was reached in getHorarioProgramado; the
     * schedule itself lives in the prog* fields.
     */
    private String horarioProg = "";
    // Variables Horario Programado
    private int progDesdeHora = 0;
    private int progDesdeMin = 0;
    private int progHastaHora = 0;
    private int progHastaMin = 0;
    // Variable Para Imagen
    private static final String MI_RUTA = Environment.getExternalStorageDirectory().toString() + "/VideoSmart/";
    // Variables Programado
    private RadioGroup infraRgroup;
    private RadioButton auto;
    private RadioButton manual;
    /**
     * The two pickers edit the start and end of the programmed schedule; their listeners write
     * straight into the prog* fields.
     */
    private TimePicker timePickDesde;
    private TimePicker timePickHasta;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every view lookup below depends on ids in the configuracion layout; a missing id gives
        // null and a NullPointerException when its listener is set.
        setContentView(R.layout.configuracion);

        lbCamara = (TextView) findViewById(R.id.lbTituloConfig);
        btnResetColores = (Button) findViewById(R.id.button2);
        seeBarColor = (SeekBar) findViewById(R.id.seekBar5);
        seeBarBrillo = (SeekBar) findViewById(R.id.seekBar1);
        seeBarContraste = (SeekBar) findViewById(R.id.seekBar2);
        seeBarSaturacion = (SeekBar) findViewById(R.id.seekBar3);
        seeBarNitidez = (SeekBar) findViewById(R.id.seekBar4);
        spInfrarrojo = (Spinner) findViewById(R.id.spinner1);
        spModo = (Spinner) findViewById(R.id.spinner2);
        tbtnLedOnOff = (ToggleButton) findViewById(R.id.toggleButton1);
        checkMirror = (CheckBox) findViewById(R.id.checkBox0);
        checkFlip = (CheckBox) findViewById(R.id.checkBox1);
        imgBtnFoco = (ImageButton) findViewById(R.id.imageButton9);
        checkGAprendido = (CheckBox) findViewById(R.id.checkBox2);
        vistaCamara = (ImageView) findViewById(R.id.imgVista);
        lyProgramado1 = (LinearLayout) findViewById(R.id.ly_programado_1);
        lyProgramado2 = (LinearLayout) findViewById(R.id.ly_programado_2);
        timePickDesde = (TimePicker) findViewById(R.id.timePicker1);
        timePickHasta = (TimePicker) findViewById(R.id.timePicker2);

        // The toolbar is set up before loading starts so its back navigation and apply action
        // exist even while Inicio's dialog is showing.
        initToolbar();

        // Recuperamos las extras desde el Bundle
        Bundle bundle = this.getIntent().getExtras();
        cam = bundle.getString("miCam");
        nroCam = bundle.getString("nroCam");

        // Iniciamos TASK Inicio
        new Inicio().execute();

        // Visualizamos imagen
        vistaCamara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whatever snapshot file recuperarBMP last saved, not a fresh capture.
                new VerFoto().execute();
            }
        });

        imgBtnFoco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Configuracion.this, FocoCam.class);
                startActivity(intent);
            }
        });

        btnResetColores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Asks the camera to reset its image settings, then re-reads them and updates the
                // five seek bars.
                new ResetearColores().execute();
            }
        });

        //////////////////////////////////////////////////
        seeBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                banColor = true;
                valorColor = progress;
            }
        });
        seeBarBrillo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                banBrillo = true;
                valorBrillo = progress;
            }
        });
        seeBarContraste.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                banContraste = true;
                valorContraste = progress;
            }
        });
        seeBarSaturacion.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                banSaturacion = true;
                valorSaturacion = progress;
            }
        });
        seeBarNitidez.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                banNitidez = true;
                valorNitidez = progress;
            }
        });
        //////////////////////////////////////////////////
        spModo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int posicion, long id) {
                String item = parent.getItemAtPosition(posicion).toString();

                // Selections delivered before loading finishes are ignored, so the spinner's
                // initial selection is never sent.
                if (banInicio == true) {
                    if (!item.equals("Seleccionar")) {
                        if (item.equals("60Hz")) {
                            banModo = true;
                            valorModo = 0;
                        } else if (item.equals("50Hz")) {
                            banModo = true;
                            valorModo = 1;
                        } else if (item.equals("Exterior")) {
                            banModo = true;
                            valorModo = 2;
                        }
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //////////////////////////////////////////////////
        checkGAprendido.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (banInicio == true) {
                    if (isChecked) {
                        banAudio = true;
                        valorAudio = 1;
                    } else {
                        banAudio = true;
                        valorAudio = 0;
                    }
                }
            }
        });
        //////////////////////////////////////////////////
        spInfrarrojo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                banLedMode = true;
                return false;
            }
        });
        // Only updates valorLedmode and which controls are visible; whether the mode is sent
        // depends on banLedMode from the touch listener above.
        spInfrarrojo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int posicion, long id) {
                String item = parent.getItemAtPosition(posicion).toString();

                if (banInicio == true) {
                    // Auto hides both the manual switch and the schedule layouts, because neither
                    // applies when the camera chooses by itself.
                    if (item.equals("Auto")) {
                        tbtnLedOnOff.setVisibility(View.GONE);
                        lyProgramado1.setVisibility(View.GONE);
                        lyProgramado2.setVisibility(View.GONE);
                        valorLedmode = 0;
                        Log.e("JESS", "True1");
                    } else if (item.equals("Manual")) {
                        tbtnLedOnOff.setVisibility(View.VISIBLE);
                        lyProgramado1.setVisibility(View.GONE);
                        lyProgramado2.setVisibility(View.GONE);
                        valorLedmode = 1;
                        Log.e("JESS", "True5");
                    } else if (item.equals("Programado")) {
                        valorLedmode = 2;
                        setHorarioProgramado();
                        Log.e("JESS", "True6");
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //////////////////////////////////////////////////
        tbtnLedOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (banInicio == true) {
                    if (isChecked) {
                        valorInfraLed = 1;
                        banInfraled = true;
                    } else {
                        valorInfraLed = 0;
                        banInfraled = true;
                    }
                }
            }
        });
        //////////////////////////////////////////////////
        timePickDesde.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minuto) {
                progDesdeHora = hour;
                progDesdeMin = minuto;
                banProgramado = true;
            }
        });

        timePickHasta.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minuto) {
                progHastaHora = hour;
                progHastaMin = minuto;
                banProgramado = true;
            }
        });
        //////////////////////////////////////////////////
        checkMirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (banInicio == true) {
                    if (isChecked) {
                        banMirror = true;
                        valorMirror = 1;
                    } else {
                        valorMirror = 0;
                        banMirror = true;
                    }
                }
            }
        });
        //////////////////////////////////////////////////
        checkFlip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (banInicio == true) {
                    if (isChecked) {
                        valorFlip = 1;
                        banFlip = true;
                    } else {
                        valorFlip = 0;
                        banFlip = true;
                    }
                }
            }
        });
        //////////////////////////////////////////////////
    }

    //Boton BackAndriod
    public void onBackPressed() {
        // The screen closes at once only when all twelve change flags are false. Otherwise the
        // user must confirm losing the changes that have not been applied.
        if (!banAudio && !banBrillo && !banColor && !banContraste && !banFlip && !banInfraled && !banMirror && !banLedMode && !banProgramado && !banModo && !banNitidez && !banSaturacion) {
            finish();
        } else {
            Log.e("JESS", "banAudio " + banAudio + " banBrillo " + banBrillo + " banColor " + banColor + " banContraste " + banContraste + " banFlip " + banFlip + " banInfraled " + banInfraled + " banMirror " + banMirror + " banLedMode " + banLedMode + " banModo " + banModo + " banNitidez " + banNitidez + " banSaturacion " + banSaturacion + " banProgramado " + banProgramado);
            // CREACION DEL DIALOGO DE CONFIRMACION
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Choosing "Si" finishes without sending anything, so pending changes are discarded;
            // "No" keeps the screen and its flags as they are.
            builder.setMessage(getResources().getString(R.string.dialog_confirma_salir)).setIcon(R.drawable.ic_launcher).setTitle(getResources().getString(R.string.aviso)).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // SI SE SELECCIONA SI FINALIZAMOS
                    finish();
                    dialog.cancel();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // SI SE SELECCIONA NO SIMPLEMENTE CANCELAMOS EL DIALOGO
                    Log.i("Dialogos", "Confirmacion Cancelada.");
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Switches the layout to programmed mode and copies the prog* schedule into the pickers. Both
     * minutes are captured before any setter runs, because setCurrentHour notifies the listeners
     * registered in onCreate, and those listeners copy the picker's current minute, not yet
     * updated, into progDesdeMin and progHastaMin.
     */
    private void setHorarioProgramado() {
        tbtnLedOnOff.setVisibility(View.GONE);
        lyProgramado1.setVisibility(View.VISIBLE);
        lyProgramado2.setVisibility(View.VISIBLE);

        Log.e("JESS", "Ini2 " + banInicio + " HD " + progDesdeHora + ":" + progDesdeMin + " HH " + progHastaHora + ":" + progHastaMin);

        // These locals keep the minutes loaded from the camera even after the picker listeners
        // rewrite the fields during the setters below.
        int hd = formatearMinutos(progDesdeMin);
        int hh = formatearMinutos(progHastaMin);

        timePickDesde.setCurrentHour(progDesdeHora);
        timePickDesde.setCurrentMinute(hd);
        timePickHasta.setCurrentHour(progHastaHora);
        timePickHasta.setCurrentMinute(hh);

        Log.e("JESS", "seee ");
    }

    /**
     * Formats the value with the two-digit pattern and parses it back to an int: 7 becomes "07",
     * which parses to 7, and 45 stays 45. The result is the same integer minute that was passed
     * in.
     */
    private int formatearMinutos(int min) {
        // Pasamos de 0 a 00 el int min
        DecimalFormat formatter = new DecimalFormat("00");
        return Integer.parseInt(formatter.format(min));
    }

    /**
     * Returns true when the end time is not before the start time on the same day. For example,
     * 22:00 to 06:00 fails on the hours (6 < 22), 10:30 to 10:15 fails on the minutes (15 < 30),
     * and 10:15 to 10:15 passes. Toasts are posted with runOnUiThread because Visualizar calls
     * this from its background thread as well as from onPostExecute.
     */
    private boolean validarHorario() {
        boolean ok = false;
        // Se compara si la hora desde es menor a la hora hasta
        if (progHastaHora < progDesdeHora) {
            // Se muestra msj de validacion
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.valida_hora_desde_hasta, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Se compara si son iguales las horas
        else if (progHastaHora == progDesdeHora) {
            // Se compara si los minutos desde es menor a los minutos hasta
            if (progHastaMin < progDesdeMin) {
                // Se muestra msj de validacion
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.valida_hora_desde_hasta, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ok = true;
            }
        } else {
            ok = true;
        }
        return ok;
    }

    // inicializar la toolbar y sus componentes
    private void initToolbar() {
        // The whole toolbar setup is inside one try block, so an exception here only prints a
        // stack trace and leaves the toolbar partly configured.
        mToolbar = (Toolbar) findViewById(R.id.miToolbar);
        try {
            mToolbar.inflateMenu(R.menu.menu_configuracion);
            mToolbar.setTitle(getString(R.string.app_name));
            mToolbar.setSubtitle(getResources().getString(R.string.tit_configuracion_aviso));
            mToolbar.setSubtitleTextColor(getResources().getColor(android.R.color.white));
            mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            mToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
            // The navigation arrow reuses onBackPressed, so it also asks for confirmation while
            // changes are pending.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        // This menu action is what applies the edits: Visualizar sends every
                        // flagged setting to the camera and then refreshes the snapshot.
                        case R.id.action_ver_foto:
                            new Visualizar().execute();
                            guardar = 1;
                            break;

                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////// TASK ///////////////////////////////

    class Inicio extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute on both the success path and the
         * early-exit path.
         */
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Configuracion.this);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
            dialog.setTitle(getResources().getString(R.string.renombre));
            dialog.setMessage(getResources().getString(R.string.espere));
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.show();
            // Bloqueamos pantalla para que no cambie la orientacion
            Pantalla.fijarPantalla(Configuracion.this);
            // Shows the loading title before any value arrives.
            lbCamara.setText(R.string.config_camara1);
        }

        @Override
        protected Void doInBackground(Void... url) {

            imagenSetting();
            getConfigLed();
            getLed();
            // Horario Infrarrojo Programado
            getHorarioProgramado();
            getMirror();
            getFlip();
            getGAudio();

            return null;
        }

        /**
         * Reads the whole response into one string (lines joined with no separator) and pulls the
         * hue, brightness, contrast, saturation and sharpness tags into imageSet. imageSet is only
         * created when a CGI_Result element appears, so a failed request or an unexpected body
         * leaves it null and makes onPostExecute close the screen.
         */
        private void imagenSetting() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String imageSetting = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getImageSetting&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(imageSetting);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                // readLine drops the line breaks, which does not matter for the XML parser because
                // the tags carry the structure.
                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Each CGI_Result start tag replaces imageSet with a fresh object,
                                // and child tags seen before it are skipped by the null check
                                // below.
                                if (myparser.getName().equals("CGI_Result")) {
                                    imageSet = new ImagenSetting();
                                } else {
                                    if (imageSet != null) {
                                        if (myparser.getName().equals("brightness")) {
                                            // nextText consumes the element's text, so the loop's
                                            // next() call then moves past this element's end tag.
                                            imageSet.setBrillo(myparser.nextText());
                                        } else if (myparser.getName().equals("contrast")) {
                                            imageSet.setContraste(myparser.nextText());
                                        } else if (myparser.getName().equals("hue")) {
                                            imageSet.setColor(myparser.nextText());
                                        } else if (myparser.getName().equals("saturation")) {
                                            imageSet.setSaturacion(myparser.nextText());
                                        } else if (myparser.getName().equals("sharpness")) {
                                            imageSet.setNitidez(myparser.nextText());
                                        }
                                    }
                                }
                                break;
                        }
                        // Advances to the next parse event; the loop ends only at END_DOCUMENT or
                        // when an exception leaves the loop early.
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Reads the isEnableAudio tag from the recording-schedule response into audio, which
         * onPostExecute then maps to the audio checkbox.
         */
        private void getGAudio() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String audioLink = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr%3Dcamuser%26pwd%3DCAMERA_PASSWORD%26cmd%3DgetScheduleRecordConfig%261441391998897";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(audioLink);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    // Resets audio to an empty string at the response root, so
                                    // only a value that was actually received can match "0" or
                                    // "1".
                                    audio = new String();
                                } else {
                                    if (audio != null) {
                                        if (myparser.getName().equals("isEnableAudio")) {
                                            audio = myparser.nextText();
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Reads isMirror from the mirror-and-flip response into mirroron.
         */
        private void getMirror() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String mirrorOn = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getMirrorAndFlipSetting&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(mirrorOn);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    mirroron = new String();
                                } else {
                                    if (mirroron != null) {
                                        if (myparser.getName().equals("isMirror")) {
                                            mirroron = myparser.nextText();
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Asks for the same mirror-and-flip response as getMirror, but keeps only the isFlip tag,
         * in flipon.
         */
        private void getFlip() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String flipOn = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getMirrorAndFlipSetting&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(flipOn);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    flipon = new String();
                                } else {
                                    if (flipon != null) {
                                        if (myparser.getName().equals("isFlip")) {
                                            flipon = myparser.nextText();
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Reads the infrared LED mode tag "mode" into ledMode. onPostExecute uses it to pick the
         * spinner position and which controls are visible.
         */
        private void getConfigLed() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String letSet = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getInfraLedConfig&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(letSet);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    ledMode = new String();
                                } else {
                                    if (ledMode != null) {
                                        if (myparser.getName().equals("mode")) {
                                            ledMode = myparser.nextText();
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Reads infraLedState from the device-state response into ledOnOff. Its value is only
         * applied to the switch when the LED mode is manual.
         */
        private void getLed() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String miLed = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getDevState&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(miLed);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    ledOnOff = new String();
                                } else {
                                    if (ledOnOff != null) {
                                        if (myparser.getName().equals("infraLedState")) {
                                            ledOnOff = myparser.nextText();
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        /**
         * Reads only schedule slot 0 (startHour0, startMin0, endHour0, endMin0) into the prog*
         * fields. A non-numeric value makes Integer.valueOf throw; the inner catch logs it, and
         * fields not yet reached keep their previous values.
         */
        private void getHorarioProgramado() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String miHoraProg = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getScheduleInfraLedConfig&usr=camuser&pwd=CAMERA_PASSWORD";
            try {
                // Obtenemos el contenido de la url
                URL url = new URL(miHoraProg);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Logs the raw schedule response before parsing.
                Log.i("VideoSmartConfig", "HoraProg " + sb.toString());

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    horarioProg = new String();
                                } else {
                                    if (horarioProg != null) {
                                        if (myparser.getName().equals("startHour0")) {
                                            progDesdeHora = Integer.valueOf(myparser.nextText());
                                        } else if (myparser.getName().equals("startMin0")) {
                                            progDesdeMin = Integer.valueOf(myparser.nextText());
                                        } else if (myparser.getName().equals("endHour0")) {
                                            progHastaHora = Integer.valueOf(myparser.nextText());
                                        } else if (myparser.getName().equals("endMin0")) {
                                            progHastaMin = Integer.valueOf(myparser.nextText());
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }

        // Se cargan en pantalla los valores leidos de la camara
        protected void onPostExecute(Void result) {
            // A null imageSet means the image-settings request failed or gave no CGI_Result. The
            // screen then shows an error, releases the orientation lock, dismisses the dialog and
            // closes, because the seek bars below need those values.
            if (imageSet == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_camara), Toast.LENGTH_LONG).show();
                Pantalla.liberarPantalla(Configuracion.this);
                dialog.dismiss();
                finish();
                return;
            }
            // Each getter's text is parsed with Integer.valueOf; each setProgress that changes a
            // bar's value also raises that bar's flag, which is cleared further down.
            seeBarColor.setProgress(Integer.valueOf(imageSet.getColor()));
            seeBarBrillo.setProgress(Integer.valueOf(imageSet.getBrillo()));
            seeBarContraste.setProgress(Integer.valueOf(imageSet.getContraste()));
            seeBarSaturacion.setProgress(Integer.valueOf(imageSet.getSaturacion()));
            seeBarNitidez.setProgress(Integer.valueOf(imageSet.getNitidez()));
            // The valor* fields are set here as well, so they hold the loaded values even for bars
            // whose progress did not change.
            valorColor = Integer.valueOf(imageSet.getColor());
            valorBrillo = Integer.valueOf(imageSet.getBrillo());
            valorContraste = Integer.valueOf(imageSet.getContraste());
            valorSaturacion = Integer.valueOf(imageSet.getSaturacion());
            valorNitidez = Integer.valueOf(imageSet.getNitidez());
            // Both pickers use a 24-hour view, matching the 0 to 23 hours the camera schedule
            // uses.
            timePickDesde.setIs24HourView(true);
            timePickHasta.setIs24HourView(true);
            // The mode string picks spinner position 0, 1 or 2 and the matching visible controls.
            // With "" or any other value, none of the branches run and the layout stays as
            // inflated.
            if (ledMode.equals("0")) {
                // setSelection with animate false; banLedMode is not raised because only a touch
                // raises it.
                spInfrarrojo.setSelection(0, false);
                tbtnLedOnOff.setVisibility(View.GONE);
                lyProgramado1.setVisibility(View.GONE);
                lyProgramado2.setVisibility(View.GONE);
                Log.e("JESS", "Ini1 " + banInicio);
            } else if (ledMode.equals("1")) {
                spInfrarrojo.setSelection(1, false);
                tbtnLedOnOff.setVisibility(View.VISIBLE);
                lyProgramado1.setVisibility(View.GONE);
                lyProgramado2.setVisibility(View.GONE);
                // The manual switch is only set in manual mode, and an unknown state leaves it as
                // it was.
                if (ledOnOff.equals("0")) {
                    tbtnLedOnOff.setChecked(false);
                } else if (ledOnOff.equals("1")) {
                    tbtnLedOnOff.setChecked(true);
                }
            } else if (ledMode.equals("2")) {
                spInfrarrojo.setSelection(2, false);
                // Loads the schedule read by getHorarioProgramado into the pickers; the picker
                // listeners raise banProgramado, which is cleared below.
                setHorarioProgramado();
            }
            // banInicio is still false here, so these setChecked calls do not touch the valor*
            // fields or raise flags.
            if (mirroron.equals("0")) {
                checkMirror.setChecked(false);
            } else if (mirroron.equals("1")) {
                checkMirror.setChecked(true);
            }
            if (audio.equals("0")) {
                checkGAprendido.setChecked(false);
            } else if (audio.equals("1")) {
                checkGAprendido.setChecked(true);
            }

            if (flipon.equals("0")) {
                checkFlip.setChecked(false);
            } else if (flipon.equals("1")) {
                checkFlip.setChecked(true);
            }

            // The order matters: banInicio opens the gated listeners only after all programmatic
            // updates, and the flags are cleared last so that flags raised by seek bars and
            // pickers during loading do not count as edits.
            banInicio = true;
            banAudio = banBrillo = banColor = banContraste = banFlip = banInfraled = banMirror = banModo = banNitidez = banSaturacion = banLedMode = banProgramado = false;
            // Starts loading the snapshot in parallel; the progress dialog is dismissed without
            // waiting for it.
            new recuperarBMP().execute(cam);
            Pantalla.liberarPantalla(Configuracion.this);
            dialog.dismiss();
        }
    }

    /**
     * Sends the camera's reset-image command, re-reads the image settings, and shows the reset
     * values on the seek bars.
     */
    class ResetearColores extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Configuracion.this);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
            dialog.setTitle(getResources().getString(R.string.renombre));
            dialog.setMessage(getResources().getString(R.string.espere));
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.show();
            // Bloqueamos pantalla para que no cambie la orientacion
            Pantalla.fijarPantalla(Configuracion.this);
        }

        /**
         * If the reset request throws, the re-read is skipped and imageSet keeps the values from
         * the last successful read.
         */
        @Override
        protected Void doInBackground(Void... url) {

            try {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String resetAjusteColor = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=resetImageSetting&usr=camuser&pwd=CAMERA_PASSWORD";
                // Obtenemos el contenido de la url
                new URL(resetAjusteColor).openStream().close();

                // Calls this task's own copy of imagenSetting, which replaces the activity's
                // shared imageSet.
                imagenSetting();
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
            return null;
        }

        // Se cargan en pantalla los valores de imagen reseteados
        protected void onPostExecute(Void resultado) {
            seeBarColor.setProgress(Integer.valueOf(imageSet.getColor()));
            seeBarBrillo.setProgress(Integer.valueOf(imageSet.getBrillo()));
            seeBarContraste.setProgress(Integer.valueOf(imageSet.getContraste()));
            seeBarSaturacion.setProgress(Integer.valueOf(imageSet.getSaturacion()));
            seeBarNitidez.setProgress(Integer.valueOf(imageSet.getNitidez()));
            valorColor = Integer.valueOf(imageSet.getColor());
            valorBrillo = Integer.valueOf(imageSet.getBrillo());
            valorContraste = Integer.valueOf(imageSet.getContraste());
            valorSaturacion = Integer.valueOf(imageSet.getSaturacion());
            valorNitidez = Integer.valueOf(imageSet.getNitidez());
            Pantalla.liberarPantalla(Configuracion.this);
            dialog.dismiss();
        }

        /**
         * Same request and parsing as Inicio.imagenSetting; it writes the shared imageSet,
         * starting from a fresh object at each CGI_Result tag.
         */
        private void imagenSetting() {
            // DEFINIMOS INFO A BUSCAR EN LA URL
            String imageSetting = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=getImageSetting&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Obtenemos el contenido de la url
                URL url = new URL(imageSetting);

                // Convertimos la url a STRING
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String s = "";

                while ((s = in.readLine()) != null) {
                    sb.append(s);
                }
                in.close();

                // Comprobamos que se haya parseado correctamente el XML
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myparser;
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(sb.toString()));

                    // Recorremos todo el XML
                    int event;
                    event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (myparser.getName().equals("CGI_Result")) {
                                    imageSet = new ImagenSetting();
                                } else {
                                    if (imageSet != null) {
                                        if (myparser.getName().equals("brightness")) {
                                            imageSet.setBrillo(myparser.nextText());
                                        } else if (myparser.getName().equals("contrast")) {
                                            imageSet.setContraste(myparser.nextText());
                                        } else if (myparser.getName().equals("hue")) {
                                            imageSet.setColor(myparser.nextText());
                                        } else if (myparser.getName().equals("saturation")) {
                                            imageSet.setSaturacion(myparser.nextText());
                                        } else if (myparser.getName().equals("sharpness")) {
                                            imageSet.setNitidez(myparser.nextText());
                                        }
                                    }
                                }
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception parse xml: " + e);
                }
            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies pending edits: for each raised flag it sends one set command with the current valor*
     * or prog* values, then clears the flags and reloads the snapshot.
     */
    class Visualizar extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Configuracion.this);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
            dialog.setTitle(getResources().getString(R.string.renombre));
            dialog.setMessage(getResources().getString(R.string.espere));
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.show();
            // Bloqueamos pantalla para que no cambie la orientacion
            Pantalla.fijarPantalla(Configuracion.this);
        }

        @Override
        protected Void doInBackground(Void... url) {

            // Sends valorColor as the hue value; the value is the raw seek bar progress.
            if (banColor) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miColor = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setHue&hue=" + valorColor + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miColor).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the brightness bar's raw progress.
            if (banBrillo) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miBrillo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setBrightness&brightness=" + valorBrillo + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miBrillo).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the contrast bar's raw progress with the parameter name exactly as written in
            // the URL.
            if (banContraste) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miContraste = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setContrast&constrast=" + valorContraste + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miContraste).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the saturation bar's raw progress.
            if (banSaturacion) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miSaturacion = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setSaturation&saturation=" + valorSaturacion + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miSaturacion).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the sharpness bar's raw progress.
            if (banNitidez) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miNitidez = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setSharpness&sharpness=" + valorNitidez + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miNitidez).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the mirror state as 0 or 1.
            if (banMirror) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miMirror = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=mirrorVideo&isMirror=" + valorMirror + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miMirror).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the audio checkbox as isEnableAudio inside a recording-schedule command; every
            // other parameter in the URL is fixed, and only valorAudio changes between calls.
            if (banAudio) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miAudio = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr%3Dcamuser%26pwd%3DCAMERA_PASSWORD%26cmd%3DsetScheduleRecordConfig%26isEnable%3D1%26recordLevel%3D3%26spaceFullMode%3D0%26isEnableAudio%3D" + valorAudio + "%26schedule0%3D281474976710655%26schedule1%3D281474976710655%26schedule2%3D281474976710655%26schedule3%3D281474976710655%26schedule4%3D281474976710655%26schedule5%3D281474976710655%26schedule6%3D281474976710655%261441377307459";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miAudio).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Sends the flip state as 0 or 1.
            if (banFlip) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miFlip = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=flipVideo&isFlip=" + valorFlip + "&usr=camuser&pwd=CAMERA_PASSWORD";
                try {
                    // Obtenemos el contenido de la url
                    new URL(miFlip).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // Picks one of three fixed power-frequency URLs by valorModo. While banModo is true,
            // valorModo is always 0, 1 or 2, so miModo is never left empty here.
            if (banModo) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miModo = "";

                switch (valorModo)
                {
                    case 0:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr%3Dcamuser%26pwd%3DCAMERA_PASSWORD%26cmd%3DsetPwrFreq%26freq%3D0%261438177143403";
                        break;
                    case 1:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr%3Dcamuser%26pwd%3DCAMERA_PASSWORD%26cmd%3DsetPwrFreq%26freq%3D1%261438180749794";
                        break;
                    case 2:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr%3Dcamuser%26pwd%3DCAMERA_PASSWORD%26cmd%3DsetPwrFreq%26freq%3D2%261438177240239";
                        break;
                }
                try {
                    // Obtenemos el contenido de la url
                    new URL(miModo).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }
            // Picks the infrared mode URL by valorLedmode: 0 auto, 1 manual, 2 programmed.
            // banLedMode comes from touching the spinner, so the mode is sent as currently
            // selected even if the selection did not change.
            if (banLedMode) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miModo = "";

                switch (valorLedmode)
                {
                    case 0:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setInfraLedConfig&mode=0&usr=camuser&pwd=CAMERA_PASSWORD";
                        Log.e("JESS", "True2");
                        break;
                    case 1:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setInfraLedConfig&mode=1&usr=camuser&pwd=CAMERA_PASSWORD";
                        Log.e("JESS", "True3");
                        break;
                    case 2:
                        miModo = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=setInfraLedConfig&mode=2&usr=camuser&pwd=CAMERA_PASSWORD";
                        Log.e("JESS", "True4");
                        break;
                    default:
                        Log.e("JESS", "True5");
                }
                try {
                    // Obtenemos el contenido de la url
                    new URL(miModo).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // valorInfraLed 1 sends the open command; any other value sends the close command.
            if (banInfraled) {
                // DEFINIMOS INFO A BUSCAR EN LA URL
                String miLink = "";

                if (valorInfraLed == 1) {
                    miLink = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=openInfraLed&usr=camuser&pwd=CAMERA_PASSWORD";
                } else {
                    miLink = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?cmd=closeInfraLed&usr=camuser&pwd=CAMERA_PASSWORD";
                }
                try {
                    // Obtenemos el contenido de la url
                    new URL(miLink).openStream().close();
                }
                // EXPCIONES
                catch (MalformedURLException e) {
                    Log.e("UbicacionCamara", "MalformedURLException");
                } catch (IOException e) {
                    Log.e("UbicacionCamara", "IOException");
                } catch (Exception e) {
                    Log.e("UbicacionCamara", "Exception");
                    e.printStackTrace();
                }
            }

            // The schedule goes out only if validarHorario passes; otherwise its toast is shown
            // and the flag stays pending. Values are sent without zero padding, so 7:05 to 19:30
            // becomes startHour0=7&startMin0=5&endHour0=19&endMin0=30, and slots 1 and 2 are
            // always sent as zeros.
            if (banProgramado) {
                // Se comprueba si el horario desde y hasta son validos
                if (validarHorario()) {
                    String horaDesde = String.valueOf(progDesdeHora);
                    String minDesde = String.valueOf(progDesdeMin);
                    String horaHasta = String.valueOf(progHastaHora);
                    String minHasta = String.valueOf(progHastaMin);

                    String miLink = "http://" + cam + "/cgi-bin/CGIProxy.fcgi?usr=camuser&pwd=CAMERA_PASSWORD&cmd=setScheduleInfraLedConfig&startHour0=" + horaDesde + "&startMin0=" + minDesde + "&endHour0=" + horaHasta + "&endMin0=" + minHasta + "&startHour1=0&startMin1=0&endHour1=0&endMin1=0&startHour2=0&startMin2=0&endHour2=0&endMin2=0&1450792415633";
                    try {
                        // Obtenemos el contenido de la url
                        new URL(miLink).openStream().close();
                    }
                    // EXPCIONES
                    catch (MalformedURLException e) {
                        Log.e("UbicacionCamara", "MalformedURLException");
                    } catch (IOException e) {
                        Log.e("UbicacionCamara", "IOException");
                    } catch (Exception e) {
                        Log.e("UbicacionCamara", "Exception");
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }


        // Se recupera la nueva foto y se limpian las banderas de cambios
        protected void onPostExecute(Void miNewFoto) {
            new recuperarBMP().execute(cam);
            // Flags are cleared whether or not their request succeeded, so a failed send is not
            // retried automatically.
            banBrillo = false;
            banColor = false;
            banContraste = false;
            banFlip = false;
            banInfraled = false;
            banMirror = false;
            banModo = false;
            banNitidez = false;
            banSaturacion = false;
            banAudio = false;
            banLedMode = false;
            // Se comprueba si el horario desde y hasta son validos
            if (validarHorario()) {
                banProgramado = false;
            } else {
                banProgramado = true;
            }
            Pantalla.liberarPantalla(Configuracion.this);
            dialog.dismiss();
        }
    }

    /////////////////////////////// recuperarBMP()///////////////////////////////
    class recuperarBMP extends AsyncTask<String, Void, Bitmap> {

        // CARGAR FOTO
        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap miFoto = null;

            // DEFINIMOS INFO A BUSCAR EN LA URL
            String link = "http://" + urls[0] + "/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=camuser&pwd=CAMERA_PASSWORD";

            try {
                // Contenerdor de Datos a Leer
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Obtenemos el contenido de la url
                InputStream input = new URL(link).openStream();
                // Cargamos imagen que se obtiene de la URL desde el STREAM
                miFoto = BitmapFactory.decodeStream(input);
                input.close();
                // Comprimimos imagen y guardamos en los BYTEARRAYOUTPUT
                miFoto.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // Creamos la carpeta "VideoSmart En La SDCARD"
                File root = new File(MI_RUTA);
                if (!root.exists()) {
                    // mkdir creates only the last folder, so the external storage root must
                    // already exist.
                    root.mkdir();
                }

                // Recorremos la CARPETA "VideoSmart"
                File[] misFiles = root.listFiles();
                if (misFiles != null) {
                    for (File elemento : misFiles) {
                        if (elemento.toString().contains(".jpg")) {
                            elemento.delete();
                        }
                    }
                }

                // The file name comes from Util.getNameImagen(); the file is written inside
                // MI_RUTA.
                File miFile = new File(root.getAbsolutePath(), Util.getNameImagen());
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(miFile));
                // The finally block closes the stream even when the write throws; the exception
                // then reaches the outer catches and the result becomes null.
                try {
                    outputStream.write(bytes.toByteArray());
                } finally {
                    outputStream.close();
                }

            }
            // EXPCIONES
            catch (MalformedURLException e) {
                Log.e("UbicacionCamara", "MalformedURLException");
                miFoto = null;
            } catch (IOException e) {
                Log.e("UbicacionCamara", "IOException");
                miFoto = null;
            } catch (Exception e) {
                Log.e("UbicacionCamara", "Exception");
                e.printStackTrace();
                miFoto = null;
            }

            return miFoto;
        }


        // Se muestra la foto o se borran las imagenes guardadas
        protected void onPostExecute(Bitmap miFoto) {

            // On success the bitmap is shown directly. On failure the .jpg files are deleted, so
            // VerFoto reports that nothing can be shown instead of opening an old snapshot.
            if (miFoto != null) {
                vistaCamara.setImageBitmap(miFoto);
            } else {
                Toast.makeText(getApplicationContext(), "No es posible visualizar", Toast.LENGTH_SHORT).show();
                // Carpeta VideoSmart En La SDCARD
                File root = new File(MI_RUTA);
                if (root.exists()) {
                    // Recorremos la CARPETA VideoSmart
                    File[] misFiles = root.listFiles();
                    if (misFiles != null) {
                        for (File elemento : misFiles) {
                            if (elemento.toString().contains(".jpg")) {
                                elemento.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the saved snapshot in MI_RUTA and opens it in an external image viewer; the Bitmap
     * parameter type is not used.
     */
    class VerFoto extends AsyncTask<Bitmap, Void, File> {
        ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Configuracion.this);
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader));
            dialog.setTitle(getResources().getString(R.string.renombre));
            dialog.setMessage(getResources().getString(R.string.espere));
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.app_name));
            dialog.show();
            // Bloqueamos pantalla para que no cambie la orientacion
            Pantalla.fijarPantalla(Configuracion.this);
        }

        // BUSCAR FOTO GUARDADA
        @Override
        protected File doInBackground(Bitmap... url) {
            // Stays null when the folder is missing, cannot be listed, or holds no .jpg file.
            File miVista = null;

            try {
                // Carpeta VideoSmart En La SDCARD
                File root = new File(MI_RUTA);

                if (root.exists()) {
                    // Recorremos la CARPETA VideoSmart
                    File[] misFiles = root.listFiles();
                    if (misFiles != null) {
                        // If several .jpg files exist, the last one in listFiles order wins, and
                        // that order is not defined.
                        for (File elemento : misFiles) {
                            if (elemento.toString().contains(".jpg")) {
                                Log.i("JESI", "vista " + elemento.toString());
                                miVista = elemento;
                            }
                        }
                    }
                }
            }
            // EXPCIONES
            catch (Exception e) {
                Log.e("VisualizacionCamara", "Exception");
                e.printStackTrace();
                miVista = null;
            }
            return miVista;
        }


        // Se abre la foto en el visor de imagenes
        protected void onPostExecute(File resultado) {
            if (resultado != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(resultado), "image/*");
                startActivity(i);
            } else {
                Toast.makeText(getApplicationContext(), "No es posible visualizar", Toast.LENGTH_SHORT).show();
            }
            // The orientation lock and dialog are released on both branches.
            Pantalla.liberarPantalla(Configuracion.this);
            dialog.dismiss();
        }
    }
}
