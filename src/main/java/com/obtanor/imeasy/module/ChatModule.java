/*
 * Drives the message-entry part of a chat screen: it takes typed text, combines it with the
 * content held in a WView into a WPack, stores the pack locally through Crossing and sends it
 * through IMWrap. It also sends and plays nudges, saves or discards an unsent draft on the IMWrap
 * for refreshWrittenView to restore, and shows a typing indicator that MyHandler hides after a
 * delay. It must be built after the activity's layout is set, because the constructor looks up its
 * views and casts the indicator's background to an AnimationDrawable.
 */
package com.obtanor.imeasy.module;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.galratra.Crossing;
import com.galratra.Option;
import com.galratra.R;
import com.obtanor.imeasy.customview.WView;
import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.pack.WPack;

final class ChatModule {
	
	/**
	 * Any message hides the typing indicator; exceptions are swallowed because the view may be
	 * gone.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				mTyping.setVisibility(View.INVISIBLE);
				
			} catch (Exception e) {
				// View is invalid
			}
			
		}
		
    }
	
	public ChatModule(final IMWrap wrap, final Activity context) {

		mWrap = wrap;
		mContext = context;
		mWView = new WView();
		mEditText = (EditText)context.findViewById(R.id.view_written_text);
		// Enter and D-pad centre send on key down.
		mEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					if(event.getAction() == KeyEvent.ACTION_DOWN)
						send();
					// Both down and up are consumed, so the key never reaches the field and
					// inserts no newline.
					result = true;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// D-pad up is consumed so focus stays in the text field.
					result = true;
					break;

				}

				return result;

			}});
		mTyping = context.findViewById(R.id.iv_typing);
		mAnimTyping = (AnimationDrawable) mTyping.getBackground();
		mAnimTyping.setVisible(true, true);
		mHandler = new MyHandler();
		
	}

	private final static String TAG = "ChatModule";
	
	private final Activity mContext;
	
	private final IMWrap mWrap;
	
	private final WView mWView;
	
	private final EditText mEditText;
	
	private final View mTyping;
	
	private final AnimationDrawable mAnimTyping;
	
	private final MyHandler mHandler;
	
	/**
	 * Stored by setTextEffects so that send() tags the typed text with the current colour.
	 */
	private int mColor = Color.BLACK;
	
	void setTextEffects(final int color) {
		mColor = color;
		
		mEditText.setTypeface(Option.getThemeFontInfo().getTypeface(mContext));
		mEditText.setTextColor(color);
		mEditText.setCursorVisible(true);
		mEditText.setTextSize(Option.getTextSize());
		
		mWView.setColor(color);
	}
	
	public void refreshWrittenView(final WPack wPack) {
		
		// A null pack changes nothing, and an empty text leaves the field as it is; otherwise the
		// cursor moves to the end.
		if(wPack != null) {
			mWView.setPack(wPack);
			
			final String text = wPack.getTextMessage();
			if(text != null && text.length() > 0) {
				mEditText.setText(text);
				mEditText.setSelection(text.length());
			}
		}
	}

	public void send() {
		final IMWrap wrap = mWrap;
		// Sends only on a live connection; otherwise it starts a login and shows the not-connected
		// dialog.
		if(wrap.isConnectedReally()){
			final WView wView = mWView;
			final EditText editText = (EditText)mContext.findViewById(R.id.view_written_text);
			
			// set text
			final Editable editable = editText.getText();
			// The typed text is moved into the pack and the field is cleared before sending.
			if(editable != null && editable.length() > 0) {
				wView.setPackTextMessage(editable.toString(), mColor);
				editText.setText("");
			}
			
			// Nothing is stored or sent when the view holds no content.
			if(!wView.isEmpty()) {
				final WPack wPack = wView.initWPack();
				
		        mWrap.setCurrentBuddy(mWrap.getCurrentBuddy());

		        // The message is written to the local provider before it goes out as a string
		        // packet.
		        Crossing.addContentToProvider(mContext, mWrap.getCurrentBuddy().getAddress(), wPack.toString(), wPack.isMyself());
				mWrap.sendPacket(wPack.toString());

			}
		} else {
			wrap.pushLogin();
			showNotConnectedDialog();
		}
	}
	
	/**
	 * Shows the nudge locally and sends a "&lt;ding&gt;" packet to the current buddy.
	 */
	public void sendNudge() {
		// The nudge plays locally even when offline; unlike send(), no login is started then.
		showNudge();
		final IMWrap wrap = mWrap;
		if( wrap.isConnectedReally()){			
			final String nudge = "<ding>";

			//local nudge
			Crossing.addContentToProvider(mContext, mWrap.getCurrentBuddy().getAddress(), nudge, true);
			wrap.sendPacket(nudge);

		} 
		
		else {
			showNotConnectedDialog();
		}
	}

	public void showNudge() {
		Crossing.vibrate(mContext);
		Crossing.playShake(mContext.findViewById(R.id.layout_total));
	}
	
	private void showNotConnectedDialog() {
		// Activity.showDialog passes 14 to onCreateDialog, so the activity must handle that id.
		mContext.showDialog(14);
	}

	public void clearAndSaveChatWritten() {
		final WView wView = mWView;
		
		// The pending content plus any typed text is handed to IMWrap as the unsent draft, which
		// refreshWrittenView can restore later.
		final WPack wPack = wView.initWPack();
		
		final EditText editText = mEditText;
		if(editText.getText().length() > 0) {
			wPack.setTextMessage(editText.getText().toString());
			editText.setText("");
		}
		
		mWrap.setChatUnsendPack(wPack);
	}
	
	public void clearChatWritten() {
		final WView wView = mWView;
		
		wView.initWPack();
		// Clearing the draft on IMWrap as well means no old draft comes back later.
		mWrap.setChatUnsendPack(null);
		
		final EditText editText = mEditText;
		editText.setText("");
	}
	
	public void showTyping() { 
		Log.i(TAG, "showTyping!!!!!!!!!!!!!");  
		// Removing pending hides restarts the 5-second timer; stopping before start() makes the
		// animation restart from its first frame.
		mHandler.removeMessages(5);
		mTyping.setVisibility(View.VISIBLE);
		
		mAnimTyping.stop();
		mAnimTyping.start();
		
        // hide the typing indicator after 5 seconds
        mHandler.sendEmptyMessageDelayed(5, 5000);  
        Log.i(TAG, "finished");
	}
	
	public void appendText(final String text) {
		final EditText editText = mEditText;
		final String newText = editText.getText().toString() + text;
		editText.setText(newText);
		// The cursor goes to the end: "hi" plus ":)" gives "hi:)" with the selection at 4.
		editText.setSelection(newText.length());
	}
	
}
