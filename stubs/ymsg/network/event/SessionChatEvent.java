/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a chat room event; the stand-in server has no chat rooms.
 */
package ymsg.network.event;

public class SessionChatEvent extends SessionEvent {
	public SessionChatEvent(Object source, String from, String message) {
		super(source, null, from, message);
	}
}
