package com.galratra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import im.lib.Buddy;

import com.galratra.provider.AimPad;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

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
			// Reset to false as a new process would have it. Otherwise the static carries over
			// from the previous test.
			final java.lang.reflect.Field tab = ChooseContactActivity.class.getDeclaredField("mIsInContactTab");
			tab.setAccessible(true);
			tab.set(null, false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		final IMEasyService service = Robolectric.buildService(IMEasyService.class, SERVICE_INTENT).create().get();
		service.setCurrentBuddy(Buddy.produceMyself());
		mService = service;
		// Robolectric then hands this binder to any bindService for the component, so IMWrap's
		// onServiceConnected receives it.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), IMEasyService.class),
				service.onBind(SERVICE_INTENT));
		return service;
	}

	/** the sticky connectivity broadcast, with the extras a device sends */
	static void reportNetwork(boolean connected) {
		final Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
		final NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		// Set by reflection so the NetworkInfo reports the type name "WIFI" as a device's does.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
		// Sticky, so receivers registered later still get the last report.
		app().sendStickyBroadcast(intent);
		idle();
	}

	/** starts the app as the launcher does, once the service runs and the network is up */
	static ActivityController<ChooseContactActivity> launch() {
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), ChooseContactActivity.class);
		final ActivityController<ChooseContactActivity> controller = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup();
		// Runs the work that setup posted to the main looper.
		idle();
		return controller;
	}

	/** the network, the service, the launcher's start with the licence accepted */
	static ChooseContactActivity start() {
		// The order is network, then service, then launch.
		reportNetwork(true);
		startService();
		mContacts = launch();
		final ChooseContactActivity activity = mContacts.get();
		// The latest dialog is taken to be the licence dialog.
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

	private static int mUnique;
	private static ActivityController<ChooseContactActivity> mContacts;
	private static ActivityController<GalraTra> mChat;
	static IMEasyService mService;

	/** leaves the chat screen as finishing it does on a device */
	static void closeChat() {
		// mChat is the controller that showChat set.
		mChat.pause().stop().destroy();
		idle();
	}

	static void closeContacts() {
		mContacts.pause().stop().destroy();
		idle();
	}

	/** back from another screen: the contact list is stopped and started again */
	static void backToContacts() {
		backToContacts(null, 0);
	}

	/** as above, given the result of the screen it started for one (request) before it resumes */
	static void backToContacts(Intent request, int resultCode) {
		// The result is delivered after restart and before resume, matching the platform, which
		// calls onActivityResult before onResume.
		mContacts.pause().stop().restart();
		if (request != null) {
			shadowOf(mContacts.get()).receiveResult(request, resultCode, null);
		}
		mContacts.resume();
		idle();
	}

	/** chooses an item of the contact list's context menu for this child (-1: the group) */
	static void contextItem(int group, int child, int itemId) {
		final ChooseContactActivity contacts = mContacts.get();
		final ExpandableListView list = contacts.getExpandableListView();
		// A child of -1 packs the group's position instead.
		final long packed = child == -1 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(list, packed, 0);
		// A proxy ContextMenu whose every method returns null.
		contacts.onCreateContextMenu((ContextMenu) Proxy.newProxyInstance(AppHost.class.getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> null), list, info);
		// The item carries the menu info, since onContextItemSelected reads it.
		contacts.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	/** an ID no other test uses: the stand-in server lives as long as the JVM */
	static String unique(String id) {
		// Pre-increment, so the first call for "rita" gives "rita1". The counter is static and
		// shared across tests.
		return id + (++mUnique);
	}

	/** where the contact list shows the buddy: the last group that holds it, as a packed position; -1 if none */
	static long position(ChooseContactActivity contacts, String address) {
		final ExpandableListAdapter adapter = contacts.getExpandableListView().getExpandableListAdapter();
		// Scans from the last group down, so a buddy in several groups resolves to the last one.
		for (int g = adapter.getGroupCount() - 1; g >= 0; g--) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (((Buddy) adapter.getChild(g, c)).getAddress().equals(address)) {
					return ExpandableListView.getPackedPositionForChild(g, c);
				}
			}
		}
		return -1;
	}

	/** taps the buddy in the contact list and starts the chat it asks for */
	static GalraTra openChat(ChooseContactActivity contacts, String address) {
		final long position = position(contacts, address);
		if (position == -1) {
			throw new AssertionError(address + " not in the contact list");
		}
		final ExpandableListView list = contacts.getExpandableListView();
		// The group is expanded first so the child has a flat list position to click.
		list.expandGroup(ExpandableListView.getPackedPositionGroup(position));
		list.performItemClick(null, list.getFlatListPosition(position), 0);
		return showChat(shadowOf(contacts).getNextStartedActivity());
	}

	/** starts the chat screen with the intent that asked for it */
	static GalraTra showChat(Intent intent) {
		mChat = Robolectric.buildActivity(GalraTra.class, intent).setup();
		idle();
		return mChat.get();
	}

	/** the stored history with this buddy */
	static List<String> history(String address) {
		final ArrayList<String> ret = new ArrayList<String>();
		try (Cursor c = app().getContentResolver().query(AimPad.Notes.CONTENT_URI, new String[] { "note" },
				"title=" + address.hashCode(), null, "created ASC")) {
			while (c.moveToNext()) {
				ret.add(c.getString(0));
			}
		}
		return ret;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** idles the main looper until the condition holds: other threads post to it */
	static void waitFor(BooleanSupplier condition) {
		// A 10 s wall-clock limit.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
			try {
				// Sleeps so other threads can post before the next idle.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// A last idle runs whatever was posted as the condition became true.
		idle();
	}
}
