/*
 * Shows an incoming buddy authorization request and lets the user accept or reject it. The buddy
 * is parsed from the intent's first category; a missing or malformed value finishes the activity
 * at once. When the choose-contact screen is running, the answer goes straight to
 * IMWrap.authBuddy, and an accepted buddy not yet in the list opens AddContactActivity. Otherwise
 * acceptance opens ChooseContactActivity with the buddy, and rejection is broadcast as
 * "ym.mz.AMR". Every click finishes the activity.
 */
package com.galratra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.manager.NotifyMgr;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

import java.util.Iterator;
import java.util.Set;

public class AuthReqActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AuthReqActivity";

	private Buddy mBuddy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_auth_req);
		
        Crossing.applyTheme(this,
        		new int[]{R.id.bt_auth_yes, R.id.bt_auth_no},
        		R.id.layout_total, -1, null, null);
        
		Intent i = getIntent();
		
		Buddy buddy = null;
		
		// Only the first category from the iterator is read; it must split on "_%_" into exactly
		// three parts, e.g. "joe@x_%_Joe_%_hi" gives address "joe@x" and name "Joe". A name
		// containing "_%_" yields more parts and is rejected.
		Set<String> categories = i.getCategories();
		if (categories != null) {
			Iterator<String> iterator = categories.iterator();
			if (iterator.hasNext()) {
				String data = iterator.next();
				String[] array = data.split("_%_");
				if (array.length == 3) {
					String address = array[0];
					String name = array[1];
					buddy = new Buddy(address, name);
				}
			}
		}
		
		//判断是否为空
		if (buddy == null) {
			Log.e(TAG, "ERROR! Buddy shouldn't be null!");
			finish();
			return;
		}
		
		// The notification is cancelled only after the request has parsed successfully.
		NotifyMgr.cancelBuddyAuthReqNotification(this, buddy);
		
		mBuddy = buddy;
		_bindView(this);
	}
	
	/**
	 * 根据所得信息，绑定相应的view
	 * 包括buddy信息以及按钮相应事件
	 */
	private void _bindView(AuthReqActivity ctx) {
		TextView tv = (TextView) ctx.findViewById(R.id.tv_auth_req);
		tv.setText(getString(R.string.auth_text, mBuddy.getName() + "(" + mBuddy.getAddress() + ")"));
		
		ctx.findViewById(R.id.bt_auth_yes).setOnClickListener(ctx);
		ctx.findViewById(R.id.bt_auth_no).setOnClickListener(ctx);
	}

	@Override
	public void onClick(View view) {
		
		IMWrap wrap = IMWrap.getInstance();
		
		// Without an IMWrap instance, nothing is sent and the screen simply closes.
		if (wrap == null) {
			Log.i(TAG, "IMWrap.getInstance() is null!!");
			finish();
		} else {
			boolean isChooseContactRunning = wrap.isChooseContactActivityRunning();
			if (isChooseContactRunning) {
				//当好友选择界面处于活动状态时
				switch (view.getId()){
				//如果接受，则将该联系人加入好友列表，同时跳转到添加联系人页面
				case R.id.bt_auth_yes:
					wrap.authBuddy(mBuddy, true);
					//如果，好友可以添加的话
					if (!wrap.containsBuddyByAddress(mBuddy.getAddress())) {
						Intent intent = new Intent(this, AddContactActivity.class);
						intent.putExtra("ym.mz.dt", mBuddy);
						startActivity(intent);
					} else {
						//否则，提示用户该联系人已经在好友列表中
						Util.makeText(this, R.string.already_in_buddy_list, Toast.LENGTH_LONG);
					}
					break;
				case R.id.bt_auth_no:
					wrap.authBuddy(mBuddy, false);
					break;
				default:
					break;
				}
				
			} else {
				//当好友选择界面不处于活动状态时，打开一个好友选择界面
				switch (view.getId()){
				case R.id.bt_auth_yes:
					Intent i = new Intent(this, ChooseContactActivity.class);
					i.setAction("ym.mz.AMA");
					i.putExtra("ym.mz.dt", mBuddy);
					startActivity(i);
					break;
				case R.id.bt_auth_no:
					// a denial needs no contact list: the service sends it
					Intent reject = new Intent("ym.mz.AMR");
					reject.putExtra("ym.mz.dt", mBuddy.getAddress());
					sendBroadcast(reject);
					break;
				default:
					break;
				}
			}
			// Reached for every button id, so the request screen never stays open after a choice.
			finish();
		}
	}
}
