/*
 * Keeps one wrap-content, focusable, outside-touchable PopupWindow tied to the anchor. Subclasses
 * fill it through setContentView, and dismiss closes that same window.
 */
package com.talmevik.ocgoodwill;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup anchored to a view. Subclasses build their content in onCreate() and hand it to
 * setContentView(View); showLikePopDownMenu() then drops it down under the anchor.
 */
public abstract class BetterPopupWindow {
	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void showLikePopDownMenu() {
		// onCreate runs on every show, not only once, so a subclass rebuilds its content each
		// time. It must call setContentView first, because showAsDropDown shows nothing without a
		// content view.
		onCreate();
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
