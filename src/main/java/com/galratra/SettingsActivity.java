/*
 * Shows the app's settings as a preference list loaded from XML, fills in readable summaries for
 * the colour, theme, font and ringtone entries, and registers this activity as the change listener
 * for most of them. When a value changes, onPreferenceChange passes it on to the IMWrap singleton
 * or to Option. When an entry is clicked, onPreferenceTreeClick opens one of the dialogs built in
 * onCreateDialog or runs an action such as clearing history. The three inner dialog classes handle
 * theme, font and chat-bubble choice. The field mIsBubbleMe is the one piece of state shared
 * between the click handler and the bubble dialog, so it must be set before
 * showDialog(DIALOG_BUBBLE).
 */
package com.galratra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.tools.Util;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private static final String TAG = "SettingsActivity";
	/**
	 * Each key is looked up with findPreference in _bindView and compared in both handlers, so it
	 * has to equal a key in R.xml.preferences; otherwise findPreference returns null and the
	 * cast-and-call that follows fails.
	 */
	public static final String KEY_CLEAR_HISTORY = "pre_clear_history";
	public static final String KEY_BUBBLE_ME = "pre_bubble_me";
	public static final String KEY_BUBBLE_OTHERS = "pre_bubble_others";
	public static final String KEY_SET_MY_NAME = "pre_set_my_name";
	public static final String KEY_SET_MY_ICON = "pre_set_my_icon";
	public static final String KEY_SOUND = "pre_sound";
	public static final String KEY_SOUND_ONLINE = "pre_sound_online";
	public static final String KEY_SOUND_OFFLINE = "pre_sound_offline";
	public static final String KEY_BLOCK_USER = "pre_block_user";
	public static final String KEY_AUTO_START = "pre_auto_start";
	public static final String KEY_DISPLAY_ICON = "pre_display_icon";
	public static final String KEY_VIBRATE = "pre_vibrate";
	public static final String KEY_ENABLE_BUBBLE = "pre_enable_bubble";
	public static final String KEY_SOUND_NOTIFY = "pre_sound_notify";
	public static final String KEY_LED_COLOR = "pre_led_color";
	public static final String KEY_SOUND_ACTIVE_IM = "pre_sound_active_im";
	public static final String KEY_BKGRND_COLOR = "pre_bkgrnd_color";

	public static final String KEY_FONT = "pre_font_color_info";
	public static final String KEY_THEME = "pre_theme_info";
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each must be distinct or one
	 * dialog would stand in for another.
	 */
	private static final int DIALOG_BUBBLE = 1;

	private static final int DIALOG_BLOCK_USER_WAITING = 3;
	private static final int DIALOG_SET_MY_NAME = 4;
	private static final int DIALOG_THEME_LIST = 5;
	private static final int DIALOG_FONT_LIST = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout is inflated with the chosen
		// style.
		setTheme(Option.getThemeStyleId());
		setContentView(R.layout.dialog_settings);
		Crossing.applyTheme(this, null, R.id.layout_total, android.R.id.list, null, null,
				R.id.tv_settings_title);
		// The custom layout must hold a ListView with id android.R.id.list, which
		// PreferenceActivity fills with the entries loaded here.
		addPreferencesFromResource(R.xml.preferences);

		// Runs only after the XML is loaded, because every findPreference in _bindView depends on
		// it.
		_bindView(this);
	}

	private void _bindView(SettingsActivity ctx){
		ListPreference bkgrndPref = (ListPreference)ctx.findPreference(KEY_BKGRND_COLOR);
		// The list stores its colour as a hex string with no alpha byte, for example "A6DAB6"
		// parses to 0xA6DAB6 and maps to R.string.green. No default is applied and no try
		// surrounds this, so the stored value must be valid hex.
		int color = Integer.parseInt(bkgrndPref.getValue(),16);

		bkgrndPref.setSummary(_getBkgrndColorId(color));
		bkgrndPref.setOnPreferenceChangeListener(this);

		ListPreference ledPref = (ListPreference)ctx.findPreference(KEY_LED_COLOR);

		// Same hex parsing as the background colour, for example "FF0000" becomes 0xFF0000 and
		// shows R.string.red.
		ledPref.setSummary(_getLedColorId(Integer.parseInt(ledPref.getValue(), 16)));
		ledPref.setOnPreferenceChangeListener(this);

		PreferenceScreen themePref = (PreferenceScreen)ctx.findPreference(KEY_THEME);
		themePref.setSummary(Option.getThemeInfo(ctx).Name);

		PreferenceScreen fontPref = (PreferenceScreen)ctx.findPreference(KEY_FONT);
		fontPref.setSummary(Option.getThemeFontInfo().Name);

		RingtonePreference soundPre = (RingtonePreference)ctx.findPreference(KEY_SOUND);
		try{

			//先从SharedPreference取Ringtone uri
			soundPre.setOnPreferenceChangeListener(this);

			// When nothing is stored yet, the system default notification URI is used, so the
			// summary shows that tone's title.
			String urlStr = soundPre.getSharedPreferences().getString(
					KEY_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			if(urlStr != null){
				Uri uri = Uri.parse(urlStr);
				//更改此Preference summary 显示ringtone的Title
				if(uri != null){
					// A missing Ringtone or title leaves an empty summary. Any exception is caught
					// below, and the summary then stays as the XML set it.
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					if(r != null && r.getTitle(this) != null)
						soundPre.setSummary(r.getTitle(this));
					else
						soundPre.setSummary("");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		// This single try covers both the online and the offline tone. An exception on the online
		// one skips every later line in the block, including the offline listener registration.
		try{
			soundPre = (RingtonePreference)ctx.findPreference(KEY_SOUND_ONLINE);
			String urlStr = soundPre.getSharedPreferences().getString(
					KEY_SOUND_ONLINE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());

			soundPre.setOnPreferenceChangeListener(this);
			if(urlStr != null){
				Uri uri = Uri.parse(urlStr);
				//更改此Preference summary 显示ringtone的Title
				if(uri != null){
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					if(r != null && r.getTitle(this) != null)
						soundPre.setSummary(r.getTitle(this));
					else
						soundPre.setSummary("");
				}
			}

			soundPre = (RingtonePreference)ctx.findPreference(KEY_SOUND_OFFLINE);
			soundPre.setOnPreferenceChangeListener(this);

			urlStr = soundPre.getSharedPreferences().getString(
					KEY_SOUND_OFFLINE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			if(urlStr != null){
				Uri uri = Uri.parse(urlStr);
				//更改此Preference summary 显示ringtone的Title
				if(uri != null){
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					if(r != null && r.getTitle(this) != null)
						soundPre.setSummary(r.getTitle(this));
					else
						soundPre.setSummary("");
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		soundPre = (RingtonePreference)ctx.findPreference(KEY_SOUND_ACTIVE_IM);
		// Unlike the three tones above, the default here is "", which is turned into a null Uri
		// instead of being parsed. This block is not inside a try.
		String activeIM = soundPre.getSharedPreferences().getString(KEY_SOUND_ACTIVE_IM, "");
		Ringtone ringtone = RingtoneManager.getRingtone(this, activeIM.equals("") ? null : Uri.parse(activeIM));
		if(ringtone != null)
			soundPre.setSummary(ringtone.getTitle(this));
		else
			soundPre.setSummary("");

		soundPre.setOnPreferenceChangeListener(this);

		// Checkbox values are persisted by the preference framework. Registering the listener only
		// lets the new value also be pushed into IMWrap or Option.
		CheckBoxPreference displayIconPref = (CheckBoxPreference)ctx.findPreference(KEY_DISPLAY_ICON);
		displayIconPref.setOnPreferenceChangeListener(this);

		CheckBoxPreference vibratePref = (CheckBoxPreference)ctx.findPreference(KEY_VIBRATE);
		vibratePref.setOnPreferenceChangeListener(this);

		CheckBoxPreference notifyPref = (CheckBoxPreference)ctx.findPreference(KEY_SOUND_NOTIFY);
		notifyPref.setOnPreferenceChangeListener(this);

		CheckBoxPreference bubblePref = (CheckBoxPreference)ctx.findPreference(KEY_ENABLE_BUBBLE);
		bubblePref.setOnPreferenceChangeListener(this);
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		IMWrap wrap = IMWrap.getInstance();
		final String key = preference.getKey();
		if(key.equals(KEY_SOUND)){
			//显示Preference summary  并把ringtone设置到imWrap
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
			if(ringtone != null)
				preference.setSummary(ringtone.getTitle(this));
			else
				preference.setSummary("None");
			wrap.setSound((String)newValue);
		}
		else if(key.equals(KEY_SOUND_ONLINE)){
			//显示Preference summary  并把ringtone设置到imWrap
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
			if(ringtone != null)
				preference.setSummary(ringtone.getTitle(this));
			else
				preference.setSummary("None");
			wrap.setSoundOnline((String)newValue);
		}
		else if(key.equals(KEY_SOUND_OFFLINE)){
			//显示Preference summary  并把ringtone设置到imWrap
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
			if(ringtone != null)
				preference.setSummary(ringtone.getTitle(this));
			else
				preference.setSummary("None");
			wrap.setSoundOffline((String)newValue);
		}
		else if(key.equals(KEY_SOUND_ACTIVE_IM)){
			//显示Preference summary  并把ringtone设置到imWrap
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse((String)newValue));
			if(ringtone != null)
				preference.setSummary(ringtone.getTitle(this));
			else
				preference.setSummary("None");
			wrap.setSoundActiveIM((String)newValue);
		}
		else if(key.equals(KEY_DISPLAY_ICON)){
			Boolean isDisplayed = (Boolean)newValue;
			wrap.setDisplayIcon(isDisplayed);
		}
		else if(key.equals(KEY_VIBRATE)){
			Boolean vibrate = (Boolean)newValue;
			wrap.setIsVibrate(vibrate);
			if(vibrate){
				Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				// In the vibration pattern, the first entry is the delay before starting and the
				// rest alternate between on and off times: wait 200 ms, buzz 150 ms, pause 100 ms,
				// buzz 300 ms. A repeat index of -1 plays it once, as a preview of the setting.
				long[] pattern = {200, 150, 100, 300};  
				vibrator.vibrate(pattern, -1);
			}
		}
		else if(key.equals(KEY_SOUND_NOTIFY)){
			Boolean isNotify = (Boolean)newValue;
			wrap.setIsOnlineNotify(isNotify);
		}
		else if(key.equals(KEY_ENABLE_BUBBLE)){
			Boolean isBubble = (Boolean)newValue;
			Option.setChatBubbleEnabled(isBubble);
		}
		else if(key.equals(KEY_BKGRND_COLOR)){
			int color = Integer.parseInt((String)newValue, 16);
			preference.setSummary(_getBkgrndColorId(color));
			// The parsed value has no alpha byte. ORing in 0xff000000 makes it opaque, for example
			// "444343" becomes 0xff444343.
			Option.setBkgrndColor(0xff000000 | color);
		}
		else if(key.equals(KEY_LED_COLOR)){
			int color = Integer.parseInt((String)newValue, 16);
			wrap = IMWrap.getInstance();
			preference.setSummary(_getLedColorId(color));
			// The LED colour is passed on without an alpha byte, unlike the background colour.
			if(wrap != null)
				wrap.setLedColor(color);
		}
		return true;
	}

	/**
	 * Set by onPreferenceTreeClick just before showDialog(DIALOG_BUBBLE). BubbleSettingsDialog
	 * reads it in onStart to pick the image set, and in onClick to pick which key and style array
	 * to use.
	 */
	private boolean mIsBubbleMe;

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Every branch falls through to super, so the framework's own click handling still runs
		// for the clicked preference.
		final String key = preference.getKey();
		if(key.equals(KEY_BUBBLE_ME)) {
			mIsBubbleMe = true;
			showDialog(DIALOG_BUBBLE);
		}
		else if(key.equals(KEY_BUBBLE_OTHERS)) {
			mIsBubbleMe = false;
			showDialog(DIALOG_BUBBLE);
		}
		else if(key.equals(KEY_SET_MY_NAME)) {
			showDialog(DIALOG_SET_MY_NAME);
		}
		else if(key.equals(KEY_SET_MY_ICON)) {
			// Changing the icon starts an activity whose result comes back through
			// onActivityResult. It is offered only while connected; otherwise a toast is shown.
			if(IMWrap.getInstance().isConnectedReally()){
				Crossing.startSelectIconActivity(this);
			}else{
				Util.makeText(this, R.string.not_login, Toast.LENGTH_LONG);
			}
		}
		else if(key.equals(KEY_CLEAR_HISTORY)) {
			final IMWrap wrap = IMWrap.getInstance();
			if (wrap != null) {
				// History is cleared and the session logged out only when a wrap exists. The
				// stored account and password below are blanked in every case, and RESULT_OK is
				// reported to the launching activity.
				Crossing.clearHistory(this);
				if (wrap.isConnectedReally()) wrap.logout();
			}
			Option.setAccount("");
			Option.setPassword("");
			Util.makeText(this, R.string.history_cleared, Toast.LENGTH_LONG);
			setResult(RESULT_OK);
		}
		else if(key.equals(KEY_BLOCK_USER)){
			if(IMWrap.getInstance().isConnectedReally()){
				// Shows a progress dialog that cannot be cancelled by the user.
				showDialog(DIALOG_BLOCK_USER_WAITING);
			}
			else
				Util.makeText(this, R.string.not_login);
		}
		else if(key.equals(KEY_THEME)) {
			showDialog(DIALOG_THEME_LIST);
		}
		else if(key.equals(KEY_FONT)) {
			showDialog(DIALOG_FONT_LIST);
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful icon selection is handled. Cancelled results and other request codes
		// go to the superclass.
		if(requestCode == Crossing.ACTIVITY_ICON_SELECT && resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "icon returned and select!!!!!");
			Crossing.setMyIcon(this, data);
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Maps a parsed background colour to a name string. Any value not listed, for example
	 * 0x123456, falls back to R.string.white.
	 */
	private static int _getBkgrndColorId(int color){
		int valueId;
		switch(color){
		case 0xFFFFFF:
			valueId = R.string.white;
			break;
		case 0xA6DAB6:
			valueId = R.string.green;
			break;
		case 0xA4D9FA:
			valueId = R.string.blue;
			break;
		case 0x444343:
			valueId = R.string.dark;
			break;
		case 0xDFDE9A:
			valueId = R.string.yellow;
			break;
		case 0xF5ADEA:
			valueId = R.string.pink;
			break;

		default:
			valueId = R.string.white;
			break;
		}

		return valueId;
	}

	/**
	 * Maps a parsed LED colour to a name string. Any value not listed falls back to R.string.blue,
	 * so 0x000000 would also show "blue".
	 */
	private static int _getLedColorId(int color){
		int valueId;
		switch(color){
		case 0x0000FF:
			valueId = R.string.blue;
			break;
		case 0xFF0000:
			valueId = R.string.red;
			break;
		case 0x00FF00:
			valueId = R.string.green;
			break;
		case 0xFFFF00:
			valueId = R.string.yellow;
			break;
		case 0xFF00FF:
			valueId = R.string.magenta;
			break;
		case 0x00FFFF:
			valueId = R.string.cyan;
			break;
		default:
			valueId = R.string.blue;
			break;
		}
		return valueId;
	}

	/**
	 * Only 16 and 14 have their own labels; any other size, smaller or larger (12 or 18, for
	 * example), is labelled large.
	 */
	private static int _getTextSizeId(int textSize) {
		int textSizeId;

		if(textSize == 16){
			textSizeId = R.string.normal;
		}else if(textSize == 14){
			textSizeId = R.string.small;
		}else{
			textSizeId = R.string.large;
		}

		return textSizeId;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_BUBBLE:{
			dialog = new BubbleSettingsDialog(this);
			break;
		}
		case DIALOG_SET_MY_NAME: {
			dialog = new ChooseContactActivity.RenameDialog(this, true);
			break;
		}
		case DIALOG_BLOCK_USER_WAITING : {
			final ProgressDialog alertDialog = new ProgressDialog(this);
			alertDialog.setTitle(R.string.please_wait);
			alertDialog.setMessage(getText(R.string.retrieving_privacy));
			alertDialog.setIndeterminate(true);
			alertDialog.setCancelable(false);
			dialog = alertDialog;
			break;
		}
		case DIALOG_THEME_LIST : {
			dialog = new ThemeListDialog(this);
			break;
		}
		case DIALOG_FONT_LIST : {
			dialog = new FontListDialog(this);
			break;
		}
		}

		return dialog;
	}
	/**
	 * Lists the installed themes plus the app's default theme. Picking one saves it and closes the
	 * settings activity itself.
	 */
	final class ThemeListDialog extends Dialog implements View.OnClickListener {
		private final Context c;
		public ThemeListDialog(Context c) {
			super(c, R.style.Theme_Transparent);
			this.c = c;
			setContentView(R.layout.dialog_theme_list);
		}

		@Override
		protected void onStart() {
			super.onStart();
			Crossing.applyTheme(this, new int[]{R.id.bt_more_theme}, R.id.layout_total, R.id.list,
					new int[]{R.id.iv_up, R.id.iv_down}, null);
			findViewById(R.id.bt_more_theme).setOnClickListener(this);

			// The list is rebuilt on every onStart. The default theme, built from this app's own
			// package name, is inserted at position 0, so the first row is always the default.
			final ArrayList<ThemeInfo> infoList = ThemeInfo.obtainThemeInfoList(c);

			infoList.add(0, ThemeInfo.obtainThemeInfo(c, c.getString(R.string.theme_default_name),
					c.getPackageName()));
			ListView lv = (ListView)findViewById(R.id.list);
			lv.setAdapter(new ArrayAdapter<ThemeInfo>(c, android.R.layout.simple_list_item_1, infoList));

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					final ThemeInfo info = infoList.get(position);
					// The theme is saved before the cache is cleared, so that later lookups reload
					// fresh data.
					Option.setThemeInfo(info, true);
					ThemeInfo.clearCache();

					// tells the caller that the theme changed
					setResult(RESULT_FIRST_USER);
					finish();
				}

			});

		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed only when a context is available to open the theme source.
			Context ctx = getContext();
			if(ctx != null) {
				Crossing.showMoreThemes(ctx);
				dismiss();
			}
		}
	}
	/**
	 * Lists the available fonts plus the default font. Choosing one opens ShowFontActivity instead
	 * of applying it directly.
	 */
	final class FontListDialog extends Dialog implements View.OnClickListener {
		private final Context c;
		public FontListDialog(Context c) {
			super(c, R.style.Theme_Transparent);
			this.c = c;
			setContentView(R.layout.dialog_font_list);
		}

		@Override
		protected void onStart() {
			super.onStart();
			Crossing.applyTheme(this, new int[]{R.id.bt_more_fonts, R.id.bt_change_style},
					R.id.layout_total, R.id.list,
					new int[]{R.id.iv_up, R.id.iv_med, R.id.iv_down}, null);
			findViewById(R.id.bt_more_fonts).setOnClickListener(this);
			findViewById(R.id.bt_change_style).setOnClickListener(this);

			final ArrayList<ThemeFontInfo> infoList = ThemeFontInfo.obtainInfoList(c);

			// As in the theme list, the default font is always at position 0, built from this
			// app's package name.
			infoList.add(0, ThemeFontInfo.obtainInfo(c.getString(R.string.theme_default_name),
					c.getPackageName()));
			ListView lv = (ListView)findViewById(R.id.list);
			lv.setAdapter(new ArrayAdapter<ThemeFontInfo>(c, android.R.layout.simple_list_item_1, infoList));

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					final ThemeFontInfo info = infoList.get(position);
					final Intent intent = new Intent(SettingsActivity.this, ShowFontActivity.class);
					// The selected info travels under the Intent.ACTION_CHOOSER string, which is
					// used here as the extra key.
					intent.putExtra(Intent.ACTION_CHOOSER, info);
					startActivity(intent);
					dismiss();
				}

			});

		}

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.bt_more_fonts:
				Context ctx = getContext();
				if(ctx != null) {
					Crossing.showMoreFonts(ctx);
					dismiss();
				}
				break;
			case R.id.bt_change_style:
				final Intent intent = new Intent(SettingsActivity.this, ShowFontActivity.class);
				// "Change style" previews the font that is currently set, not one picked from the
				// list.
				intent.putExtra(Intent.ACTION_CHOOSER, Option.getThemeFontInfo());
				startActivity(intent);
				dismiss();
				break;
			default:
				break;
			}
		}
	}

	final class BubbleSettingsDialog extends Dialog implements View.OnClickListener{
		/**
		 * Button i is paired with me[i] or others[i]. All three arrays hold ten entries in the
		 * same order, and the loops below assume that count.
		 */
		private final ImageButton[] mBtList = new ImageButton[10];
		private final int[] me = {R.drawable.bl_me_1, R.drawable.bl_me_2, R.drawable.bl_me_3,
				R.drawable.bl_me_4, R.drawable.bl_me_5, R.drawable.bl_me_6,
				R.drawable.bl_me_7, R.drawable.bl_me_8, R.drawable.bl_me_9, R.drawable.bl_me_10};
		private final int[] others = {R.drawable.bl_other_1, R.drawable.bl_other_2, R.drawable.bl_other_3,
				R.drawable.bl_other_4, R.drawable.bl_other_5, R.drawable.bl_other_6,
				R.drawable.bl_other_7, R.drawable.bl_other_8, R.drawable.bl_other_9, R.drawable.bl_other_10};
		public BubbleSettingsDialog(Context c) {
			super(c, R.style.Theme_Transparent);
			setContentView(R.layout.dialog_bubble_settings);
			// Theming runs once, here in the constructor. The images and title change per use in
			// onStart.
			Crossing.applyTheme(this, null, R.id.layout_total, -1, null, null, R.id.title);
			_bindView(this);
		}

		private void _bindView(Dialog ctx){
			final ImageButton[] btList = mBtList;
			btList[0] = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_1);
			btList[1]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_2);
			btList[2]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_3);
			btList[3]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_4);
			btList[4]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_5);
			btList[5]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_6);
			btList[6] = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_7);
			btList[7]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_8);
			btList[8]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_9);
			btList[9]  = (ImageButton)ctx.findViewById(R.id.bt_bubble_settings_10);

			for(int i=0; i<10; i++)
				btList[i].setOnClickListener(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
			// The dialog instance is reused for both the "me" and the "others" choice, so the
			// images and title are refreshed on every show from the current mIsBubbleMe.
			_refreshView(this, mIsBubbleMe);
		}

		private void _refreshView(Dialog ctx, boolean isMe){

			final ImageButton[] btList = mBtList;
			if(isMe){
				for(int i=0; i<10; i++)
					btList[i].setImageResource(me[i]);
				((TextView)ctx.findViewById(R.id.title)).setText(R.string.title_bubble_me);
			}
			else{
				for(int i=0; i<10; i++)
					btList[i].setImageResource(others[i]);
				((TextView)ctx.findViewById(R.id.title)).setText(R.string.title_bubble_others);
			}
		}

		@Override
		public void onClick(View v) {
			// Converts the clicked button id to its array index. An id not listed leaves -1, and
			// the click is ignored.
			int index = -1;
			switch(v.getId()){
			case R.id.bt_bubble_settings_1:
				index = 0;
				break;
			case R.id.bt_bubble_settings_2:
				index = 1;
				break;
			case R.id.bt_bubble_settings_3:
				index = 2;
				break;
			case R.id.bt_bubble_settings_4:
				index = 3;
				break;
			case R.id.bt_bubble_settings_5:
				index = 4;
				break;
			case R.id.bt_bubble_settings_6:
				index = 5;
				break;
			case R.id.bt_bubble_settings_7:
				index = 6;
				break;
			case R.id.bt_bubble_settings_8:
				index = 7;
				break;
			case R.id.bt_bubble_settings_9:
				index = 8;
				break;
			case R.id.bt_bubble_settings_10:
				index = 9;
				break;
			}

			if(index != -1){
				int style;
				if(mIsBubbleMe){
					style = me[index];
					//存到SharedPreference
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					SharedPreferences.Editor e = prefs.edit();
					e.putString(KEY_BUBBLE_ME, String.valueOf(style));
					e.commit();
				}
				else{
					style = others[index];
					//存到SharedPreference
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					SharedPreferences.Editor e = prefs.edit();
					e.putString(KEY_BUBBLE_OTHERS, String.valueOf(style));
					e.commit();
				}
				// Option gets the same style id, and the dialog closes only after a valid button
				// was chosen.
				Option.setBubbleStyle(mIsBubbleMe, style);

				dismiss();

			}
		}
	} 
}
