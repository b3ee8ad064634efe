/*
 * Stand-in for Yahoo's Messenger servers, which are gone: a small server in
 * the same process, which Session talks to. It keeps the accounts (the first
 * sign-in of an ID creates it with that password), their friend lists, their
 * presence and the messages and contact requests kept for users who are
 * signed out.
 */
package ymsg.network;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ymsg.network.event.SessionAuthorizationEvent;
import ymsg.network.event.SessionEvent;
import ymsg.network.event.SessionFriendEvent;

final class YahooServer {
	static final YahooServer SERVER = new YahooServer();
	
	static final long STATUS_AVAILABLE = 0L;
	static final long STATUS_INVISIBLE = 12L;
	static final long STATUS_CUSTOM = 99L;
	static final long STATUS_OFFLINE = 1515563606L;
	
	private static final class Account {
		final String mPassword;
		final LinkedHashMap<String, List<String>> mGroups = new LinkedHashMap<String, List<String>>();
		Session mSession;
		long mStatus = STATUS_AVAILABLE;
		String mMessage = "";
		boolean mIsBusy;
		byte[] mPicture;
		
		Account(String password) {
			mPassword = password;
		}
	}
	
	/** what the server issued to a session that is signing in */
	private static final class Pending {
		String mId;
		String mSeed;
		String mToken;
		String mCrumb;
		String mCookieY;
		String mCookieT;
	}
	
	private final HashMap<String, Account> mAccounts = new HashMap<String, Account>();
	private final HashMap<Session, Pending> mPending = new HashMap<Session, Pending>();
	private final HashMap<String, List<String[]>> mOfflineMessages = new HashMap<String, List<String[]>>();
	/** the askers of the contact requests kept for users who are signed out */
	private final HashMap<String, List<String>> mOfflineRequests = new HashMap<String, List<String>>();
	private final SecureRandom mRandom = new SecureRandom();
	
	private String newKey() {
		return Long.toHexString(mRandom.nextLong());
	}
	
	synchronized void stage1(Session session, String id, String password) {
		session.seed = newKey();
		String response;
		if (id == null || id.length() == 0 || password == null || password.length() == 0) {
			response = "100";
		} else {
			Account account = mAccounts.get(id);
			if (account == null) {
				account = new Account(password);
				mAccounts.put(id, account);
			}
			if (!account.mPassword.equals(password)) {
				response = "1212";
			} else {
				final Pending pending = new Pending();
				pending.mId = id;
				pending.mSeed = session.seed;
				pending.mToken = newKey();
				mPending.put(session, pending);
				response = "0\r\nymsgr=" + pending.mToken;
			}
		}
		session.answer(true, response);
	}
	
	synchronized void stage2(Session session, String token, String seed) {
		final Pending pending = mPending.get(session);
		if (pending == null || !pending.mToken.equals(token) || !pending.mSeed.equals(seed)) {
			session.answer(false, "100");
			return;
		}
		pending.mCrumb = newKey();
		pending.mCookieY = newKey();
		pending.mCookieT = newKey();
		session.answer(false, "0\r\ncrumb=" + pending.mCrumb + "\r\nY=" + pending.mCookieY + "\r\nT=" + pending.mCookieT);
	}
	
	/**
	 * Checks the response to what was issued; on success signs the session in
	 * (closing an earlier session of the same ID), sends it the list, the
	 * messages and contact requests kept for it, and tells the friends.
	 */
	synchronized boolean authenticate(final Session session, String response, String cookieY, String cookieT) {
		final Pending pending = mPending.remove(session);
		if (pending == null || pending.mCrumb == null || !Session.digest(pending.mCrumb + pending.mSeed).equals(response)
				|| !pending.mCookieY.equals(cookieY) || !pending.mCookieT.equals(cookieT)) {
			return false;
		}
		final String id = pending.mId;
		final Account account = mAccounts.get(id);
		final Session old = account.mSession;
		account.mSession = session;
		account.mStatus = STATUS_AVAILABLE;
		account.mMessage = "";
		account.mIsBusy = false;
		if (old != null && old != session) {
			old.fire(l -> l.connectionClosed(new SessionEvent(old, id, null, "signed in elsewhere")));
		}
		session.fire(l -> l.listReceived(new SessionEvent(session, id, null, null)));
		final List<String[]> kept = mOfflineMessages.remove(id);
		if (kept != null) {
			for (final String[] m : kept) {
				session.fire(l -> l.offlineMessageReceived(new SessionEvent(session, id, m[0], m[1])));
			}
		}
		final List<String> askers = mOfflineRequests.remove(id);
		if (askers != null) {
			for (final String from : askers) {
				session.fire(l -> l.contactRequestReceived(new SessionEvent(session, id, from, "")));
			}
		}
		tellFriends(id);
		return true;
	}
	
