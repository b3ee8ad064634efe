/*
 * Lets the user choose the chat text color, either from a spinner of preset swatches or by
 * touching a drawn hue strip, and shows the choice on a preview TextView. mColor is the shared
 * result: refreshState seeds it from Option, preset picks and touch releases overwrite it, and
 * getTextEffects reads it. Spinner position 0 is the "custom" entry, and _setViewColor forces the
 * spinner back to it after every preview change, so a preset acts as a one-shot pick. The strip
 * works out a color from the touch x position and flags its next onDraw to push that color to the
 * preview. init looks up views by id, so the activity layout must be set before construction.
 */
package com.galratra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtanor.imeasy.customview.WView;

import java.util.ArrayList;

/**
 * color for each bubble in chat list.
 */
final class ColorRelated implements AdapterView.OnItemSelectedListener {

	/**
	 * Index 0 holds 0 as a placeholder for the "custom" row; the other entries are opaque ARGB
	 * presets.
	 */
	private final ArrayList<Integer> mColorList = new ArrayList<Integer>();
	private final Activity mContext;

	private Spinner mSpinner;
	private TextView mPreview;
	
	private int mColor;

	/**
	 * Set by touch down or move on the strip and cleared by the next onDraw after it updates the
	 * preview.
	 */
	private boolean mShouldInvalidate;

	ColorRelated(Activity ctx) {
		mColorList.add(0);
		mColorList.add(0xFF000000);
		mColorList.add(0xFF31349C);
		mColorList.add(0xFF008080);
		mColorList.add(0xFF808080);
		mColorList.add(0xFF008000);
		mColorList.add(0xFFFF0080);
		mColorList.add(0xFF800080);
		mColorList.add(0xFFFF8000);
		mColorList.add(0xFFFF0000);
		mShouldInvalidate = false;
		mContext = ctx;
		// Runs last because the spinner adapter built in init reads mColorList.
		init();
	}

	private void init() {
		Activity ctx = mContext;
		
		LinearLayout l = (LinearLayout) ctx.findViewById(R.id.layout_color_custom);
		
		View view = new ColorPickerView(ctx, WView.getColor());
		
		l.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		Spinner spinner = (Spinner) ctx.findViewById(R.id.spinner_chat_color);
		mSpinner = spinner;
		mSpinner.setOnItemSelectedListener(this);
		MyAdapter adapter = new MyAdapter(ctx,
				android.R.layout.simple_spinner_item, mColorList);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);

		mPreview = (TextView) ctx.findViewById(R.id.preview);
		
