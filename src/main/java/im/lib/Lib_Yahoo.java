/*
 * Adapts the ymsg Session library to the app's LibCommon client interface, so the rest of the app
 * can log in, track contacts and exchange messages through one listener. connectAndLogin builds a
 * Session with two Handlers and a SessionHandler listener, then starts a background thread that
 * calls session.login. The two Handlers, handed to the Session, parse the stage-1 and stage-2
 * responses carried in Messages and push the handshake forward. When the contact list arrives,
 * listReceived calls dumpUsers, which fills the shared mBuddyList and mGroupList, marks the
 * connection logged and notifies the listener. Later friend updates patch those buddies in place,
 * and outgoing operations call session directly, using two _parseYahooStatus overloads to convert
 * status values in each direction.
 */
package im.lib;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.obtanor.imeasy.impl.ServiceStub;
import com.obtanor.imeasy.tools.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import ymsg.network.LoginRefusedException;
import ymsg.network.Session;
import ymsg.network.SessionPicture;
import ymsg.network.YMSG9BadFormatException;
import ymsg.network.YahooGroup;
import ymsg.network.YahooUser;
import ymsg.network.event.SessionAdapter;
import ymsg.network.event.SessionAuthorizationEvent;
import ymsg.network.event.SessionChatEvent;
import ymsg.network.event.SessionConferenceEvent;
import ymsg.network.event.SessionErrorEvent;
import ymsg.network.event.SessionEvent;
import ymsg.network.event.SessionExceptionEvent;
import ymsg.network.event.SessionFileTransferEvent;
import ymsg.network.event.SessionFriendEvent;
import ymsg.network.event.SessionNotifyEvent;
import ymsg.network.event.SessionPictureEvent;

public class Lib_Yahoo extends LibCommon {
	private static final String TAG = "Lib_Yahoo";

	/**
	 * Passes the listener and the shared group and buddy maps to LibCommon; dumpUsers and
	 * SessionHandler later mutate these same map instances.
	 */
	public Lib_Yahoo(ServiceStub.ICallback listener, HashMap<String, Group> groupList, HashMap<String, Buddy> buddyList) {
		super(listener, groupList, buddyList);
	}

	/**
	 * Replaced on each connectAndLogin and cleared by the logout thread in disconnect; most
	 * methods dereference it without a null check, so they require a connectAndLogin that built a
	 * Session.
	 */
	protected Session session;

	protected ThreadGroup threadGroup;

	@Override
	protected void connectAndLogin() throws UnknownHostException, IOException {

		// If building the Session or registering SessionHandler fails, onAuthFailed is reported
		// and the method returns before any login thread starts.
		try {
			session = new Session(mHandlerForSecond, mHandlerForFirst);
			session.addSessionListener(new SessionHandler());
		} catch (Exception e) {
			mListener.onAuthFailed("Login failed.");
			e.printStackTrace();
			return;

		}

		// Login runs on its own thread because session.login blocks; exceptions escaping
		// attemptLogin are reported through onAuthFailed with their message appended.
		new Thread() {
			@Override
			public void run() {
				try {
					attemptLogin();

				} catch (Exception e) {
					mListener.onAuthFailed("Login failed:" + e.getMessage());
					e.printStackTrace();
				}

			};
		}.start();
	}

