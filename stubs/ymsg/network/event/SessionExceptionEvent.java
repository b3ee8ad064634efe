/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: an input error; the stand-in server sends none.
 */
package ymsg.network.event;

public class SessionExceptionEvent extends SessionEvent {
	private final Exception mException;
	
	public SessionExceptionEvent(Object source, Exception exception) {
		super(source, null, null, exception.getMessage());
		mException = exception;
	}
	
	public Exception getException() {
		return mException;
	}
}
