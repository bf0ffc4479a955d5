/*
 * Opens the app's SQLite database through ORMLite and hands out one cached DAO per entity class.
 * The constructor checks whether the database file is on disk and, if not, starts a background
 * copy of a same-named app-private file into the database folder without waiting for it. When the
 * framework opens an empty database, onCreate builds all five tables. Opening a database stored at
 * version 1 runs onUpgrade, which adds only the HistorialREC table. Each DAO getter fills its
 * field on first success, and close clears all of them.
 */
package com.lorverio.efivideosmart.basedatos;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.efivideosmart.clases.HistorialREC;
import com.lorverio.efivideosmart.clases.PathPorPeticiones;
import com.lorverio.efivideosmart.clases.Peticion;
import com.lorverio.efivideosmart.clases.PeticionCamaraUrl;
import com.lorverio.efivideosmart.clases.TablaCamaras;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Database Sqlite para implementar ORMLite 
 * Si la database no existe, se copia en segundo plano desde un archivo de la aplicacion
 * Luego permite crear las tablas en la etapa onCreate
 */
public class SqliteHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = SqliteHelper.class.getSimpleName();

    private static final String DB_NAME_PETICIONES = "peticionesVideo.db";

    /**
     * Stored in the database file. A file at a lower version makes the framework call onUpgrade
     * with that version as oldVersion, so raising this number needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Cached DAOs, one per entity. Each stays null until its getter succeeds and is reset to null
     * by close.
     */
    private Dao<Peticion, Integer> peticionDao = null;
    private Dao<PathPorPeticiones, Integer> pathDao = null;
    private Dao<TablaCamaras, Integer> tablaCamarasDao = null;
    private Dao<PeticionCamaraUrl, Integer> tablaCamarasurlDao = null;
    private Dao<HistorialREC, Integer> historialRecDao = null;



    public SqliteHelper(Context context) {

        // SQLiteOpenHelper opens the file lazily on the first database request, so the existence
        // check below sees the disk state before any open by this helper.
        super(context, DB_NAME_PETICIONES,null, DATABASE_VERSION);

        boolean dbexist = checkdatabase(context);
        if (!dbexist) {

            // Runs on an AsyncTask and returns at once, so the constructor does not wait for the
            // copy to finish.
            new GuardarDB().execute(context);

        }

    }

    /**
     * Checks whether the app's database file exists and logs the result.
     */
    private boolean checkdatabase(Context context) {
        String myPath = context.getDatabasePath(DB_NAME_PETICIONES).getPath();
        File dbfile = new File(myPath);
        boolean checkdb = dbfile.exists();
        Log.i(SqliteHelper.class.getName(), "DB Exist: " + checkdb);
        return checkdb;
    }


    /**
     * Copies the app-private file named DB_NAME_PETICIONES, 1024 bytes at a time, to the app's
     * database file, creating its folder. Both files are closed also on an error, which is only
     * printed, and the task ends without retrying.
     */
    class GuardarDB extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... context) {
            try
            {
                // The databases folder may not exist before the first open, and FileOutputStream
                // would fail without it.
                File dir = context[0].getDatabasePath(DB_NAME_PETICIONES).getParentFile();
                dir.mkdirs();
                // openFileInput reads from the app's private files folder, not the assets. A
                // missing source file ends in the FileNotFoundException branch and no copy is
                // made.
                InputStream myinput = context[0].openFileInput(DB_NAME_PETICIONES);
                String outfilename = context[0].getDatabasePath(DB_NAME_PETICIONES).getPath();
                OutputStream myoutput = null;
                try
                {
                    myoutput = new FileOutputStream(outfilename);
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 at end of stream, which ends the loop. Each pass writes only
                    // the length bytes actually read, so the last partial block is not padded.
                    while ((length = myinput.read(buffer)) > 0)
                    {
                        myoutput.write(buffer, 0, length);
                    }
                    myoutput.flush();
                }
                finally
                {
                    // myoutput is still null if opening the destination failed, so only streams
                    // that were opened are closed.
                    if (myoutput != null) myoutput.close();
                    myinput.close();
                }
            }
            catch(FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * esta llamada es iniciada cuando la database es creada
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Tables are created in this order on a fresh database. A new entity class needs a line
        // here and a matching branch in onUpgrade for databases that already exist.
        try {
            TableUtils.createTable(connectionSource, Peticion.class);
            TableUtils.createTable(connectionSource, PathPorPeticiones.class);
            TableUtils.createTable(connectionSource, TablaCamaras.class);
            TableUtils.createTable(connectionSource, PeticionCamaraUrl.class);
            TableUtils.createTable(connectionSource, HistorialREC.class);
        } catch (SQLException e) {
            Log.e(SqliteHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            // Thrown, so the open fails and the tables are created on the next open.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            // A database stored at version 1 lacks the HistorialREC table, and this branch adds
            // it. A database already at 2 skips it.
            if (oldVersion < 2) {
                // Any failure while creating the table is only printed, so onUpgrade returns
                // normally and the framework still records the new version.
                try {
                    TableUtils.createTable(connectionSource, HistorialREC.class);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        } catch (SQLException e) {
            Log.e(SqliteHelper.class.getName(), "exception during onUpgrade", e);
            throw new RuntimeException(e);
        }
    }
    /** Obtiene una clase simple de acceso a datos Dao
     * para los objetos Peticion
     */
    public Dao<Peticion, Integer> getPeticionDao() {
        // The DAO is fetched from ORMLite on the first call and reused afterwards. If getDao
        // fails, the error is printed and null is returned, and the next call tries again because
        // the field stays null.
        if (null == peticionDao) {
            try {
                peticionDao = getDao(Peticion.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }


        return peticionDao;
    }


    /** Obtiene una clase simple de acceso a datos Dao
     * para los objetos PathPorPeticiones
     */
    public Dao<PathPorPeticiones, Integer> getPathDao() {
        // Same lazy lookup and null-on-failure rule as getPeticionDao; the next three getters
        // follow it too.
        if (null == pathDao) {
            try {
                pathDao = getDao(PathPorPeticiones.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }


        return pathDao;
    }

    public Dao<TablaCamaras, Integer> getTablaCamarasDao() {
        if (null == tablaCamarasDao) {
            try {
                tablaCamarasDao = getDao(TablaCamaras.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }


        return tablaCamarasDao;
    }

    public Dao<PeticionCamaraUrl, Integer> getTablaCamarasurl() {
        if (null == tablaCamarasurlDao) {
            try {
                tablaCamarasurlDao = getDao(PeticionCamaraUrl.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }


        return tablaCamarasurlDao;
    }

    //VIENE EN VERSION 2
    public Dao<HistorialREC, Integer> getHistorialRecDao() {
        // Its table exists only after onCreate or the version 1 to 2 upgrade has run. The lookup
        // itself is lazy like the others.
        if (null == historialRecDao) {
            try {
                historialRecDao = getDao(HistorialREC.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }

        return historialRecDao;
    }

    @Override
    public void close() {
        // The cached DAOs are cleared after the connection is closed, so a later getter call asks
        // ORMLite for a DAO again instead of returning one cached before close.
        super.close();
        peticionDao=null;
        pathDao=null;
        tablaCamarasDao=null;
        tablaCamarasurlDao=null;
        historialRecDao=null;

    }

}
