/*
 * Builds AlertDialogs from string resource ids.
 */
package com.obtanor.imeasy.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.galratra.R;

public final class DialogFactory {
	
	public static Dialog produceSingleAlert(Context ctx, int titleId, int msgId, Drawable icon) {
		// The OK button has no listener, so pressing it only dismisses the dialog.
		return new AlertDialog.Builder(ctx)
				.setIcon(icon)
				.setTitle(titleId)
				.setMessage(msgId)
				.setPositiveButton(R.string.opt_ok, null)
				.create();
	}
	
	/**
	 * A yes/no dialog: the listener gets BUTTON_POSITIVE for yes.
	 */
	public static Dialog produceAlert(Context ctx, int titleId, int msgId, DialogInterface.OnClickListener listener) {
		// Both buttons share one listener, which tells them apart by its which argument, with
		// BUTTON_NEGATIVE meaning no.
		return new AlertDialog.Builder(ctx)
				.setTitle(titleId)
				.setMessage(msgId)
				.setPositiveButton(R.string.alert_dialog_yes, listener)
				.setNegativeButton(R.string.alert_dialog_no, listener)
				.create();
	}
}
