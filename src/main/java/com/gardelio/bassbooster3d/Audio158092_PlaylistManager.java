/*
 * An IntentService that handles playlist load, expand, save and cancel requests one at a time on
 * its worker thread, and reports each outcome through LocalBroadcastManager broadcasts. Every step
 * records a status name in private SharedPreferences, which the static helpers read back so other
 * components can poll progress. Load reads a file into the static loadedPlaylist, expand builds a
 * new playlist from that playlist plus four string-array resources, and save writes loadedPlaylist
 * to a file. Cancel requests are handled in onStartCommand on the main thread: they set volatile
 * flags and cancel the current loader or builder, and the worker checks these after each step.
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

public class Audio158092_PlaylistManager
        extends IntentService
{
    /**
     * Set in onCreate; every broadcast in this class goes through it, so requests can only be
     * handled after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by load and save, and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Builder for the current or most recent expansion; onStartCommand and onDestroy may cancel it
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.Builder expander;
    /**
     * Set only by onStartCommand on a cancel request. Nothing in this class clears it, so every
     * later request handled by the same instance sees it as true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value most recently passed to setStatus; broadcastError and the not-loaded
     * broadcast report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances of the service. It is replaced by a successful load or expand or by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns UNKNOWN when the key has never been written. In this class only setStatus writes the
     * key, using name(), so valueOf maps the string back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (null != prefs)
        {
            if (prefs.contains(KEY_STATUS))
            {
                readStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                                                                     PlaylistStatus.UNKNOWN.name()));
            }
        }
        return readStatus;
    }

    /**
     * The preferences file name followed by a dot.
     */
    public static String
    getPrefix()
    {
        return PREF_PREFIX + ".";
    }

    public Audio158092_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void
    onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy()
    {
        // While a save is in progress the loader is left alone; otherwise a load that is pending
        // or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && null != fileHandler) {
            if (fileHandler.isPending()
                    || fileHandler.isRunning())
            {
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (null != expander)
        {
            // A pending or running expansion is cancelled so it does not go on after the service
            // is destroyed.
            if (expander.isPending()
                    || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load completes and the file is fresh enough. It returns
     * null when the load is cancelled, failed, stale, missing or unreadable. On cancel the status
     * stays LOADING. A maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long    maxAge)
    {
        Playlist rv = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (null != fileHandler)
        {
            try
            {
                // The time is sampled before loading, so time spent reading the file does not
                // count toward its age.
                final long curTime = System.currentTimeMillis();
                fileHandler.load(this,
                                           fileName);
                // On cancel no status is set here and null is returned; onHandleIntent then sees
                // the cancelled loader and reports CANCELLED_LOADING.
                if (fileHandler.isCancelled())
                {
                    // loading was cancelled, don't switch status but don't do anything else
                }
                else if (fileHandler.hasFailed())
                {
                    // loading fell over, report it but don't do anything else
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: with maxAge at ONE_DAY (86,400,000 ms) and a file last modified 25
                    // hours earlier, age is 90,000,000 ms, which exceeds maxAge, so the result is
                    // STALE and null.
                    final long age = curTime - fileHandler.lastModified;
                    if (maxAge > 0
                            && (age < 0
                                || age > maxAge))   // age < 0 because changes in system clock can occur!
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        rv = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(rv);
                    }
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(      Playlist playlist,
                              final String   fileName)
    {
        // A null playlist, or a null or empty file name, is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (null == playlist
                || null == fileName
                || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through a new loader stored in fileHandler, so a cancel request can
            // reach it. Status is already SAVING at this point, so onDestroy leaves it alone.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (null != fileHandler)
            {
                try
                {
                    fileHandler.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA_NAME,
                                    fileName);
                    // A broadcast goes out only after save returns without an exception; the file
                    // name is its only extra.
                    broadcastManager.sendBroadcast(intent);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, (String) null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        // commit() writes synchronously, so the new status can be read back through readStatus as
        // soon as this returns. Every status change costs a disk write on the calling thread.
        final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX,
                                                             Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (null != ed)
            {
                ed.putString(KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The status extra is always included. The file name and playlist id are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String fileName,
                                final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_NAME,
                        status.name());
        if (null != fileName)
        {
            intent.putExtra(FILENAME_EXTRA_NAME,
                            fileName);
        }
        if (null != playlistId)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA_NAME,
                            playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void
    onHandleIntent(final Intent intent)
    {
        // Called on the worker thread for each queued intent in turn. A cancel intent also arrives
        // here, after onStartCommand has already handled it.
        if (null != intent)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(FILENAME_EXTRA_NAME);
                // Without the extra, files older than one day count as stale. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge     = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_NAME,
                                                               ONE_DAY);

                if (fileName == null
                        || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                                    (String) null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName,
                                                             maxAge);
                    // Any cancellation wins over the load result. This includes the service flag,
                    // the loader state, and a builder cancelled during an earlier expansion.
                    if (cancelled
                            || (null != fileHandler
                                && fileHandler.isCancelled())
                            || (null != expander
                                && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                        (String) null);
                   }
                    else if (null != playlist)
                    {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is set before the broadcast goes out, so receivers that call
                        // getLoadedPlaylist get the new playlist.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA_NAME,
                                              fileName);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME,
                                              playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                   }
                    else
                    {
                        // The status extra tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA_NAME,
                                                 status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA_NAME,
                                                 fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the template cannot change mid-expansion if the static is
                // replaced.
                final Playlist templatePlaylist = loadedPlaylist;
                if (null == templatePlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null,
                                    (String) null);
                }
                else
                {
                    final String loadedPlaylistId = templatePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId            = intent.getIntExtra(FILES_RES_ID_EXTRA_NAME,
                                                                              0);
                    final int titlesResId           = intent.getIntExtra(TITLES_RES_ID_EXTRA_NAME,
                                                                              0);
                    final int descriptionsResId     = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_NAME,
                                                                              0);
                    final int trackTypesResId       = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_NAME,
                                                                              0);
                    final String fileName            = intent.getStringExtra(FILENAME_EXTRA_NAME);
                    // "".equals(null) is false, so a missing file name with the flag set still
                    // gives true; savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_NAME,
                                                        false);
                    Playlist expandedPlaylist = null;

                    if (!cancelled && null != templatePlaylist)
                    {
                        final Resources res = getResources();
                        if (null != res)
                        {
                            // The builder takes its id and name from the template, and the five
                            // fields set below copy its metadata. The tracks come only from the
                            // four resource arrays.
                            expander = new Playlist.Builder(templatePlaylist.id,
                                                                                  templatePlaylist.name);
                            if (null != expander)
                            {
                                final String[] files        = res.getStringArray(filesResId);
                                final String[] titles       = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes   = res.getStringArray(trackTypesResId);
                                expander.description    = templatePlaylist.description;
                                expander.version    = templatePlaylist.version;
                                expander.author = templatePlaylist.author;
                                expander.category = templatePlaylist.category;
                                expander.ownerClassName = templatePlaylist.ownerClassName;
                                expandedPlaylist = expander.addTracks(files,
                                                                            titles,
                                                                            descriptions,
                                                                            trackTypes)
                                                                            .build();
                            }
                        }
                    }
                    // The error broadcast carries the template's id, so receivers can tell which
                    // playlist failed to expand.
                    if (cancelled || null != expander
                            && expander.isCancelled())
                    {
                        // user cancellation of playlist expansion operation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( (String) null,
                                        loadedPlaylistId);
                    }
                    else if (null != expandedPlaylist)
                    {
                        // On success, AudioService is notified, the expanded playlist replaces
                        // loadedPlaylist, and then the broadcast is sent. An optional save
                        // follows, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, with a broadcast of its own.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA_NAME,
                                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist,
                                         fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( (String) null,
                                        loadedPlaylistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds now; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                             intent.getStringExtra(FILENAME_EXTRA_NAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING
                 || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean
    isSaving(final ContextWrapper context)
    {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING
                 || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel take effect while
     * the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
       if (null != intent)
       {
           final String action = intent.getAction();
           if (ACTION_CANCEL.equals(action))
           {
               cancelled = true;
               if (null != fileHandler)
               {
                   // The loader's state is set directly, while the builder is cancelled through
                   // its cancel() method.
                   fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
               }
               if (null != expander)
               {
                   expander.cancel();
               }
               // stopSelf() is called without a start id. The cancel intent is still passed to
               // super below, so it is queued like any other request.
               stopSelf();
            }
        }
        return super.onStartCommand(intent,
                                      flags,
                                      startId);
    }

    static Intent createLoadIntent(final Context context,
                                   final String  fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audio158092_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA_NAME,
                         fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA_NAME,
                         0L);
        return intent;
    }

    /*****************************************************************************************************
     * Constants
     *****************************************************************************************************/
    public static final String ACTION_LOAD                      = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                    = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                      = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL                    = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.CANCEL";

    public static final String PLAYLIST_LOADED_BROADCAST        = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST      = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST    = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST         = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR_BROADCAST         = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_ID_EXTRA_NAME           = "com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME_EXTRA_NAME              = "com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_MILLISECS_EXTRA_NAME     = "com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA_NAME                = "com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS";

    public static final String FILES_RES_ID_EXTRA_NAME          = "com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA_NAME         = "com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA_NAME   = "com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA_NAME    = "com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_NAME        = "com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the SharedPreferences file name where the status is stored.
     */
    private static final String PREF_PREFIX                     = "com.gardelio.bassbooster3d.Audio158092.PlaylistManager";
    private static final String KEY_STATUS                      = "STATUS";
    /**
     * 86,400,000 ms; the int product fits below the int limit before widening to long.
     */
    private static final long   ONE_DAY                         = (1000 * 60 * 60 * 24);
    private static final String TAG                             = "Audio158092_PlaylistManager";
}
