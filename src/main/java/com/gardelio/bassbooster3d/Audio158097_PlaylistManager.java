/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any context. A successful load or expansion
 * replaces the static currentPlaylist, which later expand and save requests read. Cancel requests
 * skip the queue in onStartCommand: they flag the instance and cancel the active loader or
 * builder, and the worker checks that flag after its job returns.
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

public class Audio158097_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.gardelio.bassbooster3d.Audio158097.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.gardelio.bassbooster3d.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.gardelio.bassbooster3d.Audio158097.PlaylistManager";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours. It is the max age used when a load intent carries no max-age extra.
	 */
	private static final long AUTO_RELOAD_THRESHOLD_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance. It is written only after a successful load
	 * or expansion, and it is what expand and save work from.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * broadcastError and the NOT_LOADED broadcast copy this field, so setStatus must run before
	 * either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// Used for asynchronous loading, saving or building
	private volatile Playlist.PlaylistLoader playlistStore;
	
	// Used for asynchronous expanding
	private volatile Playlist.Builder expander;

	/**
	 * Written on the main thread by onStartCommand and read by the worker. Nothing resets it, so
	 * once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio158097_PlaylistManager() {

		super("Audio158097_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the given playlist file.
	 * A max age of 0 forces reloading.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio158097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist tests staleness only when the max age is positive, so 0 accepts a file of
		// any age. Leaving the extra out would apply the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null on every failure, with the reason left in status as ERROR_LOADING, STALE or
	 * NOT_FOUND. A cancelled loader that has not failed leaves the status at LOADING. The loader
	 * is kept in playlistStore so onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}

		try {
			// Taken before loading, so time spent reading the file is not counted in the age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);

			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Verify playlist isn't stale
			long age = now - playlistStore.lastModified;
			// Example: with a max age of 86400000 and a file last modified 90000000 ms before now,
			// age 90000000 exceeds the limit and the result is STALE. A negative age, meaning a
			// modification time later than now, is also treated as stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			Playlist pl = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist here, but currentPlaylist is replaced only later
			// in onHandleIntent, after the cancellation check.
			AudioService.onPlaylistLoaded(pl);
			return pl;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	/**
	 * Reads the persisted value, so it works from any context without a service instance. It gives
	 * UNKNOWN if nothing was ever stored. The stored name must match a PlaylistStatus constant,
	 * because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);

		} else {
			status = PlaylistStatus.UNKNOWN;
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING followed by an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);

				return;

			} catch (IOException e) {
				e.printStackTrace();
				// Falls thru if IOException
			}
		}

		// The status is set before broadcastError because that method copies the status field into
		// the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is visible to readStatus callers as soon as
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS , newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return
				status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark an
		// in-progress save as cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Terminate expansion
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		Intent broadcastIntent;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before any validation, so isLoadingOrExpanding reports true for
			// the whole job.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_RELOAD_THRESHOLD_MILLISECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the result. Even a successfully loaded playlist is discarded,
			// and CANCELLED_LOADING is reported instead. An expander cancelled during an earlier
			// job also counts here.
			if (cancelled || 
					(playlistStore != null && playlistStore.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				if (pl != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated only after the cancellation check has passed.
					currentPlaylist = pl;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason recorded by loadPlaylist, for example STALE or NOT_FOUND.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

			return;
		}
		
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			
			// Expansion always builds on the static currentPlaylist. If it is null, the job ends
			// at once with ERROR_EXPANDING.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String oldId = oldPlaylist.id;
			
			// Each id names a string array resource. The four arrays are passed together to
			// addTracks.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING. Only an empty string prevents the save.
			final boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (!cancelled && oldPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.Builder(oldId, oldPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Copy the current playlist's contents to the expander
						expander.description = oldPlaylist.description;
						expander.version = oldPlaylist.version;
						expander.author = oldPlaylist.author;
						expander.category = oldPlaylist.category;
						expander.ownerClassName = oldPlaylist.ownerClassName;
						playlist =
								expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			
			// A cancelled expander is reported as a cancelled expansion, and nothing is published
			// even if a playlist was built.
			if (cancelled || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the new playlist before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// savePlaylist overwrites the status, so after a save the final status is SAVED or
				// ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
					return;
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldId);
			}
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist the last load or expansion stored. A null currentPlaylist
			// leads to ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Handles cancel requests immediately, before they reach the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// Runs on the main thread, so a cancel reaches a job that is already running instead of
		// waiting in the queue behind it. The cancel intent is still passed to super, which queues
		// it, and the worker then ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop. onDestroy then cancels any loader or builder that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
