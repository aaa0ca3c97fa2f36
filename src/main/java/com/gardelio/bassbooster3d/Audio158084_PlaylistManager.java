/*
 * Runs playlist work on an IntentService worker thread: loading from a file, expanding the current
 * playlist from string-array resources, and saving to a file. Each outcome is reported as a local
 * broadcast whose action starts with getActionPrefix(). Progress is held in a volatile status
 * field and also written to SharedPreferences through setStatus, so the static getStatus checks
 * can read it from other components. onStartCommand runs before each intent is queued, so a CANCEL
 * request can set the cancelled flag and stop the loader or expander while onHandleIntent is still
 * busy. The loaded or expanded playlist is kept in a static field that is shared through the
 * static accessors.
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

public class Audio158084_PlaylistManager extends IntentService
	{
		
/**
 * This field is static, so it outlives service instances. Within this class it is replaced only
 * after a successful load or expand, or through setCurrentPlaylist.
 */
private static Playlist currentPlaylist;
/**
 * These fields are volatile because the worker thread writes them while onStartCommand and
 * onDestroy read them on the main thread.
 */
private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
/**
 * The flag is only ever set to true, so once a CANCEL arrives every later intent handled by the
 * same service instance also sees it.
 */
private volatile boolean     cancelled;
/**
 * loadPlaylist and savePlaylist both assign this one field, so it refers to whichever of the two
 * operations ran last.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.Builder expander;
private LocalBroadcastManager broadcastManager;

	public Audio158084_PlaylistManager() {
		super("Audio158084_PlaylistManager");
	}

	//-------------------------------------<Методы статические>---------------------------------------------
	// Префикс, в который входят все public-действия PlaylistManager
	public static String getActionPrefix() {return "com.gardelio.bassbooster3d.Audio158084.PlaylistManager.";}
	// Создает Intent для загрузки списка воспроизведения в фоновом режиме
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio158084_PlaylistManager.class);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
		// when the limit is above zero.
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	// Возвращает текущий статус операции, сохраненный в настройках
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, which is the
		// same name setStatus writes to. Enum.valueOf throws if the stored text is not a constant
		// name.
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	// Идет ли распределение текущего списка в фоновом режиме
	static boolean isExpanding(ContextWrapper context) {return getStatus(context) == PlaylistStatus.EXPANDING;}
	// Идет ли сохранение или распределение плейлиста
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	// Идет ли загрузка или распределение плейлиста в фоновом режиме 
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	// Получить текущий список воспроизведения, если таковой имеется
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	// Установить текущий список воспроизведения
	static void setCurrentPlaylist(Playlist currentPlaylist) {Audio158084_PlaylistManager.currentPlaylist = currentPlaylist;}

	//--------------------------------< Методы открытые>-------------------------------------------------------------
	// Создание и инициализация данных
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	// Прерывание всех работ в фоновом режиме
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so a save in progress is allowed to finish
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	// Обработка упорядоченных намерений IntentService
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) action = intent.getAction();
		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			// Загрузка плейлиста в фоновом режиме
        	setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
			// The one-day default of 86400000 ms applies only when the extra is absent, and
			// createLoadIntent always supplies 0.
			long maxAgeMillis = intent.getLongExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			if (filename == null || "".equals(filename)) {
				// Не задано имя файла
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING through the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
				// An expander left from an earlier expand also counts here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Загрузка списка воспроизведения была прервана
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			    else if (playlist != null) {
			    	// Загрузка прошла нормально
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// currentPlaylist is set before the broadcast is sent, so receivers that call
			    	// getCurrentPlaylist see the new playlist.
			    	currentPlaylist = playlist;
					broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
					if (playlist != null) broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
			    }
			    else {
			    	// Плейлист не загружен, причина передается в статусе
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
			    }
			}
		}
		else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			// Распределяем текущий список воспроизведения в фоновом режиме (по массивам строк из ресурсов приложения)
		    setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				// Нет текущего списка воспроизведения
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			    if (!cancelled) {
			    	Resources res = getResources();
			    	if (res != null) {
			    		// The builder is kept in a field so that onStartCommand and onDestroy can
			    		// cancel it while addTracks and build are running.
			    		expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.ownerClassName = oldPlaylist.ownerClassName;
							newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
			    	}
			    }
				// Определяем был ли отменен расширение плейлиста
			    if (cancelled || (expander != null && expander.isCancelled())) {
					// Плейлист был отменен.
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
			    }
			    else if (newPlaylist == null) {
		    		// Произошла ошибка при распределении списка воспроизведения
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
			    }
			    else {
			    	// Расширение плейлиста прошло нормально
			    	setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService receives the new playlist before currentPlaylist is replaced.
			    	AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving starts only after the EXPANDED broadcast, so the status then moves on
					// to SAVING and ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
			    }
			}
		}
		else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			// Сохранение текущего списка воспроизведения в файл
	    	setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME");
			// The playlist saved here is the shared current one. A null playlist or an empty
			// filename ends in ERROR_SAVING and an ERROR broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			// Отмена обрабатывается в onStartCommand
	    }
	}
	// Получает команды из onStartCommand и может отменить все текущие действия
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Прервать при необходимости
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			// These steps run on the main thread before super queues the intent, so they reach a
			// worker that is still busy with an earlier intent.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//--------------------------------------------------------<Методы закрытые>-------------------------------------------------------------------	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Пытаемся загрузить существующий плейлист в приложение
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began rather than from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load gives null and leaves the status at LOADING; a failed one reports
				// ERROR_LOADING.
				if (loader.isCancelled()) return playlist;
				if (loader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING); return playlist;}
				// With a limit set, a negative age, meaning a file time in the future, is also
				// treated as stale. For example, a file modified two days ago has an age of
				// 172800000, which is more than 86400000, so the result is STALE.
				long fileAgeMillis = now - loader.lastModified;
				if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
					// Данные списка воспроизведения слишком старые, их нужно пересчитать заново
					setStatus(PlaylistStatus.STALE);
					return null; 
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, while currentPlaylist itself is
				// set later in onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException ex) {ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {				
		// Сохранение списка воспроизведения в файл
		boolean done = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
			        try {
						loader.save(this, filename);
						done = true;
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} catch (IOException ex) {ex.printStackTrace();}
				}
			}
		}
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The broadcast carries the current status so that receivers can tell which operation failed
	 * and why. expandId is sent under the PLAYLIST_ID extra.
	 */
	private void broadcastError(String filename, String expandId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", filename);
		if (expandId != null) broadcastIntent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.PLAYLIST_ID", expandId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The field is set first, then the value is stored with commit(), which writes synchronously,
	 * so the static getStatus readers see it once this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
