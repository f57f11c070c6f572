package com.pelmeria.natcam.rendering;

import android.util.Log;

/**
 * Logging for the rendering package, with a verbose switch of its own.
 */
public final class Utilities {

    /**
     * Apart from com.pelmeria.natcam.Utilities.verboseMode; both print under the tag NatCam.
     */
    public static volatile boolean verboseMode;

    static void logVerbose (String log){
        if (verboseMode)
            com.pelmeria.natcam.Utilities.log(Log.VERBOSE, log);
    }
}
