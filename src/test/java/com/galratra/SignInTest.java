package com.galratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in from the account tab. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Test
	public void goodAccountLandsOnTheContactTabWithTheList() throws Exception {
		final Peer before = new Peer("carol", "pw");
		before.add("dave", "Friends");

		final ChooseContactActivity activity = AppHost.signIn("carol", "pw");
		final ExpandableListView list = activity.getExpandableListView();
		// Three groups: dave is under Friends and also counted under Offline, since he has never
		// signed in.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Friends", list.getExpandableListAdapter().getGroup(1));
		assertEquals("Offline", list.getExpandableListAdapter().getGroup(2));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));

		// The password is stored under "l1" in a form other than the plain text, yet reads back as
		// "pw".
		final String stored = activity.getSharedPreferences("root", Context.MODE_PRIVATE).getString("l1", "");
		assertNotEquals("pw", stored);
		Option.initOption(activity);
		assertEquals("carol", Option.getAccount());
		assertEquals("pw", Option.getPassword());
	}

	@Test
	public void wrongPasswordEndsInTheFailureMessage() {
		new Peer("erin", "right");
		final ChooseContactActivity activity = AppHost.start();
		AppHost.typeAndLogin(activity, "erin", "wrong");
		final ToggleButton login = (ToggleButton) activity.findViewById(R.id.bt_login_yahoo);
		// Signing in ends off the test thread; the button is enabled again once it has.
		AppHost.waitFor(() -> login.isEnabled());
		assertFalse(login.isChecked());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Wrong password"));
		assertTrue(((ToggleButton) activity.findViewById(R.id.bt_account_tab)).isChecked());
	}

	@Test
	public void emptyIdOrPasswordIsRefused() {
		final ChooseContactActivity activity = AppHost.start();
		// An ID of blanks counts as empty.
		AppHost.typeAndLogin(activity, " ", "pw");
		assertEquals("Invalid username", ShadowToast.getTextOfLatestToast());
		AppHost.typeAndLogin(activity, "frank", "");
		assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt leaves the login button on.
		assertFalse(((ToggleButton) activity.findViewById(R.id.bt_login_yahoo)).isChecked());
	}
}
