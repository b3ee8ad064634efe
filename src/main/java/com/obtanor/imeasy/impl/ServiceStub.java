/*
 * Binder stub of the IM service. Remote calls such as login, buddy and group edits, status and
 * notification settings are passed to a single protocol library object, mLib. mLib reports back
 * through mServiceCallback, which updates the shared state here and turns events into broadcasts
 * and notifications. The group and buddy maps are handed to mLib at construction; the library
 * fills them, and this class reads and edits them. One handler, mHandler, serves three roles: the
 * login timeout (what 0), periodic connection checks posted from a background ConnectionChecker
 * thread, and delayed per-sender status-bar notifications keyed by address hash. The KEY_STATE
 * preference records whether the user wants to stay connected, and automatic reconnection depends
 * on it.
 */
package com.obtanor.imeasy.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galratra.Crossing;
import com.galratra.IMEasyService;
import com.galratra.Option;
import com.galratra.R;
import com.obtanor.imeasy.manager.NotifyMgr;
import com.obtanor.imeasy.pack.WPack;
import com.obtanor.imeasy.service.IIMService;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;
import im.lib.Group;
import im.lib.LibCommon;
import im.lib.Lib_Yahoo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServiceStub extends IIMService.Stub {
	/**
	 * Preference key for a boolean. saveState(true) sets it after each successful auth, and a
	 * deliberate logout sets it to false. getSavedState reads it to decide whether the periodic
	 * check and a network change may log in again on their own.
	 */
	public static final String KEY_STATE = "KEY_STATE";
	// login timeout in ms
	private static final int DELAY_TIME = 168000;
	/**
	 * Delay in ms before the status-bar notification for a message in the open chat is shown.
	 * removeStatusBarMsg can cancel it within this window.
	 */
	private static final int STATUS_BAR_DELAY_TIME = 550;

	/**
	 * The constructor casts its Context to this type, so the stub can only be built from an
	 * IMEasyService. The service supplies the waiting flag, the network and screen state and the
	 * current buddy.
	 */
	private final IMEasyService mContext;
	
	// checking thread & handler
	final class ConnectionChecker implements Runnable {
		// check connection every 2 minutes
		private static final int INTERVAL = 120000;
		private static final String TAG = "ConnectionChecker";
		static final int MSG_WHAT_CHECK_CONNECTION = 8802;
		/**
		 * Acts both as the guard against a second loop in work and as the stop flag. work sets it
		 * on the checking thread, and stopWork clears it.
		 */
		private boolean mWorking = false;

		@Override
		public void run() {
			work();
		}

		public boolean isWorking() {
			return mWorking;
		}

		/**
		 * Each pass posts a check message delayed by INTERVAL and then sleeps for the same
		 * interval, so a check fires about every two minutes while mWorking stays true. stopWork
		 * clears the flag and interrupts the sleep, so the loop ends through InterruptedException.
		 * A call made while the loop is already working returns at once.
		 */
		private void work() {
			if (!mWorking) {
				mWorking = true;
				try {
					do {
						mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_CONNECTION,
								INTERVAL);
						Thread.sleep(INTERVAL);
					} while (mWorking);
				} catch (InterruptedException e) {
					Log.i(TAG, "interrupted!!!!!!!!...return");
				} catch (Exception e) {
					Log.e(TAG, "unexcepted exception");
					e.printStackTrace();
				}
			}
		}

		public void stopWork(Thread t) {
			if (mWorking) {
				// Pending checks are removed before the flag is cleared, so no check that is
				// already queued reaches the handler after a stop. t may be null if no thread was
				// ever started.
				mHandler.removeMessages(MSG_WHAT_CHECK_CONNECTION);
				mWorking = false;
				if (t != null) {
					t.interrupt();
				}
			}
		}
	}

	/**
	 * A single checker is shared across all logins. onAuthSucceded starts a thread for it only
	 * when it is not already working.
	 */
	private final ConnectionChecker mConnectionChecker = new ConnectionChecker();

	private Thread mCheckingThread;

	// Lib callbacks
	private final ICallback mServiceCallback = new ICallback() {
		@Override
		public void onReceivedTypingNotify(String address) {
			try {
				// The typing broadcast is sent only for the buddy whose chat is current. Any
				// exception on the way, including a missing current buddy, is ignored.
				if (mContext.getCurrentBuddy().getAddress().equals(address)) {
					Intent intent = new Intent("ym.mz.tyP");
					mContext.sendBroadcast(intent);
				}
			} catch (Exception e) {
				// do nothing so far
			}
		}

		@Override
		public void onAuthFailed(String message) {
			Log.i(TAG, "onAuthFailed!!! :" + message);
			mContext.setIsWaiting(false);
			// mIsSeemConnectedAsUser is true once a login has succeeded or after an automatic
			// logout. In that case the failure is only logged, so the UI keeps its connected view
			// while reconnection goes on. Otherwise the lists and the in-memory credentials are
			// dropped and a failed login result is broadcast with the message.
			if (mIsSeemConnectedAsUser) {
				Log
						.i(TAG,
								"connect failed when mIsSeemConnectedAsUser is true!!!!!");
			} else {
				mGroupList.clear();
				mBuddyList.clear();
				username = password = null;
				Intent intent = new Intent("ym.mz.loginresult");
				intent.putExtra("ym.mz.tp", false);
				intent.putExtra("ym.mz.dt2", message);
				mContext.sendBroadcast(intent);
			}
			if (NotifyMgr.isIconDisplayed()) {
				NotifyMgr.showLoginStatus(mContext, mContext
						.getActiveAccountNumbers());
			}
			
			// Cancels the login timeout that startThread posted. Without this, the handler would
			// later run the timeout path and log out.
			mHandler.removeMessages(0);
		}

		@Override
		public void onAuthFailed(int msgId) {
			onAuthFailed(mContext.getString(msgId));
		}

		@Override
		public void onAuthSucceded() {
			mHandler.removeMessages(0);
			mContext.setIsWaiting(false);
			
			// Marks that the user wants to stay connected. The connection check and
			// _handleInternalConn rely on this flag to reconnect.
			saveState(true);
			
			if (!mIsSeemConnectedAsUser) {
				Log.i(TAG, "authSucceded : invoked ");
				Intent intent = new Intent("ym.mz.loginresult");
				intent.putExtra("ym.mz.tp", true);
				mContext.sendBroadcast(intent);

				mIsSeemConnectedAsUser = true;

				// On the first success the locally kept status is pushed only if it differs from
				// the default. For example, STATUS_AWAY with away message "lunch" sends
				// setMyStatus(STATUS_AWAY, "lunch"). On a reconnect (the else branch) the status
				// is always sent again.
				if (mMyStatus != Buddy.STATUS_AVAILABLE || mMyMessage.length() > 0
						|| mMyAwayMsg.length() > 0) {
					if (mMyStatus == Buddy.STATUS_AWAY) {
						mLib.setMyStatus(mMyStatus, mMyAwayMsg);
					} else {
						mLib.setMyStatus(mMyStatus, mMyMessage);
					}
				}
			} else {
				Log
						.i(TAG,
								"authSucceeded : but already seems login by user");
				if (mMyStatus == Buddy.STATUS_AWAY) {
					mLib.setMyStatus(mMyStatus, mMyAwayMsg);
				} else {
					mLib.setMyStatus(mMyStatus, mMyMessage);
				}
			}
			if (NotifyMgr.isIconDisplayed()) {
				NotifyMgr.showLoginStatus(mContext, mContext
						.getActiveAccountNumbers());
			}
			// Starts the checking thread once. Later successes find isWorking true and leave the
			// running thread alone.
			if (!mConnectionChecker.isWorking()) {
				mCheckingThread = new Thread(mConnectionChecker);
				mCheckingThread.start();
			}
		}

		@Override
		public void onBuddyAddOk(Buddy buddy) {
			// do nothing
		}

		@Override
		public void onBuddyAuthOk(Buddy buddy) {
			// do nothing
		}

		@Override
		public void onBuddyAuthReq(Buddy buddy) {
			NotifyMgr.showBuddyAuthReqNotification(mContext, buddy);
		}

		@Override
		public void onBuddyRemovedOk(Buddy buddy) {
			// do nothing
		}

		@Override
		public void onBuddyStatusUpdated(Buddy buddy) {
			Intent intent = new Intent("ym.mz.bdupd");
			intent.putExtra("ym.mz.dt", buddy);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onError(String message) {
			Intent intent = new Intent("ym.mz.AeM");
			intent.putExtra("ym.mz.dt", message);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onError(int msgId) {
			Intent intent = new Intent("ym.mz.AeM");
			intent.putExtra("ym.mz.dt", mContext.getString(msgId));
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onReceivedMessage(String from, String msg) {
			WPack pack = WPack.producePureTextIncomingDefault(msg);
			pack.setTimeStamp((int) System.currentTimeMillis());

			// The message is stored through Crossing before refreshStatus chooses between an
			// in-chat broadcast and a notification.
			Crossing.addContentToProvider(mContext, from, msg, false);
			
			refreshStatus(from, pack);
		}

		@Override
		public void onBuddyListArrived() {
			Intent intent = new Intent("ym.mz.buddyarrived");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onLogout() {
			_broadcastLogoutIntent();
		}

		@Override
		public void onMyStatusArrived(byte status, String msg) {
			// The status reported by the server is adopted only before the user counts as
			// connected. After that the local values win and are only persisted. The away status
			// fills the away message; every other status fills the normal message.
			if (!mIsSeemConnectedAsUser) {
				mMyStatus = status;
				if (status == Buddy.STATUS_AWAY) {
					mMyAwayMsg = msg;
				} else {
					mMyMessage = msg;
				}
			} else {
				Option.saveMyStatusInfo(mContext, mContext.getString(Util
						._getStatusStringId(mMyStatus)), mMyMessage,
						mMyAwayMsg);
			}
			Intent intent = new Intent("ym.mz.aRC");
			intent.putExtra("ym.mz.dt", status);
			intent.putExtra("ym.mz.dt2", msg);
			// The broadcast also carries the last icon received, which may still be null.
			intent.putExtra("ym.mz.dt3", mIconData);
			mContext.sendBroadcast(intent);
		}

		@Override
		public boolean isNetworkConnected() {
			return mContext.isNetworkConnected();
		}

		@Override
		public boolean isWaiting() {
			return mContext.isWaiting();
		}

		@Override
		public void onMyStatusArrived(byte[] iconData) {
			// The icon is stored even when it is null, but a broadcast is sent only for a non-null
			// icon, paired with the current local status and its matching message.
			mIconData = iconData;
			if (iconData != null) {
				String msg;
				if (mMyStatus == Buddy.STATUS_AWAY) {
					msg = mMyAwayMsg;
				} else {
					msg = mMyMessage;
				}
				Intent intent = new Intent("ym.mz.aRC");
				intent.putExtra("ym.mz.dt", mMyStatus);
				intent.putExtra("ym.mz.dt2", msg);
				intent.putExtra("ym.mz.dt3", iconData);
				mContext.sendBroadcast(intent);
			}
		}

		@Override
		public void showOnlineNotification(String name, boolean isOnline) {
			if (NotifyMgr.isOnlineNotify())
				NotifyMgr.showOnlineNotification(mContext, name, isOnline);
		}

		@Override
		public void showNudge() {
			Crossing.vibrate(mContext);
		}

		@Override
		public byte getMyStatus() {
			return mMyStatus;
		}

		@Override
		public String getMyMessage() {
			return (mMyStatus == Buddy.STATUS_AWAY) ? mMyAwayMsg
					: mMyMessage;
		}

		@Override
		public String getMyAwayMsg() {
			return mMyAwayMsg;
		}

		// The group map is keyed by name, so renaming requires removing and re-inserting the
		// entry. indexOf finds only the first occurrence in each buddy's group list.
		@Override
		public void onRenameGroupSucceed(String oldName, String newName) {
			final HashMap<String, Group> groupList = mGroupList;
			final Set<Map.Entry<String, Buddy>> entrySet = mBuddyList.entrySet();
			for (Map.Entry<String, Buddy> entry : entrySet) {
				final Buddy buddy = entry.getValue();
				final List<String> groups = buddy.getGroups();
				int n = groups.indexOf(oldName);
				if (n != -1) {
					groups.set(n, newName);
				}
			}
			if (groupList.containsKey(oldName)) {
				final Group g = groupList.remove(oldName);
				g.setName(newName);
				groupList.put(newName, g);
			}
			
			Intent intent = new Intent("ym.mz.rTl");
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onDeleteGroupSucceed(String grpName) {
			final HashMap<String, Group> groupList = mGroupList;
			final Set<Map.Entry<String, Buddy>> entrySet = mBuddyList.entrySet();
			for (Map.Entry<String, Buddy> entry : entrySet) {
				final Buddy buddy = entry.getValue();
				final List<String> groups = buddy.getGroups();
				int n = groups.indexOf(grpName);
				if (n != -1) {
					groups.remove(n);
				}
			}
			if (groupList.containsKey(grpName)) {
				groupList.remove(grpName);
			}
			Intent intent = new Intent("ym.mz.rTl");
			mContext.sendBroadcast(intent);
		}

		/**
		 * 检测屏幕是否亮着
		 */
		@Override
		public boolean isScreenOn() {
			return mContext.isScreenOn();
		}
	};
	/**
	 * These are the same map instances passed to mLib, which fills them. Deliberate logout clears
	 * them, and so does a failed login that happens before the user counts as connected.
	 */
	private final HashMap<String, Group> mGroupList = new HashMap<String, Group>();// name,Group
	private final HashMap<String, Buddy> mBuddyList = new HashMap<String, Buddy>();// address,Buddy
	/**
	 * While true, isConnected reports connected whatever the real state is, and auth failures are
	 * not broadcast. Only logout(true) sets it back to false.
	 */
	private boolean mIsSeemConnectedAsUser = false;

	/**
	 * Credentials are kept in memory for reconnects and set to null on deliberate logout or a
	 * failed first login. When they are null, _handleInternalConn reloads them from the saved
	 * account info.
	 */
	private String username = null;
	private String password = null;

	/**
	 * Holds one pack per address. It is only stored and returned here; nothing in this class
	 * clears it.
	 */
	private final HashMap<String, WPack> mChatUnsendPack = new HashMap<String, WPack>();

	private final LibCommon mLib;
	private final MyHandler mHandler;
	private byte mMyStatus = Buddy.STATUS_AVAILABLE;
	private String mMyMessage = "";
	private String mMyAwayMsg = "";
	private byte[] mIconData = null;
	private static final String TAG = "ServiceStub";

	/**
	 * Decrypts the password stored with the account info in _handleInternalConn.
	 */
	private static final Util.DES DES = new Util.DES("imeasy");

	private int mIdleTime;

	@Override
	public void sendPacket(String address, String content) {
		if (mLib != null) {
			try {
				// The library takes the content first and the address second, the reverse of this
				// method's parameter order.
				mLib.sendPacket(content, address);
			} catch (Exception e) {
				Log.e(TAG, "ERROR!!!!!!!!!!!!!!!!!!!!!! :");
				mServiceCallback.onError("Error in sendPacket");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void login(String username, String password) throws RemoteException {
		login(username, password, true);
	}

	/**
	 * If mLib is not logged in, this stores the credentials and starts the library thread, or
	 * fails at once when there is no network. If mLib is already logged in, only a user-triggered
	 * call replays onAuthSucceded, so the UI gets its result broadcast and the status is sent
	 * again; automatic calls do nothing. Any exception is reported as an auth failure with a
	 * generic message.
	 */
	private void login(String username, String password, boolean isClickByUser)
			throws RemoteException {
		try {
			if (mLib == null || mLib.getConnectionState() != LibCommon.CONN_LOGGED) {
				// real login
				this.username = username;
				this.password = password;
				mLib.setUsername(username);
				mLib.setPassword(password);
				if (mContext.isNetworkConnected()) {
					// The waiting flag is set before the thread starts, so the periodic check and
					// _handleInternalConn do not start a second login. onAuthSucceded,
					// onAuthFailed and logout each clear it.
					mContext.setIsWaiting(true);
					startThread();
				} else {
					mServiceCallback.onAuthFailed("Network not available");
				}
			} else {
				// already connected, just fetch events
				if (this.username == null) {
					Log
							.e(TAG,
									"Serious ERROR!!!!!!!! THIS SHOULDN'T HAPPEN AT ALL!!!!!!");
				}
				Log.i(TAG, "just fetch events...");
				if (isClickByUser) {
					mServiceCallback.onAuthSucceded();
				}
			}
		} catch (Exception e) {
			mServiceCallback
					.onAuthFailed("Login failed. Please make sure username and password are correct.");
			e.printStackTrace();
		}
	}

	@Override
	public void addBuddy(String address, String groupName)
			throws RemoteException {
		try {
			// The add request is sent only for addresses not already in the buddy list; duplicates
			// are ignored without any error.
			if (!mBuddyList.containsKey(address)) {
				mLib.addBuddy(address, groupName);
			}
		} catch (Exception e) {
			mServiceCallback.onError("Exception in addBuddy()");
			Log.e(TAG, "Exception in addBuddy()!!! ");
			e.printStackTrace();
		}
	}

	@Override
	public void addGroup(String groupName, List<String> strData)
			throws RemoteException {
		// do nothing
	}

	@Override
	public void authBuddy(String address, boolean allowed)
			throws RemoteException {
		try {
			mLib.authBuddy(address, allowed);
		} catch (Exception e) {
			mServiceCallback.onError(e.getMessage());
			Log.e(TAG, "Exception in authBuddy()!!! " + e.getMessage());
		}
	}

	@Override
	public void removeBuddy(String address, String groupName)
			throws RemoteException {
		try {
			mLib.removeBuddy(address, groupName);
		} catch (Exception e) {
			mServiceCallback.onError("Error in removeBuddy()");
			Log.e(TAG, "Exception in removeBuddy()");
			e.printStackTrace();
		}
	}

	@Override
	public void removeGroup(String groupName) throws RemoteException {
		try {
			mLib.removeGroup(groupName);
		} catch (Exception e) {
			mServiceCallback.onError(e.getMessage());
			Log.e(TAG, "Exception in removeGroup()");
			e.printStackTrace();
		}
	}

	@Override
	public void renameBuddy(String address, String newName)
			throws RemoteException {
		try {
			mLib.renameBuddy(address, newName);
		} catch (Exception e) {
			mServiceCallback.onError("Error in renameBuddy()");
			Log.e(TAG, "Exception in renameBuddy");
			e.printStackTrace();
		}
	}

	@Override
	public List<Group> getContactList() throws RemoteException {
		// The caller gets a new sorted list, but the Group objects in it are the ones held in
		// mGroupList.
		final List<Group> ret = new ArrayList<Group>(mGroupList.values());
		Collections.sort(ret, Crossing.COMPARATOR_GROUP);
		return ret;
	}

	@Override
	public void sendTypingNotify(String address) throws RemoteException {
		try {
			Buddy buddy = getBuddyByAddress(address);
			// Typing notices go out only to an online buddy over a real login. An unknown address
			// gives a fresh Buddy rather than null, so its own online state decides.
			if (mLib != null && buddy != null && buddy.isOnline()
					&& mLib.getConnectionState() == LibCommon.CONN_LOGGED) {
				mLib.sendTypingNotify(address);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error in sendTypingNotify()");
			e.printStackTrace();
		}
	}

	@Override
	public byte getState() throws RemoteException {
		return mLib.getConnectionState();
	}

	/**
	 * Three kinds of message arrive here. MSG_WHAT_CHECK_CONNECTION is a periodic check. Any other
	 * message with an empty bundle is the login timeout (what 0). A message with a bundle is a
	 * delayed notification keyed by the hash of the sender's address. Because the constructor
	 * creates this handler with no Looper argument, it runs on the constructing thread's looper.
	 */
	final class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == ConnectionChecker.MSG_WHAT_CHECK_CONNECTION) {
					// A reconnect happens only when mLib is not really logged in and the saved
					// state asks to stay connected. It is skipped while a login is pending or when
					// the credentials are gone.
					if (!isConnectedReally() && getSavedState()) {
						Log
								.i(TAG,
										"not connected!!! should reconnect!!!");
						if (!mContext.isWaiting()
								&& username != null && password != null) {
							login(username, password, false);
						} else {
							Log
									.i(TAG, "is already reconnecting!");
						}
					} else {
						Log
								.i(TAG, "normal timely check");
					}
				} else {
					final Bundle bundle = msg.getData();
					if (bundle == null || bundle.isEmpty()) {
						Log
								.i(TAG, "timeout!!! auto logout!!!");
						// Timeout trace: if the user already counts as connected, logout(false)
						// keeps that flag, so the following onAuthFailed only logs and
						// reconnection continues quietly. Otherwise logout(true) clears the flag,
						// so onAuthFailed broadcasts a failed login with "Connection timeout".
						if (mIsSeemConnectedAsUser) {
							logout(false);
						} else {
							logout(true);
						}
						mContext.setIsWaiting(false);
						mServiceCallback.onAuthFailed("Connection timeout");
					} else {
						WPack pack = bundle.getParcelable("DATA");
						String text;
						// Chooses the notification text by pack type: a nudge shows as "(nudge)",
						// a wink as "(Wink) " plus its wink type, and anything else as the raw
						// text with HTML stripped below.
						switch (WPack.getPackType(pack.getTextMessage())) {
						case Option.MODE_NUDGE:
							text = "(nudge)";
							break;
						case Option.MODE_WINK:
							text = "(Wink) "
									+ WPack.getWinkType(pack.getTextMessage());
							break;
						default:
							text = pack.getTextMessage();
							break;
						}
						String fromAddress = bundle.getString("FROM");
						if (text != null && fromAddress != null) {
							_showNotification(fromAddress, Util
									.stripHtml(text));
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "ERROR in handleMessage!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * The DELAY_TIME timeout (168000 ms, i.e. 168 s) is posted before the library starts, so a
	 * library that never answers still reaches the timeout path. If starting fails, the failure is
	 * reported, the library is stopped and the timeout is cancelled.
	 */
	private void startThread() throws RemoteException {
		try {
			mHandler.sendEmptyMessageDelayed(0, DELAY_TIME);
			mLib.startThread();
		} catch (Exception e) {
			mServiceCallback.onAuthFailed(e.getMessage());
			mLib.stopThread(true);
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			mHandler.removeMessages(0);
		}
	}

	@Override
	public void logout() throws RemoteException {
		logout(true);
		if (NotifyMgr.isIconDisplayed()) {
			NotifyMgr.showLoginStatus(mContext, mContext
					.getActiveAccountNumbers());
		}
	}

	/**
	 * An automatic logout (false) stops the library and sets mIsSeemConnectedAsUser, so the UI
	 * stays connected and the checker keeps running for reconnection. A deliberate logout clears
	 * the saved state, the lists, the credentials and the status, and stops the checker.
	 */
	private void logout(boolean isOnPurpose) {
		Log
				.i(TAG,
						"logout called!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		mContext.setIsWaiting(false);
		if (mLib != null) {
			mLib.stopThread(isOnPurpose);
		}
		if (isOnPurpose) {
			saveState(false);
			
			if (mGroupList.size() > 0)
				mGroupList.clear();
			if (mBuddyList.size() > 0)
				mBuddyList.clear();
			mIsSeemConnectedAsUser = false;
			mMyStatus = Buddy.STATUS_AVAILABLE;
			username = password = null;
			_broadcastLogoutIntent();

			// save status
			Option.saveMyStatusInfo(mContext, mContext.getString(Util
					._getStatusStringId(Buddy.STATUS_AVAILABLE)),
					mMyMessage, "");
			mMyMessage = "";
			mMyAwayMsg = "";

			mConnectionChecker.stopWork(mCheckingThread);
		} else {
			mIsSeemConnectedAsUser = true;
		}
	}

	private void _broadcastLogoutIntent() {
		Intent intent = new Intent("ym.mz.lgout");
		mContext.sendBroadcast(intent);
	}

	@Override
	public void _handleInternalConn(boolean isNetworkConnected) {
		try {
			Log
					.i(TAG,
							"into handleInternalConn!!! isNetworkConnected:"
									+ isNetworkConnected);
			if (isNetworkConnected) {
				Log
						.i(TAG,
								"username not null:"
										+ (username != null)
										+ "password not null:"
										+ (password != null));

				if (username != null && password != null) {
					if (!mContext.isWaiting()) {
						Log
								.i(TAG,
										"will _handleInternalConn!!! conn stat:"
												+ mLib.getConnectionState());
						login(username, password, false);
					} else {
						Log.i(TAG,
								"will not _handleInternalConn because already logged or WAITING!! is waiting?"
										+ !mContext.isWaiting());
					}
				} else {
					if (getSavedState() && !mContext.isWaiting()) {
						// Option.retrieveAccountInfo fills the slots, used below as: username,
						// encrypted password, status label, normal message, away message.
						String[] outUserPwdStat = { "", "", "", "", "" };
						Option.retrieveAccountInfo(mContext, outUserPwdStat);
						if (outUserPwdStat[0].length() > 0
								&& outUserPwdStat[1].length() > 0) {
							username = outUserPwdStat[0];
							password = DES.decrypt(outUserPwdStat[1]);
							mMyStatus = _parseSavedStatus(mContext,
									outUserPwdStat[2]);
							mMyMessage = outUserPwdStat[3];
							mMyAwayMsg = outUserPwdStat[4];
							// Passing true means that if mLib is already logged in, onAuthSucceded
							// is replayed and the UI gets a login result.
							login(username, password, true);
						} else {
							Log
									.e(
											TAG,
											"ERROR!!! outUserPwd shouldn't be null!!!");
						}
					}
				}
			} else {
				if (mLib.getConnectionState() != LibCommon.CONN_DISCONNECTED)
					logout(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the saved localized status label back to a status code. For example, the text of
	 * R.string.status_busy gives STATUS_BUSY. An empty or unmatched label gives STATUS_AVAILABLE.
	 */
	private byte _parseSavedStatus(Context ctx, String stats) {
		if (stats.length() == 0)
			return Buddy.STATUS_AVAILABLE;
		return stats.equals(ctx.getString(R.string.status_away)) ? Buddy.STATUS_AWAY
				: stats.equals(ctx.getString(R.string.status_busy)) ? Buddy.STATUS_BUSY
						: Buddy.STATUS_AVAILABLE;
	}

	private boolean _isCurrentBuddy(String address) {
		Buddy buddy = mContext.getCurrentBuddy();
		return buddy.getAddress().equals(address);
	}

	/**
	 * Marks the buddy unread and shows the notification. The buddy-update broadcast is sent only
	 * on the change from read to unread, so a burst of messages broadcasts once. For an unknown
	 * address the Buddy is temporary and is not added to mBuddyList.
	 */
	private void _showNotification(String address, String notifText) {
		Buddy buddy = obtainBuddyByAddress(address);
		boolean unread = buddy.isUnread();
		buddy.setIsUnread(true);
		NotifyMgr.showNotification(mContext, buddy, notifText);
		if (!unread) {
			Intent intent = new Intent("ym.mz.bdupd");
			intent.putExtra("ym.mz.dt", buddy);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * For the open chat, the status-bar notification is delayed and a chat broadcast is sent,
	 * carrying the wink type for winks. For any other buddy, a notification is shown at once. A
	 * nudge also vibrates in both cases.
	 */
	private void refreshStatus(String fromAddress, WPack pack) {
		boolean isCurrentBuddy = _isCurrentBuddy(fromAddress);
		int wType = WPack.getPackType(pack.getTextMessage());
		if (wType == Option.MODE_NUDGE) {
			if (isCurrentBuddy) {
				_sendStatusBarShowDelayMsg(fromAddress, pack);
				_sendBroadcastChatPack(null);
				mServiceCallback.showNudge();
			} else {
				mServiceCallback.showNudge();
				_showNotification(fromAddress, "(nudge)");
			}
		} else {
			if (isCurrentBuddy) {
				_sendStatusBarShowDelayMsg(fromAddress, pack);
				if (wType == Option.MODE_WINK) {
					_sendBroadcastChatPack(WPack.getWinkType(pack
							.getTextMessage()));
				} else {
					_sendBroadcastChatPack(null);
				}
			} else {
				if (wType == Option.MODE_WINK) {
					_showNotification(fromAddress, "(Wink) "
							+ WPack.getWinkType(pack.getTextMessage()));
				} else {
					_showNotification(fromAddress, Util.stripHtml(pack
							.getTextMessage()));
				}
			}
		}
	}

	/**
	 * The extra is added only for winks. Plain messages and nudges send the action with no data.
	 */
	private void _sendBroadcastChatPack(String wink) {
		Intent i = new Intent("ym.mz.mG");
		if (wink != null) {
			i.putExtra("ym.mz.dt", wink);
		}
		mContext.sendBroadcast(i);
	}

	/**
	 * The message is keyed by the sender's address hash. Removing earlier messages first leaves
	 * only the latest pending message for that sender. For example, two messages 200 ms apart
	 * produce one notification 550 ms after the second. removeStatusBarMsg with the same hash
	 * cancels it.
	 */
	private void _sendStatusBarShowDelayMsg(String fromAddress, WPack pack) {
		try {
			Message msg = Message.obtain();

			final int hashCode = fromAddress.hashCode();
			msg.what = hashCode;
			Bundle bundle = new Bundle();
			bundle.putString("FROM", fromAddress);
			bundle.putParcelable("DATA", pack);
			msg.setData(bundle);

			mHandler.removeMessages(hashCode);
			mHandler.sendMessageDelayed(msg, STATUS_BAR_DELAY_TIME);
		} catch (Exception e) {
			Log.e(TAG, "ERROR in _sendStatusBarShowDelayMsg!");
			e.printStackTrace();
		}
	}

	@Override
	public void setChatUnsendPack(String address, WPack pack)
			throws RemoteException {
		mChatUnsendPack.put(address, pack);
	}

	@Override
	public WPack getChatUnsendPack(String address) throws RemoteException {
		return mChatUnsendPack.get(address);
	}

	@Override
	public boolean isConnected() throws RemoteException {
		// Optimistic check: it counts the seem-connected state as connected even while a reconnect
		// is under way.
		return mIsSeemConnectedAsUser
				|| (mLib != null && mLib.getConnectionState() == LibCommon.CONN_LOGGED);
	}

	@Override
	public boolean isConnectedOrWaiting() throws RemoteException {
		return mIsSeemConnectedAsUser
				|| (mLib != null && mLib.getConnectionState() == LibCommon.CONN_LOGGED)
				|| mContext.isWaiting();
	}

	@Override
	public boolean isConnectedReally() throws RemoteException {
		// Reflects only the library's real login state. The periodic check, renameGroup,
		// sendDataMessage and setMyName rely on it.
		return mLib == null ? false
				: mLib.getConnectionState() == LibCommon.CONN_LOGGED;
	}

	@Override
	public void setCurrentBuddy(Buddy buddy) {
		// If the given buddy is active, the stored buddy with the same address is marked active
		// and read. The given object itself becomes the current buddy.
		if (buddy.isActive()) {
			Buddy b = obtainBuddyByAddress(buddy.getAddress());
			if (b != null) {
				b.setActive(true);
				b.setIsUnread(false);
			}
		}
		mContext.setCurrentBuddy(buddy);
	}

	protected Buddy obtainBuddyByAddress(String address) {
		// An unknown address gets a new Buddy that is not stored, so changes made to it do not
		// reach mBuddyList.
		return mBuddyList.containsKey(address) ? mBuddyList.get(address)
				: new Buddy(address);
	}

	@Override
	public Buddy getCurrentBuddy() throws RemoteException {
		return mContext.getCurrentBuddy();
	}

	@Override
	public List<String> getGroupNameList() throws RemoteException {
		final List<String> ret = new ArrayList<String>(mGroupList.keySet());
		Collections.sort(ret);
		return ret;
	}

	@Override
	public Buddy getBuddyByAddress(String address) throws RemoteException {
		return obtainBuddyByAddress(address);
	}

	@Override
	public boolean containsBuddyByAddress(String address) {
		return mBuddyList.containsKey(address);
	}

	@Override
	public void sendChooseContactReadyIntent() throws RemoteException {
		Intent i = new Intent("ym.mz.stacc");
		mContext.sendBroadcast(i);
	}

	/**
	 * Updates the local status, then persists the status label with both messages, then sends the
	 * status to the library. For example, setMyStatus(STATUS_BUSY, "meeting") saves the busy
	 * label, "meeting" and the previous away message.
	 */
	public void setMyStatus(byte status, String msg) throws RemoteException {
		mMyStatus = status;
		if (status == Buddy.STATUS_AWAY) {
			mMyAwayMsg = msg;
			Option.saveMyStatusInfo(mContext, mContext.getString(Util
					._getStatusStringId(status)), mMyMessage, msg);
		} else {
			mMyMessage = msg;
			Option.saveMyStatusInfo(mContext, mContext.getString(Util
					._getStatusStringId(status)), msg, mMyAwayMsg);
		}
		mLib.setMyStatus(status, msg);
	}

	@Override
	public byte getMyStatus() throws RemoteException {
		return mMyStatus;
	}

	@Override
	public String getMyMessage() throws RemoteException {
		return (mMyStatus == Buddy.STATUS_AWAY) ? mMyAwayMsg
				: mMyMessage;

	}

	@Override
	public String getMyAwayMsg() {
		return mMyAwayMsg;
	}

	@Override
	public List<Buddy> getActiveBuddies() throws RemoteException {
		final List<Buddy> ret = new ArrayList<Buddy>();
		for (Map.Entry<String, Buddy> each : mBuddyList.entrySet()) {
			final Buddy buddy = each.getValue();
			if (buddy.isActive() || buddy.isUnread()) {
				ret.add(buddy);
			}
		}
		// Returns null rather than an empty list when no buddy qualifies, so callers must check
		// for null.
		return ret.size() > 0 ? ret : null;
	}

	@Override
	public boolean isWaiting() throws RemoteException {
		return mContext.isWaiting();
	}

	public boolean isNetworkConnected() {
		return mContext.isNetworkConnected();
	}

	@Override
	public void setBuddyActive(String address, boolean isActive)
			throws RemoteException {
		// For an unknown address this gets a throwaway Buddy, so the flag set on it does not last.
		Buddy buddy = getBuddyByAddress(address);
		if (buddy != null) {
			buddy.setActive(isActive);
		}
	}

	@Override
	public void setSound(String uriString) throws RemoteException {
		NotifyMgr.setSound(uriString);
	}

	@Override
	public void setSoundOnline(String uriString) throws RemoteException {
		NotifyMgr.setSoundOnline(uriString);
	}

	@Override
	public void setSoundOffline(String uriString) throws RemoteException {
		NotifyMgr.setSoundOffline(uriString);
	}

	@Override
	public void setSoundActiveIM(String uriString) throws RemoteException {
		NotifyMgr.setSoundActiveIM(uriString);
	}

	@Override
	public void setDisplayIcon(boolean displayed) throws RemoteException {
		NotifyMgr.setIsIconDisplayed(displayed);
		if (displayed) {
			NotifyMgr.showLoginStatus(mContext, mContext.getActiveAccountNumbers());
		} else {
			NotifyMgr.cancelLoginStatus(mContext);
		}
	}

	@Override
	public byte[] getMyIcon() {
		return mIconData;
	}

	@Override
	public void setMyIcon(byte[] iconData) {
		// The icon is kept locally, so getMyIcon returns it without asking the library.
		mIconData = iconData;
		mLib.setMyIcon(iconData);
	}

	@Override
	public void pushLogin() {
		Log.i(TAG, "push Login!!!");
		// Uses the same path as a network change, with the current network state.
		_handleInternalConn(mContext.isNetworkConnected());
	}

	@Override
	public String getMyName() throws RemoteException {
		if (username == null) {
			Log.i(TAG,
					"ERROR!!! username shouldn't be null with getMyName!!!");
			return "";
		} else {
			return username;
		}
	}

	@Override
	public void setIsVibrate(boolean isVibrate) throws RemoteException {
		NotifyMgr.setIsVibrate(isVibrate);
	}

	@Override
	public void setLedColor(int color) throws RemoteException {
		NotifyMgr.setLedColor(color);
	}

	@Override
	public void setIdleTime(int time) throws RemoteException {
		mIdleTime = time;
	}

	@Override
	public void setIsOnlineNotify(boolean notify) throws RemoteException {
		NotifyMgr.setIsOnlineNotify(notify);
	}

	@Override
	public List<String> getBlockList() throws RemoteException {
		List<String> blockList = null;
		try {
			// Returns null if the library throws.
			blockList = mLib.getBlockList();
		} catch (Exception e) {
			Log.e(TAG, "ERROR in getBlockList()");
			e.printStackTrace();
		}
		return blockList;
	}

	@Override
	public void addBlockUser(String user, boolean isBlocked)
			throws RemoteException {
		try {
			mLib.addBlockUser(user, isBlocked);
		} catch (Exception e) {
			Log.e(TAG, "ERROR in addBlockUser()");
			e.printStackTrace();
		}
	}

	public ServiceStub(Context context) {
		mContext = (IMEasyService) context;
		// Field initializers, including both maps and the callback, run before this body, so mLib
		// receives fully created maps.
		mHandler = new MyHandler();
		mLib = new Lib_Yahoo(mServiceCallback, mGroupList, mBuddyList);
	}

	public void saveState(boolean shouldAlwaysConnected) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_STATE, shouldAlwaysConnected);
		// commit writes synchronously, so a later getSavedState sees the new value.
		editor.commit();
	}

	private boolean getSavedState() {
		// Defaults to false, so without a saved value there is no automatic reconnection.
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(KEY_STATE, false);
	}
	
	@Override
	public void removeStatusBarMsg(int hashCode) {
		mHandler.removeMessages(hashCode);
		
		if (mContext.isScreenOn()) {
			NotifyMgr.showActiveIMNotification(mContext);
		} else {
			NotifyMgr.showOnetimeNotification(mContext);
		}
	}
	
	@Override
	public void renameGroup(String lastName, String newName)
			throws RemoteException {
		// Group rename, data messages and name changes need a real login; otherwise an error
		// broadcast with the not-connected text is sent.
		if (isConnectedReally()) {
			mLib.renameGroup(lastName, newName);
		} else {
			mServiceCallback.onError(R.string.content_not_connected);
		}
	}

	@Override
	public void sendDataMessage(String address, String type, String data)
			throws RemoteException {
		if (isConnectedReally()) {
			mLib.sendDataMessage(address, type, data);
		} else {
			mServiceCallback.onError(R.string.content_not_connected);
		}
	}

	public void beIdle(boolean isIdleSet) {
		mLib.beIdle(isIdleSet);
	}
	
	@Override
	public void setMyName(String name) throws RemoteException {
		if (isConnectedReally()) {
			mLib.setMyName(name);
		} else {
			mServiceCallback.onError(R.string.content_not_connected);
		}
	}

	/**
	 * Contract through which the protocol library reports events and reads the local status,
	 * network state, waiting flag and screen state.
	 */
	public interface ICallback {
		void onReceivedTypingNotify(String address);

		void onAuthFailed(String message);

		void onAuthFailed(int msgId);

		void onAuthSucceded();

		void onBuddyAddOk(Buddy buddy);

		void onBuddyAuthOk(Buddy buddy);

		void onBuddyAuthReq(Buddy buddy);

		void onBuddyRemovedOk(Buddy buddy);

		void onBuddyStatusUpdated(Buddy buddy);

		void onError(String message);

		void onError(int msgId);

		void onReceivedMessage(String from, String msg);

		void onBuddyListArrived();

		void onLogout();

		void onMyStatusArrived(byte status, String msg);

		boolean isNetworkConnected();

		boolean isWaiting();

		void onMyStatusArrived(byte[] iconData);

		void showOnlineNotification(String name, boolean isOnline);

		void showNudge();

		byte getMyStatus();

		String getMyMessage();

		String getMyAwayMsg();

		void onRenameGroupSucceed(String oldName, String newName);

		void onDeleteGroupSucceed(String grpName);

		boolean isScreenOn();
	}
}
