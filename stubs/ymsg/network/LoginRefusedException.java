/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: the server's refusal of a sign-in, with Yahoo's status.
 */
package ymsg.network;

import java.io.IOException;

public class LoginRefusedException extends IOException {
	private final long mStatus;
	
	public LoginRefusedException(String message, long status) {
		super(message);
		mStatus = status;
	}
	
	public long getStatus() {
		return mStatus;
	}
}
