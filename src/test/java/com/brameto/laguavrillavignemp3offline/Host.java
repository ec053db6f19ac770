package com.brameto.laguavrillavignemp3offline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part in running the app under Robolectric, where startService and bindService only
 * record their intents: creates each service once, hands it the started intents, registers the
 * binders of the bound services, and runs the main looper, the services' worker threads and the
 * AsyncTasks until nothing is left to do.
 */
public class Host {
    public final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts delivered intents from 1 up, one id per onStartCommand.
     */
    private int startId;

    public Host() {
        // The support library keeps its LocalBroadcastManager, with the receivers of the last
        // test's app, in a static field; each test's app gets its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run their background part at once, on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track plays for 10 seconds, prepared in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The screens bind AudioService; nothing in the app binds another service.
        Service audioService = service(AudioService.class);
        // bindService is answered with the binder of the same instance service() returns, so
        // screens and tests share one AudioService.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), audioService.onBind(new Intent()));
    }

    // The one instance of a service class, created on first use.
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate only; started intents reach onStartCommand through deliver.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        // The map is keyed by class, and each value is built from its key, so the cast holds.
        return (T) service;
    }

    public <T extends android.app.Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Runs what the activity's setup started or posted before the test inspects it.
        idle();
        return controller;
    }

    /**
     * Gives every asset track the tag: the retriever's data source for a file descriptor cannot
     * tell one asset from another.
     */
    public static void tagAssets(int key, String value) {
        // Every file descriptor maps to the same "asset" source, so metadata added under it
        // matches any asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0), key, value);
    }

    // Audio615688 as the launcher starts it.
    public Audio615688 launchMain() {
        return launch(Audio615688.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    // Delivers the started intents and runs all queued work, until none is left.
    public void idle() {
        // At most 200 rounds, so work that keeps scheduling more ends instead of hanging. step
        // does the work, hence the empty body.
        for (int round = 0; round < 200 && step(); round++) {
        }
    }

    // Delivers the intents started so far, lets the services' workers finish them, then runs the
    // main looper. False when there was nothing to do.
    public boolean step() {
        boolean worked = deliverStarted();
        // Workers are idled before the main looper, so results they post there run in the same
        // step.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Only delivered intents and main-looper work count as work; idling the workers does not.
        if (!mainLooper.isIdle()) {
            mainLooper.idle();
            worked = true;
        }
        return worked;
    }

    // Lets time pass on the main looper, running what falls due, and then all that follows.
    public void advance(long milliseconds) {
        // idleFor runs only the tasks falling due within the time; idle then runs whatever they
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        idle();
    }

    /**
     * Hands the intents started so far to their services; their workers run on by themselves.
     * Creating a service runs the main looper, whose receivers may start more services: those
     * wait for the next step, when the workers started here have finished.
     */
    public boolean deliverStarted() {
        // The queue is drained before anything is delivered, so services started during delivery
        // wait for the next step.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent each : started) {
            deliver(each);
        }
        return !started.isEmpty();
    }

    private void deliver(Intent intent) {
        try {
            // A started intent must name its component; the service class is found from it.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
