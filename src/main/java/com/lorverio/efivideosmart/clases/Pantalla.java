/*
 * Locks an activity's screen orientation to the one it is showing now, and later releases the
 * lock. fijarPantalla reads the configured orientation and the display rotation and requests the
 * matching fixed orientation. On API 14 and up this includes the reversed portrait and landscape
 * forms. liberarPantalla hands orientation back to the system. A lock from fijarPantalla stays in
 * force until liberarPantalla or another setRequestedOrientation call replaces it.
 */
package com.lorverio.efivideosmart.clases;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Clase provee el manejo Portrait o Landscape de la pantalla vista ACTIVITY
 * dependiendo la orientacion del dispositivo
 */
public class Pantalla {


    @SuppressWarnings("deprecation")
    public static void fijarPantalla(Activity activity) {

        /**
         * a partir de API 14 se fija tambien la orientacion invertida segun la rotacion
         */
        if (android.os.Build.VERSION.SDK_INT >= 14) {

            int orientation = activity.getResources()
                    .getConfiguration().orientation;

            switch (orientation) {

                case Configuration.ORIENTATION_PORTRAIT:

                    if (android.os.Build.VERSION.SDK_INT < 8) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    } else {

                        int rotation = activity.getWindowManager().getDefaultDisplay()
                                .getRotation();

                        // In portrait, ROTATION_90 or ROTATION_180 gives REVERSE_PORTRAIT, while
                        // ROTATION_0 or ROTATION_270 gives PORTRAIT.
                        if (rotation == Surface.ROTATION_90
                                || rotation == Surface.ROTATION_180) {

                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                        } else {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        }

                    }

                    break;


                case Configuration.ORIENTATION_LANDSCAPE:

                    if (android.os.Build.VERSION.SDK_INT < 8) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    } else {

                        int rotation = activity.getWindowManager().getDefaultDisplay()
                                .getRotation();

                        // In landscape, ROTATION_0 or ROTATION_90 keeps LANDSCAPE, while
                        // ROTATION_180 or ROTATION_270 gives REVERSE_LANDSCAPE.
                        if (rotation == Surface.ROTATION_0
                                || rotation == Surface.ROTATION_90) {

                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {

                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                        }

                    }

                    break;
                // Any other orientation value leaves the requested orientation unchanged, so
                // nothing is locked.
                default:
                    break;
            }


        } else {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // Below API 14 a non-portrait screen is not locked to landscape; USER lets it keep
                // following the user's setting.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            }
        }
    }


    public static void liberarPantalla(Activity activity) {

        // UNSPECIFIED lets the system pick the orientation again, undoing any lock set by
        // fijarPantalla.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

}
