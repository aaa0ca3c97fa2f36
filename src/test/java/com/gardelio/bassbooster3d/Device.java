/*
 * Stands in for the Android system around the app's services under Robolectric. service creates
 * each service once and keeps its controller in running, keyed by class name. deliver takes the
 * intents the app started from Robolectric's queue, records them, creates the target service if
 * needed and calls onStartCommand with a rising start id, then destroys each other service that
 * stopped itself. runUntil and runFor alternate deliver with 50 ms steps of the main looper, so
 * the services' queued work and their replies advance together.
 */
package com.gardelio.bassbooster3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The parts of a device that Robolectric leaves to the test: it creates the services that the
 * app starts or binds, as Android would, delivers their intents, and runs the main looper until
 * a condition holds. Media decoding is ShadowMediaPlayer's, with every source three seconds long.
 */
final class Device {
    /**
     * Milliseconds that every media source lasts, used by tests that wait out a track or check a
     * shown length.
     */
    static final int TRACK_MILLIS = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the services alive now, by class name; while a name is here, service returns
     * that instance instead of creating one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last delivered to each service, compared with its stopSelf id to tell whether a
     * stop covers the latest start.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services, so start ids only ever grow.
     */
    private int startId;
    /**
     * Every started-service intent delivered so far.
     */
    final List<Intent> delivered = new ArrayList<>();

    /**
     * Each device starts as a fresh process: the singletons that outlive a Robolectric test are
     * dropped first.
     */
    Device() {
        // Clears LocalBroadcastManager's singleton so receivers from an earlier test miss this
        // test's broadcasts, and clears AudioCacheService's static cacheMaps so each device starts
        // with no cached items.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every source gets TRACK_MILLIS as its duration and a 50 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 50));
        // Every file-descriptor source, such as an opened asset, maps to the one data source key
        // "asset", the same key tests use when adding metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Binding AudioService from the app yields the binder of the instance that service hands
        // out, which is created here so that the first bind finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /**
     * Collects the local broadcasts of the given actions, as a receiver in the app gets them.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches an intent only if it lists every category the intent has, so
        // this covers broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Ends the test as the process would end: no receiver of the app hears a broadcast that a
     * service's worker thread sends after the test.
     */
    void shutDown() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        // The receiver map is read by reflection and copied before unregistering, since
        // unregistering changes it; holding its lock keeps a concurrent broadcast from walking it
        // meanwhile.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(manager, "mReceivers");
        synchronized (receivers) {
            for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
                manager.unregisterReceiver(receiver);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Destroys a running service, so the next start creates it anew.
     */
    void stop(Class<? extends Service> type) {
        // Only valid for a running service: remove returns null for any other.
        running.remove(type.getName()).destroy();
    }

    /**
     * Delivers the started-service intents and runs the main looper, in steps of 50 ms of looper
     * time, until the condition holds; fails after 15 seconds.
     */
    void runUntil(String what, BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, while each step moves the looper clock 50 ms; the 10
        // ms sleep gives worker threads real time between steps.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the looper for the given time of looper clock, delivering intents as they come.
     */
    void runFor(Duration time) {
        // For example, 3500 ms gives 70 steps of 50 ms, then one last delivery for intents that
        // the final step started.
        for (long step = 0; step < time.toMillis(); step += 50) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        deliver();
    }

    private void deliver() {
        // Draining the queue in a loop also delivers intents that a startCommand call starts in
        // turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                delivered.add(intent);
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // The id is recorded before startCommand, so a stopSelf made during that call is
                // compared against this very start.
                lastStartIds.put(type.getName(), ++startId);
                running.get(type.getName()).withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // A copy of the names is iterated because destroyed services are removed from running
        // inside the loop.
        for (String name : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(name).get());
            // AudioService and AudioCacheService are always kept. Any other service is destroyed
            // when it stopped itself with no id or with the id of its latest start, while a stop
            // for an older start leaves it running.
            boolean bound = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
            if (!bound && shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(name))) {
                running.remove(name).destroy();
            }
        }
    }
}
