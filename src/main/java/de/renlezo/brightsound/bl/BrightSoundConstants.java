/*
 * Application-wide constants: player action strings and their extra keys, size and count limits,
 * colors, and layout sizes in phone and tablet variants. getActionBarSettings converts the
 * centimetre sizes into pixels for the given activity and fills an EasyActionBarSettings with
 * them, choosing the tablet or phone row height from BrightSoundUtil.runsOnTablet.
 */
package de.renlezo.brightsound.bl;

import android.app.Activity;
import android.graphics.Color;

import de.renlezo.generalclasses.android.gui.EasyActionBarSettings;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

public class BrightSoundConstants {

	public static final String APP_DIR = "de.renlezo.brightsound";

	public static final String DEVELOPER_MAIL_ADDRESS = "feedback@mail.example";

	/**
	 * 15 * 60 * 1000 = 900000 ms. The product is computed in int, where it fits, and then widened
	 * to long.
	 */
	public static final long MAXIMUM_IDLE_TIME_IN_MILLIS_UNTIL_STOPPING_SERVICE = 15 * 60 * 1000; // 15 min

	public static final int MINIMUM_NUMBER_OF_TITLES_IN_ALBUM = 5;

	public static final int MAXIMUM_NUMBER_OF_AUDIO_COLLECTIONS = 50;

	public static final int MAX_NUMBER_OF_STORED_ERRORS = 500;

	public static final String PLAYER_ACTION_AUDIO_ITEM_CHANGED = "de.renlezo.brightsound.player.action.AUDIO_ITEM_CHANGED";

	public static final String PLAYER_ACTION_AUDIO_ITEM_INFO = "de.renlezo.brightsound.player.action.AUDIO_ITEM_INFO";

	/**
	 * Extra keys attached to the two player action strings above.
	 */
	public static final String PLAYER_EXTRA_NAME_AUDIO_COLLECTION_CURRENT_INDEX = "audioCollectionCurrentIndex";
	public static final String PLAYER_EXTRA_NAME_AUDIO_COLLECTION_ID = "audioCollectionID";

	public static final String PLAYER_EXTRA_NAME_POSITION = "position";
	public static final String PLAYER_EXTRA_NAME_DURATION = "duration";	
	public static final String PLAYER_EXTRA_NAME_CURRENT_SONG_BUFFERED_PERCENT = "currentSongBufferedPercent";
	public static final String PLAYER_EXTRA_NAME_NEXT_SONGS_BUFFERED_PERCENT = "nextSongsBufferedPercent";
	public static final String PLAYER_EXTRA_NAME_CURRENT_SONG_BUFFERED = "currentSongBuffered";
	public static final String PLAYER_EXTRA_NAME_ALL_SONGS_BUFFERED = "allSongsBuffered";
	public static final String PLAYER_EXTRA_NAME_IS_PLAYING = "isPlaying";

	
	public static final int GENERAL_BACKGROUND_COLOR = Color.argb(0xff, 0x80, 0x80, 0x80);
	public static final String ACTION_ASSERT_AUDIO_COLLECTION_FINISHED = "de.renlezo.brightsound.brightsoundhomeactivity.service.ASSERT_AUDIO_COLLECTION_FINISHED";


	// Colors
	public static final int ACTION_BAR_GRADIENT_COLOR_TOP = Color.argb(0xff, 0x80, 0x80, 0x80);
	/**
	 * Middle and bottom gradient stops reuse the top color, so all three stops are equal; changing
	 * only the top value changes all three.
	 */
	public static final int ACTION_BAR_GRADIEN_COLOR_MIDDLE = ACTION_BAR_GRADIENT_COLOR_TOP;
	public static final int ACTION_BAR_GRADIENT_COLOR_BOTTOM = ACTION_BAR_GRADIEN_COLOR_MIDDLE;

	public static final int TABLE_SELECTED_ROW_BACKGROUND_COLOR = Color.argb(255, 222, 153, 0);
	public static final int TABLE_SELECTED_ROW_FOREGROUND_COLOR = Color.argb(255, 0xff, 0xff, 0xff);
	public static final int TABLE_EVEN_ROW_BACKGROUND_COLOR = Color.argb(255, 0xff, 0xff, 0xff);
	public static final int TABLE_EVEN_ROW_FOREGROUND_COLOR = Color.argb(255, 0x00, 0x00, 0x00);
	public static final int TABLE_ODD_ROW_BACKGROUND_COLOR = Color.argb(255, 0xe6, 0xe6, 0xe6);
	public static final int TABLE_ODD_ROW_FOREGROUND_COLOR = Color.argb(255, 0x00, 0x00, 0x00);

	public static final int ACTION_BAR_COMPONENT_LEFT_BORDER_SIZE = 0;
	public static final int ACTION_BAR_COMPONENT_LEFT_BORDER_COLOR = Color.BLACK;

