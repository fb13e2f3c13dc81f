/*
 * The static fields hold per-application state: app remembers which Robolectric application the
 * AudioService was made for, so a fresh application in a new test gets a new service and a new
 * binding. run() drains the queue of started services in order. After each delivery it idles the
 * main looper so that posted callbacks, and any further startService calls they make, are queued
 * before the next poll.
 */
package com.garnonia.mccaradabrazil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper (tests and the launcher): plays Android's part for the services that the screens
 * start and bind, which Robolectric only records. AudioService is one long-lived instance that
 * bindService connects to; every other started intent goes to a new instance of its service, and
 * an IntentService's request runs on its own thread until it stops itself.
 */
final class Host {
    private static Application app;
    private static ServiceController<AudioService> audio;
    /**
     * A shared counter, so every onStartCommand across all services gets a distinct, increasing
     * start id.
     */
    private static int startId;

    private Host() {}

    /** The app's AudioService, created once per application and bound by the screens. */
    static AudioService audioService() {
        // Robolectric makes a new application for each test, so comparing identity detects a new
        // test and rebuilds the service. The binder from onBind is registered so that bindService
        // on this component connects to this one instance.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            audio = Robolectric.buildService(AudioService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioService.class), audio.get().onBind(new Intent()));
        }
        return audio.get();
    }

    /** Delivers every started service intent, and those their services start, to its service. */
    static void run() throws Exception {
        // Makes sure app and audio are set before the queue is read.
        audioService();
        // Runs pending main-thread work first, so startService calls made by that work are in the
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (cls == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                Service service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get();
                // IntentService work runs on its own worker thread, so this polls for stopSelf for
                // up to 10 seconds and then moves on whether or not the service stopped.
                long deadline = System.currentTimeMillis() + 10_000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
