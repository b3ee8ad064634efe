/*
 * Provides the shared base for a protocol connection. It keeps the buddy and group maps, which are
 * handed in by the owner and stored by reference, and it reports changes to a service callback.
 * startThread runs the subclass's connectAndLogin. stopThread calls disconnect and then logout,
 * which sets the state back to CONN_DISCONNECTED. The helpers here keep each Buddy's group names
 * and each Group's member list in step with each other. Subclasses provide the protocol
 * operations: buddy and group changes, sending, status, name and icon.
 */
package im.lib;

import android.os.RemoteException;
import android.util.Log;

import com.obtanor.imeasy.impl.ServiceStub;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LibCommon implements Runnable {
	public static final String TYPE_MESSAGE = "sz";
	
	protected static final String DEFAULT_GROUP = "Buddies";
	
	private static final String TAG = "LibCommon";
	
	public static final byte CONN_DISCONNECTED = 0;
	public static final byte CONN_CONNECTED = 1;
	public static final byte CONN_LOGGED = 2;
	
	protected final HashMap<String, Group> mGroupList;
	protected final HashMap<String, Buddy> mBuddyList;
	protected final ServiceStub.ICallback mListener;
	protected String mUsername;
	protected String mPassword;
	
	/**
	 * Holds one of the CONN_* values, which rise from disconnected (0) to connected (1) to logged
	 * in (2).
	 */
	protected byte mConnectionState = CONN_DISCONNECTED;
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setPassword(String pwd) {
		mPassword = pwd;
	}
	
	public void sendDataMessage(String address, String type, String data) {
		
	}
	
	/**
	 * Only reports success to the listener; mGroupList and the buddies' group names are not
	 * changed here.
	 */
	public void renameGroup(String oldName, String newName) {
		mListener.onRenameGroupSucceed(oldName, newName);
	}
	
	public void renameBuddy(String address, String newName) {
		final Buddy buddy = getBuddyByAddress(address);
		if (buddy != null) {
			buddy.setName(newName);
		}
	}
	
	public void addBlockUser(String buddyAddr, boolean isBlock) {
		
	}
	
	/**
	 * Returns null by default, so callers must handle a null list.
	 */
	public List<String> getBlockList() {
		return null;
	}

	public void beIdle(boolean isIdle) {
		
	}
	
	public void fetchEvents() {
		
	}
	
	protected void logout() {
		mConnectionState = CONN_DISCONNECTED;
	}
	
	/**
	 * An unknown address gets a new Buddy that is not put into mBuddyList, so later lookups will
	 * not find it.
	 */
	protected Buddy obtainBuddyByAddress(String address) {
		if (mBuddyList.containsKey(address)) {
			return mBuddyList.get(address);
		} else {
			return new Buddy(address);
		}
	}
	
	protected Buddy getBuddyByAddress(String address) {
		if (mBuddyList.containsKey(address)) {
			return mBuddyList.get(address);
		} else {
			return null;
		}
	}

	public void run() {
		
	}

	public void startThread() throws UnknownHostException, IOException, RemoteException {
		connectAndLogin();
	}
	
	/**
	 * disconnect runs before logout, so the state is reset to disconnected only after the subclass
	 * has closed the connection.
	 */
	public void stopThread(boolean isOnPurpose) {
		Log.i(TAG, "disconnected to be called!!");
		disconnect(isOnPurpose);
		Log.i(TAG, "disconnected called!!");
		logout();
		Log.i(TAG, "logout called!!");
	}
	
	public byte getConnectionState() {
		return mConnectionState;
	}
	
	public void setConnectionState(byte state) {
		mConnectionState = state;
	}

	protected LibCommon(final ServiceStub.ICallback listener,
			final HashMap<String, Group> groupList,
			final HashMap<String, Buddy> buddyList) {
		mListener = listener;
		mGroupList = groupList;
		mBuddyList = buddyList;
	}
	
	/**
	 * Links both sides of the membership: the group gains the buddy and the buddy gains the
	 * group's name. A missing group is created and added to groupList first.
	 */
	protected static void _addToGroupList(String groupName, HashMap<String, Group> groupList, Buddy buddy) {
		if (groupList.containsKey(groupName)) {
			final Group grp = groupList.get(groupName);
			grp.addMember(buddy);
			buddy.addGroup(grp);
		} else {
			Group grp = new Group(groupName);
			grp.addMember(buddy);
			groupList.put(groupName, grp);
			buddy.addGroup(grp);
		}
	}
	
	/**
	 * Always creates a new offline Buddy, which replaces any entry already stored under the
	 * address. The listener is told about the new buddy before it is returned.
	 */
	protected Buddy addBuddyIntoList(String address, String groupName) {
		final Buddy buddy = new Buddy(address);
		
		final HashMap<String, Group> groupList = mGroupList;
		Group group;
		if (groupList.containsKey(groupName)) {
			group = groupList.get(groupName);
		} else {
			// A group that is not yet known is created and registered under its own name, so the
			// add still goes ahead.
			Log.e(TAG, "impossible!!!!!!!");
			group = new Group(groupName);
			groupList.put(group.getName(), group);
		}
		
		buddy.addGroup(group);
		group.addMember(buddy);
		
		mBuddyList.put(address, buddy);
		
		mListener.onBuddyStatusUpdated(buddy);
		
		return buddy;
	}
	
	/**
	 * groupName is not used. The buddy is taken out of every group whose name it holds.
	 */
	protected void removeBuddyFromList(String address, String groupName) {
		final Buddy buddy = mBuddyList.get(address);
		
		if (buddy != null) {
			mBuddyList.remove(address);
			final List<String> grpList = buddy.getGroups();
			
			for (String grpName : grpList) {
				final Group grp = mGroupList.get(grpName);
				if (grp != null) {
					final List<Buddy> buddyList = grp.getBuddyList();
					// Matches by address through Buddy.equals and removes only the first match in
					// each group. The break stops the index loop as soon as the list has shrunk.
					for (int i = 0, buddyCount = buddyList.size(); i < buddyCount; ++i) {
						if (buddyList.get(i).equals(buddy)) {
							buddyList.remove(i);
							break;
						}
					}
				}
			}
		}
	}
	
	public abstract void addBuddy(String address, String groupName) throws RemoteException, Exception;
	
	public abstract void removeBuddy(String address, String groupName) throws RemoteException, Exception;
	
	public abstract void authBuddy(String address, boolean authorised) throws RemoteException, Exception;
	
	public abstract void addGroup(String name, List<String> operatedBuddyList) throws RemoteException, Exception;
	
	public abstract void removeGroup(String name) throws RemoteException, Exception;
	
	/**
	 * Changes only the stored status values; the listener is not notified for any buddy.
	 */
	protected void setAllBuddiesOffline() {
		final HashMap<String, Buddy> buddyList = mBuddyList;
		for (Map.Entry<String, Buddy> entry : buddyList.entrySet()) {
			entry.getValue().setStatus(Buddy.STATUS_OFFLINE);
		}
	}
	
	public abstract void sendPacket(String packet, String address) throws RemoteException, IOException, Exception;
	
	public abstract void setMyStatus(byte status, String statusMsg);
	
	public abstract void setMyName(String nickName);
	
	public abstract String getMyName();
	
	public abstract void setMyIcon(byte[] image);
	
	public abstract void sendTypingNotify(String address) throws RemoteException, Exception;
	
	protected abstract void connectAndLogin() throws UnknownHostException, IOException, RemoteException;
	protected abstract void disconnect(final boolean isOnPurpose);
}
