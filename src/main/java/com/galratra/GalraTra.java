/*
 * Chat screen activity that hands its view and dialog work to an IMMgr created in onCreate and
 * released in onDestroy. It learns the current buddy from the launching intent in onStart, from
 * later intents in onNewIntent and from the contact picker in onActivityResult; the two intent
 * paths also show dialog 35 when the buddy is not in the list. A broadcast receiver, registered in
 * onStart and unregistered in onStop, applies status, typing, wink and message broadcasts only
 * while the activity is visible. The options menu sends nudges, winks and email, and ends or
 * clears the conversation through Crossing and IMWrap.
 */
package com.galratra;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.manager.IMMgr;
import com.obtanor.imeasy.manager.NotifyMgr;
import com.obtanor.imeasy.pack.WPack;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

import java.util.Iterator;
import java.util.Set;

public class GalraTra extends ListActivity
{
	/**
	 * Request codes for onActivityResult; ACTIVITY_WINKS_SHOW is also used by
	 * Crossing.startWinkActivity.
	 */
	public static final int		ACTIVITY_ONGOING_CONTACTS		= 112;
	public static final int		ACTIVITY_WINKS					= 113;
	public static final int		ACTIVITY_WINKS_SHOW				= 114;
	
	private static final String	TAG								= "HiAIM";
	
	private IMMgr				mManager;
	/**
	 * Actions the receiver handles; built once in the constructor and reused for each registration
	 * in onStart.
	 */
	private final IntentFilter	mFilter;
	
	public GalraTra()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("ym.mz.AeM");
		filter.addAction("ym.mz.bdupd");
		filter.addAction("ym.mz.mG");
		filter.addAction("ym.mz.tyP");
		mFilter = filter;
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// requestWindowFeature must run before any content view is set on the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mManager = new IMMgr(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i(TAG, "orientation chagned!!");
		super.onConfigurationChanged(newConfig);
		// The manager re-lays out its views for the new orientation; this callback only runs if
		// the manifest lets the activity handle configuration changes itself.
		mManager.setOrientationAndRefreshView(newConfig.orientation);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with unregisterReceiver in onStop, so broadcasts sent while the activity is
		// stopped are missed.
		registerReceiver(mReceiver, mFilter);
		
