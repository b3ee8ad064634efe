/*
 * Keeps an instant-messaging connection alive in the background and exposes it to clients through
 * a ServiceStub binder. onCreate loads notification preferences into NotifyMgr, creates a Wi-Fi
 * lock and a partial wake lock, and registers one receiver for connectivity, screen and two custom
 * actions. The receiver drives the binder's _handleInternalConn and decides when the locks are
 * held, while MyHandler releases both locks once TIMEOUT passes. The lock helpers track state in
 * boolean flags, so repeated acquire or release calls have no extra effect. onDestroy unregisters
 * the receiver, releases the locks, clears the status notification and logs out.
 */
package com.galratra;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.obtanor.imeasy.impl.ServiceStub;
import com.obtanor.imeasy.manager.NotifyMgr;

import im.lib.Buddy;

import java.util.Set;

public class IMEasyService extends Service
{
	private static final String TAG = "GalraTraService";

	public static final String INTENT_ACTION = "com.galratra.yahoo";

    /**
     * 1000 * 60 * 20 = 1,200,000 ms, so the locks are kept for twenty minutes after the last
     * connect or screen-off event.
     */
    private static final int TIMEOUT = 1000 * 60 * 20;

    /**
     * Static, so every instance of the service shares one current buddy, which starts as the value
     * from Buddy.produceMyself().
     */
    private static Buddy mCurrentBuddy = Buddy.produceMyself();
    private boolean mIsWaiting = false;
	private final ServiceStub mBinder = new ServiceStub(this);

	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mWakeLock;
	private final IntentFilter mFilter = new IntentFilter();

	private boolean mIsWifiLocked = false;
	private boolean mIsWakeLocked = false;
	private boolean mIsScreenOn = true;
	/**
	 * Set only by the connectivity broadcast, so it stays false until the first
	 * CONNECTIVITY_ACTION arrives.
	 */
	private boolean mIsNetworkConnected;
	/**
	 * Network info from the latest connected broadcast; null until then, which the receiver treats
	 * as the first connection.
	 */
	private NetworkInfo mNetworkType = null;
	private final MyHandler mHandler = new MyHandler();

	/**
	 * Returns 1 when the binder reports a connection and 0 otherwise; an exception from the binder
	 * also gives 0.
	 */
	public int getActiveAccountNumbers()
	{
		int ret = 0;

		try
		{
			if (mBinder.isConnected())
			{
				++ret;
			}
			
		} catch (Exception ignored) {}

		return ret;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Only binds for INTENT_ACTION; any other action gets null, so the client gets no binder.
		return intent.getAction().equals(INTENT_ACTION) ? mBinder : null;
	}

	public void setCurrentBuddy(Buddy buddy)
	{
		mCurrentBuddy = buddy;
	}

	public Buddy getCurrentBuddy()
	{
		return mCurrentBuddy;
	}

	public boolean isWaiting()
	{
		return mIsWaiting;
	}

	public void setIsWaiting(boolean isWaiting)
	{
		mIsWaiting = isWaiting;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.i(TAG, "HiAIM Service's onDestroy() called!!");


		// Unregistered first, so no broadcast can take a lock or reconnect after the locks are
		// released below.
		unregisterReceiver(mReceiver);



		_releaseAllMyWifiLock();

		_releaseWakeLock();

		NotifyMgr.cancelLoginStatus(this);
		

		// Logout comes last, and its failure is only logged, so cleanup above always finishes.
		try
		{
			mBinder.logout();
		}
		catch(Exception e1)
		{
			Log.e(TAG, "Exception in onDestroy's logout!!!");
			e1.printStackTrace();
		}

	}

