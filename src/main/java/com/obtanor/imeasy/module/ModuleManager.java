/*
 * Forwards every chat action from the activity to one ChatModule built in the constructor, holding
 * the same IMWrap so the unsent pack can be read for refreshes.
 */
package com.obtanor.imeasy.module;

import android.app.Activity;

import com.obtanor.imeasy.impl.IMWrap;

/**
 * Separate {@link Activity} logic to different modules
 * using 'composition' technique.
 */
public final class ModuleManager {

	public ModuleManager(final Activity context, final IMWrap wrap) {
		mWrap = wrap;
		// The wrap given to this manager is passed on, so both objects work with one IMWrap.
		mChatModule = new ChatModule(wrap, context);
	}
	
	private final static String TAG = "ModuleMgr";
	
	private final IMWrap mWrap;
	
	private final ChatModule mChatModule;

	public void send() {
		mChatModule.send();
	}
	
	public void sendNudge() {
		mChatModule.sendNudge();
	}

	public void clearAndSaveChatWritten() {
		mChatModule.clearAndSaveChatWritten();
	}
	
	public void refreshWrittenView() {
		// The unsent pack is read from the wrap at each call, not cached.
		mChatModule.refreshWrittenView(mWrap.getChatUnsendPack());
	}
	
	public void setTextEffects(final int color) {
		mChatModule.setTextEffects(color);
	}
	
	public void showTyping() {
		mChatModule.showTyping();
	}
	
	public void clearChatWritten() {
		mChatModule.clearChatWritten();
	}
	
	public void appendText(final String text) {
		mChatModule.appendText(text);
	}
}
