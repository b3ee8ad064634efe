/*
 * Finds installed theme packages whose package name starts with a fixed prefix and loads their
 * drawables and colors through android.resource URIs. Each instance reads the theme's raw "conf"
 * resource once, on first use, into a key-to-value map. Drawable keys map to drawable resource
 * names in the theme package, and color keys hold hex RGB strings. The getters combine single
 * images into StateListDrawables or fall back to defaults. Status images are cached in a static
 * array that all instances share until clearCache empties it.
 */
package com.galratra;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ThemeInfo {
	private static final String TAG = "ThemeInfo";
	private static final String PACKAGE_PREFIX = "com.easyroid.theme";
	/**
	 * Indexed by the status byte and shared by every instance, so a cached image stays in place
	 * after the theme changes until clearCache runs.
	 */
	private static final Drawable[] STAT = new Drawable[8];
	/**
	 * Gives the conf key for each status index from 0 to 7; getAvatarUnknown also uses index 7.
	 */
	private static final String[] STAT_LIST = new String[] { "off", "avi", "bus",
		"awy", "inv", "idl", "mob", "unk" };
	public final String Name;
	public final String PackageName;
	private final ContentResolver mResolver;
	private final Resources mRes;
	/**
	 * Stays null until _initConfig runs, which assigns the map before reading, so it is non-null
	 * afterwards even if the read failed.
	 */
	private HashMap<String, String> mConfig;
	private boolean mIsLightTheme;
	
	private ThemeInfo(Context ctx, String name, String packageName){
		mResolver = ctx.getContentResolver();
		mRes = ctx.getResources();
		Name = name;
		PackageName = packageName;
		mConfig = null;
		mIsLightTheme = true;
	}
	
	public static ThemeInfo obtainThemeInfo(Context ctx, String name, String packageName){
		return new ThemeInfo(ctx, name, packageName);
	}
	
	/**
	 * Queries MAIN activities in the INFO category, sorts them by label, and keeps the packages
	 * that match. If an exception occurs, it returns whatever was collected before the failure,
	 * which may be an empty list.
	 */
	public static ArrayList<ThemeInfo> obtainThemeInfoList(Context ctx){
		final ArrayList<ThemeInfo> ret = new ArrayList<ThemeInfo>();
        try{
    		final PackageManager manager = ctx.getPackageManager();
    		
    		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    		mainIntent.addCategory("android.intent.category.INFO");

    		final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
    		if (apps != null) {
    			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
    			int count = apps.size();
    			for (int i = 0; i < count; i++) {
    				ResolveInfo info = apps.get(i);
    				String packageName = info.activityInfo.applicationInfo.packageName;
    				// A result of 0 means the name begins with the prefix:
    				// "com.easyroid.theme.dark" matches, but "x.com.easyroid.theme" does not.
    				if(packageName.indexOf(PACKAGE_PREFIX) == 0){
    					CharSequence name = info.loadLabel(manager);
    					if(name != null){
        					ret.add(new ThemeInfo(ctx, name.toString(), packageName));
    					}
    				}
    			}
    		}
        }catch(Exception e){
        	Log.e(TAG, "ERROR in getThemePackageList()!!!");
        	e.printStackTrace();
        }
        return ret;
	}
	
	@Override
	public String toString() {
		return Name;
	}
	
	/**
	 * Returns null when the mark is absent from conf, the resource cannot be opened, or any
	 * exception occurs, so callers must handle null.
	 */
	private Drawable _obtainDrawable(final String mark){
		try{
			if(mConfig == null){
				_initConfig();
			}
			final String resId = mConfig.get(mark);
			if(resId == null){
				Log.i(TAG, "mark:" + mark + " not found!!!!!!!!!!");
				return null;
			}
			
			final Uri uri = Uri.parse("android.resource://" + PackageName + "/drawable/" + resId);
			final AssetFileDescriptor d = mResolver.openAssetFileDescriptor(uri, "r");
			if(d != null){
				final Drawable drawable = Drawable.createFromStream(d.createInputStream(), "");
				d.close();
				return drawable;
			}
		}catch(FileNotFoundException e){
			Log.e(TAG, "file not found exception!!!!!!");
			e.printStackTrace();
		}catch(IOException e){
			Log.e(TAG, "IOException!!!");
			e.printStackTrace();
		}catch(Exception e){
			Log.e(TAG, "ERROR in obtainDrawable!!");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns -1 when the key is missing or the value does not parse. "ffffffff" exceeds
	 * Integer.MAX_VALUE in radix 16, so it throws and also yields -1.
	 */
	private int _obtainColor(final String mark){
		int ret = -1;
		try{
			if(mConfig == null){
				_initConfig();
			}
		}catch(Exception e){
			Log.e(TAG, "ERROR in _obtainColor, no conf in " + PackageName);
		}
		final String value = mConfig.get(mark);
		if(value == null){
			return ret;
		}
		try{
			ret = Integer.valueOf(value, 16);
		}catch(Exception e){
			Log.e(TAG, "ERROR in _obtainColor mark:" + mark + " value:" + value);
			e.printStackTrace();
		}
		return ret;
	}
	
	private void _initConfig() throws Exception{
		final HashMap<String, String> config = new HashMap<String, String>();
		// Assigning the map before loading means a failed load leaves an empty or partial map, and
		// later calls do not retry.
		mConfig = config;
		
		final Uri uri = Uri.parse("android.resource://" + PackageName + "/raw/conf");
		final AssetFileDescriptor d = mResolver.openAssetFileDescriptor(uri, "r");
		if(d != null){
			final FileInputStream in = d.createInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[256];
			int len = 0;
			do{
		        len = in.read(buffer);
		        if(len < 0){
		        	break;
		        }
		        out.write(buffer, 0, len);
			}while(true);
			
			// conf holds "key:value" lines; lines starting with '#' are skipped
			final String[] mapList = out.toString().split("\r\n");
			for(String m : mapList){
				if(m.length() > 0){
					if(m.charAt(0) == '#'){
						continue;
					}
				}else {
					continue;
				}
				// A line without ':' gives -1, and substring then throws, which stops parsing with
				// only the earlier entries stored. For duplicate keys, the last one wins, and the
				// value is everything after the first colon.
				final int n = m.indexOf(':');
				config.put(m.substring(0, n), m.substring(n + 1));
			}
			out.close();
			d.close();
			
			// The key's presence alone marks a dark theme; its value is ignored.
			if(config.containsKey("thm")){
				mIsLightTheme = false;
			}
			
		}
	}

	/**
	 * The first state that matches wins, so a pressed or checked tab shows the selected image and
	 * any other state falls through to the empty set.
	 */
	public Drawable getTabAccount(){
		final Drawable d1 = _obtainDrawable("tabAccountUnsel");
		final Drawable d2 = _obtainDrawable("tabAccountSel");
		final StateListDrawable ret = new StateListDrawable();
		ret.addState(new int[] { android.R.attr.state_pressed }, d2);
		ret.addState(new int[] { android.R.attr.state_checked }, d2);
		ret.addState(new int[] {}, d1);
		return ret;
	}
	
	public Drawable getTabContact(){
		final Drawable d1 = _obtainDrawable("tabContactUnSel");
		final Drawable d2 = _obtainDrawable("tabContactSel");
		final StateListDrawable ret = new StateListDrawable();
		ret.addState(new int[] { android.R.attr.state_pressed }, d2);
		ret.addState(new int[] { android.R.attr.state_checked }, d2);
		ret.addState(new int[] {}, d1);
		return ret;	
	}
	
	public Drawable getSplitter(){
		return _obtainDrawable("splitter");
	}
	
	/**
	 * When enabled, pressed shows the wait image and focused or checked shows the selected image.
	 * When checked but not enabled, it shows the wait image. Everything else shows the unselected
	 * image.
	 */
	public Drawable getButtonLogin(){
		final Drawable d1 = _obtainDrawable("btLoginUnsel");
		final Drawable d2 = _obtainDrawable("btLoginSel");
		final Drawable d3 = _obtainDrawable("btLoginWait");
		StateListDrawable ret = new StateListDrawable();
		ret.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_pressed }, d3);
		ret.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, d2);
		ret.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_checked }, d2);
		ret.addState(new int[] {
				android.R.attr.state_checked }, d3);
		ret.addState(new int[] {}, d1);
		return ret;
	}
	
	/**
	 * Checks only that the "et" key exists, not that its drawable loads; getEditText may still
	 * return null.
	 */
	public boolean hasEditText(){
		boolean ret = false;
		try{		
			if(mConfig == null){
				_initConfig();
			}
			final String resId = mConfig.get("et");
			ret = (resId != null);
		}catch(Exception e){
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns null when "et" is missing so callers can keep their default; the "etp" and "ets"
	 * images may be null.
	 */
	public Drawable getEditText(){
		Drawable d1 = _obtainDrawable("et");
		StateListDrawable ret;
		if(d1 == null){
			ret = null;
		}else
		{
			final Drawable d2 = _obtainDrawable("etp");
			final Drawable d3 = _obtainDrawable("ets");
			ret = new StateListDrawable();
			ret.addState(new int[]{android.R.attr.state_pressed}, d2);
			ret.addState(new int[]{android.R.attr.state_focused}, d3);
			ret.addState(new int[]{android.R.attr.state_selected}, d3);
			ret.addState(new int[]{}, d1);
		}
		return ret;
	}
	
	public boolean hasButton(){
		boolean ret = false;
		try{		
			if(mConfig == null){
				_initConfig();
			}
			final String resId = mConfig.get("bt");
			ret = (resId != null);
		}catch(Exception e){
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The empty state list is discarded and null is returned when "bt" is absent.
	 */
	public Drawable getButton(){
		StateListDrawable ret = new StateListDrawable();
		Drawable d1 = _obtainDrawable("bt");
		if(d1 == null){
			ret = null;
		}else
		{
			final Drawable d2 = _obtainDrawable("btp");
			ret.addState(new int[]{android.R.attr.state_pressed}, d2);
			ret.addState(new int[]{android.R.attr.state_focused}, d2);
			ret.addState(new int[]{}, d1);
		}
		return ret;
	}
	
	/**
	 * Falls back to opaque black when the theme has no choose background.
	 */
	public Drawable getBackgroundForChoose(){
		final Drawable ret = _obtainDrawable("bkgrndChoose");
		return (ret == null) ? new ColorDrawable(0xFF000000) : ret;
	}
	
	public Drawable getBackgroundForChat(){
		return _obtainDrawable("bkgrndChat");
	}
	
	public Drawable getBackgroundForLogin(){
		return _obtainDrawable("bkgrndLogin");
	}
	
	public Drawable getBackgroundForSub(){
		return _obtainDrawable("bkgrndSub");
	}
	
	public Drawable getBackgroundForTitle(){
		return _obtainDrawable("bkgrndTitle");
	}
	
	public Drawable getIcon(){
		return _obtainDrawable("icon");
	}
	
	/**
	 * The status byte must be 0 to 7 because it indexes both arrays. A null result is not cached,
	 * so a missing image is looked up again on each call.
	 */
	public Drawable getStatus(byte status){
		final Drawable ret;
		if(STAT[status] != null){
			ret = STAT[status];
		}else {
			STAT[status] = _obtainDrawable(STAT_LIST[status]);
			ret = STAT[status];
		}
		return ret;
	}
	
	public Drawable getAvatarUnknown(){
		if(STAT[7] == null){
			STAT[7] = _obtainDrawable("unk");
		}
		return STAT[7];
	}
	
	public Drawable getBackgroundForDialog(){
		final Drawable ret = _obtainDrawable("bkd");
		// Falls back to the app's own drawable when the theme does not supply one.
		return (ret == null) ? mRes.getDrawable(R.drawable.bkd) : ret; 
	}
	
	public Drawable getDivider(){
		final Drawable ret = _obtainDrawable("divider");
		return (ret == null) ? mRes.getDrawable(R.drawable.spl) : ret;
	}
	
	public Drawable getGroupDivider(){
		final Drawable ret = _obtainDrawable("grpDivider");
		return (ret == null) ? mRes.getDrawable(R.drawable.spl) : ret;
	}
	
	public Drawable getIndicator(){
		final Drawable d = _obtainDrawable("indicatorMax");
		final StateListDrawable ret;
		if(d == null){
			ret = null;
		}else {
			final Drawable d2 = _obtainDrawable("indicatorMin");
			ret = new StateListDrawable();
			// Expanded groups show "indicatorMax" and all others show "indicatorMin".
			ret.addState(new int[]{android.R.attr.state_expanded}, d);
			ret.addState(new int[]{}, d2);
		}
		return ret;
	}
	
	public static void clearCache(){
		final int len = STAT.length;
		for(int i=0; i < len; ++i){
			STAT[i] = null;
		}
	}
	
	public int getColorForTab(){
		final int ret = _obtainColor("colorTab");
		// OR-ing forces full alpha, so "336699" becomes 0xFF336699. Since "ffffff" becomes
		// 0xFFFFFFFF, which equals -1, white cannot be told apart from a missing key.
		return ret == -1 ? -1 : (ret | 0xFF000000);
	}
	
	public int getColorForText(){
		final int ret = _obtainColor("colorTxt");
		return ret == -1 ? -1 : (ret | 0xFF000000);
	}
	
	public int getColorForTextSecondLine(){
		final int ret = _obtainColor("colorTx2");
		return ret == -1 ? -1 : (ret | 0xFF000000);
	}
	
	/**
	 * Reads mConfig without loading it, so a method that loads the config must be called first.
	 * The raw hex string is returned, with "000000" as the default.
	 */
	public String getColorForAd(){
		final String ret = mConfig.get("colorAd");
		return ret == null ? "000000" : ret;
	}
	
	public int getColorForTitle(){
		final int ret = _obtainColor("colorTtl");
		// Unlike the other color getters, a missing title color gives light gray 0xFFE7E7E7
		// instead of -1.
		return ret == -1 ? 0xFFE7E7E7 : (ret | 0xFF000000);
	}
	
	public boolean isLightTheme(){
		return mIsLightTheme;
	}
}
