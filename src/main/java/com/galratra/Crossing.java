/*
 * Static helpers shared by the chat screens: orderings for buddies and groups, holder types for
 * row views, launching of the icon picker, wink and store-search activities, a vibration pattern,
 * chat history rows in the AimPad notes provider, and theming of dialogs and activities. History
 * rows are keyed by the hash of a buddy address, so addContentToProvider and clearHistory(Context,
 * String) only meet when given the same address string. startSelectIconActivity is paired with
 * setMyIcon, which reads the cropped bitmap from the returned intent. Every applyTheme overload
 * reads the current ThemeInfo from Option, and most treat -1 ids and null arrays as nothing to
 * theme.
 */
package com.galratra;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratra.provider.AimPad;
import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;
import im.lib.Group;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.List;

public final class Crossing
{
	private static final String TAG = "Crossing";
	/**
	 * Request code under which the result of startSelectIconActivity comes back; the caller's
	 * onActivityResult matches it before passing the data to setMyIcon.
	 */
	public static final int ACTIVITY_ICON_SELECT = 111;
	
	/**
	 * Orders unread buddies before read ones, then online before offline, then by name. Example:
	 * an unread offline buddy against a read online one gives -1, because unread is checked first.
	 */
	public final static Comparator<Buddy> COMPARATOR_ACTIVE = new Comparator<Buddy>()
	{
		@Override
		public int compare(Buddy object1, Buddy object2)
		{
			// Starts at -1 so that when only object1 is unread it sorts first; the else-if sets 1
			// for the opposite case.
			int result = -1;
			boolean unread1 = object1.isUnread();
			boolean unread2 = object2.isUnread();
			if (unread1 == unread2)
			{
				boolean isOnline1 = object1.isOnline();
				boolean isOnline2 = object2.isOnline();
				if (isOnline1 == isOnline2)
					result = object1.getName().compareTo(object2.getName());
				else
					result = !isOnline1 ? 1 : -1;
			}
			else if (!unread1)
				result = 1;
			
			return result;
		}
	};
	
	/**
	 * Online buddies first, then by name through String.compareTo, which is case-sensitive, so
	 * "Zed" sorts before "amy".
	 */
	public final static Comparator<Buddy> COMPARATOR = new Comparator<Buddy>()
	{
		@Override
		public int compare(Buddy object1, Buddy object2)
		{
			boolean isOnline1 = object1.isOnline();
			boolean isOnline2 = object2.isOnline();
			return isOnline1 == isOnline2 ? object1.getName().compareTo(object2.getName()) : isOnline1 ? -1 : 1;
		}
	};
	
	public final static Comparator<Group> COMPARATOR_GROUP = new Comparator<Group>()
	{
		@Override
		public int compare(Group object1, Group object2)
		{
			return object1.getName().compareTo(object2.getName());
		}
	};
	
	/**
	 * Plain holders for row views; they carry no logic, and callers fill and read the fields
	 * themselves.
	 */
	public static final class TwoViewHolder
	{
		public ImageView icon;
		public TextView text1, text2;
		public ImageView icon2;
	}
	
	public static final class ViewHolder
	{
		public ImageView icon;
		public TextView text;
	}
	
	public static final class ChatViewHolder
	{
		public ImageView iv;
		public TextView text1, text2;
		public RelativeLayout.LayoutParams innerLayout, timeLayout;
		public boolean isMyself;
	}
	
