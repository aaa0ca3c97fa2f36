/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, picking the job from the Intent action. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static query helpers can read it through any
 * ContextWrapper. Each outcome is announced with a LocalBroadcastManager broadcast that carries
 * the filename, playlist id or status name. A loaded or expanded playlist is kept in a static
 * field, which expand and save then read. Cancel intents are acted on in onStartCommand, which
 * flags the loader or builder the worker thread is using.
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

public class Audio158098_PlaylistManager extends IntentService
{
  private static final String PREFS_NAME =
      "com.gardelio.bassbooster3d.Audio158098.PlaylistManager";

  /**
   * Action and broadcast names are built from getPrefix once, during class initialisation, so
   * getPrefix must work without an instance.
   */
  private static final String ACTION_CANCEL =
      getPrefix() + "action.CANCEL";

  private static final String ACTION_LOAD =
      getPrefix() + "action.LOAD";

  private static final String ACTION_EXPAND =
      getPrefix() + "action.EXPAND";

  private static final String ACTION_SAVE =
      getPrefix() + "action.SAVE";

  private static final String ERROR_BROADCAST =
      getPrefix() + "broadcast.ERROR";

  private static final String PLAYLIST_LOADED_BROADCAST =
      getPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String PLAYLIST_NOT_LOADED_BROADCAST =
      getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String PLAYLIST_EXPANDED_BROADCAST =
      getPrefix() + "broadcast.PLAYLIST_EXPANDED";

  private static final String PLAYLIST_SAVED_BROADCAST =
      getPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys use a different literal prefix from the action names, so senders and receivers must
   * use exactly these strings.
   */
  private static final String MAX_AGE_MILLISECS_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String FILENAME_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME";

  private static final String FILES_RES_ID_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID";

  private static final String TITLES_RES_ID_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID";

  private static final String DESCRIPTIONS_RES_ID_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String TRACK_TYPES_RES_ID_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String SAVE_AFTER_EXPANDING_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PLAYLIST_ID_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID";

  private static final String STATUS_EXTRA =
      "com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS";

  /**
   * Key inside the PREFS_NAME preferences file that holds the status enum name written by
   * setStatus.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives a single service instance; set after a successful load or expand, or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a cancel intent and not reset anywhere here, so later load and expand intents handled
   * by this instance also end as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader of the latest load or save, so a cancel or onDestroy can reach the one in
   * use.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.Builder expander;

  private LocalBroadcastManager broadcastManager;

  public Audio158098_PlaylistManager()
  {
    super("Audio158098_PlaylistManager");
  }

  /**
   * Receivers get the current status name every time, but filename and playlist id only when they
   * are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());

    if (filename != null)
      intent.putExtra(FILENAME_EXTRA, filename);

    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Null until a load or expand succeeds here or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted copy, not the instance field, so it works without a running service; a
   * missing key yields UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);

    if (prefs != null)
    {
      if (prefs.contains(PREF_STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
            PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets the
   * one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio158098_PlaylistManager.class);

    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    // Stored in the field before loading so a concurrent cancel can mark this loader as cancelled.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Taken before the load, so age is measured from when loading started.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // A failed load reports ERROR_LOADING. A cancelled one returns null without changing the
        // status, and onHandleIntent then checks the cancel flags to pick the broadcast.
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;

        // Example: now 1,000,000 and lastModified 400,000 give an age of 600,000; with a max age
        // of 500,000 the playlist is STALE and null is returned. A negative age, from a timestamp
        // ahead of the clock, also counts as stale.
        long ageMillisecs = now - loader.lastModified;

        if ((maxAgeMillisecs > 0) &&
            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.getPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        // AudioService hears about the playlist here, before onHandleIntent stores it in
        // currentPlaylist and broadcasts.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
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

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Created here so it exists before any onHandleIntent call sends a broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader field holds the saving loader, so it is left alone; otherwise a
    // pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isPending() || loader.isRunning())
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Falls back to one day (86400000 ms) when the extra is absent.
        long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
            86400000L);

        // A null or empty filename stops before any loader is created.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Checked even when a playlist came back, so one that finished loading just as a cancel
        // arrived is thrown away and not stored.
        if (cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before broadcasting so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = getCurrentPlaylist();

        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, (String) null);
          return;
        }

        String playlistId = playlist.id;

        // All four array ids default to 0, so senders need to supply each one for getStringArray
        // to find a resource.
        int filesResId =
            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);

        int titlesResId =
            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);

        int descriptionsResId =
            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);

        int trackTypesResId =
            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

        String filename =
            intent.getStringExtra(FILENAME_EXTRA);

        // An empty filename disables the save; a null one does not, and savePlaylist then reports
        // ERROR_SAVING.
        boolean saveAfterExpanding =
            !"".equals(filename) &&
            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

        Playlist newPlaylist = null;

        if (!cancelled && playlist != null)
        {
          Resources res = getResources();

          if (res != null)
          {
            // The new builder keeps the id and name, and the lines below copy the remaining
            // metadata from the current playlist.
            expander = new Playlist.Builder(playlist.id, playlist.name);

            if (expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              Playlist.Builder currentExpander = expander;
              currentExpander.description = playlist.description;
              currentExpander.version = playlist.version;
              currentExpander.author = playlist.author;
              currentExpander.category = playlist.category;
              currentExpander.ownerClassName = playlist.ownerClassName;

              newPlaylist = currentExpander.addTracks(files, titles, descriptions,
                  trackTypes).build();
            }
          }
        }

        // Expanding was cancelled before or while it was running.
        if (cancelled || expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String) null, playlistId);
          return;
        }

        if (newPlaylist != null)
        {
          // AudioService is told first, then currentPlaylist is replaced and the broadcast is
          // sent; an optional save afterwards moves the status on to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(newPlaylist);

          if (newPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          if (saveAfterExpanding)
          {
            savePlaylist(newPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String) null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Saves whatever currentPlaylist holds; a null playlist or missing filename ends as
        // ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);

        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(FILENAME_EXTRA);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
      // would wait behind the job being cancelled. stopSelf then leads to onDestroy.
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null)
          expander.cancel();

        stopSelf();
      }
    }

    // The super call queues the intent, cancel included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field here is why onDestroy checks for SAVING before cancelling it.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null)
        return;

      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached on invalid input or when save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Lets other code choose the playlist that expand and save will act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Equals PREFS_NAME plus a trailing dot.
   */
  public static String getPrefix()
  {
    return "com.gardelio.bassbooster3d.Audio158098.PlaylistManager.";
  }
}
