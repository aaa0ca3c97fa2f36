/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it. Progress is kept as a
 * status name in private SharedPreferences, so other components can query it through the static
 * helpers, and outcomes go out as local broadcasts. A load stores its result in the static
 * currentPlaylist, and later expand and save requests read it from there. Cancel intents are
 * handled at once on the main thread by setting volatile flags and marking the active loader or
 * builder, and the worker checks these after each step.
 */
package com.gardelio.bassbooster3d;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio158095_PlaylistManager
extends IntentService
{
    /**
     * Shared prefix for every action name, so actions and broadcasts from this service cannot
     * clash with other intents.
     */
    public static String getActionPrefix()
    {
        return "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.";
    }

    private static final String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, or 24 hours, which applies only when a load intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The status is stored under this prefs file and key so that readStatus can see it from any
     * Context, not only from this service instance.
     */
    private static final String PREFS_NAME = "com.gardelio.bassbooster3d.Audio158095.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_STATUS =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Static so it survives after the service instance is destroyed once its queue is empty; load
     * and expand write it on the worker thread, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status, read by broadcastError and onDestroy; volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this instance, so any load or expand that
     * runs later in the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Held in a field so the main-thread cancel path and onDestroy can reach the loader that the
     * worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.Builder expander;


    public Audio158095_PlaylistManager()
    {
        super("Audio158095_PlaylistManager");
    }


    /**
     * Reads the persisted status, so it answers correctly even when no service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


     /**
      * The max age is set to 0, which loadPlaylist treats as no limit, so playlists loaded through
      * this intent are never rejected as stale.
      */
     static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio158095_PlaylistManager.ACTION_LOAD,
                                            null,
                                            context,
                                            Audio158095_PlaylistManager.class);

        intent.putExtra(Audio158095_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio158095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name, but setStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(Audio158095_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(Audio158095_PlaylistManager.STATUS_KEY)))
        {
            String statusName = prefs.getString(Audio158095_PlaylistManager.STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    /**
     * commit writes synchronously, so the new status is on disk before the next step or broadcast
     * and readStatus sees it immediately.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Audio158095_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(Audio158095_PlaylistManager.STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts are delivered only to receivers inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While saving, the loader wraps the playlist being written, so it is left alone;
        // otherwise a pending or running load is marked cancelled directly through its state
        // field.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null)  &&  (this.loader.isPending()  ||  this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.expander != null)  &&  (this.expander.isPending()  ||  this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }


    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
     * save returns early, so the error lines at the end run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Writing goes through a loader that wraps the playlist, and it is stored in
            // this.loader while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                this.loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            catch (IOException e)
            {
                // After printing the trace, control falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Returns null when the playlist is missing, unreadable, too old, failed or cancelled. The
     * status says which: NOT_FOUND, ERROR_LOADING or STALE. After a cancelled load it is left at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Replaces any earlier loader so that a cancel arriving now targets this load.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // Age is measured from when the load started. For example, a file modified one
                // hour earlier gives 3,600,000 ms, which is within the default 86,400,000. A
                // negative age, meaning a modification time later than the start, is rejected as
                // STALE whenever the maximum age is positive.
                long loadTimeMillis = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled loader matches neither branch and the method returns null; the
                // caller's cancellation check then reports CANCELLED_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    long ageMillis = loadTimeMillis - this.loader.lastModified;

                    // a non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillis <= 0)
                            ||  ((ageMillis >= 0)  &&  (ageMillis <= maxAgeMillis)))
                    {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist
                        // statically and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exc)
            {
                // Must be caught before IOException, of which it is a subclass, so that a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * The broadcast carries whatever the in-memory status is, so callers set the specific error
     * status first.
     */
    private void broadcastError(String filename,
            String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        String statusStr = status.name();
        errorIntent.putExtra(EXTRA_STATUS, statusStr);

        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would queue
     * the cancel behind the running job; this is why cancellation is applied here. The intent is
     * still passed to super, which queues it, and it later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (Audio158095_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (this.expander != null)
                    this.expander.cancel();

                // Requests shutdown, which leads to onDestroy marking any active loader or builder
                // as cancelled as well.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Called on the single worker thread, one intent at a time in arrival order, so load, expand
     * and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio158095_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so readStatus reports busy even
                // for a request that is about to be rejected.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(Audio158095_PlaylistManager.EXTRA_FILENAME);

                long maxAgeMillis =
                        intent.getLongExtra(Audio158095_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                Audio158095_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename produces an ERROR_LOADING error broadcast, not the
                // PLAYLIST_NOT_LOADED broadcast.
                if ((filename == null)  ||  "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading returns. A cancelled builder left over from an earlier
                // expand in this instance also makes the load report cancellation.
                if (this.cancelled  ||  ((this.loader != null)  &&  this.loader.isCancelled())  ||  ((this.expander != null)  &&  this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    Intent resultIntent = null;

                    if (playlist != null)
                    {
                        // Stored statically before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }

                    if (resultIntent != null)
                        broadcastManager.sendBroadcast(resultIntent);
                }
                else
                {
                    // Receivers read the reason from the status extra: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status here is the one loadPlaylist left behind.
                    String statusStr = status.name();
                    resultIntent.putExtra(EXTRA_STATUS, statusStr);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                }

            }
            else if (Audio158095_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                // Expanding requires a loaded playlist; without one the error broadcast carries
                // neither a filename nor an id.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String playlistId = playlist.id;

                // Callers must supply all four ids, because 0 is not a valid resource id and
                // getStringArray would throw Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(Audio158095_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio158095_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio158095_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio158095_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio158095_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes this check when the flag is set, but savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean save = (!"".equals(filename)  &&  intent.getBooleanExtra(Audio158095_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                boolean bypassExpander;

                // After a cancel, building is skipped entirely, and the check below reports
                // CANCELLED_EXPANDING.
                if (this.cancelled)
                {
                    bypassExpander = true;
                }
                else
                {
                    bypassExpander = false;
                }

                if ((playlist != null)  &&  !bypassExpander)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The builder takes the id and name from the current playlist and copies
                        // the other metadata below, so the expanded playlist keeps its identity
                        // and adds tracks from the four parallel arrays.
                        this.expander = new Playlist.Builder(playlist.id, playlist.name);

                        if (this.expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.description = playlist.description;
                            this.expander.version = playlist.version;
                            this.expander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = this.expander
                                    .addTracks(files, titles, descs, trackTypes)
                                    .build();
                        }
                    }
                }

                // Catches a cancel that arrived while the builder was running, as well as one that
                // arrived before expansion started.
                if (this.cancelled  ||  ((this.expander != null)  &&  this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The order is: AudioService is notified, the static playlist is replaced, and
                    // then the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent resultIntent = null;

                    if (expandedPlaylist != null)
                    {
                        currentPlaylist = expandedPlaylist;

                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    }

                    if (resultIntent != null)
                        broadcastManager.sendBroadcast(resultIntent);

                    // Saving follows the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }

            }
            else if (Audio158095_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if none is loaded or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String filename =
                        intent.getStringExtra(Audio158095_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            }
            else if (Audio158095_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
