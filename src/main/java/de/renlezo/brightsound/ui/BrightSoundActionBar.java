/*
 * Builds the app's top action bar as an EasyActionBar spanning the screen width inside the given
 * layout. The logo and app label sit on the left; previous, play, pause, next, sleep, help and
 * menu buttons sit on the right. Each click is forwarded to one BrightSoundActionBarListener
 * method. Icon and label heights are given in centimetres and converted to pixels, and are doubled
 * on tablets.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import de.renlezo.brightsound.R;
import de.renlezo.brightsound.bl.BrightSoundConstants;
import de.renlezo.brightsound.bl.BrightSoundUtil;
import de.renlezo.generalclasses.android.gui.EasyActionBar;
import de.renlezo.generalclasses.android.gui.EasyActionBarComponent;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

public class BrightSoundActionBar {
	
	public static EasyActionBar createActionBar(final Activity activity, LinearLayout parentLayout, final BrightSoundActionBarListener listener) throws Exception{
		// Screen width in pixels becomes the bar's width when it is added to the parent layout.
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		
		
		// Phone sizes in centimetres; tablets use exactly double, 1.26 and 1.08.
		double defaultIconHeightCM = 0.63;
		double defaultLabelHeightCM = 0.54;
		
		if (BrightSoundUtil.runsOnTablet(activity)){
			defaultIconHeightCM = 1.26;
			defaultLabelHeightCM = 1.08;
		}
		
		int iconHeight = (int)EasyAndroidGUIUtil.getPixelWidthForCM(activity, defaultIconHeightCM);
		int labelHeight = (int)EasyAndroidGUIUtil.getPixelWidthForCM(activity, defaultLabelHeightCM);

		
		// The bar is added to the parent before any component, using the height the bar itself
		// reports.
		EasyActionBar ret = new EasyActionBar(activity, 1, BrightSoundConstants.getActionBarSettings(activity));
		parentLayout.addView(ret, screenWidth, ret.getRequiredHeight());
		

		// Logo and label both call actionBarLogoClicked, so either one acts as the same tap
		// target.
		ret.addComponent(0, new EasyActionBarComponent(activity, BrightSoundUtil.getApplicationIcon(), null, 0, 100, iconHeight, EasyActionBarComponent.Align.LEFT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarLogoClicked();
			}
		}));
		
		// The label is given five times labelHeight where the icon buttons pass iconHeight, and it
		// alone has its border set to 0, 0.
		EasyActionBarComponent appLabelComponent = new EasyActionBarComponent(activity, R.drawable.app_label, null, 0, 10, 5 * labelHeight, EasyActionBarComponent.Align.LEFT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarLogoClicked();
			}
		});
		appLabelComponent.setBorder(0, 0);
		ret.addComponent(0, appLabelComponent);
		
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.previous, null, 0, 80, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarPrevActionPerformed();
			}
		}));
		// Play and pause are separate buttons, each calling its own listener method rather than
		// toggling.
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.play, null, 0, 90, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarPlayActionPerformed();
			}
		}));
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.pause, null, 0, 90, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarPauseActionPerformed();
			}
		}));
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.next, null, 0, 80, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarNextActionPerformed();
			}
		}));
		
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.sleep_shadow, null, 0, 60, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarSleepActionPerformed();
			}
		}));
		
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.help, null, 0, 70, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarHelpActionPerformed();
			}
		}));
		ret.addComponent(0, new EasyActionBarComponent(activity, R.drawable.menu, null, 0, 100, iconHeight, EasyActionBarComponent.Align.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.actionBarMenuActionPerformed();
			}
		}));

		return ret;
	}

}
