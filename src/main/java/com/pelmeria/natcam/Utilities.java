package com.pelmeria.natcam;

import android.util.Log;

/**
 * Logging for NatCam; the rendering package logs through it too.
 */
public final class Utilities {

    /**
     * Off drops logVerbose lines; logError and log always print.
     */
    public static volatile boolean verboseMode;

    public static void logVerbose (String log){
        if (verboseMode)
            log(Log.VERBOSE, log);
    }

    public static void logError (String log){
        log(Log.ERROR, log);
    }

    public static void log (int priority, String log){
        // All lines go under the tag NatCam.
        Log.println(priority, "NatCam", log);
    }
}
