/*
 * Background worker that loads, expands and saves the shared playlist, and reports each outcome
 * through local broadcasts. IntentService hands LOAD, EXPAND and SAVE intents one at a time to
 * onHandleIntent on its worker thread. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running loader or builder through volatile fields. Every status change
 * goes through setStatus, which also persists it in shared preferences so the static helpers can
 * report progress to other components. The latest loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then work on.
 */
package com.gardelio.bassbooster3d;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are provided for requesting actions to be performed by the
 * service.
 */
public class Audio158088_PlaylistManager
    extends IntentService
{
    // Constructor
    public Audio158088_PlaylistManager ()
    {
        // IntentService uses this name for its worker thread.
        super("Audio158088_PlaylistManager");
    }

    /**
     * Playlist most recently loaded or expanded by this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the current playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that a later EXPAND or SAVE intent works on;
     * being static, it outlives any single service instance.
     */
    static void setCurrentPlaylist (final Playlist _playlist)
    {
        currentPlaylist = _playlist;
    }

    /**
     * Set in onCreate; every result of this service is sent through it, so broadcasts stay within
     * the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, kept in step with the persisted one by setStatus;
     * onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader or saver for the current LOAD or SAVE; volatile because the worker thread sets it
     * while onStartCommand and onDestroy on the main thread read it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current expansion, shared between threads in the same way as loader.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set by a CANCEL intent and stays true for the rest of this service instance; the load and
     * expand branches check it to report cancellation.
     */
    private volatile boolean cancelled;

    // -----------------------------------------------------------------------------------------
    // static helpers
    // =========================================================================================
    public static String getPrefsName ()
    {
        return "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.";
    }

    static PlaylistStatus getStatus (final ContextWrapper context)
    {
        // UNKNOWN is returned while nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in setStatus, or status written by the service
        // would not be seen here.
        final String name = "com.gardelio.bassbooster3d.Audio158088.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS"))
        {
            // setStatus stores the enum's name(), which valueOf maps back to the constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Intent createLoadIntent (final Context context, final String filename)
    {
        // The action and extra keys must match the strings onHandleIntent reads.
        final Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.LOAD", null, context,
        Audio158088_PlaylistManager.class);
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist treat the file as fresh whatever its modification
        // time.
        intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so callers outside the service can check progress without
     * binding to it.
     */
    static boolean isLoadingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isExpanding (final ContextWrapper context)
    {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isSavingOrExpanding (final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    // -----------------------------------------------------------------------------------------
    // Service lifecycle methods
    // -----------------------------------------------------------------------------------------
    @Override
    public void onCreate ()
    {
        super.onCreate();

        // Must be ready before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A save in progress is not cancelled when the service is destroyed; a load is, by marking
        // its loader CANCELLED.
        if (PlaylistStatus.SAVING != status)
        {
            if ((null != loader) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An unfinished expansion is cancelled whatever the status.
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    // -----------------------------------------
    // Service methods
    // -----------------------------------------
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        // A null intent is ignored.
        if (null != intent)
        {
            final String action = intent.getAction();
            if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.LOAD".equals(action))
            {
                // Status stays LOADING until loadPlaylist or a branch below records the outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename
                = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
                // Without this extra, a file older than one day (86,400,000 ms) counts as stale;
                // createLoadIntent passes 0 to turn the check off.
                final long maxAgeMillisecs
                = intent.getLongExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
                if ((null != filename) && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // load canceled
                    if (cancelled
                    || ((null != loader) && loader.isCancelled())
                    || ((null != expander) && expander.isCancelled()))
                    {
                        // Cancellation wins over whatever status loadPlaylist recorded; the
                        // expander check also reacts to a cancelled expansion still held in that
                        // field.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // load error
                    else if (null == playlist)
                    {
                        // The STATUS extra carries whatever loadPlaylist recorded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
                        final String ACTION = "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        final Intent result = new Intent();
                        result.setAction(ACTION);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(result);
                    }
                    // load success
                    else
                    {
                        // broadcastPlaylist also makes the loaded playlist the current one.
                        broadcastPlaylist("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_LOADED", filename,
                        playlist);
                    }
                }
                else
                // invalid or missing filename
                {
                    // A null or empty filename fails without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expansion always starts from the current playlist, so one must be loaded or set
                // first; with none, the error carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (null == oldPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
                else
                {
                    // Kept so error broadcasts can name the playlist that was to be expanded.
                    final String oldId = oldPlaylist.id;
                    Playlist expanded = null;

                    int filesResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID",
                    0);
                    int descriptionsResId
                    = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
                    int trackTypesResId
                    = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
                    final String filename
                    = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion, whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

                    // A cancel that arrived before this point skips building, and the check below
                    // then reports it.
                    if (!cancelled)
                    {
                        // get resources
                        final Resources res = getResources();
                        if (null != res)
                        {
                            // Stored in the field before building so a CANCEL arriving meanwhile
                            // can stop it through expander.cancel().
                            expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);

                            // create playlist
                            if (null != expander)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.Builder builder = expander;
                                // The expanded playlist keeps the old id, name and metadata, while
                                // its tracks come from the four resource arrays.
                                builder.description = oldPlaylist.description;
                                builder.version = oldPlaylist.version;
                                builder.author = oldPlaylist.author;
                                builder.category = oldPlaylist.category;
                                builder.ownerClassName = oldPlaylist.ownerClassName;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expand canceled
                    if (cancelled || ((null != expander) && expander.isCancelled()))
                    {
                        // Cancellation takes precedence even over an expansion that finished
                        // building.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, oldId);
                    }
                    else
                    // expand error
                    if (null == expanded)
                    {
                        // Reached when resources were unavailable or the build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, oldId);
                    }
                    // expand success
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before the broadcast replaces
                        // currentPlaylist with it.
                        AudioService.onPlaylistExpanded(expanded);

                        // No filename is sent here; the PLAYLIST_ID extra carries the id, which is
                        // the same as before expansion.
                        broadcastPlaylist("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null,
                        expanded);

                        // save playlist
                        if (saveAfterExpanding)
                        {
                            // Saving after the broadcast means receivers learn of the expansion
                            // first; status then moves through SAVING to SAVED or ERROR_SAVING,
                            // with a broadcast for that result.
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            }
            else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whichever playlist is current; savePlaylist reports an error if there is
                // none or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename
                = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request, so a CANCEL takes effect while the
        // worker is still busy in onHandleIntent.
        if ((null != intent)
        && "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Set first so onHandleIntent sees the cancel even if no loader or expander exists
            // yet.
            cancelled = true;

            if (null != loader) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (null != expander) expander.cancel();

            // Requests the service to stop, which leads to onDestroy and its own cancellation of
            // unfinished work.
            stopSelf();
        }
        // The intent is passed on like any other; a CANCEL that reaches onHandleIntent is ignored
        // there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist file.
     * 
     * <p>
     * If max age is not positive the playlist is always loaded.
     * </p>
     * 
     * @param file
     *            playlist filename
     * @param maxAge
     *            maximum age in milliseconds
     * @return newly created playlist or <code>null</code> if there was an error.
     */
    private Playlist loadPlaylist (final String file, final long maxAge)
    {
        Playlist playlist = null;
        Playlist.PlaylistLoader load = new Playlist.PlaylistLoader();
        // Published in the field before load() starts so onStartCommand or onDestroy can mark it
        // CANCELLED mid-load.
        loader = load;
        if (null != load)
        {
            try
            {
                // Taken before loading, so the age is measured from when the request began.
                final long startTime = System.currentTimeMillis();
                load.load(this, file);
                // cancelled or interrupted?
                if (load.isCancelled() || load.hasFailed())
                {
                    playlist = null;
                    // A cancelled load that did not fail leaves status at LOADING; onHandleIntent
                    // then records CANCELLED_LOADING.
                    if (load.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Example: startTime 10,000 and lastModified 4,000 give age 6,000, which is
                    // fresh with maxAge 8,000 but stale with maxAge 5,000. A lastModified later
                    // than startTime gives a negative age, which is stale unless maxAge is 0 or
                    // less.
                    final long age = startTime - load.lastModified;
                    final boolean isFresh = (maxAge <= 0) || ((age >= 0) && (age <= maxAge));
                    if (!isFresh)
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // AudioService is told of the playlist here, while currentPlaylist is
                        // updated only later, by broadcastPlaylist.
                        playlist = load.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first; it maps to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Save playlist in specified file.
     * 
     * @param playlist
     *            playlist to save
     * @param filename
     *            file name
     */
    private void savePlaylist (final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, fails without creating a saver and reports
        // ERROR_SAVING with whatever filename was given.
        if ((null == playlist) || (null == filename) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set here too because the expand path calls this without the SAVE action; while
            // SAVING, onDestroy leaves the saver running.
            setStatus(PlaylistStatus.SAVING);
            final Playlist.PlaylistLoader load = new Playlist.PlaylistLoader(playlist);
            // The saver takes over the loader field, so a CANCEL can still set its state.
            loader = load;
            if (null == load) return;
            try
            {
                load.save(this, filename);
                // Status becomes SAVED before the broadcast so a receiver checking
                // isSavingOrExpanding sees the save as finished.
                setStatus(PlaylistStatus.SAVED);
                final String ACTION = "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.PLAYLIST_SAVED";
                final Intent result = new Intent();
                result.setAction(ACTION);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(result);
            }
            catch (final IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the in-memory status and the persisted copy together, so getStatus in other
     * components matches this instance.
     */
    private void setStatus (final PlaylistStatus _status)
    {
        status = _status;
        final String name = "com.gardelio.bassbooster3d.Audio158088.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast sent after this call.
                editor.commit();
            }
        }
    }

    private void broadcastError (final String filename, final String playlistId)
    {
        final String ACTION = "com.gardelio.bassbooster3d.Audio158088.PlaylistManager.broadcast.ERROR";
        final Intent result = new Intent();
        result.setAction(ACTION);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set the failing status before calling this.
        result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when known: load and save failures send at most
        // the filename, and expand failures at most the id.
        if (null != filename)
            result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylist (final String action, final String fileName,
    final Playlist playlist)
    {
        // ----------------------
        // Broadcast success
        // ----------------------
        if (null != playlist)
        {
            final String ACTION = action;

            final Intent result = new Intent();
            result.setAction(ACTION);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // the latest version of the playlist is stored in a static field
            currentPlaylist = playlist;

            // Load results carry the filename; expansion passes null, so the extra is left out.
            if (null != fileName) result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", fileName);
            result.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(result);
        }
    }

}