	@Override
	protected void disconnect(boolean isOnPurpose) {
		// The state flips to disconnected at once, before the logout thread runs; a failure during
		// logout is only logged.
		mConnectionState = CONN_DISCONNECTED;
		new Thread() {
			@Override
			public void run() {
				try {

					// Once session has been cleared, a later disconnect skips logout entirely.
					if (session != null) {
						session.logout();
						session = null;
						Log.i(TAG, "logout succeed");
					}

				} catch (Exception e) {
					Log.e(TAG, "ERROR in logout!!");
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void addBuddy(String id, String groupName) throws IllegalArgumentException, IllegalStateException,
			UnsupportedEncodingException, IOException, Exception {
		// The local list is updated first; a failure in session.addFriend is only logged, so the
		// local entry remains even when the server call fails.
		super.addBuddyIntoList(id, groupName);
		try {
			session.addFriend(id, groupName);
		} catch (Exception e) {
			Log.e(TAG, "add buddy failed");
		}

	}

	@Override
	public void removeBuddy(String id, String groupName) throws IllegalArgumentException, IllegalStateException,
			UnsupportedEncodingException, IOException, Exception {
		// The local removal happens first, and a failure in session.removeFriend is only logged,
		// not thrown.
		super.removeBuddyFromList(id, groupName);
		try {
			session.removeFriend(id, groupName);
		} catch (Exception e) {
			Log.e(TAG, "remove buddy failed");
		}

	}

	@Override
	public void addGroup(String groupName, List<String> buddyList) throws Exception {
		// A group is added by adding each listed buddy under that name, so an empty list makes no
		// calls at all.
		for (String buddyId : buddyList) {
			addBuddy(buddyId, groupName);
		}
	}

	@Override
	public void removeGroup(String groupName) throws IllegalArgumentException, IllegalStateException,
			UnsupportedEncodingException, IOException, Exception {

		// An unknown group name throws before anything is removed; each member is otherwise
		// removed through removeBuddy.
		Group group = mGroupList.get(groupName);
		if (group == null)
			throw new IllegalArgumentException("No such group");
		for (Buddy bd : group.getBuddyList()) {
			removeBuddy(bd.getAddress(), groupName);
		}
	}

	@Override
	public void authBuddy(String buddyId, boolean allowed) throws IllegalArgumentException, IllegalStateException,
			UnsupportedEncodingException, IOException, Exception {

		// Acceptance builds an authorization event from our own username; rejection builds a
		// SessionEvent naming the requester and sends an empty reason.
		if (allowed) {
			SessionAuthorizationEvent ev = new SessionAuthorizationEvent(session, mUsername, "");
			session.acceptFriendAuthorization(ev, buddyId);
		} else {
			SessionEvent se = new SessionEvent(session, mUsername, buddyId, "");
			session.rejectContact(se, "");
		}
	}

	@Override
	public void sendPacket(String packet, String to) {
		try {
			// Send errors are only printed, so the caller gets no signal that delivery failed.
			session.sendMessage(to, packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendTypingNotify(String address) throws RemoteException, Exception {
	}

	@Override
	public void setMyStatus(byte status, String msg) {
		try {
			// The numeric status is always set first; a non-empty msg then sets a custom message,
			// flagged busy only for STATUS_BUSY. For example, (STATUS_AWAY, "lunch") sends 1, then
			// "lunch" with busy false, and reports (AWAY, "lunch") to the listener.
			session.setStatus(_parseYahooStatus(status));
			if (msg != null && msg.length() > 0) {
				session.setStatus(msg, status == Buddy.STATUS_BUSY);
				mListener.onMyStatusArrived(status, msg);
			} else {
				mListener.onMyStatusArrived(status, "");
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR in setMyStatus");
			e.printStackTrace();
		}
	}

	@Override
	public void setMyIcon(final byte[] iconData) {
		Log.i(TAG, "into set my icon");
		// The anonymous picture returns the captured array on every getPicture call, under the
		// fixed file name "icon".
		SessionPicture p = new SessionPicture() {
			@Override
			public byte[] getPicture() {
				Log.i(TAG, "size:" + iconData.length);
				return iconData;
			}

			@Override
			public String getPictureFileName() {
				return "icon";
			}
		};
		session.setSessionPicture(p);
	}

	/**
	 * Receives Session callbacks and translates the relevant ones into listener calls; many events
	 * are only logged or ignored.
	 */
	private class SessionHandler extends SessionAdapter {
		@Override
		public void messageReceived(SessionEvent ev) {
			// Both live and offline messages reach the listener through the same onReceivedMessage
			// call, with sender and text.
			mListener.onReceivedMessage(ev.getFrom(), ev.getMessage());
		}

		@Override
		public void errorPacketReceived(SessionErrorEvent ev) {
			Log.e(TAG, "errorPacketReceived!!" + ev.toString());
		}

		@Override
		public void inputExceptionThrown(SessionExceptionEvent ev) {
			try {
				// The cast expects a YMSG9BadFormatException; any other exception type raises
				// ClassCastException, which the outer catch logs.
				YMSG9BadFormatException ex = (YMSG9BadFormatException) ev.getException();
				Log.e(TAG, "**Message:\n" + ev.toString());
				Log.e(TAG, "**Exception:");
				ex.printStackTrace();
				Log.e(TAG, "**Cause:");
				ex.getCausingThrowable().printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "ERROR in inputExceptionThrown!!!");
				e.printStackTrace();
			}
		}

		@Override
		public void offlineMessageReceived(SessionEvent ev) {
			mListener.onReceivedMessage(ev.getFrom(), ev.getMessage());
		}

		@Override
		public void fileTransferReceived(SessionFileTransferEvent ev) {

		}

		@Override
		public void connectionClosed(SessionEvent ev) {
			Log.i(TAG, "**Connection closed**");
			// Only the state field changes here; the listener is not told that the connection
			// closed.
			mConnectionState = CONN_DISCONNECTED;
		}

		@Override
		public void listReceived(SessionEvent ev) {
			Log.i(TAG, "listReceived!!!!!!!");
			// The arrival of the contact list is treated as login completion, because dumpUsers
			// sets CONN_LOGGED and calls onAuthSucceded.
			dumpUsers();
		}

		@Override
		public void friendsUpdateReceived(SessionFriendEvent ev) {
			// Only ids already in mBuddyList are updated, and unknown ids are skipped. Status,
			// custom message and icon are each compared, and the listener is called once per
			// changed buddy. For example, an offline buddy now reporting status 0 maps to
			// available, triggers showOnlineNotification(name, true), and then
			// onBuddyStatusUpdated.
			for (YahooUser user : ev.getFriends()) {
				byte status = _parseYahooStatus(user);
				String msg = user.getCustomStatusMessage();
				byte[] icon = user.getImage();
				Buddy buddy = mBuddyList.get(user.getId());
				if (buddy != null) {
					boolean isDiff = false;
					if (buddy.getStatus() != status) {
						// The online notification fires only when a buddy crosses the offline
						// boundary; a change such as away to busy raises only
						// onBuddyStatusUpdated.
						if ((buddy.getStatus() == Buddy.STATUS_OFFLINE) != (status == Buddy.STATUS_OFFLINE)) {
							mListener.showOnlineNotification(buddy.getName(), status != Buddy.STATUS_OFFLINE);
						}
						buddy.setStatus(status);
						isDiff = true;
					}

					// A null message or icon from the server keeps the stored value instead of
					// clearing it.
					if (msg != null && !buddy.getStrCustomStatus().equals(msg)) {
						buddy.setStrCustomStatus(msg);
						isDiff = true;
					}

					if (icon != null && !Arrays.equals(icon, buddy.getIcon())) {
						buddy.setIcon(icon);
						isDiff = true;
					}

					if (isDiff) {
						mListener.onBuddyStatusUpdated(buddy);
					}
				}

			}
		}

		@Override
		public void friendAddedReceived(SessionFriendEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void friendRemovedReceived(SessionFriendEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void contactRequestReceived(SessionEvent ev) {
			Log.i(TAG, "contactRequestReceived!!!");
			String from = ev.getFrom();
			// The requester becomes a new Buddy whose display name comes from
			// Util.parseAddressWithoutAt applied to the sender address.
			mListener.onBuddyAuthReq(new Buddy(from, Util.parseAddressWithoutAt(from)));
		}

		@Override
		public void conferenceInviteReceived(SessionConferenceEvent ev) {
			Log.i(TAG, ev.toString());
			try {
				// Every conference invite is declined with a fixed reply, and an IOException from
				// declining is dropped.
				session.declineConferenceInvite(ev.getRoom(), "Sorry!");
			} catch (IOException e) {

			}
		}

		@Override
		public void conferenceInviteDeclinedReceived(SessionConferenceEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void conferenceLogonReceived(SessionConferenceEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void conferenceLogoffReceived(SessionConferenceEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void conferenceMessageReceived(SessionConferenceEvent ev) {
			Log.i(TAG, ev.toString());
		}

		@Override
		public void chatLogonReceived(SessionChatEvent ev) {

		}

		@Override
		public void chatLogoffReceived(SessionChatEvent ev) {

		}

		@Override
		public void chatMessageReceived(SessionChatEvent ev) {
			Log.i(TAG, "Chat msg recved:" + ev.getMessage());
		}

		@Override
		public void chatConnectionClosed(SessionEvent ev) {

		}

		public void chatCaptchaReceived(SessionChatEvent ev) {

		}

		@Override
		public void pictureReceived(SessionPictureEvent ev) {
			Log.i(TAG, "pictureReceived!!!!!!!!!!!!!!!!!!!!!!!");
		}

		@Override
		public void authorizationReceived(SessionAuthorizationEvent ev) {
			super.authorizationReceived(ev);
		}

		@Override
		public void contactRejectionReceived(SessionEvent ev) {
			super.contactRejectionReceived(ev);
		}

		@Override
		public void notifyReceived(SessionNotifyEvent ev) {
			String type = ev.getType();
			// Only TYPING notices with isTyping true reach the listener; stop-typing notices are
			// dropped.
			if (type != null && type.equals("TYPING")) {
				if (ev.isTyping()) {
					mListener.onReceivedTypingNotify(ev.getFrom());
				}
			}
		}
	};

	/**
	 * Rebuilds the local lists from session.getGroups. Every friend who is not ignored is found or
	 * created, linked to the group, and given a refreshed name, status, custom message and icon. A
	 * buddy listed in several groups is refreshed once per group and linked to each. The method
	 * ends by setting CONN_LOGGED and firing onAuthSucceded, then onBuddyListArrived; with a null
	 * session it does nothing.
	 */
	void dumpUsers() {
		Log.i(TAG, "into dumpUsers!!!");
		if (session != null) {
			HashMap<String, Buddy> buddyList = mBuddyList;
			HashMap<String, Group> groupList = mGroupList;
			// Forcing existing buddies offline first means that anyone absent from every server
			// group ends up offline instead of keeping a stale status.
			if (buddyList.size() > 0) {
				setAllBuddiesOffline();
			}

			YahooGroup[] groups = session.getGroups();
			for (YahooGroup grp : groups) {
				String grpName = grp.getName();
				Group g;
				// Groups are matched by name, so a server group reuses any local Group with the
				// same name.
				if (groupList.containsKey(grpName)) {
					g = groupList.get(grpName);
				} else {

					g = new Group(grpName);
					groupList.put(grpName, g);
				}
				Vector<YahooUser> members = grp.getMembers();
				Log.i(TAG, "groupName:" + grpName);
				for (YahooUser user : members) {
					boolean isFriend = user.isFriend();
					boolean isIgnored = user.isIgnored();
					if (isFriend && (!isIgnored)) {
						String id = user.getId();

						String strMsg = user.getCustomStatusMessage();
						byte status = _parseYahooStatus(user);
						byte[] image = user.getImage();

						Buddy buddy;
						if (buddyList.containsKey(id)) {
							buddy = buddyList.get(id);
						} else {
							// A newly seen buddy is created with the name of the first group it
							// appears in.
							buddy = new Buddy(id, grpName);
							mBuddyList.put(id, buddy);
						}
						buddy.addGroup(g);
						buddy.setName(Util.parseAddressWithoutAt(id));
						buddy.setStatus(status);
						// A null custom message is stored as "", while a null image leaves any
						// earlier icon in place.
						buddy.setStrCustomStatus(strMsg == null ? "" : strMsg);
						if (image != null) {
							Log.i(TAG, "icon not null!!!");
							buddy.setIcon(image);
						} else {
							Log.i(TAG, "icon is null!!!");
						}
						g.addMember(buddy);
					}
				}

			}
			setConnectionState(CONN_LOGGED);
			mListener.onAuthSucceded();
			mListener.onBuddyListArrived();

		} else {
			Log.i(TAG, "session is null in dumpUsers()!!! return...");
		}
	}

	/**
	 * Handles stage 1: msg.what 1 means the "RESPONSE" bundle entry holds the reply, which is
	 * split on CR/LF. The first token is a result code, and 0 followed by more tokens continues
	 * the login. Nonzero codes map to refusal status values that attemptLogin recognises (3, 13,
	 * 14). Refusals and other exceptions are only logged here. For example, "0\r\nymsgr=ABC"
	 * yields code 0, then "ABC" is passed with session.seed to stage 2.
	 */
	private final Handler mHandlerForFirst = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Log.i(TAG, "into first handle msg:" + msg);
				if (msg.what != 1) {
					session.throwLoginRefused("Login Failed, unable to retrieve stage 1 url", -1);
				} else {
					String responseMsg = msg.getData().get("RESPONSE").toString();
					StringTokenizer toks = new StringTokenizer(responseMsg, "\r\n");

					if (toks.countTokens() <= 0) {
						session.throwLoginRefused("Login Failed, wrong response in stage 1:" + responseMsg, -1);
					}

					int responseNo = -1;
					try {
						responseNo = Integer.valueOf(toks.nextToken());
					} catch (NumberFormatException e) {
						session.throwLoginRefused("Login Failed, wrong response in stage 1:" + responseMsg, -1);
					}

					if (responseNo != 0 || !toks.hasMoreTokens()) {
						switch (responseNo) {
						case 1235:
							session.throwLoginRefused("Login Failed, Invalid username", 3L);
						case 1212:
							session.throwLoginRefused("Login Failed, Wrong password", 13L);
						case 1213:
							session.throwLoginRefused("Login locked: Too many failed login attempts", 14L);
						case 1236:
							session.throwLoginRefused("Login locked", 14L);
						case 100:
							session.throwLoginRefused("Username or password missing", 13L);
						}
						session.throwLoginRefused("Login Failed, Unkown error", 13L);
					}
					String ymsgr = toks.nextToken();
					// If the second token lacks "ymsgr=", the third token is used instead; only
					// one fallback is tried.
					if (ymsgr.indexOf("ymsgr=") == -1 && toks.hasMoreTokens()) {
						ymsgr = toks.nextToken();
					}

					ymsgr = ymsgr.replaceAll("ymsgr=", "");
					session.yahooAuth16Stage2(ymsgr, session.seed);
				}
			} catch (Exception e) {
				Log.i(TAG, "auth failed!!!");
			}

		};
	};

	/**
	 * Handles stage 2: the tokens after the result code are scanned for crumb=, Y= and T=
	 * prefixes, and all three are required. For example, "0", "crumb=C", "Y=y1", "T=t1" give
	 * cookies y1 and t1, and stage 3 receives "C" plus seed.
	 */
	private final Handler mHandlerForSecond = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Log.i(TAG, "into second handle msg:" + msg);
				Log.i(TAG, "data:" + msg.getData().get("RESPONSE"));
				if (msg.what == 1) {
					// SUCCESS!
					String responseMsg = msg.getData().get("RESPONSE").toString();
					int responseNo = -1;
					String crumb = null;
					String cookieY = null;
					String cookieT = null;

					StringTokenizer toks = new StringTokenizer(responseMsg, "\r\n");

					if (toks.countTokens() <= 0) {
						session.throwLoginRefused("Login Failed, wrong response in stage 2:" + responseMsg, -1);
					}

					try {
						responseNo = Integer.valueOf(toks.nextToken());
					} catch (NumberFormatException e) {
						session.throwLoginRefused("Login Failed, wrong response in stage 2:" + responseMsg, -1);
					}

					if (responseNo != 0 || !toks.hasMoreTokens()) {
						session.throwLoginRefused("Login Failed, Unkown error", 13L);
					}

					String t;
					while (toks.hasMoreTokens()) {
						t = toks.nextToken();
						if (t.startsWith("crumb=")) {
							crumb = t.replaceAll("crumb=", "");
						} else if (t.startsWith("Y=")) {
							cookieY = t.replaceAll("Y=", "");
						} else if (t.startsWith("T=")) {
							cookieT = t.replaceAll("T=", "");
						}
					}

					if (crumb == null || cookieT == null || cookieY == null) {
						session.throwLoginRefused("Login Failed, Unkown error", 13L);
					}

					// The cookies are stored on the session before stage 3, which uses them to
					// produce the auth response strings.
					session.cookieY = cookieY;
					session.cookieT = cookieT;

					String s[] = session.yahooAuth16Stage3(crumb + session.seed, cookieY, cookieT);

					// Stage 3 returns two or three strings, and a missing third value is sent as
					// null.
					if (s.length > 2) {
						session.transmitAuthResp(s[0], s[1], s[2]);
						
					} else {
						session.transmitAuthResp(s[0], s[1], null);
						
					}
				}
				else {
					session.throwLoginRefused("Login Failed, unable to retrieve stage 2 url", -1);

				}
			} catch (Exception e) {
				Log.i(TAG, "auth failed!!!");
			}

		};
	};

	/**
	 * Maps a numeric server status to a Buddy constant, and any unlisted value defaults to
	 * available. For example, 8 gives away, 6 gives mobile, and 99 gives busy or available
	 * depending on isCustomBusy.
	 */
	private static byte _parseYahooStatus(YahooUser user) {
		long yahooStats = user.getStatus();

		if (yahooStats == 1515563606L) {
			return Buddy.STATUS_OFFLINE;
		} else if (yahooStats == 0L || yahooStats == 12L) {
			return Buddy.STATUS_AVAILABLE;
		} else if (yahooStats == 2L) {
			return Buddy.STATUS_BUSY;
		} else if (yahooStats == 99L) {
			// Custom status message
			if (user.isCustomBusy()) {
				return Buddy.STATUS_BUSY;
			} else {
				return Buddy.STATUS_AVAILABLE;
			}
		} else if (yahooStats == 1L || yahooStats == 8L
				|| yahooStats == 7L) {
			return Buddy.STATUS_AWAY;
		} else if (yahooStats == 6L) {
			return Buddy.STATUS_MOBILE;
		}
		return Buddy.STATUS_AVAILABLE;
	}

	/**
	 * Works in the reverse direction: available and any unlisted byte give 0. Read back through
	 * the other overload, 2 returns busy, but 12 and 999 both return available.
	 */
	private static long _parseYahooStatus(byte status) {
		long l = 0;
		switch (status) {
		case Buddy.STATUS_OFFLINE:
			l = 1515563606L;
			break;
		case Buddy.STATUS_BUSY:
			l = 2L;
			break;
		case Buddy.STATUS_AWAY:
			l = 1L;
			break;
		case Buddy.STATUS_INVISIBLE:
			l = 12L;
			break;
		case Buddy.STATUS_IDLE:
			l = 999L;
		}
		return l;
	}

	/**
	 * The refusal status picks the user-facing message, and any other status keeps "Login failed".
	 * A LoginRefusedException is reported and rethrown, while other exceptions are reported and
	 * swallowed.
	 */
	private void attemptLogin() throws Exception {
		String msg = "Login failed";

		try {
			Log.i(TAG, "Login [with user:" + mUsername);
			session.login(mUsername, mPassword);
			Log.i(TAG, "Login end]");
		} catch (LoginRefusedException e) {
			switch ((int) e.getStatus()) {
			case 14:
				msg = "Your account is locked, please try again after a while";
				Log.i(TAG, "Your account is locked, please try again after a while");
				break;
			case 3:
				Log.i(TAG, "Yahoo doesn't recognise that username.");
				msg = "Yahoo doesn't recognise that username.";
				break;
			case 13:
				Log.i(TAG, "Yahoo refused our connection.  Password incorrect?");
				msg = "Connection refused.";
				break;
			default:
				break;
			}
			mListener.onAuthFailed(msg);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Login failed!");
			mListener.onAuthFailed(msg);
		}
	}

	@Override
	public String getMyName() {
		// Returns "" rather than null before a username is set.
		return (mUsername == null) ? "" : mUsername;
	}

	@Override
	public void setMyName(String name) {
		Log.e(TAG, "setMyName not implemented");
	}

}
