/*
 * Stand-in for jYMSG (the Yahoo Messenger library, modified for Android),
 * which can't be had: a connection to the stand-in Yahoo server (YahooServer),
 * which runs in the same process. Another user is another Session.
 */
package ymsg.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ymsg.network.event.SessionAdapter;
import ymsg.network.event.SessionAuthorizationEvent;
import ymsg.network.event.SessionEvent;

public class Session {
	/** the challenge of the sign-in, issued by the server */
	public String seed;
	public String cookieY;
	public String cookieT;
	
	/** the ID this session signs in with */
	String mId;
	
	private final Handler mStage2Handler;
	private final Handler mStage1Handler;
	private final List<SessionAdapter> mListeners = new CopyOnWriteArrayList<SessionAdapter>();
	private boolean mIsLoginDone;
	private LoginRefusedException mRefused;
	
	/**
	 * @param stage2Handler gets the server's answer to yahooAuth16Stage2
	 * @param stage1Handler gets the server's answer to the sign-in
	 */
	public Session(Handler stage2Handler, Handler stage1Handler) {
		mStage2Handler = stage2Handler;
		mStage1Handler = stage1Handler;
	}
	
	public void addSessionListener(SessionAdapter listener) {
		mListeners.add(listener);
	}
	
	/**
	 * Signs in: the server answers the two handlers in turn; returns once the
	 * server has sent the list, throws once the sign-in is refused.
	 */
	public void login(String id, String password) throws IOException {
		synchronized (this) {
			mId = id;
			mIsLoginDone = false;
			mRefused = null;
		}
		YahooServer.SERVER.stage1(this, id, password);
		synchronized (this) {
			try {
				while (!mIsLoginDone) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException("login interrupted");
			}
			if (mRefused != null) {
				throw mRefused;
			}
		}
	}
	
	/**
	 * Ends the sign-in with this refusal and throws it.
	 */
	public void throwLoginRefused(String message, long status) throws LoginRefusedException {
		final LoginRefusedException e = new LoginRefusedException(message, status);
		finishLogin(e);
		throw e;
	}
	
	public void yahooAuth16Stage2(String token, String seed) {
		YahooServer.SERVER.stage2(this, token, seed);
	}
	
	/**
	 * @return the response to the challenge, and the two cookies, as transmitAuthResp takes them
	 */
	public String[] yahooAuth16Stage3(String crumbAndSeed, String cookieY, String cookieT) {
		return new String[] { digest(crumbAndSeed), cookieY, cookieT };
	}
	
	public void transmitAuthResp(String response, String cookieY, String cookieT) throws LoginRefusedException {
		if (YahooServer.SERVER.authenticate(this, response, cookieY, cookieT)) {
			finishLogin(null);
		} else {
			throwLoginRefused("Login Failed, wrong response in stage 3", 13L);
		}
	}
	
	public YahooGroup[] getGroups() {
		return YahooServer.SERVER.groups(this);
	}
	
	public void sendMessage(String to, String message) {
		YahooServer.SERVER.message(this, to, message);
	}
	
	public void setStatus(long status) {
		YahooServer.SERVER.status(this, status, "", false);
	}
	
	public void setStatus(String message, boolean isBusy) {
		YahooServer.SERVER.status(this, YahooServer.STATUS_CUSTOM, message, isBusy);
	}
	
	public void setSessionPicture(SessionPicture picture) {
		YahooServer.SERVER.picture(this, picture.getPicture());
	}
	
	public void addFriend(String id, String group) {
		YahooServer.SERVER.addFriend(this, id, group);
	}
	
	public void removeFriend(String id, String group) {
		YahooServer.SERVER.removeFriend(this, id, group);
	}
	
	public void acceptFriendAuthorization(SessionAuthorizationEvent ev, String id) {
		YahooServer.SERVER.authorize(this, id);
	}
	
	/**
	 * Rejects the contact request of ev.getFrom().
	 */
	public void rejectContact(SessionEvent ev, String message) {
		YahooServer.SERVER.reject(this, ev.getFrom(), message);
	}
	
	public void declineConferenceInvite(String room, String message) throws IOException {
		// the stand-in server has no conferences
	}
	
	public void logout() {
		YahooServer.SERVER.logout(this);
		synchronized (this) {
			if (!mIsLoginDone) {
				finishLogin(new LoginRefusedException("Connection closed", -1L));
			}
		}
	}
	
	private synchronized void finishLogin(LoginRefusedException refused) {
		mRefused = refused;
		mIsLoginDone = true;
		notifyAll();
	}
	
	/** the server's answer to a sign-in stage, as Message 1 with the text under "RESPONSE" */
	void answer(boolean isStage1, String response) {
		final Handler handler = isStage1 ? mStage1Handler : mStage2Handler;
		final Message msg = handler.obtainMessage(1);
		final Bundle data = new Bundle();
		data.putString("RESPONSE", response);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	void fire(Consumer<SessionAdapter> event) {
		for (SessionAdapter listener : mListeners) {
			event.accept(listener);
		}
	}
	
	static String digest(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
