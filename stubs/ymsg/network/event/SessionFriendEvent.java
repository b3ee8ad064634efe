/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: the new state of friends.
 */
package ymsg.network.event;

import java.util.Arrays;

import ymsg.network.YahooUser;

public class SessionFriendEvent extends SessionEvent {
	private final YahooUser[] mFriends;
	
	public SessionFriendEvent(Object source, YahooUser[] friends) {
		super(source, null, null, null);
		mFriends = friends;
	}
	
	public YahooUser[] getFriends() {
		return mFriends;
	}
	
	@Override
	public String toString() {
		return "SessionFriendEvent " + Arrays.toString(mFriends);
	}
}
