/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a group of a user's friend list.
 */
package ymsg.network;

import java.util.Vector;

public class YahooGroup {
	private final String mName;
	private final Vector<YahooUser> mMembers;
	
	YahooGroup(String name, Vector<YahooUser> members) {
		mName = name;
		mMembers = members;
	}
	
	public String getName() {
		return mName;
	}
	
	public Vector<YahooUser> getMembers() {
		return mMembers;
	}
}
