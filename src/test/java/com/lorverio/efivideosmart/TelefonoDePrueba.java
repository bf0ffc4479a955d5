package com.lorverio.efivideosmart;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The test phone (robolectric.properties): one external storage for the whole run, emptied before
 * each test, as the app's static paths (Util.MI_RUTA, ...) are resolved once per run.
 */
public class TelefonoDePrueba extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            String ruta = System.getProperty("telefono.almacenamiento");
            if (ruta == null) {
                ruta = Files.createTempDirectory("almacenamiento").toString();
                System.setProperty("telefono.almacenamiento", ruta);
            }
            File raiz = new File(ruta);
            vaciar(raiz);
            ShadowEnvironment.setExternalStorageDirectory(raiz.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void vaciar(File carpeta) {
        File[] hijos = carpeta.listFiles();
        if (hijos == null) return;
        for (File f : hijos) {
            vaciar(f);
            f.delete();
        }
    }
}
