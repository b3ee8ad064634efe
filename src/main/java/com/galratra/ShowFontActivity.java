/*
 * Lets the user preview the font described by the ThemeFontInfo in the launching intent and choose
 * a text size for it. Save stores the size, chat text effects and font in Option and returns the
 * font info as the result; cancel returns nothing. The preview view is kept in a field so that a
 * later activity result can refresh its color.
 */
package com.galratra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class ShowFontActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ShowFontActivity";
	private ThemeFontInfo mInfo;
	private TextView mPreview;
	private int mTextSize;
	private ColorRelated mColorRelated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_show);

		// Theming failures are logged and swallowed, so the screen still opens unthemed.
		try {
	      Crossing.applyTheme(this,
	            new int[] { R.id.bt_save, R.id.bt_cancel },
	            R.id.layout_total, -1, new int[] { R.id.iv_up, R.id.iv_mid, R.id.iv_down },
	            null, new int[] { R.id.tv_preview, R.id.tv_fontsize });
		} catch (Exception e) {
			Log.e(TAG, "ERROR in applyTheme");
			e.printStackTrace();
		}
      
		mTextSize = (int)Option.getTextSize();
		mColorRelated = new ColorRelated(this);
		// The caller must pass a ThemeFontInfo under the chooser action key; without it mInfo is
		// null and the next line throws.
		mInfo = getIntent().getParcelableExtra(Intent.ACTION_CHOOSER);
		final Typeface tf = mInfo.getTypeface(this);
		final TextView tv = (TextView)this.findViewById(R.id.preview);
		mPreview = tv;
		tv.setTypeface(tf);
		tv.setTextSize(mTextSize);
		tv.setTextColor(Option.getCurrentChatEffects());
		tv.setBackgroundResource(Option.getBubbleIdOutgoing());
		
		findViewById(R.id.bt_save).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
		final SeekBar sb1 = (SeekBar)findViewById(R.id.seek_font_size);
		// Progress is the size minus 12, the inverse of the mapping in onProgressChanged.
		sb1.setProgress(mTextSize - 12);
		sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// A progress of 6 gives size 18; mTextSize reaches Option only when the user
				// saves.
				int size = 12 + progress;
				Log.i(TAG, "textsize:" + size);
				mTextSize = size;
				tv.setTextSize(mTextSize);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
		
			}});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_save:
			final Intent data = new Intent();
			// The caller gets back the same font info, under the key it arrived with.
			data.putExtra(Intent.ACTION_CHOOSER, mInfo);
			Option.setTextSize(mTextSize);
			Option.setCurrentChatEffects(mColorRelated.getTextEffects());
			Option.setThemeFontInfo(mInfo, true);
			setResult(RESULT_OK, data);
			finish();
			break;
		case R.id.bt_cancel:
			setResult(RESULT_CANCELED);
			finish();
		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, reloading the chat text color from Option.
		mPreview.setTextColor(Option.getCurrentChatEffects());
	}

}
