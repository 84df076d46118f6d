/*
 * Reads and writes the app's user settings as name/value text through BrightSoundDA, with one
 * static getter/setter pair per setting that fixes the key and the default used when nothing is
 * stored. Setters turn values into text by string concatenation, so enums are stored by constant
 * name and booleans as "true" or "false". Getters parse that text back and fall back to a default
 * when it is missing. writeToXMLNode and setAllOptionsFromXMLNode move all stored settings to and
 * from setting children of an XML node, a format both methods must share.
 */
package de.renlezo.brightsound.bl;

import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.brightsound.ui.BrightSoundStyleDefinition;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.EasyXMLNode;
import de.renlezo.generalclasses.bl.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrightSoundOptions {

    /**
     * Key for the RepeatAndStopMode setting; its stored text is a constant name of that enum.
     */
    private static final String SETTING_NAME_LOOP_AND_STOP_MODE = "LoopAndStopMode";

    private static final String SETTING_NAME_HISTORY_DIR = "HistoryDir";

    private static final String SETTING_NAME_THEME = "theme";
    private static final String SETTING_NAME_TEXT_SIZE_STYLE = "textSizeStyle";
    private static final String SETTING_NAME_SHAKE_AND_FLIP_GESTURE_ENABLED = "shakeAndFlipGestureEnabled";
    private static final String SETTING_NAME_SHOW_PATH_DETAILS_IN_PLAYLIST = "showPathDetailsInPlaylist";
    private static final String SETTING_NAME_CAR_MODE = "carMode";
    private static final String SETTING_NAME_SPEAK_MODE = "speakMode";
    private static final String SETTING_NAME_LAST_OPENED_PATH = "lastOpenedPath";
    private static final String SETTING_NAME_REPEAT_SLEEP_TIME_IN_MILLIS = "RepeatSleepTimeInMillis";
    /**
     * Key for the sleep time; a stored "0" reads back as no sleep time in getSleepAndRepeatTime.
     */
    private static final String SETTING_NAME_SLEEP_TILE = "SleepTimeInMillis";
    private static final String SETTING_NAME_ANDROID_BUG_WORK_AROUND_IGNORE_DATA_IN_INTENT = "SETTING_NAME_ANDROID_BUG_WORK_AROUND_IGNORE_DATA_IN_INTENT";

    /**
     * Both keys are written together by setMainActivityParameterItemToOpen but read separately by
     * the two getters further down.
     */
    private static final String SETTING_NAME_MAIN_ACTIVITY_PARAMETER_TYPE_TO_OPEN = "mainActivityParamTypeToOpen";
    private static final String SETTING_NAME_MAIN_ACTIVITY_PARAMETER_ITEM_TO_OPEN = "mainActivityParamItemToOpen";

    /**
     * Element and attribute names of the XML form of the settings; writeToXMLNode and
     * setAllOptionsFromXMLNode rely on the same names.
     */
    private static final String XML_SETTING_NODE_NAME = "setting";
    private static final String XML_SETTING_NAME_ATTRIBUTE_NAME = "name";
    private static final String XML_SETTING_VALUE_ATTRIBUTE_NAME = "value";

    /**
     * Stored by constant name, so renaming a constant makes getRepeatAndStopMode throw on values
     * saved under the old name.
     */
    public enum RepeatAndStopMode {
        REPEAT_CURRENT,
        REPEAT_ALL,
        PLAY_ALL_ONCE,
        PLAY_CURRENT_ONCE,
    }

    /**
     * Stored by constant name; renaming a constant makes getHomeActivityParameterTypeToOpen return
     * null for values saved under the old name.
     */
    public enum ItemToOpenType {
        AUDIO_FILE,
        DIR,
        IMPORT_BPM_PLAYLIST,
    }

    public enum CurrentAction {
        IDLE,
        PLAYLING_PLAYLIST,
    }

    /**
     * Defaults to PLAY_ALL_ONCE only when nothing is stored; any stored text that is not a
     * constant name makes valueOf throw IllegalArgumentException, which reaches the caller.
     */
    public static RepeatAndStopMode getRepeatAndStopMode(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_LOOP_AND_STOP_MODE);
        if(content == null){
            return RepeatAndStopMode.PLAY_ALL_ONCE;
        }
        return RepeatAndStopMode.valueOf(content);
    }

    /**
     * Concatenation stores the constant name, e.g. "REPEAT_ALL", which getRepeatAndStopMode parses
     * back.
     */
    public static void setRepeatAndStopMode(RepeatAndStopMode repeatAndStopMode, BrightSoundDA brightSoundDA) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_LOOP_AND_STOP_MODE, "" + repeatAndStopMode);
    }

    /**
     * Null and empty both mean no history dir, so the empty path stored for a null file reads back
     * as null.
     */
    public static File getHistoryDir(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_HISTORY_DIR);
        if(content == null || content.length() == 0){
            return null;
        }
        return new File(content);
    }

    /**
     * A null file is stored as the empty path; the returned File always wraps the stored path, so
     * for null it is new File("") rather than null.
     */
    public static File setHistoryDir(BrightSoundDA brightSoundDA, File file) throws Exception {
        String path = "";
        if(file != null){
            path = file.getAbsolutePath();
        }
        brightSoundDA.setSettingValue(SETTING_NAME_HISTORY_DIR, path);
        return new File(path);
    }

    /**
     * valueOf(null) throws NullPointerException and unknown text throws IllegalArgumentException;
     * both are caught, so a missing or unreadable value yields DARK.
     */
    public static BrightSoundStyleDefinition.Theme getTheme(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_THEME);
        BrightSoundStyleDefinition.Theme result = null;
        try {
            result = BrightSoundStyleDefinition.Theme.valueOf(content);
        } catch (Exception e){
            result = BrightSoundStyleDefinition.Theme.DARK;//used as default
        }
        return result;
    }

    public static void setTheme(BrightSoundDA brightSoundDA, BrightSoundStyleDefinition.Theme theme) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_THEME, "" + theme);
    }

    /**
     * Same fallback scheme as getTheme, with MEDIUM when the value is missing or not a constant
     * name.
     */
    public static BrightSoundStyleDefinition.TextSizeStyle getTextSizeStyle(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_TEXT_SIZE_STYLE);
        BrightSoundStyleDefinition.TextSizeStyle result = null;
        try {
            result = BrightSoundStyleDefinition.TextSizeStyle.valueOf(content);
        } catch (Exception e){
            result = BrightSoundStyleDefinition.TextSizeStyle.MEDIUM;//used as default
        }
        return result;
    }

    public static void setTextSizeStyle(BrightSoundDA brightSoundDA, BrightSoundStyleDefinition.TextSizeStyle textSizeStyle) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_TEXT_SIZE_STYLE, "" + textSizeStyle);
    }

    /**
     * Only a missing value gives the default true; otherwise Boolean.parseBoolean is true just for
     * "true" in any case, so any other stored text reads as false.
     */
    public static boolean getShakeAndFlipGestureEnabled(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_SHAKE_AND_FLIP_GESTURE_ENABLED);
        if(content == null){
            return true;//default is enabled
        }
        return Boolean.parseBoolean(content);
    }

    public static void setShakeAndFlipGestureEnabled(BrightSoundDA brightSoundDA, boolean enabled) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_SHAKE_AND_FLIP_GESTURE_ENABLED, "" + enabled);
    }

    public static void setAndroidBugWorkaroundIgnoreDataInIntent(BrightSoundDA synchManager, boolean value) throws Exception {
        synchManager.setSettingValue(SETTING_NAME_ANDROID_BUG_WORK_AROUND_IGNORE_DATA_IN_INTENT, "" + value);
    }

    /**
     * A missing value is false; otherwise only "true", ignoring case, counts as set.
     */
    public static boolean isAndroidBugWorkaroundIgnoreDataInIntent(BrightSoundDA synchManager) throws Exception {
        String content = synchManager.getSettingValue(SETTING_NAME_ANDROID_BUG_WORK_AROUND_IGNORE_DATA_IN_INTENT);
        if(content == null){
            return false;
        } else {
            return "true".equalsIgnoreCase(content);
        }
    }

    /**
     * Unlike most getters here, a null data access is rejected with an explicit exception before
     * any read.
     */
    public static boolean getShowPathDetailsInPlaylist(BrightSoundDA brightSoundDA) throws Exception {
        if(brightSoundDA == null){
            throw new Exception("DataAccess is null");
        }
        String content = brightSoundDA.getSettingValue(SETTING_NAME_SHOW_PATH_DETAILS_IN_PLAYLIST);
        if(content == null){
            return false;//default is disabled
        }
        return Boolean.parseBoolean(content);
    }

    /**
     * Same pattern as getShowPathDetailsInPlaylist: explicit null check, default false,
     * Boolean.parseBoolean otherwise.
     */
    public static boolean getCarMode(BrightSoundDA brightSoundDA) throws Exception {
        if(brightSoundDA == null){
            throw new Exception("DataAccess is null");
        }
        String content = brightSoundDA.getSettingValue(SETTING_NAME_CAR_MODE);
        if(content == null){
            return false;//default is disabled
        }
        return Boolean.parseBoolean(content);
    }

    public static boolean getSpeakMode(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_SPEAK_MODE);
        if(content == null){
            return false;//default is disabled
        }
        return Boolean.parseBoolean(content);
    }

    public static void setShowPathDetailsInPlaylist(BrightSoundDA brightSoundDA, boolean showPathDetailsInPlaylist) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_SHOW_PATH_DETAILS_IN_PLAYLIST, "" + showPathDetailsInPlaylist);
    }

    /**
     * The path goes through EasyUtil.nullValue with "" as fallback; getLastOpenedPath treats an
     * empty stored value as no path.
     */
    public static void setLastOpenedPath(BrightSoundDA brightSoundDA, String lastOpenedPath) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_LAST_OPENED_PATH, EasyUtil.nullValue(lastOpenedPath, ""));
    }

    public static void setCarMode(BrightSoundDA brightSoundDA, boolean enabled) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_CAR_MODE, "" + enabled);
    }

    public static void setSpeakMode(BrightSoundDA brightSoundDA, boolean enabled) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_SPEAK_MODE, "" + enabled);
    }

    /**
     * Both a missing and an empty value return null, so callers get either null or a non-empty
     * path.
     */
    public static String getLastOpenedPath(BrightSoundDA brightSoundDA) throws Exception {
        String content = brightSoundDA.getSettingValue(SETTING_NAME_LAST_OPENED_PATH);
        if(content == null){
            return null;
        } else if(content.length() == 0){
            return null;
        } else {
            return content;
        }
    }

    /**
     * Writes both values as decimal text with 0 as the fallback for null; on reading, 0 stands for
     * no time.
     */
    public static void setSleepTime(BrightSoundDA brightSoundDA, Long sleepTimeInMillis, Long repeatSleepTimeInMillis) throws Exception {
        brightSoundDA.setSettingValue(SETTING_NAME_SLEEP_TILE, "" + EasyUtil.nullValue(sleepTimeInMillis, 0L));
        brightSoundDA.setSettingValue(SETTING_NAME_REPEAT_SLEEP_TIME_IN_MILLIS, "" + EasyUtil.nullValue(repeatSleepTimeInMillis, 0L));
    }

    /**
     * Maps a missing or exactly "0" value to null and parses anything else with Long.parseLong,
     * which throws on non-numeric text. Example: setSleepTime(null, 60000L) stores "0" and
     * "60000", and this returns the pair (null, 60000).
     */
    public static Pair<Long, Long> getSleepAndRepeatTime(BrightSoundDA brightSoundDA) throws Exception {
        String string = brightSoundDA.getSettingValue(SETTING_NAME_SLEEP_TILE);
        Long sleepTimeInMillis = null;
        if(string != null && !string.equals("0")){
            sleepTimeInMillis = Long.parseLong(string);
        }
        string = brightSoundDA.getSettingValue(SETTING_NAME_REPEAT_SLEEP_TIME_IN_MILLIS);
        Long repeatSleepTimeInMillis = null;
        if(string != null && !string.equals("0")){
            repeatSleepTimeInMillis = Long.parseLong(string);
        }
        return new Pair<Long, Long>(sleepTimeInMillis, repeatSleepTimeInMillis);
    }

    /**
     * Stores the type by constant name and the item with "" as fallback; a null type is stored as
     * the text "null".
     */
    public static void setMainActivityParameterItemToOpen(BrightSoundDA synchManager, ItemToOpenType itemOpenType, String itemToOpen) throws Exception {
        synchManager.setSettingValue(SETTING_NAME_MAIN_ACTIVITY_PARAMETER_TYPE_TO_OPEN, "" + itemOpenType);
        synchManager.setSettingValue(SETTING_NAME_MAIN_ACTIVITY_PARAMETER_ITEM_TO_OPEN, EasyUtil.nullValue(itemToOpen, ""));
    }

    /**
     * Empty and missing values both give null.
     */
    public static String getMainActivityParameterItemToOpen(BrightSoundDA synchManager) throws Exception {
        String string = synchManager.getSettingValue(SETTING_NAME_MAIN_ACTIVITY_PARAMETER_ITEM_TO_OPEN);
        if(string == null || string.length() == 0){
            return null;
        }
        return string;
    }

    /**
     * Returns null for missing, empty or unknown text; e.g. the "null" stored for a null type
     * fails valueOf, is caught, and gives null.
     */
    public static BrightSoundOptions.ItemToOpenType getHomeActivityParameterTypeToOpen(BrightSoundDA synchManager) throws Exception {
        String string = synchManager.getSettingValue(SETTING_NAME_MAIN_ACTIVITY_PARAMETER_TYPE_TO_OPEN);
        if(string == null || string.length() == 0){
            return null;
        }
        try {
            return BrightSoundOptions.ItemToOpenType.valueOf(string);
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Adds one setting child per pair from getAllSettingValues, with the key in the name attribute
     * and the stored text in the value attribute.
     */
    public static void writeToXMLNode(EasyXMLNode parentNode, BrightSoundDA synchManager) throws Exception {
        for(android.util.Pair<String, String> x : synchManager.getAllSettingValues()){
            parentNode.addNode(XML_SETTING_NODE_NAME, null, XML_SETTING_NAME_ATTRIBUTE_NAME, x.first, XML_SETTING_VALUE_ATTRIBUTE_NAME, x.second);
        }
    }

    /**
     * Collects every setting child into a list, with a missing attribute becoming null, and hands
     * the whole list to setAllSettingValues in one call; with a null data access the XML is still
     * read but nothing is stored.
     */
    public static void setAllOptionsFromXMLNode(EasyXMLNode parentNode, BrightSoundDA synchManager) throws Exception {
        List<android.util.Pair<String, String>> settings = new ArrayList<android.util.Pair<String, String>>();
        for(EasyXMLNode child : parentNode.getChildren(XML_SETTING_NODE_NAME)){
            String name = child.getAttribute(XML_SETTING_NAME_ATTRIBUTE_NAME, null);
            String value = child.getAttribute(XML_SETTING_VALUE_ATTRIBUTE_NAME, null);
            settings.add(new android.util.Pair<String, String>(name, value));
        }
        if(synchManager != null){
            synchManager.setAllSettingValues(settings);
        }
    }

}
