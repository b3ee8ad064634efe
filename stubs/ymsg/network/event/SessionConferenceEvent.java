/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a conference event; the stand-in server has no conferences.
 */
package ymsg.network.event;

public class SessionConferenceEvent extends SessionEvent {
	private final String mRoom;
	
	public SessionConferenceEvent(Object source, String from, String room, String message) {
		super(source, null, from, message);
		mRoom = room;
	}
	
	public String getRoom() {
		return mRoom;
	}
}
