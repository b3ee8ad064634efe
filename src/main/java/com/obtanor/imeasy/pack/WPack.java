/*
 * Models a chat packet and passes it between components as a Parcelable. Static helpers sort raw
 * text into nudge, wink or chat. toString renders the text for sending and adds a colour tag only
 * to coloured chat packets. The sender flag and type are fixed at construction, while text,
 * timestamp and effects can be set later.
 */
package com.obtanor.imeasy.pack;

import android.os.Parcel;
import android.os.Parcelable;

import com.galratra.Option;
import com.obtanor.imeasy.tools.TextEffects;

/**
 * One chat packet: a text, a wink or a nudge, as sent, received and stored.
 */
public final class WPack implements Parcelable {
	private static final String NUDGE = "<ding>";
	
	private String mTextMessage = "";
	private final boolean mIsMyself;
	private final int mType;
	private int mTimeStamp;
	private TextEffects mTextEffects = TextEffects.produceDefault();
	
	private WPack(boolean myself, int type) {
		mIsMyself = myself;
		mType = type;
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them: text, myself flag as 1 or 0,
	 * type, timestamp, colour.
	 */
	private WPack(Parcel in) {
		mTextMessage = in.readString();
		mIsMyself = (in.readInt() == 1);
		mType = in.readInt();
		mTimeStamp = in.readInt();
		mTextEffects = new TextEffects(in.readInt());
	}
	
	public static WPack produceForType(boolean myself, int type) {
		return new WPack(myself, type);
	}
	
	public static WPack producePureTextIncomingDefault(String text) {
		final WPack pack = new WPack(false, Option.MODE_CHAT);
		pack.setTextMessage(text);
		return pack;
	}
	
	/**
	 * @return Option.MODE_NUDGE for "&lt;ding&gt;", Option.MODE_WINK for ":name:", else Option.MODE_CHAT
	 */
	public static int getPackType(String text) {
		if (NUDGE.equals(text)) {
			return Option.MODE_NUDGE;
		}
		// matches needs the whole string to fit, so ":wave:" is a wink while "::" and "hi :wave:"
		// stay chat, and null also gives chat.
		if (text != null && text.matches(":[\\w.-]+:")) {
			return Option.MODE_WINK;
		}
		return Option.MODE_CHAT;
	}
	
	public static String getWinkType(String text) {
		// Strips the first and last character, so ":wave:" gives "wave"; text shorter than two
		// characters throws.
		return text.substring(1, text.length() - 1);
	}
	
	public String getTextMessage() {
		return mTextMessage;
	}
	
	public void setTextMessage(String text) {
		mTextMessage = text;
	}
	
	public boolean isMyself() {
		return mIsMyself;
	}
	
	public void setTimeStamp(int timeStamp) {
		mTimeStamp = timeStamp;
	}
	
	public void setTextEffects(TextEffects effects) {
		mTextEffects = effects;
	}
	
	/**
	 * The text as sent and stored: a coloured text is wrapped in a font tag
	 * that Util.parseTextEffects reads back.
	 */
	@Override
	public String toString() {
		final int color = mTextEffects.color;
		if (mType != Option.MODE_CHAT || TextEffects.isDefaultEffects(color)) {
			return mTextMessage;
		}
		// Masking drops the alpha byte, so 0xFFFF0000 prints as #ff0000.
		return String.format("<font color=\"#%06x\">%s</font>", color & 0xFFFFFF, mTextMessage);
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTextMessage);
		out.writeInt(mIsMyself ? 1 : 0);
		out.writeInt(mType);
		out.writeInt(mTimeStamp);
		// Only the colour of the effects is written, and the reading constructor rebuilds the
		// effects from it.
		out.writeInt(mTextEffects.color);
	}
	
	public static final Parcelable.Creator<WPack> CREATOR = new Parcelable.Creator<WPack>() {
		public WPack createFromParcel(Parcel in) {
			return new WPack(in);
		}
		
		public WPack[] newArray(int size) {
			return new WPack[size];
		}
	};
}