		refreshState();
	}
	
	private void refreshState() {
		int color = Option.getCurrentChatEffects();
		mColor = color;
		_setViewColor(color);
	}
	
	private void _setViewColor(final int color) {
		mPreview.setTextColor(color);
		
		// The guard keeps this from looping: once the spinner is at 0, the callback it triggers
		// comes back here with position 0 already selected.
		if (mSpinner.getSelectedItemPosition() != 0) {
			mSpinner.setSelection(0);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Position 0 re-applies the current color with alpha forced opaque and relabels the row
		// "custom" in black.
		if (position == 0) {
			_setColorEffects(mColor);
			((CheckedTextView) view).setText(R.string.custom);
			((CheckedTextView) view).setTextColor(0xff000000);
			_setViewColor(mColor);
		} else {
			int color = mColorList.get(position);
			_setColorEffects(color);
			_setViewColor(color);
			mColor = color;
		}
	}

	private void _setColorEffects(final int color) {
		// OR-ing forces the alpha byte to 0xFF, e.g. 0x00123456 becomes 0xFF123456, so a chosen
		// color is never transparent.
		mColor = 0xff000000 | color;
	}
	
	int getTextEffects() {
		return mColor;
	}

	private final class ColorPickerView extends View {
		private final int mSelColorLineHeight;

		private Paint mPaint;

		private Paint mCenterPaint;

		private final int[] mColors;

		private final static int START_X = 0;

		private final static int START_Y = 0;

		private int mViewWidth;

		ColorPickerView(Context c, int color) {
			super(c);
			
			// The stroke is centred on y = 0, so with a width of 100 only the lower 50 px fall
			// inside the 55 px view.
			mSelColorLineHeight = 100;
			
			WindowManager wm = ColorRelated.this.mContext.getWindowManager();
			Display display = wm.getDefaultDisplay();
			// Width is taken once from the display at construction, and both the gradient and the
			// touch mapping use it.
			mViewWidth = display.getWidth();

			// The first and last stops are equal, so both ends of the strip show the same color.
			mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
					0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
			Shader s = new LinearGradient(START_X, START_Y, START_X + mViewWidth, START_Y, mColors,
					null, Shader.TileMode.CLAMP);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(s);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mSelColorLineHeight);
			
			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(color);
			mCenterPaint.setStrokeWidth(5);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(START_X, START_Y);
			canvas.drawLine(START_X, START_Y, START_X + mViewWidth, START_Y, mPaint);
			// Only touches that set the flag push the color to the preview, and clearing the flag
			// stops later redraws from resetting it.
			if (mShouldInvalidate) {//触摸事件，调用invalidate触发ondraw
				int color = mCenterPaint.getColor();
				_setViewColor(color);
				mShouldInvalidate = false;
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mViewWidth, 55);
		}

		/**
		 * Linear blend rounded to an int, e.g. ave(0, 255, 0.5f) = 0 + round(127.5) = 128.
		 */
		private int ave(int s, int d, float p) {
        	return s + Math.round(p * (d - s));
        }

		// 取两个颜色中的一个颜色
        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }
            
            float p = unit * (colors.length - 1);
            int i = (int)p;
            p -= i;//i,p 解析开始颜色位置 ，和距离开始颜色的百分比
            
            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            
            return Color.argb(a, r, g, b);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - START_X;
            // A touch left of the strip or past its width gives a unit outside 0..1, which
            // interpColor clamps to the end colors.
            float unit = 1.0f * x / mViewWidth;
            int color = interpColor(mColors, unit);
            mCenterPaint.setColor(color);
            
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下事件
                mShouldInvalidate = true;
                break;
            case MotionEvent.ACTION_MOVE://移动事件
            	mShouldInvalidate = true;
            	break;
            case MotionEvent.ACTION_UP://释放事件
            	// Only the release commits the color to mColor; down and move just update the
            	// paint and preview.
            	mColor = color;
            	_setColorEffects(color);
                break;
            }
            invalidate();
            // Returning true claims the gesture, so the view keeps receiving the move and up
            // events.
            return true;
        }

	}

	/**
	 * Draws each preset as a row filled with its color; row 0 is labelled "custom" and gets
	 * background 0.
	 */
	final class MyAdapter extends ArrayAdapter {
		private final ArrayList<Integer> mColorList;
		private LayoutInflater mInflater;

		public MyAdapter(Context context, int textViewResourceId,
				ArrayList<Integer> objects) {
			super(context, textViewResourceId, objects);
			mColorList = objects;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView view;
			// Reuses a recycled row when the spinner supplies one and inflates a new one only when
			// none is given.
			view = (CheckedTextView) convertView;
			if (view == null) {
				view = (CheckedTextView) mInflater.inflate(
						R.layout.simple_list_item_1, null);
			}
			if (position == 0) {
				view.setText(R.string.custom);
			} else {
				view.setText("");
			}
			view.setBackgroundColor(mColorList.get(position));
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// The cast relies on the dropdown layout set in init having a CheckedTextView as its
			// root.
			View row = super.getDropDownView(position, convertView, parent);
			CheckedTextView textView = ((CheckedTextView) row);
			if (position == 0) {
				textView.setText(R.string.custom);
			} else {
				textView.setText("");
			}
			textView.setBackgroundColor(mColorList.get(position));
			return row;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
