/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a contact request accepted by the user it names.
 */
package ymsg.network.event;

public class SessionAuthorizationEvent extends SessionEvent {
	public SessionAuthorizationEvent(Object source, String from, String message) {
		super(source, null, from, message);
	}
}
