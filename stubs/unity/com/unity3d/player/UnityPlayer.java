package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the host, not rebuilt): only the member that the plug-in reads.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
