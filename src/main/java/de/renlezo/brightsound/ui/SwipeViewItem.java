/*
 * Bundles a view with a StringMethod giving text to speak and a Runnable to run; the getters
 * return them as passed, with no null checks.
 */
package de.renlezo.brightsound.ui;

import android.view.View;

public class SwipeViewItem {
	private View view;
	private StringMethod textToSayMethod;
	private Runnable action;

	public SwipeViewItem(View view, StringMethod textToSayMethod, Runnable action) {
		super();
		this.view = view;
		this.textToSayMethod = textToSayMethod;
		this.action = action;
	}

	public View getView() {
		return view;
	}

	public StringMethod getTextToSayMethod() {
		return textToSayMethod;
	}

	public Runnable getAction() {
		return action;
	}
}
