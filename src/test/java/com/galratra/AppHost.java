package com.galratra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import im.lib.Buddy;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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

	/** a new process of the app: its statics as a new process has them, the service created */
	static IMEasyService startService() {
		try {
			final java.lang.reflect.Field tab = ChooseContactActivity.class.getDeclaredField("mIsInContactTab");
			tab.setAccessible(true);
			tab.set(null, false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		final IMEasyService service = Robolectric.buildService(IMEasyService.class, SERVICE_INTENT).create().get();
		service.setCurrentBuddy(Buddy.produceMyself());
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

	/** the network, the service, the launcher's start with the licence accepted */
	static ChooseContactActivity start() {
		reportNetwork(true);
		startService();
		final ChooseContactActivity activity = launch().get();
		final Dialog licence = ShadowDialog.getLatestDialog();
		((CheckBox) licence.findViewById(R.id.checkLicenseAgreement)).setChecked(true);
		licence.findViewById(R.id.buttonOK).performClick();
		return activity;
	}

	/** types the account into the account tab and presses the login toggle */
	static void typeAndLogin(ChooseContactActivity activity, String id, String password) {
		((EditText) activity.findViewById(R.id.et_username_yahoo)).setText(id);
		((EditText) activity.findViewById(R.id.et_password_yahoo)).setText(password);
		activity.findViewById(R.id.bt_login_yahoo).performClick();
	}

	/** starts the app and signs in from the account tab; returns once on the contact tab */
	static ChooseContactActivity signIn(String id, String password) {
		final ChooseContactActivity activity = start();
		typeAndLogin(activity, id, password);
		waitFor(() -> ((ToggleButton) activity.findViewById(R.id.bt_contact_tab)).isChecked());
		return activity;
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
