/*
 * Runs the same user jobs against each of six screens, each launched as the launcher starts it. A
 * Device runs the app's services, and a RadioStation on port 8600 serves the remote entries of the
 * screens' playlists. launch waits until the list holds its four rows; helpers scroll to and tap
 * rows, pick from a row's menu, select context items and read dialog fields. Each test then checks
 * both the services' state and what the screen shows, and tearDown stops the station and
 * unregisters every local receiver.
 */
package com.gardelio.bassbooster3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.RadioStation;

/**
 * Each screen's jobs, run from the screen's start as the launcher starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ShadowPreparingActivity.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name pattern labels each run with its screen, which also names the activity class
        // inside this package.
        return Arrays.asList(new Object[][] {{"Audio158084"}, {"Audio158088"}, {"Audio158092"}, {"Audio158095"}, {"Audio158097"}, {"Audio158098"}});
    }

    private final String screen;
    private Device device;
    private RadioStation station;
    private ActivityController<? extends Activity> controller;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        device = new Device();
        startStation(new File("stubs/station/files"));
    }

    /**
     * The station that the playlists' remote entries point at.
     */
    private void startStation(File folder) throws Exception {
        // The port is fixed at 8600 because the screens' remote entries, such as REMOTE, point at
        // it; the other arguments are passed as they stand.
        station = new RadioStation(8600, folder, 8);
        station.start();
    }

    @After
    public void tearDown() {
        station.stop();
        // Receivers are unregistered at the end, so broadcasts that services send after the test
        // reach no screen.
        device.shutDown();
    }

    private Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        // setup runs create, start and resume; the controller is kept so a test can stop, destroy
        // or recreate the screen.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Each screen's playlist holds four rows once ready; waiting for exactly four keeps a list
        // still being filled from passing.
        device.runUntil("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return activity;
    }

    /**
     * Counts delivered started-service intents whose action ends with the suffix, over the whole
     * test, including earlier launches.
     */
    private int count(String actionSuffix) {
        int n = 0;
        for (Intent intent : device.delivered) {
            if (intent.getAction() != null && intent.getAction().endsWith(actionSuffix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void startExpandsOnceThenLoadsTheSavedList() throws Exception {
        Activity activity = launch();
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName())),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        int primary = android.support.v4.content.ContextCompat.getColor(activity, R.color.primary);
        // The controls bar must be painted with the app's primary color.
        assertEquals(primary, ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        File saved = activity.getFileStreamPath(screen + "_playlist.json");
        // The first launch expands the playlist from its source and then saves it, so the saved
        // file is awaited before counting.
        device.runUntil("the saved list", saved::exists);
        assertEquals(1, count("action.EXPAND"));
        // After the screen is destroyed, a second launch must load the saved list instead of
        // expanding again: loads reach two, one per launch, while expansions stay at one.
        controller.pause().stop().destroy();
        launch();
        assertEquals(2, count("action.LOAD"));
        assertEquals(1, count("action.EXPAND"));
    }

    /**
     * The remote file behind row 2 of the screens' playlists, served from the station's stub
     * folder.
     */
    private static final String REMOTE = "http://localhost:8600/files/remote_bass.wav";

    private AudioService player() {
        return device.service(AudioService.class);
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String title(Activity activity, int position) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position).title;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The row at position, scrolled into view.
     */
    private View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling happens inside the condition, so it is retried until the RecyclerView has laid
        // out a holder for the position.
        device.runUntil("row " + position, () -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(Activity activity, int position) {
        row(activity, position).performClick();
        // The tap counts only once the player is playing and its list's current index equals the
        // tapped position.
        device.runUntil("playing row " + position, () -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == position);
    }

    private void pickFromRowMenu(Activity activity, int position, int titleId) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        row(activity, position).performLongClick();
        // A long click must open an AlertDialog titled with the row's track; the wanted item is
        // found by its text and clicked through the dialog's list view.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(((AudioListAdapter) list.getAdapter()).getItem(position).title, shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(titleId))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("No " + activity.getString(titleId) + " in the menu");
    }

    private Dialog showTrackInfo(Activity activity, int position) {
        pickFromRowMenu(activity, position, R.string.audio_context_menu_track_info);
        // Track info first shows a progress dialog, and the support AlertDialog that follows holds
        // the info.
        device.runUntil("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert that a field isn't shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void selectContextItem(Activity activity, int group, int position) {
        // The item's id is the row position and its group picks the action, and the activity must
        // report the item handled.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void aRotationDuringTheTrackInfoLookupStillShowsTheTrack() throws Exception {
        Activity activity = launch();
        pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        // recreate rebuilds the activity, as a rotation does, while the track info lookup started
        // on the old screen is still running.
        controller.recreate();
        // A device shows the lookup dialog again after the rotation; Robolectric keeps no dialogs.
        controller.get().showDialog(3);
        // The info dialog must belong to the new activity, so the lookup's result reached the
        // screen that replaced the one that asked.
        device.runUntil("dialog 2 of the new screen", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().getOwnerActivity() == controller.get());
        assertEquals(title(activity, 0), dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsUnbindsIt() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        // Only create and start run and the looper isn't advanced, so the screen is stopped while
        // its bind to the player is still pending; every connection it bound must end up unbound.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().start();
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections());
        assertFalse(bound.isEmpty());
        controller.stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().containsAll(bound));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        Activity activity = launch();
        tapRow(activity, 0);
        device.runUntil("the pause button", () -> shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertEquals(title(activity, 0), text(activity, R.id.track_title));
        // The three-second TRACK_MILLIS shows as 0:03, and the seek bar's maximum is that same
        // length in milliseconds.
        assertEquals("0:03", text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(Device.TRACK_MILLIS, seekBar.getMax());
        assertTrue(row(activity, 0).isSelected());
    }

    @Test
    public void pausePlayPreviousNextAndSeekingDriveThePlayer() throws Exception {
        Activity activity = launch();
        tapRow(activity, 1);
        activity.findViewById(R.id.pause).performClick();
        device.runUntil("paused", () -> player().isPaused() && shown(activity, R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 2000 ms. The time label must update at
        // once, and the player's position must reach 2000 while still paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(activity, R.id.time_current));
        device.runUntil("the seek while paused", () -> player().getCurrentPosition() == 2000);
        activity.findViewById(R.id.play).performClick();
        device.runUntil("playing again", () -> player().isPlaying() && shown(activity, R.id.pause));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.next).performClick();
        // Next and previous are each confirmed by the title line matching row 2 and then row 1
        // while playing.
        device.runUntil("the next track", () -> player().isPlaying() && title(activity, 2).equals(text(activity, R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        device.runUntil("the previous track", () -> player().isPlaying() && title(activity, 1).equals(text(activity, R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatShowTheirStateAndAreKept() throws Exception {
        Activity activity = launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The filter is captured before any click, as the inactive look against which the active
        // one must differ.
        ColorFilter inactive = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertFalse(inactive.equals(shuffle.getColorFilter()));
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The options menu switches repeat from one track to all tracks, and the player must
        // report ALL_TRACKS.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // The screen is destroyed and launched again; the relaunched menu and shuffle indicator
        // must show the modes kept from before.
        controller.pause().stop().destroy();

        Activity again = launch();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The old shuffle view still holds the active filter, so equal filters mean the new screen
        // restored the shuffled look.
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void optionsMenuStopsThePlayerAndRefreshesTheList() throws Exception {
        Activity activity = launch();
        tapRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.runUntil("stopped", () -> player().isStopped() && shown(activity, R.id.play));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Expansions are counted before the refresh, which must show its action view while working
        // and send exactly one more expansion.
        int expansions = count("action.EXPAND");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.runUntil("the refreshed list", () -> !refresh.isActionViewExpanded());
        assertEquals(expansions + 1, count("action.EXPAND"));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAppFileAndOfTheRemoteFile() throws Exception {
        // Asset metadata is keyed by "asset", the key every file-descriptor source maps to under
        // Device, and the remote file's metadata is keyed by its URI.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Tones");
        Activity activity = launch();
        pickFromRowMenu(activity, 0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        device.runUntil("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title(activity, 0), dialogText(dialog, R.id.title_text));
        assertEquals("Tone Maker", dialogText(dialog, R.id.artist_text));
        dialog.dismiss();
        assertEquals("Station Tones", dialogText(showTrackInfo(activity, 2), R.id.album_text));
    }

    @Test
    public void trackInfoShowsTheStationOnOrOffTheAirAndAFailedStreamOnlyOnce() throws Exception {
        Activity activity = launch();
        station.stop();
        // With the station serving an empty folder, the info for row 3 must open with the offline
        // status.
        startStation(java.nio.file.Files.createTempDirectory("empty").toFile());
        String offAir = dialogText(showTrackInfo(activity, 3), R.id.shoutcast_text);
        assertTrue(offAir, offAir.startsWith(activity.getString(R.string.metadata_status_offline)));
        ShadowDialog.getLatestDialog().dismiss();
        station.stop();
        startStation(new File("stubs/station/files"));
        // A listener connection is held open and read while the lookup runs. The status must then
        // open as online, with the listener counts and a bitrate of 64 formatted through the app's
        // strings.
        try (java.io.InputStream listener = new java.net.URL("http://localhost:8600/stream").openStream()) {
            listener.read(new byte[100]);
            String status = dialogText(showTrackInfo(activity, 3), R.id.shoutcast_text);
            assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 64)));
        }
        ShadowDialog.getLatestDialog().dismiss();
        // With the station stopped, the lookup fails and the dialog shows the title but no status;
        // once the station is back, the status must stay hidden for that stream.
        station.stop();
        Dialog failed = showTrackInfo(activity, 3);
        assertEquals(title(activity, 3), dialogText(failed, R.id.title_text));
        assertEquals(null, dialogText(failed, R.id.shoutcast_text));
        failed.dismiss();
        startStation(new File("stubs/station/files"));
        assertEquals(null, dialogText(showTrackInfo(activity, 3), R.id.shoutcast_text));
    }

    @Test
    public void downloadThenDeleteTheRemoteFile() throws Exception {
        Activity activity = launch();
        File folder = new File(activity.getFilesDir(), "audio_cache");
        // The first context item on row 2 must leave exactly one file named after remote_bass.wav
        // in audio_cache, and the second must empty the folder again.
        selectContextItem(activity, 12, 2);
        device.runUntil("the downloaded file", () -> folder.list() != null && folder.list().length == 1 && folder.list()[0].endsWith("remote_bass.wav"));
        selectContextItem(activity, 19, 2);
        device.runUntil("the deleted file", () -> folder.list().length == 0);
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceItIsDownloaded() throws Exception {
        Activity activity = launch();
        // This context item on row 2 must end with the player playing REMOTE and exactly one file
        // in the cache folder.
        selectContextItem(activity, 11, 2);
        device.runUntil("the downloaded file playing", () -> player().isPlaying() && REMOTE.equals(player().getCurrentItem().uri));
        assertTrue(new File(activity.getFilesDir(), "audio_cache").list().length == 1);
    }

    @Test
    public void thePlayerNotificationOpensTheScreen() throws Exception {
        Activity activity = launch();
        tapRow(activity, 0);
        // Sending the foreground notification's content intent must start this same screen class,
        // with the fromNotification extra set to true.
        shadowOf(player()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void steppingWithoutAPlaylistSaysSo() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        // No wait follows setup, so the screen's playlist hasn't loaded and next is pressed while
        // the player has no list; the no-playlist toast must appear.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
