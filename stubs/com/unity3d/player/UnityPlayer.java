/* Stand-in for Unity's engine player, not rebuilt here: it logs what it is told. */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;

public class UnityPlayer {
    public UnityPlayer(Context context) {
        Log.d("Unity", "UnityPlayer started");
    }

    public void quit() {
        Log.d("Unity", "UnityPlayer quit");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", gameObject + "." + method + ": " + message);
    }
}