		Intent intent = getIntent();
		// getIntent returns the launching intent on every restart, because onNewIntent never calls
		// setIntent, so this block can run again for the same intent.
		if (null != intent && null != intent.getAction() && intent.getAction().equals("ym.mz.ANM"))
		{
			Set<String> categories = intent.getCategories();
			Buddy buddy = null;
			if (null != categories)
			{
				Iterator<String> iterator = categories.iterator();
				if (iterator.hasNext())
				{
					String cate = iterator.next();
					// A category packs the address before "_%_"; for "a@b_%_7" the split gives
					// ["a@b", "7"] and sp[0] is the address. Other shapes are skipped, and only
					// the first category is read here, unlike onNewIntent.
					String sp[] = cate.split("_%_");
					if (sp.length == 2)
					{
						// Defaults to true so a failed lookup does not bring up dialog 35.
						boolean isInList = true;
						try
						{
							isInList = IMWrap.getInstance().containsBuddyByAddress(sp[0]);
						}
						catch (Exception e)
						{
							Log.e(TAG, "ERROR in this!!!!!");
							e.printStackTrace();
						}
						buddy = IMWrap.getInstance().getBuddyByAddress(sp[0]);
						mManager.setCurrentBuddyAddress(buddy);
						if (!isInList)
						{
							showDialog(35);
						}
					}
					
					if (null != buddy)
					{
						NotifyMgr.cancelNotification(this, buddy);
					}
				}
			}
			else
			{
				// Without categories the buddy arrives as a parcelable extra, and its notification
				// is cancelled only if it is unread, unlike the category branch.
				buddy = intent.getParcelableExtra("ym.mz.dt");
				if (null != buddy)
				{
					if (buddy.isUnread())
					{
						NotifyMgr.cancelNotification(this, buddy);
					}
					mManager.setCurrentBuddyAddress(buddy);
					
					boolean isInList = IMWrap.getInstance().containsBuddyByAddress(buddy.getAddress());
					if (!isInList)
					{
						showDialog(35);
					}
				}
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy() called");
		mManager.release();
	}
	
	private final BroadcastReceiver	mReceiver	= new BroadcastReceiver()
												{
													@Override
													public void onReceive(Context context, Intent intent)
													{
														// Every exception inside the handler is logged, so a
														// malformed broadcast does not crash the activity.
														try
														{
															Log.i(TAG, "receive intent!!!");
															String action = intent.getAction();
															if (action.equals("ym.mz.bdupd"))
															{
																Buddy buddy = intent.getParcelableExtra("ym.mz.dt");
																// Only the buddy currently open gets its status
																// refreshed; updates for others are ignored.
																if (mManager.getCurrentBuddy().equals(buddy))
																	mManager.setCurrentBuddyStatus(buddy);
															}
															else if (action.equals("ym.mz.mG"))
															{
																mManager.removeStatusBarMsg();
																if (intent.hasExtra("ym.mz.dt"))
																{
																	// When present, the extra names a wink to play
																	// through Crossing.startWinkActivity.
																	String wink = intent.getStringExtra("ym.mz.dt");
																	Crossing.startWinkActivity(GalraTra.this, wink);
																}
															}
															else if (action.equals("ym.mz.AeM"))
															{
																String msg = intent.getStringExtra("ym.mz.dt");
																if (null != msg)
																	Util.makeText(GalraTra.this, msg, Toast.LENGTH_LONG);
															}
															else if (action.equals("ym.mz.tyP"))
															{
																mManager.getModuleManager().showTyping();
															}
														}
														catch (Exception e)
														{
															Log.e(TAG, "ERROR in onReceive");
															e.printStackTrace();
														}
													}
												};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consume = false;
		switch (item.getItemId())
		{
			case R.id.menu_nudge:
				{
					consume = true;
					mManager.sendNudge();
				}
				break;
			case R.id.menu_more_apps:
				{
					consume = true;
					Crossing.showMoreApps(this);
				}
				break;
			case R.id.menu_add_emotion:
				{
					consume = true;
					showDialog(33);
				}
				break;
			case R.id.menu_winks:
				{
					consume = true;
					try
					{
						Intent intent = new Intent("com.lib.wink.list");
						intent.putExtra(Intent.EXTRA_TEXT, true);
						// The chosen wink's name comes back in onActivityResult under
						// ACTIVITY_WINKS; without a handler dialog 30 is shown.
						startActivityForResult(intent, ACTIVITY_WINKS);
					}
					catch (ActivityNotFoundException ex)
					{
						showDialog(30);
					}
				}
				break;
			case R.id.menu_end_converstation:
				{
					consume = true;
					IMWrap wrap = IMWrap.getInstance();
					Buddy buddy = wrap.getCurrentBuddy();
					// Ends the conversation: marks the buddy inactive, deletes its history,
					// broadcasts the buddy so listeners, this activity's receiver included, can
					// refresh, then closes the screen.
					wrap.setBuddyActive(buddy.getAddress(), false);
					
					Crossing.clearHistory(this, buddy.getAddress());
					
					Intent intent = new Intent("ym.mz.bdupd");
					intent.putExtra("ym.mz.dt", buddy);
					sendBroadcast(intent);
					finish();
				}
				break;
			case R.id.menu_email:
				{
					consume = true;
					mManager.sendEmail(this);
				}
				break;
			case R.id.menu_del_history:
				{
					consume = true;
					Buddy buddy = IMWrap.getInstance().getCurrentBuddy();
					
					// Deletes the stored history only; the conversation stays open.
					Crossing.clearHistory(this, buddy.getAddress());
				}
				break;
		}
		
		return consume;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		try
		{
			// Unlike onStart, every category is examined, and the last valid one decides the
			// current buddy; any exception, such as an intent with no action, is logged and
			// ignored.
			if (intent.getAction().equals("ym.mz.ANM"))
			{
				Set<String> categories = intent.getCategories();
				String sp[] = null;
				for (String cate : categories)
				{
					sp = cate.split("_%_");
					if (sp.length == 2)
					{
						String address = sp[0];
						boolean isInList = IMWrap.getInstance().containsBuddyByAddress(address);
						Buddy buddy = IMWrap.getInstance().getBuddyByAddress(address);
						if (buddy.isUnread())
						{
							NotifyMgr.cancelNotification(this, buddy);
						}
						mManager.setCurrentBuddyAddress(buddy);
						if (!isInList)
						{
							showDialog(35);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception");
			e.printStackTrace();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Every dialog id shown by this activity (30, 33, 35) is built by the manager.
		return mManager.showDialog(this, id);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult!!!");
		
		// Contact picker result: OK with a buddy switches the chat to it, OK without one closes
		// the screen, RESULT_FIRST_USER also closes it, and any other code keeps the current chat.
		if (requestCode == ACTIVITY_ONGOING_CONTACTS)
		{
			if (resultCode == RESULT_OK)
			{
				if (null != data)
				{
					Buddy buddy = data.getParcelableExtra("ym.mz.dt");
					if (null != buddy)
					{
						if (buddy.isUnread())
						{
							NotifyMgr.cancelNotification(this, buddy);
						}
						mManager.setCurrentBuddyAddress(buddy);
					}
					else
					{
						finish();
					}
				}
				else
					finish();
			}
			else if (resultCode == RESULT_FIRST_USER)
			{
				finish();
			}
		}
		// just for wink, if ok, send to IM server
		else if (requestCode == ACTIVITY_WINKS)
		{
			if (resultCode == RESULT_OK)
			{
				if (null != data)
				{
					try
					{
						String winks = data.getStringExtra(Intent.EXTRA_TEMPLATE);
						if (null != winks && winks.length() > 0)
						{
							WPack pack = WPack.produceForType(true, Option.MODE_WINK);
							// Wraps the wink name in colons, so "smile" becomes ":smile:", stores
							// it in history as the user's own message, sends it, then plays it
							// locally.
							pack.setTextMessage(":" + winks + ":");
							
							String content = pack.toString();
							Crossing.addContentToProvider(this, IMWrap.getInstance().getCurrentBuddy().getAddress(), content, true);
							IMWrap.getInstance().sendPacket(content);
							Crossing.startWinkActivity(this, winks);
						}
					}
					catch (Exception e)
					{
						Log.e(TAG, "Exception!!!");
						e.printStackTrace();
					}
				}
			}
		}
		else if (requestCode == ACTIVITY_WINKS_SHOW)
		{
			// nothing to do once a wink has been shown
		}
		else
		{
			// Any other request code only sets the input field to its own current text.
			Log.e(TAG, "ERROR Else!!");
			EditText et = (EditText) findViewById(R.id.view_written_text);
			et.setText(et.getText());
		}
	}
}
