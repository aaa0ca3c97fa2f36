/*
 * Handles one request per intent on the IntentService worker thread. It reads the item, its asset
 * folder and the sound type from extras, opens the audio from the assets or its URL, inserts a
 * media-store row, copies the bytes into it and makes that row the system default for the type.
 * Success sends RINGTONE_SET; any IOException or RuntimeException along the way becomes an ERROR
 * broadcast with a message. Both go through LocalBroadcastManager, so only receivers in this
 * process get them.
 */
package com.gardelio.bassbooster3d;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE). The track is
 * added to the media store in the shared folder for that kind of sound, copied there and set as
 * the default; RINGTONE_SET or ERROR is broadcast afterwards. A file packed in the app is read from
 * the assets under AUDIO_FOLDER.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra keys and of both broadcast actions, for example PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.gardelio.bassbooster3d.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // A live stream is refused like a missing item, and both report the same error text.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            // Alarm and notification types map to their shared folders; any other value, ringtone
            // included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            // Used only for assets; the folder is prefixed as in Playlist.Builder.read.
            String asset = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of the three flags is true for the three known types; any other type
                // sets none.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri collection;
                // From Android 10 the row names a relative folder and the media store places the
                // file. Earlier versions need a real path in DATA, with the folder created first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                }
                // A null row from insert becomes an error named after the file.
                Uri uri = getContentResolver().insert(collection, values);
                if (uri == null) {
                    throw new IOException(name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // The whole track is read into memory before it is written; readAll also
                    // closes in.
                    out.write(Playlist.readAll(in));
                }
                // The default is set only after the bytes are written; if the write throws, this
                // step is skipped.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        // CATEGORY_DEFAULT is added to either result before it is sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
