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

/**
 * Another Yahoo user: a second Lib_Yahoo signed in to the stand-in server,
 * whose callbacks are recorded.
 */
final class Peer {
	final Lib_Yahoo mLib;
	final HashMap<String, Buddy> mBuddyList = new HashMap<String, Buddy>();
	private final List<Object[]> mCalls = Collections.synchronizedList(new ArrayList<Object[]>());

	Peer(String id, String password) {
		final ServiceStub.ICallback callback = (ServiceStub.ICallback) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { ServiceStub.ICallback.class }, (proxy, method, args) -> {
					mCalls.add(new Object[] { method.getName(), args });
					final Class<?> type = method.getReturnType();
					return type == boolean.class ? Boolean.FALSE : type == byte.class ? Byte.valueOf((byte) 0) : null;
				});
		mLib = new Lib_Yahoo(callback, new HashMap<String, Group>(), mBuddyList);
		mLib.setUsername(id);
		mLib.setPassword(password);
		try {
			mLib.startThread();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		AppHost.waitFor(() -> mLib.getConnectionState() == 2);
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
			mLib.addBuddy(id, group);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the arguments of the last call of this callback, null if none */
	Object[] last(String callback) {
		synchronized (mCalls) {
			for (int i = mCalls.size() - 1; i >= 0; i--) {
				if (mCalls.get(i)[0].equals(callback)) {
					return (Object[]) mCalls.get(i)[1];
				}
			}
		}
		return null;
	}

	void send(String to, String text) {
		mLib.sendPacket(text, to);
	}
}
