/*
 * Shows the instant-messaging contact list as an expandable list, with an account tab for signing
 * in, and keeps both in step with broadcasts from the IM wrapper. The receiver is registered in
 * onStart and unregistered in onStop, and it turns each broadcast action into an adapter rebuild,
 * a status-view update, a tab switch or a toast. ContactListAdapter keeps parallel lists of group
 * names and buddy lists, with an ongoing group at index 0 and an offline group last; it rebuilds
 * them from the wrapper's Group objects and patches them one buddy at a time. The context and
 * options menus record the selected buddy or group in static fields, and the rename, profile and
 * group-rename dialogs read those fields when they start. The account tab is inflated lazily from
 * a ViewStub, and its controls are set to match whether the wrapper is connected, waiting or
 * offline.
 */
package com.galratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;
import im.lib.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A single onClick in this activity handles the tab buttons, the login toggle and the status
 * button.
 */
public class ChooseContactActivity extends ExpandableListActivity implements
		View.OnClickListener {

	/**
	 * Status button on the account tab; it stays null until the account view is inflated and
	 * bound, so setStatusView checks it before use.
	 */
	private Button mStatusButton;

	private EditText mPasswordText;

	/**
	 * Login toggle whose checked state follows connected or waiting; it is set through
	 * enableLoginButton and handleWaitingView and stays null until the account stub is inflated.
	 */
	private ToggleButton mBtLogin;

	private EditText mUsernameText;

	/**
	 * The same ExpandableListView that getExpandableListView() returns, cached in bindButton;
	 * every refresh reattaches the adapter through this reference.
	 */
	private ExpandableListView mContactList;

	/**
	 * Replaced by a fresh adapter in onStart and on the reload broadcast, so code must read this
	 * field each time rather than keep its own reference.
	 */
	private ContactListAdapter mContactListAdapter;

	/**
	 * Editor for the activity's private preferences; it is created in onCreate and used by
	 * LicenseDialog to save acceptance.
	 */
	public SharedPreferences.Editor prefsEditor;

	/**
	 * Status image and avatar image on the account tab, found in _bindGroupButton; both stay null
	 * until then.
	 */
	private ImageView mIV;
	private ImageView mIVIcon;

	private static final String TAG = "ContactActivity";

	// menu items
	public static final int MENU_SELECT = 0;

	public static final int MENU_PROFILE = 1;

	public static final int MENU_END_CHAT = 2;

	public static final int MENU_RENAME = 3;

	public static final int MENU_REMOVE = 4;

	public static final int MENU_ADD = 5;

	public static final int MENU_RENAME_GROUP = 6;

	// activity request codes

	private static final int ACTIVITY_SETTINGS = 55;

	// contact tab or account tab
	private static boolean mIsInContactTab = false;

	// set to true once the contact list has been loaded into the adapter
	private boolean mIsFirstTimeRefreshed = false;

	// used in ContextMenu Selections
	private static Buddy mSelectedBuddy = null;

	/**
	 * Static, like mSelectedBuddy and mIsInContactTab, so the value is shared by every instance of
	 * this activity and is visible to the static RenameDialog; "" marks a buddy that is not in the
	 * buddy list.
	 */
	private static String mSelectedGroupName = null;

	/**
	 * Applied to the username and password fields in _bindConnTypeButton, so characters the
	 * platform's login filters reject are dropped while typing.
	 */
	private final InputFilter[] userFilter = { new LoginFilter.UsernameFilterGeneric() };

	private final InputFilter[] pwdFilter = { new LoginFilter.PasswordFilterGMail() };

	/**
	 * Obtained when the activity object is constructed, before onCreate; the service binding
	 * itself happens later in initActivity and is released in onDestroy.
	 */
	private final IMWrap mWrap = IMWrap.init(this);

	/**
	 * Called on the main thread for each action listed in mFilter. It is registered only between
	 * onStart and onStop, so broadcasts sent while the activity is stopped are missed, and onStart
	 * reloads the list instead.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("ym.mz.buddyarrived")) {
				Log.i(TAG, "got ACTION_BUDDY_LIST_ARRIVED intent!!!");

				// Once the adapter reports that the list has arrived, this action is ignored,
				// which also keeps addAndRebuild from taking its branch that marks buddies
				// offline.
				if (!mContactListAdapter.isContactListArrived()) {
					final List<Group> list = mWrap.getContactList();
					refreshAdapter(list, 0);
				}

			} else if (action.equals("ym.mz.bdupd")) {
				// A single buddy changed; the parcel is merged by addAndRebuild(Buddy) and the
				// list view is notified.
				final Buddy buddy = intent.getParcelableExtra("ym.mz.dt");
				refreshAdapter(buddy);
			} else if (action.equals("ym.mz.lgout")) {
				// On logout the adapter is shrunk first. If the account tab has been inflated
				// (layout_acc_stat exists), the status block is hidden, offline is shown, the
				// login toggle is unchecked and the fields are unlocked. Exceptions here are only
				// logged.
				try {
					reduceAdapter();
					final View v = findViewById(R.id.layout_acc_stat);
					if (v != null) {
						v.setVisibility(View.GONE);
						setStatusView(Buddy.STATUS_OFFLINE, null, null);
						mBtLogin.setChecked(false);
						enableUsernameText(false);
					}
					Util.makeText(ChooseContactActivity.this,
							getString(R.string.account_yahoo) + " "
									+ getString(R.string.logout), Toast.LENGTH_LONG);
				}
				catch (Exception e)
				{
					Log.e(TAG,"ERROR in logout..may caused by logout from contact tab(Nothin serious)");
				}
			} else if (action.equals("ym.mz.stacc")) {
				// Loads contacts once per start, because mIsFirstTimeRefreshed is reset in onStop.
				if (!mIsFirstTimeRefreshed) {
					mIsFirstTimeRefreshed = true;
					final List<Group> list = mWrap.getContactList();
					if (list != null)
						refreshAdapter(list, -1);
				}
				// The launching intent is handled once and then cleared with setIntent(null), so
				// later broadcasts of this action do not replay the same chat or authorization
				// request.
				Intent statsIntent = ChooseContactActivity.this.getIntent();
				_handleStatusIntent(statsIntent);
				ChooseContactActivity.this.setIntent(null);
				// On the account tab, a live connection moves the user to the contacts tab and no
				// connection keeps the account view. On the contacts tab the account view is
				// hidden.
				if (!mIsInContactTab) {
					if (IMWrap.getInstance().isConnected())
						showContactView(true);
					else
						_initAccountView(true);
				} else {
					_initAccountView(false);
				}

			} else if (action.equals("ym.mz.loginresult")) {
				// A successful login jumps from the account tab to contacts and resets the toggle;
				// on the contacts tab nothing changes. A failure message is toasted on the
				// contacts tab, or passed to handleLoginFailed on the account tab so the controls
				// are reset.
				final boolean loginSucceed = intent.getBooleanExtra(
						"ym.mz.tp", false);
				if (loginSucceed) {
					if (!mIsInContactTab)
					{
						showContactView(true);
						handleLoginSucceed();
					}
				} else {
					if (mIsInContactTab) {
						Util.makeText(ChooseContactActivity.this, intent
								.getStringExtra("ym.mz.dt2"), Toast.LENGTH_LONG);
					} else {
						handleLoginFailed(intent
								.getStringExtra("ym.mz.dt2"));
					}
				}
			} else if (action.equals("ym.mz.aRC")) {
				if (!mIsInContactTab) {

					// The status defaults to STATUS_AVAILABLE and a missing message becomes "", so
					// setStatusView always gets a message string. The icon bytes may still be
					// null, and then the avatar is left unchanged. This is applied only while the
					// account tab is showing.
					final byte status = intent.getByteExtra("ym.mz.dt",
							Buddy.STATUS_AVAILABLE);
					String msg = intent.getStringExtra("ym.mz.dt2");
					if (msg == null)
						msg = "";
					final byte[] iconData = intent
							.getByteArrayExtra("ym.mz.dt3");
					setStatusView(status, msg, iconData);
				}

			} else if (action.equals("ym.mz.AeM")) {
				final String msg = intent.getStringExtra("ym.mz.dt");
				if (msg != null) {
					Util.makeText(ChooseContactActivity.this, msg, Toast.LENGTH_LONG);
				}
			} else if (action.equals("ym.mz.rTl")) {
				// Full reload: a new adapter replaces the old one, and refreshAdapter with -1
				// takes the groups without conditions. Nothing happens when the wrapper has no
				// list yet.
				final List<Group> list = mWrap.getContactList();
				if (list != null) {
					mIsFirstTimeRefreshed = true;
					mContactListAdapter = new ContactListAdapter(
							ChooseContactActivity.this);
					refreshAdapter(list, -1);
				}
			}

		}

	};// mReceiver

	/**
	 * Actions the receiver accepts. This set must match the branches in onReceive, because an
	 * action left out here never reaches the receiver.
	 */
	private final IntentFilter mFilter;

	public ChooseContactActivity() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("ym.mz.bdupd");
		filter.addAction("ym.mz.lgout");
		filter.addAction("ym.mz.stacc");
		filter.addAction("ym.mz.loginresult");
		filter.addAction("ym.mz.buddyarrived");
		filter.addAction("ym.mz.aRC");
		filter.addAction("ym.mz.AeM");
		filter.addAction("ym.mz.rTl");
		mFilter = filter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Raising the UI thread's priority is attempted but optional; a failure is logged and
			// startup continues.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (Exception e) {

			Log.e(TAG, "Can't set priority!!!!~!~~!");
		}

		// show no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// initActivity calls setContentView, so it must run after requestWindowFeature, which the
		// platform refuses once content has been set.
		initActivity();

		// license dialog
		SharedPreferences prefs = getPreferences(0);
		prefsEditor = prefs.edit();

		// Until the license box has been ticked and accepted once, the license dialog opens on
		// every create.
		if (!prefs.getBoolean("LicenseAccepted", false)) {
			showDialog(DIALOG_LICENSE);
		}
	}

	private void initActivity() {
		// Options are set up before the theme is read, because the backgrounds, dividers and
		// indicator all come from Option.getThemeInfo.
		Option.initOption(this);
		setContentView(R.layout.choose_contact);

		final ThemeInfo info = Option.getThemeInfo(this);
		findViewById(R.id.iv_upper).setBackgroundDrawable(info.getSplitter());
		findViewById(R.id.layout_total).setBackgroundDrawable(
				info.getBackgroundForChoose());
		ExpandableListView list = getExpandableListView();
		list.setChildDivider(info.getDivider());
		list.setDivider(info.getGroupDivider());
		Drawable indicator = info.getIndicator();
		// A null indicator keeps the list's default group indicator.
		if (indicator != null)
			list.setGroupIndicator(indicator);

		// The adapter starts empty; refreshAdapter later fills it and attaches it to the list.
		mContactListAdapter = new ContactListAdapter(this);

		bindButton();

		// Starts the binding to the IM service; onDestroy releases it with unbindService.
		mWrap.bindService();

		View v = findViewById(R.id.bt_account_tab);
		v.setBackgroundDrawable(info.getTabAccount());
		v.setOnClickListener(this);
		v = findViewById(R.id.bt_contact_tab);
		v.setBackgroundDrawable(info.getTabContact());
		v.setOnClickListener(this);

		// Ad setup has its own try block, so a failure there is only logged and the rest of the
		// screen still works.
		_initAdView(info);
	}

	private void _initAdView(final ThemeInfo info) {
		try {
			final GoogleAdView adView = (GoogleAdView) findViewById(R.id.ad);

			final AdSenseSpec adSenseSpec = new AdSenseSpec(
					"YOUR_PUBLISHER_ID")
					.setCompanyName("Example Studio")
					.setAppName("Hi Yahoo")
					.setKeywords("mobile+chatting+application")
					.setChannel("YOUR_CHANNEL_ID")
					.setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
					.setColorBackground(info.getColorForAd())
					.setAdTestEnabled(false);
			adView.showAds(adSenseSpec);
		} catch (Exception e) {
			Log.e(TAG, "SERIOUS ERROR!!! EXCEPTION IN SHOWING AD!!!");
			e.printStackTrace();
		}
	}

	private void bindButton() {

		final ExpandableListView v = getExpandableListView();
		// Long presses on rows go to this activity's onCreateContextMenu.
		v.setOnCreateContextMenuListener(this);
		v.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Tapping a buddy row opens a chat with that buddy and consumes the click.
				selectBuddy(mContactListAdapter.getChild(
						groupPosition, childPosition));
				return true;
			}

		});

		mContactList = v;

	}

	/*
	 * Opens the chat activity for the given buddy
	 */
	private void selectBuddy(Buddy buddy) {

		final Intent intent = new Intent(ChooseContactActivity.this,
				GalraTra.class);
		// The chat activity gets this action with the buddy parcel under the same extra key that
		// the broadcasts use.
		intent.setAction("ym.mz.ANM");
		intent.putExtra("ym.mz.dt", buddy);
		startActivity(intent);
	}

	/* For Initial buddy list arrival */
	private void refreshAdapter(List<Group> groups, int connType) {

		try {
			// Expanded groups are saved by name before the rebuild, because inserting groups
			// shifts positions. For example, a group expanded at position 2 that moves to 3 is
			// expanded again at 3. Any exception is only logged.
			HashSet<String> strExpGroupNameList = getExpGroupNameList();
			mContactListAdapter.addAndRebuild(groups, connType);

			// The adapter is reattached rather than notified, so the view is rebuilt from the new
			// lists; expansion is restored right after.
			mContactList.setAdapter(mContactListAdapter);
			setListGroupExpanded(strExpGroupNameList);
		} catch (Exception e) {
			Log.e(TAG, "ERROR in refreshRosterAdapter()!!!" + e.getMessage());
			e.printStackTrace();
		}

	}

	private void refreshAdapter(Buddy buddy) {

		mContactListAdapter.addAndRebuild(buddy);
		try {
			// The cheap notify path is tried first. If it throws, the adapter is reattached and
			// expansion restored, as in the list overload.
			mContactListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			HashSet<String> strExpGroupNameList = getExpGroupNameList();
			mContactList.setAdapter(mContactListAdapter);
			setListGroupExpanded(strExpGroupNameList);
			Log.e(TAG, "ERROR in refreshAdapter(buddy) (might be normal)");
			e.printStackTrace();
		}

	}

	/*
	 * Record the expanded list-group. After notifyDataSetChange wouldnot lose
	 * expanded list info
	 */
	private HashSet<String> getExpGroupNameList() {
		// Collects names rather than positions, so the set still works after reordering; two
		// groups with the same name share one entry.
		HashSet<String> strExpGroupNameList = new HashSet<String>();
		for (int i = 0; i < mContactListAdapter.getGroupCount(); i++) {
			if (mContactList.isGroupExpanded(i)) {
				strExpGroupNameList.add(mContactListAdapter.getGroup(i));
			}
		}
		return strExpGroupNameList;

	}

	private void setListGroupExpanded(HashSet<String> needExpGroupNameList) {

		final int groupCount = mContactListAdapter.getGroupCount();

		for (int i = 0; i < groupCount; i++) {
			// Position 0, the ongoing group, is always expanded; others are expanded only if their
			// name was expanded before. For example, names {ongoing, A, B, offline} with saved {B}
			// expand positions 0 and 2.
			if (i == 0 || needExpGroupNameList.contains(mContactListAdapter.getGroup(i)))
				mContactList.expandGroup(i);
		}

	}

	/*
	 * assist for login out
	 */
	private void reduceAdapter() {

		boolean hasConnected =false;

		final IMWrap wrap = mWrap;
		if(wrap.isConnected())
			hasConnected=true;

		// When connected, reduceAndRebuild leaves only the ongoing and offline groups, both empty,
		// and expansion is restored. Otherwise reduceAll empties every list, so the view shows no
		// groups at all.
		if (hasConnected) {

			HashSet<String> strExpGroupNameList = getExpGroupNameList();
			mContactListAdapter.reduceAndRebuild();
			mContactList.setAdapter(mContactListAdapter);
			setListGroupExpanded(strExpGroupNameList);
		} else {
			mContactListAdapter.reduceAll();
			mContactList.setAdapter(mContactListAdapter);

		}

	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		try {
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			final int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			final int childPosition = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			// Child rows, where childPosition is not -1, get the buddy menu; group headers get at
			// most a rename-group item.
			if (childPosition != -1) {
				final Buddy buddy = mContactListAdapter.getChild(groupPosition,
						childPosition);
				mSelectedBuddy = buddy;

				boolean isStranger = false;

				// a buddy in the ongoing group that is not in the buddy list
				if (groupPosition == ContactListAdapter.GROUP_INDEX_ONGOING) {
					// In the ongoing group, a buddy whose address the wrapper does not hold is a
					// stranger: it gets "Add" instead of "Remove" and an empty selected group
					// name.
					if (!IMWrap.getInstance().containsBuddyByAddress(
							buddy.getAddress()))
						isStranger = true;

				}

				// The ongoing and offline groups are not real buddy groups, so the buddy's first
				// group name is used; elsewhere the row's own group is used. MENU_REMOVE passes
				// this name to removeBuddy. get(0) needs a non-stranger to belong to at least one
				// group.
				if (groupPosition == ContactListAdapter.GROUP_INDEX_ONGOING
						|| groupPosition == mContactListAdapter.getGroupCount() - 1) {
					if (!isStranger) {
						mSelectedGroupName = buddy.getGroups().get(0);
					} else {
						mSelectedGroupName = "";
					}

				} else {
					if (!isStranger) {
						mSelectedGroupName = mContactListAdapter
								.getGroup(groupPosition);
					} else {
						mSelectedGroupName = "";
					}

				}

				// The header shows the buddy's status icon from the theme and the buddy's name.
				// End conversation is added only for buddies marked active.
				menu.setHeaderIcon(Option.getThemeInfo(this).getStatus(
						buddy.getStatus()));
				menu.setHeaderTitle(buddy.getName());
				menu.add(0, MENU_SELECT, 0, R.string.select);

				if (buddy.isActive()) {
					menu.add(0, MENU_END_CHAT, 0, R.string.end_conversation);
				}
				menu.add(0, MENU_RENAME, 0, R.string.rename);

				menu.add(0, MENU_PROFILE, 0, R.string.profile);

				if (isStranger) {
					menu.add(0, MENU_ADD, 0, R.string.add_into_buddy_list);
				} else {
					menu.add(0, MENU_REMOVE, 0, R.string.remove);
				}

			} else if(groupPosition==ContactListAdapter.GROUP_INDEX_ONGOING || groupPosition == mContactListAdapter.getGroupCount() - 1)
			{

			}
			else {
				// Only real group headers reach here, because the ongoing and offline headers
				// build no menu. The header's name is saved for RenameGroupDialog.
				mSelectedGroupName = mContactListAdapter
						.getGroup(groupPosition);
				menu.add(0, MENU_RENAME_GROUP, 0, R.string.rename_group);
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR in onPopulateContextMenu!!! :" + e.getMessage());
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Positions are decoded again from the item's menu info. buddy stays null for group
		// headers, whose menu offers only MENU_RENAME_GROUP. Any exception is logged, and the
		// selection is still reported as handled.
		try {
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();
			final int groupPosition = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			final int childPosition = ExpandableListView
					.getPackedPositionChild(info.packedPosition);
			Buddy buddy = null;
			if (childPosition != -1)
				buddy = mContactListAdapter
						.getChild(groupPosition, childPosition);

			final int id = item.getItemId();
			if (id == MENU_REMOVE) {
				// remove
				mWrap.removeBuddy(buddy.getAddress(), mSelectedGroupName);
				// After removeBuddy, the buddy is dropped from every Group and the indexes are
				// rebuilt. Expansion is saved first so the setAdapter fallback can restore it.
				HashSet<String> strExpGroupNameList = getExpGroupNameList();
				mContactListAdapter.reduceAndRebuild(buddy);
				try {
					mContactListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					mContactList.setAdapter(mContactListAdapter);
					setListGroupExpanded(strExpGroupNameList);

				}

			} else if (id == MENU_RENAME) {
				showDialog(DIALOG_RENAME);
			} else if (id == MENU_SELECT) {
				selectBuddy(buddy);

			} else if (id == MENU_PROFILE) {
				showDialog(DIALOG_PROFILE);
			}

			else if (id == MENU_END_CHAT) {
				endChat(buddy);
			}

			else if (id == MENU_ADD) {
				final Intent intent = new Intent(ChooseContactActivity.this,
						AddContactActivity.class);
				intent.putExtra("ym.mz.dt", buddy);
				startActivity(intent);
			}

			else if (id == MENU_RENAME_GROUP) {
				showDialog(DIALOG_RENAME_GROUP);
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR in onContextItemSeledted()!!!:" + e.getMessage());
		}
		return true;

	}

	/**
	 * Clears the stored history, marks the buddy inactive in the wrapper and in the local object,
	 * removes it from the ongoing list by equality, then refreshes. refreshAdapter puts it back in
	 * the ongoing group only if it is still unread.
	 */
	private void endChat(Buddy buddy) {

		Crossing.clearHistory(this, buddy.getAddress());
		mWrap.setBuddyActive(buddy.getAddress(), false);

		buddy.setActive(false);
		// The adapter's lists are edited directly here; the list at index 0 is the ongoing group.
		final List<Buddy> activeList = mContactListAdapter.mGroupEntryList
				.get(ContactListAdapter.GROUP_INDEX_ONGOING);
		final int idx = activeList.indexOf(buddy);

		if (idx != -1)
			activeList.remove(idx);
		refreshAdapter(buddy);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart() registerReceiver!");

		// After a stop, mIsFirstTimeRefreshed is false, so returning to the activity rebuilds from
		// a fresh adapter if the wrapper already has a list. The receiver is registered after
		// this.
		if (!mIsFirstTimeRefreshed) {
			final List<Group> list = mWrap.getContactList();
			if (list != null) {
				mIsFirstTimeRefreshed = true;
				mContactListAdapter = new ContactListAdapter(this);
				refreshAdapter(list, -1);
			}
		}
		registerReceiver(mReceiver, mFilter);

		// On the account tab with the account view inflated, the controls are matched to the
		// wrapper. Connected shows the status, the message (the away message when away) and the
		// icon; waiting locks the form; otherwise the form is reset.
		if (!mIsInContactTab) {
			if (findViewById(R.id.layout_account) == null) {
			} else {
				final IMWrap wrap = mWrap;
				if (wrap.isConnected()) {

					handleLoginSucceed();
					String msg;
					if (wrap.getMyStatus() == Buddy.STATUS_AWAY)
						msg = wrap.getMyAwayMsg();
					else
						msg = wrap.getMyMessage();
					setStatusView(wrap.getMyStatus(), msg, wrap.getMyIcon());
				} else if (wrap.isWaiting()) {
					handleWaitingView();
				} else {
					handleLoginFailed(null);
				}

			}
		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// When settings return OK, the saved account and password are reloaded into the fields.
		// RESULT_FIRST_USER means the theme changed, and the activity finishes after a toast.
		// Failures are only logged.
		Log.i(TAG, "onActivityResult requestCode:" + requestCode
				+ " resultCode:" + resultCode);

		try{
		if (requestCode == ACTIVITY_SETTINGS) {
			if (resultCode == Activity.RESULT_OK) {
				mUsernameText.setText(Option.getAccount());
				mPasswordText.setText(Option.getPassword());
				Log.i(TAG, "reuslt set!!");
			} else if (resultCode == RESULT_FIRST_USER) {
				Log.i(TAG, "here!!!!!!!!!!!!!!!!!!!");
				Util.makeText(this, R.string.theme_set, Toast.LENGTH_LONG);
				finish();
			}
		}
		else if (requestCode == Crossing.ACTIVITY_ICON_SELECT && resultCode == RESULT_OK) {

			// An icon chosen in the picker is passed on to Crossing.setMyIcon.
			Crossing.setMyIcon(this,data);
		}
		}catch (Exception e) {
			Log.e(TAG, "Exception !! in onActivityResult");
		}

	}

	@Override
	protected void onStop() {
		// Unregistering matches the registration in onStart; resetting the flag makes the next
		// onStart reload the list.
		unregisterReceiver(mReceiver);
		mIsFirstTimeRefreshed = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			// Releases the service binding made in initActivity; this call and the superclass call
			// share one try block.
			mWrap.unbindService();
			super.onDestroy();
		} catch (Exception e) {
			Log.e(TAG, "ERROR in onDestroy()!!");
			e.printStackTrace();
		}

	}

	public void showContactView(final boolean isContactTab) {

		// true selects the contacts tab and false the account tab; nothing happens when the
		// requested tab is already current. _initAccountView takes the opposite meaning, where
		// true shows the account view.
		if (!isContactTab) {
			if (mIsInContactTab) {
				_initAccountView(true);
				mIsInContactTab = false;
			}
		} else {
			if (!mIsInContactTab) {
				_initAccountView(false);
				mIsInContactTab = true;

			}
		}

	}

	@Override
	public void onClick(final View v) {

		// Tab buttons return early. Of the remaining views, the login toggle runs login or logout,
		// and any other view opens the status screen.
		switch (v.getId()) {
		case R.id.bt_account_tab:
			showContactView(false);
			return;
		case R.id.bt_contact_tab:
			showContactView(true);
			return;
		}

		final IMWrap wrap = IMWrap.getInstance();
		boolean isLogin = false;

		switch (v.getId()) {

		case R.id.bt_login_yahoo:
			isLogin = true;
			break;

		default:
			break;
		}

		// The login toggle also logs out: when connected it logs out and clears the avatar;
		// otherwise it checks the form and starts a login.
		if (isLogin) {
			if (wrap.isConnected()) {
				Log.i(TAG, "login button clicked!! is connected!!!");

				wrap.logout();
				mIVIcon.setImageResource(R.drawable.transparent);
			} else {
				Log.i(TAG, "login button clicked!! not connected!!!");
				String username = mUsernameText.getText().toString();
				// The username is normalised by Util.getValidAddress and written back, so the
				// field shows what is sent. An empty username or password shows a toast, focuses
				// the field and unchecks the toggle, which the click had already checked.
				username = Util.getValidAddress(username);
				mUsernameText.setText(username);
				final String password = mPasswordText.getText().toString();

				if (username.length() == 0) {
					Util.makeText(this, "Invalid username", 2000);
					mUsernameText.requestFocus();
					((ToggleButton) v).setChecked(false);
					return;
				}
				if (password.length() == 0) {
					Util.makeText(this, "Invalid password", 2000);
					mPasswordText.requestFocus();
					((ToggleButton) v).setChecked(false);
					return;
				}
				// Credentials are saved before login. Then the keyboard is hidden and the form is
				// locked in the waiting state until a login result arrives.
				Option.setAccount(username);
				Option.setPassword(password);

				_showInputView(false);
				wrap.login(username, password);
				handleWaitingView();
			}
		} else {

			_startSetStatusActivity();

		}
	}

	private void _startSetStatusActivity() {
		final IMWrap wrap = mWrap;
		// The status screen opens only when isConnectedReally() holds; otherwise a not-connected
		// toast is shown.
		if (wrap.isConnectedReally()) {
			final Intent intent = new Intent(ChooseContactActivity.this,
					SetStatusActivity.class);
			startActivity(intent);
		} else {
			Util.makeText(this, R.string.content_not_connected, 8000);
		}
	}

	/**
	 * Waiting state: the toggle stays checked and shows "Wait...", it cannot be pressed or
	 * focused, and both credential fields are locked. enableLoginButton undoes this later.
	 */
	private void handleWaitingView() {
		final ToggleButton bt = mBtLogin;
		if (bt != null) {
			bt.setChecked(true);
			bt.setText("Wait...");
			bt.setEnabled(false);
			bt.setFocusable(false);
			enableUsernameText(true);

		}

	}

	private void _showInputView(final boolean shouldShow) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Shows the keyboard for the username field, or hides it using that field's window token;
		// hiding is skipped while the field is not bound.
		if (shouldShow) {// show

			imm.showSoftInput(mUsernameText, 0);

		} else if (mUsernameText != null) {
			imm.hideSoftInputFromWindow(mUsernameText.getWindowToken(), 0);
		}
	}

	@Override
	public void onNewIntent(final Intent intent) {
		Log.i(TAG, "on new intent!!!!!!!!!!!!!!");
		_handleStatusIntent(intent);
	}

	/**
	 * Handles a chat notification or an authorization request carried by an intent. The intent
	 * comes either through onNewIntent or as the launching intent when the stacc broadcast
	 * arrives. Exceptions are logged.
	 */
	private void _handleStatusIntent(final Intent intent) {
		if (intent != null) {
			try {
				String action = intent.getAction();

				if (action != null) {
					if (action.equals("ym.mz.ANM")) {
						showContactView(true);
						// A chat intent is forwarded unchanged to the chat activity only when a
						// category splits on "_%_" into exactly two parts. For example, "x_%_y"
						// gives 2 parts and is forwarded, while "x" gives 1 and is skipped. At
						// most one forward happens.
						Set<String> c = intent.getCategories();
						// forward the intent once a category of the form "x_%_y" is found
						for (String str : c) {
							String[] sp = str.split("_%_");
							if (sp.length == 2) {
								intent.setClass(ChooseContactActivity.this,
										GalraTra.class);
								ChooseContactActivity.this.startActivity(intent);
								return;
							}
						} // for
					} // if chat
					else if (action.equals("ym.mz.AMA")) {
						final Buddy buddy = intent
								.getParcelableExtra("ym.mz.dt");
						final IMWrap wrap = IMWrap.getInstance();

						// The request is accepted with authBuddy(buddy, true) before the list is
						// checked. An unknown address opens the add-contact screen with the buddy;
						// a known one only shows a toast.
						wrap.authBuddy(buddy, true);
						if (!wrap.containsBuddyByAddress(buddy.getAddress())) {
							Intent newIntent = new Intent(
									ChooseContactActivity.this,
									AddContactActivity.class);

							newIntent.putExtra("ym.mz.dt", buddy);
							ChooseContactActivity.this.startActivity(newIntent);
						} else {
							Util.makeText(ChooseContactActivity.this,
									R.string.already_in_buddy_list, Toast.LENGTH_LONG);
						}

					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	private void startAddContactActivity() {
		final IMWrap wrap = IMWrap.getInstance();
		// Adding contacts needs isConnectedReally(); a failure to start the screen is logged.
		if (wrap.isConnectedReally()) {
			final Intent intent = new Intent(ChooseContactActivity.this,
					AddContactActivity.class);

			try {
				ChooseContactActivity.this.startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		} else {
			Util.makeText(this, R.string.not_login, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Dialog ids for showDialog. The platform creates each dialog once through onCreateDialog and
	 * then reuses it, which is why the dialogs reload their state in onStart.
	 */
	private static final int DIALOG_RENAME = 20;

	private static final int DIALOG_PROFILE = 21;

	private static final int DIALOG_LICENSE = 28;

	private static final int DIALOG_DELETE_ACCOUNT = 29;

	private static final int DIALOG_RENAME_GROUP = 32;

	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog;
		// Chooses the dialog by id; an unknown id is logged and returns null.
		if (id == DIALOG_RENAME) {
			dialog = new RenameDialog(this, false);
		} else if (id == DIALOG_PROFILE) {
			dialog = new ProfileDialog(this);

		}

		else if (id == DIALOG_LICENSE) {
			dialog = new LicenseDialog(this);
		} else if (id == DIALOG_DELETE_ACCOUNT) {
			// Delete-account confirmation: "yes" clears both fields and the saved account and
			// password, "no" dismisses the dialog.
			final AlertDialog d = new AlertDialog.Builder(this).create();
			d.setTitle(R.string.account_delete);

			d.setButton(getString(R.string.opt_yes),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							mUsernameText.setText("");
							mPasswordText.setText("");
							Option.setAccount("");
							Option.setPassword("");
						}

					});
			d.setButton2(getString(R.string.opt_no),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							d.dismiss();
						}

					});

			dialog = d;
		}

		else if (id == DIALOG_RENAME_GROUP) {
			dialog = new RenameGroupDialog(this);
		}

		else {
			Log.e(TAG, "shouldn't be here!!!");

			dialog = null;
		}

		return dialog;
	}

	private void _initAccountView(final boolean showed) {

		final ThemeInfo info = Option.getThemeInfo(this);
		final int tabColor = info.getColorForTab();

		View v = findViewById(R.id.layout_account);
		// The current tab's toggle is checked and disabled, and the other is unchecked and
		// enabled, so only the inactive tab can be tapped.
		ToggleButton tb = (ToggleButton) findViewById(R.id.bt_contact_tab);
		tb.setChecked(!showed);
		tb.setEnabled(showed);
		tb.setTextColor(tabColor);
		tb = (ToggleButton) findViewById(R.id.bt_account_tab);
		tb.setChecked(showed);
		tb.setEnabled(!showed);
		tb.setTextColor(tabColor);

		if (showed) {
			// On first display the account layout is inflated from its ViewStub and then bound;
			// later calls find layout_account and skip this.
			if (v == null) {
				final ViewStub stub = (ViewStub) findViewById(R.id.stub_account);
				stub.inflate();
				v = findViewById(R.id.layout_account);

				_bindAccountView(info);

			}

			final IMWrap wrap = IMWrap.getInstance();
			final boolean bWrapIsConnected = wrap.isConnected();
			// Connected: the status block is visible with the current status, message and icon,
			// the toggle is checked and the fields are locked. Waiting: the status is hidden and
			// the toggle is frozen on "Wait...". Otherwise: the status is hidden, the toggle is
			// unchecked and the fields are editable.
			if (bWrapIsConnected) {
				findViewById(R.id.layout_acc_stat).setVisibility(View.VISIBLE);
				String msg;
				if (wrap.getMyStatus() == Buddy.STATUS_AWAY)
					msg = wrap.getMyAwayMsg();
				else
					msg = wrap.getMyMessage();

				setStatusView(wrap.getMyStatus(), msg, wrap.getMyIcon());

				enableLoginButton(bWrapIsConnected);
				enableUsernameText(true);
			} else if (wrap.isWaiting()) {
				findViewById(R.id.layout_acc_stat).setVisibility(View.GONE);

				final ToggleButton vv = mBtLogin;
				vv.setChecked(true);
				vv.setText("Wait...");
				vv.setEnabled(false);
				vv.setFocusable(false);
				enableUsernameText(true);
			} else {
				findViewById(R.id.layout_acc_stat).setVisibility(View.GONE);
				enableLoginButton(bWrapIsConnected);
				enableUsernameText(false);
			}

			v.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_contact).setVisibility(View.INVISIBLE);

			// Showing the account view raises the keyboard for the username field; leaving it
			// hides the keyboard.
			_showInputView(true);
		} else {
			if (v != null) {
				v.setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_contact).setVisibility(View.VISIBLE);
			}
			_showInputView(false);

		}

	}

	/**
	 * Binds the views of the single account: the login button background, the status images, and
	 * the credential fields and buttons.
	 */
	private void _bindAccountView(final ThemeInfo info) {

		findViewById(R.id.bt_login_yahoo).setBackgroundDrawable(
				info.getButtonLogin());

		_bindGroupButton(-1, R.id.choose_acc_layout_yahoo, R.id.iv_yahoo,
				R.id.iv_yahoo_icon, info);

		_bindConnTypeButton(R.id.et_username_yahoo, R.id.et_password_yahoo,
				R.id.bt_login_yahoo, R.id.bt_choose_account_status_yahoo, info);

	}

	private void _bindGroupButton(final int btGroupId, final int layoutId,
			final int ivId, final int iconId, final ThemeInfo info) {

		// Makes the account panel visible with the theme's login background and stores the two
		// image views that setStatusView draws into.
		View v = findViewById(layoutId);
		v.setVisibility(View.VISIBLE);
		v.setBackgroundDrawable(info.getBackgroundForLogin());

		mIV = (ImageView) findViewById(ivId);

		mIVIcon = (ImageView) findViewById(iconId);

	}

	private void _bindConnTypeButton(final int usernameId, final int pwdId,
			final int btLoginId, final int btStatusId, final ThemeInfo info) {

		// The login toggle and the status button both send clicks to this activity's onClick. The
		// fields are filled from the saved Option values and are locked if already connected.
		ToggleButton v = (ToggleButton) findViewById(btLoginId);
		mBtLogin = v;
		v.setOnClickListener(this);
		final IMWrap wrap = IMWrap.getInstance();
		final boolean isConnected = wrap.isConnected();

		Drawable d = info.getEditText();

		EditText etAcc = (EditText) findViewById(usernameId);
		etAcc.setFilters(userFilter);
		etAcc.setText(Option.getAccount());
		mUsernameText = etAcc;
		EditText etPSW = (EditText) findViewById(pwdId);
		etPSW.setFilters(pwdFilter);
		etPSW.setText(Option.getPassword());
		mPasswordText = etPSW;

		// Theme backgrounds are applied only when the theme supplies them; otherwise the layout
		// defaults stay.
		if (d != null) {
			etAcc.setBackgroundDrawable(d);
			etPSW.setBackgroundDrawable(info.getEditText());
		}
		Button bt = (Button) findViewById(btStatusId);
		bt.setOnClickListener(this);
		bt.setTextColor(info.getColorForText());
		mStatusButton = bt;
		d = info.getButton();
		if (d != null)
			bt.setBackgroundDrawable(d);

		enableUsernameText(isConnected);
	}

	/**
	 * Success and failure both reset the toggle through enableLoginButton; failure also unlocks
	 * the fields and shows a toast for a non-empty message.
	 */
	private void handleLoginSucceed() {

		Log.i(TAG, "into handle Login succeed!!!");
		enableLoginButton(true);

	}

	private void handleLoginFailed(final String message) {
		if (message != null && message.length() > 0)
			Util.makeText(this, message, Toast.LENGTH_LONG);
		enableLoginButton(false);
		enableUsernameText(false);
	}

	/**
	 * The argument becomes the toggle's checked state, and the toggle is made enabled and
	 * focusable again, undoing handleWaitingView. A null toggle, before the account tab is
	 * inflated, is skipped.
	 */
	private void enableLoginButton(final boolean connected) {

		ToggleButton tbt = mBtLogin;
		if (tbt != null) {
			tbt.setChecked(connected);
			tbt.setEnabled(true);
			tbt.setFocusable(true);
		}

	}

	/**
	 * For an offline status the button text is left unchanged; otherwise a non-empty message is
	 * shown in place of the status name. The status image always follows status. The avatar is
	 * redrawn only when icon bytes are given, and a decoding exception hides it.
	 */
	public synchronized void setStatusView(final byte status,
			final String msg, final byte[] iconData) {
		Log.i(TAG, "setStatusView: msg:" + msg + " status:" + status);

		if (mStatusButton != null && status != Buddy.STATUS_OFFLINE) {
			if (msg != null && msg.length() > 0)
				mStatusButton.setText(msg);
			else
				mStatusButton.setText(Util._getStatusStringId(status));
		}

		if (mIV != null)
			mIV.setBackgroundDrawable(Option.getThemeInfo(this).getStatus(
					status));

		if (iconData != null) {
			final ImageView ivIcon = mIVIcon;
			if (ivIcon != null) {
				try {
					final Bitmap bt = BitmapFactory.decodeByteArray(iconData,
							0, iconData.length);
					ivIcon.setImageBitmap(bt);
				} catch (Exception e) {
					ivIcon.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * The argument locks the fields: true disables editing and focus on both username and
	 * password, and false enables them. Only the username reference is null-checked, because both
	 * fields are bound together.
	 */
	private void enableUsernameText(final boolean connected) {

		EditText etAcc = mUsernameText;
		if (etAcc != null) {
			EditText etPsw = mPasswordText;
			etAcc.setEnabled(!connected);
			etAcc.setFocusable(!connected);
			etAcc.setFocusableInTouchMode(!connected);
			etPsw.setEnabled(!connected);
			etPsw.setFocusable(!connected);
			etPsw.setFocusableInTouchMode(!connected);
		}
	}

	// ------------------ MENU ---------------------
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs before each display of the menu, so it rebuilds the menu from scratch and picks the
		// online or offline layout from the current connection.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();

		final IMWrap wrap = IMWrap.getInstance();
		final boolean connected = wrap.isConnected();
		if (connected) {
			inflater.inflate(R.menu.choose_contact, menu);
		} else {

			inflater.inflate(R.menu.choose_contact_offline, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_add_contact:
			startAddContactActivity();
			return true;
		case R.id.menu_set_status:
			_startSetStatusActivity();
			return true;

		case R.id.menu_sign_out:
			final IMWrap wrap = IMWrap.getInstance();
			wrap.logout();
			return true;

		case R.id.menu_my_profile:
			// Clearing the selected buddy makes ProfileDialog show the user's own profile.
			mSelectedBuddy = null;
			showDialog(DIALOG_PROFILE);
			return true;

		case R.id.menu_more_apps:
			Crossing.showMoreApps(this);
			return true;

		case R.id.menu_settings:
			final Intent iMode = new Intent(ChooseContactActivity.this,
					SettingsActivity.class);
			startActivityForResult(iMode, ACTIVITY_SETTINGS);
			return true;

		case R.id.menu_sign_in:
			// Switches to the account tab, then runs the same path as a tap on the login toggle.
			showContactView(false);
			onClick(mBtLogin);
			return true;

		case R.id.menu_delete_account:
			// Delete is refused with a toast while waiting and does nothing while connected. When
			// offline it opens the confirmation only if a username is filled in.
			if (IMWrap.getInstance().isWaiting()) {
				Util.makeText(this, getString(R.string.please_wait), Toast.LENGTH_LONG);
			} else {
				if (!IMWrap.getInstance().isConnected()) {
					showContactView(false);

					if (mUsernameText.getText().length() > 0)
						showDialog(DIALOG_DELETE_ACCOUNT);
				}
			}
			return true;

		}

		return false;
	}

	/**
	 * Group positions are: 0 for the ongoing group, then the buddy groups in arrival order, and
	 * last the offline group. mGroupNameList and mGroupEntryList are parallel, index for index,
	 * and mGroupIndexMap maps each name to that index.
	 */
	private final class ContactListAdapter extends BaseExpandableListAdapter {

		/**
		 * Set once a list from a connected session has been taken in, and cleared by reduceAll and
		 * reduceAndRebuild; it decides which branch addAndRebuild(groups, connType) takes.
		 */
		private boolean mContactListArrived = false;

		private static final int GROUP_INDEX_ONGOING = 0;

		private final List<String> mGroupNameList = new ArrayList<String>();

		private final List<List<Buddy>> mGroupEntryList = new ArrayList<List<Buddy>>();

		/**
		 * The wrapper's Group objects as received. Group totals and member additions use these,
		 * while the display lists hold only online buddies.
		 */
		private final List<Group> mGroups = new ArrayList<Group>();

		/**
		 * On a first build this list is also placed as the last entry of mGroupEntryList, so
		 * changes to it show directly in the offline group.
		 */
		private final List<Buddy> mOfflineBuddyList = new ArrayList<Buddy>();

		private final HashMap<String, Integer> mGroupIndexMap = new HashMap<String, Integer>();

		private final Context mContext;

		private final LayoutInflater mInflater;

		private final int COLOR_TXT;

		private final int COLOR_TXT_2;

		private final String STR_NEW;

		public boolean isContactListArrived() {
			return mContactListArrived;
		}

		/**
		 * Theme colors and the "new" suffix are read only here, so a theme change needs a new
		 * adapter.
		 */
		public ContactListAdapter(final Context context) {

			mContext = context;
			mInflater = LayoutInflater.from(context);
			final ThemeInfo info = Option.getThemeInfo(context);
			COLOR_TXT = info.getColorForText();
			COLOR_TXT_2 = info.getColorForTextSecondLine();
			STR_NEW = context.getString(R.string.new_msg);
		}

		/**
		 * Empties every index, leaving zero groups, and clears the arrival flag.
		 */
		public void reduceAll() {
			mContactListArrived = false;
			mGroupNameList.clear();
			mGroupEntryList.clear();

			mGroups.clear();
			mOfflineBuddyList.clear();
			mGroupIndexMap.clear();
		}

		public void addAndRebuild(List<Group> groups, int connType) {
			// connType -1 always takes the groups and marks arrival only when connected. Any other
			// value takes them only before arrival; after arrival it instead turns every online
			// buddy offline through addAndRebuild(Buddy).
			if (connType == -1) {
				if (IMWrap.getInstance().isConnected())
					mContactListArrived = true;
				mGroups.addAll(groups);
				rebuildGroups(groups);
			} else if (!mContactListArrived) {
				mContactListArrived = true;
				mGroups.addAll(groups);
				rebuildGroups(groups);
			} else // reduce
			{
				for (List<Buddy> list : mGroupEntryList) {
					for (Buddy b : list) {
						if (b.isOnline()) {
							b.setStatus(Buddy.STATUS_OFFLINE);
							addAndRebuild(b);
						}
					}

				}
			}
		}

		/**
		 * Merges one buddy update. A buddy found in the offline list that is now online moves into
		 * its groups. An offline update moves the buddy out of every buddy group into the offline
		 * list, or adds it there if it was in none. Any other online buddy is added to or updated
		 * in each of its groups. Unread buddies are then placed in the ongoing group.
		 */
		public void addAndRebuild(Buddy buddy) {
			boolean found = false;

			// check offline list
			List<Buddy> offlineBuddyList = mOfflineBuddyList;

			int n = offlineBuddyList.indexOf(buddy);
			if (n != -1) {
				found = true;

				// The stored object is kept and given the new status, name, custom status and
				// icon. It is then added to each of its groups that appear in the list, and each
				// such group is re-sorted.
				if (buddy.isOnline()) { // move from offline->other group
					final Buddy removedBuddy = offlineBuddyList.remove(n);
					removedBuddy.setStatus(buddy.getStatus());
					removedBuddy.setName(buddy.getName());
					removedBuddy.setStrCustomStatus(buddy.getStrCustomStatus());

					removedBuddy.setIcon(buddy.getIcon());
					final List<String> grpList = removedBuddy.getGroups();

					for (String groupName : grpList) {
						int k = mGroupNameList.indexOf(groupName);
						if (k != -1) {
							List<Buddy> m = mGroupEntryList.get(k);
							if (!m.contains(removedBuddy)) {
								m.add(removedBuddy);
								Collections.sort(m, Crossing.COMPARATOR);
							}
						}
					}
				}
			} else {

				if (!buddy.isOnline()) {// online -> offline, check all list (do
										// not check active list)
					final int last = mGroupEntryList.size();

					// Starts at 1 so the ongoing group keeps the buddy. A match is removed from
					// each buddy group, but it is added to the offline list only once.
					for (int i = 1; i < last; i++) {
						List<Buddy> buddyList = mGroupEntryList.get(i);
						n = buddyList.indexOf(buddy);
						if (n != -1) {
							found = true;
							final Buddy removedBuddy = buddyList.remove(n);
							if (!offlineBuddyList.contains(removedBuddy)) {
								removedBuddy.setStatus(buddy.getStatus());
								offlineBuddyList.add(removedBuddy);
								Collections.sort(offlineBuddyList,
										Crossing.COMPARATOR);
							}
						}

					}

					// A buddy that was in no list is added to the offline list and registered as a
					// member of each matching Group, so group totals count it.
					if (!found) {
						// offline buddy not yet in any list
						offlineBuddyList.add(buddy);
						Collections.sort(offlineBuddyList, Crossing.COMPARATOR);
						final List<String> grpList = buddy.getGroups();
						final List<Group> groups = mGroups;
						for (String grpName : grpList) {
							for (Group grp : groups) {
								if (grp.getName().equals(grpName)) {
									grp.addMember(buddy);
									break;
								}
							}
						}
						found = true;
					}

				}

			}
			int idx;
			// Reached only by an online buddy that is not in the offline list. In each of its
			// groups shown in the list, a new buddy is inserted and sorted, while an existing one
			// has its fields updated in place. The matching Group gains the buddy unless it
			// already holds it.
			if (!found)/* online buddy not in the offline list */{
				final List<String> grpList = buddy.getGroups();
				for (String groupName : grpList) {
					int k = mGroupNameList.indexOf(groupName);
					if (k != -1) {
						if (buddy.isOnline()) {
							final List<Buddy> list = mGroupEntryList.get(k);
							final int index = list.indexOf(buddy);
							if (index == -1) {
								list.add(buddy);
								Collections.sort(mGroupEntryList.get(k),
										Crossing.COMPARATOR);

							} else {
								final Buddy bd = list.get(index);
								bd.setStatus(buddy.getStatus());
								bd.setName(buddy.getName());
								bd.setStrCustomStatus(buddy.getStrCustomStatus());

								bd.setIcon(buddy.getIcon());
							}

						} else if (!offlineBuddyList.contains(buddy)) {
							offlineBuddyList.add(buddy);
							Collections.sort(offlineBuddyList,
									Crossing.COMPARATOR);
						}

						final List<Group> groups = mGroups;
						boolean containsInGroup = false;
						idx = -1;
						for (int i = 0, size = groups.size(); i < size; i++) {
							final Group grp = groups.get(i);
							if (grp.getName().equals(groupName)) {
								final List<Buddy> buddyList = grp
										.getBuddyList();
								if (buddyList.contains(buddy)) {
									containsInGroup = true;
									break;
								} else {
									idx = i;
									break;
								}
							}
						}

						if (!containsInGroup && idx != -1)
							groups.get(idx).addMember(buddy);

					}
				}

			}

			// Unread buddies join the ongoing group, sorted by the active comparator; an existing
			// entry is only flagged unread and re-sorted. This is skipped when no groups exist
			// yet.
			if (buddy.isUnread() && mGroupEntryList.size() > 0) {
				List<Buddy> list = mGroupEntryList
						.get(ContactListAdapter.GROUP_INDEX_ONGOING);
				idx = list.indexOf(buddy);
				if (idx == -1) {
					list.add(buddy);
					Collections.sort(list, Crossing.COMPARATOR_ACTIVE);
				} else {
					Buddy buddyOld = list.get(idx);
					if (!buddyOld.isUnread()) {
						buddyOld.setIsUnread(true);
						Collections.sort(list, Crossing.COMPARATOR_ACTIVE);
					}

				}
			}

		}

		/**
		 * Logout reduction: both branches put every index in the removal list, so all Groups are
		 * dropped. Rebuilding from the empty list leaves just the empty ongoing and offline
		 * groups.
		 */
		public void reduceAndRebuild() {

			mContactListArrived = false;
			// logout reduce
			final List<Group> groups = mGroups;
			final int size = groups.size();
			ArrayList<Integer> list = new ArrayList<Integer>();

			Group g;
			List<Buddy> buddyList;
			for (int i = 0; i < size; i++) {
				g = groups.get(i);
				buddyList = g.getBuddyList();
				if (buddyList.size() > 0) {

					list.add(i);
				} else {
					list.add(i);
				}
			}

			// Each removal shifts later groups down by one, so the k-th stored index is lowered by
			// k; for indexes 0, 1 and 2 this removes at 0, 0 and 0. Integer minus int gives an
			// int, which selects removal by position.
			int k = 0;
			for (Integer i : list)
			{
				groups.remove(i-(k++));
			}

			// clear all indexes before rebuilding

			mGroupNameList.clear();
			mGroupEntryList.clear();

			mOfflineBuddyList.clear();
			mGroupIndexMap.clear();

			rebuildGroups(groups);
		}

		/**
		 * Removes the buddy from every Group that holds it, then rebuilds all display lists from
		 * the remaining Groups.
		 */
		public void reduceAndRebuild(Buddy buddy) {
			final List<Group> groups = mGroups;
			final int size = groups.size();

			Group g;
			List<Buddy> buddyList;
			for (int i = 0; i < size; i++) {
				g = groups.get(i);
				buddyList = g.getBuddyList();
				if (buddyList.contains(buddy)) {
					buddyList.remove(buddy);
				}
			}

			// clear all indexes before rebuilding

			mGroupNameList.clear();
			mGroupEntryList.clear();

			mOfflineBuddyList.clear();
			mGroupIndexMap.clear();

			rebuildGroups(groups);
		}

		public List<String> getGroupNameList() {
			return mGroupNameList;
		}

		// ---------------------------------------------------------------------------
		// *************************For child********************************
		// ---------------------------------------------------------------------------
		public Buddy getChild(final int groupPosition, final int childPosition) {

			// Positions index straight into the display lists, so a position out of range throws.
			return mGroupEntryList.get(groupPosition).get(childPosition);
		}

		/**
		 * Child ids and group ids are simply their positions.
		 */
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(final int groupPosition) {
			return mGroupEntryList.get(groupPosition).size();
		}

		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				View convertView, final ViewGroup parent) {
			Crossing.TwoViewHolder holder;
			// Each row is inflated once and reuses a holder stored in the view's tag; text colors
			// are set only when the row is inflated.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.two_line_list_item,
						null);
				holder = new Crossing.TwoViewHolder();
				holder.text1 = (TextView) convertView
						.findViewById(R.id.buddy_name_text1);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.buddy_name_text2);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.buddy_clinet_type_icon);
				holder.icon2 = (ImageView) convertView
						.findViewById(R.id.buddy_clinet_type_icon2);
				holder.text1.setTextColor(COLOR_TXT);
				holder.text2.setTextColor(COLOR_TXT_2);

				convertView.setTag(holder);
			} else {
				holder = (Crossing.TwoViewHolder) convertView.getTag();
			}

			final Buddy buddy = mGroupEntryList.get(groupPosition).get(
					childPosition);
			final String msg = buddy.getStrCustomStatus();
			// Unread rows are bold with the "new" suffix appended; String.valueOf turns a null
			// name into "null" rather than failing.
			if (buddy.isUnread()) {

				holder.text1.setTypeface(Typeface.DEFAULT_BOLD);
				holder.text1
						.setText(new StringBuilder(String.valueOf(buddy.getName())).append(
								STR_NEW).toString());

			} else {
				holder.text1.setTypeface(Typeface.DEFAULT);
				holder.text1.setText(buddy.getName());
			}

			final byte status = buddy.getStatus();

			// Second line: "offline" for an offline buddy, else the custom message if it is
			// non-empty, else the status name.
			if (status == Buddy.STATUS_OFFLINE) {
				holder.text2.setText(R.string.offline);
			} else if (msg != null && msg.length() != 0) {
				holder.text2.setText(msg);
			} else {
				holder.text2.setText(Util._getStatusStringId(status));
			}

			final ThemeInfo info = Option.getThemeInfo(mContext);
			holder.icon.setImageDrawable(info.getStatus(status));

			// A decoding exception falls back to a transparent image; a missing icon uses the
			// theme's unknown avatar.
			byte[] iconData = buddy.getIcon();
			if (iconData != null) {
				try {
					holder.icon2.setImageBitmap(BitmapFactory.decodeByteArray(
							iconData, 0, iconData.length));
				} catch (Exception e) {
					Log.i(TAG,"exception in set buddy icon in get child view!"+e.getMessage());
					holder.icon2.setImageResource(R.drawable.transparent);
				}
			} else
				holder.icon2.setImageDrawable(info.getAvatarUnknown());

			return convertView;
		}

		// ---------------------------------------------------------------------------
		// *************************for group********************************
		// ---------------------------------------------------------------------------
		public String getGroup(final int groupPosition) {

			return mGroupNameList.get(groupPosition);
		}

		public int getGroupCount() {
			return mGroupEntryList.size();
		}

		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView,
				final ViewGroup parent) {

			TextView textView;
			if (convertView == null) {
				textView = getGenericView();
			} else {
				textView = (TextView) convertView;
			}

			final String grpName = mGroupNameList.get(groupPosition);

			try {
				final List<Buddy> list = mGroupEntryList.get(groupPosition);

				// The ongoing group and the last (offline) group show their size, as in "Name
				// (3)". Other groups show online over total, where the total is summed over the
				// Groups with that name; for example, 2 online of 5 gives "Name (2/5)". On any
				// exception only the name is shown.
				if (groupPosition == ContactListAdapter.GROUP_INDEX_ONGOING) {

					textView.setText(new StringBuilder(String.valueOf(grpName)).append(" (")
							.append(list.size()).append(")").toString());
				} else if (groupPosition == mGroupNameList.size() - 1) {

					textView.setText(new StringBuilder(String.valueOf(grpName)).append(" (")
							.append(list.size()).append(")").toString());
				} else {

					final List<Group> groups = mGroups;
					int total = 0;
					for (Group group : groups) {
						if (group.getName().equals(grpName)) {
							total += group.getBuddyList().size();
						}
					}

					textView.setText(new StringBuilder(String.valueOf(grpName)).append(" (")
							.append(list.size()).append("/").append(total)
							.append(")").toString());
				}

			} catch (Exception e) {
				Log.e(TAG, "ERROR in getGroupView!!! :" + e.getMessage());
				textView.setText(grpName);
			}

			return textView;
		}

		/**
		 * Builds a group header: full width, 50 pixels high, bold 20sp text, centered vertically,
		 * with 36 pixels of left padding.
		 */
		private TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 50);

			final TextView textView = new TextView(mContext);
			textView.setTextSize(20);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			textView.setTextColor(COLOR_TXT);
			return textView;
		}

		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Adds Groups to the display lists. On a first build (no names yet) the ongoing group is
		 * created at 0 and the offline group is added last. On later builds, new groups go just
		 * before the offline group. Online buddies go to their group, offline ones to the offline
		 * list once, and active ones to the ongoing group once. Every list is then sorted, and
		 * exceptions are only logged.
		 */
		private void rebuildGroups(final List<Group> groups) {

			try
			{
			int k;
			String groupName;
			final List<String> groupNameList = mGroupNameList;
			final List<List<Buddy>> groupEntryList = mGroupEntryList;
			final List<Buddy> offlineBuddyList = mOfflineBuddyList;
			final HashMap<String, Integer> groupIndexMap = mGroupIndexMap;
			boolean isFirstTimeBuild;
			if (groupNameList.size() == 0) {
				isFirstTimeBuild = true;
				groupName = getString(R.string.ongoing);
				groupNameList.add(GROUP_INDEX_ONGOING,groupName );
				groupEntryList.add(GROUP_INDEX_ONGOING,new ArrayList<Buddy>());
				groupIndexMap.put(groupName, GROUP_INDEX_ONGOING);
				k = 1;
			} else {
				// On a later build k is the offline group's index, so inserting there pushes the
				// offline group one place to the right.
				k = groupNameList.size() - 1;
				isFirstTimeBuild = false;
			}

			int n;
			List<Buddy> list;
			final List<Buddy> ongoingList = groupEntryList
					.get(GROUP_INDEX_ONGOING);
			for (Group group : groups) {
				groupName = group.getName();
				List<Buddy> newList = group.getBuddyList();
				// A name already indexed reuses its list, so Groups that share a name are merged
				// into one row.
				if (groupIndexMap.containsKey(groupName)) {
					n = groupIndexMap.get(groupName);
					list = groupEntryList.get(n);
					for (Buddy buddy : newList) {
						if (buddy.isOnline()) {
							list.add(buddy);
						} else if (!offlineBuddyList.contains(buddy)) {
							offlineBuddyList.add(buddy);
						}
						if (buddy.isActive() && !ongoingList.contains(buddy))
							ongoingList.add(buddy);
					}
				} else {
					// new groups go before the offline group
					groupNameList.add(k,groupName);

					list = new ArrayList<Buddy>();
					groupEntryList.add(k,list);
					final int k1 = k + 1;
					groupIndexMap.put(groupName, k);

					// On a later build, each insertion also moves the offline group's stored index
					// to the new last position.
					if (!isFirstTimeBuild)
						groupIndexMap.put(getString(R.string.offline),
								groupNameList.size() - 1);
					for (Buddy buddy : newList) {
						if (buddy.isOnline()) {
							list.add(buddy);
						} else {
							if (!offlineBuddyList.contains(buddy)) {
								offlineBuddyList.add(buddy);
							}
						}
						if (buddy.isActive() && !ongoingList.contains(buddy))
							ongoingList.add(buddy);
					}
					k = k1;
				}
			}

			if (isFirstTimeBuild) {
				groupName = getString(R.string.offline);
				groupNameList.add(groupName);
				groupEntryList.add(offlineBuddyList);
				groupIndexMap.put(groupName, k);
			}

			// The ongoing group is ordered by COMPARATOR_ACTIVE and every other group by
			// COMPARATOR.
			boolean isFirst = true;
			for (List<Buddy> ll : groupEntryList) {
				if (isFirst) {
					isFirst = false;
					Collections.sort(ll, Crossing.COMPARATOR_ACTIVE);
				} else {

					Collections.sort(ll, Crossing.COMPARATOR);
				}
			}

			}
			catch (Exception e) {
				Log.e(TAG,"EXCEPTION!"+e.getMessage());

			}

		}

	}

	final class LicenseDialog extends Dialog {

		private CheckBox checkboxAcceptLicense;

		private Button buttonOK;

		private Button buttonCancel;

		/**
		 * Not cancelable, so Back cannot skip it. Cancel finishes the activity, and OK closes the
		 * dialog only when the box is ticked, saving the flag that onCreate checks.
		 */
		public LicenseDialog(final Activity c) {

			super(c);

			this.setTitle(R.string.title_license);

			this.setCancelable(false);

			setContentView(R.layout.licenseagreement);

			checkboxAcceptLicense = ((CheckBox) findViewById(R.id.checkLicenseAgreement));

			buttonOK = ((Button) findViewById(R.id.buttonOK));

			buttonCancel = ((Button) findViewById(R.id.buttonCancel));

			buttonCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View view) {
					c.finish();
				}
			});
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {

					if (checkboxAcceptLicense.isChecked()) {
						prefsEditor.putBoolean("LicenseAccepted", true);
						prefsEditor.commit();
						dismiss();
					}
				}
			});
		}
	}

	final class ProfileDialog extends Dialog {

		public ProfileDialog(final Context c) {
			super(c, R.style.Theme_Transparent);

			setContentView(R.layout.dialog_profile);
			Crossing.applyTheme(this, null, R.id.layout_total, -1, null, null,
					new int[] { R.id.title, R.id.tv_profile_name,
							R.id.tv_profile_status, R.id.tv_profile_address });

		}

		@Override
		protected void onStart() {
			super.onStart();
			// Refreshed on every show because the dialog instance is reused; a null selection
			// shows the user's own profile.
			refreshState(ChooseContactActivity.mSelectedBuddy);
		}

		/*
		 * Fills the profile views with the selected buddy, or with my own
		 * profile when no buddy is selected
		 */
		private void refreshState(final Buddy buddy) {
			final IMWrap wrap = IMWrap.getInstance();

			// With no wrapper, a not-logged-in toast is shown and the dialog closes. Otherwise it
			// shows the user's own status, the saved account name, an empty address and the away
			// or normal message.
			if (buddy == null) {
				if (wrap == null) {
					Util.makeText(ChooseContactActivity.this, R.string.not_login);
					dismiss();
				} else {
					byte status = wrap.getMyStatus();
					String msg;
					if (status == Buddy.STATUS_AWAY)
						msg = wrap.getMyAwayMsg();
					else
						msg = wrap.getMyMessage();
					_setView(status, Option.getAccount(), "", msg);
				}
			} else {
				_setView(buddy.getStatus(), buddy.getName(), buddy.getAddress(),
						buddy.getStrCustomStatus());
			}
		}

		private void _setView(final byte status, final String name,
				final String address, final String msg) {

			findViewById(R.id.iv_profile).setBackgroundDrawable(
					Option.getThemeInfo(getContext()).getStatus(status));

			((TextView) findViewById(R.id.tv_profile_name)).setText(name);
			((TextView) findViewById(R.id.tv_profile_address)).setText(address);

			// The status line reads "(status)message", or just "(status)" when the message is null
			// or empty.
			final String stat = getContext().getString(
					Util._getStatusStringId(status));
			if (msg != null && msg.length() !=0  )
				((TextView) findViewById(R.id.tv_profile_status))
						.setText("(" + stat + ")" + msg);
			else {
				((TextView) findViewById(R.id.tv_profile_status))
						.setText("(" + stat + ")");
			}

		}
	}

	/**
	 * Static, so it has no enclosing activity: the selected buddy comes from the static
	 * mSelectedBuddy, and the list is refreshed through the activity passed in, cast to
	 * ChooseContactActivity.
	 */
	public static final class RenameDialog extends Dialog implements
			View.OnClickListener {

		private final IMWrap mWrap;

		private EditText mEt;

		private String mLastName;

		private final Activity mCtx;

		private final boolean mIsMyself;

		public RenameDialog(final Activity c,
				final boolean isMyself) {
			super(c, R.style.Theme_Transparent);
			mCtx = c;
			setContentView(R.layout.dialog_rename);
			Crossing.applyTheme(this, new int[] {
					R.id.bt_set_name_ok,R.id.bt_set_name_cancel}, R.id.layout_total, -1, null,
					new int[] { R.id.et_set_name_name }, R.id.title);
			mWrap = IMWrap.getInstance();
			mIsMyself = isMyself;
			findViewById(R.id.bt_set_name_ok)
					.setOnClickListener(this);

			findViewById(R.id.bt_set_name_cancel)
					.setOnClickListener(this);

			// isMyself edits the user's own name, taken from the wrapper; otherwise it edits the
			// selected buddy's name.
			if (!isMyself) {
				refreshState(ChooseContactActivity.mSelectedBuddy);
			} else {
				refreshState(null);
			}
		}

		/*
		 * Fills the name field with the current name
		 */
		private void refreshState(final Buddy buddy) {
			final EditText et = (EditText) findViewById(R.id.et_set_name_name);
			if (buddy != null) {
				mLastName = buddy.getName();
				et.setText(buddy.getName());
				mEt = et;
			} else {
				mLastName = mWrap.getMyName();
				et.setText(mLastName);
				mEt = et;

			}
		}

		public void onClick(final View v) {

			switch (v.getId()) {

			case R.id.bt_set_name_ok:
				// For a buddy, a rename happens only when the text differs from the name shown at
				// start: the local object is renamed, the wrapper is told and the list is
				// refreshed. Both buttons close the dialog.
				if (mIsMyself) {
					final String name = mEt.getText().toString();
					mWrap.setMyName(name);
				} else {
					final String newName = mEt.getText().toString();
					if (!mLastName.equals(newName)) {
						final Buddy buddy = mSelectedBuddy;
						buddy.setName(newName);
						mWrap.renameBuddy(buddy.getAddress(), newName);
						((ChooseContactActivity) mCtx).refreshAdapter(buddy);
						Log.i(TAG, "buddy name set! newName:" + newName);
					}
				}

				break;

			case R.id.bt_set_name_cancel:

				break;
			}// switch
			dismiss();
		}

		@Override
		protected void onStart() {

			super.onStart();
			// State is reloaded on each show because showDialog reuses the instance, so the most
			// recently selected buddy is shown.
			if (!mIsMyself) {
				refreshState(ChooseContactActivity.mSelectedBuddy);
			} else {
				// rename myself
				refreshState(null);
			}

		}
	}// rename dialog

	/**
	 * Group rename reuses the rename layout, filled with the group name recorded by the context
	 * menu.
	 */
	final class RenameGroupDialog extends Dialog implements View.OnClickListener {

		private final IMWrap mWrap;

		private EditText mEt;

		private String mLastName;

		private final ChooseContactActivity mCtx;

		public RenameGroupDialog(final ChooseContactActivity c) {
			super(c, R.style.Theme_Transparent);
			mCtx = c;
			setContentView(R.layout.dialog_rename);
			mWrap = IMWrap.getInstance();
			findViewById(R.id.bt_set_name_ok)
					.setOnClickListener(this);

			findViewById(R.id.bt_set_name_cancel)
					.setOnClickListener(this);

			refreshState(ChooseContactActivity.mSelectedGroupName);
		}

		/*
		 * Fills the name field with the current group name
		 */
		private void refreshState(String groupName) {

			EditText et = (EditText) findViewById(R.id.et_set_name_name);

			mLastName = groupName;
			et.setText(groupName);
			mEt = et;
		}

		public void onClick(final View v) {

			switch (v.getId()) {

			case R.id.bt_set_name_ok:

				final String newName = mEt.getText().toString();
				// An unchanged name sends nothing. Otherwise the wrapper renames the group and a
				// toast asks the user to wait; the adapter is not changed here.
				if (!mLastName.equals(newName)) {

					mWrap.renameGroup(mLastName, newName);
					Util.makeText(mCtx, R.string.rename_group_wait, Toast.LENGTH_LONG);
				}

				break;

			case R.id.bt_set_name_cancel:

				break;
			}// switch
			dismiss();
		}

		@Override
		protected void onStart() {

			super.onStart();
			// Reloaded on each show because showDialog reuses this instance, so the most recently
			// recorded group name appears.
			refreshState(ChooseContactActivity.mSelectedGroupName);

		}
	}

}
