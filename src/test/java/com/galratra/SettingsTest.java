/*
 * Tests the settings screen through its preference callbacks and the effects they have elsewhere:
 * notification sound, vibration and light, the status-bar icon, chat colours and bubbles, my
 * picture, clearing history, themes and fonts, plus the market searches. Each test signs in or
 * just starts the contact list, opens settings from its menu, and changes preferences by calling
 * the screen's change and click handlers directly. It then reads the posted notifications, the
 * Option values or the shared preferences. openSettings keeps the contact list and the settings
 * intent, so a later result can be routed back to the list.
 */
package com.galratra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import im.lib.Buddy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The settings screen, and the market searches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Media-store URIs, one per sound setting, distinct so each notification shows which setting
	 * chose its sound.
	 */
	private static final String SOUND = "content://media/internal/audio/media/1";
	private static final String SOUND_ONLINE = "content://media/internal/audio/media/2";
	private static final String SOUND_OFFLINE = "content://media/internal/audio/media/3";
	private static final String SOUND_ACTIVE_IM = "content://media/internal/audio/media/4";

	private ChooseContactActivity mContacts;
	private Intent mSettingsIntent;

	private SettingsActivity openSettings(ChooseContactActivity contacts) {
		mContacts = contacts;
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		// Settings is started for a result; its intent is kept so a test can hand the result back
		// to the list.
		mSettingsIntent = shadowOf(contacts).getNextStartedActivityForResult().intent;
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, mSettingsIntent).setup().get();
		AppHost.idle();
		return settings;
	}

	private static void change(SettingsActivity settings, String key, Object value) {
		final Preference preference = settings.findPreference(key);
		// Calls the change listener as the framework would and asserts it accepts the value; false
		// would mean the value was refused.
		assertTrue(settings.onPreferenceChange(preference, value));
	}

	private static void click(SettingsActivity settings, String key) {
		// Simulates a tap on the preference, then idles so any dialog, started activity or
		// background work it posts has run.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		AppHost.idle();
	}

	private static Notification notification(int id) {
		final NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under this id.
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void soundsVibrateAndLedColourReachTheMessageNotifications() {
		final String me = AppHost.unique("abby");
		final String him = AppHost.unique("bert");
		final Peer friend = new Peer(him, "pw");
		final SettingsActivity settings = openSettings(AppHost.signIn(me, "pw"));
		// Sound, vibration and light are set before the message arrives, so its notification
		// carries all three.
		change(settings, "pre_sound", SOUND);
		change(settings, "pre_vibrate", true);
		change(settings, "pre_led_color", "ff0000");
		// The stored hex value is shown by its colour name.
		assertEquals("Red", settings.findPreference("pre_led_color").getSummary().toString());

		friend.send(me, "hi");
		AppHost.idle();
		// A message notification is posted under the sender id's hashCode.
		final Notification n = notification(him.hashCode());
		assertEquals(Uri.parse(SOUND), n.sound);
		assertArrayEquals(new long[] { 100, 250, 100, 500 }, n.vibrate);
		// ledARGB is the stored hex parsed as given, so "ff0000" becomes 0xff0000 with no alpha
		// byte.
		assertEquals(0xff0000, n.ledARGB);

		// With the sender's chat open, a message uses the active-chat sound instead, on a
		// notification under a different fixed id.
		change(settings, "pre_sound_active_im", SOUND_ACTIVE_IM);
		AppHost.openChat(mContacts, him);
		friend.send(me, "in the open chat");
		AppHost.idle();
		assertEquals(Uri.parse(SOUND_ACTIVE_IM), notification(R.string.alert_dialog_yes).sound);

		// the device's sound, playable, as the picker stores it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.parse(SOUND_ACTIVE_IM)), new ShadowMediaPlayer.MediaInfo());
		// Written straight into preferences, as the picker stores it, so reopened settings must
		// build the summary from the stored URI.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pre_sound_active_im", SOUND_ACTIVE_IM).commit();
		final SettingsActivity reopened = openSettings(mContacts);
		// The summary is expected to equal the ringtone's title as the system reports it for that
		// URI.
		assertEquals(RingtoneManager.getRingtone(reopened, Uri.parse(SOUND_ACTIVE_IM)).getTitle(reopened),
				reopened.findPreference("pre_sound_active_im").getSummary());
	}

	@Test
	public void onlineNotificationWithItsSoundsWhenTurnedOn() {
		final String me = AppHost.unique("cleo");
		final String him = AppHost.unique("dirk");
		Peer.listing(me, "Friends", him);
		final SettingsActivity settings = openSettings(AppHost.signIn(me, "pw"));
		// He signs in and out, and the wait lasts until Offline holds his one row, so the default
		// is checked with no sign-in pending.
		new Peer(him, "pw").stopThread(true);
		AppHost.waitFor(() -> mContacts.getExpandableListView().getExpandableListAdapter().getChildrenCount(2) == 1);
		// Online and offline notifications stay off until pre_sound_notify is turned on.
		assertNull("off by default", notification(R.string.alert_dialog_no));

		change(settings, "pre_sound_notify", true);
		change(settings, "pre_sound_online", SOUND_ONLINE);
		change(settings, "pre_sound_offline", SOUND_OFFLINE);
		// His next sign-in posts "is online" with the online sound; his sign-out replaces the same
		// notification's text and sound.
		final Peer friend = new Peer(him, "pw");
		AppHost.idle();
		Notification n = notification(R.string.alert_dialog_no);
		assertEquals(him + " is online", shadowOf(n).getContentText().toString());
		assertEquals(Uri.parse(SOUND_ONLINE), n.sound);
		friend.stopThread(true);
		AppHost.waitFor(() -> shadowOf(notification(R.string.alert_dialog_no)).getContentText().toString().endsWith("offline"));
		assertEquals(Uri.parse(SOUND_OFFLINE), notification(R.string.alert_dialog_no).sound);
	}

	@Test
	public void statusBarIconWhileSignedInCanBeTurnedOff() {
		final SettingsActivity settings = openSettings(AppHost.signIn(AppHost.unique("dora"), "pw"));
		// While signed in, the status-bar notification counts the accounts; turning the icon off
		// removes it.
		assertEquals("1 account(s) signed in", shadowOf(notification(R.string.choose_contact)).getContentText().toString());
		change(settings, "pre_display_icon", false);
		assertNull(notification(R.string.choose_contact));
	}

	@Test
	public void chatLookBackgroundBubblesAndBubbleStyles() {
		final SettingsActivity settings = openSettings(AppHost.start());
		// Without a sign-in, these two account preferences are not on the screen.
		assertNull("not offered", settings.findPreference("pre_set_my_name"));
		assertNull("not offered", settings.findPreference("pre_block_user"));
		change(settings, "pre_bkgrnd_color", "a6dab6");
		assertEquals("Green", settings.findPreference("pre_bkgrnd_color").getSummary().toString());
		// The background colour gains an opaque alpha: "a6dab6" becomes 0xffa6dab6.
		assertEquals(0xffa6dab6, Option.getBkgrndColor());
		change(settings, "pre_enable_bubble", false);
		assertFalse(Option.isChatBubbleEnabled());

		// The bubble picker stores the chosen drawable's resource id both in Option and, as a
		// decimal string, in preferences.
		click(settings, "pre_bubble_me");
		final Dialog bubbles = ShadowDialog.getLatestDialog();
		bubbles.findViewById(R.id.bt_bubble_settings_3).performClick();
		assertEquals(R.drawable.bl_me_3, Option.getBubbleIdOutgoing());
		assertEquals(String.valueOf(R.drawable.bl_me_3),
				PreferenceManager.getDefaultSharedPreferences(settings).getString("pre_bubble_me", ""));
	}

	@Test
	public void myPictureFromTheImagePickerIsSentToTheServer() {
		final String me = AppHost.unique("emil");
		// This friend lists me, so its session sees my picture once the server has it.
		final Peer friend = Peer.listing(AppHost.unique("fay"), "Friends", me);
		final SettingsActivity settings = openSettings(AppHost.signIn(me, "pw"));
		click(settings, "pre_set_my_icon");
		final Intent pick = shadowOf(settings).getNextStartedActivity();
		// Choosing the picture starts an image picker.
		assertEquals("image/*", pick.getType());

		// The picker's result carries a 48×48 bitmap under "data", which the screen sends on.
		final Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
		assertEquals(settings.getString(R.string.icon_set), ShadowToast.getTextOfLatestToast());
		// Success is judged from the friend's side: its list entry for me gets an icon.
		AppHost.waitFor(() -> friend.buddy(me).getIcon() != null);
	}

	@Test
	public void clearAllHistoryAlsoSignsOutAndForgetsTheAccount() {
		final String me = AppHost.unique("gail");
		final String him = AppHost.unique("hugo");
		final Peer friend = Peer.listing(him, "Friends", me);
		final ChooseContactActivity contacts = AppHost.signIn(me, "pw");
		// A message builds some history to clear.
		friend.send(me, "old");
		AppHost.idle();
		final SettingsActivity settings = openSettings(contacts);
		click(settings, "pre_clear_history");
		assertEquals(Collections.emptyList(), AppHost.history(him));
		// Clearing also signs out, so the test waits for the friend to see me offline; settings
		// then returns RESULT_OK to the list.
		AppHost.waitFor(() -> friend.buddy(me).getStatus() == Buddy.STATUS_OFFLINE);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Reloading Option from storage shows that the saved account and password are now empty.
		Option.initOption(settings);
		assertEquals("", Option.getAccount());
		assertEquals("", Option.getPassword());
	}

	@Test
	public void themeListOffersTheDefaultAndInstalledThemesAndMoreThemes() throws Exception {
		final String blue = "com.easyroid.theme.blue";
		// This resolve entry for ACTION_MAIN with category INFO puts one installed theme, labelled
		// Blue, in the theme list.
		final ResolveInfo theme = new ResolveInfo();
		theme.activityInfo = new ActivityInfo();
		theme.activityInfo.applicationInfo = new ApplicationInfo();
		theme.activityInfo.packageName = theme.activityInfo.applicationInfo.packageName = blue;
		theme.nonLocalizedLabel = "Blue";
		shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.INFO"), theme);
		// the installed theme package: its raw/conf, with its colour for text, and its button's
		// images at rest and pressed, 10 and 20 pixels wide; the descriptors it hands out
		final PackageInfo themePackage = new PackageInfo();
		themePackage.packageName = blue;
		shadowOf(AppHost.app().getPackageManager()).installPackage(themePackage);
		final List<String> names = Arrays.asList("raw/conf", "drawable/b10", "drawable/b20");
		final File[] files = { File.createTempFile("conf", null), File.createTempFile("b10", ".png"), File.createTempFile("b20", ".png") };
		// The conf text has a title line, the text colour 3366ff, and the names of the button
		// images at rest (bt) and pressed (btp), each line ended by CRLF.
		Files.write(files[0].toPath(), "# Blue\r\ncolorTxt:3366ff\r\nbt:b10\r\nbtp:b20\r\n".getBytes("UTF-8"));
		// Widths of 10 and 20 let the assertions tell which image a button state draws.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB), "png", files[1]);
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB), "png", files[2]);
		// Every descriptor handed out is recorded so the test can check each was closed.
		final List<ParcelFileDescriptor> opened = new ArrayList<ParcelFileDescriptor>();
		final Resources res = AppHost.app().getResources();
		// For the theme package, ids are the 1-based index of type/name in names, so raw/conf is 1
		// and drawable/b20 is 3; an unknown name gives indexOf -1 plus 1, which is 0.
		ShadowPackageManager.resources.put(blue, new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return names.indexOf(type + "/" + name) + 1;
			}

			@Override
			public AssetFileDescriptor openRawResourceFd(int id) {
				try {
					// id - 1 maps the id back to its file, opened read-only; the descriptor spans
					// the whole file.
					final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(files[id - 1], ParcelFileDescriptor.MODE_READ_ONLY);
					opened.add(descriptor);
					return new AssetFileDescriptor(descriptor, 0, files[id - 1].length());
				} catch (FileNotFoundException e) {
					// A missing file is reported as the platform's resource-not-found error.
					throw new Resources.NotFoundException(e.getMessage());
				}
			}
		});

		final ChooseContactActivity contacts = AppHost.start();
		SettingsActivity settings = openSettings(contacts);
		click(settings, "pre_theme_info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView list = (ListView) dialog.findViewById(R.id.list);
		// The theme list holds the built-in Default and the one installed theme.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Default", list.getAdapter().getItem(0).toString());
		assertEquals("Blue", list.getAdapter().getItem(1).toString());
		// More themes opens a market search URI.
		dialog.findViewById(R.id.bt_more_theme).performClick();
		assertEquals("market://search?q=Easyroid Theme", shadowOf(settings).getNextStartedActivity().getDataString());

		click(settings, "pre_theme_info");
		dialog = ShadowDialog.getLatestDialog();
		final ListView themes = (ListView) dialog.findViewById(R.id.list);
		// Choosing position 1, Blue, finishes settings.
		themes.performItemClick(null, 1, 0);
		assertTrue(settings.isFinishing());
		// The result is handed back to the contact list, which shows a toast and finishes, so the
		// theme is checked on a fresh launch.
		AppHost.backToContacts(mSettingsIntent, shadowOf(settings).getResultCode());
		assertEquals(contacts.getString(R.string.theme_set), ShadowToast.getTextOfLatestToast());
		assertTrue(contacts.isFinishing());
		final ChooseContactActivity next = AppHost.launch().get();
		final Button status = (Button) next.findViewById(R.id.bt_choose_account_status_yahoo);
		// colorTxt 3366ff with an opaque alpha gives the status button's text colour.
		assertEquals(0xFF3366FF, status.getCurrentTextColor());
		final Drawable button = status.getBackground();
		// The background is a state list: enabled draws bt, 10 pixels wide; enabled and pressed
		// draws btp, 20 wide.
		button.setState(new int[] { android.R.attr.state_enabled });
		assertEquals(10, ((BitmapDrawable) button.getCurrent()).getBitmap().getWidth());
		button.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
		assertEquals(20, ((BitmapDrawable) button.getCurrent()).getBitmap().getWidth());
		// Each descriptor the theme resources opened must be closed by now.
		for (ParcelFileDescriptor descriptor : opened) {
			assertFalse("a descriptor left open", descriptor.getFileDescriptor().valid());
		}
	}

	@Test
	public void fontStyleSizeAndColourAreSavedAndMoreFontsSearchesTheMarket() {
		final SettingsActivity settings = openSettings(AppHost.start());
		click(settings, "pre_font_color_info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The font dialog lists Default first, and more fonts opens a market search.
		assertEquals("Default", ((ListView) dialog.findViewById(R.id.list)).getAdapter().getItem(0).toString());
		dialog.findViewById(R.id.bt_more_fonts).performClick();
		assertEquals("market://search?q=Easyroid Font", shadowOf(settings).getNextStartedActivity().getDataString());

		click(settings, "pre_font_color_info");
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_change_style).performClick();
		// Change style starts the font screen.
		final Activity font = Robolectric.buildActivity(ShowFontActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		((SeekBar) font.findViewById(R.id.seek_font_size)).setProgress(10);
		final View picker = ((ViewGroup) font.findViewById(R.id.layout_color_custom)).getChildAt(0);
		// A release at x 0, y 10 on the custom colour picker, the layout's first child, is
		// expected to choose 0xFFFF0000.
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10, 0));
		// Save stores size, colour and font info in Option; size-bar progress 10 is expected to
		// become text size 22.
		font.findViewById(R.id.bt_save).performClick();
		assertEquals(22f, Option.getTextSize(), 0f);
		assertEquals(0xFFFF0000, Option.getCurrentChatEffects());
		assertNotNull(Option.getThemeFontInfo());
		assertEquals(Activity.RESULT_OK, shadowOf(font).getResultCode());
	}

	@Test
	public void moreAppsSearchesTheMarket() {
		final ChooseContactActivity contacts = AppHost.start();
		contacts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_more_apps));
		// More apps opens a market search with ACTION_VIEW.
		final Intent market = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=easyroid", market.getDataString());
	}
}
