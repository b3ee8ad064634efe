/*
 * Holds the app's account, chat appearance and theme settings in static fields, loaded from two
 * preference stores and written back when they change. initOption must run before any setter that
 * uses mEditor, because it opens the "root" preferences and the shared editor. It reads background
 * colour and bubble ids from the default preferences, then restores text size, text colour, the
 * bubble flag, theme, font and the last account. Getters return the cached fields. The setters for
 * text size, colour, bubble flag, account and password update both field and stored value, while
 * setBubbleStyle and setBkgrndColor change only memory.
 */
package com.galratra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtanor.imeasy.tools.Util;

public final class Option
{
	private static final String TAG = "Option";

	public static final int DEFAULT_TEXT_SIZE = 18;
	public static final int DEFAULT_COLOR = 0xff000000;
	public static final int DEFAULT_CHAT_EFFECTS = 0;

	public static final int MODE_CHAT = 0;
	public static final int MODE_WINK = 3;
	public static final int MODE_NUDGE = 4;

	/**
	 * Name of the private preference file that holds account, status, text and theme values under
	 * the short keys below.
	 */
	private static final String STR_ROOT = "root";
	private static final String STR_LAST_ACCOUNT = "a1";
	private static final String STR_LAST_ACCOUNT_PASSWORD = "l1";
	private static final String STR_LAST_ACCOUNT_MY_STATUS = "s1";
	private static final String STR_LAST_ACCOUNT_MY_MESSAGE = "m1";
	private static final String STR_LAST_ACCOUNT_MY_AWAY_MSG = "z1";
	private static final String STR_BUBBLE = "bUl";
	private static final String STR_TEXT_COLOR = "sr_col";
    private static final String STR_TEXT_SIZE = "sr_sz";

	/**
	 * Set by initOption; every setter that commits through mEditor throws a NullPointerException
	 * if called before it.
	 */
	private static SharedPreferences mSettings;
	private static SharedPreferences.Editor mEditor;

	/**
	 * Initialised so the getters have a non-null value before initOption loads the stored account.
	 */
	private static String mUserAccount = "";
	private static String mUserPassword = "";

	private static ThemeInfo mThemeInfo;
	private static ThemeFontInfo mThemeFontInfo;

	private static float mTextSize;
	private static int mColor;
	private static int mBkgrndColor;
	private static int mBubbleIdIncoming;
	private static int mBubbleIdOutgoing;

	private static boolean mIsChatBubbleEnabled;
	/**
	 * One shared cipher instance, used to encrypt the password on save and decrypt it on load.
	 */
	private static final Util.DES DES = new Util.DES("imeasy");
	
	
	private Option()
	{
	}

	public static void initOption(Context ctx)
	{
		// The editor is created once here and reused by every setter that commits.
		mSettings = ctx.getSharedPreferences(STR_ROOT, Context.MODE_PRIVATE);
		mEditor = mSettings.edit();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		// The stored colour is a hex string without alpha, so it is parsed base 16 and OR-ed with
		// 0xff000000 to make it opaque; for example "00ff00" gives 0xff00ff00. A non-hex value
		// makes parseInt throw out of initOption.
		mBkgrndColor = 0xff000000 | Integer.parseInt(sp.getString("pre_bkgrnd_color", "e7e7e7"), 16);
		// Text size is kept as an int, so a fractional size passed to setTextSize comes back
		// truncated here.
		mTextSize = mSettings.getInt(STR_TEXT_SIZE, DEFAULT_TEXT_SIZE);


		// The preference stores a drawable id as a string; the "-1" default means none was chosen
		// and maps to a built-in bubble.
		mBubbleIdIncoming = Integer.parseInt(sp.getString("pre_bubble_others", "-1"));
		if (mBubbleIdIncoming == -1)
		{
			mBubbleIdIncoming = R.drawable.bl_other_1;
		}

		mBubbleIdOutgoing = Integer.parseInt(sp.getString("pre_bubble_me", "-1"));
		if (mBubbleIdOutgoing == -1)
		{
			mBubbleIdOutgoing = R.drawable.bl_me_2;
		}

		// mColor holds the text colour read from STR_TEXT_COLOR, with opaque black as the default.
		mColor = _getCurrentChatEffects();

		mIsChatBubbleEnabled = _isChatBubbleEnabled();
		
		// Theme and font load after mSettings is set, since both read it and may write back
		// through mEditor.
		retrieveThemeInfo(ctx);
		
		retrieveFontInfo(ctx);
		
		retrieveAccountInfo();
	}

	public static String getAccount()
	{
		return mUserAccount;
	}

	public static String getPassword()
	{
		return mUserPassword;
	}

