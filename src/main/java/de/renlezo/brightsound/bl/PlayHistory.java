/*
 * Tracks the item currently playing and decides once per item when it counts as played: when it
 * finishes, once half its duration has been heard, or after five minutes of continuous playback.
 * At that point it reports the normalized artist and title to CommonAudioData and, if a history
 * directory is set, appends a tab-separated row to a per-day file. The addedToHistory flag,
 * cleared by playbackStarted and set in the finally blocks of both writers, keeps each item from
 * being counted twice. All public entry points except setHistoryDir are synchronized on the
 * instance.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;
import android.net.Uri;

import de.renlezo.brightsound.BuildConfig;
import de.renlezo.brightsound.db.BrightSoundDA;
import de.renlezo.commonaudiodata.CommonAudioData;
import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyFile;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayHistory {	

    public static final String FILENAME_PREFIX = "bs_hist_";
    public static final String FILENAME_SUFFIX = ".csv";
    public static final String DATE_FORMAT_PATTERN = "yyyy_MM_dd";
    public static final char CSV_SEPARATOR = '\t';
    public static final String CSV_SEPARATOR_STRING = "" + CSV_SEPARATOR;
    private String artist;
    private String title;
    private String uri;
    
    /**
     * 5 * 60 * 1000 = 300000 ms of accumulated playback.
     */
    private static final int PLAYBACK_MILLIS_TO_CONSIDER_PLAYED = 5 * 60 * 1000;
    private int playbackDurationInMillis;
    /**
     * Null until the first position report after playbackStarted; that first report only sets the
     * baseline.
     */
    private Integer lastPosInMillis = null;
    /**
     * Position jumps of 10000 ms or more, or backwards, are treated as seeks and do not add to the
     * played time.
     */
    private static final int MAX_MILLIS_SKIP_IN_CONTINUOUS_PLAYBACK = 10000;
    
    private File historyDir;
    private BrightSoundDA da;
    private Context context;
    
    /**
     * Once true, further position reports and currentItemFinished do nothing until the next
     * playbackStarted.
     */
    private boolean addedToHistory;

    public PlayHistory(File historyDir, Context context, BrightSoundDA da){
    	this.historyDir = historyDir;
    	this.da = da;
    	this.context = context;
    }
    
    public synchronized void playbackStarted(String artist, String title, Uri uri){
    	if (BuildConfig.DEBUG) EasyAndroidLogger.debug("playback started: artist = '" + artist + "' , title = '"+ title + "', uri = '" + uri + "', histDir = '" + historyDir + "'");
    	this.addedToHistory = false;
    	this.playbackDurationInMillis = 0;
    	this.lastPosInMillis = null;
    	// Nulls become empty strings so the replace calls in addToHistory always have a string to
    	// work on.
    	this.artist = EasyUtil.nullValue(artist, "");
    	this.title = EasyUtil.nullValue(title, "");
    	if (uri == null) {
    	    this.uri = "";
    	} else {
    	    this.uri = "" + uri;
    	}
    }

    /**
     * Uses the context passed in for CommonAudioData, while the threshold path in
     * currentItemPosChanged uses the one given to the constructor.
     */
    public synchronized void currentItemFinished(Context context) {
    	if (BuildConfig.DEBUG) EasyAndroidLogger.debug("finished, historyDir = " + historyDir + ", addedToHistory = " + addedToHistory);
    	if (this.addedToHistory) return;
    	logAsPlayedInCommonAudioData(context);
    	if (historyDir != null) {
    	    addToHistory("item finished");
    	}
    }

    private synchronized void logAsPlayedInCommonAudioData(Context context){
        try {
            //CommonAudioData Logging
            if (BuildConfig.DEBUG) EasyAndroidLogger.debug("artist = '" + artist +"', title = '" + title + "'");
            if (this.artist != null && this.title != null) {
                CommonAudioData.addPlayedItem(context, NameNormalizer.normalizeName(this.artist), NameNormalizer.normalizeName(this.title));
            }
        } catch (Exception e){
            BrightSoundUtil.logError(e);
        } finally {
            // Set even when reporting failed, so a failed report is not retried for the same item.
            this.addedToHistory = true;
        }
        
    }
    
    private synchronized void addToHistory(String info){
    	if (BuildConfig.DEBUG) EasyAndroidLogger.debug("add to history. info = >>" + info + "<<");
    	try {
    		if (!historyDir.exists()) {
    			throw new Exception("History dir '" + historyDir + "' does not exist");
    		}
    		
    		// One file per local calendar day, named bs_hist_ followed by the yyyy_MM_dd date and
    		// .csv; rows of the same day are appended to the same file.
    		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT_PATTERN); 
    		String dateString = dateformat.format(new Date());

    		String time = "" + System.currentTimeMillis();
    		// Row layout is epoch millis, artist, title, uri, info; tabs are stripped from the
    		// fields taken from the item so that PlayHistoryItem sees exactly five cells.
    		String row = time + CSV_SEPARATOR_STRING;
    		row += artist.replace(CSV_SEPARATOR_STRING, "") + CSV_SEPARATOR_STRING;
    		row += title.replace(CSV_SEPARATOR_STRING, "") + CSV_SEPARATOR_STRING;
    		row += uri.replace(CSV_SEPARATOR_STRING, "") + CSV_SEPARATOR_STRING;
    		row += info + "\n";
    		File file = new File(this.historyDir, FILENAME_PREFIX + dateString + FILENAME_SUFFIX);
    		EasyFile.addStringToFile(file.getAbsolutePath(), row);
    	} catch (Exception e){
    		handleError(e);
    	} finally {
    	    // Set even when the directory is missing or the write fails, so each item is attempted
    	    // at most once.
    	    this.addedToHistory = true;
    	}
    }

    public synchronized void currentItemPosChanged(Integer posInMillis, Integer totalDuration) {
        if (this.addedToHistory) return;
        if (posInMillis == null) return;
        if (this.lastPosInMillis == null){
            this.lastPosInMillis = posInMillis;
            return;
        }
        // Example: with lastPos 10000 and pos 10500 the diff of 500 is added; a jump to pos 60000
        // gives 49500, which is not counted, but the baseline still moves to 60000.
        int diff = posInMillis - this.lastPosInMillis;
        if ((diff >= 0) && (diff < MAX_MILLIS_SKIP_IN_CONTINUOUS_PLAYBACK)){
            this.playbackDurationInMillis += diff;
        }
        this.lastPosInMillis = posInMillis;
        if (totalDuration == null) return;
        // Example: with a total of 240000 ms the item counts as played after 120000 ms heard; for
        // totals above 600000 ms the five-minute rule below is reached first.
        if (playbackDurationInMillis >= totalDuration / 2){
            if (historyDir != null) {
                addToHistory("50% played");
            }
            logAsPlayedInCommonAudioData(context);
            return;
        }
        if (playbackDurationInMillis >= PLAYBACK_MILLIS_TO_CONSIDER_PLAYED){
            if (historyDir != null) {
                addToHistory("more than " + (PLAYBACK_MILLIS_TO_CONSIDER_PLAYED / 1000) + " seconds played");
            }
            logAsPlayedInCommonAudioData(context);
            return;
        }
    }
    
	/**
	 * A failing toast is swallowed so that the error still reaches BrightSoundUtil.handleError.
	 */
	private void handleError(Exception e){
		try {
			EasyAndroidGUIUtil.toast(this.context, "Error: " + e, 2000);
		} catch(Exception e2){
		}
		BrightSoundUtil.handleError(this.context, e, this.da);
	}
	
	/**
	 * Passing null turns off the file rows while CommonAudioData reporting continues.
	 */
	public void setHistoryDir(File historyDir){
	    this.historyDir = historyDir;
	}
	
}
