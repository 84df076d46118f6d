/*
 * Keeps shared audio state as files in a commonaudiodata folder under the app's files directory.
 * The misc folder holds two single-item files, one for the currently played item and one for the
 * item whose properties are to be edited, each written and read through AudioItem. The played and
 * copied folders hold per-year subfolders with one append-only TitleTime file per artist. From
 * these files, the latest play or copy time of each title is collected across the current and
 * previous year. Every path getter creates the folders it needs, so reads create them too.
 */
package de.renlezo.commonaudiodata;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CommonAudioData {
    /**
     * Every path below is built on this folder, so calling any getter creates it when missing.
     */
    private static File getRootDir(Context context) throws Exception {
        File result = new File(context.getFilesDir(), "commonaudiodata");
        createDirIfMissing(result);
        return result;
    }

    private static File getMiscDir(Context context) throws Exception {
        File result = new File(getRootDir(context), "misc");
        createDirIfMissing(result);
        return result;
    }
    private static File getCurrentPlayedItemFile(Context context) throws Exception {
        File result = new File(getMiscDir(context), "v001_currentPlayedItem.dat");
        return result;
    }
    private static File getItemToEditPropertiesFile(Context context) throws Exception {
        File result = new File(getMiscDir(context), "v001_itemToEditProperties.dat");
        return result;
    }

    /**
     * GregorianCalendar uses the default time zone, so the year boundary follows the device's
     * local time.
     */
    private static int getCurrentYear(){
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        int result = gregorianCalendar.get(Calendar.YEAR);
        return result;
    }

    /**
     * Builds played/v001/<year>/<masked name>.dat, creating each level in turn because
     * createDirIfMissing makes one directory at a time. addPlayedItem and getLastTitlePlayTimes
     * pass the artist as the name, so each file collects one artist's titles for one year.
     */
    private static File getPlayedItemFile(Context context, String normalizedTitle, int year) throws Exception {
        File rootDir = new File(getRootDir(context), "played");
        createDirIfMissing(rootDir);
        File versionDir = new File(rootDir, "v001");
        createDirIfMissing(versionDir);
        File yearDir = new File(versionDir, "" + year);
        createDirIfMissing(yearDir);
        File result = new File(yearDir, maskNonLatinCharsAndNonNumbers(normalizedTitle) + ".dat");
        return result;
    }
    /**
     * Same layout as getPlayedItemFile, under copied instead of played.
     */
    private static File getCopiedItemFile(Context context, String normalizedTitle, int year) throws Exception {
        File rootDir = new File(getRootDir(context), "copied");
        createDirIfMissing(rootDir);
        File versionDir = new File(rootDir, "v001");
        createDirIfMissing(versionDir);
        File yearDir = new File(versionDir, "" + year);
        createDirIfMissing(yearDir);
        File result = new File(yearDir, maskNonLatinCharsAndNonNumbers(normalizedTitle) + ".dat");
        return result;
    }

    /**
     * mkdir creates only the last path element, so its parents must already exist. The second
     * exists check is used instead of mkdir's return value, so a folder that is present after the
     * call passes however it got there; otherwise this throws.
     */
    private static void createDirIfMissing(File dir) throws Exception {
        if (!dir.exists()){
            dir.mkdir();
        }
        if (!dir.exists()){
            throw new Exception("Directory >>" + dir + "<< does not exist and could not be created");
        }
    }

    /**
     * Keeps ASCII letters, digits and spaces, and replaces every other char with its numeric value
     * in brackets so the result can serve as a file name. For example, "Björk" becomes
     * "Bj[246]rk". The text must not be null, since toCharArray is called on it.
     */
    private static String maskNonLatinCharsAndNonNumbers(String text){
        StringBuffer sb = new StringBuffer();

        char[] chars = text.toCharArray();
        for (char currentChar: chars){
            if ((currentChar >= 'A') && (currentChar <= 'Z')){
                sb.append(currentChar);
            }else if ((currentChar >= 'a') && (currentChar <= 'z')) {
                sb.append(currentChar);
            }else if ((currentChar >= '0') && (currentChar <= '9')) {
                sb.append(currentChar);
            }else if (currentChar == ' ') {
                sb.append(currentChar);
            }else{
                sb.append("[" + ((int)currentChar) + "]");
            }
        }

        return sb.toString();
    }

    /**
     * Reverses the masking. On '[' it parses the digits up to the next ']' as a char code and
     * skips past the closing bracket. For "Bj[246]rk", at index 2 the number is "246", giving 'ö',
     * and i moves on by 2 + 3 to index 7. Any other char, including a stray ']', throws.
     */
    private static String unmaskNonLatinCharsAndNonNumbers(String maskedText) throws Exception {
        StringBuffer sb = new StringBuffer();

        char[] chars = maskedText.toCharArray();
        int i = 0;
        while (i < maskedText.length()) {
            char currentChar = chars[i];

            if ((currentChar >= 'A') && (currentChar <= 'Z')){
                sb.append(currentChar);
                i++;
            }else if ((currentChar >= 'a') && (currentChar <= 'z')) {
                sb.append(currentChar);
                i++;
            }else if ((currentChar >= '0') && (currentChar <= '9')) {
                sb.append(currentChar);
                i++;
            }else if (currentChar == ' ') {
                sb.append(currentChar);
                i++;
            }else if (currentChar == '['){
                String number = maskedText.substring(i + 1, maskedText.indexOf("]", i));
                char originalChar = (char)Integer.parseInt(number);
                sb.append(originalChar);

                i = i + 2 + number.length();
            }else{
                throw new Exception("Wrong character found: '" + currentChar + "'");
            }
        }

        return sb.toString();
    }


    public static void setCurrentPlayedItem(Context context, String normalizedArtist, String normlizedAlbum, String normalizedTitle, String path) throws Exception {
        File currentPlayedItemFile = getCurrentPlayedItemFile(context);
        AudioItem audioItem = new AudioItem(normalizedArtist, normlizedAlbum, normalizedTitle, path);
        audioItem.writeToFile(currentPlayedItemFile);
    }

    public static void setItemToEditProperties(Context context, String normalizedArtist, String normlizedAlbum, String normalizedTitle, String path) throws Exception {
        File itemToEditPropertiesFile = getItemToEditPropertiesFile(context);
        AudioItem audioItem = new AudioItem(normalizedArtist, normlizedAlbum, normalizedTitle, path);
        audioItem.writeToFile(itemToEditPropertiesFile);
    }

    /**
     * Copies the current item into the edit file by reading and rewriting it. Returns false and
     * leaves the edit file untouched when no current item has been stored.
     */
    public static boolean tryToSetItemToEditPropertiesToCurrentPlayedItem(Context context) throws Exception {
        AudioItem currentItem = getCurrentPlayedItem(context);
        if (currentItem == null){
            return false;
        }
        currentItem.writeToFile(getItemToEditPropertiesFile(context));
        return true;
    }

    /**
     * Returns null when nothing has been stored yet; a file with a wrong version line throws
     * instead.
     */
    public static AudioItem getCurrentPlayedItem(Context context) throws Exception {
        File currentPlayedItemFile = getCurrentPlayedItemFile(context);
        if (!currentPlayedItemFile.exists()){
            return null;
        }
        AudioItem result = AudioItem.readFromFile(currentPlayedItemFile);
        return result;
    }

    public static AudioItem getItemToEditProperties(Context context) throws Exception {
        File itemToEditPropertiesFile = getItemToEditPropertiesFile(context);
        if (!itemToEditPropertiesFile.exists()){
            return null;
        }
        AudioItem result = AudioItem.readFromFile(itemToEditPropertiesFile);
        return result;
    }

    /**
     * Appends one line to the artist's file for the current year, stamped with the wall-clock time
     * in milliseconds.
     */
    public static void addPlayedItem(Context context, String normalizedArtist, String normalizedTitle) throws Exception {
        File playedItemFile = getPlayedItemFile(context, normalizedArtist, getCurrentYear());
        TitleTime titleTime = new TitleTime(normalizedTitle, System.currentTimeMillis());
        titleTime.appendToFile(playedItemFile);
    }

    public static void addCopiedItem(Context context, String normalizedArtist, String normalizedTitle) throws Exception {
        File copiedItemFile = getCopiedItemFile(context, normalizedArtist, getCurrentYear());
        TitleTime titleTime = new TitleTime(normalizedTitle, System.currentTimeMillis());
        titleTime.appendToFile(copiedItemFile);
    }


    /**
     * Reads last year's file before this year's, so entries from this year replace last year's for
     * the same title; within a file, later lines replace earlier ones. In year Y, a title played
     * in both Y-1 and Y maps to its time from Y. Missing files are skipped.
     */
    public static Map<String, Long> getLastTitlePlayTimes(Context context, String normalizedArtist) throws Exception {
        Map<String, Long> result = new HashMap<String, Long>();
        File lastYearFile = getPlayedItemFile(context, normalizedArtist, getCurrentYear() - 1);
        addTitleTimes(lastYearFile, result);
        File thisYearFile = getPlayedItemFile(context, normalizedArtist, getCurrentYear());
        addTitleTimes(thisYearFile, result);
        return result;
    }

    public static Map<String, Long> getLastTitleCopyTimes(Context context, String normalizedArtist) throws Exception {
        Map<String, Long> result = new HashMap<String, Long>();
        File lastYearFile = getCopiedItemFile(context, normalizedArtist, getCurrentYear() - 1);
        addTitleTimes(lastYearFile, result);
        File thisYearFile = getCopiedItemFile(context, normalizedArtist, getCurrentYear());
        addTitleTimes(thisYearFile, result);
        return result;
    }

    /**
     * A missing file adds nothing; opening it in TitleTime.addTitleTimes would otherwise throw
     * FileNotFoundException.
     */
    private static void addTitleTimes(File file, Map<String, Long> map) throws Exception {
        if (!file.exists()){
            return;
        }
        TitleTime.addTitleTimes(file, map);
    }
}
