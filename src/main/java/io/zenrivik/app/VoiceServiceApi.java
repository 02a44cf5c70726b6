/*
 * Static wrappers around APIs from newer platform levels. VoiceService calls newChannel and the
 * typed startForeground only behind SDK_INT checks for O and Q.
 */
package io.zenrivik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

/**
 * Facades for the newer platform APIs used by the voice screen and service.
 */
public final class VoiceServiceApi {
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(VoiceActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static void startForeground(VoiceService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
