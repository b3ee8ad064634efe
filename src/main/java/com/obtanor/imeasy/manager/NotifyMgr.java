/*
 * Posts and removes the app's status-bar notifications: per-buddy chat messages and buddy
 * requests, a persistent login status, and three short sound alerts. Static setters store sound,
 * vibration, LED and display preferences in fields that later show calls read, so a preference
 * takes effect only for notifications posted after it is set. Each short alert posts under a fixed
 * id and queues a message on the shared mHandler, which cancels that id three seconds later
 * through the NotificationManager saved in mNm. All state is static, so every caller shares the
 * same preferences and pending cancels.
 */
package com.obtanor.imeasy.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galratra.AuthReqActivity;
import com.galratra.ChooseContactActivity;
import com.galratra.R;

import im.lib.Buddy;

public final class NotifyMgr {

    private final static String TAG = "NotifyMgr";
    /**
     * Assigned only by the three short-alert methods so that mHandler can reach the manager later;
     * it stays null until one of them has run.
     */
    private static NotificationManager mNm = null;
    
    /*
     * 包含一次性notification信息，定时去消除。
     */
    private final static int MSG_ACTIVE_IM = 123;
    private final static int MSG_ONLINE = 124;
    private final static int MSG_ONETIME = 125;
    
    
    /**
     * {@link Handler} that cancels the short-lived notifications, see {@link #showActiveIMNotification(Context)}
     */
    private final static Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(final Message msg) {
    		// The no-argument Handler binds to the Looper of the thread that first loads this
    		// class, so that thread must have a Looper, and every cancel runs on it.
    		if(mNm == null)
    			return;
    		
    		switch (msg.what) {
			case MSG_ACTIVE_IM:
				// Each case cancels the id its show method posted under; these string resource ids
				// serve only as notification ids and must stay in step with the notify calls
				// below.
				mNm.cancel(R.string.alert_dialog_yes); 
				break;
			case MSG_ONLINE:
				mNm.cancel(R.string.alert_dialog_no);
				break;
			case MSG_ONETIME:
				mNm.cancel(R.string.account_label);
			default:
				break;
			}
   	}
    };
    
    /**
     * Sound for chat messages and the one-time alert; a null value leaves those notifications
     * silent.
     */
    private static Uri mSoundUri;
    
    private static Uri mSoundUri_Online;
    
    private static Uri mSoundUri_Offline;
    
    /**
     * A null value makes showActiveIMNotification return without posting anything.
     */
    private static Uri mSoundUri_ActiveIM;
    
    /**
     * Read by showNotification and showOnetimeNotification only.
     */
    private static boolean mIsVibrate;
    
    private static int mLedColor;
    
    /**
     * Only stored and returned here; no show method in this class reads it.
     */
    private static boolean mIsOnlineNotify;
    
    /**
     * Gates showLoginStatus.
     */
    private static boolean mIsIconDisplayed;
    
    public static void showNotification(final Context context, final Buddy buddy, final String notificationString) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence from = buddy.getName();
        // A null or empty string falls back to "new message", so the ticker always reads
        // "name:text".
        String text = notificationString == null || notificationString.length() == 0 ? "new message" : notificationString;
        
        Intent intent = new Intent(context, ChooseContactActivity.class);
        intent.setAction("ym.mz.ANM");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For an address "a@b" the category is "a@b_%_0".
        String category = buddy.getAddress() +  "_%_"+ "0";
        intent.addCategory(category);
        // With request code 0 and no flags, a matching PendingIntent is reused; the per-buddy
        // category makes the intents differ, so each buddy gets its own.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        
        Notification notif = new Notification(android.R.drawable.stat_notify_chat, from + ":" + text, System.currentTimeMillis());
        notif.setLatestEventInfo(context, from, text, contentIntent);
        
        notif.sound = mSoundUri;  
        
        // A text containing "(Nudge)" or "(nudge)" vibrates even when vibration is off; the
        // pattern waits 100 ms, vibrates 250 ms, waits 100 ms, then vibrates 500 ms.
        if(mIsVibrate || text.contains("(Nudge)") || text.contains("(nudge)"))
        	notif.vibrate = new long[]{100, 250, 100, 500};
        else
        	notif.vibrate = null;
        
        //blinking
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        // The LED blinks in the chosen colour, on for 200 ms and off for 2000 ms.
        notif.ledARGB = mLedColor;
        notif.ledOnMS = 200;
        notif.ledOffMS = 2000; 
        // The id is buddy.hashCode(), the same id the buddy-request notification uses, so for one
        // buddy each replaces the other.
        nm.notify(buddy.hashCode(), notif);
    }

    public static void showBuddyAuthReqNotification(final Context context, final Buddy buddy) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = buddy.getName();
        Intent intent = new Intent(context, AuthReqActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Unlike the chat category, this one also carries the name, e.g. "a@b_%_Ann_%_0".
        String category = buddy.getAddress() +  "_%_"+ name +"_%_"+"0" ;
        intent.addCategory(category);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        
        Notification notif = new Notification(android.R.drawable.stat_notify_chat, "Add Buddy", System.currentTimeMillis());
        notif.setLatestEventInfo(context, name, "Add you as buddy", contentIntent);
        // DEFAULT_ALL uses the system default sound, vibration and lights, so the stored
        // preferences do not apply here.
        notif.defaults = Notification.DEFAULT_ALL;
        nm.notify(buddy.hashCode(), notif);
    }
    
    /**
     * Cancels by buddy.hashCode(), so it also removes a chat notification for the same buddy,
     * exactly as cancelNotification does.
     */
    public static void cancelBuddyAuthReqNotification(final Context context, final Buddy buddy) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(buddy.hashCode());
    }
    
    public static void cancelNotification(final Context context, final Buddy buddy) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(buddy.hashCode());
    }
    
    public static void setSound(final String uri) {
    	mSoundUri = Uri.parse(uri);
    }
    
    public static void setSound(final Uri uri) {
    	mSoundUri = uri;
    }

	public static void setSoundOnline(final String online) {
		mSoundUri_Online = Uri.parse(online);
	}

	public static void setSoundOnline(final Uri online) {
		mSoundUri_Online = online;
	}

	public static void setSoundOffline(final String offline) {
		mSoundUri_Offline = Uri.parse(offline);
	}

	public static void setSoundOffline(final Uri offline) {
		mSoundUri_Offline = offline;
	}

	public static void setSoundActiveIM(final String activeim) {
		// An empty string stores null, which switches the active-IM alert off.
		mSoundUri_ActiveIM = activeim.equals("") ? null : Uri.parse(activeim);
	}

	public static void setSoundActiveIM(final Uri activeim) {
		mSoundUri_ActiveIM = activeim;
	}
	
	public static void setIsVibrate(final boolean isvibrate) {
		mIsVibrate = isvibrate;
	}
	
	public static void setLedColor(final int color) {
		mLedColor = color;
	}
	
	public static void setIsOnlineNotify(final boolean isOnlineNotify) {
		mIsOnlineNotify = isOnlineNotify;
	}
	
	public static boolean isOnlineNotify() {
		return mIsOnlineNotify;
	}
	
	/**
	 * Shows the login status in the status bar, opening ChooseContactActivity.
	 * @param accountNum number of logged-in accounts
	 */
	public static void showLoginStatus(final Context context, final int accountNum) {
		// When icon display is off it returns without cancelling, so a status notification already
		// showing is left in place.
		if(!mIsIconDisplayed)
			return;
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Zero accounts removes the status notification instead of posting one.
		if(accountNum == 0) {
			Log.i(TAG, "hidden");
			cancelLoginStatus(context);
		} else {
			
			String msg;
			if(accountNum < 2)
				msg = context.getString(R.string.login_status_bar_text, String.valueOf(accountNum));
			else
				msg = context.getString(R.string.login_status_bar_text, String.valueOf(accountNum));
	        
			Intent intent = new Intent(context, ChooseContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	                intent, 0);
			
			Notification notif = new Notification(R.drawable.icon, "", System.currentTimeMillis());
			notif.setLatestEventInfo(context, context.getString(R.string.app_name), msg, contentIntent);
			// Assigning FLAG_NO_CLEAR replaces all flags, so the user cannot clear this
			// notification; only cancelLoginStatus removes it.
			notif.flags = Notification.FLAG_NO_CLEAR;
	        // The same id is cancelled by cancelLoginStatus, and reposting under it updates the
	        // count in place.
	        nm.notify(R.string.choose_contact, notif);
		}
	}
	
	public static void cancelLoginStatus(final Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.choose_contact);
	}
	
	public static void setIsIconDisplayed(final boolean isIconDisplayed) {
		mIsIconDisplayed = isIconDisplayed;
	}
	
	public static boolean isIconDisplayed() {
		return mIsIconDisplayed;
	}
	
	public static void showActiveIMNotification(final Context context) {
		// Skipped entirely when no active-IM sound is set, since the alert exists only to play it.
		if(mSoundUri_ActiveIM == null)
			return;
		
		mNm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, ChooseContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
		
		Notification notif = new Notification(android.R.drawable.stat_notify_chat, "", System.currentTimeMillis());
		notif.setLatestEventInfo(context, context.getString(R.string.app_name), "", contentIntent);
		notif.sound = mSoundUri_ActiveIM;
		notif.vibrate = null;
		
		mNm.notify(R.string.alert_dialog_yes, notif);
		
		//延迟去消除
		mHandler.removeMessages(MSG_ACTIVE_IM);
        // Removing any pending cancel first restarts the timer: calls at 0 s and 2 s cancel at 5
        // s, not 3 s.
        mHandler.sendEmptyMessageDelayed(MSG_ACTIVE_IM, 3000);
        
	}
	
	public static void showOnetimeNotification(final Context context) {
		mNm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final Intent intent = new Intent(context, ChooseContactActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        
        final Notification notif = new Notification(android.R.drawable.stat_notify_chat, "", System.currentTimeMillis());
        notif.setLatestEventInfo(context, context.getString(R.string.app_name), "", contentIntent);
        notif.sound = mSoundUri;
        if(mIsVibrate)
        	notif.vibrate = new long[]{100, 250, 100, 500};
        else
        	notif.vibrate = null;
        
        mNm.notify(R.string.account_label, notif);
        
        Log.i(TAG, "one time short notif showed");
        
      //延迟去消除
        mHandler.removeMessages(MSG_ONETIME);
        mHandler.sendEmptyMessageDelayed(MSG_ONETIME, 3000);
	}
	
	public static void showOnlineNotification(final Context context, final String name, final boolean isOnline) {
		// Online and offline events play separate sounds; a null URI posts a silent notification.
		final Uri uri = isOnline ? mSoundUri_Online : mSoundUri_Offline;
		mNm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final Intent intent = new Intent(context, ChooseContactActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String contentTitle = "";
        int icon = 0;
        if(isOnline){
        	icon = android.R.drawable.presence_online;
        	// name must not be null, since the StringBuilder constructor throws on null; "Ann"
        	// gives "Ann " followed by the online string.
        	contentTitle = new StringBuilder(name).append(" ").append(context.getString(R.string.buddy_is_online)).toString();
        } else {
        	icon = android.R.drawable.presence_offline;
        	contentTitle = new StringBuilder(name).append(" ").append(context.getString(R.string.buddy_is_offline)).toString();
        }
        
        final Notification notif = new Notification(icon, contentTitle, System.currentTimeMillis());
        notif.setLatestEventInfo(context, context.getString(R.string.app_name), contentTitle, contentIntent);
        notif.sound = uri;
        notif.vibrate = null;
        
        // Online and offline share one id, so a newer status change replaces the older one before
        // its timer fires.
        mNm.notify(R.string.alert_dialog_no, notif);
        
      //延迟去消除
        mHandler.removeMessages(MSG_ONLINE);
        mHandler.sendEmptyMessageDelayed(MSG_ONLINE, 3000);
	}

}
