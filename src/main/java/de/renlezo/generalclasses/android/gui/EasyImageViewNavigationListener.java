/*
 * Callback that receives the direction of an image view navigation.
 */
package de.renlezo.generalclasses.android.gui;

public interface EasyImageViewNavigationListener {
	public void navigationActionPerformed(EasyImageView.Direction direction);
}
