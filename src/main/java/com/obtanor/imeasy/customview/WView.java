/*
 * Holds the draft chat packet and the chosen text colour. initWPack hands out the draft with a
 * timestamp and puts a fresh chat packet in its place, so later edits never touch a packet already
 * handed over.
 */
package com.obtanor.imeasy.customview;

import android.graphics.Color;

import com.galratra.Option;
import com.obtanor.imeasy.pack.WPack;
import com.obtanor.imeasy.tools.TextEffects;

/**
 * The packet being written in the chat screen.
 */
public final class WView {
	/**
	 * Static, so every instance shares one colour, and getColor can read it without an instance.
	 */
	private static int mColor = Color.BLACK;
	
	private WPack mPack = WPack.produceForType(true, Option.MODE_CHAT);
	
	public void setColor(int color) {
		mColor = color;
	}
	
	public static int getColor() {
		return mColor;
	}
	
	public void setPack(WPack pack) {
		mPack = pack;
	}
	
	public void setPackTextMessage(String text, int color) {
		mPack.setTextMessage(text);
		mPack.setTextEffects(new TextEffects(color));
	}
	
	public boolean isEmpty() {
		final String text = mPack.getTextMessage();
		return text == null || text.length() == 0;
	}
	
	/**
	 * Hands over the written packet and starts a new one.
	 */
	public WPack initWPack() {
		final WPack pack = mPack;
		pack.setTimeStamp((int) System.currentTimeMillis());
		mPack = WPack.produceForType(true, Option.MODE_CHAT);
		return pack;
	}
}
