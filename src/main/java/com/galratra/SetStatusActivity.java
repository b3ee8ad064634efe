package com.galratra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

public class SetStatusActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "SetStatusActivity";
	
	public static final int[][] STATS_LIST = new int[][]{
		new int[]{R.string.status_available, R.string.status_away, R.string.status_busy}
	};
	private RadioButton[] mRadioButtonList;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_set_status);
		
		Crossing.applyTheme(this, 
				new int[]{R.id.bt_set_status_ok, R.id.bt_set_status_cancel}, 
				R.id.layout_total, 
				-1, 
				null, 
				new int[]{R.id.et_set_status_message}, 
				new int[]{R.id.title, R.id.rb_available, R.id.rb_away, R.id.rb_busy});
		
		this._bindView(this);
	}

	
	/**
	 * Get a reference of all the Views that are to be used.
	 */
	private void _bindView(SetStatusActivity ctx){
		// Three entries, one per status string; indexes 0, 1 and 2 must match the positions
		// returned by _getPosition.
		RadioButton[] rbList = new RadioButton[ STATS_LIST[0].length ];
		
		rbList[0] = (RadioButton) ctx.findViewById(R.id.rb_available);
		rbList[1] = (RadioButton) ctx.findViewById(R.id.rb_away);
		rbList[2] = (RadioButton) ctx.findViewById(R.id.rb_busy);
		
		mRadioButtonList = rbList;
		
		ctx.findViewById(R.id.bt_set_status_ok).setOnClickListener(ctx);
		ctx.findViewById(R.id.bt_set_status_cancel).setOnClickListener(ctx);
		
		this._refreshState();
	}
	
	
	/**
	 * Refresh the radio buttons and the status message from my current status.
	 * Closes the activity if the status can't be read.
	 */
	private void _refreshState(){
		IMWrap wrap = IMWrap.getInstance();
		if (wrap == null) this.finish();
		
		try {
			byte status = wrap.getMyStatus();
			// An unknown status gives -1 here, so the array lookup below throws and the catch
			// closes the activity.
			int position = _getPosition(status);
			
			mRadioButtonList[position].setChecked(true);
			
			String msg = wrap.getMyMessage();
			// A null or empty message leaves the field as laid out.
			if (msg != null && msg.length() > 0) {
				EditText text = (EditText) findViewById(R.id.et_set_status_message);
				text.setText(msg);
			}
		} catch (Exception e) {
			this.finish();
		}
	}
	
	
	/**
	 * Get the status code for the given radio button (Available, Away or Busy); Available by default.
	 * 
	 * @param viewId The id of the corresponding button
	 */
	private static byte _getStatus(int viewId){
		byte s;
		if(viewId == R.id.rb_available) s= Buddy.STATUS_AVAILABLE;
		else if(viewId == R.id.rb_away) s= Buddy.STATUS_AWAY;
		else if(viewId == R.id.rb_busy) s= Buddy.STATUS_BUSY;
		else s = Buddy.STATUS_AVAILABLE;
		return s;
	}
	
	
	/**
	 * Get position according to corresponding status(Available, Away or Busy), or -1 if unknown.
	 * 
	 * @param status The status code
	 */
	private static int _getPosition(byte status){
		int position=-1;
		if(status == Buddy.STATUS_AVAILABLE) position= 0;
		else if(status == Buddy.STATUS_AWAY) position= 1;
		else if(status == Buddy.STATUS_BUSY) position= 2;
		return position;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_set_status_ok:
			RadioGroup g = (RadioGroup) this.findViewById(R.id.rg_status);
			int id = g.getCheckedRadioButtonId();
			// If no button is checked, the id is -1 and the status falls back to Available.
			byte status = _getStatus(id);
			
			EditText edit = (EditText) this.findViewById(R.id.et_set_status_message);
			String msg = edit.getText().toString();
			_sendSetStatusIntent(status, msg);
			break;
		case R.id.bt_set_status_cancel:
			break;
		default:
			break;
		}
		// Every click closes the screen, including cancel and a send skipped for lack of
		// connection.
		this.finish();
	}
	
	
	/**
	 * Broadcast an intent asking to set my status and status message.
	 * 
	 * @param status My status
	 * @param msg My message
	 */
	private void _sendSetStatusIntent(byte status, String msg){
		IMWrap wrap = IMWrap.getInstance();
		if (wrap == null) {
			this.finish();
		} else if (!wrap.isConnectedReally()){
			// While not connected nothing is broadcast; only this 8000 notice is shown.
			Util.makeText(this, R.string.content_not_connected, 8000);
		} else {
			// The receiver must use the same action and extra keys.
			Intent intent = new Intent("ym.mz.stS");
			intent.putExtra("ym.mz.dt2", status);
			intent.putExtra("ym.mz.dt3", msg);
			this.sendBroadcast(intent);
			Util.makeText(this, R.string.setting_status);
		}
	}
	
	
	@Override
	protected void onStart() {
		Log.i(TAG, "SetStatusActivity's onStart() called!");
		super.onStart();
		
		// This runs on every return to the foreground, so it re-reads the current status; on first
		// launch it runs a second time, after onCreate.
		this._refreshState();
	}
	
}
