/*
 * Starts the service bound to the "com.galratra.yahoo" action when a broadcast arrives, gated by
 * two flags in the default shared preferences.
 */
package com.galratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";
	@Override
	public void onReceive (Context context, Intent intent) {
		/**
		 * 检查preference里面有没有允许开机自动启动的选项允许的话，就启动服务
		 * 不允许的话，直接返回。
		 */
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing auto-start key counts as allowed, but a missing KEY_STATE counts as not
			// connected, so nothing starts until that flag is stored.
			if (sp.getBoolean("pre_auto_start", true) && hasConnected(sp)) {
				context.startService(new Intent("com.galratra.yahoo"));
			}
		} catch (Exception e) {
			// Any failure is only logged, so onReceive always returns normally.
			Log.e(TAG, "ERROR in boot receiver!!!");
			e.printStackTrace();
		}
	}
	
	private boolean hasConnected(SharedPreferences sp) throws Exception {
		return sp.getBoolean("KEY_STATE", false);
	}
}
