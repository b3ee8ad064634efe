package com.galratra;

import com.obtanor.imeasy.impl.ServiceStub;

import im.lib.Buddy;
import im.lib.Group;
import im.lib.Lib_Yahoo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ymsg.network.event.SessionAdapter;
import ymsg.network.event.SessionAuthorizationEvent;
import ymsg.network.event.SessionEvent;

/**
 * Another Yahoo user: a second Lib_Yahoo signed in to the stand-in server,
 * whose callbacks, and the answers to its contact requests, are recorded.
 */
final class Peer extends Lib_Yahoo {
	/**
	 * Synchronized because session threads append while the test thread reads.
	 */
	private final List<Object[]> mCalls;

	Peer(String id, String password) {
		this(id, password, Collections.synchronizedList(new ArrayList<Object[]>()));
	}

	private Peer(String id, String password, final List<Object[]> calls) {
		super((ServiceStub.ICallback) Proxy.newProxyInstance(Peer.class.getClassLoader(),
				new Class<?>[] { ServiceStub.ICallback.class }, (proxy, method, args) -> {
					calls.add(new Object[] { method.getName(), args });
					final Class<?> type = method.getReturnType();
					// A proxy returning null for a primitive return type throws
					// NullPointerException, so boolean and byte callbacks get false and 0.
					return type == boolean.class ? Boolean.FALSE : type == byte.class ? Byte.valueOf((byte) 0) : null;
				}), new HashMap<String, Group>(), new HashMap<String, Buddy>());
		mCalls = calls;
		setUsername(id);
		setPassword(password);
		try {
			startThread();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Returns only after the session reports state 2, so callers can use it at once.
		AppHost.waitFor(() -> getConnectionState() == 2);
		// Authorisation answers come as session events, not ICallback calls. They are recorded in
		// the same list so last() finds them by these names.
		session.addSessionListener(new SessionAdapter() {
			@Override
			public void authorizationReceived(SessionAuthorizationEvent ev) {
				calls.add(new Object[] { "authorizationReceived", new Object[] { ev.getFrom() } });
			}

			@Override
			public void contactRejectionReceived(SessionEvent ev) {
				calls.add(new Object[] { "contactRejectionReceived", new Object[] { ev.getFrom() } });
			}
		});
	}

	/** an account whose list has these friends in this group, signed in by a Peer */
	static Peer listing(String id, String group, String... friends) {
		final Peer peer = new Peer(id, "pw");
		for (String friend : friends) {
			peer.add(friend, group);
		}
		return peer;
	}

	void add(String id, String group) {
		try {
			addBuddy(id, group);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void send(String to, String text) {
		sendPacket(text, to);
	}

	/** a friend as this user's list shows it, null if not listed */
	Buddy buddy(String id) {
		return mBuddyList.get(id);
	}

	/** the arguments of the last call of this callback, null if none */
	Object[] last(String callback) {
		// Iterating a synchronized list must hold its lock, or a concurrent add can break the
		// scan.
		synchronized (mCalls) {
			// Newest first. A recorded call to a method with no arguments also yields null,
			// because the proxy receives null args for it.
			for (int i = mCalls.size() - 1; i >= 0; i--) {
				if (mCalls.get(i)[0].equals(callback)) {
					return (Object[]) mCalls.get(i)[1];
				}
			}
		}
		return null;
	}
}
