/*
 * Fills the chat screen's header. The constructor must run first, because it puts the main layout
 * on the list activity. setCurrentBuddyNameAndStatus then finds that layout's views and shows the
 * buddy's name with a status text, the theme's status icon and the avatar.
 */
package com.obtanor.imeasy.impl;

import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratra.Option;
import com.galratra.R;
import com.galratra.ThemeInfo;
import com.obtanor.imeasy.tools.Util;

import im.lib.Buddy;

/**
 * The views of the chat screen.
 */
public final class ViewWrap {
	private final ListActivity mContext;
	
	public ViewWrap(ListActivity context, IMWrap wrap) {
		mContext = context;
		context.setContentView(R.layout.main);
	}
	
	public void setCurrentBuddyNameAndStatus(Buddy buddy) {
		final ListActivity ctx = mContext;
		final ThemeInfo info = Option.getThemeInfo(ctx);
		final byte status = buddy.getStatus();
		final String msg = buddy.getStrCustomStatus();
		// A custom message replaces the status name only while the buddy is not offline and the
		// message is non-empty. Otherwise the status byte's string is shown, and unlisted bytes
		// read as available.
		final String statusText = (status != Buddy.STATUS_OFFLINE && msg != null && msg.length() > 0) ? msg
				: ctx.getString(Util._getStatusStringId(status));
		((TextView) ctx.findViewById(R.id.tv_choose_contact_title)).setText(buddy.getName() + " (" + statusText + ")");
		((ImageView) ctx.findViewById(R.id.iv_buddy_stat)).setImageDrawable(info.getStatus(status));
		
		final ImageView icon = (ImageView) ctx.findViewById(R.id.ib_buddy_icon);
		final byte[] iconData = buddy.getIcon();
		if (iconData != null) {
			icon.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
		} else {
			icon.setImageDrawable(info.getAvatarUnknown());
		}
	}
}
