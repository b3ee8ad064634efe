/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a packet that could not be read; the stand-in server sends no packets.
 */
package ymsg.network;

public class YMSG9BadFormatException extends RuntimeException {
	public YMSG9BadFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public Throwable getCausingThrowable() {
		return getCause();
	}
}
