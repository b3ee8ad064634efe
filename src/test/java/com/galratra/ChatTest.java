/*
 * Robolectric tests of the chat screen. Before each test two fresh users are made that list each
 * other, and the app signs in as one of them. A Peer acting as the other sends messages into the
 * app, and its last callback shows what the app sent. Each test opens GalraTra through the contact
 * list or a forwarded intent and checks the rows, the history stored under the buddy's address
 * hash, and the notification, vibrator, dialog, clipboard or intent involved.
 */
package com.galratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import im.lib.Buddy;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

/** Chatting with another user of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The app's user, the friend, the friend's Peer and the signed-in contact list, all set afresh
	 * before each test.
	 */
	private String mMe;
	private String mHim;
	private Peer mPeer;
	private ChooseContactActivity mContacts;

	@Before
	public void signInWithAFriendOnline() {
		mMe = AppHost.unique("gina");
		mHim = AppHost.unique("hank");
		// Each side lists the other, so the friend appears in the app's contact list as soon as
		// the app signs in.
		mPeer = Peer.listing(mHim, "Friends", mMe);
		Peer.listing(mMe, "Friends", mHim);
		mContacts = AppHost.signIn(mMe, "pw");
	}

	/**
	 * Enter in the text field sends the message. The idle lets the resulting list refresh run
	 * before the caller's assertions.
	 */
	private static void type(GalraTra chat, String text) {
		final EditText editText = (EditText) chat.findViewById(R.id.view_written_text);
		editText.setText(text);
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppHost.idle();
	}

	/**
	 * Builds a fresh view for that row from the adapter, so the check sees what the adapter binds
	 * now, not a cached view.
	 */
	private static TextView row(GalraTra chat, int position, int id) {
		final ListView list = chat.getListView();
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private static int rows(GalraTra chat) {
		return chat.getListView().getAdapter().getCount();
	}

	/**
	 * The friend's Peer sends to the app. One idle delivers what is queued on the main looper.
	 */
	private void receive(String text) {
		mPeer.send(mMe, text);
		AppHost.idle();
	}

	@Test
	public void chatShowsTheBuddyAndHistoryAndEnterSendsInBubbleAndPlainMode() {
		receive("hello");
		GalraTra chat = AppHost.openChat(mContacts, mHim);
		// The title is "name (status)". The friend has no custom message, so the status name is
		// shown.
		assertEquals(mHim + " (Available)", ((TextView) chat.findViewById(R.id.tv_choose_contact_title)).getText().toString());
		assertEquals(1, rows(chat));

		type(chat, "hi");
		assertEquals(Arrays.asList("hello", "hi"), AppHost.history(mHim));
		// last returns the arguments of the Peer's latest callback of that name: here the sender
		// and the text.
		assertEquals(Arrays.asList(mMe, "hi"), Arrays.asList(mPeer.last("onReceivedMessage")));
		assertEquals(2, rows(chat));
		assertEquals("hi", row(chat, 1, android.R.id.text1).getText().toString());

		// With bubbles off, reopening the chat gives plain rows. The second text view ends with "]
		// name:" for the friend and "] You:" for the user's own rows, and endsWith skips the time
		// before the bracket.
		Option.setChatBubbleEnabled(false);
		chat = AppHost.openChat(mContacts, mHim);
		assertTrue(row(chat, 0, android.R.id.text2).getText().toString().endsWith("] " + mHim + ":"));
		assertTrue(row(chat, 1, android.R.id.text2).getText().toString().endsWith("] You:"));
		assertEquals("hi", row(chat, 1, android.R.id.text1).getText().toString());
	}

	@Test
	public void messageWithTheChatOpenIsStoredAndRefreshesTheList() {
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		// The message arrives while the chat is open. It is stored and the open list grows to one
		// row without reopening.
		receive("are you there");
		assertEquals(Collections.singletonList("are you there"), AppHost.history(mHim));
		assertEquals(1, rows(chat));
	}

	@Test
	public void messageWithTheChatClosedNotifiesMarksUnreadAndTheNotificationOpensTheChat() {
		receive("ping");
		assertEquals(Collections.singletonList("ping"), AppHost.history(mHim));
		final NotificationManager nm = (NotificationManager) mContacts.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the buddy address's hashCode, the same number AppHost.history
		// matches in the title column.
		final Notification notification = shadowOf(nm).getNotification(mHim.hashCode());
		assertEquals(mHim, shadowOf(notification).getContentTitle().toString());
		assertEquals("ping", shadowOf(notification).getContentText().toString());

		final ExpandableListView list = mContacts.getExpandableListView();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(mHim, ((Buddy) adapter.getChild(0, 0)).getAddress());
		final TextView name = (TextView) adapter.getChildView(0, 0, false, null, list).findViewById(R.id.buddy_name_text1);
		// An unread message marks the contact with "(new)" after the name.
		assertEquals(mHim + "(new)", name.getText().toString());

		// The notification's intent reaches the contact list, which forwards it as a started
		// activity. The test builds the chat from that forwarded intent.
		mContacts.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
		final Intent forwarded = shadowOf(mContacts).getNextStartedActivity();
		final GalraTra chat = AppHost.showChat(forwarded);
		assertTrue(((TextView) chat.findViewById(R.id.tv_choose_contact_title)).getText().toString().startsWith(mHim));
		assertEquals(1, rows(chat));
	}

	@Test
	public void nudgeVibratesShakesAndIsSentAndAnIncomingOneShowsNudge() {
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nudge));
		final Vibrator vibrator = (Vibrator) chat.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// A sent nudge vibrates, animates the whole layout, reaches the friend as "<ding>" and is
		// stored under the same text.
		assertNotNull(chat.findViewById(R.id.layout_total).getAnimation());
		assertEquals("<ding>", mPeer.last("onReceivedMessage")[1]);
		assertEquals(Collections.singletonList("<ding>"), AppHost.history(mHim));

		// Resetting the vibrator ensures the pattern checked next comes from the incoming nudge.
		ShadowVibrator.reset();
		receive("<ding>");
		assertArrayEquals(new long[] { 100, 250, 100, 500 }, shadowOf(vibrator).getPattern());
		assertEquals("Nudge", row(chat, 1, android.R.id.text1).getText().toString());
	}

	@Test
	public void emoticonDialogAppendsTheCodeAndMessagesShowTheEmoticon() {
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		final EditText editText = (EditText) chat.findViewById(R.id.view_written_text);
		editText.setText("hi ");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_emotion));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final GridView grid = (GridView) dialog.findViewById(R.id.gv_emotion);
		// The grid holds twelve emoticons, and tapping index 5 appends ":D" after the existing
		// text and closes the dialog.
		assertEquals(12, grid.getAdapter().getCount());
		grid.getAdapter().getView(5, null, grid).performClick();
		assertEquals("hi :D", editText.getText().toString());
		assertFalse(dialog.isShowing());

		receive("lol :D");
		// The received message holds ":D", and its row's background comes from the asserted raw
		// resource.
		assertEquals(R.raw.e6, shadowOf(row(chat, 0, android.R.id.text2).getBackground()).getCreatedFromResId());
	}

	@Test
	public void winksWithoutTheWinkAppOfferTheMarketAndAnIncomingWinkShowsClickToPlay() {
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		// With activity checks on, starting an intent nothing resolves fails, so the app treats
		// the wink app as absent and shows the need-wink dialog.
		shadowOf(AppHost.app()).checkActivities(true);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_winks));
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.need_wink), shadowOf(dialog).getMessage().toString());
		// Checks are turned off before the positive button is pressed, so the market search intent
		// is recorded rather than refused.
		shadowOf(AppHost.app()).checkActivities(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("market://search?q=com.lib.winks", shadowOf(chat).getNextStartedActivity().getDataString());

		receive(":kiss:");
		// An incoming ":kiss:" shows as "kiss click to play" in the row.
		assertEquals("kiss click to play", row(chat, 0, android.R.id.text1).getText().toString());
	}

	@Test
	public void tappingAMessageOffersCopyAndPutsItsTextOnTheClipboard() {
		receive("copy me");
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		row(chat, 0, android.R.id.text1).performClick();
		// Tapping a row offers a list whose first item copies the row's text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getText().toString());
	}

	@Test
	public void emailSendsTheConversationUnderTheEmailTitle() {
		receive("hello");
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		type(chat, "bye");
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_email));
		final Intent send = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Conversation with " + mHim, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Each message becomes "sender: [time]", a newline, the text and a blank line. The user's
		// own lines read "Me".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
				send.getStringExtra(Intent.EXTRA_TEXT).matches(mHim + ": \\[[^\\]]+\\]\nhello\n\nMe: \\[[^\\]]+\\]\nbye\n\n"));
	}

	@Test
	public void clearingHistoryAndEndingTheConversationFromTheChatOrTheContactList() {
		receive("one");
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_del_history));
		AppHost.idle();
		// Clearing history empties both the store and the open list.
		assertTrue(AppHost.history(mHim).isEmpty());
		assertEquals(0, rows(chat));

		receive("two");
		// Ending the conversation finishes the chat, and after returning to the contact list the
		// history is gone and group 0 has no children.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_end_converstation));
		assertTrue(chat.isFinishing());
		AppHost.closeChat();
		AppHost.backToContacts();
		assertTrue(AppHost.history(mHim).isEmpty());
		final ExpandableListAdapter adapter = mContacts.getExpandableListView().getExpandableListAdapter();
		assertEquals(0, adapter.getChildrenCount(0));

		receive("three");
		// A new message puts the buddy back in group 0. The check waits for one second of looper
		// time to pass first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, adapter.getChildrenCount(0));
		// The context menu's end-chat item on that child deletes the history and removes the buddy
		// from the group again.
		AppHost.contextItem(0, 0, ChooseContactActivity.MENU_END_CHAT);
		assertTrue(AppHost.history(mHim).isEmpty());
		assertEquals(0, mContacts.getExpandableListView().getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void aColourSurvivesSendStoreAndDisplay() {
		Option.setCurrentChatEffects(0xFFFF0000);
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		type(chat, "red");
		// With red as the current chat effect, the sent and stored text is wrapped in a font tag,
		// yet the row shows the plain text in opaque red.
		final String sent = "<font color=\"#ff0000\">red</font>";
		assertEquals(sent, mPeer.last("onReceivedMessage")[1]);
		assertEquals(Collections.singletonList(sent), AppHost.history(mHim));
		final TextView text = row(chat, 0, android.R.id.text1);
		assertEquals("red", text.getText().toString());
		assertEquals(0xFFFF0000, text.getCurrentTextColor());
	}

	@Test
	public void historyIsKeptPerBuddy() {
		final String other = AppHost.unique("ivan");
		final Peer ivan = new Peer(other, "pw");
		receive("from hank");
		// The second buddy is not in the user's list, but its message is stored under its own
		// address hash, so the friend's chat still shows one row.
		ivan.send(mMe, "from ivan");
		AppHost.idle();
		final GalraTra chat = AppHost.openChat(mContacts, mHim);
		assertEquals(1, rows(chat));
		assertEquals("from hank", row(chat, 0, android.R.id.text1).getText().toString());
		assertEquals(Collections.singletonList("from ivan"), AppHost.history(other));

		final Cursor hanks = ((CursorAdapter) chat.getListAdapter()).getCursor();
		final NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the second buddy's notification in the already-open chat switches it to that
		// history and closes the cursor of the history it leaves.
		chat.onNewIntent(shadowOf(shadowOf(nm).getNotification(other.hashCode()).contentIntent).getSavedIntent());
		assertEquals("from ivan", row(chat, 0, android.R.id.text1).getText().toString());
		assertTrue("the history switched from stays open", hanks.isClosed());
	}
}
