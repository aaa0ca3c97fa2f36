/*
 * Base for the services that load, save and update the cache index files. IntentService queues
 * each start request and hands it to onHandleIntent on one worker thread, one at a time. Every
 * start puts the service in the foreground with a fixed notification, which is removed when the
 * service is destroyed. reply sends the result as a local broadcast and echoes the request's
 * extras.
 */
package com.gardelio.bassbooster3d;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write the cache index files, one request at a time on a
 * worker thread. They run in the foreground, since AudioCacheService may start them from the
 * background.
 */
abstract class AudioCacheFileService extends IntentService {
    /**
     * Prefix for the extra keys. For example, the file name travels as EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.gardelio.bassbooster3d.extra.";

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same notification id is used for every start, so repeated starts reuse one
        // notification. It is posted on the "audio_cache" channel.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_updating_cache))
                .build());
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty and the service stops. true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Broadcasts the reply, with the request's extras and then the given ones.
     */
    static void reply(Context context, String action, Intent request, Intent extras) {
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first so the given extras override keys with the same name.
        // The receiver gets, for example, the FILENAME it asked about back in the reply.
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        reply.putExtras(extras);
        // The broadcast stays inside the app's process and never leaves it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
