/*
 * Holds one contact of the messaging service: its address, display name, status code, custom
 * status text, icon bytes, group names and active/unread flags. It can be sent between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must read and write
 * the fields in the same order. setActive and setIsUnread keep the two flags consistent: an unread
 * buddy is always active, and an inactive buddy is never unread. Equality and hashing use only the
 * address, so buddies with the same address match in maps and lists.
 */
package im.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obtanor.imeasy.tools.Util;

import java.util.ArrayList;
import java.util.List;

public final class Buddy implements Parcelable {
	private static final String TAG = "Buddy";
	
	public static final byte STATUS_OFFLINE = 0;
	public static final byte STATUS_AVAILABLE = 1;
	public static final byte STATUS_BUSY = 2;
	public static final byte STATUS_AWAY = 3;
	public static final byte STATUS_INVISIBLE = 4;
	public static final byte STATUS_IDLE = 5;
	public static final byte STATUS_MOBILE = 6;
	
	private final String mAddress;
	private String mName;
	private byte[] mIcon = null;
	private byte mStatus;
	private String mCustomStatus = "";
	private boolean mIsActive;
	private boolean mIsUnread;
	private final ArrayList<String> mGroups = new ArrayList<String>();
	
	/**
	 * Builds a placeholder entry with an empty address. It is set to available so that isOnline
	 * reports true for it.
	 */
	public static Buddy produceMyself() {
		final Buddy buddy = new Buddy("", "Choose Contact");
		buddy.setStatus(STATUS_AVAILABLE);
		return buddy;
	}
	
	private Buddy(Parcel in) {
		mAddress = in.readString();
		// A null address means writeToParcel wrote nothing for this buddy, so no other fields are
		// read.
		if (mAddress != null) {
			mName = in.readString();
			mStatus = in.readByte();
			mCustomStatus = in.readString();
			// Booleans travel as ints where 1 means true and 2 means false; any value other than 1
			// reads as false.
			mIsActive = (in.readInt() == 1);
			mIsUnread = (in.readInt() == 1);
			
			final int internalCount = in.readInt();
			for (int i = 0; i < internalCount; ++i) {
				mGroups.add(in.readString());
			}
			
			// writeToParcel writes -1 when there is no icon, so any length of zero or less leaves
			// mIcon null.
			final int length = in.readInt();
			try {
				if (length > 0) {
					mIcon = new byte[length];
					in.readByteArray(mIcon);
				} else {
					mIcon = null;
				}
			} catch (Exception e) {
				mIcon = null;
			}
		} else {
			Log.e(TAG, "null address read!!!!!!");
			mName = "";
		}
	}
	
	public Buddy(String address) {
		mAddress = address;
		mName = Util.parseAddressWithoutAt(address);
		mStatus = STATUS_OFFLINE;
		setActive(false);
		setIsUnread(false);
	}
	
	public Buddy(String address, String name) {
		mAddress = address;
		mName = name;
		mStatus = STATUS_OFFLINE;
		setActive(false);
		setIsUnread(false);
	}
	
	/**
	 * Records only the group's name, and only if it is not already present. The group's own member
	 * list is left unchanged.
	 */
	public Buddy(String address, Group group) {
		mAddress = address;
		final String grpName = group.getName();
		if (!mGroups.contains(grpName)) {
			mGroups.add(grpName);
		}
		mStatus = STATUS_OFFLINE;
		setActive(false);
		setIsUnread(false);
	}

	/**
	 * Clearing the active flag also clears unread. This cannot loop, because setIsUnread(false)
	 * never calls back into setActive.
	 */
	public void setActive(boolean isActive) {
		mIsActive = isActive;
		if (isActive == false) {
			setIsUnread(false);
		}
	}
	
	public boolean isActive() {
		return mIsActive;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setIcon(byte[] icon) {
		mIcon = icon;
	}

	public byte[] getIcon() {
		return mIcon;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Returns the live internal list, so a caller that changes it changes this buddy's groups.
	 */
	public List<String> getGroups() {
		return mGroups;
	}
	
	public String getAddress() {
		return mAddress;
	}

	public void addGroup(Group grp) {
		final String name = grp.getName();
		if (!mGroups.contains(name)) {
			mGroups.add(name);
		}
	}
	
	public String getStrCustomStatus() {
		return mCustomStatus;
	}
	
	public boolean isOnline() {
		return mStatus != STATUS_OFFLINE;
	}

	public void setStatus(byte status) {
		mStatus = status;
	}

	public byte getStatus() {
		return mStatus;
	}

	public void setStrCustomStatus(String strCustomStatus) {
		mCustomStatus = strCustomStatus;
	}

	/**
	 * Marking a buddy unread also makes it active, which keeps the rule that an unread buddy is
	 * always active.
	 */
	public void setIsUnread(boolean isUnread) {
		mIsUnread = isUnread;
		if (isUnread) {
			setActive(true);
		}
	}

	public boolean isUnread() {
		return mIsUnread;
	}
	
	@Override
	public int hashCode() {
		return mAddress.hashCode();
	}
	
	/**
	 * Two buddies match when their addresses are equal; name, status and groups are ignored.
	 */
	public boolean equals(Object o) {
		return o instanceof Buddy && mAddress.equals(((Buddy) o).mAddress);
	}
	
	public static final Parcelable.Creator<Buddy> CREATOR = new Parcelable.Creator<Buddy>() {
        public synchronized Buddy createFromParcel(Parcel in) {
            return new Buddy(in);
        }

        public synchronized Buddy[] newArray(int size) {
            return new Buddy[size];
        }
    };
    
	public int describeContents() {
		return 0;
	}

	public synchronized void writeToParcel(Parcel out, int flags) {
		if (mAddress != null) {
			out.writeString(mAddress);
			out.writeString(mName == null ? "" : mName);
			out.writeByte(mStatus);
			out.writeString(mCustomStatus == null ? "" : mCustomStatus);
			// Writes 1 or 2 rather than 0 or 1; the reading constructor only tests for 1.
			out.writeInt(mIsActive ? 1 : 2);
			out.writeInt(mIsUnread ? 1 : 2);
			
			final int internalCount = mGroups.size();
			out.writeInt(internalCount);
			for (int i = 0; i < internalCount; ++i) {
				out.writeString(mGroups.get(i));
			}
			
			// An empty array is written the same way as a null one, as the length -1 with no
			// bytes, so it is read back as null.
			if (mIcon != null && mIcon.length != 0) {
				out.writeInt(mIcon.length);
				out.writeByteArray(mIcon);
			} else {
				out.writeInt(-1);
			}
		}
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(mName));
		sb.append(" ").append(mAddress);
		return sb.toString();
	}
}
