/*
 * Builds a horizontal title bar of three equal-width text items, left, centre and right, each
 * showing text with an optional icon before it. The constructor adds the items in that order and
 * tags their clicks with 1, 2 and 3. One listener, which can be set at any time, hears every
 * click. show(false) hides the bar without leaving space for it.
 */
package com.pingan.stock.pazqhappy.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pingan.stock.pazqhappy.R;

/**
 * 标题栏：左、中、右三项，各有文字和图标
 */
public class PATitleView extends LinearLayout {

    public interface OnTitleClickListener {
        void onTitleClick(int index, View v);
    }

    private TextView left;
    private TextView center;
    private TextView right;
    /**
     * May stay null, in which case clicks are ignored.
     */
    private OnTitleClickListener listener;

    public PATitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.title_background));
        left = addItem(1, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        center = addItem(2, Gravity.CENTER);
        right = addItem(3, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    private TextView addItem(final int index, int gravity) {
        TextView item = new TextView(getContext());
        item.setGravity(gravity);
        item.setTextColor(getResources().getColor(R.color.title_text));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after construction still hears
                // the items built earlier.
                if (listener != null) {
                    listener.onTitleClick(index, v);
                }
            }
        });
        // Width 0 with weight 1 gives each of the three items a third of the bar.
        addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return item;
    }

    public void show(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }

    public void setLeft(String text, int imageResId) {
        setItem(left, text, imageResId);
    }

    public void setCenter(String text, int imageResId) {
        setItem(center, text, imageResId);
    }

    public void setRight(String text, int imageResId) {
        setItem(right, text, imageResId);
    }

    private void setItem(TextView item, String text, int imageResId) {
        item.setText(text);
        // The icon goes on the text's left side, and a resource id of 0 removes it.
        item.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.listener = listener;
    }
}
