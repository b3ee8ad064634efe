/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a friend as the server shows it: status (Yahoo's values),
 * custom message and picture. The stand-in server lists friends only and
 * ignores no one.
 */
package ymsg.network;

public class YahooUser {
	private final String mId;
	private final long mStatus;
	private final String mCustomStatusMessage;
	private final boolean mIsCustomBusy;
	private final byte[] mImage;
	
	YahooUser(String id, long status, String customStatusMessage, boolean isCustomBusy, byte[] image) {
		mId = id;
		mStatus = status;
		mCustomStatusMessage = customStatusMessage;
		mIsCustomBusy = isCustomBusy;
		mImage = image;
	}
	
	public String getId() {
		return mId;
	}
	
	public long getStatus() {
		return mStatus;
	}
	
	public String getCustomStatusMessage() {
		return mCustomStatusMessage;
	}
	
	public boolean isCustomBusy() {
		return mIsCustomBusy;
	}
	
	public byte[] getImage() {
		return mImage;
	}
	
	public boolean isFriend() {
		return true;
	}
	
	public boolean isIgnored() {
		return false;
	}
	
	@Override
	public String toString() {
		return mId + " status:" + mStatus;
	}
}
