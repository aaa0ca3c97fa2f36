/*
 * Starts SetRingtoneService under Robolectric with an asset-backed AudioItem, a folder and a
 * ringtone type. It then waits for the service's first reply and checks two outcomes: a success
 * leaves each default sound type pointing at a readable copy, and a missing asset gives an error
 * that names the file.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and reply action is this prefix plus a suffix; only the error message extra
     * read in the second test lies outside it.
     */
    private static final String PREFIX = "com.gardelio.bassbooster3d.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> replies;
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        // replies gathers the intents that carry either reply action, and set reads only the first
        // of them.
        replies = device.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    private String set(String file, int type) {
        AudioItem item = new AudioItem("Bass", "A bass tone", file, AudioItem.TrackType.ASSET);
        // The list is cleared before each start so that, in the loop over three types, get(0) is
        // this call's reply and not an earlier one.
        replies.clear();
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio158084/playlist_628205_617121_158084")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Blocks until the service has replied, so the action returned is that of the first reply,
        // whether success or error.
        device.runUntil("the reply", () -> !replies.isEmpty());
        return replies.get(0).getAction();
    }

    @Test
    public void eachKindOfSoundBecomesTheDefault() throws Exception {
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals(PREFIX + "RINGTONE_SET", set("bass_low.wav", type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(sound);
            // The new default must open through the content resolver and hold the expected number
            // of bytes.
            try (java.io.InputStream copy = context.getContentResolver().openInputStream(sound)) {
                assertEquals(4044, Playlist.readAll(copy).length);
            }
        }
        // Alarm and ringtone must end with different Uris, so each type gets its own entry rather
        // than reusing another type's.
        assertTrue(!RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
                .equals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void aMissingAssetIsAnError() {
        assertEquals(PREFIX + "ERROR", set("missing.wav", RingtoneManager.TYPE_RINGTONE));
        // The error reply must carry a message naming the asset that could not be found.
        assertTrue(replies.get(0).getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE").contains("missing.wav"));
    }
}
