/*
 * Runs a chat screen hosted by a ListActivity. The constructor wires the shared IMWrap to a
 * ViewWrap and a ModuleManager and stores itself in a static field, so getInstance returns the
 * most recently built object. Choosing a buddy makes it current in IMWrap, queries that buddy's
 * notes from the provider, and installs a new MyCursorAdapter in place of the previous one,
 * closing the old cursor. showDialog builds dialogs by numeric id, including the copy dialog that
 * reads the text view MyCursorAdapter recorded on a click. Sending, nudging and emoticon insertion
 * go to ModuleManager, and sendEmail reruns the notes query to build a plain-text transcript.
 */
package com.obtanor.imeasy.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratra.AddContactActivity;
import com.galratra.Crossing;
import com.galratra.Option;
import com.galratra.R;
import com.galratra.provider.AimPad;
import com.obtanor.imeasy.dialog.DialogFactory;
import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.impl.ViewWrap;
import com.obtanor.imeasy.module.ModuleManager;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

/**
 * Manager of Instant Message Services
 */
public final class IMMgr {
	
	/*********************
	 * members
	 */
	private static final String TAG = "IMMgr";
    
	private final ListActivity mContext;
	private final IMWrap mWrap;
	
	private final ViewWrap mWrapView;
	private final ModuleManager mModuleManager;
	
	/***
	 * constructor
	 */
	private static IMMgr instance;
	public IMMgr(ListActivity context){
		// The static instance is overwritten on every construction and stays null until the first
		// one.
		instance = this;
		mContext = context;
		mWrap = IMWrap.getInstance();
		mWrapView = new ViewWrap(context, mWrap);
		
		// The ModuleManager must exist before the effects call below, because
		// setCurrentChatEffects forwards the value to it.
		mModuleManager = new ModuleManager(context, mWrap);
		
		/**
		 * set current effect
		 */
		setCurrentChatEffects(Option.getCurrentChatEffects());
	}
	
	public ModuleManager getModuleManager(){
		return mModuleManager;
	}
	/***
	 * Get Wrap view
	 * @return
	 */
	public ViewWrap getViewWrap(){
		return mWrapView;
	}

	/*****
	 * Get instance
	 * @return
	 */
	public static IMMgr getInstance(){
		return instance;
	}
	
	/*****
	 * set current chat effects
	 * @param effects
	 */
	public void setCurrentChatEffects(int effects){
		// The value is stored in Option and then pushed to the module manager; the constructor
		// passes Option's own stored value, so there it only syncs the module.
		Option.setCurrentChatEffects(effects);
		mModuleManager.setTextEffects(effects);
	}
	
	/**==================================================================================
	 * Set current session address or status
	 */
	public void setCurrentBuddyAddress(final Buddy buddy){
		// The message list is switched before the written view and header are refreshed. Any
		// exception is logged and swallowed, so a failure can leave the screen only partly
		// updated.
		try {
			switchViewToSession(buddy, 0);
			mModuleManager.refreshWrittenView();
			mWrapView.setCurrentBuddyNameAndStatus(buddy);
		}
		catch (Exception ex){
			Log.e(TAG, "Exception in setCurrentBuddyAddress()!!");
			ex.printStackTrace();
		}
	}

	public void setCurrentBuddyStatus(final Buddy buddy){
		mWrapView.setCurrentBuddyNameAndStatus(buddy);
	}

	
	/*========================================================================================
	 * Switch chat view, send/update contact status
	 */
	private MyCursorAdapter mAdapter;
	/**
	 * The column order fixes the indexes read elsewhere: getString(1) for the text, getInt(2) for
	 * the sender flag and getLong(3) for the timestamp, in both sendEmail and
	 * MyCursorAdapter.getView.
	 */
	private static final String[] PROJECTION = {
		"_id",		// 0
		"note",		// 1
		"myself",	// 2
		"created",	// 3
	};
	
	/***
	 * Switch the chat view to the given buddy's session
	 * @param buddy
	 * @param unread
	 */
	private void switchViewToSession(Buddy buddy, int unread){
		// The buddy is made current before the refresh, because flat-layout rows in
		// MyCursorAdapter read the sender name from IMWrap's current buddy.
		mWrap.setCurrentBuddy(buddy);
		_refreshView(buddy.getAddress());
		if (buddy.isUnread()){
			buddy.setIsUnread(false);
		}
	}
	
