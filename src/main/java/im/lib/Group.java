/*
 * A named group of buddies, kept in insertion order.
 */
package im.lib;

import java.util.ArrayList;
import java.util.List;

public final class Group {
	private String mName;
	private final ArrayList<Buddy> mBuddyList = new ArrayList<Buddy>();
	
	public Group(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void addMember(Buddy buddy) {
		// contains compares with Buddy.equals, so an equal buddy is not added twice.
		if (!mBuddyList.contains(buddy)) {
			mBuddyList.add(buddy);
		}
	}
	
	/**
	 * Returns the live list, so changes made through it alter the group.
	 */
	public List<Buddy> getBuddyList() {
		return mBuddyList;
	}
}
