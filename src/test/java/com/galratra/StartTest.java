/*
 * Robolectric tests of how ChooseContactActivity starts. They check that the licence dialog
 * accepts only once its box is ticked and that the acceptance is saved. Once it is accepted, the
 * account tab shows the account and password saved in Option. Cancelling the dialog finishes the
 * activity.
 */
package com.galratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's start, the licence dialog, the account tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Runs before each test, so every launch starts with the network reported up and the service
	 * started.
	 */
	@Before
	public void host() {
		AppHost.reportNetwork(true);
		AppHost.startService();
	}

	@Test
	public void licenceCountsOnlyWhenTickedThenAccountTabShowsSavedAccount() {
		// The account is saved before the launch, so it is already there when the account tab
		// reads it.
		Option.initOption(AppHost.app());
		Option.setAccount("alice");
		Option.setPassword("secret");

		final ChooseContactActivity activity = AppHost.launch().get();
		final Dialog licence = ShadowDialog.getLatestDialog();
		assertTrue(licence.isShowing());
		licence.findViewById(R.id.buttonOK).performClick();
		assertTrue("OK without the box ticked", licence.isShowing());
		((CheckBox) licence.findViewById(R.id.checkLicenseAgreement)).setChecked(true);
		licence.findViewById(R.id.buttonOK).performClick();
		assertFalse(licence.isShowing());
		// The default false makes a missing key fail the check, so this proves the acceptance was
		// written to the activity's private preferences.
		assertTrue(activity.getPreferences(0).getBoolean("LicenseAccepted", false));

		assertTrue(((ToggleButton) activity.findViewById(R.id.bt_account_tab)).isChecked());
		assertEquals("alice", ((EditText) activity.findViewById(R.id.et_username_yahoo)).getText().toString());
		assertEquals("secret", ((EditText) activity.findViewById(R.id.et_password_yahoo)).getText().toString());
		// The login toggle stays off, so showing the saved account does not sign in on its own.
		assertFalse(((ToggleButton) activity.findViewById(R.id.bt_login_yahoo)).isChecked());
	}

	@Test
	public void cancellingTheLicenceClosesTheApp() {
		final ChooseContactActivity activity = AppHost.launch().get();
		// No box is ticked here; the latest dialog is the licence dialog shown at launch.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
		assertTrue(activity.isFinishing());
	}
}
