package com.VallaNia.suratalkhafiterlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: creates the app's real services, registers the binders of the
 * bound ones, hands each started intent to its service and destroys a started service that stopped itself.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private int startId;

	ServiceHost() {
		Intent player = new Intent("com.VallaNia.suratalkhafiterlengkap.audio.action.START", null, app, AudioService.class);
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(),
				service(AudioService.class).onBind(player));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
	}

	/** The running instance of a service, created when it is not running. */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Hands every started intent to its service and destroys started services that stopped themselves. */
	void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (type == AudioCacheService.class ? intent.getAction() == null
					: type == AudioService.class && intent.getAction().endsWith(".audio.action.START")) {
				continue; // Robolectric lists binds among the started services
			}
			ShadowService shadow = shadowOf(service(type));
			int stopIdBefore = shadow.getStopSelfId();
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			lastStartIds.put(type, ++startId);
			running.get(type).withIntent(intent).startCommand(0, startId);
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopIdBefore) {
				stop(type);
			}
		}
		for (Class<?> type : lastStartIds.keySet().toArray(new Class<?>[0])) {
			ServiceController<? extends Service> controller = running.get(type);
			if (controller != null && shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(type)) {
				stop(type);
			}
		}
	}

	private void stop(Class<?> type) {
		lastStartIds.remove(type);
		if (type != AudioService.class && type != AudioCacheService.class) {
			running.remove(type).destroy();
		}
	}

	/** Runs the system (started services, main looper) until the condition holds; fails after ten seconds. */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the system for a moment, for work that leaves no mark to wait for. */
	void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor("nothing", () -> System.currentTimeMillis() > end);
	}
}
