/*
 * Renders chat notes from a cursor whose columns follow IMMgr's PROJECTION. It uses one of two
 * layouts chosen by Option.isChatBubbleEnabled: bubbles aligned by sender with the time or an
 * emoticon beside them, or flat rows with a "[time] sender:" header and alternating backgrounds.
 * WPack classifies each text as a wink, a nudge or plain text, and wink rows carry the wink name
 * as the text view's tag. A click on message text either opens the wink activity or records the
 * view and asks the activity to show dialog 36, the id IMMgr.showDialog builds the copy dialog
 * for.
 */
package com.obtanor.imeasy.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.galratra.Crossing;
import com.galratra.Option;
import com.galratra.R;
import com.obtanor.imeasy.impl.IMWrap;
import com.obtanor.imeasy.pack.WPack;
import com.obtanor.imeasy.tools.Util;

/**
 * Customize TWO Columns, and bind with callback for Winks controller
 */
final class MyCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener{
    private static final String TAG = "MyCursorAdapter";
    
    private final LayoutInflater mInflater;
    private final Activity mContext;
    /**
     * Read once at construction, so an orientation change takes effect only through a new adapter.
     * It picks the maximum text width of 258 or 415 pixels.
     */
    private final boolean mIsPortait;
    
    private final int mLayoutId;
    public MyCursorAdapter(Activity context, int layout, Cursor cursor, String[] from,
            int[] to) {
        super(context, layout, cursor, from, to);
        mLayoutId = layout;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mIsPortait = context.getResources().getConfiguration().orientation 
                                                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * get the View used
     */
    @Override   
    public View getView(int position, View convertView, ViewGroup parent) {
        // position positive counted from 0
        Cursor c = getCursor();
        // getView is fully overridden and reads the columns by index instead of relying on the
        // superclass binding.
        c.moveToPosition(position);
        
        final String text = c.getString(1);
        boolean myself = c.getInt(2) == 1;  // whether written by myself
        long created = c.getLong(3);
        String time_info = Util.parseTime(mContext, created);
        // The pack type drives both the message text and the side icon or background below.
        int type = WPack.getPackType(text);

        Crossing.ChatViewHolder holder;
        if(convertView==null){
            convertView = mInflater.inflate(mLayoutId, null);
            holder = new Crossing.ChatViewHolder();
            
            // text1
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            text1.setTextSize(Option.getTextSize());
            holder.text1 = text1;
            // The listener is attached once per inflated view; recycled views keep it.
            text1.setOnClickListener(this);

            // text2
            holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);

            // The theme font is used when available, otherwise the default typeface.
            Typeface tf = Option.getThemeFontInfo().getTypeface(mContext);
            if ( null != tf ){
                text1.setTypeface(tf);
            } else {
                text1.setTypeface(Typeface.DEFAULT);
            }

            if (Option.isChatBubbleEnabled()){
                holder.iv = null;
                // These references are the views' live layout params, so the addRule calls below
                // change the actual layout.
                holder.innerLayout = (RelativeLayout.LayoutParams) holder.text1.getLayoutParams();
                holder.timeLayout   = (RelativeLayout.LayoutParams) holder.text2.getLayoutParams();
                // Seeded with the opposite of this row's sender, so the alignment block below runs
                // on the first bind.
                holder.isMyself = !myself;
                
            } else {
                holder.iv = (ImageView) convertView.findViewById(R.id.ch_iv);
            }
            text1.setMaxWidth(mIsPortait ? 258 : 415);
            convertView.setTag(holder);
            
        } else {
            holder = (Crossing.ChatViewHolder) convertView.getTag();
        }
        if (Option.isChatBubbleEnabled()){
            TextView text1 = holder.text1;
            _setTextMessageView(text1, text, type);
            
            TextView text2 = holder.text2;
            
            if (type != Option.MODE_WINK){
                // Returns a drawable id or -1. A found emoticon replaces the time text as the
                // background.
                int emotionID = Util.parseYahooEmotionId(text);
                if (emotionID != -1) {
                    text2.setBackgroundResource(emotionID);
                    text2.setText("");
                }
                else {
                    text2.setBackgroundResource(R.drawable.transparent);
                    text2.setText(time_info);
                }
            } else {
                text2.setText("");
                text2.setBackgroundResource(R.raw.winks);
            }
            
            // Alignment rules are rewritten only when the sender differs from what this view last
            // showed. Each branch clears the opposite rule with 0, so a recycled view never keeps
            // both left and right alignment.
            if (myself != holder.isMyself){
                holder.isMyself = myself;
                
                RelativeLayout.LayoutParams lp = holder.innerLayout;
                RelativeLayout.LayoutParams lp2 = holder.timeLayout;
                // Outgoing messages sit on the right with the time on the left; incoming messages
                // are mirrored.
                if (myself){
                    text1.setBackgroundResource(Option.getBubbleIdOutgoing());
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                } else {
                    text1.setBackgroundResource(Option.getBubbleIdIncoming());
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    lp2 = (RelativeLayout.LayoutParams)text2.getLayoutParams();
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                }
            }
            
        } else {
            StringBuilder sb = new StringBuilder("[").append(time_info).append("] ");
            if (myself){
                sb.append("You:");
            } else {
                // The name comes from IMWrap's current buddy, which IMMgr sets before building
                // this adapter.
                sb.append(IMWrap.getInstance().getCurrentBuddy().getName()).append(":");
            }
            
            TextView text2 = holder.text2;
            text2.setText(sb.toString());
            
            TextView ch_tv = holder.text1;
            _setTextMessageView(ch_tv, text, type);
            
            final ImageView iv = holder.iv;
            if (type != Option.MODE_WINK){
                int emotionID = Util.parseYahooEmotionId(text);
                if (emotionID != -1) {
                    iv.setBackgroundResource(emotionID);
                }
                else {
                    iv.setBackgroundResource(R.drawable.transparent);
                }
            } else {
                iv.setBackgroundResource(R.drawable.transparent);
            }
            
            // set alternate
            // background color
                 final int backgroundColor;
                // Even positions are white and odd ones use the theme color, for example row 0
                // white and row 1 Option.getBkgrndColor().
                if (0 == (position & 1)) {
                    backgroundColor = Color.WHITE;
                } else {
                    backgroundColor = Option.getBkgrndColor();
                }
                convertView.setBackgroundColor(backgroundColor);
        }
        return convertView;
    }

