package de.renlezo.generalclasses.android.gui;

import java.util.SortedSet;

/**
 * Both callbacks get the selection as a SortedSet, so indices arrive ordered and without
 * duplicates.
 */
public interface EasyAndroidTableViewSelectionListener {
	/**
	 * Is also called if one or more rows are removed from the table!
	 * The classes implementing this class should still work if the numbers of selected rows is greater than the current number of rows!
	 * @param selectedRows a list of indices. E.g. [1, 3, 5]. Empty list can occur
	 */
	public void selectionChanged(SortedSet<Integer> selectedRows);

	/**
	 * Occurs if there is a long click
	 */
	public void longPress(SortedSet<Integer> selectedRows);
}
