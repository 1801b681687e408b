/* Stand-in for the Firebase Unity library's service that takes a notification's intent: enqueueWork() starts it. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
