/*
 * Stand-in for the AdSense for Mobile Apps view of Google's ad SDK, which can't
 * be had: a plain view that shows no ad and takes no room.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GoogleAdView extends View {
	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
	
	public void showAds(AdSenseSpec spec) {
		// no ad service: nothing is shown
	}
}
