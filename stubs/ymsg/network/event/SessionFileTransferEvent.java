/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a file transfer; the stand-in server has none.
 */
package ymsg.network.event;

public class SessionFileTransferEvent extends SessionEvent {
	public SessionFileTransferEvent(Object source, String from, String message) {
		super(source, null, from, message);
	}
}
