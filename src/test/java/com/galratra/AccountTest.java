/*
 * Robolectric tests of the account flow. Most tests sign in a fresh unique user through AppHost,
 * with a friend account made by Peer.listing. They drive ChooseContactActivity's menus and toggles
 * and judge each effect by the status the friend sees. Replies come from other threads, so checks
 * that wait on the network go through AppHost.waitFor, which idles the main looper until its
 * condition holds. Other tests cover the status screen, deleting the saved account, sign-in after
 * boot, and the reaction to losing the network, including the wake locks taken.
 */
package com.galratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.obtanor.imeasy.impl.IMWrap;

import im.lib.Buddy;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Signing out, my status, the saved account, staying connected. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/** the status of me as a friend who lists me sees it */
	private static byte seenBy(Peer friend, String me) {
		final Buddy buddy = friend.buddy(me);
		// -1 stands for no entry yet in the friend's list, so the lambdas given to waitFor can
		// poll before the entry arrives without a null check.
		return buddy == null ? -1 : buddy.getStatus();
	}

	/**
	 * The marks of a signed-out screen: no contact groups, the sign-out toast, the login toggle
	 * off, and the user-name field editable again.
	 */
	private static void assertSignedOut(ChooseContactActivity contacts) {
		assertEquals(0, contacts.getExpandableListView().getExpandableListAdapter().getGroupCount());
		assertEquals("Yahoo Sign out", ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) contacts.findViewById(R.id.bt_login_yahoo)).isChecked());
		assertTrue(contacts.findViewById(R.id.et_username_yahoo).isEnabled());
	}

	@Test
	public void signOutFromTheMenuOrTheLoginToggle() {
		final String me = AppHost.unique("rita");
		final Peer friend = Peer.listing(AppHost.unique("sam"), "Friends", me);
		final ChooseContactActivity contacts = AppHost.signIn(me, "pw");
		assertEquals(Buddy.STATUS_AVAILABLE, seenBy(friend, me));

		// Sign-out from the menu. The friend sees it only after the server round trip, hence
		// waitFor rather than a plain idle.
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_OFFLINE);
		assertSignedOut(contacts);

		// The login toggle is on the account tab, which is opened before each press. The first
		// press signs in again and the second signs out.
		contacts.onClick(contacts.findViewById(R.id.bt_account_tab));
		contacts.findViewById(R.id.bt_login_yahoo).performClick();
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_AVAILABLE);
		contacts.onClick(contacts.findViewById(R.id.bt_account_tab));
		contacts.findViewById(R.id.bt_login_yahoo).performClick();
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_OFFLINE);
		assertSignedOut(contacts);
	}

	@Test
	public void setMyStatusReachesFriendsAndMyStatusViewAndIsRefusedWhenSignedOut() {
		final String me = AppHost.unique("tina");
		final Peer friend = Peer.listing(AppHost.unique("umar"), "Friends", me);
		final ChooseContactActivity contacts = AppHost.signIn(me, "pw");
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_status));
		// The menu item only records an intent for SetStatusActivity, so the test builds that
		// activity from the recorded intent.
		final Activity status = Robolectric.buildActivity(SetStatusActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
		assertTrue(((RadioButton) status.findViewById(R.id.rb_available)).isChecked());
		((RadioButton) status.findViewById(R.id.rb_busy)).setChecked(true);
		((EditText) status.findViewById(R.id.et_set_status_message)).setText("working");
		status.findViewById(R.id.bt_set_status_ok).performClick();
		AppHost.idle();

		// The friend receives both the busy status and the custom message. The account tab's
		// status button then shows the message rather than a status name.
		assertEquals(Buddy.STATUS_BUSY, seenBy(friend, me));
		assertEquals("working", friend.buddy(me).getStrCustomStatus());
		contacts.onClick(contacts.findViewById(R.id.bt_account_tab));
		final Button statusButton = (Button) contacts.findViewById(R.id.bt_choose_account_status_yahoo);
		assertEquals("working", statusButton.getText().toString());

		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_OFFLINE);
		// Once signed out, the status button answers with the not-connected toast and starts no
		// activity.
		statusButton.performClick();
		assertEquals(contacts.getString(R.string.content_not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(contacts).getNextStartedActivity());
	}

	@Test
	public void deleteTheSavedAccountAfterConfirmation() {
		Option.initOption(AppHost.app());
		// The account is saved before start, so the launched screen pre-fills the user-name field
		// from it.
		Option.setAccount("vera");
		Option.setPassword("pw");
		final ChooseContactActivity contacts = AppHost.start();
		assertEquals("vera", ((EditText) contacts.findViewById(R.id.et_username_yahoo)).getText().toString());
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete_account));
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(contacts.getString(R.string.account_delete), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("", ((EditText) contacts.findViewById(R.id.et_username_yahoo)).getText().toString());
		assertEquals("", ((EditText) contacts.findViewById(R.id.et_password_yahoo)).getText().toString());
		// Reloading Option from storage shows that the stored values were emptied, not just the
		// two fields.
		Option.initOption(contacts);
		assertEquals("", Option.getAccount());
		assertEquals("", Option.getPassword());
	}

	@Test
	public void bootStartsTheServiceWhichSignsInWithTheSavedAccountOnceTheNetworkIsReported() {
		final String me = AppHost.unique("walt");
		final Peer friend = Peer.listing(AppHost.unique("xena"), "Friends", me);
		new Peer(me, "secret").stopThread(true);
		Option.initOption(AppHost.app());
		Option.setAccount(me);
		Option.setPassword("secret");
		// The saved account, its password and KEY_STATE set to true are the settings the boot path
		// is expected to sign in from.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("KEY_STATE", true).commit();

		new BootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver only asks for the service by this action. The test then creates the service
		// itself, and sign-in waits for the connected network report.
		assertEquals(IMEasyService.INTENT_ACTION, shadowOf(AppHost.app()).getNextStartedService().getAction());
		AppHost.startService();
		AppHost.reportNetwork(true);
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_AVAILABLE);
	}

	@Test
	public void networkLossSignsOutQuietlyAndTheReturnOrThePeriodicCheckSignsInAgain() throws Exception {
		final String me = AppHost.unique("yuri");
		final Peer friend = Peer.listing(AppHost.unique("zoe"), "Friends", me);
		final ChooseContactActivity contacts = AppHost.signIn(me, "pw");

		AppHost.reportNetwork(false);
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_OFFLINE);
		// Losing the network signs out without the signed-out screen, so the contact tab stays
		// checked.
		assertTrue("no sign-out shown", ((ToggleButton) contacts.findViewById(R.id.bt_contact_tab)).isChecked());
		AppHost.reportNetwork(true);
		AppHost.waitFor(() -> seenBy(friend, me) == Buddy.STATUS_AVAILABLE);

		new Peer(me, "pw");
		// A second login of the same account from a Peer drops the app's connection. The next wait
		// advances the looper two minutes per poll until the app's periodic check signs in again.
		AppHost.waitFor(() -> !IMWrap.getInstance().isConnectedReally());
		AppHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
			return IMWrap.getInstance().isConnectedReally();
		});

		// the wake lock taken when the network returned, then the one taken when the screen goes off
		final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertFalse("kept after the network's timeout", wakeLock.isHeld());
		// Screen-off takes the same WakeLock object again, so the same reference is held and is
		// then released by the next twenty minutes of looper time.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idle();
		assertTrue(wakeLock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertFalse("kept after the screen-off timeout", wakeLock.isHeld());
	}
}
