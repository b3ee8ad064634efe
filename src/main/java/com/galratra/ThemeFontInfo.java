/*
 * Describes an installed font package by its label and package name, and can load the typeface
 * that package ships. obtainInfoList finds candidate packages through the package manager.
 * getTypeface opens the other package's own assets and caches the outcome on the instance. Only
 * the two names cross a Parcel, so an unparcelled copy starts with no cached typeface.
 */
package com.galratra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeFontInfo implements Parcelable {
	private static final String TAG = "ThemeFontInfo";
	private static final String PACKAGE_PREFIX = "com.easyroid.font";
	public final String Name;
	public final String PackageName;
	/**
	 * Set once the asset listing succeeds, whether or not a font was found, so later calls return
	 * the cached result without searching again.
	 */
	private boolean mTypefaceSearched;
	private Typeface mTypeface = null;

	/**
	 * Reads the fields in the order writeToParcel writes them; the search flag and typeface stay
	 * at their defaults.
	 */
	protected ThemeFontInfo(Parcel in) {
		Name = in.readString();
		PackageName = in.readString();
	}
	
	private ThemeFontInfo(String name, String packageName){
		Name = name;
		PackageName = packageName;
		mTypefaceSearched = false;
	}
	
	public static ThemeFontInfo obtainInfo(final String name, final String packageName){
		return new ThemeFontInfo(name, packageName);
	}
	
	public static ArrayList<ThemeFontInfo> obtainInfoList(final Context ctx){
		final ArrayList<ThemeFontInfo> ret = new ArrayList<ThemeFontInfo>();
        try{
    		final PackageManager manager = ctx.getPackageManager();

    		// Matches activities that declare MAIN with the INFO category; the results are sorted
    		// by display label before filtering.
    		final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    		mainIntent.addCategory("android.intent.category.INFO");

    		final List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
    		if (apps != null) {
    			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
    			int count = apps.size();
    			for (int i = 0; i < count; i++) {
    				ResolveInfo info = apps.get(i);
    				String packageName = info.activityInfo.applicationInfo.packageName;
    				// Keeps only packages whose name begins with the prefix; entries with a null
    				// label are dropped.
    				if(packageName.indexOf(PACKAGE_PREFIX) == 0){
    					CharSequence name = info.loadLabel(manager);
    					if(name != null){
        					ret.add(new ThemeFontInfo(name.toString(), packageName));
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
	
	public Typeface getTypeface(Context context){
		Typeface ret = null;
		if(mTypefaceSearched){
			ret = mTypeface;
		}else {
			Context ctx;
			try {
				ctx = context.createPackageContext(PackageName,
						Context.CONTEXT_INCLUDE_CODE
								| Context.CONTEXT_IGNORE_SECURITY);
				// Lists the root asset folder of the other package and checks for a fonts entry
				// before loading fonts/font.ttf from it.
				final String[] s = ctx.getAssets().list("");
				boolean found = false;
				for(final String s1:s){
					if(s1.equals("fonts")){
						found = true;
						break;
					}
				}
				mTypefaceSearched = true;
				if(!found){
					return ret;
				}				
				ret = Typeface.createFromAsset(ctx.getAssets(), "fonts/font.ttf");
				mTypeface = ret;
			} catch (PackageManager.NameNotFoundException e) {
			    //Do nothing
			} catch (IOException e) {
				Log.e(TAG, "IOException");
			}
		}
		return ret;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Name);
		out.writeString(PackageName);
	}
	
	public static final Parcelable.Creator<ThemeFontInfo> CREATOR = new Parcelable.Creator<ThemeFontInfo>() {
		public ThemeFontInfo createFromParcel(Parcel in) {
			return new ThemeFontInfo(in);
		}

		public ThemeFontInfo[] newArray(int size) {
			return new ThemeFontInfo[size];
		}
	};
}