	synchronized YahooGroup[] groups(Session session) {
		final Account account = signedIn(session);
		final ArrayList<YahooGroup> ret = new ArrayList<YahooGroup>();
		for (Map.Entry<String, List<String>> group : account.mGroups.entrySet()) {
			final Vector<YahooUser> members = new Vector<YahooUser>();
			for (String id : group.getValue()) {
				members.add(user(id));
			}
			ret.add(new YahooGroup(group.getKey(), members));
		}
		return ret.toArray(new YahooGroup[ret.size()]);
	}
	
	synchronized void message(Session session, final String to, final String message) {
		signedIn(session);
		final String from = session.mId;
		final Session target = sessionOf(to);
		if (target != null) {
			target.fire(l -> l.messageReceived(new SessionEvent(target, to, from, message)));
		} else {
			keep(mOfflineMessages, to, new String[] { from, message });
		}
	}
	
	synchronized void status(Session session, long status, String message, boolean isBusy) {
		final Account account = signedIn(session);
		account.mStatus = status;
		account.mMessage = message;
		account.mIsBusy = isBusy;
		tellFriends(session.mId);
	}
	
	synchronized void picture(Session session, byte[] picture) {
		signedIn(session).mPicture = picture;
		tellFriends(session.mId);
	}
	
	synchronized void addFriend(Session session, final String id, String group) {
		final Account account = signedIn(session);
		List<String> members = account.mGroups.get(group);
		if (members == null) {
			members = new ArrayList<String>();
			account.mGroups.put(group, members);
		}
		if (!members.contains(id)) {
			members.add(id);
		}
		final Session target = sessionOf(id);
		final String from = session.mId;
		if (target != null) {
			target.fire(l -> l.contactRequestReceived(new SessionEvent(target, id, from, "")));
		} else {
			keep(mOfflineRequests, id, from);
		}
	}
	
	synchronized void removeFriend(Session session, String id, String group) {
		final List<String> members = signedIn(session).mGroups.get(group);
		if (members != null) {
			members.remove(id);
		}
	}
	
	/** accepts the contact request of asker, who is then sent this user's presence */
	synchronized void authorize(Session session, String asker) {
		signedIn(session);
		final Session target = sessionOf(asker);
		if (target != null) {
			final String from = session.mId;
			final YahooUser[] users = { user(from) };
			target.fire(l -> l.authorizationReceived(new SessionAuthorizationEvent(target, from, "")));
			target.fire(l -> l.friendsUpdateReceived(new SessionFriendEvent(target, users)));
		}
	}
	
	/** rejects the contact request of asker, who loses this user as a friend */
	synchronized void reject(Session session, final String asker, final String message) {
		signedIn(session);
		final String from = session.mId;
		final Account account = mAccounts.get(asker);
		if (account != null) {
			for (List<String> members : account.mGroups.values()) {
				members.remove(from);
			}
			if (account.mSession != null) {
				final Session target = account.mSession;
				target.fire(l -> l.contactRejectionReceived(new SessionEvent(target, asker, from, message)));
			}
		}
	}
	
	synchronized void logout(final Session session) {
		mPending.remove(session);
		final Account account = mAccounts.get(session.mId);
		if (account != null && account.mSession == session) {
			account.mSession = null;
			tellFriends(session.mId);
		}
		session.fire(l -> l.connectionClosed(new SessionEvent(session, session.mId, null, null)));
	}
	
	/** keeps an item for a user who is signed out, until the user signs in */
	private static <T> void keep(HashMap<String, List<T>> kept, String id, T item) {
		List<T> items = kept.get(id);
		if (items == null) {
			items = new ArrayList<T>();
			kept.put(id, items);
		}
		items.add(item);
	}
	
	/** the session of a signed-in user, null if signed out or unknown */
	private Session sessionOf(String id) {
		final Account account = mAccounts.get(id);
		return (account == null) ? null : account.mSession;
	}
	
	private Account signedIn(Session session) {
		final Account account = mAccounts.get(session.mId);
		if (account == null || account.mSession != session) {
			throw new IllegalStateException("Not connected");
		}
		return account;
	}
	
	/** the user as friends see it: signed out and invisible show as offline */
	private YahooUser user(String id) {
		final Account account = mAccounts.get(id);
		if (account == null) {
			return new YahooUser(id, STATUS_OFFLINE, "", false, null);
		}
		final boolean isShown = account.mSession != null && account.mStatus != STATUS_INVISIBLE;
		return new YahooUser(id, isShown ? account.mStatus : STATUS_OFFLINE, account.mMessage, account.mIsBusy, account.mPicture);
	}
	
	/** sends the user's state to every signed-in user who lists it */
	private void tellFriends(String id) {
		final YahooUser[] users = { user(id) };
		for (Account account : mAccounts.values()) {
			final Session target = account.mSession;
			if (target != null && lists(account, id)) {
				target.fire(l -> l.friendsUpdateReceived(new SessionFriendEvent(target, users)));
			}
		}
	}
	
	private static boolean lists(Account account, String id) {
		for (List<String> members : account.mGroups.values()) {
			if (members.contains(id)) {
				return true;
			}
		}
		return false;
	}
}