	public static final double ACTION_BAR_FONT_SIZE_FACTOR_PHONE = 0.8;
	/**
	 * Tablet sizes are derived from phone sizes by doubling: font factor 0.8 becomes 1.6,
	 * application width 0.54 cm becomes 1.08 cm, icon width 0.63 cm becomes 1.26 cm, and row
	 * height 0.9 cm becomes 1.8 cm.
	 */
	public static final double ACTION_BAR_FONT_SIZE_FACTOR_TABLET = 2 * ACTION_BAR_FONT_SIZE_FACTOR_PHONE;
	public static final double ACTION_BAR_APPLICATION_WIDTH_IN_CM_PHONE = 0.54;
	public static final double ACTION_BAR_APPLICATION_WIDTH_IN_CM_TABLET = 2 * ACTION_BAR_APPLICATION_WIDTH_IN_CM_PHONE;
	public static final double ACTION_BAR_ICON_WIDTH_IN_CM_PHONE = 0.63;
	public static final double ACTION_BAR_ICON_WIDTH_IN_CM_TABLET = 2 * ACTION_BAR_ICON_WIDTH_IN_CM_PHONE;
	public static final double ACTION_BAR_ROW_HEIGHT_IN_CM_PHONE = 0.9;
	public static final double ACTION_BAR_ROW_HEIGHT_IN_CM_TABLET = 2 * ACTION_BAR_ROW_HEIGHT_IN_CM_PHONE;

	/**
	 * The float literal 0.23f widens to a double that is not exactly 0.23. The tablet size is 1.5
	 * times that value, about 0.345 cm.
	 */
	public static final double TABLE_FONT_SIZE_IN_CM_PHONE = 0.23f;
	public static final double TABLE_FONT_SIZE_IN_CM_TABLET = 1.5 * TABLE_FONT_SIZE_IN_CM_PHONE;

	/**
	 * Passed as the last argument of setGradientBackground in getActionBarSettings, alongside the
	 * three gradient colors.
	 */
	public static final double ACTION_BAR_GRADIENT_MIDDLE_POS_SHARE = 0.65;

	public static final double TABLE_ROW_HEIGHT_FACTOR = 1.6;


	/**
	 * Compile-time false flag; code that tests it sees a constant.
	 */
	public static final boolean WORK_IN_PROGRESS_FEATURES_ENABLED = false;
	


	/**
	 * Creates a new settings object on each call, sized for the given activity's screen. Only the
	 * row height depends on the tablet check; the gaps and font size do not.
	 */
	public static EasyActionBarSettings getActionBarSettings(Activity activity){
		boolean isTablet = BrightSoundUtil.runsOnTablet(activity);
		
		// 0.03 cm is converted to pixels and truncated by the int cast, so on low-density screens
		// the gap can become 0. Despite the InCM suffix, both variables hold pixels.
		int xDiffBetweenComponentsInCM = (int)EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.03);
		int yDiffBetweenComponentsInCM = (int)EasyAndroidGUIUtil.getPixelHeightForCM(activity, 0.03);
		
		
		
		EasyActionBarSettings easyActionBarSettings = new EasyActionBarSettings();
		// Example: a phone gets 0.9 cm and a tablet 1.8 cm, each converted to pixels and
		// truncated.
		int rowHeightInPixels = (int)EasyAndroidGUIUtil.getPixelHeightForCM(activity, (isTablet ? BrightSoundConstants.ACTION_BAR_ROW_HEIGHT_IN_CM_TABLET:BrightSoundConstants.ACTION_BAR_ROW_HEIGHT_IN_CM_PHONE));
		easyActionBarSettings.setGradientBackground(BrightSoundConstants.ACTION_BAR_GRADIENT_COLOR_TOP, BrightSoundConstants.ACTION_BAR_GRADIEN_COLOR_MIDDLE, BrightSoundConstants.ACTION_BAR_GRADIENT_COLOR_BOTTOM, BrightSoundConstants.ACTION_BAR_GRADIENT_MIDDLE_POS_SHARE);
		easyActionBarSettings.setRowHeigt(rowHeightInPixels);
		easyActionBarSettings.setDistanceBetweenComponents(xDiffBetweenComponentsInCM);
		easyActionBarSettings.setDistanceBetweenRows(yDiffBetweenComponentsInCM);
		easyActionBarSettings.setRowDividerColor(BrightSoundConstants.ACTION_BAR_COMPONENT_LEFT_BORDER_COLOR);
		easyActionBarSettings.setRowDividerSize(1);
		easyActionBarSettings.setDefaultFontSizeDIP(18f);
		easyActionBarSettings.setDefaultComponentLeftBorder(BrightSoundConstants.ACTION_BAR_COMPONENT_LEFT_BORDER_SIZE, BrightSoundConstants.ACTION_BAR_COMPONENT_LEFT_BORDER_COLOR);
		return easyActionBarSettings;
	}
	
}
