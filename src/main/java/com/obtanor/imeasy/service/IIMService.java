/*
 * Declares the operations the UI calls on the messaging service. They cover session and connection
 * state, the buddy and group roster, sending packets and typing notices, per-address drafts, the
 * user's own profile, notification settings and the block list. Every method declares
 * RemoteException, as binder interfaces do. Clients turn the IBinder they receive into this
 * interface with Stub.asInterface.
 */
package com.obtanor.imeasy.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.obtanor.imeasy.pack.WPack;

import im.lib.Buddy;
import im.lib.Group;

import java.util.List;

/**
 * The interface of IMEasyService. The service runs in the application's own
 * process, so its binder is handed over as it is.
 */
public interface IIMService {
	void login(String username, String password) throws RemoteException;

	void logout() throws RemoteException;

	void _handleInternalConn(boolean isNetworkConnected) throws RemoteException;

	void pushLogin() throws RemoteException;

	byte getState() throws RemoteException;

	boolean isConnected() throws RemoteException;

	boolean isConnectedOrWaiting() throws RemoteException;

	boolean isConnectedReally() throws RemoteException;

	boolean isWaiting() throws RemoteException;

	void sendChooseContactReadyIntent() throws RemoteException;

	List<Group> getContactList() throws RemoteException;

	List<String> getGroupNameList() throws RemoteException;

	List<Buddy> getActiveBuddies() throws RemoteException;

	Buddy getBuddyByAddress(String address) throws RemoteException;

	boolean containsBuddyByAddress(String address) throws RemoteException;

	void setCurrentBuddy(Buddy buddy) throws RemoteException;

	Buddy getCurrentBuddy() throws RemoteException;

	void setBuddyActive(String address, boolean isActive) throws RemoteException;

	void addBuddy(String address, String groupName) throws RemoteException;

	void removeBuddy(String address, String groupName) throws RemoteException;

	void authBuddy(String address, boolean allowed) throws RemoteException;

	void renameBuddy(String address, String newName) throws RemoteException;

	void addGroup(String groupName, List<String> strData) throws RemoteException;

	void removeGroup(String groupName) throws RemoteException;

	void renameGroup(String lastName, String newName) throws RemoteException;

	void sendPacket(String address, String content) throws RemoteException;

	void sendTypingNotify(String address) throws RemoteException;

	void sendDataMessage(String address, String type, String data) throws RemoteException;

	void setChatUnsendPack(String address, WPack pack) throws RemoteException;

	WPack getChatUnsendPack(String address) throws RemoteException;

	void removeStatusBarMsg(int hashCode) throws RemoteException;

	byte getMyStatus() throws RemoteException;

	String getMyMessage() throws RemoteException;

	String getMyAwayMsg() throws RemoteException;

	String getMyName() throws RemoteException;

	void setMyName(String name) throws RemoteException;

	byte[] getMyIcon() throws RemoteException;

	void setMyIcon(byte[] iconData) throws RemoteException;

	void setSound(String uriString) throws RemoteException;

	void setSoundOnline(String uriString) throws RemoteException;

	void setSoundOffline(String uriString) throws RemoteException;

	void setSoundActiveIM(String uriString) throws RemoteException;

	void setIsVibrate(boolean isVibrate) throws RemoteException;

	void setLedColor(int color) throws RemoteException;

	void setIdleTime(int time) throws RemoteException;

	void setIsOnlineNotify(boolean notify) throws RemoteException;

	void setDisplayIcon(boolean displayed) throws RemoteException;

	List<String> getBlockList() throws RemoteException;

	void addBlockUser(String user, boolean isBlocked) throws RemoteException;

	/**
	 * A concrete service binder extends this class, so one object is both the Binder and the
	 * IIMService implementation.
	 */
	abstract class Stub extends Binder implements IIMService {
		/**
		 * Returns the binder itself, cast to IIMService, when it is one. Any other binder, or
		 * null, gives null, so callers must check the result before use.
		 */
		public static IIMService asInterface(IBinder binder) {
			return (binder instanceof IIMService) ? (IIMService) binder : null;
		}
	}
}
