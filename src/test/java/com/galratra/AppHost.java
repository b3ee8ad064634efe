package com.galratra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The part of the host that Robolectric leaves out: it creates IMEasyService
 * and hands its binder to bindService, and reports the network as a device does.
 */
final class AppHost {
	static final Intent SERVICE_INTENT = new Intent(IMEasyService.INTENT_ACTION);

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static IMEasyService startService() {
		final IMEasyService service = Robolectric.buildService(IMEasyService.class, SERVICE_INTENT).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), IMEasyService.class),
				service.onBind(SERVICE_INTENT));
		return service;
	}

	/** the sticky connectivity broadcast, with the extras a device sends */
	static void reportNetwork(boolean connected) {
		final Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		app().sendStickyBroadcast(intent);
		idle();
	}

	/** starts the app as the launcher does, once the service runs and the network is up */
	static ActivityController<ChooseContactActivity> launch() {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), ChooseContactActivity.class);
		final ActivityController<ChooseContactActivity> controller = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** idles the main looper until the condition holds: other threads post to it */
	static void waitFor(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}
}
