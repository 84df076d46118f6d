/*
 * Callbacks the action bar invokes, one per button; the logo and the app label share
 * actionBarLogoClicked.
 */
package de.renlezo.brightsound.ui;

public interface BrightSoundActionBarListener {
	public void actionBarLogoClicked();
	public void actionBarSleepActionPerformed();
	
	public void actionBarHelpActionPerformed();

	public void actionBarPrevActionPerformed();
	public void actionBarPlayActionPerformed();
	public void actionBarPauseActionPerformed();
	public void actionBarNextActionPerformed();

	public void actionBarMenuActionPerformed();
	
}
