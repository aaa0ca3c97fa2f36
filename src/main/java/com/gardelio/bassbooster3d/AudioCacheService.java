/*
 * Keeps a map of downloaded audio items for the selected cache file and drives the downloader,
 * saver, loader and updater services that work on it, through intents and local broadcasts.
 * download marks an item QUEUED, counts it, puts the service in the foreground and starts
 * FileDownloader. FileDownloaderReceiver then moves the item through its states, and a finished,
 * cancelled or failed own download calls onDownloadFinished, which saves and leaves the foreground
 * once the count reaches zero. Maps are shared by name through a static ConcurrentHashMap:
 * startSaving registers a map there before starting the saver, which is sent only the name.
 * selectCache and setCurrentFile switch files, saving the old map and loading or merging the new
 * one, while loadCache merges another file into the current one and deletes it. Timestamps set by
 * statusListener and the saver receiver decide whether a save is still needed; onCreate registers
 * the receivers and onDestroy removes them before a last save.
 */
package com.gardelio.bassbooster3d;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent access to AudioCacheMaps is managed by using ConcurrentHashMap to hold them.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Static registry shared by every instance of the service, keyed by cache file name. It stays
     * null until the first putCacheMap call creates it, and it outlives any single instance
     * because it is static.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name under which cache is registered; empty until selectCache picks a file. download sends
     * it with each request so the downloader's broadcasts can be matched against it in
     * FileDownloaderReceiver.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight. startSaving will not start a second save of the same name until
     * the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * Name of the load in flight; loadFile skips a request for the same name until a loader reply
     * for it clears this back to empty.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends; each of the three saver outcomes loads it and then
     * resets it to empty.
     */
    private String nextFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaving launches the saver and copied to lastSaveTime only on SAVED, so a
     * cancelled or failed save leaves the changes counted as unsaved.
     */
    private long saveStartTime;

    /**
     * The four receivers are null until onCreate registers them and null again after onDestroy;
     * the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * One builder is reused for the start notification and for every progress update, so each
     * build keeps values set by earlier calls unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Current map. The constructor creates one, onCreate may replace it and onDestroy sets it to
     * null, which is why the public accessors check for null first.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    /**
     * Number of downloads holding the service in the foreground. Each download call that gets past
     * the pending check adds one; onDownloadFinished subtracts one and clamps at zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads started here or reported as DOWNLOADING. It is created on first add and
     * set back to null once emptied, so null means none are pending.
     */
    private Set<String> pendingDownloads;
    private StatusListener listener;

    /**
     * Given to each map this service owns; it turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener
        = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDelete(String fileName, String path, boolean success) {
                if (success) {
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Field initializers run before the constructor body, so deleteListener is already set here;
     * statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(this.deleteListener);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and present,
     * or when the downloader was started; returns false when there is no map, the URI is null or
     * empty, or the device is offline. Every path after the increment that does not start the
     * downloader calls onDownloadFinished to undo the count.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {

        // Is there already a download pending?
        if (this.isPendingDownload(fromUri)) {
            // Checked before the counter goes up, so repeating a request for a URI that is still
            // downloading adds no second count and no second download.
            return true;
        }

        // Always show the notification
        NotificationCompat.Builder builder = this.getNotificationBuilder();
        // Only the text is reset here; any progress values set on the shared builder by an earlier
        // PROGRESS event stay on it.
        Notification notification = builder.setContentText("").build();

        // Let the service become a foreground service
        this.activeDownloads++;
        // The same notification id is used for progress updates, so each update replaces this
        // notification instead of adding another.
        this.startForeground(R.id.audio_download_notification, notification);

        // Make sure we have a cache map, and also a valid URI
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            this.onDownloadFinished();
            return false;
        }

        // Check if the url is already cached, if the caller allows that
        if (!overwrite && this.cache.isCached(fromUri)) {
            // An entry counts as already cached only if its file still exists on disk; a cached
            // entry whose file is gone falls through and is downloaded again.
            String path = this.cache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                this.cache.setState(fromUri, CacheItem.CacheState.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                // This can reach zero and call saveCurrent, which saves the READY state set above,
                // because the status listener marked the map as changed.
                this.onDownloadFinished();
                return true;
            }
        }

        // We are ready to go, but if we are offline, don't try to start the downloader
        if (!NetworkUtils.isOnline()) {
            // Offline returns before any state change, so the item keeps whatever state it had.
            this.onDownloadFinished();
            return false;
        }

        // Set the item's state and get a path for it
        this.cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // mkdirs returns false when the directory already exists; the result is not needed because
        // a failure will show up in the downloader.
        new File(this.cache.getDirectory()).mkdirs();
        // A fresh path is created on each call, so a forced overwrite stores whatever path
        // createPath returns now in place of the old one.
        String toPath = this.cache.createPath(fromUri);
        this.cache.setPath(fromUri, toPath);

        // Download the file
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.TO_PATH", this.cache.getPath(fromUri));
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", autoplay);
        // The file name travels with the request and comes back in the downloader's broadcasts; if
        // the user has switched files by then, the receiver handles the item as coming from
        // another file.
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // We don't accept html - it's probably not an audio file then
        downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable, so a page returned instead of
        // audio is not stored as a cached file.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.gardelio.bassbooster3d.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        this.startService(downloaderIntent);

        // The URI is added after the service is started; the DOWNLOADING broadcast adds it again,
        // which leaves the set unchanged.
        this.addPendingDownload(fromUri);
        return true;
    }

    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending, so callers can pass URIs taken straight
     * from intent extras.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null
                && fromUri != null
                && this.pendingDownloads.contains(fromUri);
    }

    /**
     * Removing a URI that is not present does nothing; an emptied set becomes null so that
     * isPendingDownload short-circuits.
     */
    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads leave the count at 2. The first DOWNLOADED brings it to 1 and the
     * service stays in the foreground; the second brings it to 0, which saves the current map and
     * removes the notification. The clamp absorbs extra calls, such as events for the same file
     * that this instance never counted.
     */
    private void onDownloadFinished() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;

            // Save when there are no more downloads
            this.saveCurrent();

            // Make this a normal service instead of foreground
            this.stopForeground(true);
        }
    }

    /**
     * Returns without doing anything if the source file name, key or path is null or empty. It
     * asks AudioCacheUpdater to write the download result into a cache file that is not current,
     * so the result is kept even though the current map is not that file's map.
     */
    private void startUpdater(String sourceFileName, String key, String toPath, Intent cameFrom) {
        if (sourceFileName == null || sourceFileName.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;

        // Ask the updater to mark the item as downloaded in the source file
        Intent saveIntent = new Intent("com.gardelio.bassbooster3d.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first; the
        // three puts that follow then overwrite any copied keys with the same names.
        if (cameFrom != null) {

            // Copy everything that came from the downloader
            saveIntent.putExtras(cameFrom.getExtras());
        }

        // Supply the line that needs updating
        saveIntent.putExtra("com.gardelio.bassbooster3d.extra.AUDIO_CACHE_FILENAME", sourceFileName);
        saveIntent.putExtra("com.gardelio.bassbooster3d.extra.KEY", key);
        saveIntent.putExtra("com.gardelio.bassbooster3d.extra.PATH", toPath);
        // Started as a foreground service, which on Android O and later requires the updater to
        // promote itself to the foreground shortly after it starts.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * A single receiver handles all five downloader actions. DOWNLOADING and DOWNLOADED are
     * separate if tests, while PROGRESS, CANCELLED and ERROR form one else-if chain; because the
     * actions differ, only one branch runs per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.AUDIO_CACHE_FILENAME");

            // If we are not in the same file, the cache map may not track the item,
            // but the source file still needs to be updated
            boolean sameFile = sourceFileName != null && sourceFileName.equals(currentFileName);

            if ("com.gardelio.bassbooster3d.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.gardelio.bassbooster3d.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // This adds nothing for a URI that download already added; for any other
                        // URI it makes later events treat that URI as pending.
                        AudioCacheService.this.addPendingDownload(fromUri);

                        // Let everyone know
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.gardelio.bassbooster3d.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isTracked(fromUri)) {

                        // Update the cache map
                        String toPath = intent.getStringExtra("com.gardelio.bassbooster3d.extra.TO_PATH");
                        // Saved is set before the state so that the DOWNLOADED status change, and
                        // the save it may trigger, already see the item as saved.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent travels through the downloader; if its target
                        // has been cancelled, send throws CanceledException, which is ignored.
                        if (intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Count down the number of downloads if this is the current file or
                        // one of our own
                        boolean mustCount = sameFile;
                        if (!mustCount) {
                            mustCount = AudioCacheService.this.isPendingDownload(fromUri);
                        }

                        // Remove from pending downloads in both cases, if we have one
                        AudioCacheService.this.removePendingDownload(fromUri);

                        // Let everyone know
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Finish if this was our download
                        if (mustCount) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }

                    // Update the source file regardless of where in it this item is
                    if (!sameFile) {
                        String toPath = intent.getStringExtra("com.gardelio.bassbooster3d.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(sourceFileName, fromUri, toPath, intent);
                    }
                }
            }
            // This starts a new if chain, separate from the two tests above.
            if ("com.gardelio.bassbooster3d.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.gardelio.bassbooster3d.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gardelio.bassbooster3d.extra.TOTAL_BYTES", 0);

                        // Not all downloads come with a file name
                        String toPath = intent.getStringExtra("com.gardelio.bassbooster3d.extra.TO_PATH");
                        String toName = "";
                        if (toPath != null) {
                            toName = AudioCacheService.getFileName(toPath);
                        }

                        // Update the notification
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        // The bar is determinate: 250000 of 1000000 bytes draws a quarter-full
                        // bar, with the file name cut from TO_PATH as the text.
                        Notification notification = builder.setContentText(toName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posting with the foreground id updates the ongoing download notification
                        // in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.gardelio.bassbooster3d.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isTracked(fromUri)) {
                        // The state changes only for the current file or for a tracked URI, while
                        // the count below also covers URIs pending here; this mirrors the
                        // DOWNLOADED branch.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Remove from pending downloads in both cases, if we have one
                    if (sameFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.gardelio.bassbooster3d.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || AudioCacheService.this.cache.isTracked(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMsg = intent.getStringExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE");
                        // With a message, an ERROR broadcast carries the message and the URI;
                        // without one, broadcastError sends a generic error with an empty FILE.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE", errorMsg);
                            broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILE", fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }

                    // Remove from pending downloads in both cases, if we have one
                    if (sameFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater started by startUpdater. SAVED fires autoplay and
     * broadcasts DOWNLOADED; the count goes down only for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.gardelio.bassbooster3d.extra.PATH");

                    // The autoplay extras are read from the updater's broadcast; startUpdater
                    // copied them onto its request from the downloader's broadcast.
                    if (intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The DOWNLOADED branch has already removed tracked URIs, so this path counts
                    // down only downloads from another file that the current map does not track.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {

                        // Remove from pending downloads, if we have one
                        AudioCacheService.this.removePendingDownload(fromUri);

                        // Let everyone know
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        AudioCacheService.this.onDownloadFinished();
                    } else {

                        // Still let observers know
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // CANCELLED and ERROR are treated the same: nothing is broadcast, and the download
                // count is only balanced if the URI was pending.
                String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {

                        // Remove from pending downloads, if we have one
                        AudioCacheService.this.removePendingDownload(fromUri);

                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Built once and cached. The channel id "audio_cache" matches the channel onCreate creates on
     * O and later; setOnlyAlertOnce and setOngoing keep progress updates silent and the
     * notification from being dismissed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                                .setContentTitle(this.getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sets up the broadcast and notification managers that the rest of the class uses without null
     * checks, then registers each receiver only if it is not already registered.
     */
    @Override public void onCreate() {
        super.onCreate();
        this.broadcastManager
            = LocalBroadcastManager.getInstance(this);
        this.notificationManager
            = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From O up, make sure we have a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance with no badge, lights or vibration, and hidden on the lock screen.
            // Creating a channel whose id already exists does not create a duplicate.
            NotificationChannel mChannel
                = new NotificationChannel("audio_cache",
                                            this.getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mChannel);
        }
        // A missing map, or the shared EMPTY_MAP sentinel, is replaced by a new map so that
        // changes are never written into the sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP) {
            this.cache = new AudioCacheMap(this.deleteListener);
        }
        // Attaching the status listener is what makes state changes mark the map as changed and
        // send STATUS_CHANGE broadcasts.
        this.cache.statusListener = this.statusListener;

        // Register a broadcast receiver for the file downloader
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter
                = new IntentFilter("com.gardelio.bassbooster3d.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.gardelio.bassbooster3d.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.gardelio.bassbooster3d.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.gardelio.bassbooster3d.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.gardelio.bassbooster3d.FileDownloader.broadcast.ERROR");
            // Every category on an intent must appear in the filter, so broadcasts sent with
            // CATEGORY_DEFAULT need this category to match.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }

        // Register a broadcast receiver for the cache saver
        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter
                = new IntentFilter("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                // No save is considered in flight after registration, so the first startSaving for
                // any name can proceed.
                this.savingFileName = "";
            }
        }

        // Register a broadcast receiver for the cache loader
        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter
                = new IntentFilter("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                this.loadingFileName = "";
            }
        }

        // Register a broadcast receiver for the cache updater
        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter
                    = new IntentFilter("com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Unregisters all four receivers, then saves. saveCurrent reads cache, so it must run before
     * cache is set to null; because the saver receiver is already gone, this last save's reply is
     * not seen here.
     */
    @Override public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveCurrent();
        if (this.cache != null) {
            // The listeners are detached so that the map, which may still be held in the static
            // registry, stops calling back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Millisecond timestamps, both 0 at start, so nothing counts as unsaved until the first status
     * change or load. A change at 1000 and a save begun at 1000 count as saved. markSaved
     * stamps the time the save began, so a change made while it ran is saved again.
     */
    private boolean hasUnsavedChanges() {
        // With both timestamps still at 0, nothing counts as unsaved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Called by statusListener on every state change and after each load or merge, so the next
     * saveCurrent writes the result.
     */
    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        this.lastSaveTime = this.saveStartTime;
    }

    /**
     * Saves under currentFileName only if something changed since the last confirmed save; an
     * empty name makes startSaving do nothing.
     */
    private void saveCurrent() {
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    /**
     * Sets the private preference "notfound_" plus the name, which loadCache reads to skip that
     * file; apply writes it in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Also populates cacheMaps - ConcurrentHashMap is thread-safe, so no need to synch this method.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        // Skipped when the name is null or empty, when the map is null, or when the same name is
        // already being saved. Example: while "a" is saving, startSaving("b") sets savingFileName
        // to "b", so the later SAVED reply for "a" fails the name check and markSaved is not
        // called for it.
        if (fileName != null && fileName.length() > 0 && cacheMap != null
                && !fileName.equals(this.savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the intent carries only the
            // file name.
            AudioCacheService.putCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Taken before the saver starts, so a change made while the save runs gets a later
            // time and still counts as unsaved afterwards.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A repeated request for the name already loading is dropped. If this is the queued next file
     * it is removed from the queue so it is not loaded twice.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(this.nextFileName)) {
                this.nextFileName = "";
            }
        }
    }

    /**
     * Also populates cacheMaps - ConcurrentHashMap is thread-safe, so no need to synch this method.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // A null map removes the entry; a null or empty name is ignored.
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no registry exists yet, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps != null) {
                cacheMap = AudioCacheService.cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    // Merges the current cache map into the other file's map, deletes the other file
    // and marks it as not found so that it won't be loaded again
    private boolean mergeAndDelete(String otherFileName) {
        // Refuses an empty name and the current file, since merging the current file into itself
        // and then deleting it would lose it.
        if (otherFileName == null || otherFileName.length() <= 0) return false;
        if (otherFileName.equals(this.currentFileName)) return false;

        AudioCacheMap otherMap = AudioCacheService.getCacheMap(otherFileName);
        // Without a map registered for the other name, nothing changes: the file is neither
        // deleted nor marked, and false is returned.
        if (otherMap != null) {
            if (otherMap != null) {
                otherMap.deleteListener = this.deleteListener;
                otherMap.statusListener = this.statusListener;
                if (otherMap != this.cache && this.cache != null) {
                    // The merge goes into the other file's map, and that map then becomes current
                    // and is registered under the current name; the previous map object is no
                    // longer used. Example: current "b" holding item X and other "a" holding Y end
                    // as one map, registered under "b", that has Y and X merged in.
                    otherMap.mergeFrom(this.cache);
                }
                this.cache = otherMap;
                AudioCacheService.putCacheMap(this.currentFileName, this.cache);
            }

            // getFileStreamPath resolves the name inside the app's private files directory; the
            // asynchronous delete's result is ignored.
            File file = this.getFileStreamPath(otherFileName);
            String fileToDelete = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask.DeleteCallback callback
                    = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // No need to notify anyone of the status here
                        }
                    };
                new FileDeleteTask(callback).execute(fileToDelete);
            }
            // Marked so that loadCache will not request this file again, even if the delete
            // failed.
            AudioCacheService.markNotFound(this, otherFileName);

            // Forget the other file's cache map
            AudioCacheService.putCacheMap(otherFileName, null);
            return true;
        }
        return false;
    }

    /**
     * Also populates cacheMaps - ConcurrentHashMap is thread-safe, so no need to synch this method.
     */
    public final void selectCache(String setCurrentFileName) {
        if (setCurrentFileName.length() <= 0) return;
        if (this.cache != null) {

            // No need to do anything if the file is already current
            if (setCurrentFileName.equals(this.currentFileName)) return;

            // Need to save current cache, if any
            if (this.currentFileName != null
                && this.currentFileName.length() > 0)
            {
                AudioCacheService.putCacheMap(this.currentFileName, this.cache);
                // The save is skipped if a save under this name is already running.
                this.saveCache(this.currentFileName);

            // No need to save an empty cache map
            } else {
                this.setCurrentFile(setCurrentFileName, true);
                return;
            }
        }
        this.setCurrentFile(setCurrentFileName, false);
    }

    /**
     * An unknown name gets an empty map, or keeps the current one when loadState is set; it is
     * registered at once, and a load is started. When LOADED arrives for the current file, the
     * loader receiver calls this again with loadState true. That merges the in-memory state into
     * whatever map cacheMaps then holds for the name.
     */
    private void setCurrentFile(String setCurrentFileName, boolean loadState) {

        // Either use an existing cache map or create a new one
        AudioCacheMap thisMap = AudioCacheService.getCacheMap(setCurrentFileName);
        if (thisMap == null) {
            // With loadState true and an existing map, that same map object is kept and registered
            // under the new name instead of a fresh empty one.
            if (!loadState || this.cache == null) this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(setCurrentFileName, this.cache);
            this.loadFile(setCurrentFileName);
        } else {
            thisMap.deleteListener = this.deleteListener;
            thisMap.statusListener = this.statusListener;

            // The merge copies the in-memory map into the registered one, which then replaces it
            // as current; with loadState false the registered map is used as it is.
            if (loadState && this.cache != null && thisMap != this.cache) {
                thisMap.mergeFrom(this.cache);
            }
            this.cache = thisMap;
        }
        // Set last; the loader's LOADED reply compares against this name, so it must name the new
        // file before that reply is handled.
        this.currentFileName = setCurrentFileName;
    }

    @Override public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Acts only on replies whose name matches savingFileName, so replies for a save that was
     * superseded are ignored. Each outcome clears savingFileName and starts any queued load, but
     * only SAVED calls markSaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Figure out what the saver is telling us
            String action = intent.getAction();
            if ("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {

                    // Make a note when we saved
                    AudioCacheService.this.markSaved();

                    // Let everyone know
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);

                    // Now that we have saved, whoever needs this can safely load it
                    AudioCacheService.this.savingFileName = "";

                    // If we have a next file to load, load it
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        // loadFile clears nextFileName itself when it loads that name; clearing it
                        // here also covers the case where loadFile skipped it because that name
                        // was already loading.
                        AudioCacheService.this.loadFile(nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            } else if ("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {

                    // Let everyone know
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";

                    // If we have a next file to load, load it
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            } else if ("com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {

                    // Let everyone know
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.loadFile(nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Populates cacheMaps - since ConcurrentHashMap is thread-safe,
     * no need to synch this method
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded
            if ("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {

                            // The merged cache map has changed
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {

                        // Merge the loaded cache map with the current state
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.nextFileName)) {
                            AudioCacheService.this.nextFileName = "";
                        }
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

            // Cancelled
            else if ("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            // File not found
            else if ("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                // With MERGE_AND_DELETE, a missing file is flagged so that loadCache stops asking
                // for it; otherwise only the file being loaded reports an error and clears the
                // in-flight name.
                if (intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }

            // Error
            else if ("com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
                // A failed merge load is ignored and not flagged, so a later loadCache asks for
                // the file again.
                if (intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.MERGE_AND_DELETE", false)) {
                    // Nothing
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Returns the part after the last slash, checking backslashes only when there is no slash.
     * Examples: "/music/a.mp3" gives "a.mp3", "C:\x\y.mp3" gives "y.mp3", a name without
     * separators comes back unchanged and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Attached to each map this service makes current. Every state change marks the map as
     * changed, broadcasts STATUS_CHANGE with the state's enum name and the source, and is passed
     * on to listener when one is set.
     */
    private StatusListener statusListener
        = new StatusListener() {

        @Override
        public final void onStatusChanged(String source, CacheItem.CacheState newState) {
            AudioCacheService.this.markChanged();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.STATUS", newState.name());
            broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILE", source);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(source, newState);
            }
        }
    };

    @Override
    public final void loadCache(String fileName) {
        if (fileName.length() <= 0) return;

        // Skip files already known to be missing and the current file
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notfound && !fileName.equals(this.currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
                loaderIntent.putExtra("com.gardelio.bassbooster3d.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * Always pairs the given name with the current map, whichever file that name belongs to.
     */
    private void saveCache(String fileName) {
        this.startSaving(fileName, this.cache);
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (this.cache != null) {
            return this.cache.get(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState newState) {
        if (this.cache != null) {
            this.cache.setState(fromUri, newState);
        }
    }

    @Override
    public final void setItemSaved(String fromUri, boolean isSaved) {
        if (this.cache != null) {
            this.cache.setSaved(fromUri, isSaved);
        }
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = this.cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {

                // Udaj downloaderu, ze si mas stiahnut uri a ma to zrusit
                Intent downloaderIntent
                    = new Intent("com.gardelio.bassbooster3d.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.gardelio.bassbooster3d.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(downloaderIntent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, no network, or an item that is not cached. If the
     * file exists it is deleted asynchronously and the state changes in the callback; if it is
     * missing the state is reset at once; an empty path returns true with nothing changed.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0
            || !NetworkUtils.isOnline() || !this.cache.isCached(fromUri))
        {
            return false;
        }
        final String path = this.cache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {

                FileDeleteTask.DeleteCallback callback
                    = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // The item goes back to unsaved and READY only after a successful
                            // delete; a failure leaves its state as it was and broadcasts the
                            // error with the path.
                            if (success) {
                                AudioCacheService.this.cache.setSaved(fromUri, false);
                                AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }

                        } };

                new FileDeleteTask(callback).execute(new String[] { path });
                return true;
            } else {
                this.cache.setSaved(fromUri, false);
                this.cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Sent both for downloads tracked here and, through the updater receiver, for downloads
     * written into other files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE and no message, unlike broadcastErrorMessage, which names
     * the item and gives the text.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fileName, String errorMsg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.gardelio.bassbooster3d.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.ERROR_MESSAGE", errorMsg);
        broadcastIntent.putExtra("com.gardelio.bassbooster3d.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False when there is no map; isItemCached and getItemPath below likewise fall back to false
     * and "".
     */
    @Override
    public final boolean isTracked(String fromUri) {
        if (this.cache != null) {
            return this.cache.isTracked(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isItemCached(String fromUri) {
        if (this.cache != null) {
            return this.cache.isCached(fromUri);
        } else {
            return  false;
        }
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (this.cache != null) {
            return this.cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE default to the
        // current file when no name is given, and ONLY_IF_CHANGED skips the save when nothing
        // changed since the last one. START_NOT_STICKY keeps the system from recreating the
        // service after killing it when no start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.START")) {

        } else if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.SAVE_CACHE")) {
            String onlyIfUnsaved = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
            if ((onlyIfUnsaved == null || onlyIfUnsaved.length() == 0)
                    && this.currentFileName != null && this.currentFileName.length() > 0)
            {
                onlyIfUnsaved = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.ONLY_IF_CHANGED", false)
                   || this.hasUnsavedChanges())
            {
                this.saveCache(onlyIfUnsaved);
            }
        } else if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.LOAD_CACHE")) {
            String toLoad = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FILENAME");
            if ((toLoad == null || toLoad.length() == 0)
                    && this.currentFileName != null && this.currentFileName.length() > 0)
            {
                toLoad = this.currentFileName;
            }
            this.loadFile(toLoad);
        }

        else if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.gardelio.bassbooster3d.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoPlayIntent);
        }

        else if (action.equals("com.gardelio.bassbooster3d.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.gardelio.bassbooster3d.extra.FROM_URI");
            this.deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

}
