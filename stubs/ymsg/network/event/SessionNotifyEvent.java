/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a notification such as typing; the stand-in server sends none.
 */
package ymsg.network.event;

public class SessionNotifyEvent extends SessionEvent {
	private final String mType;
	private final boolean mIsTyping;
	
	public SessionNotifyEvent(Object source, String from, String type, boolean isTyping) {
		super(source, null, from, null);
		mType = type;
		mIsTyping = isTyping;
	}
	
	public String getType() {
		return mType;
	}
	
	public boolean isTyping() {
		return mIsTyping;
	}
}