    private static void _setTextMessageView(final TextView ch_tv, String text, final int type){
        // Empty or null text only clears the displayed text.
        if (text != null && text.length() > 0){
            // wink or nudge pack
            if (type == Option.MODE_WINK) {
                _setWinkMessage(ch_tv.getContext(), ch_tv, WPack.getWinkType(text));
            } else if (type == Option.MODE_NUDGE) {
                _setNudgeMessage(ch_tv);
            } else { // common text
                // Clearing the tag makes onClick treat this view as copyable text rather than a
                // wink.
                ch_tv.setTag(null);
                // The color is parsed before the markup is stripped, since stripping removes the
                // effect tags.
                int txtColor = Util.parseTextEffects(text);
                text = Util.stripHtml(text);

                ch_tv.setTextColor(txtColor);
                ch_tv.setText(text);
            }
        } else {    // empty
            ch_tv.setText("");
        }
    }
    
    /**
     * Show a nudge message
     * @param ch_tv
     */
    private static void _setNudgeMessage(final TextView ch_tv){
        ch_tv.setText("Nudge");
        ch_tv.setTextColor(Color.GRAY);
        ch_tv.setTag(null);
    }
    
    private static void _setWinkMessage(final Context ctx, final TextView ch_tv, final String winkName){
        try{
            String text = winkName + ctx.getString(R.string.winks_click_to_play);
            ch_tv.setText(text);
            ch_tv.setTextColor(COLOR_STATE_LIST);
            // onClick reads this tag as the wink name to play.
            ch_tv.setTag(winkName);

        }
        catch (Exception ex){
            Log.e(TAG, "ERROR in setWinkMessage(): " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Pressed text is cyan and other text gray. The empty state set matches any state, so it must
     * stay last.
     */
    private static final ColorStateList COLOR_STATE_LIST;
    static{
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed},  // pressed
                new int[] { }           // default
        };
        
        int[] colors = new int[] {
                Color.CYAN,
                Color.GRAY
        };
        COLOR_STATE_LIST = new ColorStateList(states, colors);
        
    }
    
    View mClickedTextView;
    public View getClickedTextView() {
        return mClickedTextView;
    }
    
    /***
     * Winked event happen, whether tell user need to wink, or allow user to choose whether to copy or not
     * @param v
     */
    @Override	public void onClick(View v) {
        try{
            Object tag = v.getTag();
            if (null != tag){
                // Any non-null tag is cast to String and treated as a wink name; only
                // _setWinkMessage sets a tag here.
                String winkName = (String)tag;  // must winker type
                Crossing.startWinkActivity(mContext, winkName);
            }
            else{   // text copy selection
                // Stored before the dialog is requested, so IMMgr's copy handler can read it
                // through getClickedTextView.
                mClickedTextView = v;
                mContext.showDialog(36);
            }
            
        }
        catch(Exception ex){
            Log.e(TAG, ex.getMessage());
            ex.printStackTrace();
        }
    }
}
