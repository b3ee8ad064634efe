/*
 * Static helpers for the screens: toasts, address normalising, status-to-string lookup, reading
 * message markup for emoticons and colour, time formatting, an e-mail share intent, and a DES
 * cipher that turns strings into Base64 and back.
 */
package com.obtanor.imeasy.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Base64;
import android.widget.Toast;

import com.galratra.R;
import com.obtanor.imeasy.manager.IMMgr;

import im.lib.Buddy;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class Util {
	private static final Pattern COLOR = Pattern.compile("color=\"#([0-9a-fA-F]{6})\"");
	
	public static void makeText(Context ctx, String text, int duration) {
		Toast.makeText(ctx, text, duration).show();
	}
	
	public static void makeText(Context ctx, int resId, int duration) {
		Toast.makeText(ctx, resId, duration).show();
	}
	
	public static void makeText(Context ctx, int resId) {
		makeText(ctx, resId, Toast.LENGTH_SHORT);
	}
	
	public static String parseAddressWithoutAt(String address) {
		final int n = address.indexOf('@');
		// Cuts at the first at sign, so "bob@host" gives "bob". An address without one is returned
		// whole.
		return (n == -1) ? address : address.substring(0, n);
	}
	
	public static String getValidAddress(String address) {
		return address.trim().toLowerCase();
	}
	
	public static int _getStatusStringId(byte status) {
		switch (status) {
		case Buddy.STATUS_OFFLINE:
			return R.string.offline;
		case Buddy.STATUS_BUSY:
			return R.string.status_busy;
		case Buddy.STATUS_AWAY:
			return R.string.status_away;
		case Buddy.STATUS_INVISIBLE:
			return R.string.status_invisible;
		case Buddy.STATUS_IDLE:
			return R.string.status_idle;
		case Buddy.STATUS_MOBILE:
			return R.string.status_mobile;
		// Any status byte not listed maps to the available string.
		default:
			return R.string.status_available;
		}
	}
	
	public static String stripHtml(String text) {
		// Removes each span from a less-than sign to the next greater-than sign, so "a<b>c</b>"
		// becomes "ac". A lone less-than sign stays.
		return (text == null) ? null : text.replaceAll("<[^>]*>", "");
	}
	
	public static String parseTime(Context ctx, long time) {
		return DateFormat.getTimeFormat(ctx).format(new Date(time));
	}
	
	public static void sendEmail(Activity activity, String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(intent);
	}
	
	/**
	 * @return the emoticon of the longest code in the text, -1 if none
	 */
	public static int parseYahooEmotionId(String text) {
		// Markup is stripped first so that codes inside tags do not match. Null text skips the
		// loop and yields -1. STR_SMILE and EMOTIONS_PREDEFINED are read at the same index.
		final String plain = stripHtml(text);
		int ret = -1;
		int length = 0;
		for (int i = 0; plain != null && i < IMMgr.STR_SMILE.length; i++) {
			final String smile = IMMgr.STR_SMILE[i];
			// Only a strictly longer code replaces the current pick, so among codes of equal
			// length the first one in the array wins.
			if (smile.length() > length && plain.contains(smile)) {
				ret = IMMgr.EMOTIONS_PREDEFINED[i];
				length = smile.length();
			}
		}
		return ret;
	}
	
	public static int parseTextEffects(String text) {
		final Matcher m = COLOR.matcher(text == null ? "" : text);
		// Takes the first color="#rrggbb" attribute and makes it opaque, so "#ff0000" gives
		// 0xFFFF0000. No match, or null text, gives black.
		return m.find() ? (0xFF000000 | Integer.parseInt(m.group(1), 16)) : Color.BLACK;
	}
	
	public static final class DES {
		private final SecretKey mKey;
		
		public DES(String key) {
			try {
				// The key's UTF-8 bytes are cut or zero-padded to the eight bytes that DESKeySpec
				// reads; "pw", for example, becomes its two bytes followed by six zeros. Any
				// failure surfaces as IllegalArgumentException.
				final byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 8);
				mKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes));
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
		
		private Cipher cipher(int mode) throws Exception {
			final Cipher cipher = Cipher.getInstance("DES");
			cipher.init(mode, mKey);
			return cipher;
		}
		
		public String encrypt(String text) throws Exception {
			// Cipher.getInstance("DES") takes the provider's default mode and padding, so decrypt
			// reverses encrypt only with the same key and provider. NO_WRAP keeps the Base64 text
			// on one line.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		
		public String decrypt(String text) throws Exception {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		}
	}
}
