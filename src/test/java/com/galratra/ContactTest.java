/*
 * Drives the contact list screen end to end against live accounts. Each test starts with the app
 * signed in as one user whose server list holds one friend who is online and one who is offline.
 * It then acts through menus, dialogs and notifications, and checks the list's groups and the
 * callbacks recorded by the other users' Peer sessions. A friend going on or offline is a Peer
 * signing in or stopping its thread, and those changes arrive asynchronously, so AppHost.idle or
 * waitFor runs before the screen is read.
 */
package com.galratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import im.lib.Buddy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact list and what is done to it. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	private String mMe;
	private String mHim;
	private String mAway;
	/**
	 * The online friend's own session, kept so a test can change its status.
	 */
	private Peer mPeer;
	private ChooseContactActivity mContacts;

	@Before
	public void signInWithOneFriendOnlineAndOneOffline() {
		mMe = AppHost.unique("jane");
		mHim = AppHost.unique("karl");
		mAway = AppHost.unique("lisa");
		// The friend lists me, signs in and stays online.
		mPeer = Peer.listing(mHim, "Friends", mMe);
		// mAway is registered with me listed, then its session is stopped, so it starts offline.
		Peer.listing(mAway, "Friends", mMe).stopThread(true);
		// My own server list is written through a Peer session before the app signs in as me, so
		// the app loads both friends into Friends.
		Peer.listing(mMe, "Friends", mHim, mAway);
		mContacts = AppHost.signIn(mMe, "pw");
	}

	private ExpandableListAdapter adapter() {
		return mContacts.getExpandableListView().getExpandableListAdapter();
	}

	private String groupText(int group) {
		// Renders the group row through the adapter with no view to recycle and reads its text,
		// e.g. "Friends (1/2)" for one of two listed friends online.
		return ((TextView) adapter().getGroupView(group, false, null, mContacts.getExpandableListView())).getText().toString();
	}

	private String childLine(int group, int child, int id) {
		final ExpandableListView list = mContacts.getExpandableListView();
		// Renders the child row fresh and reads the TextView with this id inside it; the tests
		// read the name from text1 and the status line from text2.
		return ((TextView) adapter().getChildView(group, child, false, null, list).findViewById(id)).getText().toString();
	}

	/** the group that shows the buddy, -1 if none */
	private int find(String address) {
		// AppHost.position gives a packed list position or -1; only the group part is kept, so the
		// buddy's row within its group doesn't matter.
		final long position = AppHost.position(mContacts, address);
		return position == -1 ? -1 : ExpandableListView.getPackedPositionGroup(position);
	}

	/**
	 * Both text helpers fail with an exception if the id is not a TextView in that window.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void buddiesMoveBetweenTheirGroupAndOfflineWithLivePresence() {
		// Groups come in this order: ongoing chats, Friends, then Offline; the Friends count is
		// online over listed.
		assertEquals("Ongoing (0)", groupText(0));
		assertEquals("Friends (1/2)", groupText(1));
		assertEquals("Offline (1)", groupText(2));
		assertEquals(2, find(mAway));

		// Signing mAway in moves it up to Friends, making 2/2 and emptying Offline.
		final Peer away = new Peer(mAway, "pw");
		AppHost.waitFor(() -> find(mAway) == 1);
		assertEquals("Friends (2/2)", groupText(1));
		assertEquals("Offline (0)", groupText(2));

		away.setMyStatus((byte) 2, "in a meeting");
		AppHost.idle();
		// With two friends online the order inside Friends is not fixed, so mAway's child index is
		// looked up: 0 if it is first, else 1.
		final int child = ((Buddy) adapter().getChild(1, 0)).getAddress().equals(mAway) ? 0 : 1;
		// The status message the peer sets becomes the status line of its row.
		assertEquals("in a meeting", childLine(1, child, R.id.buddy_name_text2));

		// Stopping its session moves it back to Offline, where the row's status line reads
		// "Offline".
		away.stopThread(true);
		AppHost.waitFor(() -> find(mAway) == 2);
		assertEquals("Friends (1/2)", groupText(1));
		assertEquals("Offline", childLine(2, 0, R.id.buddy_name_text2));
	}

	@Test
	public void addContactRefusesBadAndListedAddressesAndAsksTheOtherUser() throws Exception {
		final String stranger = AppHost.unique("mike");
		final Peer peer = new Peer(stranger, "pw");
		mContacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
		// The add screen is built from the intent the menu started, as the system would start it.
		final Activity add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(mContacts).getNextStartedActivity()).setup().get();
		AppHost.idle();
		final EditText address = (EditText) add.findViewById(R.id.contact_add_et_buddy_address);

		address.setText("no such user!");
		add.findViewById(R.id.bt_add_buddy).performClick();
		// A rejected address gives a toast of the address followed directly by the error text,
		// with no space between.
		assertEquals("no such user!invalid buddy address", ShadowToast.getTextOfLatestToast());
		address.setText(mHim);
		add.findViewById(R.id.bt_add_buddy).performClick();
		assertEquals(add.getString(R.string.already_in_buddy_list), ShadowToast.getTextOfLatestToast());

		// A valid unlisted address sends a request: the screen finishes, the stranger sits in
		// Offline, and its session records a request naming me.
		address.setText(stranger);
		add.findViewById(R.id.bt_add_buddy).performClick();
		AppHost.idle();
		assertEquals(add.getString(R.string.buddy_invited), ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		assertEquals(2, find(stranger));
		assertEquals(mMe, ((Buddy) peer.last("onBuddyAuthReq")[0]).getAddress());

		// Once the stranger accepts, it shows online in Friends: three listed, two online, 2/3.
		peer.authBuddy(mMe, true);
		AppHost.waitFor(() -> find(stranger) == 1);
		assertEquals("Friends (2/3)", groupText(1));
	}

	/** the Add contact screen started with this intent, its address field filled from it */
	private static Activity addContact(Intent intent, String address) {
		// The target class is checked before building, so a wrong intent fails here rather than
		// later.
		assertEquals(AddContactActivity.class.getName(), intent.getComponent().getClassName());
		final Activity add = Robolectric.buildActivity(AddContactActivity.class, intent).setup().get();
		assertEquals(address, text(add, R.id.contact_add_et_buddy_address));
		return add;
	}

	@Test
	public void aStrangerWhoWritesIsOfferedForAdding() {
		final String stranger = AppHost.unique("nina");
		final Peer peer = new Peer(stranger, "pw");
		peer.send(mMe, "hi there");
		AppHost.idle();
		// Opening the chat with a sender not in my list raises a dialog offering to add it.
		final GalraTra chat = AppHost.openChat(mContacts, stranger);
		final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.add_buddy), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Yes starts the add screen with the sender's address filled in; tapping add sends the
		// request, so the sender appears in Offline.
		addContact(shadowOf(chat).getNextStartedActivity(), stranger).findViewById(R.id.bt_add_buddy).performClick();
		AppHost.idle();
		assertEquals(mMe, ((Buddy) peer.last("onBuddyAuthReq")[0]).getAddress());
		assertEquals(2, find(stranger));
	}

	@Test
	public void removeDropsTheBuddyFromTheListAndTheServer() {
		// Only mHim is online at setup, so the first Friends child is expected to be him.
		final int child = ((Buddy) adapter().getChild(1, 0)).getAddress().equals(mHim) ? 0 : -1;
		AppHost.contextItem(1, child, ChooseContactActivity.MENU_REMOVE);
		assertEquals(-1, find(mHim));
		// A fresh session as me reads the server's list, showing the removal reached the server
		// and not only the screen.
		assertNull(new Peer(mMe, "pw").buddy(mHim));
	}

	@Test
	public void renameShowsTheNewNameInTheList() {
		AppHost.contextItem(1, 0, ChooseContactActivity.MENU_RENAME);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_set_name_name)).setText("Karl the Great");
		dialog.findViewById(R.id.bt_set_name_ok).performClick();
		assertEquals("Karl the Great", childLine(1, 0, R.id.buddy_name_text1));
	}

	@Test
	public void renameGroupShowsTheNewGroupName() {
		// A child of -1 targets the group row; the rename dialog opens holding the current group
		// name.
		AppHost.contextItem(1, -1, ChooseContactActivity.MENU_RENAME_GROUP);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Friends", text(dialog, R.id.et_set_name_name));
		((EditText) dialog.findViewById(R.id.et_set_name_name)).setText("Pals");
		dialog.findViewById(R.id.bt_set_name_ok).performClick();
		AppHost.idle();
		// The adapter's group item is the bare name, while its row adds the online/listed count.
		assertEquals("Pals", adapter().getGroup(1));
		assertEquals("Pals (1/2)", groupText(1));
	}

	@Test
	public void profileOfABuddyAndOfMyself() {
		// The friend's status is set first; the profile is expected to show it as (Away).
		mPeer.setMyStatus((byte) 3, "");
		AppHost.idle();
		AppHost.contextItem(1, 0, ChooseContactActivity.MENU_PROFILE);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(mHim, text(dialog, R.id.tv_profile_name));
		assertEquals(mHim, text(dialog, R.id.tv_profile_address));
		assertEquals("(Away)", text(dialog, R.id.tv_profile_status));
		dialog.dismiss();

		// My own profile opens from the options menu and shows me as available.
		mContacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_my_profile));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(mMe, text(dialog, R.id.tv_profile_name));
		assertEquals("(Available)", text(dialog, R.id.tv_profile_status));
	}

	private Intent authRequestFrom(Peer stranger, String strangerId) {
		// The stranger lists me in its Friends group, which sends me a contact request; idling
		// lets the app post its notification.
		stranger.add(mMe, "Friends");
		AppHost.idle();
		return authRequest(strangerId);
	}

	/** what tapping the notification of the contact request from strangerId starts */
	private Intent authRequest(String strangerId) {
		final NotificationManager nm = (NotificationManager) mContacts.getSystemService(Context.NOTIFICATION_SERVICE);
		// The request's notification is posted under the asker id's hashCode, so each asker has
		// its own.
		final Notification notification = shadowOf(nm).getNotification(strangerId.hashCode());
		assertNotNull(notification);
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void contactRequestYesAuthorisesAndOffersAddingAndNoRejects() {
		final String asker = AppHost.unique("otto");
		final Peer peer = new Peer(asker, "pw");
		// The request screen names the asker as name(address); here both parts are the asker's id.
		Activity auth = Robolectric.buildActivity(AuthReqActivity.class, authRequestFrom(peer, asker)).setup().get();
		assertEquals(auth.getString(R.string.auth_text, asker + "(" + asker + ")"), text(auth, R.id.tv_auth_req));
		// Yes authorises at once and then starts the add screen filled with the asker.
		auth.findViewById(R.id.bt_auth_yes).performClick();
		assertEquals(mMe, peer.last("authorizationReceived")[0]);
		addContact(shadowOf(auth).getNextStartedActivity(), asker);

		final String other = AppHost.unique("paul");
		final Peer rejected = new Peer(other, "pw");
		auth = Robolectric.buildActivity(AuthReqActivity.class, authRequestFrom(rejected, other)).setup().get();
		auth.findViewById(R.id.bt_auth_no).performClick();
		assertEquals(mMe, rejected.last("contactRejectionReceived")[0]);
		assertTrue(auth.isFinishing());
	}

	@Test
	public void contactRequestWithTheContactListClosedNoRejectsAndYesOpensItToFinish() {
		final String asker = AppHost.unique("quin");
		final Peer peer = new Peer(asker, "pw");
		final Intent request = authRequestFrom(peer, asker);
		final String other = AppHost.unique("ruth");
		final Peer rejected = new Peer(other, "pw");
		final Intent rejectedRequest = authRequestFrom(rejected, other);
		// Both requests are posted while the list is open; the list is then closed before either
		// is answered.
		AppHost.closeContacts();
		final Activity no = Robolectric.buildActivity(AuthReqActivity.class, rejectedRequest).setup().get();
		no.findViewById(R.id.bt_auth_no).performClick();
		AppHost.idle();
		assertEquals(mMe, rejected.last("contactRejectionReceived")[0]);
		assertTrue(no.isFinishing());

		final Activity auth = Robolectric.buildActivity(AuthReqActivity.class, request).setup().get();
		// With the list closed, Yes starts the list and sends nothing yet, as the null record
		// shows.
		auth.findViewById(R.id.bt_auth_yes).performClick();
		final Intent open = shadowOf(auth).getNextStartedActivity();
		assertEquals(ChooseContactActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(null, peer.last("authorizationReceived"));

		// Only once the list starts from that intent is the authorisation sent, followed by the
		// add screen for the asker.
		final ChooseContactActivity contacts = Robolectric.buildActivity(ChooseContactActivity.class, open).setup().get();
		AppHost.idle();
		assertEquals(mMe, peer.last("authorizationReceived")[0]);
		addContact(shadowOf(contacts).getNextStartedActivity(), asker);
	}

	@Test
	public void aContactRequestMadeWhileSignedOutArrivesAtSignIn() {
		mContacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		// The sign-out must reach the server before the request, so the test waits until the
		// friend sees me offline.
		AppHost.waitFor(() -> mPeer.buddy(mMe).getStatus() == Buddy.STATUS_OFFLINE);
		final String asker = AppHost.unique("rosa");
		new Peer(asker, "pw").add(mMe, "Friends");
		// Sign in again from the account tab, then wait until the friend sees me available.
		mContacts.onClick(mContacts.findViewById(R.id.bt_account_tab));
		mContacts.findViewById(R.id.bt_login_yahoo).performClick();
		AppHost.waitFor(() -> mPeer.buddy(mMe).getStatus() == Buddy.STATUS_AVAILABLE);
		final Activity auth = Robolectric.buildActivity(AuthReqActivity.class, authRequest(asker)).setup().get();
		assertEquals(auth.getString(R.string.auth_text, asker + "(" + asker + ")"), text(auth, R.id.tv_auth_req));
	}
}
