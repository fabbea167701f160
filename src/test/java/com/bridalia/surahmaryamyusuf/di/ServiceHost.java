package com.bridalia.surahmaryamyusuf.di;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-side host: does Android's part for the app's services under Robolectric, which runs none by itself.
 * It keeps one instance per service class, hands each intent the app starts to that instance's onStartCommand,
 * runs the IntentService workers, AsyncTasks and the main looper until all is idle, destroys a service that
 * stopped itself, and registers the bound services' binders so that bindService connects. MediaPlayer is
 * Robolectric's shadow: the host plays the device's part by giving it TRACK_MILLIS of media for any source.
 */
public final class ServiceHost {
	static final int TRACK_MILLIS = 90000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/**
	 * Hosts the app's services; bindService connects to the one AudioService, and the cache service's START
	 * intent to the one AudioCacheService.
	 */
	ServiceHost() {
		// Any source reports 90000 ms (90 s) of media, so playback and seeking have a length to
		// work with.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks run at once on the caller's thread, so run() never waits on a background
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The binder comes from the hosted instance, so bound clients and started intents reach
		// the same AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				get(AudioService.class).onBind(new Intent(app, AudioService.class)));
		Intent cacheIntent = new Intent("com.bridalia.surahmaryamyusuf.di.AudioCache.action.START", null, app,
				AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(cacheIntent));
	}

	/** The one instance of the class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Hands one intent to its service's onStartCommand, as the system does for startService. */
	void start(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			get(serviceClass);
			// Start ids count up from 1 across all services, one per delivery.
			services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Delivers every started intent and runs all loopers until nothing is left to do. */
	void run() {
		// Repeats until one full pass does nothing: a delivered intent can post messages, and
		// idling a looper can start or stop further services.
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Loopers of workers whose threads have ended are skipped; the main looper is
				// idled below.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			// Iterates over a copy because stopped services are removed inside the loop.
			for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
				Service service = services.get(serviceClass).get();
				// The two bound services stay even after stopping themselves, since their binders
				// were registered once in the constructor.
				if (serviceClass != AudioService.class && serviceClass != AudioCacheService.class
						&& shadowOf(service).isStoppedBySelf()) {
					services.remove(serviceClass).destroy();
					busy = true;
				}
			}
		}
	}
}
