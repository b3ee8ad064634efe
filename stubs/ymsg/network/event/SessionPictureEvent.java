/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a picture sent by a friend; the stand-in server sends none.
 */
package ymsg.network.event;

public class SessionPictureEvent extends SessionEvent {
	public SessionPictureEvent(Object source, String from, String message) {
		super(source, null, from, message);
	}
}
