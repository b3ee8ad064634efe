/*
 * Wraps a bound IIMService binder so activities can call the IM service without handling binding
 * or remote errors themselves. init stores an Activity and publishes the wrapper as the shared
 * instance. bindService starts and binds the service through a fixed intent action, and the inner
 * ServiceConnection hands the binder to attachService before asking the service to send its ready
 * intent. Most forwarding methods call mService inside a try block and fall back to null, empty
 * strings, false or a status default, so calls made before the binder arrives or after
 * unbindService clears it usually just log and return. Buddy and group edits first check the login
 * state and reject empty strings, but each handles those failures differently.
 */
package com.obtanor.imeasy.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.obtanor.imeasy.pack.WPack;
import com.obtanor.imeasy.service.IIMService;

import im.lib.Buddy;
import im.lib.Group;
import im.lib.LibCommon;

import java.util.List;

public final class IMWrap {
    protected static final String TAG = "Wrap";
    /**
     * Binder proxy for the remote service. It is null until onServiceConnected delivers it and
     * null again after unbindService, which is why callers go through try blocks or null checks.
     */
    private IIMService mService;

    /**
     * Receives the binder from the bind started in bindService(Activity). Android delivers these
     * callbacks on the main thread.
     */
    private final class MyServiceConn implements ServiceConnection {
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.i(TAG, "onServiceConnected!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            try {
                // Converts the raw IBinder into the IIMService proxy first, because the ready call
                // below goes through mService.
                attachService(IIMService.Stub.asInterface(service));
                // The counter starts at 0, becomes 1 here and is reset to 0 at once. As a result,
                // sendChooseContactReadyIntent runs on each connection, including a later
                // reconnect.
                mConnectedCount = mConnectedCount + 1;
                if (mConnectedCount == 1) {
                    mConnectedCount = 0;
                    mService.sendChooseContactReadyIntent();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The old proxy is kept, so calls on it fail with a RemoteException and end in the catch
         * blocks below.
         */
        public void onServiceDisconnected(final ComponentName name) {
            Log.i(TAG, "onServiceDisconnected! Nothing we did");
        }
    }

    /**
     * Static, so it is shared by all IMWrap instances; only onServiceConnected touches it.
     */
    private static int mConnectedCount = 0;
    /**
     * Holds the last wrapper created by init; getInstance returns null before init has run.
     */
    private static IMWrap mInstance;
    /**
     * One connection object per wrapper, so unbindService can pass the same instance that
     * bindService registered.
     */
    private final ServiceConnection mConnection;
    /**
     * Set only by init. The no-argument bindService and unbindService use it, so a wrapper built
     * with the public constructor needs the Activity overloads.
     */
    private Activity mActivity;

    public IMWrap() {
        this.mService = null;
        this.mConnection = new MyServiceConn();
    }

    /**
     * Each call makes a fresh wrapper and replaces the shared instance. The previous wrapper keeps
     * its own connection and binding.
     */
    public static IMWrap init(final Activity activity) {
        final IMWrap wrap = new IMWrap();
        wrap.mActivity = activity;
        mInstance = wrap;
        return wrap;
    }

    public static IMWrap getInstance() {
        return mInstance;
    }

    /**
     * Only stores the proxy; a null argument is accepted and leaves the wrapper behaving as
     * unbound.
     */
    private void attachService(final IIMService service) {
        try {
            Log.i(TAG, "attachService is called!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! service is null:" + (service == null));
            this.mService = service;
        } catch (Exception e) {
            Log.e(TAG, "Error in attachService");
            e.printStackTrace();
        }
    }

    /**
     * If the remote login throws, including with a NullPointerException when unbound, a logout is
     * attempted. Any error from that logout is dropped, and only the first error is printed.
     */
    public void login(final String name, final String pass) {
        try {
            this.mService.login(name, pass);
        } catch (Exception e) {
            try {
                this.mService.logout();
            } catch (Exception ex) {
            }
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            this.mService.logout();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in logout!!");
            e.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty list, when the call fails or no service is attached.
     */
    public List<Group> getContactList() {
        List<Group> groupList = null;
        try {
            groupList = this.mService.getContactList();
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in getContactList()!!! ");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in getContactList()!!!");
            e2.printStackTrace();
        }
        return groupList;
    }

    /**
     * The login and argument checks run inside the try block. Their IllegalStateException or
     * IllegalArgumentException is therefore caught by the generic handler and logged rather than
     * reaching the caller.
     */
    public void addBuddy(final String buddyAddress, final String buddyGroup) throws IllegalArgumentException, IllegalStateException {
        try {
            checkLoginState();
            _checkNotNull(buddyAddress);
            this.mService.addBuddy(buddyAddress, buddyGroup);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in addBuddy()");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in addBuddy()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * Unlike addBuddy, the checks run before the try block, so an empty address or a missing login
     * throws to the caller. Only errors from the remote call are logged.
     */
    public void removeBuddy(final String buddyAddress, final String group) throws IllegalArgumentException, IllegalStateException {
        checkLoginState();
        _checkNotNull(buddyAddress);
        try {
            this.mService.removeBuddy(buddyAddress, group);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in removeBuddy()");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in removeBuddy()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * Rejects null and zero-length strings alike; whitespace such as " " passes.
     */
    private static void _checkNotNull(final String str) throws IllegalArgumentException {
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("One of the argument is empty");
        }
    }

    /**
     * A missing login returns silently. An empty address throws an IllegalArgumentException that
     * falls to the generic handler and is logged.
     */
    public void authBuddy(final String buddyAddress, final boolean allowed) {
        try {
            checkLoginState();
            _checkNotNull(buddyAddress);
            this.mService.authBuddy(buddyAddress, allowed);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in authBuddy()");
            e.printStackTrace();
        } catch (IllegalStateException ex) {
            return;
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in authBuddy()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * Throws a NullPointerException for a null buddy, since the address is read outside any try
     * block.
     */
    public void authBuddy(final Buddy buddy, final boolean allowed) {
        this.authBuddy(buddy.getAddress(), allowed);
    }

    /**
     * The reverse of authBuddy: an empty address returns silently, while a missing login is logged
     * by the generic handler. A RemoteException is logged without a stack trace.
     */
    public void sendTypingNotify(final String buddyAddress) {
        try {
            checkLoginState();
            _checkNotNull(buddyAddress);
            this.mService.sendTypingNotify(buddyAddress);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in sendTypingNotify()");
        } catch (IllegalArgumentException ex) {
            return;
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in sendTypingNotify()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * An empty address or new name returns silently; not being logged in is logged as a generic
     * error.
     */
    public void renameBuddy(final String address, final String buddyNewName) {
        try {
            checkLoginState();
            _checkNotNull(address);
            _checkNotNull(buddyNewName);
            this.mService.renameBuddy(address, buddyNewName);
        } catch (IllegalArgumentException ex) {
            return;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in renameBuddy()");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in renameBuddy()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * Any failure reading the state leaves isLogged false, including the NullPointerException when
     * no service is attached. So this throws IllegalStateException both for a logged-out service
     * and for an unbound wrapper.
     */
    protected void checkLoginState() throws IllegalStateException {
        boolean isLogged = false;
        try {
            if (this.getState() == LibCommon.CONN_LOGGED) {
                isLogged = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isLogged) {
            throw new IllegalStateException("Not Logged in");
        }
    }

    /**
     * No catch here, so a RemoteException, or a NullPointerException from a null mService, goes to
     * the caller.
     */
    protected byte getState() throws RemoteException {
        return this.mService.getState();
    }

    /**
     * Hands the pack for one address to the service, and does nothing when unbound.
     */
    public void setChatUnsendPack(final String address, final WPack pack) {
        try {
            if (this.mService != null) {
                this.mService.setChatUnsendPack(address, pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when unbound or when the remote call fails.
     */
    public WPack getChatUnsendPack(final String address) {
        WPack pack = null;
        try {
            if (this.mService != null) {
                pack = this.mService.getChatUnsendPack(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pack;
    }

    /**
     * Uses the current buddy's address. If getCurrentBuddy returns null, this throws a
     * NullPointerException to the caller; getChatUnsendPack() below does the same.
     */
    public void setChatUnsendPack(final WPack pack) {
        this.setChatUnsendPack(this.getCurrentBuddy().getAddress(), pack);
    }

    public WPack getChatUnsendPack() {
        return this.getChatUnsendPack(this.getCurrentBuddy().getAddress());
    }

    public void bindService() {
        this.bindService(this.mActivity);
    }

    public void unbindService() {
        this.unbindService(this.mActivity);
    }

    /**
     * Starting the service before binding keeps it running after unbind until stopService is
     * called. BIND_AUTO_CREATE also creates it if needed. The connection arrives later, so
     * mService is still null right after this returns.
     */
    public void bindService(final Activity activity) {
        activity.startService(new Intent("com.galratra.yahoo"));
        activity.bindService(new Intent("com.galratra.yahoo"), this.mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds first, then decides whether to stop the service. mService is cleared on both paths,
     * including when unbinding throws because this connection was not bound.
     */
    public void unbindService(final Activity activity) {
        try {
            activity.unbindService(this.mConnection);
            // With no proxy attached, or when isConnectedOrWaiting returns true, the service is
            // only unbound. Only a false answer leads to stopService.
            if (this.mService == null || this.mService.isConnectedOrWaiting()) {
                Log.i(TAG, "service only unbind");
            } else {
                activity.stopService(new Intent("com.galratra.yahoo"));
                Log.i(TAG, "service stoped");
            }
            this.mService = null;
        } catch (Exception ex) {
            this.mService = null;
        }
    }

    /**
     * Returns false on any failure, including when no service is attached.
     */
    public boolean isConnected() {
        try {
            return this.mService.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isConnectedReally() {
        boolean b = false;
        try {
            b = this.mService.isConnectedReally();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR in isConnectedReally");
        }
        return b;
    }

    public void setCurrentBuddy(final Buddy currentBuddy) {
        try {
            this.mService.setCurrentBuddy(currentBuddy);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setCurrentBuddy");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when unbound. The no-argument chat-pack, packet and status-bar helpers use this
     * result without checking it.
     */
    public Buddy getCurrentBuddy() {
        Buddy currentBuddy = null;
        try {
            if (this.mService == null) {
                Log.e(TAG, "impossible here!!! mService shouldn't be null!!!");
            } else {
                currentBuddy = this.mService.getCurrentBuddy();
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getCurrentBuddy");
            e.printStackTrace();
        }
        return currentBuddy;
    }

    /**
     * Returns null on failure, like getContactList and getActiveBuddies.
     */
    public List<String> getGroupNameList() {
        List<String> groupNameList = null;
        try {
            groupNameList = this.mService.getGroupNameList();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getGrpNameList");
            e.printStackTrace();
        }
        return groupNameList;
    }

    public Buddy getBuddyByAddress(final String address) {
        Buddy buddyByAddress = null;
        try {
            buddyByAddress = this.mService.getBuddyByAddress(address);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getBuddyByAddress");
            e.printStackTrace();
        }
        return buddyByAddress;
    }

    /**
     * Defaults to true, not false, when the call fails, so an unbound wrapper reports every
     * address as present.
     */
    public boolean containsBuddyByAddress(final String address) {
        boolean b = true;
        try {
            b = this.mService.containsBuddyByAddress(address);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in containsBuddyByAddress");
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Falls back to Buddy.STATUS_OFFLINE when the call fails or no service is attached.
     */
    public byte getMyStatus() {
        try {
            return this.mService.getMyStatus();
        } catch (Exception e) {
            Log.e(TAG, "Exception in getMyStatus!!!");
            e.printStackTrace();
            return Buddy.STATUS_OFFLINE;
        }
    }

    /**
     * Returns null on any failure, without logging.
     */
    public byte[] getMyIcon() {
        try {
            return this.mService.getMyIcon();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an empty string rather than null on failure; getMyAwayMsg and getMyName follow the
     * same rule.
     */
    public String getMyMessage() {
        String myMessage = "";
        try {
            myMessage = this.mService.getMyMessage();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getMyMessage");
            e.printStackTrace();
        }
        return myMessage;
    }

    public String getMyAwayMsg() {
        String myAwayMsg = "";
        try {
            myAwayMsg = this.mService.getMyAwayMsg();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getMyAwayMsg");
            e.printStackTrace();
        }
        return myAwayMsg;
    }

    public List<Buddy> getActiveBuddies() {
        List<Buddy> activeBuddies = null;
        try {
            activeBuddies = this.mService.getActiveBuddies();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getActiveBuddies");
            e.printStackTrace();
        }
        return activeBuddies;
    }

    public boolean isWaiting() {
        boolean waiting = false;
        try {
            waiting = this.mService.isWaiting();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in isWaiting!!!");
            e.printStackTrace();
        }
        return waiting;
    }

    public void setBuddyActive(final String address, final boolean active) {
        try {
            this.mService.setBuddyActive(address, active);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setBuddyActivie!!");
            e.printStackTrace();
        }
    }

    /**
     * Reports only whether a service proxy is attached; it does not query any activity.
     */
    public boolean isChooseContactActivityRunning() {
        return this.mService != null;
    }

    /**
     * This setter and the sound, vibration, LED, idle-time, notification and display setters below
     * each forward one value. They only print or log a failure, so a setting made while unbound is
     * not applied.
     */
    public void setSound(final String sound) {
        try {
            this.mService.setSound(sound);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSoundOnline(final String sound) {
        try {
            this.mService.setSoundOnline(sound);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR in setSoundOnline");
        }
    }

    public void setSoundOffline(final String sound) {
        try {
            this.mService.setSoundOffline(sound);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR in setSoundOnline");
        }
    }

    public void setSoundActiveIM(final String sound) {
        try {
            this.mService.setSoundActiveIM(sound);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR in setSoundActiveIM");
        }
    }

    public void setIsVibrate(final boolean vibrate) {
        try {
            this.mService.setIsVibrate(vibrate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLedColor(final int color) {
        try {
            this.mService.setLedColor(color);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setLedColor");
            e.printStackTrace();
        }
    }

    public void setIdleTime(final int time) {
        try {
            this.mService.setIdleTime(time);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setLedColor");
            e.printStackTrace();
        }
    }

    public void setIsOnlineNotify(final boolean bOnlineNotify) {
        try {
            this.mService.setIsOnlineNotify(bOnlineNotify);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setIsOnlineNotify!!");
            e.printStackTrace();
        }
    }

    public void setDisplayIcon(final boolean bDisplayIcon) {
        try {
            this.mService.setDisplayIcon(bDisplayIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once. A new thread waits 3000 ms and then sends the icon, reading mService only
     * at that point, so an unbind during the wait makes the send fail and only be logged.
     */
    public void setMyIcon(final byte[] iconData) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000L);
                    IMWrap.this.mService.setMyIcon(iconData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "ERROR in setMyIcon");
                }
            }
        }.start();
    }

    /**
     * This method and the block-list methods below log failures without a stack trace.
     */
    public void pushLogin() {
        try {
            this.mService.pushLogin();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in pushLogin()");
        }
    }

    /**
     * Returns null when the call fails or no service is attached.
     */
    public List<String> getBlockList() {
        List<String> list = null;
        try {
            list = this.mService.getBlockList();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getBlockList()");
        }
        return list;
    }

    public void addBlockUser(final String user, final boolean isBlocked) {
        try {
            this.mService.addBlockUser(user, isBlocked);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in addBlockUser()");
        }
    }

    public void removeStatusBarMsg(final int code) {
        try {
            this.mService.removeStatusBarMsg(code);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in removeStatusBarMsg()");
            e.printStackTrace();
        }
    }

    /**
     * The code passed is the String.hashCode of the current buddy's address. A
     * NullPointerException reaches the caller when getCurrentBuddy returns null.
     */
    public void removeStatusBarMsg() {
        this.removeStatusBarMsg(this.getCurrentBuddy().getAddress().hashCode());
    }

    /**
     * Follows the renameBuddy pattern: empty names return silently, and a missing login is logged
     * as a generic error.
     */
    public void renameGroup(final String oldGrpName, final String newGrpName) {
        try {
            checkLoginState();
            _checkNotNull(oldGrpName);
            _checkNotNull(newGrpName);
            this.mService.renameGroup(oldGrpName, newGrpName);
        } catch (IllegalArgumentException ex) {
            return;
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in renameGroup()");
            e.printStackTrace();
        } catch (Exception e2) {
            Log.e(TAG, "ERROR in renameGroup()!!!");
            e2.printStackTrace();
        }
    }

    /**
     * Unlike renameGroup, there is no login or empty-name check; the service receives the name as
     * given.
     */
    public void removeGroup(final String grpName) {
        try {
            this.mService.removeGroup(grpName);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in removeGroup");
            e.printStackTrace();
        }
    }

    public void sendPacket(final String address, final String content) {
        try {
            this.mService.sendPacket(address, content);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in sendPacket");
            e.printStackTrace();
        }
    }

    /**
     * Overload for the current buddy; it throws a NullPointerException to the caller when no
     * current buddy is available.
     */
    public void sendPacket(final String content) {
        this.sendPacket(this.getCurrentBuddy().getAddress(), content);
    }

    /**
     * Forwards address, type and data unchanged, with no login or empty-string checks.
     */
    public void sendDataMessage(final String address, final String type, final String data) {
        try {
            this.mService.sendDataMessage(address, type, data);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in sendDataMessage");
            e.printStackTrace();
        }
    }

    public String getMyName() {
        String myName = "";
        try {
            myName = this.mService.getMyName();
        } catch (Exception e) {
            Log.e(TAG, "ERROR in getMyName");
            e.printStackTrace();
        }
        return myName;
    }

    public void setMyName(final String name) {
        try {
            this.mService.setMyName(name);
        } catch (Exception e) {
            Log.e(TAG, "ERROR in setMyName");
            e.printStackTrace();
        }
    }
}