	/**
	 * A missing or undecryptable stored password falls back to an empty string instead of failing
	 * start-up.
	 */
	private static void retrieveAccountInfo()
	{
		mUserAccount = mSettings.getString(STR_LAST_ACCOUNT, "");
		try
		{
			mUserPassword = DES.decrypt(mSettings.getString(STR_LAST_ACCOUNT_PASSWORD, ""));
		}
		catch(Exception e)
		{
			mUserPassword = "";
		}
	}
	
	/**
	 * Fills retrieveResult with account, stored password (still encrypted), status, message and
	 * away message, in that order. The array needs at least five slots; a shorter one ends in the
	 * catch with the earlier slots already filled.
	 */
	public static void retrieveAccountInfo(Context ctx, String[] retrieveResult)
	{
		try
		{
			SharedPreferences settings = ctx.getSharedPreferences(STR_ROOT, Context.MODE_PRIVATE);
			retrieveResult[0] = settings.getString(STR_LAST_ACCOUNT, "");
			retrieveResult[1] = settings.getString(STR_LAST_ACCOUNT_PASSWORD, "");
			retrieveResult[2] = settings.getString(STR_LAST_ACCOUNT_MY_STATUS, "");
			retrieveResult[3] = settings.getString(STR_LAST_ACCOUNT_MY_MESSAGE, "");
			retrieveResult[4] = settings.getString(STR_LAST_ACCOUNT_MY_AWAY_MSG, "");
		}
		catch(Exception e)
		{
			Log.e(TAG, "ERROR in retrieveAccountInfo");
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the theme from a "package,name" string, so "com.x,Dark" gives package split[0] and
	 * name split[1]. If the package check fails, the app's default theme is used and saved back. A
	 * value without a comma throws ArrayIndexOutOfBounds, and the catch also saves the default.
	 */
	private static void retrieveThemeInfo(Context ctx)
	{
		try
		{
			String str = mSettings.getString("pre_theme_info", ctx.getPackageName() + "," + ctx.getString(R.string.theme_default_name));

			String[] split = str.split(",");

										
			if ( ! Crossing.hasPackageName(ctx, split[0]))
			{
				split[1] = ctx.getString(R.string.theme_default_name);
				split[0] = ctx.getPackageName();
				
				ThemeInfo tf = ThemeInfo.obtainThemeInfo(ctx, split[1], split[0]);
				
				ThemeInfo.clearCache();
				
				Option.setThemeInfo(tf, true);
			}
			else
			{
				ThemeInfo themeInfo = ThemeInfo.obtainThemeInfo(ctx, split[1], split[0]);
				setThemeInfo(themeInfo, false);
			}
			

		}
		catch(Exception e)
		{
			ThemeInfo themeInfo = ThemeInfo.obtainThemeInfo(ctx, ctx.getString(R.string.theme_default_name), ctx.getPackageName());
			setThemeInfo(themeInfo, true);
			Log.e(TAG, "ERROR in setThemeInfo!");
			e.printStackTrace();
		}
	}	

		
	/**
	 * Mirrors retrieveThemeInfo for the font colour entry, but clears no cache.
	 */
	private static void retrieveFontInfo(Context ctx)
	{
		try
		{
			String str = mSettings.getString("pre_font_color_info", ctx.getPackageName() + "," + ctx.getString(R.string.theme_default_name));

			String[] split = str.split(",");
	
			
			if ( ! Crossing.hasPackageName(ctx, split[0]))
			{
				split[1] = ctx.getString(R.string.theme_default_name);
				split[0] = ctx.getPackageName();
				ThemeFontInfo fontInfo = ThemeFontInfo.obtainInfo(split[1], split[0]);
				setThemeFontInfo(fontInfo, true);
			}
			else
			{
				ThemeFontInfo fontInfo = ThemeFontInfo.obtainInfo(split[1], split[0]);
				setThemeFontInfo(fontInfo, false);
			}		
			
		}
		catch(Exception e)
		{
			ThemeFontInfo themeFontInfo = ThemeFontInfo.obtainInfo(ctx.getString(R.string.theme_default_name), ctx.getPackageName());
			setThemeFontInfo(themeFontInfo, true);
			Log.e(TAG, "ERROR in setThemeInfo!");
			e.printStackTrace();
		}
	}		
	
	/**
	 * Opens its own editor from ctx, so it works even if initOption has not run; commit writes
	 * synchronously.
	 */
	public static void saveMyStatusInfo(Context ctx, String myStatus, String message, String awayMsg)
	{
		
		SharedPreferences.Editor editor = ctx.getSharedPreferences(Option.STR_ROOT, Context.MODE_PRIVATE).edit();
		
		editor.putString(Option.STR_LAST_ACCOUNT_MY_STATUS, myStatus);
		editor.putString(Option.STR_LAST_ACCOUNT_MY_MESSAGE, message);
		editor.putString(Option.STR_LAST_ACCOUNT_MY_AWAY_MSG, awayMsg);
		
		editor.commit();
	}
	
	public static float getTextSize()
	{
		return mTextSize;
	}

	public static void setTextSize(float size)
	{
		mTextSize = size;
		// The cast truncates, so 18.7 is stored as 18.
		mEditor.putInt(STR_TEXT_SIZE, (int) size);
		mEditor.commit();
	}

	public static int getBubbleIdIncoming()
	{
		return mBubbleIdIncoming;
	}

	public static int getBubbleIdOutgoing()
	{
		return mBubbleIdOutgoing;
	}

	public static int getBubbleStyle(boolean isMe)
	{
		return (isMe) ? mBubbleIdOutgoing : mBubbleIdIncoming;
	}

	/**
	 * Only the in-memory id changes; nothing is stored, so the next initOption reloads the id from
	 * the default preferences.
	 */
	public static void setBubbleStyle(boolean isMe, int id)
	{
		if (isMe)
		{
			mBubbleIdOutgoing = id;
		}
		else
		{
			mBubbleIdIncoming = id;
		}
	}

	/**
	 * The plain password is cached in memory and only its encrypted form is stored. If encryption
	 * throws, the memory value is still updated but the stored value stays as it was.
	 */
	public static void setPassword(String strPassword)
	{
		mUserPassword = strPassword;

		try
		{
			mEditor.putString(STR_LAST_ACCOUNT_PASSWORD, DES.encrypt(mUserPassword));
			mEditor.commit();
		}
		catch(Exception e)
		{
			Log.e(TAG, "ERROR in setPassword!!! :"+e.getMessage());
		}
	}

	public static void setAccount(String strAddress)
	{
		mUserAccount = strAddress;

		mEditor.putString(STR_LAST_ACCOUNT, strAddress);
		mEditor.commit();
	}


	public static Bitmap.Config getBitmapConfig()
	{
		return Bitmap.Config.ARGB_4444;
	}

	public static void setBkgrndColor(int color)
	{
		mBkgrndColor = color;
	}

	public static int getBkgrndColor()
	{
		return mBkgrndColor;
	}

	private static int _getCurrentChatEffects()
	{
		return mSettings.getInt(STR_TEXT_COLOR, DEFAULT_COLOR);
	}

	public static int getCurrentChatEffects()
	{
		return mColor;
	}

	public static void setCurrentChatEffects(int color)
	{
		mColor = color;
		mEditor.putInt(STR_TEXT_COLOR, color);
		mEditor.commit();
	}

	private static boolean _isChatBubbleEnabled()
	{
		return mSettings.getBoolean(STR_BUBBLE, true);
	}

	public static boolean isChatBubbleEnabled()
	{
		return mIsChatBubbleEnabled;
	}

	public static void setChatBubbleEnabled(boolean bEnabl)
	{
		mIsChatBubbleEnabled = bEnabl;
		mEditor.putBoolean(STR_BUBBLE, bEnabl);
		mEditor.commit();
	}

	/**
	 * With updatePreference true, the theme is saved in the "package,name" form that
	 * retrieveThemeInfo splits. Retrieval passes false for a valid stored theme so it is not
	 * rewritten.
	 */
	public static void setThemeInfo(ThemeInfo themeInfo, boolean updatePreference)
	{
		mThemeInfo = themeInfo;

		if (updatePreference)
		{
			mEditor.putString("pre_theme_info", themeInfo.PackageName + "," + themeInfo.Name);
			mEditor.commit();
		}
	}
	
	/**
	 * Loads all settings lazily when no theme is cached and ctx is given; with a null ctx it can
	 * return null.
	 */
	public static ThemeInfo getThemeInfo(Context ctx)
	{
		if (mThemeInfo != null) return mThemeInfo;
		
		if (ctx != null) Option.initOption(ctx);
		
		return mThemeInfo;
	}

	/**
	 * Falls back to the non-light transparent style when no theme has been loaded.
	 */
	public static int getThemeStyleId()
	{
		if (mThemeInfo != null)
		{
			if (mThemeInfo.isLightTheme())
				return R.style.Theme_Transparent_Light;
		}
		
		return R.style.Theme_Transparent;

	}
	
	/**
	 * Saves in the same "package,name" form that retrieveFontInfo reads back.
	 */
	public static void setThemeFontInfo(ThemeFontInfo fontInfo, boolean updatePreference)
	{
		mThemeFontInfo = fontInfo;

		if (updatePreference)
		{
			mEditor.putString("pre_font_color_info", fontInfo.PackageName + "," + fontInfo.Name);
			mEditor.commit();
		}
	}
	
	public static ThemeFontInfo getThemeFontInfo()
	{
		return mThemeFontInfo;
	}	


}