	/***
	 * Refresh view
	 */
	private void _refreshView(final String address){
		ListActivity ctx = mContext;
		final ContentResolver cr = ctx.getContentResolver();
		// Notes are matched by the buddy address's hashCode stored in the title column and sorted
		// oldest first. For example, a hash of -42 gives the selection "title=-42".
		Cursor cursor = cr.query(AimPad.Notes.CONTENT_URI, PROJECTION, "title=" + address.hashCode(), null, "created ASC");
		ctx.startManagingCursor(cursor);
		// Captured before mAdapter is replaced, so the previous cursor can be released after the
		// list switches over. On the first call it is null.
		final Cursor oldCursor = (mAdapter == null) ? null : mAdapter.getCursor();
		
		// The layout is chosen at each refresh, so a change to the bubble option shows only after
		// the next refresh.
		int rid = Option.isChatBubbleEnabled() ? 
								R.layout.sub_chat_view : R.layout.sub_chat_view_no_bubble;
		mAdapter = new MyCursorAdapter(ctx, 
										rid,
										cursor,
										new String[]{"note", "created"},
										new int[]   {android.R.id.text1, android.R.id.text2});
		
		ctx.setListAdapter(mAdapter);
		// The old cursor is closed only after setListAdapter, so the list is never bound to a
		// closed cursor.
		if (oldCursor != null) {
			ctx.stopManagingCursor(oldCursor);
			oldCursor.close();
		}
		mContext.findViewById(R.id.view_written_text).requestFocus();
	}
	/*===================================================================================
	 * Release
	 */
	/***
	 * Release resource
	 */
	public void release(){
	    try {
            // Errors are logged and swallowed, so release never throws to its caller.
            mModuleManager.clearAndSaveChatWritten();
        } catch (Exception e) {
            Log.e(TAG, "Throwable in IMMgr.release()!!!");
            e.printStackTrace();
        }
	}

	/***
     * Get current session which is selected
     * @return
     */
	public Buddy getCurrentBuddy(){
	    return mWrap.getCurrentBuddy();
	}
	
	/*===================================================================================
	 * Dialog Management
	 */
	
