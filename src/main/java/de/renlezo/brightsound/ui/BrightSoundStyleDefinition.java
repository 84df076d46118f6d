/*
 * Keeps the app's current look in static fields: set maps a Theme and a TextSizeStyle to two style
 * resource IDs, a main font and list-row background colors, and the getters and setThemeToActivity
 * read those values back. Until set first runs, the style IDs are 0 and the font is null, so
 * callers must run set before reading anything. Asset fonts are created on first need and kept in
 * their own static fields, so later set calls reuse the same Typeface objects. The state is
 * process-wide, so one set call changes the look for every screen that reads it afterwards.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;

import de.renlezo.brightsound.R;

public class BrightSoundStyleDefinition {
	public enum Theme{
		DARK,
		LIGHT,
		FUTURE,
		CUTE,
		SCARY,
		RETRO,
		GRAY_CLOUD,
		BLUE_GRADIENT,
		RED_WHITE_DOTS,
		CHECK_PATTERN,
	};
	public final static String YELLOW_THEME_NAME = "Yellow";
	public final static String LIGHT_THEME_NAME = "Light";
	public final static String TRANSLUCENT_THEME_NAME = "Translucent";
	public final static String APP_COMPAT_THEME_NAME = "AppCompat";

	private final static int DEFAULT_LIST_VIEW_UNSELECTED_ITEM_BACKGROUND_COLOR = Color.TRANSPARENT;
	public static boolean settingChanged;
	public static String THEME = "";
	public static String SIZE = "";

	/**
	 * Written only by set and read by setThemeToActivity and the getters; they hold 0 or null
	 * until set has run once.
	 */
	private static int textSizeThemeID;
	private static int themeThemeID;
	private static int listViewSelectedItemBackgroundColor;
	private static Typeface mainFont;
	/**
	 * Reset at the start of each set call and changed again only by CHECK_PATTERN, so switching
	 * away from that theme brings back transparent unselected rows.
	 */
	private static int listViewUnselectedItemBackgroundColor = DEFAULT_LIST_VIEW_UNSELECTED_ITEM_BACKGROUND_COLOR;
	
	/**
	 * Per-font caches, filled on first request and never cleared; later calls still take a Context
	 * but hand back the cached object.
	 */
	private static Typeface hardpixelTypeface;
	private static Typeface shlopRGTypeface;
	private static Typeface dbxlnightfeverTypeface;
	private static Typeface boyzRGrossNFTypeface;

	public enum TextSizeStyle{
		SMALL,
		MEDIUM,
		LARGE,
	};

	public static void set(Context context, Theme theme, TextSizeStyle textSizeStyle){
		
		// A null textSizeStyle matches no branch and leaves the text size style from the previous
		// call in place.
		if (textSizeStyle == TextSizeStyle.LARGE){
			textSizeThemeID = R.style.Theme_LargeText;
		} else if (textSizeStyle == TextSizeStyle.MEDIUM){
			textSizeThemeID = R.style.Theme_DefaultText;
		} else if (textSizeStyle == TextSizeStyle.SMALL){
			textSizeThemeID = R.style.Theme_SmallText;
		}
		
		// Done before the theme branches so that only the CHECK_PATTERN branch has to set its own
		// unselected color.
		listViewUnselectedItemBackgroundColor = DEFAULT_LIST_VIEW_UNSELECTED_ITEM_BACKGROUND_COLOR;
		// Each of the ten Theme values has a branch. A null theme keeps the previous style ID,
		// selected color and font, while the unselected color has already been reset. CUTE reuses
		// LIGHT's style and selected color and differs only in its font.
		if (theme == Theme.DARK){
			themeThemeID = R.style.Theme_Dark;
			listViewSelectedItemBackgroundColor = -13795941;
			mainFont = Typeface.DEFAULT;
		} else if (theme == Theme.LIGHT){
			themeThemeID = R.style.Theme_Light;
			listViewSelectedItemBackgroundColor = -8072466;
			mainFont = Typeface.DEFAULT;
		} else if (theme == Theme.CUTE){
			themeThemeID = R.style.Theme_Light;
			listViewSelectedItemBackgroundColor = -8072466;
			mainFont = getBoyzRGrossNFTypeface(context);
		} else if (theme == Theme.SCARY){
			themeThemeID = R.style.Theme_Scary;
			listViewSelectedItemBackgroundColor = -16755939;
			mainFont = getShlopRGTypeface(context);
		} else if (theme == Theme.FUTURE){
			themeThemeID = R.style.Theme_Future;
			listViewSelectedItemBackgroundColor = -16773294;
			mainFont = getDBXlnightfeverTypeface(context);
		} else if (theme == Theme.GRAY_CLOUD){
			themeThemeID = R.style.Theme_GrayCloud;
			listViewSelectedItemBackgroundColor = -13388308;
			mainFont = Typeface.DEFAULT;
		}else if (theme == Theme.RETRO){
			themeThemeID = R.style.Theme_Retro;
            listViewSelectedItemBackgroundColor = Color.WHITE;
            mainFont = getHardpixelTypeface(context);
        } else if (theme == Theme.BLUE_GRADIENT){
            themeThemeID = R.style.Theme_BlueGradient;
            listViewSelectedItemBackgroundColor = -8072466;
            mainFont = Typeface.DEFAULT;
        } else if (theme == Theme.RED_WHITE_DOTS){
			themeThemeID = R.style.Theme_RedWhiteDots;
            listViewSelectedItemBackgroundColor = -1144206132;
            mainFont = getBoyzRGrossNFTypeface(context);
        } else if (theme == Theme.CHECK_PATTERN){
			themeThemeID = R.style.Theme_CheckPattern;
            listViewSelectedItemBackgroundColor = -1426063361;
            listViewUnselectedItemBackgroundColor = -1433892728;
            // Bold italic variant of the default face rather than an asset font, so this theme
            // needs no Context.
            mainFont = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
	}
	
	private static Typeface getDBXlnightfeverTypeface(Context context) {
        AssetManager am = context.getAssets();
        // The font file is read only on the first FUTURE selection; later calls return the same
        // Typeface.
        if (dbxlnightfeverTypeface == null) dbxlnightfeverTypeface = Typeface.createFromAsset(am, "fonts/dbxlnightfever_DBXLNI__.TTF");
        return dbxlnightfeverTypeface;
    }

    public static Typeface getMainFont(){
		return mainFont;
	}
	
	/**
	 * Applies the text size style first and the theme style second, both taken from the last set
	 * call.
	 */
	public static void setThemeToActivity(Activity act){
		act.setTheme(textSizeThemeID);
		act.setTheme(themeThemeID);
	}
	
	public static int getListViewSelectedItemBackgroundColor(){
		return listViewSelectedItemBackgroundColor;
	}

	public static int getListViewUnselectedItemBackgroundColor(){
		return listViewUnselectedItemBackgroundColor;
	}
	
	public static Typeface getBoyzRGrossNFTypeface(Context context){
		AssetManager am = context.getAssets();
		if (boyzRGrossNFTypeface == null) boyzRGrossNFTypeface = Typeface.createFromAsset(am, "fonts/BoyzRGrossNF.ttf");
		return boyzRGrossNFTypeface;
	}
	public static Typeface getHardpixelTypeface(Context context){
		AssetManager am = context.getAssets();
		if (hardpixelTypeface == null) hardpixelTypeface = Typeface.createFromAsset(am, "fonts/Hardpixel.OTF");
		return hardpixelTypeface;
	}

    public static Typeface getShlopRGTypeface(Context context){
        AssetManager am = context.getAssets();
        if (shlopRGTypeface == null) shlopRGTypeface = Typeface.createFromAsset(am, "fonts/itlivesintheswamp.ttf");
        return shlopRGTypeface;
    }

}
