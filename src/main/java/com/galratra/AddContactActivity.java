/*
 * Lets the user type a buddy address, pick a group from a spinner and add that buddy through
 * IMWrap. onCreate wires the views and fills the group spinner from IMWrap's group names, and
 * mGroupSpItemSelLs keeps the chosen name in the static mCurSelGroupName. onStart registers
 * mReceiver, which re-runs updateConnectedClientList on login, logout and buddy-arrived
 * broadcasts, and pre-fills the address from a Buddy extra when connected. onClick validates the
 * address, refuses duplicates, adds the buddy and finishes. While mCurSelGroupName holds
 * "offline", adding is refused.
 */
package com.galratra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.manager.IMMgr;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

import java.util.ArrayList;
import java.util.List;

public class AddContactActivity extends Activity implements View.OnKeyListener, View.OnClickListener {
	/**
	 * A string resource id, not the text itself.
	 */
	public static final int CLIENT_TYPE = R.string.account_yahoo;
	private static final String TAG = "AddContactActivity";
	private EditText mBuddyAddressEditText;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Resource id of the hint shown in the address field, set again whenever the group list or
	 * connection state is refreshed.
	 */
	private static final int HINT_LIST = R.string.username_yahoo;
	/**
	 * Static, so the last chosen group outlives this activity instance; "offline" means no group
	 * is known yet, and onClick refuses to add while it holds.
	 */
	private static String mCurSelGroupName = "offline";
	/**
	 * Reset to false in every onStart; onClick pushes the current buddy to IMMgr only when it is
	 * true.
	 */
	private boolean mIsActive;
	/**
	 * Backing list for mAdapter; it starts with the account label, and updateConnectedClientList
	 * rebuilds mAdapter's contents from the connection state.
	 */
	private ArrayList<String> mConnectedClientList; 
	
