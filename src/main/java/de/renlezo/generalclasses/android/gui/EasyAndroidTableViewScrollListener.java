package de.renlezo.generalclasses.android.gui;

/**
 * Receives the table's vertical scroll offset each time it changes.
 */
public interface EasyAndroidTableViewScrollListener {
	/**
	 * top y-position of the view
	 */
	public void scrollPosChanged(int scrollY);
}
