/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: an event from the stand-in Yahoo server.
 */
package ymsg.network.event;

import java.util.EventObject;

public class SessionEvent extends EventObject {
	private final String mTo;
	private final String mFrom;
	private final String mMessage;
	
	public SessionEvent(Object source, String to, String from, String message) {
		super(source);
		mTo = to;
		mFrom = from;
		mMessage = message;
	}
	
	public String getFrom() {
		return mFrom;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " to:" + mTo + " from:" + mFrom + " message:" + mMessage;
	}
}
