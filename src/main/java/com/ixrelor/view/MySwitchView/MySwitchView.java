/*
 * A TextView used as an on/off switch with no text, drawn by one of two background drawables. A
 * click flips the state, redraws, then passes the click on to an optional outside listener.
 */
package com.ixrelor.view.MySwitchView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selnovo.totokan.R;

public class MySwitchView extends TextView implements View.OnClickListener {
	private boolean on = false;
	private int offDrawable = R.drawable.myswitchview_off;
	private int onDrawable = R.drawable.myswitchview_on;
	private OnClickListener outsideClickListener = null;
	
	public MySwitchView(Context context) {
		super(context);
		init();
	}

	public MySwitchView(Context context, AttributeSet set) {
		super(context, set);
		init();
	}

	private void init() {
		setGravity(Gravity.CENTER);
		// The view is its own click listener, so callers should use setOutsideClickListener.
		// Calling setOnClickListener would replace the toggling.
		setOnClickListener(this);
		updateView();
	}
	
	public void setOutsideClickListener(OnClickListener listener) {
		outsideClickListener = listener;
	}
	
	/**
	 * Takes effect at once, since the current state is redrawn with the new drawables.
	 */
	public void setDrawables(int offdraw, int ondraw) {
		offDrawable = offdraw;
		onDrawable = ondraw;
		
		updateView();
	}
	
	/**
	 * Changes state and redraws without calling the outside listener.
	 */
	public void setSwitchStatus(boolean status) {
		on = status;
		updateView();
	}
	
	public boolean getSwitchStatus() {
		return on;
	}

	@Override
	public void onClick(View v) {
		if (on == false)
			on = true;
		else if (on == true)
			on = false;

		updateView();
		// The outside listener runs after the flip, so getSwitchStatus already returns the new
		// state there.
		if (outsideClickListener != null)
			outsideClickListener.onClick(MySwitchView.this);
	}

	private void updateView() {
		if (on == false) {
			setText("");
			setBackgroundResource(offDrawable);
		} else if (on == true) {
			setText("");
			setBackgroundResource(onDrawable);
		}
	}
}