	public static void playShake(View view)
	{
		// Loads R.anim.shake through the view's own context and starts it at once, replacing any
		// animation already set on the view.
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.shake));
	}
	
	public static void startSelectIconActivity(Activity activity)
	{
		// Asks a content picker for an image cropped square (1:1) to 48 by 48 pixels; return-data
		// makes the bitmap come back inside the result extras under "data" rather than as a URI,
		// which is what setMyIcon reads.
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 48);
		intent.putExtra("outputY", 48);
		intent.putExtra("return-data", true);
		intent.setType("image/*");
		activity.startActivityForResult(intent, ACTIVITY_ICON_SELECT);
	}
	
	public static void setMyIcon(Activity activity, Intent data)
	{
		try
		{
			// A result with no extras leaves the icon unchanged and shows no toast.
			Bundle extras = data.getExtras();
			if (null != extras)
			{
				Bitmap bt = extras.getParcelable("data");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG quality; the bytes go to IMWrap before the
				// toast, so the toast appears only when that call did not throw.
				bt.compress(Bitmap.CompressFormat.JPEG, 100, out);
				byte[] btData = out.toByteArray();
				IMWrap.getInstance().setMyIcon(btData);
				out.close();
				Util.makeText(activity, R.string.icon_set, 2000);
			}
		}
		catch (Exception ex)
		{
			// Any exception along the way is logged and swallowed, so the caller cannot tell
			// success from failure.
			Log.e(TAG, "ERROR in getting pictures!!");
			ex.printStackTrace();
		}
	}
	
	public static void startWinkActivity(Activity activity, String title)
	{
		try
		{
			Intent intent = new Intent("com.lib.wink.show");
			intent.putExtra(Intent.EXTRA_TEMPLATE, title);
			// The result returns to the activity under GalraTra.ACTIVITY_WINKS_SHOW; if no
			// activity handles the action, dialog 30 is shown instead, built by that activity's
			// onCreateDialog.
			activity.startActivityForResult(intent, GalraTra.ACTIVITY_WINKS_SHOW);
		}
		catch (ActivityNotFoundException ex)
		{
			activity.showDialog(30);
		}
	}
	
	public static void startWinkActivity(Service service, String title)
	{
		try
		{
			Intent intent = new Intent("com.lib.wink.show");
			// A Service has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK; no result comes back, and a missing handler is only logged.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_TEMPLATE, title);
			service.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			Log.i(TAG, "wink not install!");
		}
	}
	
	public static void showMoreApps(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens a store search through a market URI; any failure, including no app for the
			// scheme, is logged and ignored.
			intent.setData(Uri.parse("market://search?q=easyroid"));
			context.startActivity(intent);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ERROR Shouldn't be here");
			ex.printStackTrace();
		}
	}
	
	public static void showMoreThemes(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Same as showMoreApps with a different search query.
			intent.setData(Uri.parse("market://search?q=Easyroid Theme"));
			context.startActivity(intent);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ERROR Shouldn't be here");
			ex.printStackTrace();
		}
	}
	
	public static void showMoreFonts(Context context)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Same as showMoreApps with a different search query.
			intent.setData(Uri.parse("market://search?q=Easyroid Font"));
			context.startActivity(intent);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ERROR Shouldn't be here");
			ex.printStackTrace();
		}
	}
	
	public static void vibrate(Context context)
	{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern alternates off and on times in milliseconds: wait 100, buzz 250, pause 100, buzz
		// 500; repeat index -1 plays it once.
		long[] pattern = {100, 250, 100, 500};
		v.vibrate(pattern, -1);
	}
	
	public static void clearHistory(Context context, String address)
	{
		// Deletes only rows whose title equals the address's hashCode, the key
		// addContentToProvider stores; for "abc" the selection is title=96354.
		context.getContentResolver().delete(AimPad.Notes.CONTENT_URI, "title=" + address.hashCode(), null);
	}
	
	public static void clearHistory(Context context)
	{
		// A null selection deletes every row in the notes provider, for all buddies.
		context.getContentResolver().delete(AimPad.Notes.CONTENT_URI, null, null);
	}
	
	public static void addContentToProvider(Context context, String address, String note, boolean myself)
	{
		ContentValues values = new ContentValues();
		// The address is stored only as its hashCode, so history can be found by address but the
		// address cannot be read back from a row.
		values.put("title", address.hashCode());
		values.put("note", note);
		values.put("myself", myself);
		// Insertion time in milliseconds since the epoch, recorded with each row.
		values.put("created", System.currentTimeMillis());
		context.getContentResolver().insert(AimPad.Notes.CONTENT_URI, values);
	}
	
	public static void applyTheme(Dialog dialog, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList)
	{
		// The theme is fetched on each call rather than held between calls.
		ThemeInfo info = Option.getThemeInfo(dialog.getContext());
		int color = info.getColorForText();
		// Buttons and edit texts are restyled only when the theme supplies drawables for them;
		// each listed id must name a view of that type in the dialog.
		if (null != buttonList && info.hasButton())
		{
			for (int i = 0; i < buttonList.length; i++)
			{
				Button bt = (Button) dialog.findViewById(buttonList[i]);
				bt.setBackgroundDrawable(info.getButton());
				bt.setTextColor(color);
			}
		}
		
		// -1 means no background view; otherwise that view gets the theme's dialog background.
		if (background != -1)
		{
			dialog.findViewById(background).setBackgroundDrawable(info.getBackgroundForDialog());
		}
		
		if (listView != -1)
		{
			ListView lv = (ListView) dialog.findViewById(listView);
			lv.setDivider(info.getDivider());
		}
		if (null != splitterList)
		{
			// One splitter drawable instance is set on every listed splitter view.
			Drawable sp = info.getSplitter();
			for (int i = 0; i < splitterList.length; i++)
			{
				dialog.findViewById(splitterList[i]).setBackgroundDrawable(sp);
			}
		}
		
		if (null != editTextList && info.hasEditText())
		{
			for (int i = 0; i < editTextList.length; i++)
			{
				EditText et = (EditText) dialog.findViewById(editTextList[i]);
				et.setBackgroundDrawable(info.getEditText());
				et.setTextColor(color);
			}
		}
	}
	
	public static void applyTheme(Dialog dialog, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList,
			int titleId)
	{
		// Applies the base theme first, then gives the title view the title color.
		Crossing.applyTheme(dialog, buttonList, background, listView, splitterList, editTextList);
		ThemeInfo info = Option.getThemeInfo(dialog.getContext());
		if (titleId != -1)
		{
			TextView v = (TextView) dialog.findViewById(titleId);
			v.setTextColor(info.getColorForTitle());
		}
	}
	
	public static void applyTheme(Dialog dialog, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList,
			int[] viewList)
	{
		// Unlike the matching activity overload, these extra views get the title color, not the
		// text color.
		Crossing.applyTheme(dialog, buttonList, background, listView, splitterList, editTextList);
		ThemeInfo info = Option.getThemeInfo(dialog.getContext());
		if (null != viewList)
		{
			int color = info.getColorForTitle();
			for (int i = 0; i < viewList.length; i++)
			{
				TextView v = (TextView) dialog.findViewById(viewList[i]);
				v.setTextColor(color);
			}
		}
	}
	
	/**
	 * The about view gets the edit-text drawable only if the theme has one, while the title always
	 * gets the title background and color, so titleId must name a TextView.
	 */
	public static void applyTheme(Activity activity, int aboutId, int titleId)
	{
		ThemeInfo info = Option.getThemeInfo(activity);
		Drawable d = info.getEditText();
		if (null != d)
		{
			activity.findViewById(aboutId).setBackgroundDrawable(d);
		}
		
		TextView v = (TextView) activity.findViewById(titleId);
		v.setBackgroundDrawable(info.getBackgroundForTitle());
		v.setTextColor(info.getColorForTitle());
	}
	
	/**
	 * Mirrors the dialog version but looks views up in the activity, and casts edit-text ids only
	 * to TextView, so any TextView can be listed.
	 */
	public static void applyTheme(Activity activity, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList)
	{
		ThemeInfo info = Option.getThemeInfo(activity);
		int color = info.getColorForText();
		if (null != buttonList && info.hasButton())
		{
			for (int i = 0; i < buttonList.length; i++)
			{
				Button bt = (Button) activity.findViewById(buttonList[i]);
				bt.setBackgroundDrawable(info.getButton());
				bt.setTextColor(color);
			}
		}
		if (background != -1)
		{
			activity.findViewById(background).setBackgroundDrawable(info.getBackgroundForDialog());
		}
		
		if (listView != -1)
		{
			ListView lv = (ListView) activity.findViewById(listView);
			lv.setDivider(info.getDivider());
		}
		if (null != splitterList)
		{
			Drawable sp = info.getSplitter();
			for (int i = 0; i < splitterList.length; i++)
			{
				activity.findViewById(splitterList[i]).setBackgroundDrawable(sp);
			}
		}
		if (null != editTextList && info.hasEditText())
		{
			for (int i = 0; i < editTextList.length; i++)
			{
				TextView et = (TextView) activity.findViewById(editTextList[i]);
				et.setBackgroundDrawable(info.getEditText());
				et.setTextColor(color);
			}
		}
	}
	
	public static void applyTheme(Activity activity, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList,
			int textId)
	{
		// textId gets the body text color, where the dialog overload with a single id uses the
		// title color.
		Crossing.applyTheme(activity, buttonList, background, listView, splitterList, editTextList);
		ThemeInfo info = Option.getThemeInfo(activity);
		if (textId != -1)
		{
			TextView tv = (TextView) activity.findViewById(textId);
			tv.setTextColor(info.getColorForText());
		}
	}
	
	public static void applyTheme(Activity activity, int[] buttonList, int background, int listView, int[] splitterList, int[] editTextList,
			int[] viewList)
	{
		Crossing.applyTheme(activity, buttonList, background, listView, splitterList, editTextList);
		ThemeInfo info = Option.getThemeInfo(activity);
		if (null != viewList)
		{
			int color = info.getColorForText();
			for (int i = 0; i < viewList.length; i++)
			{
				TextView tv = (TextView) activity.findViewById(viewList[i]);
				tv.setTextColor(color);
			}
		}
	}
	
	/**
	 * Reports whether some installed app exposes an activity with ACTION_MAIN and category INFO
	 * under the given package name; apps without such an activity count as absent, and any
	 * exception yields false.
	 */
	public static boolean hasPackageName(Context context, String packageName)
	{
		try
		{
			PackageManager pkManager = context.getPackageManager();
			
			// query all activities that have category INFO
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory("android.intent.category.INFO");
			List<ResolveInfo> pkAppsInfo = pkManager.queryIntentActivities(mainIntent, 0);
			if (null != pkAppsInfo)
			{
				for (int i = 0, count = pkAppsInfo.size(); i < count; i++)
				{
					ResolveInfo info = pkAppsInfo.get(i);
					// just need info of application
					String _packageName = info.activityInfo.applicationInfo.packageName;
					if (_packageName.equals(packageName))
						return true;
				}
			}
			
			return false;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ERROR in hasPackageName()");
			ex.printStackTrace();
			return false;
		}
	}
}