	/**
	 * Rebuilds the group spinner from IMWrap on each selection and keeps the previously chosen
	 * group if it is still present, e.g. groups ["Friends","Family"] with mCurSelGroupName "Work"
	 * selects index 0 and sets the name to "Friends"; a null or empty list hides the spinner and
	 * resets to "offline".
	 */
	AdapterView.OnItemSelectedListener mSpinnerItemSelLs = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try{
				Spinner spinner = (Spinner)findViewById(R.id.spinner_add_group);
				List<String> groupNameList = IMWrap.getInstance().getGroupNameList();
				if(groupNameList != null){
					int nGroupListSize = groupNameList.size();
					if(nGroupListSize != 0){
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(AddContactActivity.this, android.R.layout.simple_spinner_item, groupNameList);
						adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
						spinner.setVisibility(View.VISIBLE);
						spinner.setAdapter(adapter);
						boolean bFound = false;
						for (int i = 0; i < nGroupListSize; i++){
							if (mCurSelGroupName.equals(adapter.getItem(i))){
								spinner.setSelection(i);
								bFound = true;
								break; 
							}
						}
						if(false == bFound){
							spinner.setSelection(0);
							mCurSelGroupName = adapter.getItem(0);
						}
					}
					else{
						Log.i(TAG, "selected  result is 0");
						spinner.setVisibility(View.GONE);
						mCurSelGroupName = "offline";
					}
				}
				else{
					Log.i(TAG, "selected  result is null");
					spinner.setVisibility(View.GONE);
					mCurSelGroupName = "offline";
				}
				mBuddyAddressEditText.setHint(HINT_LIST);
			}catch(Exception ex){
				Log.i(TAG, "OnItemSelectedListener exception is " + ex.getMessage());
			}
			
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {		
		}};
	/**
	 * Copies the selected label into mCurSelGroupName; an empty adapter leaves the previous value
	 * unchanged.
	 */
	AdapterView.OnItemSelectedListener mGroupSpItemSelLs = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				if (parent.getAdapter().getCount() != 0) {
					mCurSelGroupName = parent.getAdapter().getItem(position).toString();
				}
			} catch (Exception e) {
				Log.i(TAG, "exception is " + e.getMessage() );
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	/**
	 * The filter only admits three actions, so any delivered intent refreshes the connection
	 * state.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			Log.i(TAG, "receive intent!!!");
			String action = intent.getAction();
			if (action != null) {
				updateConnectedClientList();
			}
		}
	};
	private final IntentFilter mFilter = new IntentFilter();
	
	{
		mFilter.addAction("ym.mz.loginresult");
		mFilter.addAction("ym.mz.lgout");
		mFilter.addAction("ym.mz.buddyarrived");
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop; the two must stay paired, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mReceiver, mFilter);
		updateConnectedClientList();
		// Clears stale text first; the address is pre-filled only when the intent carries a Buddy
		// under "ym.mz.dt" and the connection is live.
		mBuddyAddressEditText.setText("");
		
		Intent i = getIntent();
		if (i != null){
			Buddy buddy = i.getParcelableExtra("ym.mz.dt");
			if (null != buddy && IMWrap.getInstance().isConnectedReally()) {
				mBuddyAddressEditText.setText(buddy.getAddress());
			}
		}
		mIsActive = false;
	}
	@Override
	public boolean onKey(View arg0, int keyCode, KeyEvent evt) {
		boolean handled = false;
		// Only the key-up of Enter acts as a press of the add button; key-down and other keys
		// return false so the EditText handles them normally.
		if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == evt.getAction()) {
			arg0.onKeyUp(keyCode, evt);
			onClick(findViewById(R.id.bt_add_buddy));
			handled = true;
		}
		return handled;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View view) {
		try {
			IMWrap w = IMWrap.getInstance();
			switch (view.getId()){
			case R.id.bt_add_buddy:
				Log.i(TAG, "add buddy clicked!");
				// Blocks adding until a real group name has been chosen or restored.
				if(mCurSelGroupName.equals("offline")){
					Util.makeText(AddContactActivity.this, "please wait for group list", Toast.LENGTH_LONG);
					break;
				}
				String address = mBuddyAddressEditText.getText().toString();
				if (isValidAddress(address)){
					// The duplicate check and addBuddy both use the value returned by
					// Util.getValidAddress, not the raw text.
					String buddyAddress = Util.getValidAddress(address);
					if(w.containsBuddyByAddress(buddyAddress))
						Util.makeText(this, R.string.already_in_buddy_list, Toast.LENGTH_LONG);
					else{
						Util.makeText(this, R.string.buddy_invited, Toast.LENGTH_LONG);
						w.addBuddy(buddyAddress, mCurSelGroupName);
						if (mIsActive){
							IMMgr imMgr = IMMgr.getInstance();
							if (imMgr != null){
								imMgr.setCurrentBuddyAddress(w.getCurrentBuddy());
							}
						}
						Log.i(TAG, "add buddy Over");
						// The screen closes only after a successful add; invalid or duplicate
						// addresses keep it open for correction.
						finish();
					}
				}
				else{
					//输入JID不合法
					Util.makeText(this, address+"invalid buddy address", Toast.LENGTH_LONG);
				}
				break;
			case R.id.bt_cancle_add_buddy:
				Log.i(TAG, "cancle add buddy clicked!");
				mBuddyAddressEditText.setText("cancle buddy clicked");
				finish();
				break;
			default:
				break;
			}
			// Runs after either button, including after finish() has been requested.
			mBuddyAddressEditText.requestFocus();
		} catch (Exception e) {
			// Any failure in the handler is logged and swallowed, so a click never crashes the
			// activity.
			Log.i(TAG, "OnClickListener exception is " + e.getMessage());
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact);
        
        Crossing.applyTheme(this,
        		new int[]{R.id.bt_add_buddy, R.id.bt_cancle_add_buddy},
        		R.id.layout_total, -1, null, new int[]{R.id.contact_add_et_buddy_address}, R.id.title);
        
		mConnectedClientList = new ArrayList<String>();  
		mConnectedClientList.clear();  
		mConnectedClientList.add(getString(R.string.account_yahoo));
		
		mAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, mConnectedClientList);
		EditText et = (EditText) this.findViewById(R.id.contact_add_et_buddy_address);
        et.setOnKeyListener(this);
        et.requestFocus();
        mBuddyAddressEditText = et;
        
        findViewById(R.id.bt_add_buddy).setOnClickListener(this);
        findViewById(R.id.bt_cancle_add_buddy).setOnClickListener(this);
        
        // Group names are copied into a new list, and a null list from IMWrap leaves the spinner
        // empty instead of failing.
        ArrayList<String> grpNameList = new ArrayList<String>();
        List<String> groupList = IMWrap.getInstance().getGroupNameList();
        if(groupList != null)
        	grpNameList.addAll(groupList);
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, grpNameList);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        Spinner groupSpinner = (Spinner) this.findViewById(R.id.spinner_add_group);
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(mGroupSpItemSelLs);
    }
    
    /**
     * True only for a non-empty string whose every character is an ASCII letter, digit, '.', '@',
     * '-' or '_'; e.g. "a.b@x-y" passes, while "a b" fails at the space. A null argument throws
     * NullPointerException.
     */
    public boolean isValidAddress(String s) { 
		int len;
		boolean bRet = false;
		char c;
		len = s.length();
		if (len == 0) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || (c == '.')) {
				bRet = true;
			} else if (c == '@' || c == '-' || c == '_') {
				bRet = true;
			} else {
				bRet = false;
				break;
			}
		}
		return bRet;
	}
    
	/**
	 * Clears mAdapter and re-adds the account label only while IMWrap reports a live connection;
	 * an empty result hides the group spinner, otherwise the hint is restored. The spinner is not
	 * made visible again here.
	 */
	private void updateConnectedClientList() {
		Log.i(TAG, "updateConnectedClientList in");
		try {
			IMWrap w = IMWrap.getInstance();
			mAdapter.clear();
			Spinner groupSpinner = (Spinner) this.findViewById(R.id.spinner_add_group);
			if (w.isConnectedReally()) {
				mAdapter.add(getString(R.string.account_yahoo));
			}
			if (mAdapter.isEmpty()){
				if(View.GONE != groupSpinner.getVisibility())
					groupSpinner.setVisibility(View.GONE);
			}else{
				mBuddyAddressEditText.setHint(HINT_LIST);
			}
		} catch (Exception e) {
			Log.i(TAG, "updateConnectedClientList exception is " + e.getMessage());
		}
		Log.i(TAG, "updateConnectedClientList out");
	}
}
