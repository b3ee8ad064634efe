package com.galratra.provider;

import android.net.Uri;

/**
 * The chat history: one row a message, with the columns _id, title (the hash
 * of the buddy's address), note, myself and created.
 */
public final class AimPad {
	public static final String AUTHORITY = "com.galratra.provider.AimPad";
	
	private AimPad() {
	}
	
	public static final class Notes {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
	}
}
