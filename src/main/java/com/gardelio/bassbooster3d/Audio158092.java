/*
 * Shows a playlist of audio tracks in a list with a playback control bar, and drives a bound
 * AudioService by sending it action intents while mirroring its state from local broadcasts. When
 * the playlist is not expandable it is built directly from resource arrays. Otherwise
 * Audio158092_PlaylistManager loads, expands and saves it, and that service's broadcasts swap the
 * new playlist in and hand it to AudioService. Shuffle and repeat modes persist in one shared
 * preferences file and are pushed to both the activity's playlist and the service's copy. A
 * per-track context menu sets ringtone, notification or alarm sounds after a settings-write check
 * and a storage-permission check, shares a track, runs cache operations, or opens a track info
 * dialog that async lookups fill in. onStart binds the playback service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them.
 */
package com.gardelio.bassbooster3d;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio158092 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches on it, and it stays apart from the runtime permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_PERMISSION = 50;
	private static boolean enabled = true;
	/**
	 * Evaluates to "audio_event" and is returned unchanged by getEventPrefix.
	 */
	private static final String EVENT_PREFIX = "Audio".toLowerCase() + "_event";

	// permission request codes
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// sound types passed to SetRingtoneService
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	/**
	 * These sound types go out as the RINGTONE_TYPE extra and do not equal the request codes, so
	 * REQUEST_ALARM (3) must be mapped to ALARM (4) in setTrackSoundWithPermission and
	 * onRequestPermissionsResult rather than passed through.
	 */
	private static final int ALARM = 4;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
	 * holds the parcelable pendingItem rather than a flag.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Intent extra read in onCreate; a missing extra yields -1, meaning no track is auto-played
	 * when the service connects or the list is rebuilt.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * pendingPermissionRequest and pendingTrackIndex carry a ringtone, notification or alarm
	 * request across the settings screen and the permission dialog. A value of -1 means nothing is
	 * pending, and each path that ends the request resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * isNewHtml compares an item's uri against this value. It is saved and restored across
	 * recreation and is null at first, so any non-null uri then counts as new.
	 */
	volatile String lastHtml;
	private View trackInfoView;
	private TextView titleView;
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is running. A non-null value at save time means the progress dialog
	 * was up, which onCreate turns into gettingTrackInfo so the playlist load does not use the
	 * one-day age.
	 */
	AudioItem pendingItem;
	/**
	 * Text for the sections of dialog 2. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and they survive recreation through the bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The running lookup task. Cancelling the progress dialog, onDestroy and showTrackInfo all
	 * clear it, so a non-null value means a lookup is still in flight.
	 */
	TrackInfoTask metadataTask;

	private CacheSyncTask cacheTask;
	/**
	 * Replaced in every onStart from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * serviceBound turns true only once the connection callback arrives. serviceBinding keeps
	 * onStart from issuing a second bindService while the first is pending, and onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareMenuVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is wanted before the options menu has created refreshMenuItem;
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private boolean progressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack is the track index taken from the launching intent and is consumed once
	 * played. needsAutoPlay requests index 0 instead, and onCreate sets it to false.
	 */
	private int autoPlayTrack = -1;
	private boolean needsAutoPlay;
	private SeekBar seekBar;
	private String statusText;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * The value -1 marks the color as not yet chosen, so onCreate fills it from the app accent
	 * color.
	 */
	int themeColor = -1;

	/**
	 * Set true when the framework asks for a retained instance during a configuration change, and
	 * reset in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured in onCreate, or -1 when no default display is returned.
	 */
	private int displayRotation = -1;
	private AudioCacheInterface pendingCallback;
	private int toolbarColor;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service whose get() can yield null, which is
			// why each later step checks service before use.
			service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs before the playlist is reconciled so the control bar reflects the service's
			// current track and position right away.
			refreshPlayerUi();
			// A service already paused on this playlist resumes the blinking time display, which a
			// fresh activity would not otherwise start.
			if (service != null && isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkAnimator != null)
				{
					blinkAnimator.start();
				}
			}
			if (playlist != null && service != null)
			{
				Playlist servicePlaylist = service.getPlaylist();
				// If the service holds a non-empty playlist that isSamePlaylist with ours, the
				// service's instance is adopted so the current index and state match what is
				// really playing. An empty or missing service playlist is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					boolean isSame = playlist.isSamePlaylist(servicePlaylist);
					if (isSame)
					{
						playlist = servicePlaylist;
						// Every time the service is handed a playlist, startIndex is reset to 0
						// and autoplay is disabled; the same pattern recurs throughout this class.
						service.startIndex = 0;
						service.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				// An index from the launching intent wins over needsAutoPlay. With AUTOPLAY_TRACK
				// = 3, track 3 plays and both autoplay markers are cleared so a reconnect does not
				// replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				}
				else if (needsAutoPlay)
				{
					playTrack(0);
					needsAutoPlay = false;
				}
			}

			// make sure we reflect saved repeat mode in button
			Playlist.PlaylistOrder shuffle = getSavedShuffleMode();
			updateShuffleIcon(shuffle);
			Playlist.RepeatMode mode = getSavedRepeatMode();
			updateRepeatIcon(mode);
		}

		// Only the flag is cleared; the service field keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache is selected before the activity's own cache file is loaded into it; the
			// two calls run in that order on every connect.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadCache("Audio158092_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Any waiting cache callback is dropped with the connection.
			cacheBound = false;
			pendingCallback = null;
		}
	};

	private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows or hides the current-time label and then flips the flag, so the
				// label alternates between visible and invisible. stopTitleBlink leaves it
				// visible.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	private static String getEventPrefix()
	{
		return EVENT_PREFIX;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio158092_activity_title);
		// The stub is swapped for the music_controls layout. Setting the inflated id to NO_ID lets
		// the inflated root keep its own id, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; this lookup is used without a null check here and
		// in several later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// On a fresh instance themeColor is still -1, so the accent color is fetched here.
		if (themeColor == -1)
		{
			themeColor = AppInfo.getAccentColor(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from whether dialog 2 was showing and turns true as well
			// when a lookup item was pending.
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A restored status text is written back into the title view at once, so the bar shows
			// its old title before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsAutoPlay = false;
		// When the playlist manager is not already loading, an expandable playlist is loaded from
		// its saved JSON file. Otherwise the playlist is built synchronously from the four
		// resource arrays and shown at once.
		if (!Audio158092_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio158092_track_types, R.array.Audio158092_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is one day, the maximum age of a saved playlist the manager should
				// accept. While track info was showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.Builder e = new Playlist.Builder(this);
				e.name = "Audio158092/playlist_628205_617121_158092";
				e = e.fromResources(this, R.array.Audio158092_track_files, R.array.Audio158092_track_titles, R.array.Audio158092_track_descriptions, R.array.Audio158092_track_types);
				e.expandMode = Playlist.ExpandMode.AUTOMATIC;
				e.order = getSavedShuffleMode();
				e.repeatMode = getSavedRepeatMode();
				e.ownerClassName = getClass().getName();
				playlist = e.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is still loading, its broadcast will deliver the playlist later.
			// Only a fresh start recomputes the flags, because a restored instance already has
			// them from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio158092_track_types, R.array.Audio158092_track_files);
			}
			// An expansion already under way shows the spinner now, or defers it through
			// progressPending until the menu exists.
			if (Audio158092_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}
		// -1 tells applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}


	@Override
	public void onItemClicked(int index)
	{
		// A negative index, such as -1, starts nothing.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}


	/**
	 * The group id encodes the action and the item id encodes the track index, and
	 * onContextItemSelected reads both back. An invalid index yields a menu with no header and no
	 * items.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		int titleResId = R.string.audio_context_menu_title;

		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry (group 6) is offered only when the item exists; a null item
				// leaves just the fallback header and the optional sound or share entries.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(titleResId);
			}
			// The ringtone entry also requires a phone radio, as reported by hasTelephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Returns from the system write-settings screen. The result code is ignored and
	 * canWriteSettings decides, so a grant made there continues to the storage-permission step,
	 * and anything else drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_PERMISSION:
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					setTrackSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Play, pause and stop do nothing until the service is bound. Prev and next move playback in
	 * the service only when it holds this playlist; otherwise they move the local cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		Intent intent;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (service != null)
			{
				service.setPlaylist(playlist);
				service.startIndex = 0;
				intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				// Play resumes at the playlist's current index, or at 0 when there is no playlist.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", index);
				intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (service != null)
			{
				intent = new Intent(service.getPauseAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (service != null)
			{
				intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Without playback the cursor moves locally, and redrawing the whole list updates
				// the highlighted row.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				intent = new Intent(service.getNextAction(), null, this, service.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two orders by reading the persisted mode, not
			// the playlist field.
			Playlist.PlaylistOrder order = getSavedShuffleMode();
			if (order == Playlist.PlaylistOrder.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// each step with its own toast.
			Playlist.RepeatMode mode = getSavedRepeatMode();
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An item id of -1 carries no track index, so the framework handles it.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId())
		{
		case 1:
			if (!ringtoneMenuEnabled)
			{
				break;
			}
			// If settings can already be written, the flow goes straight to the storage-permission
			// step. Otherwise the request is remembered and the system settings screen is offered
			// first.
			if (canWriteSettings())
			{
				setTrackSoundWithPermission(REQUEST_RINGTONE, index);
				return true;
			}
			requestWriteSettings(REQUEST_RINGTONE, index);
			return true;
		case 2:
			if (!notificationMenuEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				setTrackSoundWithPermission(REQUEST_NOTIFICATION, index);
				return true;
			}
			requestWriteSettings(REQUEST_NOTIFICATION, index);
			return true;
		case 3:
			if (!alarmMenuEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				setTrackSoundWithPermission(REQUEST_ALARM, index);
				return true;
			}
			requestWriteSettings(REQUEST_ALARM, index);
			return true;
		// Sharing builds a text from formatNowPlaying, falling back to the app-name message when
		// that text is empty, and shows a toast when there is no playlist or item.
		case 4:
			if (!shareMenuEnabled)
			{
				break;
			}
			Intent share = null;
			if (playlist != null)
			{
				AudioItem aitem = playlist.getItem(index);
				if (aitem != null)
				{
					String msg = formatNowPlaying(aitem);
					if (msg.length() == 0)
					{
						msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
					}
					share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (share != null)
			{
				startActivity(share);
				return true;
			}
			break;
		// Downloads a cacheable, non-live track and plays it when the download completes. The play
		// request travels inside a PendingIntent that the cache service fires at the end.
		case 11:
			if (playlist != null)
			{
				AudioItem aitem = playlist.getItem(index);
				if (aitem != null && aitem.isCacheable() && !aitem.type.isLiveStream())
				{
					// A fresh request code per PendingIntent keeps the system from matching and
					// reusing an earlier PendingIntent with an equal intent.
					int pendingIntentId = IdGenerator.next();
					Playlist pl = playlist;
					String url = aitem.uri;
					String title = aitem.title;
					Intent autoPlay = new Intent("com.gardelio.bassbooster3d.audio.action.PLAY", null, this, AudioService.class);
					autoPlay.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", index);
					autoPlay.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
					if (pl != null)
					{
						autoPlay.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID", pl.id);
					}
					autoPlay.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX", Audio158092_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
					{
						autoPlay.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
					}
					// A second PendingIntent, which reloads the saved playlist JSON, rides along
					// inside the play intent.
					Intent loadPlaylist = Audio158092_PlaylistManager.createLoadIntent(this, "Audio158092_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0);
					autoPlay.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent on_complete = PendingIntent.getService(this, pendingIntentId, autoPlay, 0);
					if (on_complete != null)
					{
						// A bound cache service takes the request directly. Otherwise an explicit
						// DOWNLOAD intent starts the service with the same URI and autoplay data.
						if (cacheService != null)
						{
							cacheService.download(url, false, true, on_complete);
						}
						else
						{
							Intent ii = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							ii.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", url);
							ii.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
							ii.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT", on_complete);
							startService(ii);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		// Downloads a cacheable, non-live track without playing it, either through the bound cache
		// service or through a DOWNLOAD intent whose AUTOPLAY extra is false.
		case 12:
			if (playlist != null)
			{
				AudioItem aitem = playlist.getItem(index);
				if (aitem != null && aitem.isCacheable() && !aitem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadItem(aitem.uri);
					}
					else
					{
						Intent ii = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						ii.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", aitem.uri);
						ii.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
						startService(ii);
					}
					return true;
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without it the selection does
		// nothing.
		case 13:
			if (playlist == null || cacheService == null)
			{
				break;
			}
			AudioItem aitem = playlist.getItem(index);
			if (aitem != null)
			{
				cacheService.cancelDownload(aitem.uri);
				return true;
			}
			break;
		// Both groups simply play the chosen track.
		case 14:
		case 15:
			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		// Pause, like stop below, applies only when the chosen index is the current track of the
		// playlist the service is playing; any other track does nothing.
		case 16:
			if (service != null && playlist != null)
			{
				boolean isCurrent = false;
				Playlist servicePlaylist = service.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					isCurrent = playlist.isCurrentIndex(index);
				}
				if (isCurrent)
				{
					service.startIndex = 0;
					service.setAutoPlay(false);
					intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		case 17:
			if (service != null && playlist != null)
			{
				boolean isCurrent = false;
				Playlist servicePlaylist = service.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist))
				{
					isCurrent = playlist.isCurrentIndex(index);
				}
				if (isCurrent)
				{
					service.startIndex = 0;
					service.setAutoPlay(false);
					intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		// Restarts a track from the beginning. The current track is rewound in the service and its
		// cached progress is reset. For any other track only the cached progress is reset, which
		// needs the bound cache service, and the list is redrawn when anything changed.
		case 18:
			if (service != null && playlist != null)
			{
				boolean dataSetChanged = false;
				boolean isCurrent = false;
				Playlist pl = service.getPlaylist();
				if (playlist.isSamePlaylist(pl))
				{
					isCurrent = playlist.isCurrentIndex(index);
				}
				if (isCurrent)
				{
					service.startIndex = 0;
					service.setAutoPlay(false);
					service.seekTo(0);
					if (cacheService != null)
					{
						String from = playlist.getUri(index);
						cacheService.setProgress(from, 0);
					}
					dataSetChanged = true;
				}
				else if (cacheService != null)
				{
					String from = playlist.getUri(index);
					cacheService.setProgress(from, 0);
					dataSetChanged = true;
				}
				if (dataSetChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deletes a track's cached file, either directly or through a DELETE intent when the cache
		// service is not bound.
		case 19:
			if (playlist == null)
			{
				break;
			}
			aitem = playlist.getItem(index);
			if (aitem != null)
			{
				if (cacheService != null)
				{
					cacheService.deleteItem(aitem.uri);
					return true;
				}
				else
				{
					Intent ii = new Intent("com.gardelio.bassbooster3d.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					ii.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", aitem.uri);
					startService(ii);
					return true;
				}
			}
			break;
		// Remembers the item and shows progress dialog 3; preparing that dialog is what starts the
		// lookup.
		case 6:
			if (playlist == null)
			{
				break;
			}
			aitem = playlist.getItem(index);
			if (aitem != null)
			{
				aitem.type.isLiveStream();
				pendingItem = aitem;
				showDialog(3);
				return true;
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Disabled or failed actions end here and still report the selection as handled.
		return true;
	}


	/**
	 * Cancelling the lookup keeps its result from posting a dialog after the activity is gone. The
	 * binding itself was already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		service = null;
		super.onDestroy();
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 always gets a title, using a fallback string when the title is empty. The
		// artist, album, year, stream and description sections each show their heading, divider
		// line and text only when the matching field is non-empty, and are hidden otherwise.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
					}
					else
					{
						// A missing description view ends preparation here, before the scroll
						// position is restored.
						return;
					}
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						// Posting delays the scroll until the dialog's views have been laid out,
						// so the saved offset can be applied to real content.
						scroll.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
						return;
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the lookup for pendingItem. Non-live items go to
			// AssetMetadataTask for assets or CacheTask otherwise; live streams go to ListingTask.
			final AudioItem item = pendingItem;
			// With no pending item, an error runnable is posted instead of starting a lookup.
			if (item != null)
			{
				if (!item.type.isLiveStream())
				{
					pendingItem = item;
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(new AltTrackInfoCallback(this, item));
						metadataTask = task;
						AssetFileDescriptor afd = null;
						try
						{
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
							// folder opens the uri as is.
							String sourcePath = item.uri;
							String baseDir = playlist != null ? playlist.folder : null;
							if (baseDir != null && !"".equals(baseDir))
							{
								sourcePath = baseDir + "/" + sourcePath;
							}
							// If openFd throws, for instance for a missing or compressed asset,
							// the task is discarded and an alternate info runnable is posted for
							// the same item.
							afd = getAssets().openFd(sourcePath);
							task.execute(afd);
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new AltTrackInfoRunnable(this, item));
							return;
						}
						return;
					}
					else
					{
						CacheTask task = new CacheTask(new AltTrackInfoCallback(this, item));
						metadataTask = task;
						task.execute(item.uri);
						return;
					}
				}
				// A live stream is queried again only when its uri differs from lastHtml.
				// Otherwise the dialog shows the item's own text with empty stream info.
				if (isNewHtml(item.uri))
				{
					pendingItem = item;
					ListingTask task = new ListingTask(new AltTrackLoadListener(this, item));
					metadataTask = task;
					task.execute(item.uri);
					return;
				}
				showTrackInfo(item, TrackInfo.empty());
				return;
			}
			if (handler != null)
			{
				handler.post(new AltTrackInfoErrorRunnable(this));
				return;
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(Audio158092.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Both OK and cancel clear the flag, so a dismissed dialog is not reshown
					// after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						// removeDialog discards the cached progress dialog, so the next
						// showDialog(3) creates a fresh one and runs onPrepareDialog again. This
						// happens only when a task was running.
						removeDialog(3);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}


	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// The lookup counts as finished at once, while the UI work is posted to the handler, so
		// this method can also be called from a lookup callback.
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog closes before the info dialog opens.
					removeDialog(3);
					String extras = "";
					// TrackInfo.empty() is compared by identity, and a null or empty result shows
					// only the item title and leaves the stream section blank.
					if (info == null || info == TrackInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String nl = System.getProperty("line.separator");
						// A non-empty stream song title is placed under the item title, separated
						// by two line separators; otherwise only the item title shows.
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + nl + nl + info.getSongTitle()) : item.title;
						StringBuilder sb = new StringBuilder();
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						extras = sb.toString();
					}
					trackInfoShoutcast = extras;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Setting the flag before showDialog lets onPrepareDialog fill the views on
					// this show.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}


	/**
	 * Starts the next track's dialog at the top.
	 */
	void removeClipViews()
	{
		trackInfoScrollY = 0;
	}


	/**
	 * The fields now hold the lookup's result, so the lookup is over.
	 */
	void addClipViews()
	{
		metadataTask = null;
		pendingItem = null;
	}


	/**
	 * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
	 */
	void refreshClipViews()
	{
		removeDialog(2);
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio158092_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * The share item is kept and forced onto the toolbar only when shareMenuVisible is set. The
	 * refresh item is kept only for expandable playlists, and a spinner requested earlier starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Items not handled here, including the two shuffle items, go to the superclass, which decides
	 * the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list scroll position is stored before the playlist is replaced, so refreshTrackList
		// can scroll back to it.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (service != null)
			{
				Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// A loaded service track supplies the share text: its now-playing text, unless that is the
		// no-track string, followed by a space and the uri when shareable. For title "Song" and a
		// shareable uri, the text is the listening_to message for "Song", a space, then the uri.
		case R.id.share:
			{
				String caption = "";
				if (service != null && service.isTrackLoaded())
				{
					String title = service.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						caption = getString(R.string.listening_to, title);
					}
					AudioItem aitem = service.getCurrentItem();
					if (aitem != null && aitem.hasShareableUrl())
					{
						if (caption.length() > 0)
						{
							caption += " ";
						}
						caption += aitem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a loaded service track, the local current item is formatted; an
					// empty result falls back to the app-name message.
					caption = formatNowPlaying(playlist.getCurrentItem());
				}
				String msg = caption.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : caption;
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(share);
			}
			handled = true;
			break;
		default:
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}


	/**
	 * The visible list position, playlist state and current index are committed on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();

		retainingInstance = false;
	}


	/**
	 * Checks the submenu entry that matches each persisted mode, so the menu reflects preferences
	 * rather than the playlist field. An unexpected repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subMI = menu.findItem(R.id.shuffle_mode);
		if (subMI != null)
		{
			SubMenu subMenu = subMI.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		subMI = menu.findItem(R.id.repeat_mode);
		if (subMI != null)
		{
			SubMenu subMenu = subMI.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_RINGTONE:
			// An empty grantResults, as when the request is interrupted, sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackSound(pendingTrackIndex, RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackSound(pendingTrackIndex, NOTIFICATION);
			}
			break;
		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackSound(pendingTrackIndex, ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Whatever the outcome, the pending request ends here.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Only expandable playlists are refreshed on restart. An EXPANDED status expands again, a
	 * SAVED status reloads with the one-day maximum age, and any other status leaves the playlist
	 * as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio158092_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending lookup item is saved so onCreate can tell that dialog 3 was in progress.
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise
		// nothing is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// The START intent with BIND_AUTO_CREATE creates the service if needed; the flags ensure
		// only one bind is outstanding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.gardelio.bassbooster3d.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so starts and stops stay paired.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");
			filter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the connection callback sets service, this shows the no-track state with a
		// disabled seek bar.
		refreshPlayerUi();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio158092_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that is still pending, and both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (serviceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these view references makes the next refresh look the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}


	/**
	 * Listens for the ring sound service's success and error broadcasts; neither currently changes
	 * the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// ringtone set
			}
			else if ("com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(action))
			{
				// ringtone set error
			}
		}
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so events from
	 * another playlist never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.STATE");
				intent.getIntExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState, since valueOf throws for a missing or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// Preparing shows the new title, shows the pause button and resets position to
				// 0:00 before real positions arrive.
				case Preparing:
					if (service != null)
					{
						String s = service.getNowPlayingText();
						setTrackTitle(s);
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and blanks the title unless it already reads the no-track
				// string.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// Paused swaps the buttons and starts the blinking time display; Playing stops the
				// blink after refreshing the bar.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkAnimator != null)
					{
						blinkAnimator.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so each row's state shows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until the seek bar has been looked up.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. While the service is stopped and the
				// title shows something else, the title is blanked instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.gardelio.bassbooster3d.broadcast.ERROR".equals(action))
			{
				// A service error replaces the title with its message; a missing message changes
				// nothing.
				String errMsg = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setTrackTitle(errMsg);
				}
			}
		}
	}


	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * failed load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the one being replaced, so the service switches to the new
				// playlist only if it was not busy with another.
				boolean cleanPlaylist = service != null ? (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)) : false;
				// The persisted shuffle and repeat modes are applied to the loaded playlist,
				// overriding what the file held.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				Playlist pl = Audio158092_PlaylistManager.getLoadedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshTrackList();
					Playlist.PlaylistOrder shuffle = getSavedShuffleMode();
					updateShuffleIcon(shuffle);
					Playlist.RepeatMode repeat = getSavedRepeatMode();
					updateRepeatIcon(repeat);
					// The loaded playlist, now carrying the current modes, is written back to
					// disk.
					savePlaylist();
					if (cleanPlaylist && service != null)
					{
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					refreshPlayerUi();
					if (service != null && isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkAnimator != null)
						{
							blinkAnimator.start();
						}
					}
				}
			}
			else if ("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist to load, so a fresh expansion is requested.
				expandPlaylist();
			}
			else if ("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean cleanPlaylist = service != null ? (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist)) : false;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				Playlist pl = Audio158092_PlaylistManager.getLoadedPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = mode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshTrackList();
					Playlist.PlaylistOrder shuffle = getSavedShuffleMode();
					updateShuffleIcon(shuffle);
					Playlist.RepeatMode repeat = getSavedRepeatMode();
					updateRepeatIcon(repeat);
					// Unlike the loaded case, nothing is saved here, because the expand request
					// already asks the manager to save afterwards.
					if (cleanPlaylist && service != null)
					{
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returns no playlist.
				stopRefreshSpinner();
			}
			else if ("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error has a visible effect, stopping the spinner; save and
				// load errors are ignored.
				String statusString = intent.getStringExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
	{
		// A primary color of -1 leaves the control panel background unchanged.
		if (colorPrimary != -1)
		{
			// save primary color for controls panel
			toolbarColor = colorPrimary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccent);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	private void applyThemeColors(int colorAccent)
	{
		// -1 means: take the color from the toolbar theme
		if (colorAccent == -1)
		{
			// Icons take the toolbar theme's primary text color. When the theme attribute resolves
			// to 0, activeIconColor keeps its previous value.
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				colorAccent = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				activeIconColor = colorAccent;
			}
		}
		else
		{
			activeIconColor = colorAccent;
		}
		// The inactive color falls back to the active color unless the toolbar theme supplies a
		// secondary text color.
		inactiveIconColor = activeIconColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeIconColor);
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null)
		{
			label.setTextColor(activeIconColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null)
		{
			label.setTextColor(activeIconColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
		{
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null)
		{
			img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when a mode is on.
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null)
		{
			label.setTextColor(activeIconColor);
		}
	}


	/**
	 * A null uri is never new. While lastHtml is null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}


	/**
	 * True only when the cache service is bound, the name is non-empty, and the file at the cache
	 * service's path for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}


	/**
	 * Hands pl to the service while keeping the service's current track. If the service's playlist
	 * is the same one but differs in content, the current track is found in pl, first by item and
	 * then by uri. For example, a track at index 2 in the old list that sits at index 5 in pl
	 * becomes index 5.
	 */
	private void syncServicePlaylist(Playlist pl)
	{
		if (service != null && pl != null)
		{
			Playlist plservice = service.getPlaylist();
			if (plservice != null)
			{
				Playlist.empty();
				if (!plservice.matches(playlist))
				{
					// When the service plays a different playlist altogether, nothing is changed
					// and the service keeps its playlist.
					if (!plservice.isSamePlaylist(pl))
					{
						return;
					}
					// The service's own index is trusted only if it still points at the item the
					// service reports as current.
					int index = plservice.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(plservice.getItem(index), service.getCurrentItem()))
					{
						AudioItem aitem = service.getCurrentItem();
						if (aitem != null)
						{
							index = pl.indexOf(aitem);
							if (index == -1)
							{
								index = pl.indexOfUri(aitem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that cannot be found (-1) leaves pl's current index as it was.
					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a playlist, even when the
				// contents already matched.
				pl.state = service.getState();
			}
			service.setPlaylist(pl);
			service.startIndex = 0;
		}
	}


	/**
	 * Builds the share text from an item. For title "Song", artist "A" and year "1999", with no
	 * album, the text is "Song (A, 1999)". A shareable uri is appended after a space, a missing
	 * title falls back to the uri, and the result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String str = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// present, and present parts are joined with ", " in that order.
				if (gotArtist || gotAlbum || gotYear)
				{
					StringBuilder line2 = new StringBuilder();
					line2.append(title).append(" (");
					if (gotArtist)
					{
						line2.append(artist);
						if (gotAlbum)
						{
							line2.append(", ").append(album);
						}
						if (gotYear)
						{
							line2.append(", ").append(year);
						}
					}
					else if (gotAlbum)
					{
						line2.append(album);
						if (gotYear)
						{
							line2.append(", ").append(year);
						}
					}
					else if (gotYear)
					{
						line2.append(year);
					}
					line2.append(")");
					title = line2.toString();
				}
				if (item.hasShareableUrl())
				{
					str = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					str = title;
				}
			}
			else
			{
				String caption = item.uri;
				if (caption != null && caption.length() > 0)
				{
					str = item.uri;
				}
			}
		}
		// Even a null item or an empty uri produces the listening_to message, with an empty
		// argument.
		return (Audio158092.this.getString(R.string.listening_to, str));
	}


	/**
	 * Accepts only the three sound types 1, 2 and 4; any other value throws.
	 */
	private String getSoundTypeLabel(int type)
	{
		int resourceId;
		switch (type)
		{
		case RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (Audio158092.this.getString(resourceId));
	}


	/**
	 * Step one of setting a sound: the request is stored first, then a confirm dialog offers the
	 * system write-settings screen for this package. The answer arrives in onActivityResult, while
	 * declining or cancelling clears the stored request.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gardelio.bassbooster3d"));
					startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	/**
	 * Step two: it checks external storage write permission. Once granted, it maps the request
	 * code to a sound type and clears the pending request. Otherwise it asks for the permission,
	 * reusing the request code so onRequestPermissionsResult can tell which sound was wanted.
	 */
	private void setTrackSoundWithPermission(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, a confirm dialog explains the request first, and
			// only its OK button triggers the permission prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio158092.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The pending fields stay set here; onRequestPermissionsResult reads and then clears
			// them.
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			switch (requestCode)
			{
			case REQUEST_RINGTONE:
				setTrackSound(index, RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setTrackSound(index, NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setTrackSound(index, ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();
	}


	/**
	 * If the refresh item does not exist yet, the request is remembered in progressPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}


	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}


	/**
	 * maxAge is in milliseconds and tells the manager how old a saved playlist file may be.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.LOAD", null, this, Audio158092_PlaylistManager.class);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158092_playlist.json");
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	private void savePlaylist()
	{
		Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.SAVE", null, this, Audio158092_PlaylistManager.class);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158092_playlist.json");
		// The manager saves from its static loaded-playlist slot, so the current playlist is
		// placed there before the SAVE intent starts.
		Audio158092_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	private void expandPlaylist()
	{
		// The expand request goes through the application context.
		Intent intent = new Intent("com.gardelio.bassbooster3d.Audio158092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio158092_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.name = "Audio158092/playlist_628205_617121_158092";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The slot is seeded with an empty playlist carrying name, modes and owner, and the
		// resource array ids below tell the manager which tracks to expand into it.
		Audio158092_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158092_track_files);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158092_track_titles);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158092_track_descriptions);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158092_track_types);
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME", "Audio158092_playlist.json");
		// The manager saves the result itself, which is why the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until an EXPANDED broadcast or an expansion error arrives.
		startRefreshSpinner();
	}


	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local cursor moves even if nothing is then played.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Playback needs the adapter to have an item at the index and the service to be bound;
		// otherwise only the cursor moved.
		AudioItem aitem = adapter != null ? adapter.getItem(index) : null;
		if (aitem != null && service != null)
		{
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes refreshPlayerUi take the title from the service again.
			titleView = null;
			// When not bound yet, the play intent itself is used to bind, and the connection
			// callback then refreshes the bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}


	/**
	 * Attaches or updates the list adapter, scrolls to the position saved by savePlaybackPosition,
	 * then performs any pending auto-play.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio158092));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && service != null)
		{
			boolean cleanPlaylist;
			if (autoPlayTrack >= 0)
			{
				cleanPlaylist = playlist.isSamePlaylist(service.getPlaylist());

				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist; a service playing or paused on this playlist is left alone.
				if (service.isStopped() || (service.isPaused() && !cleanPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The intent's track index is consumed even when it was not played.
				autoPlayTrack = -1;
			}
			else if (needsAutoPlay)
			{
				cleanPlaylist = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || (service.isPaused() && !cleanPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no auto-play pending, needsAutoPlay is left untouched.
				return;
			}
			needsAutoPlay = false;
		}
	}


	/**
	 * True whenever the bound service holds the same playlist as this screen, whatever its
	 * playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()));
	}


	/**
	 * One preferences file holds the persisted shuffle and repeat modes.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.gardelio.bassbooster3d.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Applies the order to both playlists and persists it. The service's copy is shuffled only if
	 * it does not already share order with the local list, so the two stay in the same shuffled
	 * order. commit writes synchronously before the toast shows.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String toast)
	{
		if (playlist != null)
		{
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = service != null ? service.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
			{
				boolean needsShuffle = playlist != null ? !serviceList.sharesOrderWith(playlist) : true;
				if (needsShuffle)
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(order);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}


	private Playlist.PlaylistOrder getSavedShuffleMode()
	{
		Playlist.PlaylistOrder order = null;
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			// The default is SEQUENTIAL, and a stored string must be a PlaylistOrder name because
			// valueOf throws otherwise.
			order = Playlist.PlaylistOrder.valueOf(p.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		if (order == null)
		{
			// Reached only without preferences: the mode then comes from the playlist, then the
			// service, then SEQUENTIAL.
			order = playlist != null ? playlist.order : (service != null ? service.getPlaylistOrder() : Playlist.PlaylistOrder.SEQUENTIAL);
		}
		return order;
	}


	private void updateShuffleIcon(Playlist.PlaylistOrder order)
	{
		ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null)
		{
			switch (order)
			{
			case SEQUENTIAL:
				imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imgButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on keeps the current drawable and only switches to the active tint.
			case SHUFFLE:
				imgButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imgButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * Repeat mode is set on the service and on the local playlist separately, then persisted and
	 * shown like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (service != null)
		{
			service.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}


	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences p = getActivityPreferences();
		if (p != null)
		{
			String s = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}
		if (mode == null)
		{
			mode = playlist != null ? playlist.repeatMode : (service != null ? service.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}


	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			switch (mode)
			{
			case OFF:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			// Repeating one track uses its own drawable, while off and all-tracks share the plain
			// repeat icon and differ only in tint.
			case ONE_TRACK:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// A single Toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Before Android 6.0 there is no runtime settings-write check, so settings are always
	 * writable.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}


	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void setTrackSound(int trackIndex, int type)
	{
		// Without external storage the sound type label goes into the error message.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// A live stream cannot become a sound, and the toast names the wanted type. A ringtone
			// on a device without a phone radio is refused. Any other track goes to
			// SetRingtoneService with its item, folder and type, and the result comes back as a
			// broadcast.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String errMsg = Audio158092.this.getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
						Toast.makeText(Audio158092.this, errMsg, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && type == RINGTONE)
						{
							// no phone radio
							//
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(Audio158092.this, SetRingtoneService.class);
						intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Audio158092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio158092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String errMsg = Audio158092.this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(Audio158092.this, errMsg, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Stores the first fully visible list row, plus the playlist's state and current index when a
	 * playlist exists, in this activity's private preferences.
	 */
	private void savePlaybackPosition()
	{
		int index;

		if (layoutManager == null)
		{
			return;
		}
		// With no fully visible row the result is NO_POSITION, which is stored as 0.
		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and only when the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isplaying)
	{
		boolean showPauseButton = isplaying ? isCurrentPlaylistPlaying() : false;
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Rebuilds the control bar from the service. With the service on this playlist it enables
	 * seeking and sets duration, position and title; otherwise it resets everything to the
	 * no-track state and redraws the list.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (service != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (service.isTrackLoaded())
				{
					seekBar.setMax(service.getDuration());
					// The title is taken from the service only when the bar has no known title or
					// shows the no-track string, so an error message stays in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String s = service.getNowPlayingText();
						setTrackTitle(s);
					}
					int position = service.getCurrentPosition();
					String time;
					// A position or duration of -1 means unknown and is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					position = service.getDuration();
					if (position != -1)
					{
						time = TimeFormatter.format(position);
					}
					else
					{
						time = "0:00";
					}
					setTotalTimeText(time);
					// While playing, progressUpdater is scheduled to run once per second.
					if (service.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh. Only user drags act, and the seek
				// reaches the service only while it still holds this playlist, though the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (!fromUser || service == null)
						{
							return;
						}
						if (isCurrentPlaylistPlaying())
						{
							service.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			}
			else
			{
				// The list is redrawn so rows drop any playing state.
				RecyclerView.Adapter adapter;

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the seek bar once per second and reschedules itself only while the service is playing.
	 * A pause, or onStop clearing seekBar, ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (service == null || seekBar == null)
			{
				return;
			}
			int pos = service.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (service.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	/**
	 * The blink stops only once the time view is known, and the view is left visible.
	 */
	private void stopTitleBlink()
	{
		if (blinkAnimator != null && currentTimeView != null)
		{
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void setTrackTitle(String title)
	{
		// statusText keeps the title even while the view is missing; it is saved in the bundle and
		// checked when later titles are chosen.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}


	/**
	 * Reconciles the cache service's records with the files on disk and with playback, item by
	 * item, and reports whether anything changed so onPostExecute can redraw the list. A cancelled
	 * task stops between items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio158092 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Network permissions are read once per run and applied to every item.
				boolean cachingEnabled = NetworkUtils.isCacheAllowed();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				if (activity.service != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
					// When the service plays another playlist, isCurrent is only ever used
					// together with isCurrentPlaylist, so no item is treated as current.
					AudioItem currentTrack = isCurrentPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem aitem = activity.playlist.getItem(i);
						if (aitem != null)
						{
							String url = aitem.uri;
							boolean isCurrent = aitem.isSameAs(currentTrack);
							if (activity.cacheService.isTracked(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								// A record marked saved whose file is gone, or whose caching is
								// disallowed, is marked unsaved. A DOWNLOADED record not yet
								// marked saved becomes saved if its file exists and caching is
								// allowed, or is reset to NONE.
								if (item.downloaded)
								{
									if (!(cachingEnabled && activity.isCachedFileAvailable(item.fileName)))
									{
										activity.cacheService.setItemSaved(url, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemSaved(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued items start downloading when auto-download is allowed.
								// Items still marked playing or streaming that are not the
								// service's current track are set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (aitem.isCacheable() && !aitem.type.isLiveStream())
									{
										activity.cacheService.downloadItem(aitem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// color current track's state
							//
							if (isCurrentPlaylist && isCurrent)
							{
								if (activity.service.isPlaying())
								{
									// The current track is tagged STREAMING or PLAYING while the
									// service plays, and PAUSED while it is paused.
									activity.cacheService.setItemStatus(url, activity.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.service.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the file reconciliation runs; playback
					// states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem aitem = activity.playlist.getItem(i);
						if (aitem != null)
						{
							String url = aitem.uri;
							if (activity.cacheService.isTracked(url))
							{
								CacheItem item = activity.cacheService.getItem(url);
								// Saved records whose file still exists are skipped, and so are
								// records in any state but DOWNLOADED; every other tracked item
								// counts as changed.
								if (item.downloaded)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										continue;
									}
									activity.cacheService.setItemSaved(url, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(item.fileName))
									{
										activity.cacheService.setItemSaved(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The change flag is boxed because the raw AsyncTask returns Object.
			return new Boolean(changed);
		}


		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean) o;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