	/*****
	 * Show dialog
	 * @param ctx
	 * @param id
	 * @return
	 */
	public Dialog showDialog(final Context ctx, int id){
		// Ids without a case return null.
		Dialog dlg = null;
		switch(id){
		case 14:
			dlg = DialogFactory.produceSingleAlert(ctx, R.string.title_please_wait, 
					R.string.content_not_connected, Option.getThemeInfo(ctx).getStatus(Buddy.STATUS_OFFLINE));
			break;
		case 30:
			dlg = DialogFactory.produceAlert(ctx, R.string.title_need_wink, 
					R.string.need_wink, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts. A missing market handler is logged, and the
					// user gets no other feedback.
					if (which == DialogInterface.BUTTON_POSITIVE){
					    try {
					    	Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://search?q=com.lib.winks"));
							ctx.startActivity(intent);
					    } catch(ActivityNotFoundException ex){
					        Log.e(TAG, "market intent not found!!");
					    }
					}
				}});
			break;
		case 33:
			dlg = new AddEmotionDialog(ctx);
			break;
		case 36:
			dlg = new AlertDialog.Builder(ctx).setTitle(R.string.title_copy_all)
			  .setItems(R.array.copy_all, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						try {
							ClipboardManager cmgr = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
							// MyCursorAdapter.onClick sets this view before it shows dialog 36,
							// and it is null if nothing was clicked. The chosen item index is
							// ignored, so every item copies the full text of the last clicked
							// message.
							View textView = mAdapter.getClickedTextView();
							if (null != textView){
								cmgr.setText(((TextView) textView).getText());
							}
						}
						catch(Exception ex){
							Log.e(TAG, "ERROR in copy all");
							ex.printStackTrace();
						}
					}
			}).create();
			break;
		case 27:
			dlg = DialogFactory.produceAlert(ctx, R.string.title_add_contact, R.string.add_buddy,
					new DialogInterface.OnClickListener(){
						@Override	public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent result = new Intent(ctx, AddContactActivity.class);
								// The current buddy is read when the button is pressed, not when
								// the dialog is built.
								result.putExtra("ym.mz.dt", mWrap.getCurrentBuddy());
								ctx.startActivity(result);
							}
						}
				});
			break;
		case 35:
			dlg = DialogFactory.produceAlert(ctx, R.string.title_add_contact, R.string.add_buddy,
					new DialogInterface.OnClickListener(){
						@Override	public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent result = new Intent(ctx, AddContactActivity.class);
								result.putExtra("ym.mz.dt", IMWrap.getInstance().getCurrentBuddy());
								ctx.startActivity(result);
							}
						}
				});
			break;
		}
		
		return dlg;
		
	}
	
	/*===================================================================================
	 * Commands
	 */
	
	/*
	 * Send Message and refresh the view
	 */
	public void send(){
        mModuleManager.send();
    }
    /**
     * send a nudge message to contact
     */
    public void sendNudge(){
        mModuleManager.sendNudge();
    }
    /***
     * Send email
     */
    public void sendEmail(Activity ctx){
    	try {
    		// If no buddy is current, the resulting exception is caught below and the send-failed
    		// toast is shown.
    		final String name = mWrap.getCurrentBuddy().getName();	// remote name
    		
    		// get title
    		String title = ctx.getString(R.string.email_title, name);
    		
			// Uses the same selection and ordering as _refreshView, so the email lists the
			// messages shown on screen.
			Cursor cursor = ctx.getContentResolver().query(AimPad.Notes.CONTENT_URI, PROJECTION, 
					"title=" + mWrap.getCurrentBuddy().getAddress().hashCode(), 
					null, "created ASC");
			ctx.startManagingCursor(cursor);
			// An empty conversation sends nothing and shows no message.
			if (cursor.getCount() > 0){
				// initialize first
				cursor.moveToFirst();
				
				StringBuilder body = new StringBuilder();
				while(!cursor.isAfterLast()){
					// Each note becomes a sender line, a timestamp and the HTML-stripped text
					// followed by a blank line, for example "Me: [10:05]\nhello\n\n".
					final String txt = cursor.getString(1);
					boolean myself = cursor.getInt(2) == 1;
					
					//get time stamp
					long created = cursor.getLong(3);
					String timeStamp = Util.parseTime(mContext, created);
					
					if (myself){
						body.append("Me: ");
					}
					else{
						body.append(name).append(": ");
					}
					body.append("[").append(timeStamp).append("]\n");
					body.append(Util.stripHtml(txt)).append("\n\n");
					cursor.moveToNext();
				}
				
				Util.sendEmail(ctx, title, body.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR in sendEmail");
			Util.makeText(ctx, R.string.error_send_failed);
			e.printStackTrace();
		}
    }
    
    public void setOrientationAndRefreshView(int orientation){
    	// Rebuilding the adapter makes MyCursorAdapter read the current orientation again, which
    	// sets the message width.
    	_refreshView(mWrap.getCurrentBuddy().getAddress());
    }
    
    /**
     * remove the message in the status bar
     */
    public void removeStatusBarMsg(){
        mWrap.removeStatusBarMsg();
    }
	
    /*==================================================================================================
     * AddEmotionDialog
     */
    public static final int[] EMOTIONS_PREDEFINED = {
        R.raw.e1,    R.raw.e2,    R.raw.e3,    R.raw.e4,    R.raw.e5,    R.raw.e6,
        R.raw.e7,    R.raw.e8,    R.raw.e9,    R.raw.e10,   R.raw.e11,   R.raw.e12,
    };
    
    /**
     * Index-aligned with EMOTIONS_PREDEFINED, with twelve entries each. Tapping image i inserts
     * STR_SMILE[i].
     */
    public static final String[] STR_SMILE = {
    		":)", ":(", ":-O", ">:)", 
    		":-B", ":D", ":|", ";)",
    		":-*", ":((", "o:-)", ":->",
    };    
    /**
     * Shows the predefined emoticons in a grid. A tap appends the matching code to the written
     * text and dismisses the dialog.
     */
    class AddEmotionDialog extends Dialog{
    	private final ImageAdapter mAdapter;
    	public AddEmotionDialog(Context context) {
			super(context, R.style.Theme_Transparent);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			setContentView(R.layout.dialog_add_emotion);
			Crossing.applyTheme(this, null, R.id.gv_emotion, 
					-1, null, null);
			
			mAdapter = new ImageAdapter(context);
			_bindView(this);
		}
    	
    	private void _bindView(Dialog dialog){
    		GridView gridView = (GridView) dialog.findViewById(R.id.gv_emotion);
    	    gridView.setAdapter(mAdapter);
    	}
    	
    	public class ImageAdapter extends BaseAdapter implements View.OnClickListener{
        	private Context mContext;
        	/**
        	 * The count is fixed from the image array, so STR_SMILE must be at least as long.
        	 */
        	private final int mCount;
        	
        	public ImageAdapter(Context context){
        		mContext = context;
        		mCount = EMOTIONS_PREDEFINED.length;
        	}
        	
    		@Override
    		public int getCount() {
    			return mCount;
    		}

    		@Override
    		public Object getItem(int position) {
    			return null;
    		}

    		@Override
    		public long getItemId(int position) {
    			return position;
    		}
    		
    		@Override
    		public void onClick(View v) {
    			// The tag holds the adapter position and is refreshed on recycled views too, so a
    			// click always maps to the image currently shown.
    			int position = (Integer) v.getTag();
    			mModuleManager.appendText(STR_SMILE[position]);
    			AddEmotionDialog.this.dismiss();
    		}

    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    			ImageButton imageView;
    			// The click listener is attached only when a view is created; recycled buttons
    			// keep it.
    			if (convertView == null) {  // if it's not recycled, initialize some attributes
    				imageView = new ImageButton(mContext);
    				// The size is given in raw pixels, 75 by 75.
    				imageView.setLayoutParams(new AbsListView.LayoutParams(75, 75));
    				imageView.setAdjustViewBounds(false);
    				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    				imageView.setTag(position);
    				imageView.setOnClickListener(this);
    			} else {
    				imageView = (ImageButton) convertView;
    				imageView.setTag(position);
    			}
    			imageView.setImageResource(EMOTIONS_PREDEFINED[position]);
    			imageView.setContentDescription(STR_SMILE[position]);
    			return imageView;
    		}
        }
    }
}
