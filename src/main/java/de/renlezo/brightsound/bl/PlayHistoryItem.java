/*
 * Parses a per-day history file written by PlayHistory back into read-only items, one per line and
 * in file order. Each line is split on the tab separator, and cells 0 to 4 map to time, artist,
 * title, location and info; missing or empty cells become null, and a time that cannot be parsed
 * becomes null rather than failing the read.
 */
package de.renlezo.brightsound.bl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class PlayHistoryItem {

    private Long time;
    private String artist;
    private String title;
    private String location;
    private String info;

    /**
     * Instances are only built by readPlayHistoryItems.
     */
    private PlayHistoryItem(){}
    
    static public List<PlayHistoryItem> readPlayHistoryItems(File sourceFile) throws Exception{
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(sourceFile));
            
            List<PlayHistoryItem> ret = new ArrayList<PlayHistoryItem>();
            String line = reader.readLine();
            while (line != null) {
                // Every line becomes an item, so a blank line yields an item whose fields are all
                // null.
                PlayHistoryItem newItem = new PlayHistoryItem();
                List<String> tokens = getAllTokens(line, PlayHistory.CSV_SEPARATOR);
                newItem.time = readCellAsLongOrNull(tokens, 0);
                newItem.artist = readCellAsStringOrNull(tokens, 1);
                newItem.title = readCellAsStringOrNull(tokens, 2);
                newItem.location = readCellAsStringOrNull(tokens, 3);
                newItem.info = readCellAsStringOrNull(tokens, 4);
                ret.add(newItem);
                
                line = reader.readLine();
            }
            return ret;
        } finally {
            if (reader != null){
                reader.close();
            }
        }
    }
    
    /**
     * Keeps empty tokens: "a\t\tb" gives ["a", "", "b"], and a trailing tab gives a trailing "",
     * which String.split would drop.
     */
    private static List<String> getAllTokens(String line, char separator){
        List<String> ret = new ArrayList<String>();
        int currentPos = 0;
        int nextSeparator = line.indexOf(separator, currentPos);
        while (nextSeparator >= 0){
            ret.add(line.substring(currentPos, nextSeparator));
            currentPos = nextSeparator + 1;
            nextSeparator = line.indexOf(separator, currentPos);
        }
        ret.add(line.substring(currentPos));
        return ret;
    }
    
    private static String readCellAsStringOrNull(List<String> tokens, int index){
        if (tokens.size() <= index) return null;
        String cellContent = tokens.get(index);
        if (cellContent.length() == 0) return null;
        return cellContent;
    }
    
    /**
     * An empty or non-numeric cell throws NumberFormatException inside parseLong and yields null.
     */
    private static Long readCellAsLongOrNull(List<String> tokens, int index){
        if (tokens.size() <= index) return null;
        try {
            return Long.parseLong(tokens.get(index));
        }catch (Exception e){
            return null;
        }
        
    }

    public Long getTime() {
        return time;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getInfo() {
        return info;
    }
}
