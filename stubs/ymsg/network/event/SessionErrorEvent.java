/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: an error packet; the stand-in server sends none.
 */
package ymsg.network.event;

public class SessionErrorEvent extends SessionEvent {
	public SessionErrorEvent(Object source, String from, String message) {
		super(source, null, from, message);
	}
}
