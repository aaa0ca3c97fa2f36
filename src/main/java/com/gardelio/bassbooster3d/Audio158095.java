/*
 * Shows one fixed playlist as a scrolling track list with a player control bar, and drives
 * playback through the bound AudioService by sending it start intents. Playback news comes back as
 * local broadcasts, which update the seek bar, the title, the play and pause buttons and the list
 * rows. The playlist is either built straight from resource arrays or, when it can be expanded,
 * loaded from or expanded into a JSON file by Audio158095_PlaylistManager, which answers with its
 * own broadcasts. Per-track context menus set ringtones, notification or alarm sounds after a
 * write-settings then storage-permission chain, share text, manage cached downloads, or look up
 * track info in background tasks shown in two managed dialogs. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves the playlist, so every service call
 * must tolerate a null audioService.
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the control bar buttons and receives row taps and row
 * context-menu requests from AudioListAdapter, so all three entry points meet in this class and
 * share the playlist and audioService fields.
 */
public class Audio158095 extends AndromoActivity implements
      android.view.View.OnClickListener, AudioListAdapter.ItemClickListener,
      AudioListAdapter.ContextMenuListener {
   private static boolean loggingEnabled = true;
   /**
    * Used as the builder name both in onCreate and in expandPlaylist, so a playlist built from
    * resources and one expanded by the manager carry the same name.
    */
   private static final String PLAYLIST_TITLE = "Audio158095/playlist_628205_617121_158095";
   /**
    * Group ids for the row context menu. Values 1 to 3 also serve as runtime-permission request
    * codes in requestStoragePermissionThenSetRingtone, and onRequestPermissionsResult switches on
    * them to know which sound type was wanted.
    */
   private static final int CONTEXTMENU_RINGTONE = 1;
   private static final int CONTEXTMENU_NOTIFICATIONSOUND = 2;
   private static final int CONTEXTMENU_ALARMSOUND = 3;
   private static final int CONTEXTMENU_SHARE = 4;
   private static final int CONTEXTMENU_TRACKINFO = 6;
   /**
    * Further context-menu group ids for cache actions, handled in onContextItemSelected; their
    * values 11 to 19 stay apart from the 1 to 6 range above, so one switch on the group id can
    * serve both sets.
    */
   private static final int CACHE_DOWNLOAD_AND_PLAY = 11;
   private static final int CACHE_DOWNLOAD = 12;
   private static final int CACHE_CANCEL_DOWNLOAD = 13;
   private static final int CACHE_PLAY = 14;
   private static final int CACHE_PLAY_NOW = 15;
   private static final int CACHE_PAUSE = 16;
   private static final int CACHE_STOP = 17;
   private static final int CACHE_RESTART = 18;
   private static final int CACHE_DELETE = 19;
   /**
    * Managed-dialog ids for showDialog and onCreateDialog; they live in a separate id space from
    * the menu groups, so DIALOG_TRACKINFO sharing the value 2 with CONTEXTMENU_NOTIFICATIONSOUND
    * causes no clash.
    */
   private static final int DIALOG_TRACKINFO = 2;
   private static final int DIALOG_LOOKUP_TRACKINFO = 3;
   /**
    * Bundle key under which the control bar title is saved and restored.
    */
   private static final String STATUS_TEXT = "StatusText";
   /**
    * Activity-result code for the system write-settings screen; onActivityResult only acts on this
    * code and passes everything on to the base class.
    */
   private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

   /**
    * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE enum names. It is a
    * different store from getPreferences(MODE_PRIVATE), which savePlaybackPosition and
    * refreshPlaylistAdapter use for the list scroll index.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.gardelio.bassbooster3d.AudioActivity",
            MODE_PRIVATE);
   }

   /**
    * Asks the playlist manager service to read Audio158095_playlist.json. The argument travels as
    * the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
    * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
    * PlaylistManagerReceiver.
    */
   private void loadPlaylistFile(long minAge) {
      Intent load = new Intent(
            "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.action.LOAD", null,
            this, Audio158095_PlaylistManager.class);
      load.putExtra("com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
            "Audio158095_playlist.json");
      load.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.MAX_AGE_MILLISECS",
            minAge);
      startService(load);
   }

   // Interface ItemClickListener
   @Override
   public final void onItemClicked(int position) {
      if (position < 0) {
         return;
      }
      playTrackAt(position);

      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the name from a fixed word: "Audio" lowercased plus "_event" gives "audio_event".
    */
   static private String analyticsEventName() {
      String itemName = new StringBuilder("Audio").toString();
      itemName = itemName.toLowerCase() + "_event";
      return itemName;
   }

   /**
    * Reassigned from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // Interface ContextMenuListener
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {

      if ((playlist != null) && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENU_TRACKINFO, position, 0,
                  R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(CONTEXTMENU_RINGTONE, position, 0,
                  R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(CONTEXTMENU_NOTIFICATIONSOUND, position, 0,
                  R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(CONTEXTMENU_ALARMSOUND, position, 0,
                  R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(CONTEXTMENU_SHARE, position, 0,
                  R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio158095_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @SuppressWarnings("SameReturnValue")
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable() {
      return sParentResolver.isReachable(this, "material");
   }

   @SuppressWarnings("SameReturnValue")
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Remember which sound type and which track a ringtone request is for, across the
    * write-settings screen and the permission dialog. The value -1 means no request is pending;
    * every deny, cancel or completion path resets both.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;

   /**
    * The result code from the write-settings screen is not used; the permission is checked again
    * with canWriteSettings. When it is now granted and a request is still pending, the chain moves
    * on to the storage-permission step; otherwise the pending pair is cleared. The base class
    * always sees the result as well.
    */
   @Override
   protected void onActivityResult(
         int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case (REQUEST_MANAGE_WRITE_SETTINGS):
            if (canWriteSettings()) {
               if ((permissionRequestCode != -1) &&
                     (permissionTrackIndex != -1)) {
                  requestStoragePermissionThenSetRingtone(
                        permissionRequestCode, permissionTrackIndex);
               }
            } else {
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the control bar buttons by view id. Null views are ignored. All playback commands
    * go to the service as start intents whose action strings come from the service itself.
    */
   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }
      int viewId = v.getId();
      // Play hands this activity's playlist to the service and starts from the playlist's current
      // index; for example, a current index of 3 sends TRACK_INDEX 3, and with no playlist it
      // sends 0.
      if (viewId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            String action = audioService.getPlayAction();
            Intent intent = new Intent(
                  action, null, this, audioService.getClass());
            int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX",
                  trackIndex);
            intent.putExtra(
                  "com.gardelio.bassbooster3d.extra.PLAYER_TYPE",
                  0);
            startService(intent);

            analyticsEventName();
            getActivityTitleForAnalytics();
         }
      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            String action = audioService.getPauseAction();
            Intent intent = new Intent(
                  action, null, this, audioService.getClass());
            startService(intent);
         }
      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            String action = audioService.getStopAction();
            Intent intent = new Intent(
                  action, null, this, audioService.getClass());
            startService(intent);
         }
      } else if (viewId == R.id.prev) {
         if (isPlayingThisPlaylist()) {
            String action = audioService.getPreviousAction();
            Intent intent = new Intent(
                  action, null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.next) {
         if (isPlayingThisPlaylist()) {
            String action = audioService.getNextAction();
            Intent intent = new Intent(
                  action, null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
      } else if (viewId == R.id.indicator_shuffle) {
         Playlist.PlaylistOrder order = getShuffleMode();
         if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
            order = Playlist.PlaylistOrder.SHUFFLE;
            setPlaylistMode(order,
                  getString(R.string.audio_shuffle_is_on));
         } else {
            order = Playlist.PlaylistOrder.SEQUENTIAL;
            setPlaylistMode(order,
                  getString(R.string.audio_shuffle_is_off));
         }
      } else if (viewId == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode,
                     getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode,
                     getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode,
                     getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /**
    * The group id picks the action and the item id is the track index set in
    * onCreateItemContextMenu; an item id of -1 carries no track, so the base class handles it.
    * Most cases return true directly, so the event counts as handled even when the matching allow
    * flag is off or nothing is found.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == -1) {
         return super.onContextItemSelected(item);
      }
      int groupId = item.getGroupId();
      switch (groupId) {
         // For the three sound types, write-settings access is needed first. When it is already
         // granted the chain skips to the storage permission; otherwise the user is sent to the
         // system screen and onActivityResult resumes the chain.
         case CONTEXTMENU_RINGTONE:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSetRingtone(
                        CONTEXTMENU_RINGTONE, itemId);
               } else {
                  requestWriteSettingsThenSetRingtone(
                        CONTEXTMENU_RINGTONE, itemId);
               }
            }
            return true;
         case CONTEXTMENU_NOTIFICATIONSOUND:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSetRingtone(
                        CONTEXTMENU_NOTIFICATIONSOUND, itemId);
               } else {
                  requestWriteSettingsThenSetRingtone(
                        CONTEXTMENU_NOTIFICATIONSOUND, itemId);
               }
            }
            return true;
         case CONTEXTMENU_ALARMSOUND:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSetRingtone(
                        CONTEXTMENU_ALARMSOUND, itemId);
               } else {
                  requestWriteSettingsThenSetRingtone(
                        CONTEXTMENU_ALARMSOUND, itemId);
               }
            }
            return true;
         case CONTEXTMENU_TRACKINFO:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(itemId);
               if (audioItem != null) {
                  pendingItem = audioItem;
                  showDialog(DIALOG_LOOKUP_TRACKINFO);
               }
            }
            return true;
         // Share sends plain text through ACTION_SEND. A missing playlist or item shows a toast
         // and leaves sendIntent null, so no chooser starts.
         case CONTEXTMENU_SHARE:
            if (shareAllowed) {
               Intent sendIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     String shareText = buildNowPlayingText(audioItem);
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                              AppInfo.getAppName(this, accentColor));
                     }
                     sendIntent = new Intent(
                           android.content.Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(
                           android.content.Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
               }
               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }
            return true;
         // Only cacheable, non-live items are downloaded. The play intent carries everything
         // AudioService needs to start this track on its own after the download: track index,
         // playlist id, manager action prefix, title, and a PendingIntent that reloads the
         // playlist file. That play intent is wrapped in autoplayIntent and handed to the cache
         // service together with the download.
         case CACHE_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               AudioItem downloadItem = playlist.getItem(itemId);
               if (downloadItem != null && downloadItem.isCacheable() &&
                     !downloadItem.type.isLiveStream()) {
                  // The system treats PendingIntents that differ only in extras as the same, so
                  // each one here gets its own request code from IdGenerator. This keeps one from
                  // replacing another pending one for the same service.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = playlist;
                  String title = downloadItem.title;
                  Intent play = new Intent(
                        "com.gardelio.bassbooster3d.audio.action.PLAY",
                        null, this, AudioService.class);
                  play.putExtra("com.gardelio.bassbooster3d.extra.TRACK_INDEX", itemId);
                  play.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     play.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_ID",
                           currentPlaylist.id);
                  }
                  play.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio158095_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     play.putExtra("com.gardelio.bassbooster3d.extra.TITLE", title);
                  }
                  Intent load = Audio158095_PlaylistManager.createLoadIntent(this,
                        "Audio158095_playlist.json");
                  play.putExtra("com.gardelio.bassbooster3d.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), load, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, play, 0);
                  // A null PendingIntent means the play request cannot be passed on, so the user
                  // is told and no download starts.
                  if (autoplayIntent == null) {
                     Toast.makeText(this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     return true;
                  }
                  if (audioCacheService != null) {
                     audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                  } else {
                     Intent download = new Intent(
                           "com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     download.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                           downloadItem.uri);
                     download.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", true);
                     download.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT",
                           autoplayIntent);
                     startService(download);
                  }
                  // This break, like the one in the play cases, leaves the switch and ends at the
                  // trailing return true below instead of returning here.
                  break;
               }
            }
            return true;
         // Queues a plain download with no autoplay; the bound service is called directly when
         // present, otherwise an intent with AUTOPLAY false is sent. Live streams and
         // non-cacheable items are skipped.
         case CACHE_DOWNLOAD:
            if (playlist != null) {
               AudioItem queueItem =
                     playlist.getItem(itemId);
               if (queueItem != null && queueItem.isCacheable() &&
                     !queueItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService
                           .downloadItem(queueItem.uri);
                     return true;
                  }
                  Intent download = new Intent(
                        "com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                        queueItem.uri);
                  download.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
                  startService(download);
                  return true;
               }
            }
            return true;
         // Cancelling works only through the bound cache service; there is no intent fallback as
         // in the download cases.
         case CACHE_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
               AudioItem cancelItem = playlist.getItem(itemId);
               if (cancelItem != null) {
                  audioCacheService.cancelDownload(cancelItem.uri);
               }
            }
            return true;
         // Both play entries go through playTrackAt, which sets the index and starts playback.
         case CACHE_PLAY:
         case CACHE_PLAY_NOW:
            playTrackAt(itemId);
            break;
         // Pause and stop act only when the chosen row is the current track of the very playlist
         // the service holds, so a menu on another row does not pause unrelated playback. Autoplay
         // is switched off first.
         case CACHE_PAUSE:
            if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               String action = audioService.getPauseAction();
               Intent intent = new Intent(
                     action, null, this,
                     audioService.getClass());
               startService(intent);
            }
            return true;
         case CACHE_STOP:
            if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               String action = audioService.getStopAction();
               Intent intent = new Intent(
                     action, null, this,
                     audioService.getClass());
               startService(intent);
            }
            return true;
         // Restart rewinds the service to 0 when the row is the current track, and in every case
         // resets the stored cache progress for that URI to 0 when the cache service is bound. The
         // rows are redrawn only when one of these changes happened.
         case CACHE_RESTART:
            if (audioService != null && playlist != null) {
               boolean needsRefresh = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(itemId), 0);
                  }
                  needsRefresh = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                  needsRefresh = true;
               }
               if (needsRefresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         // Removes the cached copy, through the bound service when present, otherwise with a
         // DELETE intent.
         case CACHE_DELETE:
            if (playlist != null) {
               AudioItem deleteItem =
                     playlist.getItem(itemId);
               if (deleteItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService
                           .deleteItem(deleteItem.uri);
                     return true;
                  }
                  Intent delete = new Intent(
                        "com.gardelio.bassbooster3d.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                  delete.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI",
                        deleteItem.uri);
                  startService(delete);
               }
            }
            return true;
         default:
            return super.onContextItemSelected(item);
      }
      // Reached only from the download-and-play and play cases, which break out of the switch.
      analyticsEventName();
      getActivityTitleForAnalytics();
      return true;
   }

   /**
    * Before API 23 (M) the write-settings permission is granted at install, so only newer releases
    * ask Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; back or an
    * outside tap goes to onCancel instead, so callers reset their pending state in both places.
    */
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener onClick,
                                     DialogInterface.OnCancelListener onCancel) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel).create().show();
   }

   /**
    * Stores the pending type and track, then explains why settings access is needed. OK opens the
    * system write-settings screen for this package with REQUEST_MANAGE_WRITE_SETTINGS; Cancel or
    * dismissing the dialog clears the pending pair.
    */
   private void requestWriteSettingsThenSetRingtone(
         int ringtoneType, int trackIndex) {
      permissionRequestCode = ringtoneType;
      permissionTrackIndex = trackIndex;
      DialogInterface.OnClickListener onDialogItemClick = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse(
                        "package:com.gardelio.bassbooster3d"));
                  startActivityForResult(intent,
                        REQUEST_MANAGE_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
            }
         }
      };
      DialogInterface.OnCancelListener onDialogCancel =
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            };
      showPermissionDialog(
            getString(
                  R.string.write_settings_permission_request),
            onDialogItemClick, onDialogCancel);
   }

   /**
    * Second step of the chain. The menu constant doubles as the permission request code so
    * onRequestPermissionsResult can tell which sound type to set. When storage access is already
    * granted, the constant is mapped to a RingtoneManager type, for example CONTEXTMENU_ALARMSOUND
    * (3) becomes TYPE_ALARM, and the pending pair is cleared.
    */
   private void requestStoragePermissionThenSetRingtone(int ringtoneType,
                                                        int trackIndex) {
      permissionRequestCode = ringtoneType;
      permissionTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale is due, the request is made only after the user
         // presses OK in the explanation dialog; otherwise it is made at once.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener onDialogItemClick = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat
                              .requestPermissions(
                                    Audio158095.this,
                                    new String[]{Manifest
                                          .permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                  }
               }
            };
            DialogInterface.OnCancelListener onDialogCancel =

                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                     }
                  };
            showPermissionDialog(
                  getString(
                        R.string.file_save_permission_request),
                  onDialogItemClick, onDialogCancel);
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest
                        .permission.WRITE_EXTERNAL_STORAGE},
                  ringtoneType);
         }
         // The request is now in the system's hands; onRequestPermissionsResult finishes the work
         // and clears the pending pair.
         return;
      } else {
         switch (ringtoneType) {
            case CONTEXTMENU_RINGTONE:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case CONTEXTMENU_NOTIFICATIONSOUND:
               setRingtone(
                     trackIndex,
                     RingtoneManager.TYPE_NOTIFICATION);
               break;
            case CONTEXTMENU_ALARMSOUND:
               setRingtone(
                     trackIndex,
                     RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   /**
    * Maps a RingtoneManager type to its display label for toasts. Any other value throws
    * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      String ringtoneTypeLabel;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeLabel = getString(
                  R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeLabel = getString(
                  R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeLabel = getString(
                  R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return ringtoneTypeLabel;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index with an item, not a live
    * stream, and a phone radio when the type is a ringtone. Each failure shows its own toast. On
    * success SetRingtoneService gets the item, the playlist folder and the type; its outcome comes
    * back as a RINGTONE_SET or ERROR broadcast.
    */
   private void setRingtone(int trackIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  String ringtoneTypeLabel = getRingtoneTypeLabel(
                        ringtoneType);
                  Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, ringtoneTypeLabel),
                        Toast.LENGTH_LONG).show();
               } else if (!isPhoneAvailable() && (ringtoneType ==
                     RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this,
                        SetRingtoneService.class);
                  intent.putExtra(
                        "com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra(
                        "com.gardelio.bassbooster3d.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                  intent.putExtra(
                        "com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this,
                     R.string.error_could_not_get_selected_item,
                     (Toast.LENGTH_LONG)).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      } else {
         String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
         Toast.makeText(this, getString(
               R.string.unable_to_set_no_external_storage, ringtoneTypeLabel),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * True when no TelephonyManager is returned or the phone type is anything other than
    * PHONE_TYPE_NONE; for example a GSM device gives true and a device without a radio gives
    * false.
    */
   private boolean isPhoneAvailable() {
      TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
      if ((tm == null) ||
            (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
         return true;
      }
      return false;
   }

   /**
    * Reuses one Toast instance and only changes its text, so quick repeated taps update the
    * message in place. Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Sets up the screen in order: control bar, buttons, list, restored state, autoplay extra, then
    * the playlist itself, ads and the toolbar colours. The playlist is either requested from the
    * manager service or built here; the service connection and receivers are set up later, in
    * onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio158095_activity_title);
      // With the inflated id set to NO_ID the inflated layout keeps the id from its own file; if
      // inflation returns null the stub is hidden.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
      // updates skip a full relayout.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // -1 marks the accent colour as not yet known.
      if (accentColor == -1) {
         accentColor = AppInfo.getAccentColor(this);
      }

      boolean isShowingTrackInfo = false;
      // Restores track-info dialog state and menu progress flags after recreation. A saved
      // pendingItem means a lookup was running, which counts as showing track info for the
      // playlist age chosen below.
      if (savedInstanceState != null) {
         isShowingTrackInfo = savedInstanceState
               .getBoolean("ShowingTrackInfo");
         showingTrackInfo = isShowingTrackInfo;
         lastBadHtml =
               savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState
               .getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            isShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState
               .getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState
               .getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState
               .getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState
               .getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState
               .getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState
               .getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState
               .getInt("TrackInfoScrollY", 0);
         // The saved title is put back on the control bar at once, before the service connects.
         statusText = savedInstanceState.getString(STATUS_TEXT);

         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady =
               savedInstanceState
                     .getBoolean("StartProgressWhenActionReady");
         needRefreshAction =
               savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
               savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // An AutoPlayTrack extra of 0 or more asks for that track to start once both playlist and
      // service are ready; -1 means no request. refreshPlaylistAdapter or onServiceConnected
      // consumes it.
      Intent intent = getIntent();
      if (intent != null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      // Only starts new playlist work when the manager is idle. An expandable playlist is loaded
      // from file, with a one-day maximum age normally and 0 when track info was showing before
      // recreation. Otherwise the playlist is built straight from the four resource arrays with
      // the saved shuffle and repeat modes and put into the list.
      if (!Audio158095_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio158095_track_types, R.array.Audio158095_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;
            long minAge = ((!showingTrackInfo && !isShowingTrackInfo) ? 86400000L : 0L);
            loadPlaylistFile(minAge);
         } else {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.name = PLAYLIST_TITLE;
            builder = builder.fromResources(this, R.array.Audio158095_track_files,
                  R.array.Audio158095_track_titles,
                  R.array.Audio158095_track_descriptions,
                  R.array.Audio158095_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.order = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();
            refreshPlaylistAdapter();
         }
      } else {
         // While the manager is busy, only a fresh start works out whether the playlist is
         // expandable, and the refresh spinner is shown if an expansion is running.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio158095_track_types,
                  R.array.Audio158095_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio158095_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, layout);
      // The current display rotation is recorded in displayRotation.
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 selects the theme's own toolbar text colours until onToolbarSwatchReady supplies an
      // accent colour.
      applyToolbarTheme(-1);
   }

   /**
    * Creates the two managed dialogs. The track-info dialog clears showingTrackInfo on OK or
    * cancel so it is not restored after recreation. Cancelling the lookup progress dialog cancels
    * the running task and removes the dialog, so the next showDialog builds a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACKINFO: {
            LayoutInflater inflater = LayoutInflater
                  .from(this);
            trackInfoView = inflater.inflate(
                  R.layout.audio_track_info, null);
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            return dialog;
         }
         case DIALOG_LOOKUP_TRACKINFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(
                  getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_LOOKUP_TRACKINFO);
                  }
               }
            });
            return dialog;
         }
      }
      return super.onCreateDialog(id);
   }

   /**
    * Compared by isNewHtml and saved under the "LastBad7Html" key.
    */
   volatile String lastBadHtml;
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
    */
   private boolean retainedForConfigChange;

   /**
    * The share item is shown as an action only when shareMenuVisible, otherwise removed. The
    * refresh item is kept only when the playlist can be refreshed, and its reference is stored so
    * showRefreshAction can expand it; a spinner requested before the menu existed starts here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      boolean result;
      if (shareMenuVisible) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      result = super.onCreateOptionsMenu(inflater, menu, false);
      return result;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadAd(this, layout);
   }

   @Override
   protected void onDestroy() {
      // Cancels a running track-info lookup so it does not report back to a destroyed activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options menu; anything not claimed here goes to the base class. Refresh saves the
    * list position and re-expands the playlist. The repeat items need a playlist before they count
    * as handled; the shuffle items are not marked handled and so also reach the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(mode, null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_on:
            if (true) {
               Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
               setPlaylistMode(order, null);
            }
            break;
         case R.id.shuffle_mode_off:
            if (true) {
               Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
               setPlaylistMode(order, null);
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // Share prefers the service's now-playing text, skipped when it equals the no_track
         // string, and appends the item URL when it is shareable; for example title X with a URL
         // gives the listening_to text for X, a space, then the URL. Without a loaded track it
         // falls back to the playlist's current item, and an empty result becomes the listening_to
         // text with the app name.
         case R.id.share:
            String shareText = "";
            if ((audioService != null) && audioService.isTrackLoaded()) {
               String title = audioService.getNowPlayingText();
               if (title != null && (title.length() > 0) &&
                     !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem item1 = audioService.getCurrentItem();
               if ((item1 != null) && item1.hasShareableUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += item1.uri;
               }
            } else {
               if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  AudioItem item1 = playlist.getCurrentItem();
                  shareText = buildNowPlayingText(item1);
               }
            }
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to,
                     AppInfo.getAppName(this, accentColor));
            }
            Intent sendIntent = new Intent(
                  android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
                  android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      if (handled) {
         return true;
      }
      boolean result = super.onOptionsItemSelected(item);
      if (result) {
         return true;
      }
      return false;
   }

   /**
    * Applies a repeat mode to the service and the local playlist, updates the icon and saves the
    * enum name that getRepeatMode later reads back with valueOf. Callers pass null text to change
    * the mode without a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String text) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", mode.name());
            edit.commit();
         }
      }
      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }

   /**
    * Sets the order on the local playlist and reshuffles it. The service's playlist is reshuffled
    * only when sharesOrderWith reports that it does not already share the local playlist's order.
    * The choice is saved as PLAYLIST_MODE and shown on the shuffle indicator.
    */
   private void setPlaylistMode(Playlist.PlaylistOrder order, String text) {
      if (playlist != null) {
         playlist.order = order;
         if (order == Playlist.PlaylistOrder.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist()
            : null;
      if (currentPlaylist != null) {
         currentPlaylist.order = order;
         if (order == Playlist.PlaylistOrder.SHUFFLE) {
            if ((playlist != null) ? !currentPlaylist.sharesOrderWith(playlist) : true) {
               currentPlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(order);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", order.name());
            edit.commit();
         }
      }
      if (text != null && text.length() > 0) {
         showToast(text);
      }
   }

   @Override
   protected void onPause() {
      // Saves the list scroll position and the player state each time the activity leaves the
      // foreground.
      super.onPause();
      savePlaybackPosition();
      retainedForConfigChange = false;
   }

   /**
    * Fills a dialog before each showing. For the track-info dialog every section (artist, album,
    * year, stream details, description) shows its heading, divider and text only when its value is
    * non-empty, and hides all three otherwise. For the lookup dialog it starts the background task
    * that fetches the info.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACKINFO) {
         if (showingTrackInfo && (trackInfoView != null)) {
            View childView;
            TextView view = (TextView) trackInfoView.findViewById(
                  R.id.title_text);
            if (view != null) {
               view.setText(((trackInfoTitle != null) &&
                     (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }
            childView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (childView != null) {
                  childView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoArtist);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (childView != null) {
                  childView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            childView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (childView != null) {
                  childView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoAlbum);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (childView != null) {
                  childView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            childView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (childView != null) {
                  childView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoYear);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (childView != null) {
                  childView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            childView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (childView != null) {
                  childView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoShoutcast);
                  view.setVisibility(View.VISIBLE);
               }
            } else {
               if (childView != null) {
                  childView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            childView = trackInfoView.findViewById(
                  R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(
                  R.id.description_text);
            if ((trackInfoDescription != null) &&
                  (trackInfoDescription.length() > 0)) {
               if (childView != null) {
                  childView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (view != null) {
                  view.setText(trackInfoDescription);
                  view.setVisibility(View.VISIBLE);
                  final ScrollView scroll = (ScrollView) trackInfoView
                        .findViewById(R.id.scrollview);
                  if (scroll != null) {
                     // The scroll is posted so it runs after the dialog has laid out its text;
                     // scrolling earlier would be cut short by the not yet measured content.
                     scroll.post(new Runnable() {
                        @Override
                        public void run() {
                           scroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (childView != null) {
                  childView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
            }
            return;
         }
      } else if (id == DIALOG_LOOKUP_TRACKINFO) {
         // Picks a lookup by item type. Live streams use ListingTask unless their URL equals
         // lastBadHtml, in which case empty info is shown at once. Assets are read through a file
         // descriptor, and other items use CacheTask. Each running task is kept in pendingTask so
         // cancelling the dialog can stop it.
         final AudioItem item = pendingItem;
         if (item != null) {
            boolean isWeb = item.type
                  .isLiveStream();
            if (isWeb) {
               if (isNewHtml(item.uri)) {
                  pendingItem = item;
                  ListingTask task = new ListingTask(new Audio158095_TrackLoadListener(this, item));
                  pendingTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  TrackInfo trackInfo = TrackInfo.empty();
                  showTrackInfo(
                        item, trackInfo);
               }
            } else {
               pendingItem = item;
               if (item.isAsset()) {
                  AssetMetadataTask task =
                        new AssetMetadataTask(
                              new Audio158095_TrackInfoCallback(this, item));
                  pendingTask = task;
                  try {
                     // Asset paths are joined with the playlist folder; for example folder
                     // "sounds" and uri "a.mp3" open "sounds/a.mp3". With a null or empty folder
                     // the uri is used alone.
                     String url = item.uri;
                     String ringtoneFolder = playlist != null ? playlist.folder : null;
                     if ((ringtoneFolder != null) && !"".equals(ringtoneFolder)) {
                        url = ringtoneFolder + "/" + url;
                     }
                     AssetFileDescriptor afd = getAssets().openFd(url);
                     task.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     pendingTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Audio158095_TrackInfoRunnable(this, item));
                     }
                  }
               } else {
                  CacheTask task = new CacheTask(new Audio158095_TrackInfoCallback(this, item));
                  pendingTask = task;
                  task.execute(new String[]{item.uri});
               }
            }
            return;
         } else {
            if (handler != null) {
               handler.post(new Audio158095_TrackInfoErrorRunnable(this));
            }
         }
      }
   }

   /**
    * Checks the submenu entry that matches the stored shuffle and repeat modes before the menu
    * opens, so the radio marks follow changes made from the control bar.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.PlaylistOrder orderKey = getShuffleMode();
            int itemId = ((orderKey == Playlist.PlaylistOrder.SEQUENTIAL) ?
                  R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            MenuItem subItem = submenu.findItem(itemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode repeatKey = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatKey) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem subItem = submenu.findItem(itemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The saved preference wins, defaulting to OFF when nothing is stored; the playlist, service
    * and OFF fallbacks are used only when no preferences object is returned. A stored name that
    * matches no constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString(
               "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same lookup as getRepeatMode for the playlist order, defaulting to SEQUENTIAL.
    */
   private Playlist.PlaylistOrder getShuffleMode() {
      Playlist.PlaylistOrder orderKey = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         orderKey =
               Playlist.PlaylistOrder.valueOf(
                     prefs.getString("PLAYLIST_MODE",
                           Playlist.PlaylistOrder.SEQUENTIAL.name()));
      }
      if (orderKey == null ) {
         if (playlist != null) {
            orderKey = playlist.order;
         } else if (audioService != null) {
            orderKey = audioService.getPlaylistOrder();
         } else {
            orderKey = Playlist.PlaylistOrder.SEQUENTIAL;
         }
      }
      return orderKey;
   }

   /**
    * The request code is the menu constant passed when asking, so it selects the sound type. An
    * empty grant array, as when the request is interrupted, counts as denied. The pending pair is
    * cleared afterwards on every path, the default one included.
    */
   @Override
   public void onRequestPermissionsResult(
         int requestCode,
         String[] permissions,
         int[] grantResults) {
      switch (requestCode) {
         case CONTEXTMENU_RINGTONE: {
            if ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(permissionTrackIndex,
                     RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case CONTEXTMENU_NOTIFICATIONSOUND: {
            if ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(permissionTrackIndex,
                     RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case CONTEXTMENU_ALARMSOUND: {
            if ((grantResults.length > 0) &&
                  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setRingtone(permissionTrackIndex,
                     RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
                  grantResults);
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   /**
    * When coming back to an expandable playlist, the manager's saved status decides the next step:
    * EXPANDED runs a new expansion, SAVED reloads the file with a one-day maximum age, and any
    * other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.reset();

         PlaylistStatus status = Audio158095_PlaylistManager.readStatus(
               this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(86400000L);
         }
      }
   }

   /**
    * Without a menu item yet, the request is remembered in startProgressWhenReady and carried out
    * by onCreateOptionsMenu; hideRefreshAction clears that flag either way.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the dialog and menu state that onCreate reads back. The scroll offset is read from the
    * live dialog only while it is showing; otherwise the key is not written and onCreate restores
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && (trackInfoView != null)) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   /**
    * Binds AudioService once, with serviceBound and bindPending preventing a second bind while one
    * is in flight; the connection later fills audioService. The three local receivers are
    * registered only when their fields are null, and onStop nulls them, so each start registers
    * exactly once.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !bindPending) {
         bindPending = true;
         String action = "com.gardelio.bassbooster3d.audio.action.START";
         Intent intent = new Intent(
               action, null, this, AudioService.class);
         intent.putExtra("com.gardelio.bassbooster3d.extra.PLAYER_TYPE",
               0);
         bindService(intent, playbackConnection, BIND_AUTO_CREATE);
      }
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(
               "com.gardelio.bassbooster3d.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.gardelio.bassbooster3d.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(
               "com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.gardelio.bassbooster3d.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(
               "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      refreshControls();
   }

   /**
    * Undoes onStart in reverse. The expandable playlist is saved unless the manager is already
    * saving or expanding. A pending bind is unbound too, since bindService registers the
    * connection straight away. Cached seek bar and title views are dropped so they are looked up
    * again, and the spinner is collapsed.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable) {
         if (!Audio158095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound || bindPending) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindPending = false;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(
               audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(
               setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(
               playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      trackTitleView = null;
      seekBar = null;
      hideRefreshAction();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * The playlist itself is not put in the intent; it is handed over through
    * Audio158095_PlaylistManager.setCurrentPlaylist just before the save request starts.
    */
   private void savePlaylistFile() {
      Intent save = new Intent(
            "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.action.SAVE", null,
            this, Audio158095_PlaylistManager.class);
      save.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
            "Audio158095_playlist.json");
      Audio158095_PlaylistManager.setCurrentPlaylist(
            playlist);
      startService(save);
   }

   // Carries the service's current track and state over to the incoming playlist, then hands it to the service.
   private static void showTrackInfoFromReceiver(Audio158095 that, Playlist incoming) {
      // Nothing happens without a service or an incoming playlist. When the service's playlist
      // matches the activity's current one, the index mapping is skipped and only the state is
      // copied.
      if (that.audioService != null && incoming != null) {
         Playlist servicePlaylist = that.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.empty();
            // A service playlist that is neither the current one nor the same as the incoming one
            // belongs to other content, so it is left alone and the incoming list is not handed
            // over.
            if (!servicePlaylist.matches(that.playlist)) {
               if (!servicePlaylist.isSamePlaylist(incoming)) {
                  return;
               }
               // The service's own index is kept only when it still points at the item the service
               // is playing. Otherwise that item is found in the incoming list, first as an item,
               // then by URI; for example index 4 holding another item, with the playing item
               // found at 6 in the incoming list, sets 6.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                     that.audioService.getCurrentItem())) {
                  AudioItem current = that.audioService.getCurrentItem();
                  if (current != null) {
                     index = incoming.indexOf(current);
                     if (index == -1) {
                        index = incoming.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (incoming.isValidIndex(index)) {
                  incoming.setCurrentIndex(index);
               }
            }
            incoming.state = that.audioService.getState();
         }
         that.audioService.setPlaylist(incoming);
         that.audioService.startIndex = 0;
      }
   }

   /**
    * A theme colour of -1 means none, so the control bar keeps its background; the accent colour
    * is applied in every case.
    */
   @Override
   protected void onToolbarSwatchReady(int themeColor, int accentColor) {
      if (themeColor != -1) {
         toolbarColor = themeColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(accentColor);
   }

   /**
    * Works out two icon colours: the on colour is the accent, or the toolbar theme's primary text
    * colour when the accent is -1 and the theme has a toolbar theme attribute, else it keeps its
    * previous value. The off colour is the theme's secondary text colour derived from it. Playback
    * buttons and time texts get the on colour; shuffle and repeat start with the off colour until
    * their indicators are updated.
    */
   private void applyToolbarTheme(int accentColor) {
      if (accentColor == -1) {
         // Use theme default toolbar primary text style for light/dark themes
         int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
               R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            iconColorOn = ThemeUtils.getPrimaryTextColor(ThemeUtils
                  .createThemedContext(this, toolbarThemeId));
         }
      } else {
         iconColorOn = accentColor;
      }
      iconColorOff = iconColorOn;

      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this,
            R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         iconColorOff = ThemeUtils
               .getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                     iconColorOn);
      }

      ImageView image = (ImageView) findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView) findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(iconColorOn);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(iconColorOn);
      }
      image = (ImageView) findViewById(R.id.prev);
      if (image != null) {
         image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView) findViewById(R.id.next);
      if (image != null) {
         image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView) findViewById(R.id.indicator_shuffle);
      if (image != null) {
         image.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView) findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(iconColorOn);
      }
   }

   /**
    * Reconciles the cache service's records with the files on disk and with the service's playback
    * state, row by row, in the background. The activity field must be set before execute, since
    * every step reads through it. It returns whether any record changed so onPostExecute can
    * redraw the list.
    */
   final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
      Audio158095 activity;

      @Override
      protected Boolean doInBackground(Object[] params) {
         boolean updated = false;
         if (activity.playlist != null) {
            if (activity.audioCacheService != null) {
               String url;
               CacheItem cacheItem;
               // When wifi is false, isCached is never consulted and every file counts as missing
               // below.
               boolean wifi = NetworkUtils.isCacheAllowed();
               boolean autoremove = NetworkUtils.isDownloadAllowed();
               if (activity.audioService != null) {
                  // When the service plays another playlist, an empty item stands in for the
                  // now-playing track, so the comparison below is made against that empty item
                  // instead.
                  boolean isPlayingOurPlaylist =
                        activity.playlist.isSamePlaylist(
                              activity.audioService.getPlaylist());
                  AudioItem nowPlaying = (isPlayingOurPlaylist) ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                  int size = activity.playlist.size();
                  for (int i = 0; i < size; i++) {
                     if (isCancelled()) {
                        break;
                     }
                     AudioItem item = activity.playlist.getItem(i);
                     if (item != null) {
                        boolean waiting;
                        url = item.uri;
                        waiting = item.isSameAs(nowPlaying);
                        if (activity.audioCacheService.isTracked(url)) {
                           cacheItem = activity.audioCacheService
                                 .getItem(url);
                           // Records marked downloaded whose file is gone lose the saved flag.
                           // Records in state DOWNLOADED but not yet marked are marked saved when
                           // the file exists, otherwise reset to NONE.
                           if (cacheItem.downloaded) {
                              boolean isCached = false;
                              if (wifi && isCached(activity,
                                    cacheItem.fileName)) {
                                 isCached = true;
                              }
                              if (!isCached) {
                                 activity.audioCacheService.setItemSaved(url,
                                       false);
                                 updated = true;
                              }
                           } else {
                              if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                 boolean isCached = false;
                                 if (wifi && isCached(activity,
                                       cacheItem.fileName)) {
                                    isCached = true;
                                 }
                                 if (isCached) {
                                    activity.audioCacheService
                                          .setItemSaved(url, true);
                                 } else {
                                    activity.audioCacheService
                                          .setItemStatus(url, CacheItem.CacheState.NONE);
                                 }
                                 updated = true;
                              }
                           }
                           CacheItem.CacheState state = cacheItem.state;
                           // Queued rows start downloading when isDownloadAllowed is true, but
                           // only for cacheable non-live items. Otherwise a row still marked
                           // PLAYING or STREAMING that is not the current track of this playlist
                           // is set to STOPPED.
                           if (autoremove &&
                                 (state == CacheItem.CacheState.QUEUED)) {
                              if (item.isCacheable() && !item.type.isLiveStream()) {
                                 activity.audioCacheService
                                       .downloadItem(url);
                              }
                           } else {
                              if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingOurPlaylist || !waiting)) {
                                 activity.audioCacheService
                                       .setItemStatus(url, CacheItem.CacheState.STOPPED);
                                 updated = true;

                              }
                           }
                        }
                        // The row being played gets STREAMING, PLAYING or PAUSED from the
                        // service's live state.
                        if (isPlayingOurPlaylist && waiting) {
                           if (activity.audioService.isPlaying()) {
                              if (activity.audioService.isStreaming()) {
                                 activity.audioCacheService.setItemStatus(url,
                                       CacheItem.CacheState.STREAMING);

                              } else {
                                 activity.audioCacheService.setItemStatus(url,
                                       CacheItem.CacheState.PLAYING);

                              }
                              updated = true;
                           } else if (activity.audioService.isPaused()) {
                              activity.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.PAUSED);
                              updated = true;

                           }
                        }
                     }
                  }
               } else {
                  // Without a service, only the file reconciliation runs; records that are neither
                  // downloaded nor DOWNLOADED are skipped by the continue.
                  int size = activity.playlist.size();
                  for (int i = 0; i < size; i++) {
                     if (isCancelled()) {
                        break;
                     }
                     AudioItem item = activity.playlist.getItem(i);
                     if (item != null) {
                        url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                           cacheItem = activity.audioCacheService
                                 .getItem(url);
                           if (cacheItem.downloaded) {
                              boolean isCached = false;
                              if (wifi && isCached(activity,
                                    cacheItem.fileName)) {
                                 isCached = true;
                              }
                              if (!isCached) {
                                 activity.audioCacheService.setItemSaved(url,
                                       false);
                                 updated = true;
                              }
                           } else {
                              if (cacheItem.state !=
                                    CacheItem.CacheState.DOWNLOADED) {
                                 continue;
                              }
                              boolean isCached = false;
                              if (wifi && isCached(activity,
                                    cacheItem.fileName)) {
                                 isCached = true;
                              }
                              if (isCached) {
                                 activity.audioCacheService
                                       .setItemSaved(url, true);
                              } else {
                                 activity.audioCacheService
                                       .setItemStatus(url, CacheItem.CacheState.NONE);
                              }
                              updated = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return updated;
      }

      /**
       * A missing cache service or a null or empty file name counts as not cached; otherwise the
       * answer is whether the file exists at the path the cache service gives for that name.
       */
      private boolean isCached(Audio158095 that,
                               String filename) {
         if ((that.audioCacheService != null) &&
               (filename != null) &&
               (filename.length() > 0)) {
            File file = new File(
                  that.audioCacheService.getItemPath(filename));
            return file.exists();
         }
         return false;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Boolean updated) {
         // A cancelled task leaves the list as it is; a successful one redraws it only when a
         // record changed.
         if (!isCancelled()) {
            if (updated && (activity.recyclerView != null)) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Set from the binder in playbackConnection and cleared in onDestroy; it stays set after
    * onServiceDisconnected, so every use is null-checked.
    */
   private AudioService audioService;
   /**
    * Together these keep a bind in flight from being started twice and tell onStop whether
    * unbinding is needed.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * The item whose info lookup is running; saved as "GettingTrackInfo" and cleared when results
    * arrive or the lookup is cancelled.
    */
   AudioItem pendingItem;
   private String statusText;
   TrackInfoTask pendingTask;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   private int toolbarColor;

   private MenuItem refreshMenuItem;
   /**
    * Text for the track-info dialog sections, filled by showTrackInfo and kept across recreation
    * through the saved state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Set when the refresh spinner is wanted before the menu item exists.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; true for expandable playlists.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   int trackInfoScrollY;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private Playlist playlist;
   private AudioCacheInterface audioCacheInterface;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;

   private ImageButton playButton;
   private ImageButton pauseButton;
   int accentColor = -1;
   private Toast toast = null;

   /**
    * May be called from a lookup callback, so the dialog work is posted to the handler, which was
    * created on the main thread with the activity. For stream info the title becomes the item
    * title, two line breaks and the song title, and the stream details become five lines: status,
    * current, peak and maximum listeners, and bitrate. Without info only the item title and
    * description remain.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo info) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_LOOKUP_TRACKINFO);
               String title;
               if (info != null && info != TrackInfo.empty()) {
                  String newline = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     title = item.title + newline + newline + info.getSongTitle();
                  } else {
                     title = item.title;
                  }
                  trackInfoTitle = title;
                  String status = getString((info.status != 0) ? R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                  title = getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners);
                  String current = title;
                  title = getString(R.string.metadata_peak_listeners, info.peakListeners);
                  String peak = title;
                  title = getString(R.string.metadata_max_listeners, info.maxListeners);
                  String max = title;
                  title = getString(R.string.metadata_bitrate, info.bitrate);
                  String bitRate = title;
                  title = (
                         status + newline +
                        current + newline +
                        peak + newline +
                        max + newline +
                        bitRate);
               } else {
                  trackInfoTitle = item.title;
                  title = "";
               }
               trackInfoShoutcast = title;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACKINFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Starts the next track's dialog at the top.
    */
   void removeClipViews() {
      trackInfoScrollY = 0;
   }

   /**
    * The fields now hold the lookup's result, so the lookup is over.
    */
   void addClipViews() {
      pendingTask = null;
      pendingItem = null;
   }

   /**
    * Drops the previous dialog 2, so the next showDialog(2) shows fresh views.
    */
   void refreshClipViews() {
      removeDialog(DIALOG_TRACKINFO);
   }

   /**
    * False for a null URL and for the URL stored in lastBadHtml; any other URL is new.
    */
   private boolean isNewHtml(String url) {
      return (url != null) && !url.equals(lastBadHtml);
   }

   /**
    * Builds share text from the item. A title is followed by the non-empty parts among artist,
    * album and year in brackets, then the URL when shareable; for example title Song, artist A and
    * year 1999 with no album give "Song (A, 1999)". Without a title only the URI is used. The
    * result is always wrapped in the listening_to string.
    */
   private String buildNowPlayingText(
         AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         if (item.title != null && (item.title.length() > 0)) {
            nowPlaying = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            int artistLen = ((artist != null) && (artist.length() > 0)) ? 1 : 0;
            int albumLen = ((album != null) && (album.length() > 0)) ? 1 : 0;
            int yearLen = ((year != null) && (year.length() > 0)) ? 1 : 0;
            if (artistLen != 0 || albumLen != 0 || yearLen != 0) {
               nowPlaying = nowPlaying + " (";
               if (artistLen != 0) {
                  nowPlaying += artist;
                  if (albumLen != 0) {
                     nowPlaying += ", " + album;
                  }
                  if (yearLen != 0) {
                     nowPlaying += ", " + year;
                  }
               } else {
                  if (albumLen != 0) {
                     nowPlaying += album;
                     if (yearLen != 0) {
                        nowPlaying += ", " + year;
                     }
                  } else {
                     if (yearLen != 0) {
                        nowPlaying += year;
                     }
                  }
               }
               nowPlaying += ")";
            }
            if (item.hasShareableUrl()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }
               nowPlaying += item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && (url.length() > 0)) {
               nowPlaying = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * statusText is updated even when the view is missing, so the title survives into the saved
    * state.
    */
   private void setTrackTitle(final String text) {
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Asks the manager to rebuild the playlist from the four resource arrays and save it
    * afterwards. A new playlist with the same name, current shuffle and repeat modes and owner is
    * placed in the manager first. The spinner stays up until PLAYLIST_EXPANDED or an
    * ERROR_EXPANDING broadcast hides it.
    */
   private void expandPlaylist() {
      String action = "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.action.EXPAND";
      Intent expand = new Intent(action, null,
            getApplicationContext(), Audio158095_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.name = PLAYLIST_TITLE;
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.order = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio158095_PlaylistManager.setCurrentPlaylist(
            builder.build());
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio158095_track_files);
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio158095_track_titles);
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio158095_track_descriptions);
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio158095_track_types);
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.FILENAME",
            "Audio158095_playlist.json");
      expand.putExtra(
            "com.gardelio.bassbooster3d.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
      startService(expand);
      showRefreshAction();
   }

   /**
    * Creates the list adapter on first use, otherwise swaps in the new playlist, then scrolls to
    * the saved row (0 by default). Autoplay runs only when both playlist and service exist;
    * otherwise onServiceConnected handles it later.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio158095));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView
               .getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
      if ((playlist != null) && (audioService != null)) {
         // An explicit track starts only when the service is stopped, or paused on another
         // playlist, so an ongoing session of this playlist is not restarted; the request is
         // consumed either way.
         if (autoPlayTrack >= 0) {
            boolean isPlayingOurPlaylist =
                  playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !isPlayingOurPlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            if (!autoPlayPending) {
               return;
            }
            boolean isPlayingOurPlaylist =
                  playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                  (audioService.isPaused() && !isPlayingOurPlaylist)) {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * The item is fetched through the adapter, so an index with no item in it sends nothing to the
    * service. When the service is not bound, the same play intent is used to bind, and the
    * connection callback refreshes the controls.
    */
   private void playTrackAt(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = (adapter != null) ?
            adapter.getItem(trackIndex) :
            null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         String action = audioService.getPlayAction();
         Intent intent = new Intent(
               action, null, this, audioService.getClass());
         intent.putExtra(
               "com.gardelio.bassbooster3d.extra.TRACK_INDEX",
               trackIndex);
         startService(intent);
         // Dropping the cached title view makes the next setTrackTitle look it up again.
         trackTitleView = null;
         if (!serviceBound) {
            bindPending = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
         } else {
            refreshControls();
         }
      }
   }

   /**
    * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the player
    * state and current track index, into the activity's own preferences.
    */
   private void savePlaybackPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
               edit.putInt("listIndex", listIndex);
               if (playlist != null) {
                  edit.putString("playerState",
                        playlist.state.name());
                  edit.putInt("currentTrack", playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * Created with the activity on the main thread, so posted runnables touch views safely.
    */
   private final Handler handler = new Handler();
   /**
    * These flags gate the share, ringtone, notification and alarm entries in both menus and their
    * handlers.
    */
   private boolean shareAllowed = false;
   private boolean shareMenuVisible = false;
   private boolean titleBlinkVisible = false;
   /**
    * Each tick flips the current time text between visible and invisible, making it blink while
    * paused; stopTitleBlink stops the timer and leaves the text visible.
    */
   private BlinkTimer titleBlinkTimer = new BlinkTimer(
         new Runnable() {
            @Override
            public void run() {
               if (currentTimeView != null) {
                  currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                  titleBlinkVisible = !titleBlinkVisible;
               }
            }
         });
   private int displayRotation = -1;
   /**
    * -1 means no autoplay request; see onCreate.
    */
   private int autoPlayTrack = -1;

   /**
    * Ignores every broadcast while the service is not playing this playlist, so another screen's
    * playback does not change these controls. State changes reset or update the seek bar, title,
    * buttons and blink, and the rows are redrawn after each one.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.gardelio.bassbooster3d.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra(
                  "com.gardelio.bassbooster3d.extra.STATE");
            intent.getIntExtra(
                  "com.gardelio.bassbooster3d.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshControls();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (titleBlinkTimer != null) {
                     titleBlinkTimer.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(
                           R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // On Stopped the title is blanked unless it already shows the no_track text.
                  if (statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.gardelio.bassbooster3d.broadcast.POSITION_CHANGED".equals(
               action)) {
            // The position extra is in the same unit as the seek bar maximum set from getDuration
            // in refreshControls.
            if (seekBar != null) {
               int position = intent.getIntExtra(
                     "com.gardelio.bassbooster3d.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.gardelio.bassbooster3d.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.gardelio.bassbooster3d.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string; while stopped, new text is blanked unless
            // the title already shows no_track.
            if (text == null || (text.length() == 0)) {
               text = getString(R.string.no_track);
            } else {
               if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         } else if (!"com.gardelio.bassbooster3d.broadcast.TRACK_CHANGED".equals(action) &&
               "com.gardelio.bassbooster3d.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra(
                  "com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Looks up the seek bar again on each call, since onStop drops it. When this playlist is
    * playing, the bar is enabled with the track duration as its maximum, -1 times are shown as
    * 0:00, and the one-second updater is started while playing; user drags seek the service.
    * Otherwise everything resets to 0:00 with the no_track title.
    */
   private void refreshControls() {
      seekBar = (SeekBar) findViewById(
            R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) &&
               isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int time = audioService.getCurrentPosition();
               String timeStr;
               if (time != -1) {
                  seekBar.setProgress(time);
                  timeStr = TimeFormatter.format(time);
               } else {
                  seekBar.setProgress(0);
                  timeStr = "0:00";
               }
               setCurrentTimeText(timeStr);
               time = audioService.getDuration();
               timeStr = "0:00";
               if (time != -1) {
                  timeStr = TimeFormatter.format(time);
               }
               setTotalTimeText(timeStr);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && (audioService != null)) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     String timeStr = TimeFormatter.format(progress);
                     setCurrentTimeText(timeStr);
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            String title = getString(R.string.no_track);
            setTrackTitle(title);
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Re-posts itself every 1000 ms while the service is playing; the chain ends once playback
    * stops or the seek bar is dropped in onStop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               String timeStr = "0:00";
               int time = audioService.getCurrentPosition();
               if (time != -1) {
                  seekBar.setProgress(time);
                  timeStr = TimeFormatter.format(time);
               } else {
                  seekBar.setProgress(time);
               }
               setCurrentTimeText(timeStr);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   private void stopTitleBlink() {
      if ((titleBlinkTimer != null) && (currentTimeView != null)) {
         titleBlinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Exactly one of the two buttons is shown; pause appears only while playing and only for this
    * playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean shouldShowPauseButton = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (shouldShowPauseButton) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (shouldShowPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when both exist and the service holds the same playlist as this screen.
    */
   private boolean isPlayingThisPlaylist() {
      return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void setTotalTimeText(String timeStr) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeStr);
      }
   }

   /**
    * Shuffle on keeps the current drawable and only tints it with the on colour; every other order
    * resets the shuffle icon and tints it with the off colour.
    */
   private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
      ImageButton imageView = (ImageButton) findViewById(
            R.id.indicator_shuffle);
      if (imageView != null) {
         switch (order) {
            case SEQUENTIAL:
               imageView.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(
                     getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, told
    * apart by the on and off tints.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView) findViewById(
            R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Starting tints for the control icons, replaced by applyToolbarTheme.
    */
   private int iconColorOn = 0xdfffffff;
   private int iconColorOff = 0xdfffffff;

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   /**
    * On connect the service reference is taken from the binder and the controls refreshed, with
    * the blink started if this playlist is paused. A non-empty same playlist held by the service
    * replaces the local one, keeping the service's position and state; an empty or missing one
    * receives the local playlist. Pending autoplay then runs, and the indicators are refreshed.
    */
   private ServiceConnection playbackConnection =
         new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
               audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
               serviceBound = true;
               refreshControls();
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                     }
                  }
               }
               if (playlist != null && audioService != null) {
                  Playlist incomingPlaylist = audioService.getPlaylist();
                  if (incomingPlaylist != null &&
                        incomingPlaylist.size() != 0) {
                     boolean isSamePlaylist = playlist.isSamePlaylist(incomingPlaylist);
                     if (isSamePlaylist) {
                        playlist = incomingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter =
                              (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                           listAdapter.setPlaylist(incomingPlaylist);
                        }
                     }
                  } else {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                  }
                  if (autoPlayTrack >= 0) {
                     playTrackAt(autoPlayTrack);
                     autoPlayTrack = -1;
                     autoPlayPending = false;
                  } else {
                     if (autoPlayPending) {
                        playTrackAt(0);

                        autoPlayPending = false;
                     }
                  }
               }
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
               // Only the flag is cleared; audioService keeps its reference until onDestroy.
               serviceBound = false;
            }
         };

   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.gardelio.bassbooster3d.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.gardelio.bassbooster3d.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist but keep the
    * user's saved repeat and shuffle modes, carry the service's current track across and redraw.
    * NOT_LOADED falls back to expanding from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist is replaced, because afterwards the comparison would
            // be against the new list. A service with no playlist also counts as playing ours.
            boolean isPlayingOurPlaylist =
                  (audioService != null) &&
                        ((audioService.getPlaylist() == null) ? true : audioService
                              .getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode prevRepeatMode = getRepeatMode();
            Playlist.PlaylistOrder prevShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio158095_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = prevRepeatMode;
               playlist.order = prevShuffleMode;
               showTrackInfoFromReceiver(Audio158095.this, playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded playlist is written back to the file at once.
               savePlaylistFile();
               if (isPlayingOurPlaylist) {
                  audioService.setPlaylist(playlist);

                  audioService.startIndex = 0;
               }
               refreshControls();
               if ((audioService != null) && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                     }
                  }
               }
            }
         } else if ("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable file, so the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         } else if ("com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlayingOurPlaylist =
                  (audioService != null) &&
                        ((audioService.getPlaylist() == null) ? true : audioService
                              .getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode prevRepeatMode = getRepeatMode();
            Playlist.PlaylistOrder prevShuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio158095_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {

               playlist = newPlaylist;
               playlist.repeatMode = prevRepeatMode;
               playlist.order = prevShuffleMode;

               showTrackInfoFromReceiver(Audio158095.this, playlist);
               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // Unlike the loaded case there is no savePlaylistFile call here; the expand request
               // already set SAVE_AFTER_EXPANDING.
               if (isPlayingOurPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideRefreshAction();
         } else if (!"com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "com.gardelio.bassbooster3d.Audio158095.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
            // screen, by hiding the spinner.
            String status = intent.getStringExtra(
                  "com.gardelio.bassbooster3d.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * On connect the shared cache file is selected before this screen's own cache file is loaded.
    */
   private ServiceConnection cacheConnection =
         new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
               audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
               cacheServiceBound = true;
               audioCacheService.selectCache("audio_cache.dat");
               audioCacheService.loadCache("Audio158095_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
               cacheServiceBound = false;
               audioCacheInterface = null;
            }
         };

}