	public void onCreate()
	{
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction("ym.mz.stS");
		mFilter.addAction("ym.mz.AMR");



		WifiManager mgr = (WifiManager) getSystemService(WIFI_SERVICE);

		mWifiLock = mgr.createWifiLock(getString(R.string.app_name));

		// Partial wake lock: the CPU keeps running while the screen may turn off.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		// Preferences go into NotifyMgr before the receiver is registered, so the status icon and
		// sounds are set up before any event is handled.
		_bindPreference(this);


		registerReceiver(mReceiver, mFilter);

		try
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		}
		catch (Exception e1)
		{
			Log.e(TAG, "Can't set priority!!!!~!~~!");
		}

	}

	private void _bindPreference(Context ctx)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);

		boolean isIconDisplayed = sp.getBoolean("pre_display_icon", true);
		NotifyMgr.setIsIconDisplayed(isIconDisplayed);
		if (isIconDisplayed)
		{
			NotifyMgr.showLoginStatus(ctx, 0);
		}
		
		boolean isVibrate = sp.getBoolean("pre_vibrate", false);
		NotifyMgr.setIsVibrate(isVibrate);
		
		boolean isSoundNotify = sp.getBoolean("pre_sound_notify", false);
		NotifyMgr.setIsOnlineNotify(isSoundNotify);
		
		String ringtone = sp.getString("pre_sound", "");
		// An empty sound preference falls back to the system default notification sound; the same
		// rule holds for the online and offline sounds.
		if (ringtone.equals(""))
		{
			NotifyMgr.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		else
		{
			NotifyMgr.setSound(ringtone);
		}
		
		ringtone = sp.getString("pre_sound_online", "");
		if (ringtone.equals(""))
		{
			NotifyMgr.setSoundOnline(Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		else
		{
			NotifyMgr.setSoundOnline(ringtone);
		}
		
		ringtone = sp.getString("pre_sound_offline", "");
		if (ringtone.equals(""))
		{
			NotifyMgr.setSoundOffline(Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		else
		{
			NotifyMgr.setSoundOffline(ringtone);
		}
		
		ringtone = sp.getString("pre_sound_active_im", "");
		if (ringtone.equals(""))
		{
			// Unlike the other sounds, an empty active-IM sound stays empty rather than falling
			// back to the default.
			NotifyMgr.setSoundActiveIM("");
		}
		else
		{
			NotifyMgr.setSoundActiveIM(ringtone);
		}

		
		// The colour is stored as hex text; the default "0000ff" parses to 255, i.e. pure blue as
		// an RGB value.
		int ledColor = Integer.parseInt(sp.getString("pre_led_color", "0000ff"), 16);
		NotifyMgr.setLedColor(ledColor);
	}
	
	
	public boolean isNetworkConnected()
	{
		return mIsNetworkConnected;
	}

	public boolean isScreenOn()
	{
		return mIsScreenOn;
	}
	

    /**
     * Handles the delayed message 0 posted by the receiver: when it fires, both locks are dropped,
     * ending the keep-alive window.
     */
    private final class MyHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
        	Log.i(TAG, "finally 5 mins passed and I will _handleInternalConn(false)!!");
        	_releaseAllMyWifiLock();
        	_releaseWakeLock();
        	Log.i(TAG, "_handleInternalConn(false) finished!!");
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	
			try
			{
				String action = intent.getAction();



				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				{
					Log.i(TAG ,"!!!!!!!!!!!!!!!!receive connection intent!!!!!!!!!!!!!!!!!!!!!!!!!!!:" + intent.describeContents());

					Set<String> set = intent.getExtras().keySet();

					for (String key : set)
					{
						Log.i(TAG, "Key:"+key+" value:"+intent.getExtras().get(key));
					}

					// A missing extra counts as connected, because the default is false.
					boolean isNotConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					mIsNetworkConnected = !isNotConnected;


					if(isNotConnected)
					{
						_releaseAllMyWifiLock();
						
						mBinder._handleInternalConn(false);
					}
					else
					{
						// Clears any pending release, then posts a new one, so the twenty-minute
						// window restarts at each connection.
						mHandler.removeMessages(0);
						_acquireWakeLock();
						mHandler.sendEmptyMessageDelayed(0, TIMEOUT);
						

						NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);



						// Null means no earlier connected broadcast, so the connection is opened
						// without comparing types.
						if(mNetworkType == null)//first time broadcasted!!!
						{
							mBinder._handleInternalConn(true);
						}
						else if( networkInfo != null)
						{
							// A changed network type, e.g. WIFI to MOBILE, drops the connection
							// and reconnects 300 ms later on a separate thread, so the old one can
							// close first.
							if (!networkInfo.getTypeName().equals(mNetworkType.getTypeName()))
							{
								Log.i(TAG, "reconnect because NETWORK CHANGED!!!!!");

								mBinder._handleInternalConn(false);

								new Thread(new Runnable(){
									public void run(){
										try{
											Thread.sleep(300);
											mBinder._handleInternalConn(true);
										}catch(Exception e){
											Log.e(TAG, "ERROR in _handleInternalConn when NETWORK CHANGED!!!");
										}
									}
								}).start();
							}
							else
							{
								mBinder._handleInternalConn(true);
							}
						}
						else
						{
							Log.i(TAG, "quite impossible cause networkType is null!!!");
						}

						// Saved even when null, so a broadcast without network info makes the next
						// one act as the first again.
						mNetworkType = networkInfo;
					}
				}
				else if(action.equals(Intent.ACTION_SCREEN_ON))
				{
					Log.i(TAG, "Screen on!!");
					
					mIsScreenOn = true;

					// With the screen on, the Wi-Fi lock is no longer kept and the pending release
					// is cancelled; the wake lock is left as it is.
					_releaseAllMyWifiLock();
					
					mHandler.removeMessages(0);
					
					if(mIsNetworkConnected)
					{
						mBinder._handleInternalConn(true);
					}

				}
				else if(action.equals(Intent.ACTION_SCREEN_OFF))
				{
					mIsScreenOn = false;
					
					if(mIsNetworkConnected)
					{
						boolean hasloggedIn = false;
						// The locks are only worth holding when the binder is connected or waiting
						// for a login.
						if(mBinder.isConnected() || mBinder.isWaiting())
						{
							hasloggedIn = true;
						}

						if(hasloggedIn)
						{
							_acquireWifiLock();

							Log.i(TAG, "Screen off!! send delayed message!! timeout:"+TIMEOUT);

							mHandler.sendEmptyMessageDelayed(0, TIMEOUT);

							_acquireWakeLock();
						}
						else
						{
							_releaseAllMyWifiLock();

							_releaseWakeLock();
						}
					}
					else {
						_releaseAllMyWifiLock();
						Log.i(TAG, "isNetworkConnected is false when screen off!!!!!!");
						_releaseWakeLock();
					}
				}
				else if(action.equals("ym.mz.stS"))
				{
					// Status defaults to Buddy.STATUS_AVAILABLE when the extra is missing.
					byte status = intent.getByteExtra("ym.mz.dt2", Buddy.STATUS_AVAILABLE);
					final String msg = intent.getStringExtra("ym.mz.dt3");
					mBinder.setMyStatus(status, msg);
				}
				else if(action.equals("ym.mz.AMR"))
				{
					mBinder.authBuddy(intent.getStringExtra("ym.mz.dt"), false);
				}
			}
			catch(Exception e)
			{
				// Any failure in handling a broadcast is logged and dropped, so one bad intent
				// does not stop later ones.
				Log.e(TAG, "Got remoteException!!!"+e.getMessage());
			}
		}
	};

	/**
	 * The flag keeps acquire and release paired one to one; synchronized keeps the flag and the
	 * lock call together.
	 */
	private synchronized void _acquireWakeLock()
	{	
		if (!mIsWakeLocked)
		{
			mWakeLock.acquire();
			mIsWakeLocked = true;
		}
	}

	private synchronized void _releaseWakeLock()
	{
		if (mIsWakeLocked)
		{
			mWakeLock.release();
			mIsWakeLocked = false;
		}
	}

	private synchronized void _acquireWifiLock()
	{
		if (!mIsWifiLocked)
		{
			mWifiLock.acquire();
			mIsWifiLocked = true;
		}
	}

	private synchronized void _releaseAllMyWifiLock()
	{

		if (mIsWifiLocked)
		{	
			mWifiLock.release();
			mIsWifiLocked = false;
		}
	}

}
